/*
 * Splash screen shown after login that decides whether the locally stored database must be
 * replaced before MainActivity opens. onCreate reads the saved login values from the "userInfo"
 * preferences, starts a three-second timer that reveals an exit link, and calls initDatabase.
 * initDatabase finds the local data version, or "0" when the stored user differs or the table is
 * absent, and posts it to the "/sys/db" endpoint. A non-empty DATACHECK in the reply leads to
 * loadDataBaseFile, which downloads to a ".tmp" file, compares its MD5 with DATACHECK, swaps it
 * over the database path and reopens the database. sureExit shows a dialog whose button calls
 * exit, which clears the preferences and returns to LoginActivity.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.GifView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoadingActivity extends Activity{
    /**
     * Activity reference kept so the dialog built inside the Runnable in sureExit has a Context.
     */
    private Context context;
    /**
     * Filled by initData from "user_code"; compared with the usercode stored in the local user
     * table to decide whether the local version counts.
     */
    private String userCode = "";
    /**
     * Filled from "user_id"; sent as itemid and used as a path segment of the database download
     * URL.
     */
    private String userId = "";
    private String code = "";
    /**
     * Exit link, hidden until TimerCount finishes.
     */
    private TextView tv_exit;
    private String url = "";
    private String bucket = "";
    /**
     * Set from the server's DATACHECK before the download starts; the download callback reads it
     * as the expected MD5 of the file.
     */
    private String datacheck = "";
    private String datapath = "";
    private NetRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status bar flag is only applied on KitKat (API 19) and later, and before
        // setContentView so the layout is drawn under it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        // Registers this activity with the application object, whose exit method is also called by
        // exit().
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.page_loading);
        context = this;
        initView();
        // Must run before initDatabase, since it fills userCode and code, which would otherwise
        // still be "".
        initData();

        // 3000 ms total with 1000 ms ticks; only onFinish does anything, so the exit link shows
        // after about three seconds.
        TimerCount timerCount = new TimerCount(3000,1000);
        timerCount.start();

        initDatabase(userCode,code);
    }

    private void initView() {
        GifView gifView1 = (GifView)findViewById(R.id.img_load);
        gifView1.setMovieResource(R.drawable.loading);
        tv_exit = (TextView) findViewById(R.id.tv_exit);
        // Kept invisible so the user can only leave once the timer has shown it.
        tv_exit.setVisibility(View.INVISIBLE);
        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    private void initData() {
        // Same private preferences file that exit() clears, so a logout here wipes every saved
        // login value.
        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        userCode = sp.getString("user_code", "");
        userId = sp.getString("user_id", "");
        code = sp.getString("verify_no","");
        request = NetRequest.getInstance();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of Back triggers exit; the event is still passed to the superclass
        // afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        // commit writes synchronously, so the cleared login state is on disk before LoginActivity
        // starts.
        sp.edit().clear().commit();
        finish();
        MyApplication.getApplication().exit();
        Intent intent = new Intent();
        intent.setClass(this,LoginActivity.class);
        startActivity(intent);
    }

    //=======================数据库更新=========================================================
    private void initDatabase(String userCode,String code) {
        // version stays "0" unless the stored user matches and a "data" row exists; "0" is what
        // the emptyError branch reads as "no database yet".
        String sql_user ="";
        String version = "0";
        String user_code = "";
        //先判断user表是否存在，再判断user是否一样
        if(DBOpenHelper.tableExists("user")){
            sql_user = "select * from user";
            Cursor cursor_user = DBOpenHelper.queryData(sql_user);
            // Only the first row of the user table is read, so a single stored user is assumed.
            cursor_user.moveToFirst();
            user_code = cursor_user.getString(cursor_user.getColumnIndex("usercode"));
            cursor_user.close();
            //判断是否是上一次登录的用户，是就获取版本号，否就版本号为0
            if(user_code.equals(userCode)){
                String sql_version = "select * from dataversion";
                Cursor cursor_version = DBOpenHelper.queryData(sql_version);
                // Every row is scanned and the last one whose versiontype is "data" wins; for rows
                // (app, 3) and (data, 7), version becomes "7".
                while(cursor_version.moveToNext()){
                    String versiontype = cursor_version.getString(cursor_version.getColumnIndex("versiontype"));
                    String verison_num = cursor_version.getString(cursor_version.getColumnIndex("version"));
                    if("data".equals(versiontype)){
                        version = verison_num;
                    }
                }
                cursor_version.close();

            }
        }
        Log.d("DB", "当前版本号：" + version);

        // Final copy so the anonymous callback can still tell a first install ("0") from an
        // existing database.
        final String dbVersion = version;
        //请求数据库更新接口，根据用户标识和当前版本号判断是否更新或建库
        String uuid = UUID.randomUUID().toString();
        String url = "";
        NetHttpUtils request = NetHttpUtils.getInstance();
        NetParasModel paras = new NetParasModel();
        paras.requestid = uuid;
        paras.itemid = userId;
        // The server compares itemvalue with its current version to decide whether to send a
        // DATACHECK.
        paras.itemvalue = version;
        String postStr = request.selectParams(paras);
        url = AppConfig.testURL + "/sys/db";
        request.postRequestAsync(url, postStr, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                //请求成功可能有不同反馈结果，OK正确 netError接口错误 emptyError无版本号
                //json解析
                try {
                    // Expected shape: result, and either datas with DATACHECK, DATAPATH and
                    // DATADOMAIN, or errorcode; a missing key throws and lands in the catch, which
                    // shows a toast.
                    JSONObject obj = new JSONObject(result);
                    String code = obj.get("result").toString();
                    // Upper-casing makes the "OK" check case-insensitive, so "ok" also passes.
                    if (code.toUpperCase().equals("OK")) {
                        JSONObject jsonObj = obj.getJSONObject("datas");
                        // An empty DATACHECK means the server has nothing newer, so the local
                        // database is used as is.
                        if(TextUtils.isEmpty(jsonObj.getString("DATACHECK")) || "".equals(jsonObj.getString("DATACHECK"))){
                            //没有DATACHECK则代表目前暂无更新，跳转主界面。
                            Intent intent = new Intent();
                            intent.setClass(LoadingActivity.this,MainActivity.class);
                            startActivity(intent);
                            finish();
                        }else{
                            String dataFileUrl = jsonObj.getString("DATAPATH");
                            String down_url= new String(Base64.decode(dataFileUrl, Base64.DEFAULT), "UTF-8");
                            bucket = jsonObj.getString("DATADOMAIN");
                            datacheck = jsonObj.getString("DATACHECK");

                            Log.d("LoginActivity-->解码的URL",down_url);

                            //有DATACHECK则需要从新下载数据库文件（地址为用户标识+DATACHECK），下载后校验文件
                            StringBuilder sb = new StringBuilder();
                            sb.append(AppConfig.testDbFile);
                            sb.append(userId);
                            sb.append("/");
                            sb.append(datacheck);
                            String url = sb.toString();

                            loadDataBaseFile(url);
                        }
                    } else {
                        //没有正确反馈
                        if(obj.get("errorcode").toString().equals("netError")){
                            //接口错误
                            Toast.makeText(LoadingActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }else if(obj.get("errorcode").toString().equals("emptyError")){
                            //无版本号,无数据库文件，则提示“账号未激活”
                            if(dbVersion.equals("0")){
                                // emptyError with no local version means no database exists at
                                // all, so the user is sent back to login.
                                sureExit("账号未激活");
                            }else{
                                //有版本号但没提供新版本则正常进入。
                                Intent intent = new Intent();
                                // emptyError with a local version means the existing database is
                                // still current.
                                intent.setClass(LoadingActivity.this,MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }else{
                            //其他情况
                            Toast.makeText(LoadingActivity.this, "下载数据库文件接口失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    //解析错误
                    Toast.makeText(LoadingActivity.this, "下载数据库文件接口失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                //实际是请求响应失败（网络连不通等）
                Log.d("LoginActivity-->下载数据库文件接口",e.getMessage() + "");
                // Transport failures (no connection and the like) end in the logout dialog rather
                // than a toast.
                sureExit("数据库版本号请求失败,请检测网络");
            }
        });
    }

    /**
     * 从url指向的网络文件中读取内容，下载数据库文件
     * @param url 网络文件
     */
    private void loadDataBaseFile(String url) {
        // Client comes from the application object; enqueue runs the callbacks on an OkHttp
        // background thread, which is why sureExit posts to the UI thread.
        OkHttpClient okHttpClient = MyApplication.getApplication().initOKHttp();
        final Request downloadRequest = new Request.Builder().url(url).build();
        okHttpClient.newCall(downloadRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("MainActivity-->下载文件数据失败",e.getMessage() + "");
                sureExit("数据库文件下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String outToFile = DBOpenHelper.getPath();
                // Snapshot of the expected checksum taken when the response arrives.
                final String expectedCheck = datacheck;
                File dbFile = new File(outToFile);
                // Writing to a sibling ".tmp" file leaves the current database untouched until the
                // checksum passes.
                File tmpFile = new File(outToFile + ".tmp");

                // try-with-resources closes both streams on success and failure; bytes are copied
                // one at a time through the buffers.
                try (BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
                     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
                    int buf;
                    while ((buf = bis.read()) != -1) {
                        bos.write(buf);
                    }
                    bos.flush();
                } catch (IOException e) {
                    // The partial file is removed so a later run never sees a half-written
                    // download.
                    tmpFile.delete();
                    sureExit("数据库文件下载失败");
                    return;
                }

                    String actualCheck = "";
                    try {
                        // If MD5 is unavailable, actualCheck stays "" and any non-empty expected
                        // value then fails the comparison.
                        actualCheck = public_function.getMD5(tmpFile.getPath());
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // A null, literal "null" or empty expected value turns the comparison off;
                    // otherwise, for example, expected "ab12" against actual "cd34" deletes the
                    // file and shows the failure dialog.
                    boolean hasCheck = expectedCheck != null && !"null".equals(expectedCheck)
                            && !TextUtils.isEmpty(expectedCheck);
                    if(hasCheck && !expectedCheck.equals(actualCheck)){
                        //校验失败，提示
                        tmpFile.delete();
                        sureExit("数据库文件校验失败");
                        return;
                    }

                    // The open database is closed before its file is replaced.
                    DBOpenHelper.CloseDB();
                    // If the rename fails, the old file is deleted and the rename is tried again.
                    if(!tmpFile.renameTo(dbFile)){
                        dbFile.delete();
                        tmpFile.renameTo(dbFile);
                    }
                    // Reopens the database on the newly installed file.
                    DBOpenHelper.ReSetDB();

                    // The presence of the user table is the check that the downloaded file is a
                    // usable database.
                    if(!DBOpenHelper.tableExists("user")){
                        //下载数据库文件失败
                        sureExit("数据库文件下载失败");
                    }else{
                        //校验成功，跳转主界面
                        Intent intent = new Intent();
                        intent.setClass(LoadingActivity.this,MainActivity.class);
                        startActivity(intent);
                        finish();
                    }


            }
        });
    }

    //客户端退出
    private void sureExit(final String text) {
        // Posted to the UI thread because it is called from network callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the single "确定" button exists, and only a positive click calls exit.
                ClipDialog dialog = new ClipDialog(context, "即将返回登录界面", text, "确定", "", new ClipDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(boolean isPositive) {
                        if (isPositive) {
                            exit();
                        }
                    }
                });
                // Neither Back nor a touch outside can dismiss it, so the only way out is the
                // button, which logs out.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Countdown whose only effect is in onFinish; the tick callback does nothing.
     */
    public class TimerCount extends CountDownTimer {
        //millisInFuture 总时长 countDownInterval间隔时间
        public TimerCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        //转入计时
        public void onTick(long millisUntilFinished) {

        }

        @Override
        //计时完成才执行
        public void onFinish() {

            // Shows the exit link once the full duration has passed.
            tv_exit.setVisibility(View.VISIBLE);

        }
    }
}
