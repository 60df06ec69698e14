/*
 * Drives one screen that serves three flows, chosen by the TYPE intent extra: resetting a
 * forgotten password, changing the password, or replacing the account's phone number. The user
 * first asks for an SMS code. That runs a /user/check request, then /message/code, and starts a
 * 60-second TimerCount that locks the code button; when the countdown ends, isXiao marks the code
 * as expired. Submitting checks the fields locally, then posts either /user/setpwd or /user/change
 * with the code, the account from userCode and a verify_no that is read from preferences or fixed
 * for the reset flow. A successful submit clears the stored user info and returns to
 * LoginActivity.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetMessageParasModel;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipCEditText;
import com.wc.wisecreatehomeautomation.view.ClipDialog;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

/**
 * 
 * 忘记密码
 * 
 */
public class ForgetPasswordActivity extends Activity {
	private Context context;
	/**
	 * userCode is the account phone the SMS code is requested for. It is loaded from preferences
	 * and overwritten by the trimmed account field on each code request, and submit rejects an
	 * account field that no longer matches it.
	 */
	private String userCode, userId, verify_no;
	private TimerCount time;
	private TextView tv_code, tv_commit, tv_title, tv_pass01, tv_pass02;
	private ClipCEditText et_user, et_code, et_code01, et_code02;
	/**
	 * New phone number read from et_code01 on the phone-change page; changePhone sends it as
	 * itemvalue.
	 */
	private String phone = "";
	/**
	 * pageType is "1" for forgot password, "2" for change password and "3" for change phone, set
	 * once in initData from the TYPE extra.
	 */
	private String pageType, groupCode, roleCode;
	private RelativeLayout rl_code1, rl_code2;
	private ImageView img_back;
	protected Dialog progressDialog;
	/**
	 * Set true when the countdown finishes and back to false on each code request; while it is
	 * true, submit refuses the entered code as expired.
	 */
	private Boolean isXiao = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 4.4 以上版本设置半透明状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_forget_pass);
		AppConfig.isWake = false;
		context = this;
		// initview must run before initData, because initData writes into the views that initview
		// looks up.
		initview();
		initData();
		
	}

	private void initview() {
		MyOnclickListener mOnclick = new MyOnclickListener();
		tv_title = (TextView) findViewById(R.id.title);
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(mOnclick);
		et_user = (ClipCEditText) findViewById(R.id.et_user);
		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_code.setOnClickListener(mOnclick);
		et_code = (ClipCEditText) findViewById(R.id.et_code);
		// Verification codes are capped at four characters; submit upper-cases whatever was typed.
		et_code.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(4)});
		et_code01 = (ClipCEditText) findViewById(R.id.et_code01);
		et_code01.setEditTextInputSpace(et_code01);
		et_code02 = (ClipCEditText) findViewById(R.id.et_code02);
		et_code02.setEditTextInputSpace(et_code02);
		tv_pass01 = (TextView) findViewById(R.id.tv_pass01);
		tv_pass02 = (TextView) findViewById(R.id.tv_pass02);
		tv_commit = (TextView) findViewById(R.id.tv_commit);
		tv_commit.setOnClickListener(mOnclick);
		rl_code1 = (RelativeLayout) findViewById(R.id.rl_code1);
		rl_code2 = (RelativeLayout) findViewById(R.id.rl_code2);
		// Both touch listeners only swap the pressed look: pressColor on down, the normal drawable
		// on up. They return false, so the click listener still receives the tap.
		tv_code.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tv_code.setBackgroundColor(getResources().getColor(
							R.color.pressColor));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tv_code.setBackgroundResource(R.drawable.yan);
				}
				return false;
			}
		});
		tv_commit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tv_commit.setBackgroundColor(getResources().getColor(
							R.color.pressColor));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tv_commit.setBackgroundResource(R.drawable.login);
				}
				return false;
			}
		});
	}

	/**
	 * Reads the stored account and picks the page mode from the TYPE extra. "C" locks the account
	 * field to the stored user code, "F" leaves it editable with an 11-character limit, and "P"
	 * also locks it while turning the two password fields into new-phone fields.
	 */
	private void initData() {
		SharedPreferences sp = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		verify_no = sp.getString("verify_no", "");
		String Type = getIntent().getStringExtra("TYPE");
		if (Type.equals("C")) {
			tv_title.setText("修改密码");
			pageType="2";
			et_user.setText(userCode);
			et_user.setEnabled(false);
		} else if (Type.equals("F")) {
			tv_title.setText("忘记密码");
			et_user.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(11)});
			pageType="1";
			// The reset flow sends this fixed verify_no in checkUser and Commit instead of the
			// stored one.
			verify_no = "USER_REGISTOR";
		} else if (Type.equals("P")) {
			tv_title.setText("更换手机号");
			pageType="3";
			et_user.setText(userCode);
			et_user.setEnabled(false);
			tv_pass01.setText("新手机号");
			et_code01.setHint("请输入新的手机号");
			et_code01.setInputType(InputType.TYPE_CLASS_PHONE);
			et_code01.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(11)});
			tv_pass02.setText("确认号码");
			et_code02.setHint("请再次输入新的手机号");
			et_code02.setInputType(InputType.TYPE_CLASS_PHONE);
			et_code02.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(11)});
		}
	}

	/**
	 * Called at the start of both the code click and the submit click, calling setIcon(false) on
	 * every input.
	 */
	private void lostAllFocus() {
		et_user.setIcon(false);
		et_code.setIcon(false);
		et_code01.setIcon(false);
		et_code02.setIcon(false);
	}
	
	/**
	 * Debounce stamp: any click less than 500 ms after the previous one is dropped, and the
	 * dropped click also refreshes the stamp. Taps at 0, 300 and 700 ms run only the first,
	 * because 700 − 300 = 400 is still under 500.
	 */
	private long exitTime=0;
	private class MyOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis()-exitTime<500)
            {
            	exitTime = System.currentTimeMillis();
                return;
            }
            exitTime = System.currentTimeMillis();
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.tv_code:
				lostAllFocus();
				if (!public_function.isPhoneNum(et_user.getText().toString()
						.trim())) {
					Toast.makeText(ForgetPasswordActivity.this, "请输入有效的手机号", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// Only a number that passes isPhoneNum becomes the new userCode; isXiao is reset
				// so the fresh code counts as valid.
				userCode = et_user.getText().toString().trim();
				isXiao=false;
				if(pageType.equals("2")||pageType.equals("3")||pageType.equals("1")){
					checkUser();
				}else{
					SendMessage();
				}
				break;
			case R.id.tv_commit:
				lostAllFocus();
				String strCode = et_code.getText().toString().toUpperCase();
				// With no remembered account, pages 1 and 3 only need a non-empty account field
				// here, and the match check below then catches a code that was never requested.
				// Page 2 instead asks the user to fetch a code first.
				if (TextUtils.isEmpty(userCode)) {
					if (pageType.equals("1")||pageType.equals("3")) {
						if (TextUtils.isEmpty(et_user.getText().toString())) {
							Toast.makeText(ForgetPasswordActivity.this, "手机号为空", Toast.LENGTH_SHORT)
									.show();
							break;
						}
					}else{
						Toast.makeText(ForgetPasswordActivity.this, "请获取验证码", Toast.LENGTH_SHORT)
						.show();
						break;
					}

				}
				// The account field must still equal the number the code was sent to; requesting a
				// code for one number and then editing the field blocks the submit.
				if (!et_user.getText().toString().trim().equals(userCode)) {
					Toast.makeText(ForgetPasswordActivity.this,
							"账号已修改，请重新获取验证码", Toast.LENGTH_SHORT).show();
					break;
				}
				if (TextUtils.isEmpty(strCode)) {
					Toast.makeText(ForgetPasswordActivity.this, "请获取验证码", Toast.LENGTH_SHORT)
					.show();
					break;
				}
				if(isXiao){
					Toast.makeText(ForgetPasswordActivity.this, "验证码失效,请重新获取验证码", Toast.LENGTH_SHORT)
					.show();
					break;
				}
				// Phone-change page: the new number must be valid, typed twice identically and
				// different from the current account before changePhone runs.
				if(pageType=="3"){
					phone = et_code01.getText().toString().trim();
					if(!public_function.isPhoneNum(phone)){
						Toast.makeText(ForgetPasswordActivity.this, "请输入正确的新手机号", Toast.LENGTH_SHORT)
						.show();
						break;
					}
					String strphone = et_code02.getText().toString().trim();
					if (!phone.equals(strphone)) {
						Toast.makeText(ForgetPasswordActivity.this, "新手机号不一致，请重新输入",
								Toast.LENGTH_SHORT).show();
						break;
					}
					if(userCode.equals(phone)){
						Toast.makeText(ForgetPasswordActivity.this, "更换的手机号必须与原手机号不同",
								Toast.LENGTH_SHORT).show();
						break;
					}
					changePhone(strCode);
				}else{
					// Password pages: the confirmation must be non-empty and equal the first
					// entry, and the password must then be at least six characters. For example, a
					// matching "12345" is rejected for length.
					String strCode01 = et_code01.getText().toString();
					String strCode02 = et_code02.getText().toString();
					if (TextUtils.isEmpty(strCode02) || !strCode02.equals(strCode01)) {
						Toast.makeText(ForgetPasswordActivity.this, "密码不一致，请重新输入",
								Toast.LENGTH_SHORT).show();
						break;
					}
					if (strCode01.length() < 6) {
						Toast.makeText(ForgetPasswordActivity.this, "密码长度少于6位",
								Toast.LENGTH_SHORT).show();
						break;
					}
					Commit(strCode01, strCode);
				}
				break;
			}
		}
	}

	/**
	 * Posts the account number as phone, with a fresh random requestid, to /message/code, and
	 * shows no loading dialog. On OK it restarts the 60-second countdown; otherwise it shows a
	 * network-error or generic failure toast. A parse failure or a missing key falls into the
	 * catch and shows the generic failure.
	 */
	private void SendMessage() {
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetMessageParasModel paras = new NetMessageParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.phone = userCode;
		String encode = request.sendMessageParams(paras);
		String url = AppConfig.testURL + "/message/code";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						// The countdown that checkUser started gives way to this one.
						if (time != null) {
							time.cancel();
						}
						time = new TimerCount(60000, 1000);
						time.start();
					} else {
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(ForgetPasswordActivity.this, "网络异常",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ForgetPasswordActivity.this, "操作失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ForgetPasswordActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				Toast.makeText(ForgetPasswordActivity.this, "服务器连接失败，请先检查网络",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Asks /user/check whether userCode exists under the current verify_no, behind a loading
	 * dialog that is closed in both callbacks. On OK it fires SendMessage and starts the countdown
	 * at once, so the code button is locked while the SMS request is still pending. Any other
	 * result reports either a network error or a missing account.
	 */
	private void checkUser() {
		final Dialog load=DialogUtils.createLoadingDialog(context);
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		paras.itemid = userCode;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/user/check";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						SendMessage();
						time = new TimerCount(60000, 1000);
						time.start();
					} else {
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(ForgetPasswordActivity.this, "网络异常",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ForgetPasswordActivity.this, "账号不存在",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ForgetPasswordActivity.this, "检查账号是否存在的操作失败", Toast.LENGTH_SHORT)
							.show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
				Toast.makeText(ForgetPasswordActivity.this, "服务器连接失败，请先检查网络",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Submits the new password as itemvalue, together with the code and account, to /user/setpwd.
	 * OK leads to Exit. A netError code shows a network toast, any other error shows the server's
	 * error text, and a missing key lands in the catch.
	 */
	private void Commit(String pass, String code) {
		final Dialog load=DialogUtils.createLoadingDialog(context);
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		paras.itemid = userCode;
		paras.itemvalue = pass;
		paras.code = code;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/user/setpwd";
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
							Toast.makeText(ForgetPasswordActivity.this, "网络异常",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ForgetPasswordActivity.this, obj.get("error").toString(),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ForgetPasswordActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
				Toast.makeText(ForgetPasswordActivity.this, "服务断开，请先检查网络",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same request shape as Commit, posted to /user/change with the new phone as itemvalue.
	 * Besides netError, a dataError result shows the server's error text upper-cased; other error
	 * codes get a generic failure toast.
	 */
	private void changePhone(String code) {
		final Dialog load=DialogUtils.createLoadingDialog(context);
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		paras.itemid = userCode;
		paras.itemvalue = phone;
		paras.code = code;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/user/change";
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
							Toast.makeText(ForgetPasswordActivity.this, "网络异常",
									Toast.LENGTH_SHORT).show();
						} else if (obj.get("errorcode").toString()
								.equals("dataError")) {
							Toast.makeText(ForgetPasswordActivity.this,
									obj.get("error").toString().toUpperCase(), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(ForgetPasswordActivity.this, "操作失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(ForgetPasswordActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
				Toast.makeText(ForgetPasswordActivity.this, "服务器连接失败，请先检查网络",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 验证码计时器
	 */
	public class TimerCount extends CountDownTimer {
		public TimerCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick keeps the button disabled and shows the whole seconds left; for example,
			// 59999 ms is shown as 59s under integer division.
			tv_code.setEnabled(false);
			tv_code.setText(millisUntilFinished / 1000+"s");
		}

		@Override
		public void onFinish() {
			// At the end the button is re-enabled and isXiao marks the code as expired, so submit
			// refuses it until a new code is requested.
			tv_code.setEnabled(true);
			tv_code.setText("获取验证码");
			isXiao=true;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from writing to tv_code once the activity is being
		// destroyed.
		if (time != null) {
			time.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Shows a success dialog. Confirming clears every userInfo preference, including the stored
	 * account, id and verify_no, finishes this screen, calls the application's exit and then
	 * starts LoginActivity. A non-positive button result does nothing.
	 */
	private void Exit() {
		final ClipDialog dialog = new ClipDialog(context,
				"操作成功", "即将返回登录界面","确定", "",
				new ClipDialog.OnDialogButtonClickListener() {
					@Override
					public void onDialogButtonClick(boolean isPositive) {
						if (isPositive) {
							SharedPreferences sp = getSharedPreferences(
									"userInfo", MODE_PRIVATE);
							sp.edit().clear().commit();
							finish();
							MyApplication.getApplication().exit();
							Intent intent = new Intent();
							intent.setClass(ForgetPasswordActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}
					}
				});
		dialog.show();
	}

	/**
	 * Both progress helpers do nothing while progressDialog is null.
	 */
	public void showProgress() {
		if (progressDialog != null)
			progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
