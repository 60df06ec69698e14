/*
 * Collects a new family member's name, password and remarks, checks them on the device, and posts
 * them to the server's add-user endpoint together with the group code, the role and, for guests,
 * an expiry date. onCreate builds the views first and then reads the stored session values and the
 * intent extras into fields. The commit click validates the three inputs and calls commit, whose
 * asynchronous callback either shows a failure toast or opens a confirmation dialog. Confirming
 * that dialog returns result code 111 to the caller and closes the screen.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NetUserParasModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipCEditText;
import com.wc.wisecreatehomeautomation.view.ClipDialog;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

// 添加家庭成员
public class AddUserPassActivity extends Activity {
    private ImageView img_back;
    private ClipCEditText et_name,et_pass,et_remarks;
    private TextView tv_commit,title;
    private String groupCode,code,userCode,userid,buildCode;
    private String type, verify_no, verifycode;
    /**
     * name, pass and remarks are filled by the click handler just before commit runs; last_date
     * stays empty unless the intent type is guest.
     */
    private String name, pass,remarks,last_date = "";
    private Context context;
    private SharedPreferences sp;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status flag is added before super.onCreate, and only on API 19 and
        // later, where the flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared MyApplication instance before the layout is
        // inflated.
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_addpass);
        AppConfig.isWake = false;
        context = this;
        // initView runs first so the edit texts exist; initData only fills fields and touches no
        // view.
        initView();
        initData();
    }

    private void initView() {
        MyOnClick myClick=new MyOnClick();
        img_back=(ImageView)findViewById(R.id.back);
        img_back.setOnClickListener(myClick);
        title=(TextView)findViewById(R.id.title);
        title.setText("添加家庭成员");
        et_name=(ClipCEditText)findViewById(R.id.et_name);
        et_pass=(ClipCEditText)findViewById(R.id.et_pass);

        et_pass.setEditTextInputSpace(et_pass);

        et_remarks=(ClipCEditText)findViewById(R.id.et_remarks);
        et_remarks.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });// 限制20字内
        et_remarks.setEditTextInputSpace(et_remarks);
        tv_commit=(TextView)findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(myClick);


    }

    private void initData() {
        // Missing keys come back as "", so an unset value is sent as an empty string, not null.
        sp=getSharedPreferences("userInfo", MODE_PRIVATE);
        groupCode =sp.getString("group_code", "");
        userCode=sp.getString("user_code", "");
        verify_no =sp.getString("verify_no","");
        userid=sp.getString("user_id","");
        Intent intent=getIntent();
        code=intent.getStringExtra("CODE");
        type=intent.getStringExtra("TYPE");
        verifycode=intent.getStringExtra("VERIFYCODE");
        // The type is compared upper-cased, so guest, Guest or GUEST all read the DATE extra. Any
        // other type leaves last_date empty, and that empty value is later sent as diedate.
        if (type.toUpperCase().equals("GUEST")){
            last_date = intent.getStringExtra("DATE");
        }
    }

    private class MyOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A click less than a second after the previous one is ignored, but it still restarts
            // the window. For example, after a first tap, taps every 0.6 seconds are never acted
            // on.
            if (System.currentTimeMillis() - exitTime < 1000) {
                exitTime = System.currentTimeMillis(); // 更新exitTime
            }else {
                exitTime = System.currentTimeMillis(); // 更新exitTime
                switch (v.getId()) {
                    case R.id.back:
                        finish();
                        break;

                    case R.id.tv_commit: // 添加家庭成员
                        lostAllFocus();
                        name = et_name.getText().toString().trim();
                        // The name must be 1 to 11 characters after trimming. Each failed check
                        // shows a toast and breaks out of the switch, so commit is not reached.
                        if (name.length() > 11 || name.length() == 0) {
                            Toast.makeText(AddUserPassActivity.this, "姓名输入长度有误", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The password is sent as typed. It must be 6 to 18 characters after trimming.
                        pass = et_pass.getText().toString().trim();
                        if (pass.length() > 18 || pass.length() == 0 || pass.length() < 6) {
                            Toast.makeText(AddUserPassActivity.this, "密码输入有误", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        remarks = et_remarks.getText().toString().trim();
                        // This repeats the 20-character input filter set on the same field in
                        // initView; empty remarks pass.
                        if (remarks.length() > 20) {
                            Toast.makeText(AddUserPassActivity.this, "备注过长", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        commit();
                        break;

                    default:
                        break;
                }
            }

        }
    }
    /**
     * Time of the last click seen by MyOnClick, shared by both buttons; starting at zero lets the
     * first click through.
     */
    private long exitTime = 0;
    private void commit() {
        final Dialog load= DialogUtils.createLoadingDialog(context);
        // A fresh random UUID tags every request.
        String requestid= UUID.randomUUID().toString();
        NetHttpUtils request=NetHttpUtils.getInstance();
        NetUserParasModel paras=new NetUserParasModel();
        paras.user_id=userid;
        paras.requestid=requestid;
        paras.groupcode= groupCode;
        // The new member's user code is the CODE extra from the intent, not the user_code stored
        // in preferences.
        paras.usercode=code;
        paras.username=name;
        paras.userpass=pass;
        paras.usertype = type;
        paras.remarks = remarks;
        paras.diedate = last_date;
        paras.code = verifycode;
        // addUserParams turns the model into the body string posted below.
        String encode=request.addUserParams(paras);
        String url= AppConfig.testURL +"/user/addu";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

            @Override
            public void requestSuccess(String result) throws Exception {
                // The loading dialog is closed before parsing, so it goes away whatever the reply
                // holds.
                DialogUtils.closeDialog(load);
                try {
                    JSONObject obj=new JSONObject(result);
                    // result is compared to OK without regard to case. Otherwise an errorcode of
                    // netError gets the network message, and anything else shows the server's own
                    // error text. A missing key or an unparsable body throws JSONException and
                    // lands in the catch.
                    if (obj.get("result").toString().toUpperCase().equals("OK")){
                        Exit();
                    }else{
                        if (obj.get("errorcode").toString().equals("netError")){
                            Toast.makeText(AddUserPassActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(AddUserPassActivity.this, obj.get("error").toString(),Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(AddUserPassActivity.this, "操作失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                // Called when no reply arrives at all; only a generic connection message is shown.
                DialogUtils.closeDialog(load);
                Toast.makeText(AddUserPassActivity.this, "服务器连接失败，请先检查网络",Toast.LENGTH_SHORT).show();
            }
        });

    }

    //　取消焦点状态
    private void lostAllFocus(){
        et_name.setIcon(false);
        et_pass.setIcon(false);
        et_remarks.setIcon(false);
    }

    private void Exit(){
        // Only the positive button acts: it sets result code 111 for the caller and then closes
        // the screen.
        ClipDialog dialog = new ClipDialog(context, "操作成功", "即将退出界面", "确定", "", new ClipDialog.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(boolean isPositive) {
                if (isPositive){
                    setResult(111);
                    finish();
                }
            }
        });
        dialog.show();
    }
}
