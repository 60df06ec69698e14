/*
 * Edits an existing member's role and guest expiry date, or deletes the member, on the server.
 * initView reads the target member's code, role, user id and date from the intent extras. The
 * radio buttons then act as a hand-made exclusive group whose listeners keep the type and
 * last_date fields in step with the selection. initData sets the starting selection from the
 * incoming role. The commit and delete clicks post those fields with the session values from
 * preferences to two endpoints, and a success reply opens a dialog that closes the screen when
 * confirmed.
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
import android.text.TextUtils;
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
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipDialog;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

// 修改用户角色
public class ChangeRoleActivity extends Activity {

    private ImageView img_back;
    /**
     * tv_date shows the guest expiry date and opens a date picker when tapped; tv_set is shown and
     * hidden together with it.
     */
    private TextView title, tv_commit, tv_date, tv_set, tv_delete;
    private RadioButton rb_01, rb_02, rb_03;// 三个角色 01是管理员 02是用户 03是访客
    /**
     * type holds the role string sent to the server (admin, user or guest), and last_date holds
     * the guest date. Both start from intent extras and are rewritten by the radio listeners.
     */
    private String code = "", name = "", pass = "", groupCode,userId,curUserId, type = "", remarks = "", buildCode, verify_no, last_date = "", userCode;
    private SharedPreferences sp;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_changerole);
        AppConfig.isWake = false;
        context = this;
        initView();
        // initView must run first: it reads the intent extras and wires the radio listeners that
        // initData's setChecked calls depend on.
        initData();
    }

    private void initView() {
        MyOnClick myClick = new MyOnClick();
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(myClick);
        title = (TextView) findViewById(R.id.title);
        title.setText("修改账户信息");
        tv_date = (TextView) findViewById(R.id.tv_date);
        // The date row starts hidden; only guest selection makes it visible.
        tv_date.setVisibility(View.INVISIBLE);
        tv_date.setOnClickListener(myClick);
        tv_set = (TextView) findViewById(R.id.tv_set);
        tv_set.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        code = intent.getStringExtra("code");
        type = intent.getStringExtra("role");
        curUserId = intent.getStringExtra("userid");
        // The date extra may hold the guest expiry. When it is absent it is null, which
        // TextUtils.isEmpty treats as empty.
        last_date = intent.getStringExtra("date");
        rb_01 = (RadioButton) findViewById(R.id.rb_01);
        rb_02 = (RadioButton) findViewById(R.id.rb_02);
        rb_03 = (RadioButton) findViewById(R.id.rb_03);
        // RadioButtons outside a RadioGroup don't uncheck each other, so each listener clears the
        // other two itself. Clearing fires those listeners with false, which they ignore, so the
        // calls never loop. Choosing admin or user empties last_date, so a later switch to guest
        // starts from the default date.
        rb_01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_02.setChecked(!isChecked);
                    rb_03.setChecked(!isChecked);
                    type = "admin";
                    tv_date.setVisibility(View.INVISIBLE);
                    tv_set.setVisibility(View.INVISIBLE);
                    last_date = "";
                }
            }
        });
        rb_02.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_01.setChecked(!isChecked);
                    rb_03.setChecked(!isChecked);
                    type = "user";
                    tv_date.setVisibility(View.INVISIBLE);
                    tv_set.setVisibility(View.INVISIBLE);
                    last_date = "";
                }
            }
        });
        // This runs after rb_01 and rb_02 have listeners but before rb_03 does. With no role
        // extra, checking rb_02 fires its listener, which sets type to user, so type is non-null
        // when initData compares it.
        if (TextUtils.isEmpty(type)){
            rb_02.setChecked(true);
        }
        rb_03.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rb_01.setChecked(!isChecked);
                    rb_02.setChecked(!isChecked);
                    type = "guest";
                    tv_date.setVisibility(View.VISIBLE);
                    tv_set.setVisibility(View.VISIBLE);
                    // An empty date, whether from the intent or cleared by admin or user, is
                    // replaced by the value of public_function.getOldDate(7) and then shown.
                    if ("".equals(last_date) || TextUtils.isEmpty(last_date)) {
                        last_date = public_function.getOldDate(7);
                    }
                    tv_date.setText(last_date);
                }
            }
        });
        tv_commit = (TextView) findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(myClick);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(myClick);
    }

    private void initData() {
        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        userCode = sp.getString("user_code", "");
        userId = sp.getString("user_id", "");
        groupCode = sp.getString("group_code", "");
        buildCode = sp.getString("build_code", "");
        verify_no = sp.getString("verify_no", "");
        // Checking a button here fires the listeners set in initView, which rewrite type and
        // last_date. An unknown role matches no branch and leaves every button as it was.
        if (type.equals("user")) {
            rb_02.setChecked(true);
        } else if (type.equals("admin")) {
            // An admin can't be moved to another role from this screen, because the user and guest
            // buttons are disabled.
            rb_01.setChecked(true);
            rb_02.setEnabled(false);
            rb_03.setEnabled(false);
        } else if (type.equals("guest")) {
            // The guest listener has already shown the date row and filled a default; the lines
            // below then normalise the date.
            rb_03.setChecked(true);
            tv_date.setVisibility(View.VISIBLE);
            tv_set.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(last_date) || "".equals(last_date)) {
                last_date = public_function.getOldDate(7);
            }
            // Parsing and then formatting in yyyy-MM-dd gives single-digit months and days a
            // leading zero. Because parse stops after the pattern, any trailing time part is
            // dropped. If parsing fails, the stack trace is printed and last_date is shown
            // unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date_ = null;
            try {
                date_ = formatter.parse(last_date);
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                last_date = formatter.format(date_);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tv_date.setText(last_date);
        }

    }

    private class MyOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A click less than a second after the previous one is ignored, but it still restarts
            // the window, so steady tapping every 0.6 seconds after the first tap is never acted
            // on.
            if (System.currentTimeMillis() - exitTime < 1000) {
                exitTime = System.currentTimeMillis(); // 更新exitTime
            } else {
                exitTime = System.currentTimeMillis(); // 更新exitTime
                switch (v.getId()) {
                    case R.id.back:
                        finish();
                        break;

                    case R.id.tv_commit:
                        // Sends the current type and last_date as they are, with no local check.
                        commit();
                        break;
                    case R.id.tv_date:
                        // The picker opens on today's date, not on the date already shown.
                        Calendar c = Calendar.getInstance();
                        new DatePickerDialog(
                                ChangeRoleActivity.this,
                                new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker dp,
                                                          int year, int month, int dayOfMonth) {
                                        // DatePicker months are zero-based, hence the +1. The text
                                        // is not zero-padded, so month index 2 and day 5 give a
                                        // value ending in -3-5.
                                        last_date = String.valueOf(year) + '-'
                                                + String.valueOf(month + 1) + '-'
                                                + String.valueOf(dayOfMonth);
                                        tv_date.setText(last_date);
                                    }
                                },
                                c.get(Calendar.YEAR), // 传入年份
                                c.get(Calendar.MONTH), // 传入月份
                                c.get(Calendar.DAY_OF_MONTH) // 传入天数
                        ).show();
                        break;
                    case R.id.tv_delete:
                        // The delete request goes out straight from the click, with no extra
                        // prompt.
                        deleteUser();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Last click time for the debounce in MyOnClick; starting at zero lets the first click
     * through.
     */
    private long exitTime = 0;

    private void commit() {
        final Dialog load = DialogUtils.createLoadingDialog(context);
        String requestid = UUID.randomUUID().toString();
        NetHttpUtils request = NetHttpUtils.getInstance();
        NetParasModel paras = new NetParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        // The generic item fields carry this call. itemid is the group code and itemvalue is the
        // target member's id from the intent. itemparas is the role, and itemkey is the guest
        // date, which is empty for admin and user because their listeners clear it.
        paras.itemid = groupCode;
        paras.itemvalue = curUserId;
        paras.itemparas = type;
        paras.itemkey = last_date;// 当选择为guest时候，有时间
        // selectParams builds the request body from the model; deleteUser uses the same encoder.
        String encode = request.selectParams(paras);
        String url = AppConfig.testURL + "/user/changetype";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);
                try {
                    JSONObject obj = new JSONObject(result);
                    // Any non-OK reply other than netError shows the generic failure text, not the
                    // server's message. A missing result or errorcode key throws JSONException
                    // into the catch, which shows the same text.
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        Exit();
                    } else {
                        if (obj.get("errorcode").toString().equals("netError")) {
                            Toast.makeText(ChangeRoleActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ChangeRoleActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(ChangeRoleActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                // Closes the loading dialog and reports a connection failure when no reply
                // arrives.
                DialogUtils.closeDialog(load);
                Toast.makeText(ChangeRoleActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Deletes the member named by curUserId from the group. It uses the same session fields and
     * encoder as commit, without role or date, and posts to the delete endpoint with identical
     * reply handling.
     */
    private void deleteUser() {
        final Dialog load = DialogUtils.createLoadingDialog(context);
        String requestid = UUID.randomUUID().toString();
        NetHttpUtils request = NetHttpUtils.getInstance();
        NetParasModel paras = new NetParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        paras.itemid = groupCode;
        paras.itemvalue = curUserId;
        String encode = request.selectParams(paras);
        String url = AppConfig.testURL + "/user/del";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        Exit();
                    } else {
                        if (obj.get("errorcode").toString().equals("netError")) {
                            Toast.makeText(ChangeRoleActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ChangeRoleActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(ChangeRoleActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                DialogUtils.closeDialog(load);
                Toast.makeText(ChangeRoleActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void Exit() {
        ClipDialog dialog = new ClipDialog(context, "操作成功", "即将退出界面", "确定", "", new ClipDialog.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(boolean isPositive) {
                if (isPositive) {
                    // Only the positive button closes the screen. No result code is set, so the
                    // caller receives RESULT_CANCELED.
                    finish();
                }
            }
        });
        dialog.show();
    }
}
