/*
 * Shows every device in the user's current group in a list and asks the connection server to check
 * all of them. onCreate sets up the views, reads the group code from the userInfo preferences, and
 * calls getDevices, which loads device types and devices from the local database. Only when at
 * least one device exists does getDeviceState send one checkdevice request listing every device
 * code and register a reply listener under the key devicecheck. Each reply is stored by device
 * code in stateList, the same map the list adapter was given. onDestroy removes the listener
 * again.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.adapter.CheckDeviceAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备检测页面
 */
public class CheckDeviceActivity extends Activity {

    private ImageView back;
    private ListView lv;
    private RelativeLayout rl_loadfail;
    private TextView title;

    private List<DeviceModel> deviceList;//所有设备集合
    private CheckDeviceAdapter adapter;
    private HashMap<String, String> stateList;//状态集合（key为设备编号，value为检测结果）
    private HashMap<String, String> deviceTypeList;//设备类型集合，key表示设备类型编号，value为设备类型名称
    private SharedPreferences sp;
    private String groupCode;

    /**
     * Also tells onDestroy whether getDeviceState ran, and so whether a listener was registered
     * and nettyClient was assigned.
     */
    private boolean isData = false;//是否有设备数据（默认表示没有）
    private NettyClient nettyClient;
    private String buildCode;
    private String userCode;
    private String passWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // FLAG_TRANSLUCENT_STATUS exists from KitKat on, so older systems keep the normal status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_listview);

        AppConfig.isWake = false;

        initView();
        initData();
        getDevices();
    }

    private void initView() {

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title = (TextView) findViewById(R.id.title);
        title.setText("设备检测");

        lv = (ListView) findViewById(R.id.lv_list);
        rl_loadfail = (RelativeLayout) findViewById(R.id.empty);
    }

    private void initData() {
        deviceList = new ArrayList<>();
        stateList = new HashMap<>();
        deviceTypeList = new HashMap<>();
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        groupCode = sp.getString("group_code", "");
    }

    private void getDevices() {
        // sqlEscapeString quotes groupCode and escapes any quotes inside it, so the value becomes
        // one SQL string literal.
        String sql_device = "select * from devicetype where groupcode =" + DatabaseUtils.sqlEscapeString(groupCode);
        Cursor cursor_device = DBOpenHelper.queryData(sql_device);
        // Builds the type code to type name map used below; if two rows share a code, the name
        // from the later row replaces the earlier one.
        while (cursor_device.moveToNext()) {
            String deviceTypeCode = cursor_device.getString(cursor_device.getColumnIndex("devicetypecode"));
            String deviceTypeName = cursor_device.getString(cursor_device.getColumnIndex("devicetypename"));
            deviceTypeList.put(deviceTypeCode, deviceTypeName);
        }
        cursor_device.close();

        // Ordering by devicetypecode and then seqno keeps devices of the same type next to each
        // other, in sequence order.
        cursor_device = DBOpenHelper.queryData("select * from device where groupcode =" + DatabaseUtils.sqlEscapeString(groupCode) + " order by devicetypecode,seqno ASC");
        while (cursor_device.moveToNext()) {
            String deviceTypeCode = cursor_device.getString(cursor_device.getColumnIndex("devicetypecode"));
            String deviceCode = cursor_device.getString(cursor_device.getColumnIndex("devicecode"));
            String deviceName = cursor_device.getString(cursor_device.getColumnIndex("devicename"));
            String deviceImage = "";//图片字段固定为空
            String deviceTypeName = "";

            // A device whose type code has no devicetype row gets an empty type name instead of
            // null.
            if (deviceTypeList.containsKey(deviceTypeCode)) {
                deviceTypeName = deviceTypeList.get(deviceTypeCode);
            }

            DeviceModel diagnoseDevice = new DeviceModel();
            diagnoseDevice.setDeviceTypeCode(deviceTypeCode);
            diagnoseDevice.setDeviceCode(deviceCode);
            diagnoseDevice.setDeviceName(deviceName);
            diagnoseDevice.setDeviceImage(deviceImage);
            diagnoseDevice.setDeviceTypeName(deviceTypeName);

            deviceList.add(diagnoseDevice);
        }
        cursor_device.close();

        // With no devices, no request is sent and the empty view is shown, so isData stays false.
        if (deviceList != null && deviceList.size() > 0) {
            isData = true;
            adapter = new CheckDeviceAdapter(this, deviceList, stateList);
            lv.setAdapter(adapter);

            getDeviceState();
        } else {
            rl_loadfail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检测所有设备的状态
     */
    public void getDeviceState() {
        String model = public_function.readStr(this, "model.txt");
        String encode = "";

        JSONObject json = new JSONObject();
        try {
            json.put("t", "logic");
            json.put("logictype", "checkdevice");

            JSONArray jsonArr = new JSONArray();
            // Each device becomes an object of the form {"dcode": code} in the data array, in the
            // same order as the list.
            for (int i = 0; i < deviceList.size(); i++) {
                JSONObject jsonDeviceCode = new JSONObject();
                jsonDeviceCode.put("dcode", deviceList.get(i).getDeviceCode());

                jsonArr.put(jsonDeviceCode);
            }
            json.put("data", jsonArr);

            // When model.txt holds exactly "AES", the whole JSON text is encrypted with the key
            // read from key.txt; any other content sends plain JSON.
            if ("AES".equals(model)) {
                String password = public_function.readStr(this, "key.txt");
                encode = public_function.aesEncrypt(json.toString(), password);
            } else {
                encode = json.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte head1 = (byte) 0x55;
        byte head2 = (byte) 0x79;
        nettyClient = NettyClient.getInstance();
        // The payload and the two header bytes go to encodeFrame, and the resulting frame is what
        // sendMessage sends.
        byte[] bin = nettyClient.encodeFrame(encode, head1, head2);

        nettyClient.sendMessage(1, bin, 100L);

        //消息接受监听
        nettyClient.addDataReceiveListener("devicecheck", new INettyClient.OnDataReceiveListener() {
            @Override
            public void onDataReceive(String t, JSONObject dataContent) throws Exception {

                // All other messages are ignored. A reply without logictype makes getString throw
                // out of onDataReceive.
                if ("logic".equals(t) && "checkdevice".equals(dataContent.getString("logictype"))) {
                    JSONArray data = dataContent.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);

                        String dcode = obj.getString("dcode");
                        String result = obj.getString("result");

                        // A later entry with the same dcode replaces the earlier one; devices
                        // missing from the reply keep whatever entry they already had.
                        stateList.put(dcode, result);
                    }

                    // The adapter was built with this same stateList instance, so the new results
                    // show once it is notified.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // nettyClient is only assigned in getDeviceState, so calling it when isData is false would
        // hit a null field.
        if (isData) {
            nettyClient.removeDataReceiveListener("devicecheck");
        }

        super.onDestroy();
    }

}
