/*
 * Builds the rows of a scene-editing list, one row per device, picking one of seven row layouts
 * from the device type code and power mode. It also records the user's choices in a shared map of
 * NewSceneModel entries, keyed by the row position written as a decimal string. getItemViewType
 * picks the layout number. getView inflates that layout, restores button check states from the
 * row's map entry, and then attaches click and seek listeners that toggle ClipTextView checks and
 * write the matching field (open, mode, wind, temperature, light or curtain) into the same entry.
 * A listener writes only when the map already holds an entry for that position, so the caller must
 * fill the map before the list is shown; otherwise the buttons change their look and nothing is
 * recorded. The caller reads the result back through getDeviceState, which returns the very map
 * passed to the constructor.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.db.NewSceneModel;
import com.wc.wisecreatehomeautomation.view.ClipTextView;

import java.util.HashMap;
import java.util.List;

/**
 * Rows and map entries are tied only by position, so the map's keys must line up with the order of
 * devicesList; reordering or filtering the list without rebuilding the map would attach saved
 * choices to a different device.
 */
public class ScenesItemApater extends BaseAdapter {
	private int temper1 = 0, temper2 = 0,value = 0;
	private Context context; // 运行上下文
	private List<DeviceModel> devicesList; // 信息集合
	private HashMap<String, String> stateTest;
	private HashMap<String, NewSceneModel> stateData; // 场景设备内的数据
	public HashMap<String, String> hmode = new HashMap<String, String>();
	public HashMap<String, String> hwind = new HashMap<String, String>();
	private int windLevel = 0;

	/**
	 * Keeps references to the caller's list and map rather than copies, so entries the listeners
	 * change are visible to the caller, and list changes the caller makes appear on the next
	 * getCount or getView.
	 */
	public ScenesItemApater(Context context, List<DeviceModel> devices,
			HashMap<String, NewSceneModel> devicestate) {
		this.context = context;
		devicesList = devices;
		stateData = devicestate;

	}

	@Override
	public int getCount() {
		// A null list yields zero rows; getItem and getView assume a non-null list because the
		// list view only asks for positions below this count.
		return devicesList == null ? 0 : devicesList.size(); // 判断是否为空操作
	}

	@Override
	public Object getItem(int position) {
		return devicesList.get(position); // 获取数据集中与指定索引对应的数据项
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, the same number whose string form keys stateData.
		return position; // 获取指定行对应的ID
	}

	// 根据设备类型和控制方式返回条目的布局类型
	public int getItemViewType(int position) {
		// Worked cases: lighting with power "linear" gives 5 and lighting with any other or no
		// power gives 0; heating with power "set-t" gives 4, with another non-empty power gives 0,
		// and with no power gives 6; aircon gives 2, freshair 1 and curtain 3; switch, alarm,
		// airsensor and any unknown code all end at 0.
		DeviceModel data = devicesList.get(position);

		// The code goes through public_function.isEmpty with an empty default, and the literal
		// stands on the left of equals, so an absent code matches nothing here and falls to the
		// final return 0 instead of throwing.
		if ("lighting".equals(public_function.isEmpty(data.getDeviceTypeCode(),
				""))) {
			// Only the exact power value "linear" earns the dimmer row; every other lighting
			// device is shown with the plain on/off pair.
			if (!TextUtils.isEmpty(data.getPower())) {
				if ("linear".equals(data.getPower())) {
					return 5;// 线性调光
				} else {
					return 0;// 开关
				}
			} else {
				return 0;
			}

		} else if ("switch".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {// 开关
			return 0;
		} else if ("aircon".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {// 空调
			return 2;
		} else if ("heating".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			// Heating splits three ways on power: "set-t" gets the temperature row, another value
			// the plain on/off row, and an empty value type 6, which shares the on/off layout and
			// logic but keeps its own type number.
			if (!TextUtils.isEmpty(data.getPower())) {
				if ("set-t".equals(data.getPower())) {
					return 4;// 地暖
				} else {
					return 0;// 开关
				}
			} else {
				return 6;
			}
		} else if ("freshair".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {// 新风
			return 1;
		} else if ("curtain".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {// 窗帘
			return 3;
		} else if ("alarm".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {// 安防
			return 0;
		} else if ("airsensor".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {// 环境
			return 0;
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 through 6, because the list view uses
		// these numbers to index its pools of recycled rows; a new row type means raising this
		// count.
		return 7; // 返回项的布局类型的数量
	}
	/**
	 * Returns the map given to the constructor, in which the listeners have edited entries in
	 * place, so after editing it holds every chosen setting keyed by position string, with ""
	 * marking a choice the user cleared.
	 */
	public HashMap<String, NewSceneModel> getDeviceState(){
		return stateData;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and does not use convertView, so the row's holder and
		// listeners are built from scratch every time; all seven holders are created here but only
		// the one matching type gets filled.
		int type = getItemViewType(position);
		final ViewHolder holder = new ViewHolder();
		final ViewHolder1 holder1 = new ViewHolder1();
		final ViewHolder2 holder2 = new ViewHolder2();
		final ViewHolder3 holder3 = new ViewHolder3();
		final ViewHolder4 holder4 = new ViewHolder4();
		final ViewHolder5 holder5 = new ViewHolder5();
		final ViewHolder6 holder6 = new ViewHolder6();
		// data supplies the shown name; the listeners instead look up devicesList.get(index) at
		// click time when they copy the device and type codes.
		final DeviceModel data = devicesList.get(position);
		LayoutInflater flater = LayoutInflater.from(context);
		// Final copy of the position for the anonymous listeners; every write goes to stateData
		// under String.valueOf(index), the same key the restore steps read with
		// String.valueOf(position).
		final int index = position;
		
		if (type == 0) {

			// Type 0 row: the name and an on/off pair that save openvalue.
			convertView = flater.inflate(R.layout.scenes_light, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_open = (ClipTextView) convertView
					.findViewById(R.id.tv_open);
			holder.tv_close = (ClipTextView) convertView
					.findViewById(R.id.tv_close);
			holder.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
			// The device code is stored as the open button's tag; nothing in this adapter reads
			// that tag back.
			holder.tv_open.setTag(data.getDeviceCode());
			final ViewHolder hold = holder;
			//从hashmap中获得该位置所对应的数据
			NewSceneModel stateTest = stateData.get(String.valueOf(position));
			if (stateTest != null) {
				// TextUtils.isEmpty already treats null and "" alike, so a value cleared to "" by
				// a second click, or any value other than "on" or "off", leaves both buttons as
				// the layout set them.
				if (!TextUtils.isEmpty(stateTest.getOpenvalue())&& !"".equals(stateTest.getOpenvalue())) {
					if (stateTest.getOpenvalue().equals("on")) {
						holder.tv_open.setCheck(true);
						holder.tv_close.setCheck(false);
					} else if(stateTest.getOpenvalue().equals("off")){
						holder.tv_open.setCheck(false);
						holder.tv_close.setCheck(true);
					}
				} 
			}
		
			// Open toggles: clicking a checked open button unchecks it and clears openvalue to "",
			// leaving neither on nor off chosen; clicking an unchecked one checks it, unchecks
			// close, and saves the device code, type code and "on".
			holder.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					NewSceneModel test;

					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						// Only an entry already in the map is changed; with no entry for this
						// position the click alters the look of the buttons and records nothing.
						if (stateData.containsKey(String.valueOf(index))) {
							test = stateData.get(String.valueOf(index));
							test.setOpenvalue("");
							// The entry was changed in place, so removing it and putting it back
							// leaves the same object under the same key; the map ends up as it
							// would after the setter alone.
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}

					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {

							test = stateData.get(String.valueOf(index));
							// Device code and type code are written on every positive choice,
							// copied from the list at click time, so the saved entry names the
							// device this row shows even if the caller left them blank.
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("on");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}
				}
			});

			// Close mirrors open with the value "off", and each checks itself while unchecking the
			// other, so at most one of the pair is checked at a time.
			holder.tv_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NewSceneModel test;
					
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							test = stateData.get(String.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {

							test = stateData.get(String.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("off");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
						
						
						
					}
				}
			});
			// The holder is stored as the row's tag, but getView never reads a tag back since it
			// always inflates a fresh row.
			convertView.setTag(holder);
		} else if (type == 2) {
            //空调界面
			convertView = flater.inflate(R.layout.scenes_air, null);
			// Air conditioner row (type 2): on/off pair, five mode buttons that exclude each
			// other, three fan speeds and a temperature stepper; its name is set only in the
			// shared step at the end of getView.
			holder2.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder2.tv_open = (ClipTextView) convertView
					.findViewById(R.id.tv_open);
			holder2.tv_close = (ClipTextView) convertView
					.findViewById(R.id.tv_close);
			holder2.tv_auto = (ClipTextView) convertView
					.findViewById(R.id.tv_auto);
			holder2.tv_cool = (ClipTextView) convertView
					.findViewById(R.id.tv_cool);
			holder2.tv_heat = (ClipTextView) convertView
					.findViewById(R.id.tv_heat);
			holder2.tv_dry = (ClipTextView) convertView
					.findViewById(R.id.tv_dry);
			holder2.tv_wind = (ClipTextView) convertView
					.findViewById(R.id.tv_wind);
			holder2.tv_wind01 = (ClipTextView) convertView
					.findViewById(R.id.tv_wind01);
			holder2.tv_wind02 = (ClipTextView) convertView
					.findViewById(R.id.tv_wind02);
			holder2.tv_wind03 = (ClipTextView) convertView
					.findViewById(R.id.tv_wind03);
			holder2.tv_temper = (ClipTextView) convertView
					.findViewById(R.id.tv_temper);
			holder2.tv_remove = (TextView) convertView
					.findViewById(R.id.tv_remove);
			holder2.tv_add = (TextView) convertView.findViewById(R.id.tv_add);
			// The stepper reads its current value back from this text, so the text starts at
			// AppConfig.air_temper_low in string form and is replaced below when a temperature was
			// saved.
			holder2.tv_temper.setText(String.valueOf(AppConfig.air_temper_low));
			final ViewHolder2 hold = holder2;
			
			// Restore step for the air conditioner row, covering open state, mode, temperature and
			// fan speed from one map entry; a null entry leaves every control at its layout
			// default.
			NewSceneModel test;
			test = stateData.get(String.valueOf(position));
			if (test != null) {
				if (!TextUtils.isEmpty(test.getOpenvalue())&& !"".equals(test.getOpenvalue())) {
					if(test.getOpenvalue().equals("on")){
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
					} else if(test.getOpenvalue().equals("off")){
						hold.tv_open.setCheck(false);
						hold.tv_close.setCheck(true);
					}
				} 
				
				// Mode restore: "auto", "heat", "cool", "dry" and "wind" each check exactly one of
				// the five mode buttons and uncheck the other four; any other value leaves the
				// layout defaults.
				if (!TextUtils.isEmpty(test.getModelvalue())&& !"".equals(test.getModelvalue())) {
					
					
					if (test.getModelvalue().equals("auto")) {
						hold.tv_auto.setCheck(true);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(false); 
					} else if (test.getModelvalue().equals("heat")) {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(true);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(false); 
					} else if (test.getModelvalue().equals("cool")) {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(true);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(false); 
					} else if (test.getModelvalue().equals("dry")) {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(true);
						hold.tv_wind.setCheck(false); 
					} else if (test.getModelvalue().equals("wind")) {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(true); 
					} 
					
				}
				
				// A saved temperature replaces the default text and marks the value as chosen;
				// with none saved the text shows the low bound but stays unchecked, so no
				// temperature belongs to the scene.
				if (!TextUtils.isEmpty(test.getTempervalue())&& !"".equals(test.getTempervalue())) {
					hold.tv_temper.setText(String.valueOf(test
							.getTempervalue()));
					hold.tv_temper.setCheck(true);
				} 
				

				 // Fan speed restore maps "low", "middle" and "high" to tv_wind01, tv_wind02 and
				 // tv_wind03 in that order, checking one and unchecking the other two.
				 if (!TextUtils.isEmpty(test.getWindvalue())&& !"".equals(test.getWindvalue())) {
					 if("low".equals(test.getWindvalue())){
						 hold.tv_wind01.setCheck(true);
							hold.tv_wind02.setCheck(false);
							hold.tv_wind03.setCheck(false);
					 }else if("middle".equals(test.getWindvalue())){
						 hold.tv_wind01.setCheck(false);
							hold.tv_wind02.setCheck(true);
							hold.tv_wind03.setCheck(false);
					 } else if("high".endsWith(test.getWindvalue())){
						 hold.tv_wind01.setCheck(false);
							hold.tv_wind02.setCheck(false);
							hold.tv_wind03.setCheck(true);
					 }
				} 
			}

			// Same toggle as the plain row's open button: "on" when it is newly checked, "" when
			// it is unchecked, with close always unchecked on a positive choice.
			holder2.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("on");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}

				}
			});
			// Close toggle for the air conditioner, saving "off" or "" and unchecking open when it
			// becomes checked.
			holder2.tv_close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("off");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Step down: at or below AppConfig.air_temper_low it goes no lower; it unchecks the
			// temperature and clears tempervalue, so a click at the floor takes the temperature
			// out of the scene while the text still shows the floor value.
			holder2.tv_remove.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current value comes from the shown text, not from the map; display and
					// saved value stay in step only because each change below writes both
					// together.
					float temper = Float.valueOf((String) hold.tv_temper
							.getText());
					if (temper <= AppConfig.air_temper_low) {
						hold.tv_temper.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setTempervalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						// The new value is written with String.valueOf(float), so an integer text
						// such as "26" comes back with a decimal part, ending in ".0" when the
						// span is whole; the same string is saved as tempervalue, keeping text and
						// entry equal.
						float value = temper - AppConfig.air_temper_span;
						hold.tv_temper.setText(String.valueOf(value));
						hold.tv_temper.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setTempervalue(String.valueOf(value));
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}

				}
			});
			// Step up for the air conditioner, checking the temperature and saving the new value
			// with the device and type codes.
			holder2.tv_add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					float temper = Float.valueOf((String) hold.tv_temper
							.getText());
					// The bound is tested before adding, so the result lands exactly on
					// AppConfig.air_temper_high when the gap is a whole number of spans and can
					// pass it by less than one span otherwise; at or above the bound the click
					// does nothing.
					if (temper < AppConfig.air_temper_high) {
						float value = temper + AppConfig.air_temper_span;
						hold.tv_temper.setText(String.valueOf(value));
						hold.tv_temper.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setTempervalue(String.valueOf(value));
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// The five mode buttons act as a radio group that may also be empty: clicking the
			// checked mode unchecks it and clears modelvalue to "", and clicking another checks
			// it, unchecks the other four and saves its word, here "auto".
			holder2.tv_auto.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_auto.isCheck) {
						hold.tv_auto.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setModelvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
						
					} else {
						hold.tv_auto.setCheck(true);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setModelvalue("auto");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
						
					}
				}
			});
			// Same mode toggle, saving "cool" and leaving only the cool button checked.
			holder2.tv_cool.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_cool.isCheck) {
						hold.tv_cool.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setModelvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
						
					} else {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(true);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setModelvalue("cool");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Same mode toggle, saving "heat"; these words must match the ones the restore step
			// compares against, or a saved mode will not show when the row is rebuilt.
			holder2.tv_heat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_heat.isCheck) {
						hold.tv_heat.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setModelvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}

					} else {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(true);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setModelvalue("heat");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Same mode toggle, saving "dry".
			holder2.tv_dry.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_dry.isCheck) {
						hold.tv_dry.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setModelvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
						
					} else {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(true);
						hold.tv_wind.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setModelvalue("dry");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Same mode toggle, saving "wind"; the final on the local entry has no effect on
			// behaviour.
			holder2.tv_wind.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind.isCheck) {
						hold.tv_wind.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							final NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setModelvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}

					} else {
						hold.tv_auto.setCheck(false);
						hold.tv_cool.setCheck(false);
						hold.tv_heat.setCheck(false);
						hold.tv_dry.setCheck(false);
						hold.tv_wind.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							final NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setModelvalue("wind");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Fan speed group: the same toggle pattern over three buttons, saving "low", "middle"
			// or "high" in windvalue, or "" when the checked one is clicked again.
			holder2.tv_wind01.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind01.isCheck) {
						hold.tv_wind01.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setWindvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
						
					} else {
						hold.tv_wind01.setCheck(true);
						hold.tv_wind02.setCheck(false);
						hold.tv_wind03.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setWindvalue("low");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
						
						
						
						
					}
				}
			});
			// Middle speed: checks tv_wind02, unchecks the other two and saves "middle".
			holder2.tv_wind02.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind02.isCheck) {
						hold.tv_wind02.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setWindvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}

					} else {
						hold.tv_wind01.setCheck(false);
						hold.tv_wind02.setCheck(true);
						hold.tv_wind03.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setWindvalue("middle");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// High speed: checks tv_wind03, unchecks the other two and saves "high".
			holder2.tv_wind03.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind03.isCheck) {
						hold.tv_wind03.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setWindvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}

					} else {
						hold.tv_wind01.setCheck(false);
						hold.tv_wind02.setCheck(false);
						hold.tv_wind03.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setWindvalue("high");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}
				}
			});
			// The holder is stored as the row's tag.
			convertView.setTag(holder2);
		} else if (type == 1) {//新风界面
			// Fresh air row (type 1): on/off pair and three fan speeds, using the same openvalue
			// and windvalue fields and words as the air conditioner row.
			convertView = flater.inflate(R.layout.scenes_wind, null);
			holder1.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder1.tv_open = (ClipTextView) convertView
					.findViewById(R.id.tv_open);
			holder1.tv_close = (ClipTextView) convertView
					.findViewById(R.id.tv_close);
			holder1.tv_wind01 = (ClipTextView) convertView
					.findViewById(R.id.tv_wind01);
			holder1.tv_wind02 = (ClipTextView) convertView
					.findViewById(R.id.tv_wind02);
			holder1.tv_wind03 = (ClipTextView) convertView
					.findViewById(R.id.tv_wind03);
			final ViewHolder1 hold = holder1;
			// Sets the name here, and the shared step at the end of getView sets it again to the
			// same text.
			holder1.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
			NewSceneModel test;
			test = stateData.get(String.valueOf(position));
			// Restore step for the fresh air row; a null entry leaves the layout defaults.
			if (test != null) {
				
				if (!TextUtils.isEmpty(test.getOpenvalue())&& !"".equals(test.getOpenvalue())) {
					if (test.getOpenvalue().equals("on")) {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
					} else if(test.getOpenvalue().equals("off")) {
						hold.tv_open.setCheck(false);
						hold.tv_close.setCheck(true);
					}
				} 
				// scenes_wind has no temperature box, so hold.tv_temper stays null on this row.
				if (hold.tv_temper != null && !TextUtils.isEmpty(test.getTempervalue())&& !"".equals(test.getTempervalue())) {
					hold.tv_temper.setText(String.valueOf(test
							.getTempervalue()));
					hold.tv_temper.setCheck(true);
				} 
				// Fan speed restore with the same "low", "middle" and "high" to first, second and
				// third button mapping as the air conditioner row.
				if (!TextUtils.isEmpty(test.getWindvalue())&& !"".equals(test.getWindvalue())) {
					if("low".equals(test.getWindvalue())){
						hold.tv_wind01.setCheck(true);
						hold.tv_wind02.setCheck(false);
						hold.tv_wind03.setCheck(false);
					}else if("middle".equals(test.getWindvalue())){
						hold.tv_wind01.setCheck(false);
						hold.tv_wind02.setCheck(true);
						hold.tv_wind03.setCheck(false);
					} else if("high".endsWith(test.getWindvalue())){
						hold.tv_wind01.setCheck(false);
						hold.tv_wind02.setCheck(false);
						hold.tv_wind03.setCheck(true);
					}
				} 
			}

			// Open toggle for fresh air: "on" when newly checked, "" when unchecked.
			holder1.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
						
						
					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("on");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Close toggle for fresh air: "off" when newly checked, "" when unchecked.
			holder1.tv_close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("off");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						} 
					}
				}
			});
			// Low speed toggle: saves "low" and unchecks the middle and high buttons.
			holder1.tv_wind01.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind01.isCheck) {
						hold.tv_wind01.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setWindvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_wind01.setCheck(true);
						hold.tv_wind02.setCheck(false);
						hold.tv_wind03.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setWindvalue("low");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Middle speed toggle: saves "middle" and unchecks the low and high buttons.
			holder1.tv_wind02.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind02.isCheck) {
						hold.tv_wind02.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setWindvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_wind01.setCheck(false);
						hold.tv_wind02.setCheck(true);
						hold.tv_wind03.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setWindvalue("middle");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
					
				}
			});
			// High speed toggle: saves "high" and unchecks the low and middle buttons.
			holder1.tv_wind03.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_wind03.isCheck) {
						hold.tv_wind03.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setWindvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_wind01.setCheck(false);
						hold.tv_wind02.setCheck(false);
						hold.tv_wind03.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setWindvalue("high");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			convertView.setTag(holder1);

		} else if (type == 4) {
			// Floor heating row (type 4): on/off pair and a temperature stepper bounded by
			// AppConfig.heat_temper_low, heat_temper_high and heat_temper_span instead of the air
			// conditioner values.
			convertView = flater.inflate(R.layout.secens_floor, null);
			holder4.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder4.tv_open = (ClipTextView) convertView
					.findViewById(R.id.tv_open);
			holder4.tv_close = (ClipTextView) convertView
					.findViewById(R.id.tv_close);
			holder4.tv_temper = (ClipTextView) convertView
					.findViewById(R.id.tv_temper);
			holder4.tv_remove = (TextView) convertView
					.findViewById(R.id.tv_remove);
			holder4.tv_add = (TextView) convertView.findViewById(R.id.tv_add);

			final ViewHolder4 hold = holder4;
			holder4.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
			// Default text is the heating low bound, because the stepper parses this text as its
			// current value.
			holder4.tv_temper.setText(String.valueOf(AppConfig.heat_temper_low));
			NewSceneModel test;
			test = stateData.get(String.valueOf(position));
			// Restore covers only open state and temperature, the only fields this row edits.
			if (test != null) {
				
				if (!TextUtils.isEmpty(test.getOpenvalue())&& !"".equals(test.getOpenvalue())) {
					if (test.getOpenvalue().equals("on")) {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
					} else if(test.getOpenvalue().equals("off")) {
						hold.tv_open.setCheck(false);
						hold.tv_close.setCheck(true);
					}
				} 
				
				if (!TextUtils.isEmpty(test.getTempervalue())&& !"".equals(test.getTempervalue())) {
					hold.tv_temper.setText(String.valueOf(test
							.getTempervalue()));
					hold.tv_temper.setCheck(true);
				}
				
			}

			// Open toggle for floor heating, saving "on" or "".
			holder4.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("on");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}

				}
			});
			// Close toggle for floor heating, saving "off" or "".
			holder4.tv_close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("off");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}
				}
			});
			// Step down with the heating bounds: at or below heat_temper_low it unchecks the
			// temperature and clears tempervalue instead of going lower.
			holder4.tv_remove.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final float temper = Float.valueOf((String) hold.tv_temper.getText());
					if (temper <= AppConfig.heat_temper_low) {
						hold.tv_temper.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setTempervalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						// Subtracts one heating span and writes the float string to both the text
						// and tempervalue.
						final float value = (temper - AppConfig.heat_temper_span);
						hold.tv_temper.setText(String.valueOf(value));
						hold.tv_temper.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setTempervalue(String.valueOf(value));
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}

				}
			});
			// Step up with the heating bounds, checking the temperature and saving the new value.
			holder4.tv_add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final float temper = Float.valueOf((String) hold.tv_temper
							.getText());
					// As with the air conditioner, the bound is tested before adding, so the value
					// can pass heat_temper_high by less than one span when the gap is not a whole
					// number of spans.
					if (temper < AppConfig.heat_temper_high) {
						final float value = (temper + AppConfig.heat_temper_span);
						hold.tv_temper.setText(String.valueOf(value));
						hold.tv_temper.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setTempervalue(String.valueOf(value));
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}

				}
			});
			convertView.setTag(holder4);

		} else if (type == 5) {
			// Dimmable light row (type 5): on/off pair plus a seek bar whose progress is shown in
			// tv_temper and saved as lightvalue.
			convertView = flater.inflate(R.layout.secens_lightline, null);
			holder5.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder5.tv_open = (ClipTextView) convertView
					.findViewById(R.id.tv_open);
			holder5.tv_close = (ClipTextView) convertView
					.findViewById(R.id.tv_close);
			holder5.tv_temper = (ClipTextView) convertView
					.findViewById(R.id.tv_temper);
			holder5.sb_adjust = (SeekBar) convertView
					.findViewById(R.id.sb_adjust);
			// Progress runs from 0 to 100, so any saved lightvalue is a whole-number string in
			// that range.
			holder5.sb_adjust.setMax(100);
			final ViewHolder5 hold = holder5;
			// The listener is attached before the restore step, and restore sets only the text and
			// never the progress, so the bar starts at its layout position even when a light value
			// was saved; the first drag replaces the saved value.
			holder5.sb_adjust
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// Every progress change is saved whether it comes from the user or
							// from code, since fromUser is not checked, and nothing on this row
							// clears lightvalue back to "" once set.
							hold.tv_temper.setText(String.valueOf(progress));
							hold.tv_temper.setCheck(true);
							if (stateData.containsKey(String.valueOf(index))) {
								NewSceneModel test = stateData.get(String
										.valueOf(index));
								test.setDevicecode(devicesList.get(index)
										.getDeviceCode());
								test.setDevicetype(devicesList.get(index)
										.getDeviceTypeCode());
								test.setLightvalue(String.valueOf(progress));
								stateData.remove(String.valueOf(index));
								stateData.put(String.valueOf(index), test);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
			// Sets the name here, and the shared step at the end of getView sets it again.
			holder5.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
			NewSceneModel test = stateData.get(String.valueOf(position));
			if (test != null) {
				
				if (!TextUtils.isEmpty(test.getOpenvalue())&& !"".equals(test.getOpenvalue())) {
					if (test.getOpenvalue().equals("on")) {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
					} else if(test.getOpenvalue().equals("off")){
						hold.tv_open.setCheck(false);
						hold.tv_close.setCheck(true);
					}
				} 
				
				// A saved light value is shown as text and marked as chosen; with none saved the
				// text keeps its layout content.
				if (!TextUtils.isEmpty(test.getLightvalue())&& !"".equals(test.getLightvalue())) {
					hold.tv_temper.setText(test.getLightvalue());
					hold.tv_temper.setCheck(true);
				} 
				
			}

			// Open toggle for the dimmable light, saving "on" or "".
			holder5.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						} 
						
					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("on");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
						
						
					}

				}
			});
			// Close toggle for the dimmable light, saving "off" or "".
			holder5.tv_close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setOpenvalue("off");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}
				}
			});
			// The holder is stored as the row's tag.
			convertView.setTag(holder5);

		} else if (type == 3) {//窗帘界面
			// Curtain row (type 3): open, close and stop buttons that exclude each other and save
			// curtainvalue.
			convertView = flater.inflate(R.layout.scenes_curtain, null);
			holder3.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder3.tv_open = (ClipTextView) convertView
					.findViewById(R.id.tv_open);
			holder3.tv_close = (ClipTextView) convertView
					.findViewById(R.id.tv_close);
			holder3.tv_stop = (ClipTextView) convertView
					.findViewById(R.id.tv_stop);
			holder3.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
			final ViewHolder3 hold = holder3;

			NewSceneModel test;
			test = stateData.get(String.valueOf(position));
			if (test != null) {
				// Restore maps "start" to open, "pause" to close and "stop" to stop, so these
				// words and buttons must stay paired the same way here and in the three listeners
				// below.
				if (!TextUtils.isEmpty(test.getCurtainvalue())&& !"".equals(test.getCurtainvalue())) {
					if ("start".equals(test.getCurtainvalue())) {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						hold.tv_stop.setCheck(false);
					} else if ("pause".equals(test.getCurtainvalue())) {
						hold.tv_open.setCheck(false);
						hold.tv_close.setCheck(true);
						hold.tv_stop.setCheck(false);
					} else if ("stop".equals(test.getCurtainvalue())) {
						hold.tv_open.setCheck(false);
						hold.tv_close.setCheck(false);
						hold.tv_stop.setCheck(true);
					}
				} 
			}
			// Open saves "start": a click on the checked button clears curtainvalue to "", and a
			// click on an unchecked one checks it and unchecks close and stop.
			holder3.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setCurtainvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						hold.tv_stop.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setCurtainvalue("start");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}
				}
			});
			// Close saves "pause", the word the restore step maps back to the close button.
			holder3.tv_close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setCurtainvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						hold.tv_stop.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setCurtainvalue("pause");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			// Stop saves "stop" and unchecks open and close.
			holder3.tv_stop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hold.tv_stop.isCheck) {
						hold.tv_stop.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setCurtainvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(false);
						hold.tv_open.setCheck(false);
						hold.tv_stop.setCheck(true);
						if (stateData.containsKey(String.valueOf(index))) {
							NewSceneModel test = stateData.get(String
									.valueOf(index));
							test.setDevicecode(devicesList.get(index)
									.getDeviceCode());
							test.setDevicetype(devicesList.get(index)
									.getDeviceTypeCode());
							test.setCurtainvalue("stop");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});
			convertView.setTag(holder3);

		} else if (type == 6) {

			// Type 6 row: heating with no power mode, using the scenes_light layout and the same
			// on/off logic as type 0.
			convertView = flater.inflate(R.layout.scenes_light, null);
			holder6.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder6.tv_open = (ClipTextView) convertView.findViewById(R.id.tv_open);
			holder6.tv_close = (ClipTextView) convertView.findViewById(R.id.tv_close);
			holder6.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
			final ViewHolder6 hold = holder6;
			NewSceneModel test = null;
			test = stateData.get(String.valueOf(position));
			// A missing entry and an empty or unknown openvalue both leave the pair at their
			// layout defaults.
			if (test != null && !TextUtils.isEmpty(test.getOpenvalue())&& !"".equals(test.getOpenvalue())) {
				if ("on".equals(test.getOpenvalue())) {
					hold.tv_open.setCheck(true);
					hold.tv_close.setCheck(false);
				} else if("off".equals(test.getOpenvalue())){
					hold.tv_open.setCheck(false);
					hold.tv_close.setCheck(true);
				}
			}
			
			// Open toggle, saving "on" or "" in this row's entry.
			holder6.tv_open.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					NewSceneModel test = null;	
					if (hold.tv_open.isCheck) {
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							test = stateData.get(String.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_open.setCheck(true);
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							test = stateData.get(String.valueOf(index));
							test.setDevicecode(devicesList.get(index).getDeviceCode());
							test.setDevicetype(devicesList.get(index).getDeviceTypeCode());
							test.setOpenvalue("on");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);

						}
					}
				}
			});

			// Close toggle, saving "off" or "" in this row's entry.
			holder6.tv_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NewSceneModel test = null;
					if (hold.tv_close.isCheck) {
						hold.tv_close.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {
							test = stateData.get(String.valueOf(index));
							test.setOpenvalue("");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					} else {
						hold.tv_close.setCheck(true);
						hold.tv_open.setCheck(false);
						if (stateData.containsKey(String.valueOf(index))) {

							test = stateData.get(String.valueOf(index));
							test.setDevicecode(devicesList.get(index).getDeviceCode());
							test.setDevicetype(devicesList.get(index).getDeviceTypeCode());
							test.setOpenvalue("off");
							stateData.remove(String.valueOf(index));
							stateData.put(String.valueOf(index), test);
						}
					}
				}
			});
			convertView.setTag(holder6);
		}

		// Sets the name for every type again; for the air conditioner row this is the only place
		// its name is set, since that branch does not set it.
		if (type == 0) {
			holder.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
		} else if (type == 1) {
			holder1.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));

		} else if (type == 2) {
			holder2.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
		} else if (type == 3) {
			holder3.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));

		} else if (type == 4) {
			holder4.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
		} else if (type == 5) {
			holder5.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
		} else if (type == 6) {
			holder6.tv_name.setText(public_function.isEmpty(data.getDeviceName(), ""));
		}

		// getItemViewType only returns 0 through 6, so one branch above has always replaced
		// convertView with a newly inflated row by this point.
		return convertView;
	}

	/**
	 * Controls of the plain on/off row (type 0).
	 */
	class ViewHolder {
		private TextView tv_name;

		private ClipTextView tv_open, tv_close;
	}

	/**
	 * Controls of the fresh air row; getView looks up only the name, the on/off pair and the three
	 * fan-speed buttons.
	 */
	class ViewHolder1 {
		private TextView tv_name;
		private ClipTextView tv_open, tv_close;
		private ClipTextView tv_wind01, tv_wind02, tv_wind03;
		private ClipTextView tv_temper;

	}

	/**
	 * Controls of the air conditioner row: name, on/off pair, five mode buttons, three fan speeds,
	 * temperature text and the step buttons.
	 */
	class ViewHolder2 {
		private TextView tv_name;
		private ClipTextView tv_auto, tv_heat, tv_cool, tv_dry, tv_wind,
				tv_open, tv_close;
		private ClipTextView tv_wind01, tv_wind02, tv_wind03;
		private ClipTextView tv_temper;
		private TextView tv_remove, tv_add;
	}

	/**
	 * Controls of the curtain row: name and the open, close and stop buttons.
	 */
	class ViewHolder3 {
		private TextView tv_name;
		private ClipTextView tv_stop, tv_open, tv_close;
	}

	/**
	 * Controls of the floor heating row: name, on/off pair, temperature text and the step buttons.
	 */
	class ViewHolder4 {
		private TextView tv_name;
		private ClipTextView tv_close, tv_open;
		private ClipTextView tv_temper;
		private TextView tv_remove, tv_add;
	}

	/**
	 * Controls of the dimmable light row; the type 5 branch does not look up tv_remove and tv_add,
	 * so they stay null.
	 */
	class ViewHolder5 {
		private TextView tv_name;
		private ClipTextView tv_close, tv_open;
		private ClipTextView tv_temper;
		private SeekBar sb_adjust;
		private TextView tv_remove, tv_add;
	}

	/**
	 * Controls of the type 6 row, the same set as the type 0 holder.
	 */
	class ViewHolder6 {
		private TextView tv_name;
		private ClipTextView tv_open, tv_close;
	}

}
