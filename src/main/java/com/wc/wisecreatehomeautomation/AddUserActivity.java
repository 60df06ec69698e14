/*
 * Runs a screen that adds a member account: the user enters an 11-digit phone number, requests an
 * SMS verification code, chooses a role (admin, user, or guest with an expiry date) and submits.
 * Tapping the code button calls SendMessage, which on success starts a 60-second TimerCount.
 * Tapping submit validates the input, then commit checks the number through /user/check, and on OK
 * commitData posts the member to /user/addu and Exit shows a closing dialog. Click handlers and
 * network callbacks share state through the fields code, verifycode, type, last_date and isXiao.
 * Account values loaded in initData from the "userInfo" preferences go into every request.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetMessageParasModel;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NetUserParasModel;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipCEditText;
import com.wc.wisecreatehomeautomation.view.ClipDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

public class AddUserActivity extends Activity {

    private SharedPreferences sp;
    private Context context;
    private ImageView img_back;
    private TextView title;
    private TextView tv_set;
    private TextView tv_date;
    private TextView tv_verifycode;
    private TextView tv_commit;
    private ClipCEditText et_code;
    private ClipCEditText et_verifycode;
    private RadioButton rb_01;
    private RadioButton rb_02;
    private RadioButton rb_03;
    /**
     * Role string sent as usertype, either "admin", "user" or "guest", and set only by the radio
     * listeners.
     */
    private String type;

    /**
     * Sent as diedate; it stays empty unless guest is selected, because the admin and user
     * listeners and the commit handler clear it.
     */
    private String last_date = "";
    /**
     * Trimmed phone number captured when a verification code was requested; commit compares the
     * current input against it and sends it as usercode.
     */
    private String code = "";
    private String name = "";
    private String pass = "";

    private String remarks = "";
    /**
     * Code typed by the user, uppercased at commit time, then sent as code to /user/addu and
     * passed to AddUserPassActivity.
     */
    private String verifycode = "";

    /**
     * Becomes true when the countdown finishes and blocks commits until a new code request resets
     * it to false.
     */
    private Boolean isXiao = false;
    private TimerCount count;

    private String userCode;
    private String userId;
    private String groupCode;
    private String buildCode;
    private String verify_no;
    /**
     * Time of the last click seen by MyOnClick, used to drop clicks that arrive within one second.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_add_user);
        AppConfig.isWake = false;
        context = this;
        // initView must run before initData, because initData writes the default date into
        // tv_date.
        initView();
        initData();
    }

    private void initView() {
        MyOnClick myClick = new MyOnClick();
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(myClick);
        title = (TextView) findViewById(R.id.title);
        title.setText("添加家庭成员");
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_date.setVisibility(View.INVISIBLE);
        tv_date.setOnClickListener(myClick);
        tv_set = (TextView) findViewById(R.id.tv_set);
        tv_set.setVisibility(View.INVISIBLE);
        et_code = (ClipCEditText) findViewById(R.id.et_code);
        rb_01 = (RadioButton) findViewById(R.id.rb_01);
        rb_02 = (RadioButton) findViewById(R.id.rb_02);
        rb_03 = (RadioButton) findViewById(R.id.rb_03);
        // The three radio buttons act as one group by hand: when one is checked, its listener
        // unchecks the other two, because setChecked(!isChecked ? true : false) evaluates to false
        // when isChecked is true. Unchecking fires the other listeners with false, and they ignore
        // it.
        rb_01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_02.setChecked(!isChecked);
                    rb_03.setChecked(!isChecked ? true : false);
                    type = "admin";
                    last_date = "";
                    tv_date.setVisibility(View.INVISIBLE);
                    tv_set.setVisibility(View.INVISIBLE);
                }
            }
        });
        rb_02.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_01.setChecked(!isChecked);
                    rb_03.setChecked(!isChecked ? true : false);
                    type = "user";
                    last_date = "";
                    tv_date.setVisibility(View.INVISIBLE);
                    tv_set.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Checking rb_02 here fires its listener, so type starts as "user" and the commit
        // handler's type.equals call always has a value.
        rb_02.setChecked(true);
        rb_03.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_01.setChecked(!isChecked);
                    rb_02.setChecked(isChecked ? false : true);
                    type = "guest";
                    // Guest takes whatever date tv_date shows, either the initial default or a
                    // date picked earlier.
                    last_date = tv_date.getText().toString();
                    tv_date.setVisibility(View.VISIBLE);
                    tv_set.setVisibility(View.VISIBLE);
                }
            }
        });
        tv_verifycode = (TextView) findViewById(R.id.tv_verifycode);
        tv_verifycode.setOnClickListener(myClick);
        // The touch listeners only swap the background for the pressed look; returning false lets
        // the click listener still receive the tap.
        tv_verifycode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    tv_verifycode.setBackgroundColor(getResources().getColor(R.color.pressColor));
                if (event.getAction() == MotionEvent.ACTION_UP)
                    tv_verifycode.setBackgroundResource(R.drawable.yan);
                return false;
            }
        });

        et_verifycode = (ClipCEditText) findViewById(R.id.et_verifycode);
        tv_commit = (TextView) findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(myClick);
        tv_commit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    tv_commit.setBackgroundColor(getResources().getColor(R.color.pressColor));
                if (event.getAction() == MotionEvent.ACTION_UP)
                    tv_commit.setBackgroundResource(R.drawable.yan);
                return false;
            }
        });
    }

    private void initData() {
        // Missing keys fall back to empty strings, which are then sent in requests as they are.
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        userCode = sp.getString("user_code", "");
        userId = sp.getString("user_id", "");
        pass = sp.getString("pwd", "");
        groupCode = sp.getString("group_code", "");
        buildCode = sp.getString("build_code", "");
        verify_no = sp.getString("verify_no", "");
        // The default date comes from public_function.getOldDate(7) and is shown in tv_date, which
        // stays hidden until guest is chosen.
        last_date = public_function.getOldDate(7);
        tv_date.setText(last_date);
    }

    /**
     * First step of the submit chain: posts the user id, verify_no and the phone number as itemid
     * to /user/check under a fresh UUID request id. A loading dialog covers the request, and each
     * callback closes it.
     */
    private void commit() {
        final Dialog load = DialogUtils.createLoadingDialog(context);
        String requestid = UUID.randomUUID().toString();
        final NetHttpUtils request = NetHttpUtils.getInstance();
        final NetParasModel paras = new NetParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        paras.itemid = et_code.getText().toString();
        final String encode = request.selectParams(paras);
        String url = AppConfig.testURL + "/user/check";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);
                try {
                    JSONObject obj = new JSONObject(result);
                    // JSONObject.get throws when a key is absent, so a reply without "result", or
                    // a failed reply without "errorcode", falls into the catch and shows the
                    // generic failure toast.
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        commitData();
                    } else if (obj.get("errorcode").toString().equals("netError")) {
                        Toast.makeText(AddUserActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    } else if (obj.get("errorcode").toString().equals("repeatError")) {

                    } else {
                        // Any other error code opens AddUserPassActivity with the phone number,
                        // code, date and role, using request code 111.
                        Intent intent = new Intent(AddUserActivity.this, AddUserPassActivity.class);
                        intent.putExtra("CODE", code);
                        intent.putExtra("VERIFYCODE", verifycode);
                        intent.putExtra("DATE", last_date);
                        intent.putExtra("TYPE", type);
                        startActivityForResult(intent, 111);
                    }
                } catch (Exception e) {
                    Toast.makeText(AddUserActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                DialogUtils.closeDialog(load);
                Toast.makeText(AddUserActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check is on the result code, not the request code, so this screen closes whenever
        // the started screen returns result 111.
        if (resultCode == 111) {
            finish();
        }
    }

    /**
     * Posts the phone number held in code to /message/code without a loading dialog. Only an OK
     * reply starts the countdown, so a failed send leaves the button enabled.
     */
    private void SendMessage() {
        String requestid = UUID.randomUUID().toString();
        final NetHttpUtils request = NetHttpUtils.getInstance();
        final NetMessageParasModel paras = new NetMessageParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.phone = code;
        final String encode = request.sendMessageParams(paras);
        String url = AppConfig.testURL + "/message/code";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        // 60 * 1000 = 60000 ms in total, with a tick every 1000 ms.
                        count = new TimerCount(60 * 1000, 1000);
                        count.start();
                    } else if (obj.get("errorcode").toString().equals("netError")) {
                        Toast.makeText(AddUserActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddUserActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(AddUserActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                Toast.makeText(AddUserActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the new member to /user/addu with the group code, the phone as usercode, the role,
     * remarks (always empty here), last_date as diedate and the verification code; name and
     * password go as empty strings. OK shows the exit dialog, and other errors show the server's
     * "error" text.
     */
    private void commitData() {
        final Dialog load = DialogUtils.createLoadingDialog(context);
        String requestid = UUID.randomUUID().toString();
        final NetHttpUtils request = NetHttpUtils.getInstance();
        final NetUserParasModel paras = new NetUserParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        paras.groupcode = groupCode;
        paras.usercode = code;
        paras.username = "";
        paras.userpass = "";
        paras.usertype = type;
        paras.remarks = remarks;
        paras.diedate = last_date;
        paras.code = verifycode;
        final String encode = request.addUserParams(paras);
        String url = AppConfig.testURL + "/user/addu";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        Exit();
                    } else if (obj.get("errorcode").toString().equals("netError")) {
                        Toast.makeText(AddUserActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddUserActivity.this, obj.get("error").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AddUserActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                DialogUtils.closeDialog(load);
                Toast.makeText(AddUserActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 关闭输入框控件的图标显示
     */
    private void lostAllFocus() {
        et_code.setIcon(false);
        et_verifycode.setIcon(false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the countdown so its callbacks stop updating the views of a destroyed
        // screen.
        if (count != null) {
            count.cancel();
        }
        super.onDestroy();
    }

    private void Exit() {
        // Only a confirm label is given, and finish runs only on the positive button.
        ClipDialog dialog = new ClipDialog(context, "操作成功", "即将退出界面",
                "确定", "", new ClipDialog.OnDialogButtonClickListener() {

            @Override
            public void onDialogButtonClick(boolean isPositive) {
                if (isPositive) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    private class MyOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Debounce: a click within 1000 ms of the previous one is ignored but still moves
            // exitTime forward. With taps at 0, 800 and 1600 ms, only the first is handled,
            // because each later gap of 800 is under 1000.
            if (System.currentTimeMillis() - exitTime < 1000) {
                exitTime = System.currentTimeMillis();
            } else {
                exitTime = System.currentTimeMillis();
                switch (v.getId()) {
                    case R.id.back:
                        AddUserActivity.this.finish();
                        break;
                    case R.id.tv_verifycode:
                        lostAllFocus();
                        code = et_code.getText().toString().trim();
                        // Only the length is checked here, so any trimmed input of 11 characters
                        // passes.
                        if (code.length() != 11) {
                            Toast.makeText(AddUserActivity.this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
                        } else {
                            isXiao = false;
                            SendMessage();
                        }
                        break;
                    case R.id.tv_commit:
                        lostAllFocus();
                        // Non-guest roles always send an empty date, even if a date was picked
                        // while guest was selected.
                        if (!type.equals("guest"))
                            last_date = "";
                        if (et_code.getText().toString().trim().length() != 11) {
                            Toast.makeText(AddUserActivity.this, "请输入有效的手机号", Toast.LENGTH_SHORT).show();
                        } else if (!et_code.getText().toString().equals(code)) {
                            Toast.makeText(AddUserActivity.this, "账号已修改，请重新获取验证码", Toast.LENGTH_SHORT).show();
                        } else {
                            // Uppercasing makes the entered code case-insensitive before it is
                            // stored and sent.
                            String strCode = et_verifycode.getText().toString().toUpperCase();
                            if (TextUtils.isEmpty(strCode)) {
                                Toast.makeText(AddUserActivity.this, "请获取验证码", Toast.LENGTH_SHORT).show();
                            } else if (isXiao) {
                                Toast.makeText(AddUserActivity.this, "验证码失效,请重新获取验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                verifycode = strCode;
                                commit();
                            }
                        }
                        break;
                    case R.id.tv_date:
                        Calendar c = Calendar.getInstance();
                        new DatePickerDialog(AddUserActivity.this, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The picker's month is zero-based, hence the +1, and there is no
                                // zero padding: month index 0 and day 5 give "<year>-1-5".
                                last_date = String.valueOf(year) + '-'
                                        + String.valueOf(monthOfYear + 1) + '-'
                                        + String.valueOf(dayOfMonth);
                                tv_date.setText(last_date);
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                                .get(Calendar.DAY_OF_MONTH)).show();
                        break;
                    default:
                        break;

                }
            }
        }

    }

    /**
     * Drives the code button: while counting it is disabled and shows the seconds left, and at the
     * end it re-enables and marks the code as expired.
     */
    public class TimerCount extends CountDownTimer {

        //在new CountDownTimer对象的时候要传入 比如我们想持续1分钟=60000ms,countDownInterval一般我们设置成1000ms，也就是1s
        public TimerCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {//每过countDownInterval毫秒会回调一次onTick()方法
            tv_verifycode.setEnabled(false);
            // Integer division floors the value, so 59400 ms left shows "59s".
            tv_verifycode.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {//定时完成以后会回调onFinish()方法
            tv_verifycode.setEnabled(true);
            tv_verifycode.setText("获取验证码");
            // Setting isXiao blocks commit with the expired-code message until a new SMS request
            // clears it.
            isXiao = true;
        }
    }
}
