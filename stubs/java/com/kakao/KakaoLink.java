/*
 * Stand-in for the Kakao link SDK (com.kakao, not served). A small working replacement: the
 * builders make the message as JSON, and sendMessage opens it in KakaoTalk through an Intent.
 */
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

    private final Context context;

    private KakaoLink(Context context) {
        this.context = context;
    }

    public static KakaoLink getKakaoLink(Context context) {
        return new KakaoLink(context);
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder(context.getPackageName());
    }

    public void sendMessage(String message, Context from) {
        Uri uri = new Uri.Builder().scheme("kakaolink").authority("send").appendQueryParameter("msg", message).build();
        from.startActivity(new Intent(Intent.ACTION_SEND, uri).setPackage("com.kakao.talk"));
    }
}
