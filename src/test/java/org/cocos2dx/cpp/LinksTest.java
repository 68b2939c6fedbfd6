/*
 * Drives AppActivity's Jni-named entry points and the screens they open, checking the intents
 * started, the pages loaded and the values returned. Each test gets a freshly launched activity in
 * app. started() idles the main looper so posted work has run, then pops the next started
 * activity. install() registers a fake app in the package manager, so a test can compare behaviour
 * before and after the target app exists.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.lanrilia.project.pororocon.BoardActivity;
import com.lanrilia.project.pororocon.PrivacyActivity;
import com.lanrilia.project.pororocon.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LinksTest {

    private AppActivity app;

    @Before
    public void launch() {
        app = LaunchedApp.launch();
    }

    /**
     * getNextStartedActivity consumes what it returns, so successive calls see the started intents
     * in the order they were made.
     */
    private Intent started() {
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    private void install(String pkg, String action, String type) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        if (type != null) {
            filter.addDataType(type);
        } else {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("iconix");
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void supportMailCarriesTheDeviceFacts() {
        app.sendMailJni();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the mail is read from that
        // extra.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@app-backend.example", mail.getData().getSchemeSpecificPart());
        assertEquals("뽀로로콘 문의", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains(AppActivity.deviceId));
        // The body holds the model followed by the SDK level in parentheses, for example
        // MODEL(30).
        assertTrue(body.contains(Build.MODEL + "(" + Build.VERSION.SDK_INT + ")"));
        assertTrue(body.contains("앱버전 : 1.0"));

        // The English variant builds the same kind of mail with an English subject and version
        // label.
        app.sendMailEnJni();
        mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PororoCon Inquire", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ver : 1.0"));
    }

    private static String loaded(Class<? extends android.app.Activity> screen, int sw, int langSw) {
        // commit is synchronous, so langSw is stored before setup and the screen reads it while
        // being created.
        RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putInt("langSw", langSw).commit();
        ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(screen, new Intent().putExtra("sw", sw)).setup();
        // Both screens load into the same board_webview id, so one helper serves both.
        return shadowOf((WebView) c.get().findViewById(R.id.board_webview)).getLastLoadedUrl();
    }

    @Test
    public void boardsAndPolicyPagesBySwitchAndLanguage() {
        app.showBoardJni(1);
        Intent board = started();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(1, board.getIntExtra("sw", -1));

        // With sw 0, langSw 1 gives the kr board and langSw 0 the en board. The other switches are
        // checked at one language each.
        assertEquals("https://publisher.example/mobile/pororo_tayo/html/kr/board.html", loaded(BoardActivity.class, 0, 1));
        assertEquals("https://publisher.example/mobile/pororo_tayo/html/en/board.html", loaded(BoardActivity.class, 0, 0));
        assertEquals("https://publisher.example/pororocon/board.html", loaded(BoardActivity.class, 1, 0));
        assertEquals("https://publisher.example/privacy_policy/use/index.html", loaded(BoardActivity.class, 2, 1));
        assertEquals("https://publisher.example/privacy_policy/eng/index.html", loaded(BoardActivity.class, 3, 0));
        assertEquals("https://publisher.example/privacy_policy/index.html", loaded(PrivacyActivity.class, 0, 1));
        assertEquals("https://publisher.example/privacy_policy/eng/use/index.html", loaded(PrivacyActivity.class, 1, 0));

        // The last loaded() call left langSw at 0, so this screen is in English and shows the
        // English title image.
        BoardActivity screen = Robolectric.buildActivity(BoardActivity.class, new Intent().putExtra("sw", 0)).setup().get();
        assertEquals(R.drawable.help_top3_en,
                shadowOf(screen.findViewById(R.id.board_titleview).getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void partnerAppOrItsStoreAndOwnStorePage() throws Exception {
        app.goPororoTvJni();
        // With no app handling the iconix link yet, the partner's store page opens instead.
        assertEquals("market://details?id=kr.co.iconix.pororotv", started().getData().toString());
        install("kr.co.iconix.pororotv", Intent.ACTION_VIEW, null);
        app.goPororoTvJni();
        // Once install() makes the link resolvable, the link itself is started.
        assertEquals("iconix://app", started().getData().toString());
        app.moveGoogleStoreJni();
        assertEquals("market://details?id=com.lanrilia.project.pororocon", started().getData().toString());
    }

    @Test
    public void kakaoInviteMessageCarriesTheSwitchAndDevice() throws Exception {
        app.getKakaoCandyJni(0);
        Intent sent = started();
        // The invite goes to the messenger package as a JSON message in the msg query parameter.
        assertEquals("com.kakao.talk", sent.getPackage());
        JSONObject msg = new JSONObject(sent.getData().getQueryParameter("msg"));
        assertTrue(msg.getString("text").endsWith("(꼭 아래 '앱으로 연결'을 눌러야 카톡선물을 받으실 수 있습니다.)"));
        assertEquals("http://www.app-backend.example/pororocon/kakao_pororocon.jpg", msg.getJSONObject("image").getString("src"));
        // The button's execparam is the same query the invite link test feeds back to the app, so
        // switch and device id travel round trip.
        assertEquals("kakaoCandy=0&id=" + AppActivity.deviceId, msg.getJSONObject("button").getJSONObject("action")
                .getJSONArray("actioninfo").getJSONObject(0).getString("execparam"));

        // Switch 1 picks a different invite text.
        app.getKakaoCandyJni(1);
        msg = new JSONObject(started().getData().getQueryParameter("msg"));
        assertTrue(msg.getString("text").endsWith("동화책 콘텐츠가 가득해요!"));
    }

    @Test
    public void photoSharedToKakaoTalkAndStoryOrTheirStorePages() throws Exception {
        String pic = Environment.getExternalStorageDirectory() + "/pororocon_pic/p.jpg";
        app.sendKakaoJni("p.jpg");
        // Neither app is installed at this point, so each share falls back to that app's store
        // page.
        assertEquals("market://details?id=com.kakao.talk", started().getData().toString());
        app.sendKakaoStoryJni("p.jpg");
        assertEquals("market://details?id=com.kakao.story", started().getData().toString());

        install("com.kakao.talk", Intent.ACTION_SEND, "image/*");
        install("com.kakao.story", Intent.ACTION_SEND, "image/*");
        app.sendKakaoJni("p.jpg");
        Intent talk = started();
        assertEquals("image/jpg", talk.getType());
        // The stream URI's string equals the bare path, with no scheme. The second share below
        // only checks getPath, plus the explicit target package.
        assertEquals(pic, ((Uri) talk.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        app.sendKakaoStoryJni("p.jpg");
        Intent story = started();
        assertEquals("com.kakao.story", story.getPackage());
        assertEquals(pic, ((Uri) story.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void photoZonePictureGoesToTheGallery() throws Exception {
        // Two bytes are written into internal storage. The saved file's length of 2 below shows
        // the content was copied.
        Files.write(new File(app.getFilesDir(), "zone.png").toPath(), new byte[] { 1, 2 });
        assertTrue(app.savePhotoZoneImage("zone.png"));
        File saved = new File(Environment.getExternalStorageDirectory(), "pororocon_pic/zone.png");
        assertEquals(2, saved.length());
        Intent scan = shadowOf(app.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        assertFalse(app.savePhotoZoneImage("missing.png"));
        // A missing source returns false and sends no second scan broadcast, so the count stays at
        // 1.
        assertEquals(1, shadowOf(app.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void analyticsEventIsSentToTheTracker() {
        app.sendAnalasticJni("menu", "open", "board");
        Map<String, String> hit = app.tracker.hits.get(0);
        // Hits are keyed by parameter names: &t is the hit type; &ec, &ea and &el carry the three
        // arguments in order.
        assertEquals("event", hit.get("&t"));
        assertEquals("menu", hit.get("&ec"));
        assertEquals("open", hit.get("&ea"));
        assertEquals("board", hit.get("&el"));
    }

    @Test
    public void deviceFactsForTheGame() {
        assertEquals("1.0", app.getDeviceVerJni());
        assertEquals(AppActivity.deviceId, app.getDeviceIdJni());
        // With no accounts and no line number, both lookups give an empty string rather than null.
        assertEquals("", app.getMailInfoJni());
        assertEquals("", app.getPhoneNumberJni());

        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("not a mail", "com.google"));
        shadowOf(accounts).addAccount(new Account("pororo@naver.com", "com.google"));
        // The account name that is not a mail address is passed over.
        assertEquals("pororo@naver.com", app.getMailInfoJni());
        shadowOf(accounts).addAccount(new Account("crong@gmail.com", "com.google"));
        // Adding a second address changes the answer to it, so this order pins which account wins.
        assertEquals("crong@gmail.com", app.getMailInfoJni());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        assertEquals("01012345678", app.getPhoneNumberJni());
    }

    @Test
    public void videoPlaysWhenPreparedAndClosesOnce() {
        ActivityController<PororoVideoActivity> c = Robolectric.buildActivity(PororoVideoActivity.class,
                new Intent().putExtra("path", "/sdcard/intro")).setup();
        VideoView video = c.get().findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        // The path extra has no extension; the screen plays it with .mp4 appended.
        assertEquals("/sdcard/intro.mp4", shadow.getVideoPath());
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());

        c.get().findViewById(R.id.skip_btn).performClick();
        assertTrue(c.get().isFinishing());
        // Completion and back after skip has finished the screen must not fail, so closing happens
        // once.
        shadow.getOnCompletionListener().onCompletion(null);
        c.get().onBackPressed();

        PororoVideoActivity ended = Robolectric.buildActivity(PororoVideoActivity.class, new Intent().putExtra("path", "x")).setup().get();
        // Completion alone finishes a screen, and so does back alone, as the next screen shows.
        shadowOf((VideoView) ended.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(ended.isFinishing());
        PororoVideoActivity back = Robolectric.buildActivity(PororoVideoActivity.class, new Intent().putExtra("path", "x")).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
