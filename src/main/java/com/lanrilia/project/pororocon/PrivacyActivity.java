/*
 * Loads the privacy policy or terms page into a JavaScript-enabled WebView in the same board
 * layout, picked by the "sw" extra and the stored "langSw" value, with no back button or title
 * image set.
 */
package com.lanrilia.project.pororocon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.board);

        WebView webView = findViewById(R.id.board_webview);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);

        // Extras must be present, and an absent "sw" reads as 0 and shows the policy page.
        int sw = getIntent().getExtras().getInt("sw");

        SharedPreferences prefs = this.getSharedPreferences(
                "Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        int langSw = prefs.getInt("langSw", 0);

        if (sw == 0) {
            if (langSw == 1) {
                webView.loadUrl("https://publisher.example/privacy_policy/index.html");
            } else {
                webView.loadUrl("https://publisher.example/privacy_policy/eng/index.html");
            }
        } else {
            if (langSw == 1) {
                webView.loadUrl("https://publisher.example/privacy_policy/use/index.html");
            } else {
                webView.loadUrl("https://publisher.example/privacy_policy/eng/use/index.html");
            }
        }
    }
}
