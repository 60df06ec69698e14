/*
 * Runs one air-conditioner control screen. It reads the device passed in the launching intent,
 * shows and enables controls from the local devicepower and devicestate tables, and sends each
 * user command over the shared NettyClient as a JSON controlinfo frame. Every command gets an
 * order number from public_function.genOrderNum, which is stored in deviceNO with its command
 * kind. Result frames for that number land in controlNO, and showState reports failures and drops
 * finished entries. A getDeviceState broadcast naming this device, or all, re-reads the state
 * table and redraws the controls, while a rename goes to the server first and only touches the
 * local device table after an OK answer.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;
import com.wc.wisecreatehomeautomation.view.ClipToggleButton;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views are found in initView and the maps are created in initData, so the click and slider
 * listeners depend on onCreate having run both before any user input arrives.
 */
public class DeviceAirActivity extends Activity{
    /**
     * Comes from the launching intent's device extra. When it is absent, deviceCode and deviceName
     * stay null and neither table is read.
     */
    private DeviceModel device;
    private String deviceCode;
    private String deviceName;
    private String groupCode;
    private String userCode;
    private String roleCode;
    private String verify_no;
    private String userId;
    /**
     * Stays 0 until a wind-level state row or the first speed tap sets it. Values 1, 2 and 3 stand
     * for low, middle and high, and each tap advances it from whatever value it holds.
     */
    private int windLevel;
    /**
     * Slider position in slider units, not degrees. It is written through setValue from
     * onProgressChanged and by getDeviceState and DelaySetTemper, and onStopTrackingTouch reads it
     * back.
     */
    private int progress;
    /**
     * Device names of the current group, used only for the duplicate check when renaming.
     */
    private List<String> nameList;
    /**
     * Maps each order number this page sent to its command kind. showState removes an entry on a
     * reported failure or on the final result stage, and onDestroy clears whatever is left.
     */
    private HashMap<String, String> deviceNO;
    /**
     * Latest result frame per order number. A later result with the same number replaces the
     * earlier one.
     */
    private HashMap<String, JSONObject> controlNO;
    private Context context;

    // 控件
    private ImageView img_back, img_edit;
    private TextView title;
    private ToggleButton tb_switch, tb_windspeed;
    private ClipToggleButton tb_auto, tb_heat, tb_cool,
            tb_wind, tb_dry;
    private SeekBar sb_adjust;
    private TextView tv_wind01, tv_wind02, tv_wind03;

    private RelativeLayout rl_s;

    /**
     * Shared connection, which sendOrder fetches again before each send.
     */
    private NettyClient nettyClient = NettyClient.getInstance();
    /**
     * Slider maximum, set in initView. getProgress clamps every converted temperature to
     * 0..TemMax.
     */
    private int TemMax=0;
    // The slider starts at 0, the low limit, and setting it to 0 again reports no change.
    private float CurSeekBarTemper=AppConfig.air_temper_low;

    /**
     * These permission flags are set to true only by getDevicePower from devicepower rows. A tap
     * on a mode or speed control whose flag is false shows a "no permission" toast and sends
     * nothing.
     */
    private Boolean autoPower = false;
    private Boolean windPower = false;
    private Boolean windspeedPower = false;
    private Boolean dryPower = false;
    private Boolean coolPower = false;
    private Boolean heatPower = false;
    private float TemperValue=22;//默认设定温度
    /**
     * Registered in initData for the getDeviceState action and unregistered in onDestroy. Any
     * exception thrown while refreshing is swallowed.
     */
    private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("devicecode");
            // The constant comes first in the second comparison, so the "all" check holds even
            // when deviceCode is null.
            if (code.equals(deviceCode) || "all".equals(code)) {
                try {
                    getDeviceState();
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 4.4以上设置透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);

        MyApplication.getApplication().addActivity(this);

        setContentView(R.layout.activity_device_temper);
        AppConfig.isWake = false; // 控制页面显示不待机
        context = this;
        // initView must come first because both table readers called from initData write to the
        // views it looks up.
        initView();
        initData();
    }
    private void initView() {
        MyOnClick myClick = new MyOnClick();
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(myClick);

        title = (TextView) findViewById(R.id.title);

        img_edit = (ImageView) findViewById(R.id.img_edit);
        img_edit.setOnClickListener(myClick);

        tb_auto = (ClipToggleButton) findViewById(R.id.tb_auto);
        tb_auto.setOnClickListener(myClick);
        tb_auto.setDrawable(getResources().getDrawable(R.drawable.kt_auto_02),getResources().getDrawable(R.drawable.kt_auto_01));
        tb_cool = (ClipToggleButton) findViewById(R.id.tb_cool);
        tb_cool.setOnClickListener(myClick);
        tb_cool.setDrawable(getResources().getDrawable(R.drawable.kt_cool_02),getResources().getDrawable(R.drawable.kt_cool_01));
        tb_heat = (ClipToggleButton) findViewById(R.id.tb_heat);
        tb_heat.setDrawable(getResources().getDrawable(R.drawable.kt_wind_02),getResources().getDrawable(R.drawable.kt_wind_01));
        tb_heat.setOnClickListener(myClick);
        tb_dry = (ClipToggleButton) findViewById(R.id.tb_dry);
        tb_dry.setOnClickListener(myClick);
        tb_dry.setDrawable(getResources().getDrawable(R.drawable.kt_dry_02),getResources().getDrawable(R.drawable.kt_dry_01));
        tb_windspeed = (ToggleButton) findViewById(R.id.tb_windspeed);
        tb_windspeed.setOnClickListener(myClick);

        tb_wind = (ClipToggleButton) findViewById(R.id.tb_wind);
        tb_wind.setOnClickListener(myClick);
        tb_wind.setDrawable(getResources().getDrawable(R.drawable.kt_heat_02),getResources().getDrawable(R.drawable.kt_heat_01));
        rl_s = (RelativeLayout) findViewById(R.id.rl_s);
        // Hidden until getDevicePower finds a set-t permission row, so a device without that right
        // never shows the temperature slider.
        rl_s.setVisibility(View.INVISIBLE);

        sb_adjust = (SeekBar) findViewById(R.id.sb_adjust);
        // The slider counts steps when the step is below one degree, and whole degrees otherwise.
        // For example, low 16, high 30 and span 0.5 give (30-16)/0.5 = 28 steps, while span 1
        // gives 30-16 = 14.
        if(AppConfig.air_temper_span<1){
            float temArea=(AppConfig.air_temper_high-AppConfig.air_temper_low)/AppConfig.air_temper_span;
            TemMax=(int)temArea;
        }else {
            TemMax=AppConfig.air_temper_high-AppConfig.air_temper_low;
        }
        sb_adjust.setMax(TemMax);
        sb_adjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The number is registered as set-t before sending so that the result frame can be
                // matched back in stateCallBack.
                String no = public_function.genOrderNum();
                deviceNO.put(no, "set-t");

                // Snap again because progress may still be off the span grid; setProgress below
                // moves the thumb onto it. The value sent is CurSeekBarTemper from the last
                // onProgressChanged, or the low limit before any.
                if(AppConfig.air_temper_span>=1){
                    if(progress%AppConfig.air_temper_span!=0){
                        int span=(int)AppConfig.air_temper_span;
                        progress=progress/span*span;
                    }
                }

                // If the snapped value differs from the thumb's position, setProgress fires
                // onProgressChanged again, which recomputes CurSeekBarTemper from the snapped
                // position.
                sb_adjust.setProgress(progress);
                tv_wind03.setText("设置温度：" + public_function.StringtoFloat(String.valueOf(CurSeekBarTemper), 1) + "°C");
                // The temperature is sent as the float's decimal text, for example "20.5".
                sendOrder("set-t", "dynamic", CurSeekBarTemper+"",no);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            	/**
            	 * 将温度对齐到步长的整数倍
            	 * */
            	if(AppConfig.air_temper_span>=1){
            		// Snaps down to a whole multiple of the span. For example, with span 2 and low
            		// 16, a progress of 5 becomes 5/2*2 = 4, giving a temperature of 20.
            		float temp=progress;
                    if(temp%AppConfig.air_temper_span!=0){
                        int span=(int)AppConfig.air_temper_span;
                        temp=progress/span*span;
                    }
            		setValue((int)temp);
            		CurSeekBarTemper = AppConfig.air_temper_low + temp;
            	}else {
            		setValue(progress);
            		// With a fine step, progress counts steps. For example, span 0.5, low 16 and
            		// progress 9 give 9*0.5+16 = 20.5.
            		CurSeekBarTemper = progress * AppConfig.air_temper_span + AppConfig.air_temper_low;
            	}
            	// The label follows the thumb while dragging, but nothing is sent until the touch
            	// ends.
            	tv_wind03.setText("设置温度：" + public_function.StringtoFloat(String.valueOf(CurSeekBarTemper), 1) + "°C");

            }
        });

        // 设备状态
        tb_switch = (ToggleButton) findViewById(R.id.tb_switch);
        tb_switch.setOnClickListener(myClick);
        // Hidden until getDevicePower finds a switch permission row.
        tb_switch.setVisibility(View.INVISIBLE);

        tv_wind01 = (TextView) findViewById(R.id.tv_wind01);
        tv_wind01.setText("当前温度");
        // The current-temperature caption and value stay hidden unless a cur-t permission row
        // exists, and the set-temperature label unless a set-t row exists.
        tv_wind01.setVisibility(View.INVISIBLE);
        tv_wind02 = (TextView) findViewById(R.id.tv_wind02);
        tv_wind02.setText("");
        tv_wind02.setVisibility(View.INVISIBLE);
        tv_wind03 = (TextView) findViewById(R.id.tv_wind03);
        tv_wind03.setText("");
        tv_wind03.setVisibility(View.INVISIBLE);
    }

    private void initData() {
        // The receiver is registered before the maps exist. This is harmless because
        // getDeviceState never touches them.
        IntentFilter filter = new IntentFilter("getDeviceState");
        this.registerReceiver(this.stateBroadCast, filter);
        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        roleCode = sp.getString("role_code", "null");
        userCode = sp.getString("user_code", "");
        userId = sp.getString("user_id", "");
        groupCode = sp.getString("group_code", "");
        verify_no = sp.getString("verify_no", "");
        Boolean inner = sp.getBoolean("inner", false);
        // An inner account cannot rename, so the edit icon is hidden.
        if (inner) {
            img_edit.setVisibility(View.INVISIBLE);
        }

        // Both maps must exist before any click or slider release, since every send path puts into
        // deviceNO first.
        controlNO = new HashMap<>();
        deviceNO = new HashMap<String, String>();

        device = getIntent().getParcelableExtra("device");
        if (device != null) {
            deviceCode = device.getDeviceCode();
            deviceName = device.getDeviceName();
            title.setText(deviceName);

            // Order matters here. getDeviceState starts with startState(false), which disables the
            // controls that getDevicePower just enabled, and only a switch "on" state row enables
            // them again. The permission flags set here remain and still gate the taps.
            getDevicePower();
            getDeviceState();
        }

        // Read once here, and again after a successful rename.
        nameList = public_function.getDeviceNameList(groupCode);
    }
    //发送指令
    public void sendOrder(String ftype, String fvalue, String no) {
        sendOrder(ftype, fvalue, "", no);
    }

    public void sendOrder(String ftype, String fvalue, String fparas, String no) {
        // model.txt decides whether the JSON payload is AES-encrypted with the key from key.txt or
        // sent as plain text.
        String model = public_function.readStr(this, "model.txt");
        nettyClient = NettyClient.getInstance();
        // When not connected, nothing is sent, and the number the caller already put in deviceNO
        // stays there until onDestroy clears it.
        if (!nettyClient.getState()) {
            Toast.makeText(this, "控制失败", Toast.LENGTH_SHORT).show();
        } else {
            String encode = "";
            JSONObject json = new JSONObject();
            // The payload carries the order number, user, device code and the command triple. The
            // result frame echoes the number back as "no".
            try {
                json.put("t", "controlinfo");
                json.put("no", no);
                json.put("user", userCode);
                json.put("dcode", deviceCode);

                json.put("ftype", ftype);
                json.put("fvalue", fvalue);
                json.put("fparas", fparas);

                if ("AES".equals(model)) {
                    String password = public_function.readStr(this, "key.txt");
                    encode = public_function.aesEncrypt(json.toString(), password);
                } else {
                    encode = json.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every control frame this page sends uses these same two header bytes.
            byte head1 = (byte) 0x55;
            byte head2 = (byte) 0x67;
            byte[] bin = nettyClient.encodeFrame(encode, head1, head2);

            nettyClient.sendMessage(1, bin, 100L);

            // The listener is registered under the fixed key temperSend on each send, and
            // onDestroy removes it by that key. Only frames of type "result" are handled.
            nettyClient.addDataReceiveListener("temperSend", new INettyClient.OnDataReceiveListener() {
                @Override
                public void onDataReceive(final String mt, final JSONObject json) throws Exception {
                    if ("result".equals(mt)) {
                        String no = json.getString("no");
                        controlNO.put(no, json);
                        stateCallBack(no);
                    }
                }
            });
        }
    }

    private void stateCallBack(String no) {
        // A result whose number this page did not put in deviceNO (another sender's, or one
        // already removed) is not handled here.
        if (controlNO.containsKey(no) && deviceNO.containsKey(no)) {
            // Every kind this page puts into deviceNO is listed here, so each number the page
            // registered reaches showState.
            switch (deviceNO.get(no)) {
                case "switch_off":
                case "wind-level":
                case "dry":
                case "auto":
                case "cool":
                case "heat":
                case "wind":
                case "set-t":
                case "switch_on":
                    showState(no);
                    break;
            }
        }
    }
    public void showState(String no) {
        JSONObject obj = controlNO.get(no);
        try {
            // rt gives the result stage. At stages 0 and 1 the entries are kept unless r is "n",
            // so they can wait for a later frame, while stage 2 always ends them. For example, rt
            // "1" with r "y" keeps the entry. A frame missing rt or r throws JSONException, which
            // is printed, and the entries stay.
            String rt = obj.getString("rt");
            String r = obj.getString("r");
            if ("0".equals(rt)) {
                if ("n".equals(r)) {
                    deviceNO.remove(no);
                    controlNO.remove(no);
                    Toast.makeText(this, "指令接收失败", Toast.LENGTH_SHORT).show();
                }
            } else if ("1".equals(rt)) {
                if ("n".equals(r)) {
                    deviceNO.remove(no);
                    controlNO.remove(no);
                    Toast.makeText(this, "指令处理失败", Toast.LENGTH_SHORT).show();
                }
            } else if ("2".equals(rt)) {
                deviceNO.remove(no);
                controlNO.remove(no);
                if ("n".equals(r)) {
                    Toast.makeText(this, "指令执行失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setValue(int num) {
        this.progress=num;
    }

    /**
     * Converts a temperature string back to a slider position, truncating and clamping. For
     * example, low 16 and span 0.5 turn "20.5" into (20.5-16)/0.5 = 9. With span 1 and high 30,
     * "35" gives 19, which is clamped to 14. A non-numeric string makes Float.valueOf throw, so
     * callers check it first.
     */
    public int getProgress(String temper){
        float num = 0;
        if(AppConfig.air_temper_span<1){
            num=(Float.valueOf(temper)-AppConfig.air_temper_low)/AppConfig.air_temper_span;
        }else {
            num=Float.valueOf(temper)-AppConfig.air_temper_low;
        }
        if(num<=0){
            num=0;
        }else if(num>=TemMax){
            num=TemMax;
        }
        return (int)num;
    }

    /**
     * The power switch is not touched here, so it stays usable while everything else is disabled.
     */
    private void startState(Boolean state) {
        if (state) {
            sb_adjust.setEnabled(true);

            tb_auto.setEnabled(true);
            tb_cool.setEnabled(true);
            tb_heat.setEnabled(true);
            tb_dry.setEnabled(true);
            tb_wind.setEnabled(true);
            tb_windspeed.setEnabled(true);
        } else {
            sb_adjust.setEnabled(false);
            tb_auto.setEnabled(false);
            tb_cool.setEnabled(false);
            tb_heat.setEnabled(false);
            tb_dry.setEnabled(false);
            tb_wind.setEnabled(false);
            tb_windspeed.setEnabled(false);
        }
    }

    private void getDevicePower() {
        // Values are quoted through sqlLiteral, so a quote in a code cannot end the literal.
        String light_power = "select * from devicepower where groupcode =" + sqlLiteral(groupCode) + " and devicecode ="
                + sqlLiteral(deviceCode);
        Cursor cursor_light = DBOpenHelper.queryData(light_power);
        while (cursor_light.moveToNext()) {
            cursor_light.getString(cursor_light.getColumnIndex("powertype"));
            String power = cursor_light.getString(cursor_light.getColumnIndex("power"));
            String powervalue = cursor_light.getString(cursor_light.getColumnIndex("powervalue"));
            // Each permission row either reveals a view or sets one permission flag. Mode rows are
            // told apart by powervalue, and an unknown value changes nothing.
            if ("cur-t".equals(power)) {
                tv_wind01.setVisibility(View.VISIBLE);
                tv_wind02.setVisibility(View.VISIBLE);
            } else if ("set-t".equals(power)) {
                tv_wind03.setVisibility(View.VISIBLE);
                rl_s.setVisibility(View.VISIBLE);
            } else if ("switch".equals(power)) {
                tb_switch.setVisibility(View.VISIBLE);
            } else if ("wind-level".equals(power)) {
                tb_windspeed.setEnabled(true);
                windspeedPower = true;
            } else if ("mode".equals(power)) {
                if ("auto".equals(powervalue)) {
                    autoPower = true;
                    tb_auto.setEnabled(true);
                } else if ("cool".equals(powervalue)) {
                    coolPower = true;
                    tb_cool.setEnabled(true);
                } else if ("heat".equals(powervalue)) {
                    heatPower = true;
                    tb_heat.setEnabled(true);
                } else if ("dry".equals(powervalue)) {
                    dryPower = true;
                    tb_dry.setEnabled(true);
                } else if ("wind".equals(powervalue)) {
                    windPower = true;
                    tb_wind.setEnabled(true);
                }
            }
        }
        cursor_light.close();
    }

    private void getDeviceState() {
        // Disabling first means that a device with no switch row, or with switch "off", keeps
        // every control locked.
        startState(false);
        String light_state = "select * from devicestate where groupcode=" + sqlLiteral(groupCode) + " and devicecode ="
                + sqlLiteral(deviceCode);
        Cursor cursor_light = DBOpenHelper.queryData(light_state);
        while (cursor_light.moveToNext()) {
            String stype = cursor_light.getString(cursor_light.getColumnIndex("statetype"));
            String svalue = cursor_light.getString(cursor_light.getColumnIndex("statevalue"));
            String sparas = cursor_light.getString(cursor_light.getColumnIndex("stateparas"));
            // Rows are applied in cursor order, so if several rows of the same type exist, the
            // last one wins.
            if ("switch".equals(stype) && "on".equals(svalue)) {
                tb_switch.setBackground(getResources().getDrawable(R.drawable.power_no));
                tb_switch.setChecked(true);
                startState(true);
            } else if ("switch".equals(stype) && "off".equals(svalue)) {
                tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
                tb_switch.setChecked(false);
                startState(false);
            } else if ("mode".equals(stype) && "auto".equals(svalue)) {
                tb_auto.showDrawable(true);
                tb_heat.showDrawable(false);
                tb_cool.showDrawable(false);
                tb_dry.showDrawable(false);
                tb_wind.showDrawable(false);
                tb_auto.setChecked(true);
                tb_cool.setChecked(false);
                tb_heat.setChecked(false);
                tb_dry.setChecked(false);
                tb_wind.setChecked(false);
            } else if ("mode".equals(stype) && "cool".equals(svalue)) {
                tb_auto.showDrawable(false);
                tb_heat.showDrawable(false);
                tb_cool.showDrawable(true);
                tb_dry.showDrawable(false);
                tb_wind.showDrawable(false);
                tb_auto.setChecked(false);
                tb_cool.setChecked(true);
                tb_heat.setChecked(false);
                tb_dry.setChecked(false);
                tb_wind.setChecked(false);
            } else if ("mode".equals(stype) && "heat".equals(svalue)) {
                tb_auto.showDrawable(false);
                tb_heat.showDrawable(true);
                tb_cool.showDrawable(false);
                tb_dry.showDrawable(false);
                tb_wind.showDrawable(false);
            } else if ("mode".equals(stype) && "dry".equals(svalue)) {
                tb_auto.showDrawable(false);
                tb_heat.showDrawable(false);
                tb_cool.showDrawable(false);
                tb_dry.showDrawable(true);
                tb_wind.showDrawable(false);
                tb_auto.setChecked(false);
                tb_cool.setChecked(false);
                tb_heat.setChecked(false);
                tb_dry.setChecked(true);
                tb_wind.setChecked(false);
            } else if ("mode".equals(stype) && "wind".equals(svalue)) {
                tb_auto.showDrawable(false);
                tb_heat.showDrawable(false);
                tb_cool.showDrawable(false);
                tb_dry.showDrawable(false);
                tb_wind.showDrawable(true);

                tb_auto.setChecked(false);
                tb_cool.setChecked(false);
                tb_heat.setChecked(false);
                tb_dry.setChecked(false);
                tb_wind.setChecked(true);
            } else if ("set-t".equals(stype) && "dynamic".equals(svalue)) {
                // isFloat guards Float.valueOf and getProgress, which would throw on a malformed
                // stateparas.
                if (public_function.isFloat(sparas)) {
                	TemperValue = Float.valueOf(sparas);
                	progress = getProgress(sparas);
                	// This fires onProgressChanged when the position changes, which also
                	// recomputes CurSeekBarTemper from the stored value.
                	sb_adjust.setProgress(progress);
                    tv_wind03.setText("设置温度：" + public_function.StringtoFloat(sparas, 1) + "°C");
                }
            } else if ("cur-t".equals(stype) && "dynamic".equals(svalue)) {
                if (public_function.isFloat(sparas)) {
                    tv_wind02.setText(public_function.StringtoFloat(sparas, 1) + "°C");
                }
            } else if ("wind-level".equals(stype)) {
                // Storing the level here makes the next speed tap advance from the device's
                // reported level and not from 0.
                if ("low".equals(svalue)) {
                    windLevel = 1;
                    Drawable drawable = getResources().getDrawable(R.drawable.kt_windspeed01);
                    // setCompoundDrawables uses the drawable's own bounds, so they are set first,
                    // as a square whose side is the minimum height.
                    Rect rect = new Rect(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
                    drawable.setBounds(rect);
                    tb_windspeed.setCompoundDrawables(null, drawable, null, null);
                } else if ("middle".equals(svalue)) {
                    windLevel = 2;
                    Drawable drawable = getResources().getDrawable(R.drawable.kt_windspeed02);
                    Rect rect = new Rect(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
                    drawable.setBounds(rect);
                    tb_windspeed.setCompoundDrawables(null, drawable, null, null);
                } else if ("high".equals(svalue)) {
                    windLevel = 3;
                    Drawable drawable = getResources().getDrawable(R.drawable.kt_windspeed03);
                    Rect rect = new Rect(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
                    drawable.setBounds(rect);
                    tb_windspeed.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        cursor_light.close();
    }

    @Override
    protected void onDestroy() {
        // The result listener is removed so frames arriving after the page closes do not reach
        // stateCallBack, and the receiver is unregistered to match registerReceiver in initData.
        deviceNO.clear();
        controlNO.clear();
        nettyClient.removeDataReceiveListener("temperSend");
        this.unregisterReceiver(stateBroadCast);
        super.onDestroy();
    }

    private class MyOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A number is generated for every click, even Back, but only the sending cases put it
            // into deviceNO.
            String no = public_function.genOrderNum();
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.tb_switch:
                    new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                    // A ToggleButton has already flipped its checked state when onClick runs, so
                    // this flip restores the state from before the tap. For example, if the switch
                    // was off, the tap turns it on, this flip turns it off again, and the branch
                    // below sends "on".
                    if (tb_switch.isChecked()) {
                        tb_switch.setChecked(false);
                    } else {
                        tb_switch.setChecked(true);
                    }
                    if (!tb_switch.isChecked()) {
                        deviceNO.put(no, "switch_on");
                        sendOrder("switch", "on", no);

                        tb_switch.setChecked(true);
                        tb_switch.setBackground(getResources().getDrawable(R.drawable.power_on));
                        // The controls are unlocked at once without waiting for the result, and a
                        // later getDeviceState broadcast redraws them from the table.
                        startState(true);
                    } else {
                        deviceNO.put(no, "switch_off");
                        sendOrder("switch", "off", no);
                        tb_switch.setChecked(false);
                        tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
                        startState(false);
                    }
                    break;
                case R.id.tb_auto:
                    if (!autoPower) {
                        Toast.makeText(DeviceAirActivity.this, "没有权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                        // Whatever this flip does, the setChecked(true) below leaves this mode
                        // checked. Tapping a mode that is already active therefore sends it again
                        // instead of turning it off.
                        if (tb_auto.isChecked()) {
                            tb_auto.setChecked(false);
                        } else {
                            tb_auto.setChecked(true);
                        }
                        deviceNO.put(no, "auto");
                        sendOrder("mode", "auto",no);

                        tb_auto.setChecked(true);
                        tb_cool.setChecked(false);
                        tb_heat.setChecked(false);
                        tb_dry.setChecked(false);
                        tb_wind.setChecked(false);
                        tb_auto.showDrawable(true);
                        tb_heat.showDrawable(false);
                        tb_cool.showDrawable(false);
                        tb_dry.showDrawable(false);
                        tb_wind.showDrawable(false);
                    }
                    break;
                case R.id.tb_cool:
                    if (!coolPower) {
                        Toast.makeText(DeviceAirActivity.this, "没有权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                        if (tb_cool.isChecked()) {
                            tb_cool.setChecked(false);
                        } else {
                            tb_cool.setChecked(true);
                        }
                        deviceNO.put(no, "cool");
                        sendOrder("mode", "cool",no);
                        
                        // After switching to cool, and likewise to heat, a second command resets
                        // the set temperature once AppConfig.DelayTime has passed.
                        DelaySetTemper();
                        
                        tb_cool.setChecked(true);
                        tb_auto.setChecked(false);
                        tb_heat.setChecked(false);
                        tb_dry.setChecked(false);
                        tb_wind.setChecked(false);

                        tb_auto.showDrawable(false);
                        tb_heat.showDrawable(false);
                        tb_cool.showDrawable(true);
                        tb_dry.showDrawable(false);
                        tb_wind.showDrawable(false);
                    }
                    break;
                case R.id.tb_heat:
                    if (!heatPower) {
                        Toast.makeText(DeviceAirActivity.this, "没有权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                        if (tb_heat.isChecked()) {
                            tb_heat.setChecked(false);
                        } else {
                            tb_heat.setChecked(true);
                        }
                        deviceNO.put(no, "heat");
                        sendOrder("mode", "heat", no);
                        
                        DelaySetTemper();
                        
                        tb_heat.setChecked(true);
                        tb_cool.setChecked(false);
                        tb_dry.setChecked(false);
                        tb_auto.setChecked(false);
                        tb_wind.setChecked(false);

                        tb_auto.showDrawable(false);
                        tb_heat.showDrawable(true);
                        tb_cool.showDrawable(false);
                        tb_dry.showDrawable(false);
                        tb_wind.showDrawable(false);
                    }
                    break;
                case R.id.tb_dry:
                    if (!dryPower) {
                        Toast.makeText(DeviceAirActivity.this, "没有权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                        if (tb_dry.isChecked()) {
                            tb_dry.setChecked(false);
                        } else {
                            tb_dry.setChecked(true);
                        }
                        deviceNO.put(no, "dry");
                        sendOrder("mode", "dry",no);

                        tb_dry.setChecked(true);
                        tb_cool.setChecked(false);
                        tb_heat.setChecked(false);
                        tb_auto.setChecked(false);
                        tb_wind.setChecked(false);

                        tb_auto.showDrawable(false);
                        tb_heat.showDrawable(false);
                        tb_cool.showDrawable(false);
                        tb_dry.showDrawable(true);
                        tb_wind.showDrawable(false);
                    }
                    break;
                case R.id.tb_wind:
                    if (!windPower) {
                        Toast.makeText(DeviceAirActivity.this, "没有权限", Toast.LENGTH_SHORT).show();

                    } else {
                        new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                        if (tb_wind.isChecked()) {
                            tb_wind.setChecked(false);
                        } else {
                            tb_wind.setChecked(true);
                        }
                        deviceNO.put(no, "wind");
                        sendOrder("mode", "wind",no);

                        tb_wind.setChecked(true);
                        tb_cool.setChecked(false);
                        tb_heat.setChecked(false);
                        tb_dry.setChecked(false);
                        tb_auto.setChecked(false);

                        tb_auto.showDrawable(false);
                        tb_heat.showDrawable(false);
                        tb_cool.showDrawable(false);
                        tb_dry.showDrawable(false);
                        tb_wind.showDrawable(true);
                    }
                    break;
                case R.id.tb_windspeed:
                    if (!windspeedPower) {
                        Toast.makeText(DeviceAirActivity.this, "没有权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
                        // The level cycles through 1, 2 and 3. From 3 it goes to 4 and wraps to 1,
                        // and a first tap from 0 gives 1, which is low.
                        windLevel++;
                        if (windLevel > 3) {
                            windLevel = 1;
                        }
                        deviceNO.put(no, "wind-level");
                        if (windLevel == 1) {
                            Drawable drawable = getResources().getDrawable(R.drawable.kt_windspeed01);
                            Rect rect = new Rect(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
                            drawable.setBounds(rect);
                            tb_windspeed.setCompoundDrawables(null, drawable, null, null);
                            sendOrder("wind-level", "low", no);
                        } else if (windLevel == 2) {
                            Drawable drawable = getResources().getDrawable(R.drawable.kt_windspeed02);
                            Rect rect = new Rect(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
                            drawable.setBounds(rect);
                            tb_windspeed.setCompoundDrawables(null, drawable, null, null);
                            sendOrder("wind-level", "middle", no);
                        } else if (windLevel == 3) {
                            Drawable drawable = getResources().getDrawable(R.drawable.kt_windspeed03);
                            Rect rect = new Rect(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
                            drawable.setBounds(rect);
                            tb_windspeed.setCompoundDrawables(null, drawable, null, null);
                            sendOrder("wind-level", "high", no);
                        }
                    }
                    break;
                case R.id.img_edit:
                	
                	// On confirm, the name is validated here and the server call runs in saveData.
                	// A dismissal with isPositive false does nothing.
                	ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消",
                			new ClipEditDialog.OnEditDialogButtonClickListener() {
						@Override
						public void onEditDialogButtonClick(boolean isPositive,
								String message) {
							try {
				                if (isPositive) {
				                    // Blank or whitespace-only names are rejected. The duplicate
				                    // check is an exact match against the names loaded in
				                    // initData or after a rename.
				                    if (message == null || message.trim().equalsIgnoreCase("")) {
				                        Toast.makeText(DeviceAirActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
				                    } else {
				                        if (nameList.contains(message)) {
				                            Toast.makeText(DeviceAirActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
				                        } else {
				                            saveData(message);
				                        }
				                    }
				                }
				            } catch (Exception e) {
				                Toast.makeText(DeviceAirActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
				            }
						}
                	});
                	// The hint and the current name are set on the dialog's fields before show, so
                	// the current name appears prefilled.
                	dialog.hintStr = "请输入设备名称";
                	dialog.text = deviceName;
                	dialog.show();

                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 延时发送设置温度
     * */
    private void DelaySetTemper(){
	    // Each call makes a new Timer. The task waits AppConfig.DelayTime milliseconds, then posts
	    // its work to the UI thread because it touches views and the Timer runs on its own thread.
	    Timer timer=new Timer();
	    TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				//发送温度设置值
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The temperature command gets its own order number, separate from the
						// mode command that preceded it.
						String no = public_function.genOrderNum();
	                    deviceNO.put(no, "set-t");
						float tem=AppConfig.air_auto_temper;
						progress=11;//初始化进度条位置
						sendOrder("set-t", "dynamic", tem+"",no);
						// getProgress converts the degrees to slider units. setProgress then fires
						// onProgressChanged when the thumb moves, which rewrites the progress
						// field assigned above and CurSeekBarTemper.
						sb_adjust.setProgress(getProgress(String.valueOf(tem)));
						tv_wind03.setText("设置温度：" + (tem) + "°C");
					}
				});
			}
		};
		timer.schedule(tt,AppConfig.DelayTime);
	}

    /**
     * Wraps a value as an SQL string literal and doubles each single quote, so ab'c becomes
     * 'ab''c'. A null value becomes the text 'null'.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private void saveData(final String newName) {
        // The loading dialog is closed in both the success and the failure callback.
        final Dialog load = DialogUtils.createLoadingDialog(context);
        // Each rename request carries a fresh random request id.
        String requestid = UUID.randomUUID().toString();
        NetHttpUtils request = NetHttpUtils.getInstance();
        NetParasModel paras = new NetParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        paras.itemid = groupCode;//devicegroupcode
        paras.itemvalue = deviceCode;
        paras.itemparas = newName;
        String encode = request.selectParams(paras);
        String url = AppConfig.testURL + "/device/changename";

        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);
                try {
                    JSONObject obj = new JSONObject(result);
                    // The comparison ignores case, so "ok" counts as success too.
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        title.setText(newName);
                        // 名称中的单引号需转义
                        String sql = "update device set devicename=" + sqlLiteral(newName) + " where groupcode =" + sqlLiteral(groupCode)
                                + " and devicecode=" + sqlLiteral(deviceCode);
                        DBOpenHelper.execSql(sql);
                        // Reloaded after the local update, so the next duplicate check is read
                        // after the new name is stored.
                        nameList = public_function.getDeviceNameList(groupCode);
                        deviceName = newName;
                    } else {
                        // A reply that has neither an OK result nor an errorcode field throws here
                        // and falls through to the generic failure toast.
                        if (obj.get("errorcode").toString().equals("netError")) {
                            Toast.makeText(DeviceAirActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceAirActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(DeviceAirActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                DialogUtils.closeDialog(load);
            }
        });
    }
}
