/*
 * Shows and edits one account's permissions on one device, as two lists of switches: action
 * permissions and state permissions. On creation it reads the logged-in user's codes from the
 * "userInfo" preferences and the target account and device from the launching intent. It calls a
 * stored procedure, keeps only this device's action and state rows, sorts each list by power key
 * and inflates one switch row per distinct key. On commit it builds delete or delete-plus-insert
 * operations from the switches and sends them. An OK reply starts a chain of requests that ends by
 * raising the gateway's power version by one and then offering to close the screen.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.db.DevicePower;
import com.wc.wisecreatehomeautomation.view.ClipDialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerSetActivity extends Activity {
    private ImageView img_back;
    private ToggleButton tbSelectAll;
    private TextView tv_commit;
    private Context context;
    private SharedPreferences sp;
    private String deviceName;
    private String userCode;
    private String groupCode;
    private String buildCode;
    /**
     * Account whose permissions are being edited, taken from the intent extra "userCode"; the
     * userCode field is instead the logged-in user from preferences.
     */
    private String AmountCode;
    private String deviceCode;
    private TextView title;
    private LinearLayout ll_action;
    private LinearLayout ll_state;
    /**
     * Rows of type "action" for this device, sorted by power key; several rows may share one key
     * with different POWERVALUEs.
     */
    private List<DevicePower> powerAction;
    private List<DevicePower> powerState;
    private String verify_no;
    /**
     * Operation list filled by commit and sent by commitInfo; commit replaces it on every press so
     * earlier presses do not pile up.
     */
    private JSONArray jsonArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_powerset);
        AppConfig.isWake = false;
        this.context = this;
        initView();
        initData();
    }

    private void initView() {
        MyOnClick myClick = new MyOnClick();
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(myClick);
        title = (TextView) findViewById(R.id.title);
        ll_action = (LinearLayout) findViewById(R.id.ll_action);
        ll_state = (LinearLayout) findViewById(R.id.ll_state);

        tv_commit = (TextView) findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(myClick);

        // 提交按钮按下时的背景效果
        tv_commit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false below leaves the touch unconsumed, so the click listener set
                // above still gets the tap and runs commit.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tv_commit.setBackgroundColor(getResources().getColor(R.color.pressColor));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tv_commit.setBackgroundResource(R.drawable.login);
                }
                return false;
            }
        });
        tbSelectAll = (ToggleButton) findViewById(R.id.tb_check_all);
        // Every child of both containers must be an inflated item_devicepowerset row, since each
        // one is searched for tb_power_switch; switches changed one by one afterwards keep their
        // own state until commit reads them.
        tbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        /*获取列表的所有孩子*/
                int i;
                for (i=0;i<ll_action.getChildCount();i++){
                    View viewAction = ll_action.getChildAt(i);
                    ToggleButton powerSwitch = (ToggleButton) viewAction.findViewById(R.id.tb_power_switch);
                    if (isChecked){
                        powerSwitch.setChecked(true);
                    }else {
                        powerSwitch.setChecked(false);
                    }
                }
                for (i=0;i<ll_state.getChildCount();i++){
                    View viewState = ll_state.getChildAt(i);
                    ToggleButton powerSwitch = (ToggleButton) viewState.findViewById(R.id.tb_power_switch);
                    if (isChecked){
                        powerSwitch.setChecked(true);
                    }else {
                        powerSwitch.setChecked(false);
                    }
                }
            }
        });

    }

    private void initData() {
        // Missing keys fall back to empty strings, and the later requests are built with those
        // empty codes.
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        userCode = sp.getString("user_code", "");
        groupCode = sp.getString("group_code", "");
        buildCode = sp.getString("build_code", "");
        verify_no = sp.getString("verify_no", "");
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("deviceName");
        AmountCode = intent.getStringExtra("userCode");
        deviceCode = intent.getStringExtra("deviceCode");
        // A missing "deviceName" extra is concatenated as the text "null" by Java string joining.
        title.setText(deviceName+"权限");
        getPowervalue();
    }

    private void getPowervalue() {
        NetRequest request = NetRequest.getInstance();
        String table = "PROC_GET_USERDEVICE_POWER_BYDEVICE";
        // Positional procedure arguments in the order group, account, device; for group G1,
        // account A7 and device D3 this gives 'G1','A7','D3'.
        String whereArgs = "'" + groupCode + "','"+AmountCode+"','"+deviceCode+"'";
        String typeDesc = "客户组设备权限详情";
        String encode = request.selectProcedure(table, whereArgs, typeDesc, userCode, verify_no);
        String data_url = NetRequest.baseURL + NetRequest.getData + encode + NetRequest.errorMessage;
        request.postRequestAsync(data_url, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result != null) {
                    Log.d("PowerSet-->requestSuccess", result);
                    JSONObject obj = new JSONObject(result);
                    // The permission rows sit in the inner DATA array of the last element of the
                    // outer DATA array; with two outer elements, index 1 is read. An empty outer
                    // array makes getJSONObject(-1) throw JSONException out of this callback.
                    JSONArray objDATA = obj.getJSONArray("DATA");
                    JSONObject json = objDATA.getJSONObject(objDATA.length() - 1);
                    JSONArray arr = json.getJSONArray("DATA");
                    powerAction = new ArrayList<>();
                    powerState = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject objPower = arr.getJSONObject(i);
                        String control_set_code = objPower.getString("CONTROL_SET_CODE");
                        String funName = objPower.getString("FUNNAME");
                        String power = objPower.getString("POWER");
                        String powerType = objPower.getString("POWERTYPE");
                        String powerValue = objPower.getString("POWERVALUE");
                        boolean hasPower;
                        // Any non-null HASPOWER value, even "0", counts as granted; only a missing
                        // key or JSON null gives false.
                        if (objPower.isNull("HASPOWER")) {
                            hasPower = false;
                        } else {
                            hasPower = true;
                        }
                        // Rows for another control set code, or with a power type other than
                        // "action" or "state", are dropped.
                        if ("action".equals(powerType) && control_set_code.equals(deviceCode)) {
                            DevicePower actionData= new DevicePower(AmountCode,deviceCode,powerType,power,funName,powerValue,hasPower);
                            powerAction.add(actionData);
                        } else if ("state".equals(powerType) && control_set_code.equals(deviceCode)) {
                            DevicePower stateData= new DevicePower(AmountCode,deviceCode,powerType,power,funName,powerValue,hasPower);
                            powerState.add(stateData);
                        }
                    }
                    // Sorting puts entries with equal power keys next to each other, which addView
                    // needs in order to draw one row per key.
                    sortOfList(powerAction);
                    sortOfList(powerState);
                    addView();
                } else {
                    Toast.makeText(PowerSetActivity.this, "服务器连接异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                Log.d("PowerSet-->requestFailure", e.getMessage()+"");
            }
        });
    }
    /**
     * Draws one switch row per distinct power key. The first entry always gets a row; then, for
     * each adjacent pair (i, j=i+1), a row for j is added only when its key differs from i's. For
     * keys [A, A, B] this makes a row for A from index 0, skips the pair (0,1), and makes a row
     * for B from the pair (1,2): two rows. A row's switch shows hasPower of the first entry in its
     * run, and its tag is the power key that commit uses to find every entry under that key.
     */
    protected void addView(){
        int i = 0;
        int j = i+1;
        if (powerAction.size()!=0){
            DevicePower actionData = powerAction.get(0);
            View devicePower = View.inflate(PowerSetActivity.this, R.layout.item_devicepowerset, null);
            TextView powerName = (TextView) devicePower.findViewById(R.id.tv_power_name);
            ToggleButton powerSwitch = (ToggleButton) devicePower.findViewById(R.id.tb_power_switch);
            powerName.setText(actionData.getPowerName());
            if (actionData.isHasPower()){
                powerSwitch.setChecked(true);
            }else{
                powerSwitch.setChecked(false);
            }
            devicePower.setTag(actionData.getPower());
            ll_action.addView(devicePower);
        }
        // Continues with i and j set above; stopping at size-1 keeps j in range, and with zero or
        // one entry the loop does not run.
        for (;i < powerAction.size() - 1; i++,j++) {
            DevicePower actionDataI = powerAction.get(i);
            DevicePower actionDataJ = powerAction.get(j);
            if (!actionDataI.getPower().equals(actionDataJ.getPower())){
                View devicePower = View.inflate(PowerSetActivity.this, R.layout.item_devicepowerset, null);
                TextView powerName = (TextView) devicePower.findViewById(R.id.tv_power_name);
                ToggleButton powerSwitch = (ToggleButton) devicePower.findViewById(R.id.tb_power_switch);
                powerName.setText(actionDataJ.getPowerName());
                if (actionDataJ.isHasPower()){
                    powerSwitch.setChecked(true);
                }else{
                    powerSwitch.setChecked(false);
                }
                devicePower.setTag(actionDataJ.getPower());
                ll_action.addView(devicePower);
            }
        }
        if (powerState.size()!=0){
            DevicePower stateData = powerState.get(0);
            View devicePower = View.inflate(PowerSetActivity.this, R.layout.item_devicepowerset, null);
            TextView powerName = (TextView) devicePower.findViewById(R.id.tv_power_name);
            ToggleButton powerSwitch = (ToggleButton) devicePower.findViewById(R.id.tb_power_switch);
            powerName.setText(stateData.getPowerName());
            if (stateData.isHasPower()){
                powerSwitch.setChecked(true);
            }else{
                powerSwitch.setChecked(false);
            }
            devicePower.setTag(stateData.getPower());
            ll_state.addView(devicePower);
        }
        // Resets i and j to 0 and 1 before walking the state list the same way.
        for (i = 0,j=i+1;i< powerState.size()-1;i++,j++){
            DevicePower stateDataI = powerState.get(i);
            DevicePower stateDataJ = powerState.get(j);
            if (!stateDataI.getPower().equals(stateDataJ.getPower())){
                View devicePower = View.inflate(PowerSetActivity.this, R.layout.item_devicepowerset, null);
                TextView powerName = (TextView) devicePower.findViewById(R.id.tv_power_name);
                ToggleButton powerSwitch = (ToggleButton) devicePower.findViewById(R.id.tb_power_switch);
                powerName.setText(stateDataJ.getPowerName());
                if (stateDataJ.isHasPower()){
                    powerSwitch.setChecked(true);
                }else{
                    powerSwitch.setChecked(false);
                }
                devicePower.setTag(stateDataJ.getPower());
                ll_state.addView(devicePower);
            }
        }

    }
    /**
     * Wraps the operations built by commit in the update envelope and sends them. It sends the
     * literal USER_REGISTOR as both user id and verify number, while addPowerVersion sends the
     * stored userCode and verify_no.
     */
    protected void commitInfo(){
        NetRequest requset = NetRequest.getInstance();
        String encode = "";
        JSONObject paras = new JSONObject();
        try {
            paras.put("DBOBJECT","0");
            paras.put("TYPEDESC","更新权限");
            paras.put("USER_ID","USER_REGISTOR");
            paras.put("VERIFY_NO","USER_REGISTOR");
            paras.put("UPDATELIST",jsonArray);
            // If building or encoding fails, encode stays empty and the request is still sent with
            // an empty getObject.
            encode = URLEncoder.encode(paras.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = NetRequest.baseURL +"updatedata?getObject="+ encode + NetRequest.errorMessage;
        requset.postRequestAsync(url, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result == null){
                    Toast.makeText(PowerSetActivity.this, "服务器连接异常", Toast.LENGTH_SHORT).show();
                }else {
                    Log.d("PowerSetActivity-->更新权限", result);
                    JSONObject obj = new JSONObject(result);
                    String str = obj.getString("RESULT");
                    // Only an exact "OK" continues the chain; any other RESULT ends it with
                    // nothing shown to the user.
                    if ("OK".equals(str)){
                        updatePowerVersion();
                    }
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                Log.d("PowerSet-->requestFailure", e.getMessage()+"");
            }
        });




    }
    /**
     * Second step after a successful update: reads the logged-in user's row from V_GATEWAY_USER
     * and takes GATEWAYNO from the first row. A null or empty DATA ends the chain silently.
     */
    private void updatePowerVersion() {
        NetRequest requset = NetRequest.getInstance();
        String table = "V_GATEWAY_USER";
        String whereArgs = "USER_CODE = '" + userCode + "'";
        String typeDesc = "查询用户版本号";
        String encode = requset.selectParams(table, whereArgs, typeDesc, userCode, verify_no);
        String url = NetRequest.baseURL + NetRequest.getData + encode + NetRequest.errorMessage;
        requset.postRequestAsync(url, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result == null) {
                    Toast.makeText(PowerSetActivity.this, "服务器连接异常", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("PowerSet-->查询用户版本号", result);
                    JSONObject obj = new JSONObject(result);
                    if (!obj.isNull("DATA")){
                        JSONArray arr = obj.getJSONArray("DATA");
                        if (arr.length()!=0){
                            JSONObject objUserVer = arr.getJSONObject(0);
                            String gatewayNo = objUserVer.getString("GATEWAYNO");
                            addPowerVersionOne(gatewayNo);
                        }
                    }
                }
            }
            @Override
            public void requestFailure(Request request, IOException e) {
                Log.d("PowerSet-->查询用户版本号", e.getMessage()+"");
            }
        });
    }
    private void addPowerVersionOne(final String gatewayNo) {
        final NetRequest requset = NetRequest.getInstance();
        String table = "TB_GATEWAY_VERSION";
        // Selects the version row of type 'power' for the gateway found in the previous step.
        String whereArgs ="GATEWAYNO ='"+gatewayNo +"'AND VERSIONTYPE = 'power'";
        String typeDesc = "查询user对应的version";
        String encode = requset.selectParams(table, whereArgs, typeDesc, userCode, verify_no);
        String url = NetRequest.baseURL + NetRequest.getData + encode + NetRequest.errorMessage;
        requset.postRequestAsync(url, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result == null) {
                    Toast.makeText(PowerSetActivity.this, "服务器连接异常", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("PowerSet-->查询power对应的version", result);
                    JSONObject obj = new JSONObject(result);
                    if (!obj.isNull("DATA")){
                        JSONArray arr = obj.getJSONArray("DATA");
                        if (arr.length()!=0){
                            JSONObject objUserVer = arr.getJSONObject(0);
                            String power_version = objUserVer.getString("VERSION");
                            // Hands the same NetRequest instance and the gateway number on to the
                            // step that writes the new version.
                            addPowerVersion(requset,power_version,gatewayNo);
                        }
                    }
                }
            }
            @Override
            public void requestFailure(Request request, IOException e) {
                Log.d("PowerSet-->查询user对应的version", e.getMessage()+"");
            }
        });
    }
    /**
     * Last step: parses VERSION as an int and writes it back one higher as a string, so "12"
     * becomes "13". The WHERE clause matches the lookup in addPowerVersionOne. A non-numeric
     * version throws NumberFormatException before any request is sent.
     */
    protected void addPowerVersion(final NetRequest requset,String power_version,String gatewayNo) {
        int power_version_no = Integer.parseInt(power_version);
        power_version_no+=1;
        String encode = "";
        JSONObject paras = new JSONObject();
        try {
            paras.put("DBOBJECT","0");
            paras.put("TYPEDESC","用户号加1");
            paras.put("USER_ID",userCode);
            paras.put("VERIFY_NO",verify_no);
            JSONObject fields = new JSONObject();
            fields.put("VERSION",power_version_no+"");
            JSONObject updateRow = new JSONObject();
            updateRow.put("TABLE","TB_GATEWAY_VERSION");
            updateRow.put("TYPE","UPDATE");
            updateRow.put("WHERE","GATEWAYNO ='"+gatewayNo +"'AND VERSIONTYPE = 'power'");
            updateRow.put("FIELDS",fields);
            JSONArray updateList = new JSONArray().put(updateRow);
            paras.put("UPDATELIST", updateList);
            encode = URLEncoder.encode(paras.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = NetRequest.baseURL +"updatedata?getObject="+ encode + NetRequest.errorMessage;

        requset.postRequestAsync(url, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                if (result == null){
                    Toast.makeText(PowerSetActivity.this, "服务器连接异常", Toast.LENGTH_SHORT).show();
                }else {
                    JSONObject obj = new JSONObject(result);
                    String str = obj.getString("RESULT");
                    // Upper-casing lets "ok" or "Ok" count as success here, unlike the exact check
                    // in commitInfo.
                    str = str.toUpperCase();
                    if ("OK".equals(str)){
                        Exit();
                    }
                    Log.d("PowerSet-->用户号加1", result);
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                Log.d("PowerSet-->用户号加1", e.getMessage()+"");
            }
        });
    }

    /**
     * Handles clicks for both the back image and the commit text, telling them apart by view id.
     */
    private class MyOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_commit:
                    /*遍历列表，对每一项作处理*/
                    commit();
                    break;
                case R.id.back:
                    finish();
                    break;
            }
        }
    }
    /**
     * Tells the user the operation succeeded; the activity finishes only when the callback reports
     * the positive button.
     */
    private void Exit() {
        ClipDialog dialog = new ClipDialog(context, "操作成功","即将退出界面", "确定", "", new ClipDialog.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(boolean isPositive) {
                if (isPositive) {
                    finish();
                }
            }
        });
        dialog.show();
    }
    /**
     * Sorts the list in place by the power key's String.compareTo, which is lexicographic, so "10"
     * sorts before "9"; only adjacency of equal keys matters to addView.
     */
    public  void sortOfList(List<DevicePower> powerData){
        Comparator<DevicePower> comparator = new Comparator<DevicePower>() {
            @Override
            public int compare(DevicePower lhs, DevicePower rhs) {
                String a = lhs.getPower();
                String b = rhs.getPower();
                return a.compareTo(b);
            }
        };
        Collections.sort(powerData,comparator);
    }

    /**
     * 确定提交按钮后的处理
     */
    private void commit() {
        // A fresh array for each press, so a second commit sends only the current switch states.
        jsonArray = new JSONArray();
        for (int i=0;i<ll_action.getChildCount();i++){
            View viewAction = ll_action.getChildAt(i);
            ToggleButton powerSwitch = (ToggleButton) viewAction.findViewById(R.id.tb_power_switch);
            // The tag is the power key that addView stored on the row.
            String actionPower = (String) viewAction.getTag();
            // Every list entry with this key contributes, so a key with three POWERVALUEs gives
            // three delete rows and, when switched on, three inserts, all following the one row's
            // switch.
            for (int j = 0;j<powerAction.size();j++){
                DevicePower actionData = powerAction.get(j);
                if (actionData.getPower().equals(actionPower)){
                    try {
                        JSONObject deleteRow = new JSONObject();
                        deleteRow.put("TABLE","TB_USER_POWER");
                        deleteRow.put("TYPE","DELETE");
                        // The delete matches account, device, power type, power and power value
                        // together. If the server applies the list in order, a switched-on
                        // permission ends up as a single inserted row whatever existed before, and
                        // a switched-off one ends up removed.
                        deleteRow.put("WHERE","USER_CODE = '"+AmountCode+"'AND CONTROL_SET_CODE ='"+deviceCode+"'AND POWERTYPE = '"+actionData.getPowerType()+"'AND POWER = '"+actionData.getPower()+"'AND POWERVALUE = '"+actionData.getPowerValue()+"'");
                        deleteRow.put("FIELDS","");
                        JSONObject fields = new JSONObject();
                        fields.put("USER_CODE",AmountCode);
                        // ROOM_CODE comes from the "build_code" preference, not from the intent.
                        fields.put("ROOM_CODE",buildCode);
                        fields.put("CONTROL_SET_CODE",deviceCode);
                        fields.put("POWERTYPE",actionData.getPowerType());
                        fields.put("POWER",actionData.getPower());
                        fields.put("POWERVALUE",actionData.getPowerValue());
                        JSONObject insertRow = new JSONObject();
                        insertRow.put("TABLE","TB_USER_POWER");
                        insertRow.put("TYPE","INSERT");
                        insertRow.put("WHERE","");
                        insertRow.put("FIELDS",fields);
                        // Delete always comes before insert within the list, so the insert is
                        // applied after any old row for the same combination is cleared.
                        if (powerSwitch.isChecked()){
                            jsonArray.put(deleteRow);
                            jsonArray.put(insertRow);
                        }else{
                            jsonArray.put(deleteRow);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Same pass over the state rows, using the state list to find entries by tag.
        for (int x=0;x<ll_state.getChildCount();x++){
            View viewState = ll_state.getChildAt(x);
            ToggleButton powerSwitch = (ToggleButton) viewState.findViewById(R.id.tb_power_switch);
            String statePower = (String) viewState.getTag();
            for (int y = 0;y<powerState.size();y++){
                DevicePower stateData = powerState.get(y);
                if (stateData.getPower().equals(statePower)){
                    try {
                        JSONObject deleteRow = new JSONObject();
                        deleteRow.put("TABLE","TB_USER_POWER");
                        deleteRow.put("TYPE","DELETE");
                        deleteRow.put("WHERE","USER_CODE = '"+AmountCode+"'AND CONTROL_SET_CODE ='"+deviceCode+"'AND POWERTYPE = '"+stateData.getPowerType()+"'AND POWER = '"+stateData.getPower()+"'AND POWERVALUE = '"+stateData.getPowerValue()+"'");
                        deleteRow.put("FIELDS","");
                        JSONObject fields = new JSONObject();
                        fields.put("USER_CODE",AmountCode);
                        fields.put("ROOM_CODE",buildCode);
                        fields.put("CONTROL_SET_CODE",deviceCode);
                        fields.put("POWERTYPE",stateData.getPowerType());
                        fields.put("POWER",stateData.getPower());
                        fields.put("POWERVALUE",stateData.getPowerValue());
                        JSONObject insertRow = new JSONObject();
                        insertRow.put("TABLE","TB_USER_POWER");
                        insertRow.put("TYPE","INSERT");
                        insertRow.put("WHERE","");
                        insertRow.put("FIELDS",fields);
                        if (powerSwitch.isChecked()){
                            jsonArray.put(deleteRow);
                            jsonArray.put(insertRow);
                        }else{
                            jsonArray.put(deleteRow);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The send is asynchronous, so commit returns before the server replies; success continues
        // through the callback chain.
        commitInfo();
    }
}
