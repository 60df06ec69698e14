/*
 * Diagnostic screen with three status icons: device network connectivity, the shared NettyClient
 * connection, and the gateway's online state. initData sets the first two at once from
 * public_function.isNetworkConnected and nettyClient.getState. getData then sends a checkgateway
 * logic request through the NettyClient and registers a listener under the key "guanstate" that
 * turns the third icon green or red when the reply arrives. onDestroy removes that listener by the
 * same key.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetStateActivity extends Activity{
    private Context context;
    private TextView tv_title;
    private ImageView tvBack;
    private RelativeLayout rl_net;
    private TextView tv_wifi;
    private TextView tv_net;
    private ImageView img_netstate;
    private RelativeLayout rl_device;
    private ImageView img_devicestate;
    private RelativeLayout rl_guan;
    private ImageView img_guanstate;
    /**
     * Shared singleton; getData fetches the instance again before sending.
     */
    private NettyClient nettyClient = NettyClient.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        context = this;
        setContentView(R.layout.activity_netstate);
        // Shared flag set to false on entry, as PowerBookActivity also does.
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
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);
        // Cleared so no stale text shows before initData fills in the network name.
        tv_wifi.setText("");
        tv_net = (TextView) findViewById(R.id.tv_net);

        rl_device = (RelativeLayout) findViewById(R.id.rl_device);
        rl_device.setOnClickListener(myOnClick);

        img_netstate = (ImageView) findViewById(R.id.img_01);
        img_devicestate = (ImageView) findViewById(R.id.img_02);

        rl_guan = (RelativeLayout) findViewById(R.id.rl_guan);
        img_guanstate = (ImageView) findViewById(R.id.img_03);
        // The gateway icon starts red and only turns green once a reply says ONLINE.
        img_guanstate.setImageResource(R.drawable.red);

    }

    private void initData(){

        //更换状态图标
        if(public_function.isNetworkConnected(context)){
            //连接上网络，将网络状态更换为绿色背景
            img_netstate.setImageResource(R.drawable.green);
            // Errors while reading the network name are ignored; the icon stays green.
            try {
                String name = public_function.getNetworkName(context);
                tv_wifi.setText(name);
                // A name containing "G" (for example "4G") is taken as mobile data; otherwise
                // tv_net keeps its layout text.
                if(name.contains("G")){
                    tv_net.setText("数据网络");
                }
            }catch (Exception e){

            }


        }else{
            img_netstate.setImageResource(R.drawable.red);
        }

        // Reflects whether the NettyClient currently reports a live connection.
        if(nettyClient.getState()){
            img_devicestate.setImageResource(R.drawable.green);
        }else{
            img_devicestate.setImageResource(R.drawable.red);
        }


        //请求网关状态
        getData();
    }


    private void getData(){
        // model.txt selects the payload format; "AES" encrypts it with the key read from key.txt,
        // anything else sends plain JSON.
        String _model = public_function.readStr(this,"model.txt");
        String _json = "";

        // Request payload is {"t":"logic","logictype":"checkgateway"}.
        JSONObject json = new JSONObject();
        try {
            json.put("t","logic");
            json.put("logictype","checkgateway");
            if("AES".equals(_model)){
                String password = public_function.readStr(this,"key.txt");
                _json = public_function.aesEncrypt(json.toString() , password);
            }else{
                _json = json.toString();
            }
        } catch (JSONException e) {
            // On a JSON error _json stays "" and an empty payload is framed and sent.
            e.printStackTrace();
        }

        byte head1 = (byte) 0x55;
        byte head2 =(byte) 0x79;
        nettyClient = NettyClient.getInstance();
        // The two header bytes are passed to encodeFrame to build the frame around the payload.
        byte[] data = nettyClient.encodeFrame(_json,head1,head2);
        nettyClient.sendMessage(1, data,100);
        // The key "guanstate" must match the one removed in onDestroy, or the listener outlives
        // the screen.
        nettyClient.addDataReceiveListener("guanstate", new INettyClient.OnDataReceiveListener() {
            @Override
            public void onDataReceive(String type, JSONObject json) throws Exception {
                if("logic".equals(type)){
                    String logictype = json.getString("logictype");
                    if("checkgateway".equals(logictype)){
                        JSONArray arr = json.getJSONArray("data");
                        // Only the first element of the "data" array is read.
                        JSONObject obj = arr.getJSONObject(0);

                        String res = obj.getString("result");
                        if(!TextUtils.isEmpty(res)){
                            // Compared upper-cased, so "online" also matches; any value other than
                            // ONLINE or OFFLINE leaves the icon unchanged.
                            if(res.toUpperCase().equals("ONLINE")){
                                img_guanstate.setImageResource(R.drawable.green);
                            }else if(res.toUpperCase().equals("OFFLINE")){
                                img_guanstate.setImageResource(R.drawable.red);
                            }
                        }
                    }
                }
            }
        });

    }



    @Override
    protected void onDestroy() {
        // Unregisters the gateway listener so replies no longer reach the views of a destroyed
        // activity.
        nettyClient.removeDataReceiveListener("guanstate");
        super.onDestroy();
    }

    private class MyOnclickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Only the back icon has a case; taps on rl_net and rl_device reach this listener but
            // do nothing.
            switch (v.getId()){
                case R.id.back:
                    finish();
                    break;
            }
        }
    }
}
