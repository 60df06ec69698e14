/*
 * Shows the user-information menu, with entries that open the user list, the profile editor, and
 * the password or phone-change screen. It also holds a voice on/off switch. The switch starts from
 * AppConfig.voice, and each tap writes the new value both to "voice" in the "userInfo" preferences
 * and to AppConfig.voice. Menu taps pass through a one-second guard, so rapid repeated taps do not
 * open the same screen twice.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;

public class UserMessageActivity extends Activity {
    private Context context;
    private RelativeLayout rl_users, rl_userschange, rl_changepass, rl_changephone, rl_weixin;
    private ToggleButton tb_check;
    private ImageView img_back;
    private TextView title;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        MyApplication.getApplication().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermessage);
        AppConfig.isWake = false;
        context = this;
        initView();
    }

    private void initView() {
        MyOnClick myClick = new MyOnClick();
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(myClick);
        title = (TextView) findViewById(R.id.title);
        title.setText("用户信息");
        rl_users = (RelativeLayout) findViewById(R.id.rl_users);
        rl_users.setOnClickListener(myClick);
        rl_userschange = (RelativeLayout) findViewById(R.id.rl_userchange);
        rl_userschange.setOnClickListener(myClick);
        rl_changepass = (RelativeLayout) findViewById(R.id.rl_changepass);
        rl_changepass.setOnClickListener(myClick);
        rl_changephone = (RelativeLayout) findViewById(R.id.rl_changephone);
        rl_changephone.setOnClickListener(myClick);
        rl_weixin = (RelativeLayout) findViewById(R.id.rl_weixin);
        rl_weixin.setOnClickListener(myClick);
        // The WeChat entry is hidden, so its toast case can only run if the row is made visible
        // again.
        rl_weixin.setVisibility(View.GONE);
        sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        editor = sp.edit();
        tb_check = (ToggleButton) findViewById(R.id.tb_check);
        // The switch is checked only when voice is exactly "1"; any other value shows it as off.
        if (AppConfig.voice.equals("1")) {
            tb_check.setChecked(true);
        } else {
            tb_check.setChecked(false);
        }

        tb_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ToggleButton has already flipped itself before onClick runs, and these lines
                // undo that flip so the checks below see the state before the tap. For example, if
                // it was on, the tap turns it off, this sets it on again, the else branch runs,
                // and the result is off with voice "0". If it was off, the end result is on with
                // voice "1".
                if (tb_check.isChecked()) {
                    tb_check.setChecked(false);
                } else {
                    tb_check.setChecked(true);
                }
                if (!tb_check.isChecked()) {
                    tb_check.setChecked(true);
                    // The setting is written under "voice", where the home tab reads it at start.
                    // AppConfig.voice is updated directly for the running app.
                    editor.remove("voice");
                    editor.putString("voice", "1");
                    editor.commit();
                    AppConfig.voice = "1";
                } else {
                    tb_check.setChecked(false);
                    editor.remove("voice");
                    editor.putString("voice", "0");
                    editor.commit();
                    AppConfig.voice = "0";
                }
            }
        });

    }

    /**
     * Time of the last menu tap in milliseconds. It starts at 0, so the first tap always passes
     * the guard.
     */
    private long exitTime = 0;

    private class MyOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap less than 1000 ms after the previous one is ignored, and it still moves
            // exitTime forward. With taps at 0, 500 and 1200 ms, the first is handled and the
            // other two are ignored.
            if ((System.currentTimeMillis() - exitTime) < 1000) {
                exitTime = System.currentTimeMillis();
            } else {
                exitTime = System.currentTimeMillis();
                switch (v.getId()) {
                    case R.id.back:
                        finish();
                        break;
                    case R.id.rl_users:
                        Intent intent1 = new Intent();
                        intent1.setClass(UserMessageActivity.this, UsersListActivity.class);
                        startActivity(intent1);
                        break;
                    case R.id.rl_userchange:
                        Intent intent2 = new Intent();
                        intent2.setClass(UserMessageActivity.this, UserChangeActivity.class);
                        // CLEAR_TOP closes any activities above an existing UserChangeActivity in
                        // the task instead of stacking a second copy on top.
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);
                        break;
                    case R.id.rl_changepass:
                        Intent intent = new Intent();
                        intent.setClass(UserMessageActivity.this, ForgetPasswordActivity.class);
                        // Both the password and phone entries open ForgetPasswordActivity, and the
                        // "TYPE" extra tells them apart: "C" here and "P" for the phone entry.
                        intent.putExtra("TYPE", "C");
                        startActivity(intent);
                        break;
                    case R.id.rl_changephone:
                        Intent intent4 = new Intent();
                        intent4.setClass(UserMessageActivity.this, ForgetPasswordActivity.class);
                        intent4.putExtra("TYPE", "P");
                        startActivity(intent4);
                        break;
                    case R.id.rl_weixin:
                        Toast toast = Toast.makeText(MyApplication.getApplication(), "暂未开放此功能", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    default:
                        break;
                }
            }

        }
    }


}
