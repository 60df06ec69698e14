/*
 * Shows the privacy policy page in a WebView under a fixed title. Both the back icon and the
 * hardware Back key finish the activity with result code 200, so the caller sees the same result
 * from either path.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;

public class PowerBookActivity extends Activity{
    private TextView title;
    private ImageView back;
    private WebView wv_book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_book);
        // Shared flag set to false on entry, as in NetStateActivity.
        AppConfig.isWake = false;

        title = (TextView) findViewById(R.id.title);
        title.setText("示例智能家居隐私政策");
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 200 with an empty Intent, the same as the Back key path below.
                setResult(200,new Intent());
                finish();
            }
        });


        wv_book = (WebView) findViewById(R.id.wv_book);
        setWebView();
    }

    private void setWebView(){
        try{
            // Loads a fixed HTTPS page; any exception from the call is ignored.
            wv_book.loadUrl("https://docs.example/help/android/yszc.html");
        }catch (Exception e){

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // A repeat count of 0 limits this to the first Back press; returning true consumes it, so
        // the default Back handling does not also run.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(200,new Intent());
            finish();
            res = true;
        }else{
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
