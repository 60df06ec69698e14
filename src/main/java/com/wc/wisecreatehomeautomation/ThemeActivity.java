/*
 * Fetches the skins offered to the user's group from the server and shows them in a grid, with a
 * loading view driven by a one-second countdown. onCreate starts the countdown before setting up
 * views and data; initData then reads the saved login data, and getData posts the request
 * asynchronously. A successful reply fills themeList, sets the grid adapter and raises task to 1,
 * which the handler reads on its next tick to hide the loading view and stop. If task stays 0
 * until outtime reaches zero, the failure view is shown instead.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.adapter.ThemeListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.db.ThemeModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeActivity extends Activity
{
	private LinearLayout rl_main,rl_loading;
	private RelativeLayout rl_loadfail;
	private GridView gv_theme;
	private ImageView img_back;
	private TextView title;
	private Context context;
	private String groupCode,userCode,verify_no;
	private List<ThemeModel> themeList;

	/**
	 * 0 while the list is still pending and 1 once it has been shown; only the success path
	 * changes it.
	 */
	private int task = 0;
	/**
	 * Seconds left before loading is given up, copied from AppConfig so each screen counts down
	 * from the full value.
	 */
	private int outtime = AppConfig.outtime;

	// counts down once a second while loading; shows the failure view when time runs out
	final Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:

					// Example with outtime starting at 3 and no reply: ticks at one and two
					// seconds leave 2 and 1 and schedule the next, and the third tick reaches 0,
					// hides the loading view and shows the failure view.
					outtime--;
					if (outtime > 0) {
						// Once the list is shown no further message is scheduled, which ends the
						// countdown.
						if (task == 1) {
							rl_loading.setVisibility(View.INVISIBLE);
						} else {
							rl_loading.setVisibility(View.VISIBLE);
							Message mssage = handler.obtainMessage(1);

							handler.sendMessageDelayed(mssage, 1000);
						}
					} else {
						rl_loading.setVisibility(View.INVISIBLE);
						rl_loadfail.setVisibility(task == 1 ? View.GONE : View.VISIBLE);
					}

					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

	};
	private void loading()
	{
		// The first tick comes one second after onCreate, and each later tick is scheduled by the
		// one before it, so only one message is pending at a time.
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 1000);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} 
		super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_theme);
		AppConfig.isWake=false;
		loading();
		context =this;
		initView();
		initData();
	}

	private void initView()
	{
		MyOnClick myClick = new MyOnClick();
		img_back = (ImageView)findViewById(R.id.back);
		img_back.setOnClickListener(myClick);

		title = (TextView)findViewById(R.id.title);
		title.setText("主题管理");
		rl_main = (LinearLayout)findViewById(R.id.rl_main);
		rl_loading = (LinearLayout)findViewById(R.id.loading);
		rl_loadfail = (RelativeLayout)findViewById(R.id.empty);
		gv_theme = (GridView)findViewById(R.id.gv_theme);
	}

	private void initData()
	{
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		groupCode = sp.getString("group_code", "");
		userCode = sp.getString("user_code", "");
		verify_no = sp.getString("verify_no", "");

		// Starts empty; getData only adds to it, and the grid gets its adapter only once the reply
		// is in.
		themeList = new ArrayList<ThemeModel>();

		getData();
	}

	private void getData()
	{
		// Each request carries a new random id, and the user code is sent as the item id in the
		// encoded parameters.
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.itemid = userCode;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL+"/sys/getskin";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				try{
					JSONObject obj = new JSONObject(result);
					// The result field is compared ignoring case, so ok and OK both count as
					// success.
					if(obj.get("result").toString().toUpperCase().equals("OK")){
						JSONArray dataArray = obj.getJSONArray("datas");
						if(dataArray!=null&&dataArray.length()>0){
							for(int i=0;i<dataArray.length();i++){
								JSONObject json = dataArray.getJSONObject(i);
								// The reply can hold skins of several groups; only entries whose
								// GROUPCODE matches the saved group code are kept.
								if(groupCode.equals(json.getString("GROUPCODE"))){
									ThemeModel theme = new ThemeModel();
									theme.setgroupcode(json.getString("GROUPCODE"));
									theme.setskincode(json.getString("SKINCODE"));
									theme.setskinname(json.getString("SKINNAME"));
									theme.setskinicon(json.getString("SKINICON"));
									theme.setdownload(json.getString("DOWNLOAD"));
									theme.setversion(json.getString("VERSION"));
									theme.setisdefault(json.getString("ISDEFAULT"));
									themeList.add(theme);
								}
							}
						}

						ThemeListAdapter myAdapter = new ThemeListAdapter(ThemeActivity.this.context,themeList);
						gv_theme.setAdapter(myAdapter);

						// This increment is what stops the countdown. On every error path task
						// stays 0, so the failure view follows once outtime runs out. A list that
						// arrives after the countdown ended hides the failure view it left.
						task++;
						rl_loadfail.setVisibility(View.GONE);
					}else{
						// An errorcode of netError gets a network-error toast; any other failure
						// code, or a reply that fails to parse, gets the generic failure toast.
						if(obj.get("errorcode").toString().equals("netError")){
							Toast.makeText(ThemeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ThemeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();

						}
					}

				}catch(Exception e){
					Toast.makeText(ThemeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {

			}
		});
	}
	private class MyOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{

			// Only the back button is handled; any other view given this listener does nothing.
			switch (v.getId())
			{
                case R.id.back:

                    ThemeActivity.this.finish();

                    break;

                default:
                    break;
            }
		}
	}
}
