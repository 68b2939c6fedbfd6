/*
 * Loads one web page into a JavaScript-enabled WebView in landscape, with a back button that
 * simply closes the activity. onCreate picks the page from the integer "sw" intent extra and the
 * stored "langSw" preference. For sw 0 and 1 it also sets a title image. For sw 2 and every other
 * value it loads only the terms or policy page.
 */
package com.lanrilia.project.pororocon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BoardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Sensor-landscape exists only from API 9, so older devices keep the default
            // orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        this.setContentView(R.layout.board);

        View backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.board_webview);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);

        // The intent must carry extras, and a missing "sw" key reads as 0, which shows the sw 0
        // page.
        int sw = getIntent().getExtras().getInt("sw");

        SharedPreferences prefs = this.getSharedPreferences(
                "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // langSw stays 0 when the key is unset, so any value but 1 falls to the eng/en branches.
        int langSw = prefs.getInt("langSw", 0);

        if (sw == 0) {
            if (langSw == 1) {
                findViewById(R.id.board_titleview).setBackgroundResource(
                        R.drawable.help_top3);
                webView.loadUrl("https://publisher.example/mobile/pororo_tayo/html/kr/board.html");
            } else {
                findViewById(R.id.board_titleview).setBackgroundResource(
                        R.drawable.help_top3_en);
                webView.loadUrl("https://publisher.example/mobile/pororo_tayo/html/en/board.html");
            }
        } else if (sw == 1) {
            findViewById(R.id.board_titleview).setBackgroundResource(
                    R.drawable.help_top2);
            // sw 1 uses one page and one title image whatever langSw holds.
            webView.loadUrl("https://publisher.example/pororocon/board.html");
        } else if (sw == 2) {// 이용약관
            if (langSw == 1) {
                webView.loadUrl("https://publisher.example/privacy_policy/use/index.html");
            } else {
                webView.loadUrl("https://publisher.example/privacy_policy/eng/use/index.html");
            }
        } else {//개인정보취급방침
            if (langSw == 1) {
                webView.loadUrl("https://publisher.example/privacy_policy/index.html");
            } else {
                webView.loadUrl("https://publisher.example/privacy_policy/eng/index.html");
            }
        }
    }
}
