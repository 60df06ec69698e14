/*
 * Menu screen for fault diagnosis that opens either the network check page or the device check
 * page. initView sends clicks from the back button and all four rows to one MyOnclickListener. Two
 * rows are hidden and have no case in its switch. The listener ignores any click that comes less
 * than a second after the previous one.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;

public class ConfigActivity extends Activity{
    private ImageView tvBack;
    private TextView tv_title;
    private RelativeLayout rl_net;
    private RelativeLayout rl_device;
    private RelativeLayout rl_guan;
    private RelativeLayout rl_devicefix;


    /**
     * Time of the last click in milliseconds. It starts at 0, so the first click always passes the
     * check in onClick.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);

        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_config);

        AppConfig.isWake = false;
        initView();
        initData();
    }


    private void initView() {
        MyOnclickListener myOnClick = new MyOnclickListener();
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText("故障诊断");
        tvBack = (ImageView) findViewById(R.id.back);
        tvBack.setOnClickListener(myOnClick);

        rl_net = (RelativeLayout) findViewById(R.id.rl_net);
        rl_net.setOnClickListener(myOnClick);

        rl_device = (RelativeLayout) findViewById(R.id.rl_device);
        rl_device.setOnClickListener(myOnClick);

        rl_guan = (RelativeLayout) findViewById(R.id.rl_guan);
        rl_guan.setOnClickListener(myOnClick);
        // Hidden, and onClick has no case for this id, so its listener does nothing.
        rl_guan.setVisibility(View.GONE);

        rl_devicefix = (RelativeLayout) findViewById(R.id.rl_devicefix);
        rl_devicefix.setOnClickListener(myOnClick);
        rl_devicefix.setVisibility(View.GONE);
    }

    private void initData(){
    }

    private class MyOnclickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // 1秒内的重复点击忽略
            if (System.currentTimeMillis() - exitTime < 1000) {
                // Ignored clicks also reset the timer, so steady tapping stays blocked. For
                // example, with clicks at 0, 600 and 1300 ms, only the first is handled, because
                // 1300 − 600 = 700 is under 1000.
                exitTime = System.currentTimeMillis();
                return;
            }
            exitTime = System.currentTimeMillis();
            // Any id not listed, such as the two hidden rows, falls through and does nothing.
            switch (v.getId()){
                case R.id.back:
                    finish();
                    break;
                case R.id.rl_net:
                    //网络诊断
                    Intent intent6 = new Intent(ConfigActivity.this,NetStateActivity.class);
                    startActivity(intent6);
                    break;
                case R.id.rl_device:
                    //设备检测
                    Intent intent7 = new Intent(ConfigActivity.this,CheckDeviceActivity.class);
                    startActivity(intent7);
                    break;
            }

        }
    }
}
