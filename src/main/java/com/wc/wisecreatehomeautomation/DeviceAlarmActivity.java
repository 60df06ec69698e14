/*
 * Shows the alarm history of one device passed in the device intent extra, plays a looping warning
 * sound while it is in alarm, and lets the user rename it. initData registers a receiver for the
 * getDeviceState broadcast and reads the user fields from the userInfo preferences. getDeviceState
 * then turns the device's rows in the devicestate table into timed alarm or clear entries and
 * starts or stops the MediaPlayer. The receiver runs getDeviceState again whenever the broadcast
 * names this device or "all". Renaming goes through a ClipEditDialog, checks the name against
 * nameList, and posts it in saveData. onDestroy unregisters the receiver and releases the player.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.adapter.AlarmListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

/**
 * 设备报警状态显示页面
 */
public class DeviceAlarmActivity extends Activity {

    private MediaPlayer player;
    private ImageView img_back;
    private ImageView img_edit;
    private ListView lv_message;
    private TextView title;
    private DeviceModel device;

    private NettyClient nettyClient = NettyClient.getInstance();
    private String roleCode;
    private String groupCode;
    private String userCode;
    private Context context;
    /**
     * Alarm entries with the newest at index 0, filled by getDeviceState and shown through
     * AlarmListAdapter.
     */
    private List<String> listAlarmInfo = new ArrayList<>();
    private String deviceCode;
    private String deviceName;
    ArrayAdapter<String> adapter = null;

    private List<String> nameList;
    private String userId;
    private String verify_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_device_alarm);

        AppConfig.isWake = false;
        context = DeviceAlarmActivity.this;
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
        lv_message = (ListView) findViewById(R.id.lv_message);

    }

    private void initData() {

        // The receiver stays registered for the life of the page; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("getDeviceState");
        registerReceiver(stateBroadCast, filter);

        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        roleCode = sp.getString("role_code", "null");
        userCode = sp.getString("user_code", "");
        userId = sp.getString("user_id", "");
        groupCode = sp.getString("group_code", "");
        // userId and verify_no are sent with the rename request in saveData.
        verify_no = sp.getString("verify_no", "");
        //如果内网，不能修改设备名称
        boolean inner = sp.getBoolean("inner", false);
        if (inner) {
            // INVISIBLE hides the edit button but keeps its space in the layout.
            img_edit.setVisibility(View.INVISIBLE);
        }

        //声音播放
        player = new MediaPlayer();


        // Without the device extra nothing is loaded, the title stays unset and deviceCode stays
        // null.
        device = getIntent().getParcelableExtra("device");

        if (device != null) {
            deviceCode = device.getDeviceCode();
            deviceName = device.getDeviceName();
            title.setText(deviceName);

            getDeviceState();
        }


        // These names are used to reject a duplicate new name. A rename done on this page reloads
        // them.
        nameList = public_function.getDeviceNameList(groupCode);
    }


    private void getDeviceState() {
        // Both values are escaped as SQL literals, and only this device's rows in the current
        // group are read.
        String light_state = "select * from devicestate where groupcode=" + DatabaseUtils.sqlEscapeString(groupCode) + " and devicecode =" + DatabaseUtils.sqlEscapeString(deviceCode);
        Cursor cursor_light = DBOpenHelper.queryData(light_state);
        while (cursor_light.moveToNext()) {

            String stype = cursor_light.getString(cursor_light.getColumnIndex("statetype"));
            String svalue = cursor_light.getString(cursor_light.getColumnIndex("statevalue"));
            cursor_light.getString(cursor_light.getColumnIndex("stateparas"));
            String stime = cursor_light.getString(cursor_light.getColumnIndex("time"));
            String time = "";

            if (!TextUtils.isEmpty(stime)) {
                // The first 14 characters are taken as a yyyyMMddHHmmss stamp, and anything after
                // them is dropped. An empty value leaves time empty, and then parsing fails.
                time = stime.substring(0, 14);
            }

            //将字符串转换成Date类型
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = null;
            try {
                // If parsing fails, date stays null and curTime becomes empty, but an entry is
                // still added for a switch row.
                date = sdf.parse(time);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            //将Date类型转回String
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
            String curTime = date != null ? format.format(date) : "";


            AssetManager assets = getAssets();
            try {
                // The warning sound asset is opened for every row, including rows that are not
                // switch rows.
                AssetFileDescriptor afd = assets.openFd("mp3/warn.mp3");

                // Only switch rows add entries. Because each entry goes in at index 0, the last
                // row read ends up at the top. The sound is prepared asynchronously and starts in
                // onPrepared if it is not already playing.
                if ("switch".equals(stype) && "on".equals(svalue)) {
                    listAlarmInfo.add(0, curTime + " " + "产生报警!");

                    player.reset();
                    player.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepareAsync();
                    // Looping keeps the warning sounding until a later off row resets the player
                    // or the page is destroyed.
                    player.setLooping(true);

                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {

                            if (player != null && !player.isPlaying()) {
                                player.start();
                            }
                        }
                    });

                } else if ("switch".equals(stype) && "off".equals(svalue)) {
                    // reset() also drops a preparation still running, whose onPrepared would start
                    // the sound. Because rows run in order, the last switch row read decides
                    // whether the sound is left on.
                    listAlarmInfo.add(0, curTime + " " + "报警解除!");

                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.reset();
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        cursor_light.close();

        // The adapter is set only when there is at least one entry; otherwise the list stays
        // empty.
        if (listAlarmInfo != null && listAlarmInfo.size() > 0) {
            AlarmListAdapter alarm = new AlarmListAdapter(DeviceAlarmActivity.this, listAlarmInfo);
            lv_message.setAdapter(alarm);
        }
    }


    /***
     * 保存设备名称
     * @param newName 新的设备名称
     */
    private void saveData(final String newName) {
        // The loading dialog is closed in both the success callback and the failure callback.
        final Dialog load = DialogUtils.createLoadingDialog(context);
        String requestid = UUID.randomUUID().toString();
        NetHttpUtils request = NetHttpUtils.getInstance();
        NetParasModel paras = new NetParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        // The server gets the group code, the device code and the new name in the item fields.
        paras.itemid = groupCode;
        paras.itemvalue = deviceCode;
        paras.itemparas = newName;

        String encode = request.selectParams(paras);
        // The endpoint path is added to AppConfig.testURL.
        String url = AppConfig.testURL + "/device/changename";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);

                try {
                    JSONObject obj = new JSONObject(result);
                    // The result is compared without regard to case, so "ok" also counts as
                    // success.
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        title.setText(newName);
                        // The local device table is updated too, so screens that read it see the
                        // new name.
                        String sql = "update device set devicename=" + DatabaseUtils.sqlEscapeString(newName) + " where groupcode =" + DatabaseUtils.sqlEscapeString(groupCode) + " and devicecode=" + DatabaseUtils.sqlEscapeString(deviceCode);
                        DBOpenHelper.execSql(sql);
                        // nameList is reloaded, so the duplicate check now includes the new name
                        // and no longer includes the old one.
                        nameList = public_function.getDeviceNameList(groupCode);

                        deviceName = newName;

                    } else {
                        // A reply with neither result OK nor an errorcode field throws here and is
                        // caught below as a general failure.
                        if (obj.get("errorcode").toString().toUpperCase().equals("NETERROR")) {
                            Toast.makeText(DeviceAlarmActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceAlarmActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(DeviceAlarmActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void requestFailure(Request request, IOException e) {
                // A transport failure only closes the dialog and shows no message.
                DialogUtils.closeDialog(load);
            }
        });

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateBroadCast);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // release frees the player's resources. The field is not set to null afterwards.
            player.release();
        }

        super.onDestroy();
    }


    private class MyOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    DeviceAlarmActivity.this.finish();
                    break;
                case R.id.img_edit:
                    ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消", new ClipEditDialog.OnEditDialogButtonClickListener() {
                        @Override
                        public void onEditDialogButtonClick(boolean isPositive, String message) {
                            try {
                                if (isPositive) {
                                    // A name made only of spaces is rejected, but the untrimmed
                                    // text is what the duplicate check and saveData use.
                                    if (message != null && !message.trim().equalsIgnoreCase("")) {
                                        // The check is an exact, case-sensitive match against the
                                        // names of the current group.
                                        if (nameList.contains(message)) {
                                            Toast.makeText(DeviceAlarmActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
                                        } else {
                                            saveData(message);
                                        }
                                    } else {
                                        Toast.makeText(DeviceAlarmActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(DeviceAlarmActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    dialog.hintStr = "请输入设备名称";
                    // The dialog opens filled with the current name, which after a successful
                    // rename is the new one.
                    dialog.text = deviceName;
                    dialog.show();

                    break;
            }
        }
    }

    private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String code = intent.getStringExtra("devicecode");
            // Each rerun reads every row again and adds its entries in front of those already in
            // listAlarmInfo.
            if (code.equals(deviceCode) || "all".equals(code)) {
                getDeviceState();
            }
        }
    };

}
