/*
 * An About screen that fills in the app name and version from the package manager. Unless the
 * stored "inner" flag is true, it also asks the server for a contact phone number and shows it
 * only after a successful reply. The user identity for that request comes from the "userInfo"
 * shared preferences, which init reads first. The first four characters of the usage-rights text
 * become a colored link that opens PowerBookActivity.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

/**
 * 关于页面：显示应用名称、版本号和联系电话
 */
public class AboutActivity extends Activity {
	private Context context;
	private TextView tvAppName;// 应用名称
	private TextView tvVersionCode;// 应用版本号
	private ImageView tvBack;// 返回
	private TextView tv_title;// 标题
	private TextView tv_power;// 软件使用权
	private TextView tv_phone;// 联系电话
	private String userCode;// 用户编码
	private String verify_no;// 验证码
	private String groupCode;// 分组标识码
	private String userid;// 用户id
	private TextView tv_version_type;// 版本号类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status flag is only set on KitKat and later, and it is added before
		// super.onCreate and before the layout is inflated.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			 getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		context = this;
		AppConfig.isWake = false;
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_about);
		init();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		tvAppName = (TextView) findViewById(R.id.tv_project_name);
		tvVersionCode = (TextView) findViewById(R.id.tv_version_code);
		tv_version_type = (TextView) findViewById(R.id.tv_version_type);
		// When edition is "Y" the version type label is hidden with INVISIBLE, so it still keeps
		// its space in the layout.
		if (AppConfig.edition.equals("Y")) {
			tv_version_type.setVisibility(View.INVISIBLE);
		} else {
			tv_version_type.setVisibility(View.VISIBLE);
		}
		tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText("关于");
		tvBack = (ImageView) findViewById(R.id.back);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Must run after tvAppName and tvVersionCode are looked up above, or it would dereference
		// null views.
		setAboutInfo();
		SharedPreferences sp = this.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		boolean inner = sp.getBoolean("inner", false);
		userCode = sp.getString("user_code", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");
		userid = sp.getString("user_id", "");
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		// The phone stays hidden until a successful reply arrives, so it is never shown for inner
		// users or after any error.
		tv_phone.setVisibility(View.INVISIBLE);
		if(!inner){
			// getData sends userid, groupCode and userCode, so it must follow the preference
			// reads; any missing value is sent as an empty string.
			getData();
		}
		tv_power=(TextView) findViewById(R.id.tv_power);
		 SpannableStringBuilder style=new SpannableStringBuilder(tv_power.getText());
		 
	      // The span covers characters 0 to 4, so the layout text must have at least four
	      // characters or setSpan throws.
	      style.setSpan(new ForegroundColorSpan(Color.parseColor("#2696D6")),0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    //设置指定位置文字的颜色
	      // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
	      tv_power.setMovementMethod(LinkMovementMethod.getInstance()); //重点：设置响应点击事件
	      TextClick clickSpan = new TextClick();        //声明自定义的span ,以实现点击事件
	      style.setSpan(clickSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);       //设置可点击范围
	      tv_power.setText(style);  
	}

	/**
	 * 设置应用名称和版本号
	 */
	private void setAboutInfo() {
		PackageManager packmanager = getPackageManager();
		PackageInfo info;
		try {
			info = packmanager.getPackageInfo(getPackageName(), 0);
			tvAppName.setText(getString(R.string.app_name));
			tvVersionCode.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 获取联系方式
	 */
	private void getData() {
		// Each call gets a fresh random request id.
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils requset=NetHttpUtils.getInstance();
		NetParasModel netParasModel=new NetParasModel();
		netParasModel.requestid=requestid;
		netParasModel.user_id=userid;
		netParasModel.itemid=groupCode;
		netParasModel.itemvalue=userCode;
		netParasModel.itemparas="phone";
		String jsonStr=requset.selectParams(netParasModel);
		String urlStr=AppConfig.testURL + "/sys/getparas";
		requset.postRequestAsync(urlStr, jsonStr, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					JSONObject obj = new JSONObject(result);
					// The result is upper-cased first, so "ok" or "Ok" also count as success.
					String msgResult = obj.get("result").toString().toUpperCase();
					if (msgResult.equals("OK")) {
						JSONObject objdata = obj.getJSONObject("datas");
						// A missing "datas" or "RESULTDATA" throws a JSONException, which the
						// catch below turns into the generic error toast.
						String RESULTDATA = objdata.getString("RESULTDATA");
						tv_phone.setText("联系电话："+RESULTDATA);
						tv_phone.setTextColor(getResources().getColor(R.color.gery_background));
						tv_phone.setVisibility(View.VISIBLE);
					} else {
						// Only the error code "netError" gets the network message. Any other code
						// gets the generic one, and a missing errorcode key throws into the catch.
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(AboutActivity.this, "网络异常", Toast.LENGTH_SHORT)
							.show();
						} else {
							Toast.makeText(AboutActivity.this, "获取数据异常", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(AboutActivity.this, "获取数据异常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
					Toast.makeText(AboutActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	/**
	 * Opens the usage-rights screen, and any exception from starting it is swallowed without
	 * feedback.
	 */
	private class TextClick extends ClickableSpan{
	    @Override
	    public void onClick(View widget) {
	  
	          try{
	      		Intent intent = new Intent();
	      		intent.setClass(AboutActivity.this, PowerBookActivity.class);
	      		startActivity(intent);
	              }catch(Exception e){
	              }
	    }
	      }
}
