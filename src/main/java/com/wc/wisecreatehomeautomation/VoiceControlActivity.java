/*
 * Push-to-talk voice control. Pressing the microphone image starts a speech recognizer and streams
 * microphone audio to it on a background thread, and releasing the image stops both. The
 * recognized text arrives in a recognizer callback, is passed through a Handler to the main
 * thread, is shown, and is sent as an "asrcontrol" logic command over the shared NettyClient
 * connection. The same connection supplies the recognizer token: getToken asks for one when the
 * cached one has expired, and the listener registered in listenDeviceState stores the reply in
 * fields and preferences. Replies to commands show a success or failure toast.
 */
package com.wc.wisecreatehomeautomation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechRecognizer;
import com.alibaba.idst.util.SpeechRecognizerCallback;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceControlActivity extends Activity {
    private static final String TAG = "AliSpeechDemo";
    
    private TextView tv_text,tv_text01,tv_text02,tv_message;
    private ImageView img_close,img_voice,img_question;
    private LinearLayout ll_text;
    private RelativeLayout head;
	/**
	 * Message codes that the recognizer callback and the recorder thread post to MyHandler;
	 * onDestroy removes any that are still queued.
	 */
	private final int RECOGNIZE_COMPLET = 1;
	private final int RECOGNIZE_FAILED = 2;
	private final int SENDAUDIO_FAILED = 3;

	private MyRecorder myRecorder;

	private NlsClient nsClient;
	private SpeechRecognizer speechRecognizer;

	private SharedPreferences sp;
    // 声明一个连接对象
    private NettyClient nettyClient;
    /**
     * The cached recognizer token and its expiry in seconds. They are loaded from preferences in
     * getToken and overwritten by the token reply listener.
     */
    private String tokenID;
	private String expireTime;

	/**
	 * Created on the main thread in onCreate, so it handles messages on that thread's looper.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_voice);
		AppConfig.isWake = false;
		initView();
		// getToken runs before the recognizer client and the handler are built. It only sends a
		// request, and the reply is processed later by the listener.
		getToken();

		try {
			nsClient = new NlsClient();
			myRecorder = new MyRecorder();
			handler = new MyHandler();
		} catch (Exception e) {
		}

		// An 8000 Hz mono recorder is built with the minimum buffer and released at once. Any
		// failure is swallowed, so this never keeps the screen from opening.
		AudioRecord audioRecord = null;
		int recBufSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			audioRecord.release();
		} catch (Exception e) {
			if(audioRecord != null){
				audioRecord.release();
			}
		}
	}

	private void initView() {
		MyOnClick myClick=new  MyOnClick();
		tv_text01=(TextView) findViewById(R.id.tv_text01);
		tv_text01.setVisibility(View.INVISIBLE);
		tv_text02=(TextView) findViewById(R.id.tv_text02);
		ll_text=(LinearLayout) findViewById(R.id.ll_text);
		head=(RelativeLayout) findViewById(R.id.head);
		tv_message=(TextView) findViewById(R.id.tv_message);
		tv_text=(TextView) findViewById(R.id.tv_text);
		img_close=(ImageView) findViewById(R.id.img_close);
		img_close.setOnClickListener(myClick);
		img_question=(ImageView) findViewById(R.id.img_question);
		img_question.setOnClickListener(myClick);
		img_question.setVisibility(View.INVISIBLE);

		img_voice=(ImageView) findViewById(R.id.img_voice);
		img_voice.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A press starts a session and a release ends it. Returning false leaves the touch
				// event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ll_text.setVisibility(View.GONE);
					tv_message.setText("识别结果：");
					head.setVisibility(View.VISIBLE);
					tv_text.setVisibility(View.VISIBLE);
					tv_text02.setText("");
					tv_text01.setText("");
					startRecognizer();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tv_text02.setText("长按识别");
					tv_text.setVisibility(View.INVISIBLE);
					stopRecognizer();
				}
				return false;
			}
		});

	}

	public void startRecognizer() {

		SpeechRecognizerCallback callback = new MyCallback();

		// A new recognizer is created for every press, and it replaces the previous one in the
		// field that stopRecognizer uses.
		this.speechRecognizer = nsClient.createRecognizerRequest(callback);

		// The token is whatever the fields hold at press time, so a press made before the token
		// reply arrives uses the value loaded from preferences.
		speechRecognizer.setToken(tokenID);
		// need using your appkey
		speechRecognizer.setAppkey(AppConfig.AppKey);

		// do not return intermediate recognize result
		speechRecognizer.enableIntermediateResult(false);

		// return text with Punctuation, Capitalized Words and Inverse Text Normalization
		speechRecognizer.enableInverseTextNormalization(true);

		// set maximal start silence, recognizer will stop automatically
		// if there is no audio input in so long time
		speechRecognizer.setMaxStartSilence(2000);

		// A negative code means start failed. Otherwise the recorder thread takes over the
		// streaming.
		int code = speechRecognizer.start();
		if (code < 0) {
			Toast toast = Toast.makeText(this,"启动语音识别失败！",Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			speechRecognizer.stop();
		} else {
			Log.d(TAG, "recognizer start done");
			myRecorder.recordTo(speechRecognizer);
		}
	}

	public void stopRecognizer() {
		// Only clears the flag. The recording thread finishes its current read, then stops and
		// releases the recorder and stops the recognizer itself.
		myRecorder.stop();
		speechRecognizer.stop();
	}

	@Override
	public void onDestroy(){
		// Removing queued results keeps MyHandler from touching views or sending commands after
		// the activity is gone.
		handler.removeMessages(RECOGNIZE_COMPLET);
		handler.removeMessages(RECOGNIZE_FAILED);
		handler.removeMessages(SENDAUDIO_FAILED);
		super.onDestroy();
	}

	public void sendNLC(String str) {
		// 数据加密模式判断
		String model = public_function.readStr(VoiceControlActivity.this, "model.txt");
		String no = public_function.genOrderNum();
		String encode="";
		// Builds {"t":"logic","logictype":"asrcontrol","data":[{"no":<order
		// number>,"command":<recognized text>}]}; the reply comes back through the "speech"
		// listener.
		JSONObject json = new JSONObject();
		try {
			json.put("t", "logic");
			json.put("logictype", "asrcontrol");
			JSONObject obj = new JSONObject();
			obj.put("no",no);
			obj.put("command",str);
			JSONArray arr = new JSONArray().put(obj);
			json.put("data", arr);
			if("AES".equals(model)){
				String keyAES = public_function.readStr(VoiceControlActivity.this, "key.txt");
				encode=public_function.aesEncrypt(json.toString(), keyAES);
			}
			else {
				encode=json.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is the same pair of bytes that getToken passes to encodeFrame.
		final byte head1 = 'U';
		final byte head2 = 'y';
		byte[] bin = nettyClient.encodeFrame(encode,head1,head2);
		nettyClient.sendMessage(1,bin,100);
	}

	public void getToken(){
		// The reply listener is registered before the token request below is sent.
		nettyClient = NettyClient.getInstance();
		listenDeviceState(nettyClient);
		// 初始化
		sp = getSharedPreferences("userInfo",MODE_PRIVATE);
		expireTime = sp.getString("expireTime","");
		tokenID = sp.getString("tokenID","");
		String time = String.valueOf(System.currentTimeMillis());
		// Dropping the last three digits of the millisecond clock gives whole seconds, e.g.
		// "1234567890123" becomes "1234567890". The comparison is on strings, so an empty stored
		// expiry always compares lower and forces a request; numeric order holds only while both
		// strings have the same number of digits.
		String currentTime = time.substring(0,time.length()-3);
		if(currentTime.compareTo(expireTime)>=0){
			// 数据加密模式判断
			String model = public_function.readStr(VoiceControlActivity.this, "model.txt");
			String encode="";
			JSONObject json = new JSONObject();
			try {
				json.put("t", "logic");
				json.put("logictype", "asrtoken");
				if("AES".equals(model)){
					String keyAES = public_function.readStr(VoiceControlActivity.this, "key.txt");
					encode=public_function.aesEncrypt(json.toString(), keyAES);
				}
				else {
					encode=json.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final byte head1 = 'U';
			final byte head2 = 'y';
			byte[] bin = nettyClient.encodeFrame(encode,head1,head2);
			nettyClient.sendMessage(1,bin,100);
		}
	}

	public void listenDeviceState(NettyClient client){
		// Registered under the key "speech". Only msgType "logic" is handled, and only the first
		// element of data is read for both reply types.
		client.addDataReceiveListener("speech",new INettyClient.OnDataReceiveListener(){
			@Override
			public void onDataReceive(String msgType, JSONObject json) throws Exception{
				if("logic".equals(msgType)){
					if("asrtoken".equals(json.getString("logictype"))){
						JSONArray data = json.getJSONArray("data");
						JSONObject obj = data.getJSONObject(0);
						String result = obj.getString("result");
						if(("success").equals(result)){
							JSONObject tokenObj = obj.getJSONObject("token");
							// The fields serve the next press, and commit writes the preferences
							// synchronously, so the token is reused on a later launch until it
							// expires.
							expireTime = tokenObj.getString("expiretime");
							tokenID = tokenObj.getString("id");
							SharedPreferences.Editor e = sp.edit();
							e.putString("expireTime",expireTime);
							e.putString("tokenID",tokenID);
							e.commit();
						}
					}else if("asrcontrol".equals(json.getString("logictype"))){
						JSONArray data = json.getJSONArray("data");
						String result = data.getJSONObject(0).getString("result");
						if(("success").equals(result)){
							Toast toast = Toast.makeText(VoiceControlActivity.this,"控制成功",Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER,0,0);
							toast.show();
						}else {
							Toast toast = Toast.makeText(VoiceControlActivity.this,"控制失败",Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER,0,0);
							toast.show();
						}
					}
				}
			}
		});
	}

	/**
	 * Results are forwarded through handler, so views are touched only in MyHandler, on the thread
	 * that created it.
	 */
	class MyCallback implements SpeechRecognizerCallback {

		public void onChannelClosed(String message, int status) {
			Log.d(TAG, "OnChannelClosed " + message + ": " + String.valueOf(status));
		}

		public void onRecognizedCompleted(String message, int status) {
			Log.d(TAG, "OnRecognizedCompleted " + message + ": " + String.valueOf(status));
			Message m = Message.obtain();
			m.obj = message;
			m.what = RECOGNIZE_COMPLET;
			handler.sendMessage(m);
		}

		public void onRecognizedResultChanged(String message, int status) {
			Log.d(TAG, "OnRecognizedResultChanged " + message + ": " + String.valueOf(status));
		}

		public void onRecognizedStarted(String message, int status) {
			Log.d(TAG, "OnRecognizedStarted " + message + ": " + String.valueOf(status));
		}

		public void onTaskFailed(String message, int status) {
			Log.d(TAG, "OnTaskFailed " + message + ": " + String.valueOf(status));
			handler.sendEmptyMessage(RECOGNIZE_FAILED);
		}

	}

	// Recorder
	private class MyRecorder implements Runnable {
		/**
		 * The recognizer gets 16 kHz, 16-bit mono PCM, a different rate from the 8000 Hz recorder
		 * built in onCreate.
		 */
		static final int SAMPLE_RATE = 16000;
		private AudioRecord mAudioRecorder;

		/**
		 * Counted in bytes: 640 bytes of 16-bit mono audio at 16000 Hz is 320 samples, about 20 ms
		 * per read.
		 */
		int SAMPLES_PER_FRAME = 640;

		private Thread thread;
		private SpeechRecognizer recognizer;

		/**
		 * Volatile because the UI thread clears it in stop while the recording thread reads it on
		 * every pass of the loop.
		 */
		private volatile boolean sending = false;

		public MyRecorder() {
			super();
		}

		public void recordTo(SpeechRecognizer recognizer) {
			// A recording thread left from the last press ends, stopping its own recorder and
			// recognizer, before the fields are handed to the new one.
			sending = false;
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}
			this.recognizer = recognizer;

			Log.d(TAG, "init audio recorder");
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is twice the platform minimum. A new AudioRecord is made for each press
			// and released by the thread that uses it.
			mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);

			// The flag must be true before the thread starts, or its loop would exit at once.
			sending = true;
			thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			this.sending = false;
		}

		@Override
		public void run() {
			try {
				int code = recognizer.start();
				// A negative start code skips recording entirely; the failure toast is posted to
				// the UI thread.
				if (code >= 0) {
					// An uninitialized recorder is left as it is. An initialized one is stopped
					// and then started recording before the reads begin.
					if (mAudioRecorder == null || mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {

					} else {
						Log.d(TAG, "mAudioRecorder state is : "
								+ String.valueOf(mAudioRecorder.getState()));
						try {
							mAudioRecorder.stop();
							mAudioRecorder.startRecording();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
					while (this.sending) {// 录音至标志关闭
						buf.clear();
						int readBytes = mAudioRecorder.read(buf, SAMPLES_PER_FRAME);
						byte pcmBuffer[] = new byte[SAMPLES_PER_FRAME];
						buf.get(pcmBuffer,0,SAMPLES_PER_FRAME);
						// Re-checking sending drops a frame that was read after release. A
						// negative sendAudio code ends the loop and posts SENDAUDIO_FAILED.
						if (readBytes > 0 && sending) {
							code = recognizer.sendAudio(pcmBuffer, pcmBuffer.length);
							if (code < 0) {
								handler.sendEmptyMessage(SENDAUDIO_FAILED);
								break;
							}
						}
						buf.position(readBytes);
						buf.flip();
					}
					// The recorder and recognizer are stopped on this thread only once the loop
					// has ended; the recorder is released below.
					mAudioRecorder.stop(); // 停止录音
					recognizer.stop();
				}else {
					recognizer.stop();
					// 录音线程无法直接弹出提示，转到主线程
					VoiceControlActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(VoiceControlActivity.this, "启动语音识别失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// finally releases the recorder on every path, including a failed start and
				// exceptions thrown in the loop.
				mAudioRecorder.release();
			}
		}
	}

	// Handler
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RECOGNIZE_COMPLET:
					// The completion message is JSON whose payload.result holds the text. If
					// parsing fails or there is no payload, the raw message is displayed and sent
					// as it is.
					String message = (String) msg.obj;
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(message);
						if(jsonObject.has("payload")){
							message = jsonObject.getJSONObject("payload").getString("result");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tv_message.setText("识别结果："+message);
					// An empty result is displayed but not sent as a command.
					if (!TextUtils.isEmpty(message)) {
						sendNLC(message);
					}
					break;
				case RECOGNIZE_FAILED:
					Toast toast = Toast.makeText(VoiceControlActivity.this,"语音识别出错！",Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					break;
				case SENDAUDIO_FAILED:
					Toast toast1 = Toast.makeText(VoiceControlActivity.this, "发送语音失败！", Toast.LENGTH_LONG);
					toast1.setGravity(Gravity.CENTER,0,0);
					toast1.show();
					break;
				default:
					break;
			}
		}

	}
	
	/**
	 * Only the close image is handled, and it finishes the activity.
	 */
	private class MyOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) 
			{
				case R.id.img_close:
					VoiceControlActivity.this.finish();
					break;
				default:break;
			}
		}
		
	}


}
