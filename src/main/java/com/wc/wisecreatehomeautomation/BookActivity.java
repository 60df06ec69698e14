/*
 * Shows the user manual: a titled screen with a back button, and a WebView that loads a fixed help
 * page over HTTPS when the activity is created.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;

public class BookActivity extends Activity {

    private TextView title;
    private ImageView back;
    private WebView wv_book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The same translucent-status setup as the add-member screen, applied before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_book);
        AppConfig.isWake = false;
        title = (TextView) findViewById(R.id.title);
        title.setText("用户手册");
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wv_book = (WebView) findViewById(R.id.wv_book);
        setWebView();
    }

    private void setWebView() {
        // The page address is hard-coded; no WebView settings are changed, so the view's defaults
        // apply to the loaded page.
        wv_book.loadUrl("https://download.homeautomation.example/help/android/info.html");
    }
}
