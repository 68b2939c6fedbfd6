package com.lanrilia.project.pororocon;

import android.content.Context;
import android.content.Intent;

/** Sharing a picture to KakaoTalk. */
public class OldKakaoLink {

    private final Context context;

    private OldKakaoLink(Context context) {
        this.context = context;
    }

    public static OldKakaoLink getLink(Context context) {
        return new OldKakaoLink(context);
    }

    /** Whether KakaoTalk is here to take a shared picture. */
    public boolean isAvailableIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpg").setPackage("com.kakao.talk");
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
