/*
 * Handles sign-in: at startup it either logs in automatically from the saved userInfo preferences
 * or shows the login form. A login checks the account against the local SQLite user table when
 * offline mode is on, or against the server /login endpoint. A server login then checks the device
 * at /sys/getconfrim and, if needed, shows an SMS-code form that registers the device via
 * /sys/addconfrim. Server results are staged in the shared userInfo editor and committed only once
 * the device is accepted, before LoadingActivity starts. A privacy-policy dialog and checkbox,
 * kept in powerInfo, gate login and trigger permission requests.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetLoginParasModel;
import com.wc.wisecreatehomeautomation.common.NetMessageParasModel;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.ClipEditText;
import com.wc.wisecreatehomeautomation.view.ClipPowerDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

/**
 * Screen-level state is held in fields because the network callbacks, dialogs and the countdown
 * timer all read and change it after the method that started them has returned.
 */
public class LoginActivity extends Activity {

	private ClipEditText etAccount;
	private ClipEditText etPassWord;
	private ClipEditText etCaptcha;
	private TextView tvForget;
	private TextView tvSendMsg;
	private TimerCount count;
	private Button btnlogin;
	/**
	 * Shared editor for the userInfo preferences; confirmUserInfo stages values here and
	 * commitSkip writes them, so both must use this same instance.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences preference;
	private SharedPreferences shareDeviceId;
	private CheckBox cb_inner;
	/**
	 * True selects offline login against the local database instead of the server.
	 */
	private Boolean inner = false;
	/**
	 * Local captcha text shown in tvCaptcha, and also the value saved as verify_no after an
	 * offline login.
	 */
	private String verify_no = "";
	private String userCode;
	private String passWord;
	private String identifyCode;
	private String userId;
	private TextView tvCaptcha;
	/**
	 * True only while the login form is shown; the device-check and device-registration requests
	 * create a loading dialog only in that case, so auto-login stays silent.
	 */
	private Boolean isShow = true;
	/**
	 * Loading dialog shared by confirmDevice and addAuthDevice, closed in their callbacks; it
	 * stays null when isShow is false.
	 */
	private Dialog load = null;
	protected Dialog progressDialog;
	private SharedPreferences.Editor editorDevice;
	/**
	 * Device identifier sent with device checks; read from deviceInfo and generated as a random
	 * UUID when empty.
	 */
	private String deviceID = "";
	private SharedPreferences sharePower;
	private SharedPreferences.Editor editorPower;
	private CheckBox cb_check;
	private TextView tv_check;
	private ToggleButton tb_check;
	/**
	 * Remembers the isConfirm flag of the last confirmUserInfo call, so the privacy dialog can
	 * resume confirmDevice with the same mode.
	 */
	private boolean isConfig;
	private ImageView img_phone;
	private ImageView img_pass;
	private ImageView img_code;
	private View line_01;
	private View line_02;
	private View line_03;
	private LinearLayout ll_login;
	/**
	 * Set by the countdown's onFinish to mark the SMS code as expired; reset to false when a new
	 * code is requested.
	 */
	private Boolean isXiao=false;
	/**
	 * Screen size passed to the privacy dialog so it can size itself.
	 */
	private int width=0;
	private int height=0;
	private TextView tv_power;
	private ViewStub vsConfirm;


	/**
	 * Time of the last accepted or ignored click in MyOnclickListener, used to drop repeated
	 * clicks.
	 */
	private long exitTime = 0;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status flag is added before super.onCreate, so it is in place before the
		// layout is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
        } 
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_login);
		context = this;
		initView();
	}

	/**
	 * Loads saved state, wires the privacy checkbox, then branches: with a saved user it switches
	 * to login_view and starts an automatic login; otherwise it sets up the login form.
	 */
	private void initView() {
		vsConfirm = (ViewStub) findViewById(R.id.vs_device_confirm);
		preference = getSharedPreferences("userInfo", MODE_PRIVATE);
		editor = preference.edit();
		userCode = preference.getString("user_code", "");
		userId = preference.getString("user_id", "");
		passWord = preference.getString("pwd", "");
		inner = preference.getBoolean("inner", false);
		verify_no = preference.getString("verify_no", "");
		// An identifier saved under imei in userInfo is copied into deviceInfo as deviceid;
		// deviceID is then always read back from deviceInfo, so that store is the single source
		// afterwards.
		deviceID = preference.getString("imei", "");
		shareDeviceId = getSharedPreferences("deviceInfo", MODE_PRIVATE);
		editorDevice = shareDeviceId.edit();
		if(!TextUtils.isEmpty(deviceID)&&!deviceID.equals("")){
			editorDevice.putString("deviceid",deviceID);
			editorDevice.commit();
		}
		deviceID = shareDeviceId.getString("deviceid", "");
		//设置隐私权限弹框宽高
		WindowManager wm1 = LoginActivity.this.getWindowManager();
		width=wm1.getDefaultDisplay().getWidth();
		height=wm1.getDefaultDisplay().getHeight();
		tv_power=(TextView) findViewById(R.id.tv_power);
		sharePower = getSharedPreferences("powerInfo", MODE_PRIVATE);
		editorPower = sharePower.edit();
		cb_check=(CheckBox) findViewById(R.id.cb_check);
		// The listener is attached before the saved state is restored, so restoring a checked box
		// also runs it.
		cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					editorPower.putBoolean("power",true);
					editorPower.commit();
					// Checking the box records consent and asks for any runtime permissions not
					// yet granted.
					initPermission();
				}
				else{
					editorPower.putBoolean("power",false);
					editorPower.commit();
				}
			}
		});
		// If the box starts unchecked, setChecked(true) here changes its state, so the listener
		// above runs again, rewrites the flag and calls initPermission.
		if(sharePower.getBoolean("power",false)){
			cb_check.setChecked(true);
		}else{
			cb_check.setChecked(false);
		}
		// Auto-login branch: the form views are never looked up, so only methods that do not touch
		// etAccount, etPassWord or etCaptcha may run on this path.
		if (preference.getBoolean("has_user", false)) { 
			isShow = false;
			if (inner) {
				setContentView(R.layout.login_view);
				// Offline auto-login uses the userCode and passWord loaded from preferences above.
				innerUserInfo("AUTO");
			} else {
				setContentView(R.layout.login_view);
				// The AUTO type with isConfirm true makes failures end in the Exit dialog instead
				// of the device-registration form.
				confirmUserInfo("AUTO",true);
			}

		}else{//显示登录界面
			isShow = true;
			MyOnclickListener mOnclickListener = new MyOnclickListener();
			MyOnFocus mWatcher = new MyOnFocus();
			tv_power.setOnClickListener(mOnclickListener);
			btnlogin = (Button) findViewById(R.id.btn_login);
			btnlogin.setOnClickListener(mOnclickListener);
			// Returning false leaves the event unconsumed, so the click listener still fires after
			// the pressed colour is shown.
			btnlogin.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						btnlogin.setBackgroundColor(getResources().getColor(R.color.pressColor));
					}
					if(event.getAction()==MotionEvent.ACTION_UP){
						btnlogin.setBackgroundResource(R.drawable.login);
					}
					return false;
				}
			});
			etAccount = (ClipEditText) findViewById(R.id.et_user_name);
			etAccount.setOnFocusChangeListener(mWatcher);
			etPassWord = (ClipEditText) findViewById(R.id.et_user_password);
			etPassWord.setOnFocusChangeListener(mWatcher);
			
			tvForget = (TextView) findViewById(R.id.tv_forget_password);
			tvForget.setOnClickListener(mOnclickListener);
			tvCaptcha = (TextView) findViewById(R.id.tv_captcha);
			tvCaptcha.setOnClickListener(mOnclickListener);
			tvCaptcha.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						tvCaptcha.setBackgroundColor(getResources().getColor(R.color.pressColor));
					}
					if(event.getAction()==MotionEvent.ACTION_UP){
						tvCaptcha.setBackgroundResource(R.drawable.yan);
					}
					return false;
				}
			});
			etCaptcha = (ClipEditText) findViewById(R.id.et_captcha);
			etCaptcha.setOnFocusChangeListener(mWatcher);
			// The typed captcha is limited to 4 characters; login compares it with tvCaptcha's
			// text.
			etCaptcha.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
			// A new local captcha is generated on each form setup and on each tap of tvCaptcha.
			verify_no = public_function.getCode();
			tvCaptcha.setText(verify_no);
			img_phone=(ImageView) findViewById(R.id.img_phone);
			img_pass=(ImageView) findViewById(R.id.img_pass);
			img_code=(ImageView) findViewById(R.id.img_code);
			line_01=(View) findViewById(R.id.line_01);
			line_02=(View) findViewById(R.id.line_02);
			line_03=(View) findViewById(R.id.line_03);
			ll_login=(LinearLayout) findViewById(R.id.ll_login);
			tv_check=(TextView) findViewById(R.id.tv_check);
			tv_check.setVisibility(View.INVISIBLE);
			tb_check=(ToggleButton) findViewById(R.id.tb_check);
			tb_check.setVisibility(View.INVISIBLE);
			// After both blocks the button ends in the checked state it had when this listener was
			// entered, and inner is set to that same value; entered checked gives inner true,
			// entered unchecked gives inner false.
			tb_check.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(tb_check.isChecked()){
						tb_check.setChecked(false);
					}else{
						tb_check.setChecked(true);
					}
					if(!tb_check.isChecked()){
						tb_check.setChecked(true);
						inner=true;
					}else{
						tb_check.setChecked(false);
						inner=false;
					}

				}
			});
			// Shows the offline toggle only when a usable local service is configured.
			checkInner();
			// Without stored consent, the privacy dialog opens at once in login-page mode T.
			if(!sharePower.getBoolean("power",false)){
				ShowPower("T");	
			}
		}

	}

	/**
	 * 设置登录界面监听
	 */
	private class MyOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clicks less than 1000 ms after the previous click are ignored, and the time is still
			// updated; clicks at 0, 600 and 1300 ms run only the first, since 600 is within 1000
			// of 0 and 1300 is within 1000 of 600.
			if ((System.currentTimeMillis() - exitTime) < 1000) {
				exitTime = System.currentTimeMillis();
				return;
			}
			exitTime = System.currentTimeMillis();
			switch (v.getId()) {
			case R.id.tv_forget_password:
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
				intent.putExtra("TYPE", "F");
				startActivity(intent);
				break;
			case R.id.btn_login:
				// Visual focus state is reset before any validation, so it is cleared even when
				// login is refused.
				lostAllFocus();
				// Login requires the privacy checkbox to be ticked.
				if(!cb_check.isChecked()){
					Toast.makeText(LoginActivity.this,"请先勾选隐私政策",Toast.LENGTH_SHORT).show();
					return;
				}
				login();
				break;
			case R.id.tv_captcha:
				verify_no = public_function.getCode();
				tvCaptcha.setText(verify_no);
				break;
			case R.id.tv_power:
				Intent intent2 = new Intent();
				intent2.setClass(LoginActivity.this, PowerBookActivity.class);
				startActivity(intent2);
				break;
			default:
				break;
			}
		}

	}
	/**
	 * 设置焦点变化
	 */
	private class MyOnFocus implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Each field switches its icon and underline to the active style on focus and back on
			// blur; setIcon is shown only while the field has focus and contains text.
			switch (v.getId()){
				case R.id.et_user_name:
					if(hasFocus){
						img_phone.setImageResource(R.drawable.phone_02);
						line_01.setBackgroundResource(R.color.line_blue);
						etAccount.setIcon(etAccount.getText().length() > 0 ? true : false);
						etAccount.hasFoucs=true;
					}else{
						img_phone.setImageResource(R.drawable.phone_01);
						line_01.setBackgroundResource(R.color.line_black);
						etAccount.setIcon(false);
						etAccount.hasFoucs=false;
					}
					break;
				case R.id.et_user_password:
					if(hasFocus){
						img_pass.setImageResource(R.drawable.lock_02);
						line_02.setBackgroundResource(R.color.line_blue);
						etPassWord.setIcon(etPassWord.getText().length() > 0 ? true : false);
						etPassWord.hasFoucs=true;
					}else{
						img_pass.setImageResource(R.drawable.lock_01);
						line_02.setBackgroundResource(R.color.line_black);
						etPassWord.setTextColor(getResources().getColor(R.color.black));
						etPassWord.setIcon(false);
						etPassWord.hasFoucs=false;
					}
					break;
				case R.id.et_captcha:
					if(hasFocus){
						img_code.setImageResource(R.drawable.code_02);
						line_03.setBackgroundResource(R.color.line_blue);
						etCaptcha.setIcon(etCaptcha.getText().length() > 0 ? true : false);
						etCaptcha.hasFoucs=true;
					}else{
						img_code.setImageResource(R.drawable.code_01);
						line_03.setBackgroundResource(R.color.line_black);
						etCaptcha.setIcon(false);
						etCaptcha.hasFoucs=false;
					}
					break;
			}

		}
	}

	/**
	 * 登录
	 */
	private void login() {
		// Account and password are trimmed and stored in the fields, where the offline and server
		// login paths read them.
		userCode = etAccount.getText().toString().trim();
		passWord = etPassWord.getText().toString().trim();
		if (TextUtils.isEmpty(userCode) || TextUtils.isEmpty(passWord)) {
			Toast.makeText(this, "用户名或者密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The captcha check is local only: the trimmed input must equal the text currently shown
		// in tvCaptcha exactly, case included.
		if(TextUtils.isEmpty(etCaptcha.getText().toString())){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}else if (!tvCaptcha.getText().toString().equals(etCaptcha.getText().toString().trim())) {
			Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (inner) {
			innerUserInfo("LOGIN");
		} else {
			confirmUserInfo("LOGIN",false);
		}

	}

	/**
	 * Makes the offline toggle visible when the localservice table has at least one row whose
	 * udpport1, udpkey1 and udpip1 are all non-empty; the loop body runs once for each such row,
	 * with the same result.
	 */
	private void checkInner() {
		try {
			boolean flag = DBOpenHelper.tableExists("localservice");
			if (flag) {
				String sql = "select * from localservice where udpport1 !='' and udpkey1 !='' and udpip1 !=''";
				Cursor cursor = DBOpenHelper.queryData(sql);
				while (cursor.moveToNext()) {
					tv_check.setVisibility(View.VISIBLE);
					tb_check.setVisibility(View.VISIBLE);
				}
				cursor.close();
			}
		} catch (Exception e) {
	
		}
	}

	/**
	 * 校验账户信息
	 */
	public void confirmUserInfo(final String type, Boolean isConfirm) {
		isConfig = isConfirm;
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetLoginParasModel paras = new NetLoginParasModel();
		paras.requestid = requestid;
		paras.username = userCode;
		paras.password = passWord;
		final String encode = request.sendMessageParams(paras);
		String url = AppConfig.testURL + "/login";
		final Dialog load = DialogUtils.createLoadingDialog(context);
		// The loading dialog is created for every call but closed at once for AUTO, so automatic
		// login shows no spinner.
		if ("AUTO".equals(type)) {
			DialogUtils.closeDialog(load);
		}
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					DialogUtils.closeDialog(load);
					JSONObject obj = new JSONObject(result);
					// The result field is compared case-insensitively, so ok and OK both succeed.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						JSONObject jsonObject = obj.getJSONObject("datas");
						String guys_name = jsonObject.getString("USERNAME");
						userId = public_function.isEmpty(jsonObject.getString("USERID"), "");
						identifyCode = jsonObject.getString("VERIFYNO");
						// Values are only staged here; they reach disk when commitSkip commits
						// after the device is accepted.
						editor.putString("user_code", userCode);
						editor.putString("user_id", userId);
						editor.putString("pwd", passWord);
						editor.putString("guys_name", guys_name);
						editor.putString("verify_no", identifyCode);
						editor.putBoolean("has_user", true);
						//判断是否未授权隐私权限
						if(!sharePower.getBoolean("power",false)&&isConfig){
							ShowPower("Z");//展示隐私权限勾选框
						}else{
							confirmDevice(userCode, identifyCode,isConfig);
						}


					} else {
						// A netError code shows a network toast; other errors show the Exit dialog
						// for AUTO or the server's error text, upper-cased, in a message dialog
						// for LOGIN.
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							if ("AUTO".equals(type)) {
								Exit("账户信息验证错误，即将返回登录界面");
							}else if("LOGIN".endsWith(type)){
								showMesaage(obj.get("error").toString().toUpperCase());
							}

						}
					}
				} catch (Exception e) {
					// Any failure while parsing or handling the reply, such as a missing datas or
					// USERID key, ends in a generic failure toast.
					Toast.makeText(LoginActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
				if ("AUTO".equals(type)) {
					Exit("服务器连接失败，请先检查网络");
				} else {
					Toast.makeText(LoginActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Offline login: looks up userCode in the local user table and accepts the first row whose
	 * userpwd equals passWord exactly.
	 */
	public void innerUserInfo(String type) {
		String passWord2 = "";
		boolean isCun = false;
		boolean isCan = false;
		String error = "";
		Cursor cursor = null;
		boolean flag = DBOpenHelper.tableExists("user");
		if (flag) {
			// 单引号转义，防止账号内容改变查询语句
			String sql = "select * from user where usercode='" + userCode.replace("'", "''") + "'";
			Cursor cursor2 = DBOpenHelper.queryData(sql);
			while (cursor2.moveToNext()) {
				isCun = true;
				passWord2 = cursor2.getString(cursor2.getColumnIndex("userpwd"));
				if (passWord.equals(passWord2)) {
					isCan = true;
					// The matching row is reached through the same cursor object, so its values
					// are read below before cursor2 is closed.
					cursor = cursor2;
					break;
				}
			}
			// isCun means at least one row had this account, so the error tells an unknown account
			// apart from a wrong password.
			if (!isCun) {
				error = "账号不存在";
			} else if (!isCan) {
				error = "登录密码错误";
			}
		
			if (isCan) {
				String guys_name = cursor.getString(cursor.getColumnIndex("userdesc"));
				// A new editor is taken and committed right away, so offline success is saved at
				// once, unlike the server path.
				editor = preference.edit();
				editor.putString("user_code", userCode);
				editor.putString("pwd", passWord);
				editor.putString("user_id", cursor.getString(cursor.getColumnIndex("userid")));
				editor.putString("guys_name", guys_name);
				editor.putString("verify_no", verify_no);
				editor.putBoolean("has_user", true);
				// inner is stored as true so the next launch repeats offline auto-login.
				editor.putBoolean("inner", true);
				editor.commit();
				Intent intent = new Intent();
				// Offline success goes straight to MainActivity, skipping the device check and
				// LoadingActivity.
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (type.equals("AUTO")) {
					Exit(error + "，即将返回登录界面");
				} else if (type.equals("LOGIN")) {
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				}
			}
			cursor2.close();
		} else {
			Toast.makeText(this, "无法离线登录", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a re-login dialog; confirming clears every userInfo preference, so has_user is gone,
	 * then restarts this activity, which opens the login form.
	 */
	private void Exit(String string) {
		ClipDialog dialog = new ClipDialog(context, "请重新登录", string, "确定", "",
				new ClipDialog.OnDialogButtonClickListener() {

					@Override
					public void onDialogButtonClick(boolean isPositive) {
						if (isPositive) {
							getSharedPreferences("userInfo", MODE_PRIVATE).edit().clear().commit();
							finish();
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					}
				});
		dialog.show();
	}
	/**
	 * Shows a message dialog whose button only closes it.
	 */
	private void showMesaage(String string){
		ClipDialog dialog = new ClipDialog(context, "", string, "确定", "",
				new ClipDialog.OnDialogButtonClickListener() {

					@Override
					public void onDialogButtonClick(boolean isPositive) {
					}
				});

		dialog.show();
	}

	/**
	 * 设备认证
	 */
	private void confirmDevice(final String userCode, final String identifyCode,final Boolean isConfrm) {
		// Checks whether this device is already trusted for userId; on success it saves deviceID
		// and continues, otherwise it exits or opens the registration form.
		String requestid;
		if(isShow){
			load = DialogUtils.createLoadingDialog(context);
		}

		try {
			// A missing identifier is replaced with a random UUID, which is saved only after the
			// server accepts it.
			if (TextUtils.isEmpty(deviceID)||deviceID.equals("")) {
				deviceID = UUID.randomUUID().toString();
			}
		} catch (Exception e) {
			deviceID="";
			ClipDialog dialog = new ClipDialog(context,"应用访问权限缺失","即将退出APP","确定", "",
					new ClipDialog.OnDialogButtonClickListener() {

						@Override
						public void onDialogButtonClick(boolean isPositive) {
							if (isPositive) {
								finish();
							}
						}
					});
			dialog.show();

		}
		requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.itemid = "";
		paras.itemvalue = userId;
		paras.itemparas = deviceID;
		final String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/sys/getconfrim";
		// The device result reaches the user only through the code below, so a failed request only
		// closes the dialog and logs.
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						// Saving deviceID only on acceptance keeps a random id from being stored
						// for a device the server rejected.
						editorDevice.putString("deviceid", deviceID);
						editorDevice.commit();
						commitSkip();
					} else {
						// This reply uses emptyError, not netError as in login, as the
						// network-error code.
						if (obj.get("errorcode").toString().equals("emptyError")) {
							Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							// Automatic checks cannot ask for an SMS code, so a rejected device
							// sends the user back to the login screen.
							if(isConfrm){
								Exit("认证信息验证错误，即将返回登录界面");
							}else{
								// A ViewStub can be inflated only once, since inflate removes it
								// from its parent; this form therefore appears only once per
								// activity instance.
								View vv=vsConfirm.inflate();
								final ImageView img_phone=(ImageView)vv.findViewById(R.id.img_phone);
								final ImageView img_code=(ImageView)vv.findViewById(R.id.img_code);
								final ClipEditText et_phone=(ClipEditText) vv.findViewById(R.id.et_user_name);
								TextView title=(TextView) vv.findViewById(R.id.title);
								title.setText("设备认证");
								ImageView back=(ImageView)vv.findViewById(R.id.back);
								back.setVisibility(View.INVISIBLE);
								back.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {


									}
								});
								//输入手机号获得焦点
								et_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										if(hasFocus){
											img_phone.setImageResource(R.drawable.phone_02);
										}else{
											img_phone.setImageResource(R.drawable.phone_01);
										}
									}
								});
								//手机号框
								et_phone.setEnabled(false);
								et_phone.setIcon(false);
								et_phone.setText(userCode);
								//验证码框
								final ClipEditText et_code=(ClipEditText)vv.findViewById(R.id.et_captcha);
								et_code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
								et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {

									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										if(hasFocus){
											img_code.setImageResource(R.drawable.code_02);
										}else{
											img_code.setImageResource(R.drawable.code_01);
										}
									}
								});
								//获取验证码
								tvSendMsg=(TextView)vv.findViewById(R.id.tv_captcha);
								//确定按钮
								Button btnCommit=(Button)vv.findViewById(R.id.bt_commit);
								//取消按钮
								Button btnCancel=(Button)vv.findViewById(R.id.bt_cancel);
								btnCancel.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										//手机号和验证码失去焦点
										et_code.setIcon(false);
										et_phone.setIcon(false);
										img_code.setImageResource(R.drawable.code_01);
										img_phone.setImageResource(R.drawable.phone_01);
										// Cancelling restarts LoginActivity, giving a fresh login
										// form.
										finish();
										Intent intent_login=new Intent(LoginActivity.this,LoginActivity.class);
										startActivity(intent_login);
									}
								});
								//点击获取验证码
								tvSendMsg.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										et_code.setIcon(false);
										et_phone.setIcon(false);
										img_code.setImageResource(R.drawable.code_01);
										img_phone.setImageResource(R.drawable.phone_01);
										// Requesting a code clears the expiry flag and starts a 60
										// s countdown with 1 s ticks, after which the code counts
										// as expired.
										isXiao = false;
										sendShortMsg(userCode);
										count = new TimerCount(60000, 1000);
										count.start();
									}
								});
								//验证码提交按钮
								btnCommit.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										//获取验证码框和手机号失去焦点
										et_code.setIcon(false);
										et_phone.setIcon(false);
										img_code.setImageResource(R.drawable.code_01);
										img_phone.setImageResource(R.drawable.phone_01);
										String c = et_code.getText().toString();
										// The submit is refused only after a countdown has
										// finished; before any code is requested, isXiao is still
										// false and the code is sent.
										if (isXiao) {
											Toast.makeText(LoginActivity.this, "验证码失效，请重新获取验证码", Toast.LENGTH_SHORT).show();
										} else {
											addAuthDevice(userCode, identifyCode, c);
										}
									}
								});
							}

						}
					}
				} catch (Exception e) {
					Toast.makeText(LoginActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
				Log.d("RoomFragment-->requestFailure", "获取设备认证状态失败" + e.getMessage());
			}
		});
	}

	/**
	 * 显示隐私权限框
	 */
	private  void ShowPower(final String powerType){
		// Shows the privacy dialog; powerType sets what follows: T from the login page, Z after a
		// server login, where agreeing resumes confirmDevice, and C when reopened after request
		// code 100.
		String message1 = getString(R.string.power_message1);
		String message2 = getString(R.string.power_message2);
		final ClipPowerDialog dialog = new ClipPowerDialog(context,
				"示例应用隐私政策", message1, message2, "同意", "不同意", width,height,new ClipPowerDialog.OnDialogPowerButtonClickListener() {
			@Override
			public void onDialogPowerButtonClick(boolean isPositive) {
				if(!isPositive){
					// Declining the policy closes the login screen.
					LoginActivity.this.finish();

				}else{//同意
					if(powerType.equals("Z")) {//登录时+同意
						confirmDevice(userCode, identifyCode, isConfig);
					}
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {

				// isClick is read on dismiss; when set, the policy text opens in PowerBookActivity
				// under a request code that encodes the mode (C to 100, T to 300, Z to 200).
				if(dialog.isClick){
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, PowerBookActivity.class);
					if(powerType.equals("C")){
						LoginActivity.this.startActivityForResult(intent,100);
					}
					if(powerType.equals("T")){//登录页
						LoginActivity.this.startActivityForResult(intent,300);
					}
					else if(powerType.equals("Z")){//登录时
						LoginActivity.this.startActivityForResult(intent,200);
					}
				}
			}
		});
		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the policy page with result code 200 reopens the dialog in the mode given
		// by the request code, so the user still has to agree or decline.
		if(requestCode==100&&resultCode==200){
			ShowPower("C");
	    }
		if(requestCode==300&&resultCode==200){
			ShowPower("T");
		}
		else if(requestCode==200&&resultCode==200){
			ShowPower("Z");
		}
	}

	/**
	 * 添加信任设备
	 */
	private void addAuthDevice(final String usercode, final String identifyCode, String code) {
		String requestid;
		if(isShow){
			load = DialogUtils.createLoadingDialog(context);
		}
		requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.itemid = "";
		paras.itemvalue = userId;
		paras.itemparas = deviceID;
		paras.itemkey = Build.MODEL;
		paras.code = code;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/sys/addconfrim";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						editorDevice.putString("deviceid", deviceID);
						editorDevice.commit();
						commitSkip();
					} else {
						// Unlike the device check, failures here show the server's error text and
						// keep the form open for another try.
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, obj.get("error").toString(), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(LoginActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
				Toast.makeText(LoginActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Countdown for the SMS button: each tick disables it and shows whole seconds left, and
	 * finishing re-enables it and marks the code expired.
	 */
	public class TimerCount extends CountDownTimer {
		/**
		 * 参数 // 总时间 // 计时的时间间隔
		 */
		public TimerCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() { // 计时完毕时触发
			tvSendMsg.setEnabled(true);
			tvSendMsg.setText("获取验证码");
			isXiao = true;
		}

		@Override
		public void onTick(long millisUntilFinished) { // 计时过程显示
			tvSendMsg.setEnabled(false);
			// Integer division rounds down, so 59,400 ms left shows 59s.
			tvSendMsg.setText(millisUntilFinished / 1000 + "s后重新发送");

		}
	}

	/**
	 * 发送短信验证码
	 */
	private void sendShortMsg(String phoneNum) {
		String requestid;
		requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetMessageParasModel paras = new NetMessageParasModel();
		paras.requestid = requestid;
		paras.phone = userCode;
		String encode = request.sendMessageParams(paras);
		String url = AppConfig.testURL + "/message/code";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					JSONObject obj = new JSONObject(result);
					// A successful send needs no action, since the countdown was already started
					// by the caller.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {

					} else {
						if (obj.get("errorcode").toString().equals("emptyError")) {
							Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(LoginActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				Toast.makeText(LoginActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from touching views of a destroyed
		// activity.
		if (count != null) {
			count.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Writes the login values staged by confirmUserInfo and hands off to LoadingActivity; it is
	 * reached only through an accepted or newly registered device.
	 */
	public void commitSkip() {
		editor.commit();
		Intent intent = new Intent(this, LoadingActivity.class);
		startActivity(intent);
		finish();

	}

	/**
	 * 失去焦点
	 */
	private void lostAllFocus(){
		etAccount.setIcon(false);
		etPassWord.setIcon(false);
		etCaptcha.setIcon(false);
		line_01.setBackgroundResource(R.color.line_black);
		line_02.setBackgroundResource(R.color.line_black);
		line_03.setBackgroundResource(R.color.line_black);
		img_phone.setImageResource(R.drawable.phone_01);
		img_pass.setImageResource(R.drawable.lock_01);
		img_code.setImageResource(R.drawable.code_01);
	}

	/**
	 * 获取权限
	 */
	private void initPermission() {
		// Runtime permission requests exist only from API 23, so older versions return here.
		int mTargetVersion = Build.VERSION.SDK_INT;
		if (mTargetVersion >= Build.VERSION_CODES.M) {

		} else {
			// 6.0以下无需动态申请
			return;
		}
		String[] permissions = {
				android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.ACCESS_WIFI_STATE,
				android.Manifest.permission.CHANGE_WIFI_STATE
		};
		ArrayList<String> toApplyList = new ArrayList<String>();

		// Only permissions not yet granted are requested, so the system prompt appears only when
		// something is missing.
		for (String perm : permissions) {
			int state = ContextCompat.checkSelfPermission(this, perm);
			if (state != PackageManager.PERMISSION_GRANTED) {
				toApplyList.add(perm);

			}
		}
		String tmpList[] = new String[toApplyList.size()];
		if (!toApplyList.isEmpty()) {
			// Request code 123 identifies this batch in the system's permission result.
			ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
		}


	}

}
