/*
 * Main screen of the home automation app: it hosts four tab fragments switched by a bottom radio
 * group, loads the stored login data, registers a push alias and can show a door alarm dialog from
 * push extras. Unless the stored inner flag is set, it also checks the server for a newer app
 * version and starts wake-word listening. A detected wake word opens a listening overlay and
 * starts speech recognition. The final text is sent 1.5 seconds later by sendNLC as a JSON frame
 * over the shared NettyClient, and a "speech" listener turns the reply into a toast. A one-second
 * handler countdown hides the overlay if no result arrives first, and onDestroy releases the
 * speech objects and closes the socket.
 */
package com.wc.wisecreatehomeautomation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.listener.IRecogListener;
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener;
import com.baidu.aip.asrwakeup3.core.util.MyLogger;
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.IWakeupListener;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.CheckVersion;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.LoginServer;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.fragment.FourthSetFragment;
import com.wc.wisecreatehomeautomation.fragment.FristRoomFragment;
import com.wc.wisecreatehomeautomation.fragment.SecondDeviceFragment;
import com.wc.wisecreatehomeautomation.fragment.ThridSceneFragment;
import com.wc.wisecreatehomeautomation.utils.VersionUtils;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.GifView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getAreaListCallback lets the room fragment make this activity drop the cached tabs; IStatus
 * supplies STATUS_NONE and the WHAT_MESSAGE_* codes that handleMsg switches on.
 */
public class MainActivity extends FragmentActivity implements FristRoomFragment.getAreaListCallback, IStatus {
	private Context context;
	private NetRequest request;
	
	private RadioGroup rgBottomPanel;
	private RelativeLayout rl_main,rl_main_fragmengt;
	private String passWord, userCode,groupCode,code, deviceID,roleCode;

	protected MyRecognizer myRecognizer;//语音识别类
	protected MyWakeup myWakeup;//唤醒类

	protected RelativeLayout rl_wake;//唤醒布局
	protected ImageView  img_wake,img_colse;//动画图标;关闭按钮
	protected TextView tv_name,tv_wake;//提示文本，识别文本

	private FristRoomFragment roomsFragment;//第一Fragment->房间
	private SecondDeviceFragment devicesFragment;//第二Fragment->设备
	private ThridSceneFragment scenesFragment;//第三Fragment->场景
	private ImageView img_voice;// 语音识别图标
	/**
	 * initview fills slots 0 to 3, one per tab, and the checked-change listener only reads those
	 * four.
	 */
	private RadioButton[] radiobuttons = new RadioButton[5];
	/**
	 * The list index is the tab index: the listener, defaultFragment and onGetAreaListCallback all
	 * look fragments up by the same 0 to 3 position that initFragment adds them in.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Loaded from preferences in initData; when true, onCreate skips the version check and
	 * wake-up, and the voice button only shows a toast.
	 */
	private Boolean inner = false;//是否为内网模式
	private int status = STATUS_NONE;
	/**
	 * Both start at 0, which matches defaultFragment showing fragments.get(0), so the first tab
	 * switch hides the right fragment.
	 */
	private int currentButtonIndex, clickbuttonIndex;
	/**
	 * First entry of the version response, kept so the storage permission callback (code 123) can
	 * run the update check again after the user grants access.
	 */
	private JSONObject json = null;
	/**
	 * True while no listening session is active; handleMsg ignores status, error and result
	 * messages until startRecong sets it false, and the result timer sets it true again.
	 */
	private Boolean isHide = true;
	private String deviceid = "";
	protected Handler handler;//识别的回调监听
	/**
	 * With 0 the audio.mills parameter is left out; for example 1500 would make the recognizer
	 * start from audio recorded 1.5 seconds before the call.
	 */
	private int backTrackInMs = 0; //识别时将前几秒录音传递给识别过程
	protected boolean enableOffline;

	/**
	 * When true, the countdown stops rescheduling itself and the overlay is no longer hidden by
	 * the timer.
	 */
	private Boolean isCan = false;//语音状态定时
	Animation mAnimation = null;
	/**
	 * Reset to 5 by startRecong before each countdown.
	 */
	private int outtime = 5;//倒计时秒数

	/**
	 * 定时延时判断界面是否关闭
	 */
	final Handler handlerLong = new Handler() {
		// Countdown step: each message decrements outtime and posts the next one a second later.
		// Trace from startRecong: 5 becomes 4, 3, 2, 1, 0 and then -1 on the sixth tick, which
		// hides the overlay about six seconds after listening started.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				outtime-=1;
				if(outtime<0)
				{
					rl_wake.setVisibility(View.INVISIBLE);
					rl_wake.refreshDrawableState();
				}
				else
				{
					if(!isCan)
					{
						Message mModeLong = handlerLong.obtainMessage(1);
						handlerLong.sendMessageDelayed(mModeLong, 1000);
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The translucent status flag is set on the window before super.onCreate and
	    // setContentView, so the layout is drawn under the status bar from the start.
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	        Window window=getWindow(); 
	        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    }
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_main);
		 context = this;
		initview();
		setBottomMenu();
		initData();
		initFragment();
		// initview must also run before wakeUp, because start() writes to tv_wake and tv_name, and
		// initData must run before the inner check below.
		defaultFragment(); // 这个方法必须在initFragment后调用

		if(!inner)
		{
			check();
			wakeUp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initview() {
		rl_main =(RelativeLayout) findViewById(R.id.rl_main);
		rl_main.setVisibility(View.VISIBLE);

		rl_main_fragmengt = (RelativeLayout) findViewById(R.id.rl_main_fragmengt);

		// 加载底部RadioGroup菜单设置点击事件
		rgBottomPanel = (RadioGroup) findViewById(R.id.rg_bottom_panel);
		radiobuttons[0] = (RadioButton) findViewById(R.id.rb_room);
		radiobuttons[1] = (RadioButton) findViewById(R.id.rb_devices);
		radiobuttons[2] = (RadioButton) findViewById(R.id.rb_scenery);
		radiobuttons[3] = (RadioButton) findViewById(R.id.rb_set);
		// The listener field is set by its initializer when the object is built, which is before
		// onCreate, so it is not null here even though it is declared further down.
		rgBottomPanel.setOnCheckedChangeListener(listener);
		img_voice = (ImageView) findViewById(R.id.img_voice);
		img_voice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(inner)
				{
					Toast.makeText(MainActivity.this, "离线模式不支持此功能", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// With "R", initPermission asks for RECORD_AUDIO when it is missing, or starts
					// recognition at once when it is already granted.
					initPermission("R");
				}
			}
		});

		rl_wake = (RelativeLayout)findViewById(R.id.rl_wake);
		rl_wake.setVisibility(View.INVISIBLE);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_wake = (TextView)findViewById(R.id.tv_wake);//录音提示文本
		img_wake = (ImageView) findViewById(R.id.img_wake);
		mAnimation = AnimationUtils.loadAnimation(this, R.anim.balloonscale);
		img_wake.setAnimation(mAnimation);//设置动画
		mAnimation.start();
		
		GifView mgGifView = (GifView)findViewById(R.id.img_load);
		mgGifView.setMovieResource(R.drawable.wake_background);
		img_colse =(ImageView)findViewById(R.id.img_colse);
		// Closing only hides the overlay; the recognizer session and isHide are left as they are.
		img_colse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_wake.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * 唤醒功能初始化
	 */
	private void wakeUp() {
		// One handler receives messages from the wake-up listener, the recognition listener and
		// MyLogger, and hands each of them to handleMsg. Exceptions here and inside handleMsg are
		// swallowed, so if construction fails, myWakeup or myRecognizer can stay null and
		// onDestroy checks for that.
		try {
			handler = new Handler() {
				/*
				 * @param msg 接收所有唤醒状态
				 */
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {
						handleMsg(msg);
					} catch (Exception e) {
					}
				}

			};
			MyLogger.setHandler(handler);
			IWakeupListener listener = new RecogWakeupListener(handler);
			myWakeup = new MyWakeup(this, listener);

			IRecogListener recogListener = new MessageStatusRecogListener(handler);
			myRecognizer = new MyRecognizer(this, recogListener);

			myWakeup.setEventListener(listener); //或者主类持有wakeup对象 更新监听

			// Starts keyword listening with the wake-up model file from the assets.
			start();

		} catch (Exception e) {
		}

	}

	/**
	 * 唤醒功能回调
	 * @param msg
	 */
	protected void handleMsg(Message msg) {
		// While AppConfig.isWake is false, every wake and recognition message is dropped. A
		// message whose obj is null throws on toString below, and the catch in the handler
		// swallows it.
		if(!AppConfig.isWake){
			return;
		}
		if (msg == null) {
			return;
		}

		// The match is on the message text, whatever its what code is. startRecong sets isHide to
		// false, so the same message then also goes through the status, error and result checks
		// below.
		if (msg.obj.toString().contains("唤醒成功")){

			startRecong();

		}

		if (isHide) {
			return;
		}

		// A status or an error only updates the prompt text, and an error also plays the error
		// sound. Only a result carries a final text to send.
		if (msg.what == WHAT_MESSAGE_STATUS) {
			tv_wake.setText(msg.obj.toString());
		} else if (msg.what == WHAT_MESSAGE_ERROR) {
			tv_wake.setText(msg.obj.toString());
			VoiceUtils util = new VoiceUtils();
			util.LoadVocie("mp3/wake_error.mp3", 300);
		} else if(msg.what == WHAT_MESSAGE_RESULT){

			//之前显示的数据
			tv_wake.setText(msg.obj.toString());

			//识别结果
			final String data = msg.obj.toString();

			//延迟1.5秒执行
			final Timer timer = new Timer();
			// The Timer thread is not the UI thread, so view changes and sendNLC go through
			// runOnUiThread. Each result message creates a new Timer, which ends after its one task.
			timer.schedule(new TimerTask() {
				public void run() {
					// Cancelling inside the task ends this Timer's background thread after its
					// single run.
					timer.cancel();
					//1.5秒后.执行操作
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//更改任务界面
							rl_wake.setVisibility(View.INVISIBLE);
							tv_wake.setText("");
							tv_name.setText("");
							rl_wake.refreshDrawableState();
							isHide = true;

							//播放声音
							VoiceUtils util = new VoiceUtils();
							util.LoadVocie("mp3/wake_end.mp3", 350);

							//发送识别的数据
							sendNLC(data);
						}
					});
				}
			}, 1500);
		}
	}

	/**
	 * Opens the overlay, plays the start sound, restarts the countdown and starts a recognizer
	 * session with voice activity detection.
	 */
	private void startRecong(){

		isHide=false;

		tv_name.setText("小睿正在聆听...");

		VoiceUtils util = new VoiceUtils();
		util.LoadVocie("mp3/wake_start.mp3", 300);

		tv_wake.setText("");
		rl_wake.setVisibility(View.VISIBLE);
		outtime = 5;
		// Removing pending ticks first keeps only one countdown chain running when the wake word
		// is heard again during a session.
		handlerLong.removeMessages(1);
		handlerLong.sendEmptyMessageDelayed(1, 1000);

		rl_wake.refreshDrawableState();
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("accept-audio-volume", false);//boolean
		params.put("vad", "dnn");
		params.put("vad.endpoint-timeout", 1500);
		params.put("pid", 1536); // 中文输入法模型，有逗号

		if (backTrackInMs > 0) { // 唤醒词说完后，直接接着输入语音，backTrackInMs 大于0有效
			params.put("audio.mills", System.currentTimeMillis()
					- backTrackInMs);
		}
		if (myRecognizer!=null) {
			// Cancelling first drops any session still running, so the new start does not overlap
			// an old one.
			myRecognizer.cancel();
			myRecognizer.start(params);
		}
	}

	/**
	 * 开始唤醒监听
	 */
	private void start() {

		tv_wake.setText("");
		tv_name.setText("");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kws-file","assets:///WakeUp.bin");

		myWakeup.start(params);
	}

	/**
	 * 唤醒功能反初始化
	 */
	protected void stop() {

		// Needs both objects to exist, which is only the case after wakeUp ran without an
		// exception.
		myWakeup.stop();
		myRecognizer.stop();
	}

	/**
	 * "W" asks for external storage read and write; any other type asks for RECORD_AUDIO. The
	 * request codes 123 and 125 pick the branch in onRequestPermissionsResult.
	 */
	private void initPermission(String type) {
		String permissions[];
		if (type=="W") {
			permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}else{
			permissions = new String[] {Manifest.permission.RECORD_AUDIO};
		}
		ArrayList<String> toApplyList = new ArrayList<String>();

		for (String perm : permissions) {
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
				toApplyList.add(perm);
				// 进入到这里代表没有权限.
			}
		}
		String tmpList[] = new String[toApplyList.size()];
		// When nothing is missing, only "R" acts by starting recognition; for "W" nothing happens
		// and no update check is run here.
		if (!toApplyList.isEmpty()) {
			if (type=="W") {
				ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
			}else if (type=="R") {
				ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 125);
			}
		} else if (type=="R") {
			startRecong();
		}

	}


	/**
	 * 处理权限回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the first grant result is checked, so for the two storage permissions the outcome
		// follows READ_EXTERNAL_STORAGE.
		if (grantResults == null) {
			return;
		}
		if (requestCode == 123) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// json is set by check() before it asks for storage, so the update runs with the
				// same URL and AUTOUPDATE values that the probe failed on.
				if (json != null) {
					try {

						// 获取下载路径
						String down_url = json.getString("URL");
						// 获取更新状态
						String autoupdate = json.getString("AUTOUPDATE");
						// 传递下载路径做更新
						CheckVersion checkVersion = new CheckVersion(context, down_url, autoupdate);
						checkVersion.checkUpdate();

					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}
			}
			else
			{
				Permissions("读写访问权限缺失，请设置后重启APP");
			}
		}
		else if(requestCode == 125){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRecong();
			}
			else
			{
				Permissions("录音访问权限缺失");
			}
		}
	}

	/**
	 * 发送语音信息
	 *
	 * @param command
	 */
	public void sendNLC(String command) {

		//决定是数据加密方式
		String model = public_function.readStr(MainActivity.this, "model.txt");

		String result_encode = "";
		JSONObject parentJson = new JSONObject();
		// A new order number is made on every call, so each voice command carries its own id.
		String no = public_function.genOrderNum();// 指令编号,每个指令都要改变

		try {

			parentJson.put("t", "logic");// 类型 必要有的
			parentJson.put("logictype", "asrcontrol");// 指令类型

			JSONObject json = new JSONObject();
			json.put("no", no);// 唯一标识
			json.put("command", command);// 语音指令

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(json);

			parentJson.put("data", jsonArray);

			if ("AES".equals(model)) {
				String aesKey = public_function.readStr(MainActivity.this, "key.txt");
				String reulst_data = parentJson.toString();

				result_encode = public_function.aesEncrypt(reulst_data, aesKey);

			} else {
				result_encode = parentJson.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// These two bytes are passed to encodeFrame as the frame header.
		byte head1 = (byte) 0x55;
		byte head2 = (byte) 0x79;
		/**
		 * 接下来发送控制指令,然后就什么都不用管了,只需要监听关于状态的返回值就可以
		 */
		final NettyClient client = NettyClient.getInstance();

		// 这是一直在监听的,也就是说当有数据有后台写入到APP的时候这个方法就会被执行,你可以在这里判断是否是想要的东西
		listenDeviceState(client);

		byte[] bindeviceDate = client.encodeFrame(result_encode, head1, head2);
		client.sendMessage(1, bindeviceDate, 100);
	}

	/**
	 * 监听设备的状态的回调函数
	 *
	 * @param client
	 */
	public void listenDeviceState(final NettyClient client) {
		// Only replies with type "logic" and logictype "asrcontrol" are handled; data[0].result
		// equal to "success" gives a success toast, and any other value gives a failure toast.
		// Missing keys throw out of onDataReceive to the client.
		client.addDataReceiveListener("speech", new INettyClient.OnDataReceiveListener() {

			@Override
			public void onDataReceive(String msgType, JSONObject json) throws Exception {

				if ("logic".equals(msgType)) {

					if ("asrcontrol".equals(json.getString("logictype"))) {
						JSONArray dataArray = json.getJSONArray("data");
						JSONObject dataJson = dataArray.getJSONObject(0);
						String command = dataJson.getString("result");
						if ("success".equals(command)) {
							Toast toast = Toast.makeText(MainActivity.this, "控制成功", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							Toast toast = Toast.makeText(MainActivity.this, "控制失败", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}

					}
				}
			}
		});

	}

	/**
	 * Adds the four tabs in index order; only construction happens here, and fragments are
	 * attached to the container later.
	 */
	public void initFragment() {
		fragments.add(new FristRoomFragment());
		fragments.add(new SecondDeviceFragment());
		fragments.add(new ThridSceneFragment());
		fragments.add(new FourthSetFragment());
	}

	public void defaultFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Only the first tab is attached at start; the others are added the first time their
		// button is checked.
		fragmentTransaction.add(R.id.rl_main_fragmengt, fragments.get(0));
		fragmentTransaction.show(fragments.get(0));
		fragmentTransaction.commit();
	}

	/**
	 * Reads the login values from the "userInfo" preferences, with "" and false as defaults when
	 * nothing is stored, and sets the push alias for this user.
	 */
	public void initData() {
		context = this;
		SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
		passWord = userInfo.getString("pwd", "");
		userCode = userInfo.getString("user_code", "");
		groupCode = userInfo.getString("group_code", "");
		code = userInfo.getString("verify_no", "");
		inner = userInfo.getBoolean("inner",false);

		request = NetRequest.getInstance();

		SharedPreferences deviceInfo = getSharedPreferences("deviceInfo", MODE_PRIVATE);
		deviceid =  deviceInfo.getString("deviceid", "");
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// Hyphens in the user id are replaced before it is used as the alias, for example "ab-12"
		// becomes "ab_12".
		String alias =  userInfo.getString("user_id", "").replace("-", "_");
		JPushInterface.setAlias(this, alias, new TagAliasCallback() {

			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				Log.d("TAG", "set alias is" + code);
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = getIntent().getExtras();
			if (!(bundle == null)) {
				String pushTitle = bundle.getString("pushtitle");
				String pushMessage = bundle.getString("pushmessage");
				String type = bundle.getString("pushtype");
				// A push of type "door_alarm" opened from the notification shows its title and
				// message in a dialog; other push types show nothing here.
				if ("door_alarm".equals(type)) {
					Show(context, pushTitle, pushMessage);
				}
			}
		}
	}

	private void Show(Context context, String pushTitle, String pushMessage) {
		// One-button notice; the button callback does no work of its own.
		ClipDialog clipDialog = new ClipDialog(context, pushTitle, pushMessage, "知道了", "",
				new ClipDialog.OnDialogButtonClickListener() {

					@Override
					public void onDialogButtonClick(boolean isPositive) {
					}
				});
		clipDialog.show();
	}

	public void setBottomMenu() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Colours the checked tab blue and the rest grey. A checkedId not listed leaves
			// clickbuttonIndex unchanged, so no fragment transaction follows.
			switch (checkedId) {
			case R.id.rb_room:
				clickbuttonIndex = 0;
				radiobuttons[0].setTextColor(getResources().getColor(R.color.blue));
				radiobuttons[1].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[2].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[3].setTextColor(getResources().getColor(R.color.font_gery));
				break;
			case R.id.rb_devices:
				clickbuttonIndex = 1;
				radiobuttons[0].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[1].setTextColor(getResources().getColor(R.color.blue));
				radiobuttons[2].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[3].setTextColor(getResources().getColor(R.color.font_gery));
				break;
			case R.id.rb_scenery:
				clickbuttonIndex = 2;
				radiobuttons[0].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[1].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[2].setTextColor(getResources().getColor(R.color.blue));
				radiobuttons[3].setTextColor(getResources().getColor(R.color.font_gery));
				break;
			case R.id.rb_set:
				clickbuttonIndex = 3;
				radiobuttons[0].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[1].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[2].setTextColor(getResources().getColor(R.color.font_gery));
				radiobuttons[3].setTextColor(getResources().getColor(R.color.blue));
				break;

			}

			// Example, from tab 0 to tab 2: fragments 0 is hidden, fragments 2 is added the first
			// time it is shown, and then shown. Hiding instead of replacing keeps each fragment's
			// state between switches.
			if (clickbuttonIndex != currentButtonIndex) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.hide(fragments.get(currentButtonIndex));

				Fragment nextfragment = fragments.get(clickbuttonIndex);

				if (!nextfragment.isAdded()) {
					transaction.add(R.id.rl_main_fragmengt, nextfragment);
				}
				transaction.show(nextfragment);
				transaction.commit();
			}
			currentButtonIndex = clickbuttonIndex;
		}
	};

	/**
	 * Posts the installed version code to a channel-specific endpoint: channels "Y" and "H" use
	 * /sys/yingversion with a fixed store name as itemid, and any other channel uses
	 * /sys/androidversion with the project name.
	 */
	public void check() {
		String requestid = UUID.randomUUID().toString();
		final NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.itemvalue = VersionUtils.getVersionCode(this);
		String REQUEST_URL = "";
		if (AppConfig.channel.equals("Y")) {
			paras.itemid = "应用宝";
			REQUEST_URL = AppConfig.testURL + "/sys/yingversion";
		} else if (AppConfig.channel.equals("H")) {
			paras.itemid = "华为应用市场";
			REQUEST_URL = AppConfig.testURL + "/sys/yingversion";
		} else {
			paras.itemid = AppConfig.ProjectName;
			REQUEST_URL = AppConfig.testURL + "/sys/androidversion";

		}

		String encode = request.selectParams(paras);

		request.postRequestAsync(REQUEST_URL, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					JSONObject jsonObject = new JSONObject(result);
					Object err = jsonObject.get("result");
					// The "result" value is compared case-insensitively, so "ok" and "OK" both
					// pass.
					if (err.toString().toUpperCase().equals("OK")) {
						JSONArray json_array = jsonObject.getJSONArray("datas");// json数组
						if (json_array != null && json_array.length() > 0) {
							try {
								json = json_array.getJSONObject(0);

								String down_url = json.getString("URL");// 获取下载路径

								// 试写下载文件，失败时申请读写权限
								if (!TextUtils.isEmpty(down_url)) {
									if (down_url.endsWith(".apk")) {
										String sdpath = Environment.getExternalStorageDirectory() + "/download";
										File dir = new File(sdpath);
										File file = new File(dir, "wc.apk");
										FileOutputStream os = new FileOutputStream(file);
										os.close();
									}
								}

								// 获取更新状态
								String autoupdate = json.getString("AUTOUPDATE");

								// 传递下载路径做更新
								CheckVersion checkVersion = new CheckVersion(context, down_url, autoupdate);
								checkVersion.checkUpdate();
							} catch (IOException e) {
								initPermission("W");
							}
						}
					} else {
						// "netError" shows a network toast; "emptyError" and other codes show
						// nothing.
						Object errorcode = jsonObject.get("errorcode");
						if (errorcode.toString().equals("netError")) {
							Toast.makeText(MainActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else if (errorcode.toString().equals("emptyError")) {
						}
					}
				} catch (Exception e) {
					// Any other failure, such as a missing "result", "datas", "URL" or
					// "AUTOUPDATE" key, ends in this generic toast.
					Toast.makeText(MainActivity.this, "检查版本号失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				// A transport failure is only logged, and the user sees nothing.
				Log.d("SetFragment-->APP版本信息",e.getMessage() + "");
			}


		});
	}
	
	/**
	 * 权限缺失提示，可跳转系统设置
	 */
	private void Permissions(String text) {
		// Offers to open this app's system settings page so that a denied permission can be
		// granted by hand.
		ClipDialog clipDialog = new ClipDialog(context, text, "是否跳转系统设置权限", "确定", "取消",
				new ClipDialog.OnDialogButtonClickListener() {

					@Override
					public void onDialogButtonClick(boolean isPositive) {
						if(isPositive){
							Intent intent = new Intent();
							// From API 9 the app details screen is opened by action with the
							// package URI; the older branch uses the settings class name and the
							// package extra instead.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
								intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
							} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
								intent.setAction(Intent.ACTION_VIEW);
								intent.setClassName("com.android.settings",
										"com.android.settings.InstalledAppDetails");
								intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
							}
							startActivityForResult(intent,200);
						}
					}
				});

		clipDialog.show();
	}

	// 捕捉返回事件按钮，2000表示两次按下返回键的之间时间差

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at t shows the toast and stores t; a second press within 2000 ms
			// logs out with deviceid and finishes, while a press at t+2500 only shows the toast
			// again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				LoginServer.logout(deviceid);
				request = null;
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	 @Override
	 public void onGetAreaListCallback() {
	 // Detaches tabs 1 to 3 so that isAdded is false for them and the tab listener attaches them
	 // again, freshly started, the next time they are selected; the room tab stays attached.
	 FragmentManager fragmentManager = getSupportFragmentManager();
	 FragmentTransaction transaction = fragmentManager.beginTransaction();
	 transaction.remove(fragments.get(1));
	 transaction.remove(fragments.get(2));
	 transaction.remove(fragments.get(3));
	 transaction.commit();
	 }


	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		// Releases the wake-up and recognizer objects only if wakeUp created them, then removes
		// the "speech" reply listener and closes the shared Netty connection.
		if (myWakeup!=null) {
			myWakeup.release();
		}
		if (myRecognizer!=null) {
			myRecognizer.release();
		}
		NettyClient client = NettyClient.getInstance();
		client.removeDataReceiveListener("speech");
		client.closeNetty();
		request = null;
		finish();
		super.onDestroy();
	}
}
