/*
 * Checks for KakaoStory and hands it a picture file through an ACTION_SEND intent aimed at its
 * package.
 */
package com.lanrilia.project.pororocon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Handing a picture to KakaoStory. */
public class StoryLink {

    private static final String STORY = "com.kakao.story";

    private final Context context;

    private StoryLink(Context context) {
        this.context = context;
    }

    public static StoryLink getLink(Context context) {
        return new StoryLink(context);
    }

    /** Whether KakaoStory is here to take a shared picture. */
    public boolean isAvailableIntent() {
        // An empty match list means the app is missing or takes no images.
        return !context.getPackageManager().queryIntentActivities(shareIntent(), 0).isEmpty();
    }

    public void openStoryLinkImageApp(Activity activity, String imagePath) {
        // The image travels as a file Uri in EXTRA_STREAM.
        activity.startActivity(shareIntent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))));
    }

    /**
     * A fresh intent on each call keeps the extras of one share out of the next query.
     */
    private static Intent shareIntent() {
        return new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(STORY);
    }
}
