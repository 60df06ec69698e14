/*
 * Shows a grid of devices and opens a control screen for the device the user taps, chosen by its
 * type code. The list comes from the constructor, or from the "device" list in the arguments when
 * the framework re-creates the fragment. onCreateView then builds either the grid, backed by a
 * DeviceListAdapter, or an empty page. The adapter and the click handler index the same list, so
 * they stay in step. onResume sets the shared AppConfig.isWake flag and refreshes the adapter.
 */
package com.wc.wisecreatehomeautomation.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.wc.wisecreatehomeautomation.DeviceAirActivity;
import com.wc.wisecreatehomeautomation.DeviceAlarmActivity;
import com.wc.wisecreatehomeautomation.DeviceCurtainActivity;
import com.wc.wisecreatehomeautomation.DeviceDoorActivity;
import com.wc.wisecreatehomeautomation.DeviceFlyActivity;
import com.wc.wisecreatehomeautomation.DeviceHeatActivity;
import com.wc.wisecreatehomeautomation.DeviceLightActivity;
import com.wc.wisecreatehomeautomation.DeviceMediaActivity;
import com.wc.wisecreatehomeautomation.DeviceSwitchActivity;
import com.wc.wisecreatehomeautomation.DeviceWindActivity;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.adapter.DeviceListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.ArrayList;
import java.util.List;

public class GridViewDeivceFrament extends Fragment {
	/**
	 * Null until the constructor or the arguments supply it; its positions match the adapter's
	 * cells one to one.
	 */
	private List<DeviceModel> deviceList;
	/**
	 * Stays null when the empty page is shown, which is why onResume checks it.
	 */
	private DeviceListAdapter deviceAdapter;
	private GridView gv_device;
	/**
	 * Root of the last onCreateView: either the grid layout or the empty page.
	 */
	private View view;

	/**
	 * For the framework, which re-creates the fragment through this constructor and hands it its
	 * arguments again; onCreateView then reads the devices from them.
	 */
	public GridViewDeivceFrament() {
	}

	/**
	 * Stores the caller's list as given. The adapter and the click handler both read this same
	 * list, so the caller's changes show up on the next refresh. A copy goes into the arguments
	 * for a re-created fragment.
	 */
	public GridViewDeivceFrament(List<DeviceModel> deviceList) {
		this.deviceList = deviceList;
		// A null list sets no arguments, so a re-created fragment finds nothing and shows the
		// empty page.
		if (deviceList != null) {
			Bundle args = new Bundle();
			// putParcelableArrayList needs an ArrayList, while the parameter is only a List.
			args.putParcelableArrayList("device", new ArrayList<DeviceModel>(deviceList));
			setArguments(args);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reading the arguments only when no list was passed directly keeps the caller's live
		// list, instead of the copy, when the fragment was built with one.
		if (deviceList == null && getArguments() != null) {
			deviceList = getArguments().getParcelableArrayList("device");
		}
		// An empty list goes to the empty page just like a null one.
		if (deviceList != null && deviceList.size() > 0) {

			view = inflater.inflate(R.layout.gridview_device, null);
			gv_device = (GridView) view.findViewById(R.id.gv_device);
			deviceAdapter = new DeviceListAdapter(getActivity(), deviceList, "D");
			gv_device.setAdapter(deviceAdapter);
			gv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stays null when no branch below matches, so a tap on a device with an
					// unknown or empty type code does nothing.
					Intent intent = null;
					// The position indexes deviceList directly, which is valid because the adapter
					// was built on this same list.
					DeviceModel device = deviceList.get(position);
					//lighting  灯光
					if("lighting".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceLightActivity.class);
						// Every branch passes the whole DeviceModel as a Parcelable under the key
						// "device" for the target screen to read.
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
					//switch  开关
					}else if("switch".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						
						intent = new Intent(getActivity(),
								DeviceSwitchActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
					//air conditioning
					}else if("aircon".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceAirActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
						
					}else if("heating".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceHeatActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
//				freshair
					}else if("freshair".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
					
						intent = new Intent(getActivity(),
								DeviceWindActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
					}else if("curtain".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceCurtainActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
//				ALARM
					}else if("alarm".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
					
						intent = new Intent(getActivity(),
								DeviceAlarmActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
//				airsensor
					}else if("airsensor".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceFlyActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
					}else if("vedioplay".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceMediaActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
					}else if("door".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))){
						intent = new Intent(getActivity(),
								DeviceDoorActivity.class);
						intent.putExtra("device", device);
						getActivity().startActivity(intent);
					}
					
				}
			});
		} else {
			// Shown for a null or empty list; no adapter or listener is set up in this case.
			view = inflater.inflate(R.layout.page_empty, null);

		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, whichever layout is showing.
		AppConfig.isWake=true;
		if (deviceAdapter != null) {
			// Redraws the cells so changes made to the shared list while another screen was in
			// front become visible.
			deviceAdapter.notifyDataSetChanged();
		}

	}

}
