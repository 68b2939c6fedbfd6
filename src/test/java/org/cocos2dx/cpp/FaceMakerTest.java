/*
 * Exercises the face-making path between AppActivity and FaceMakeActivity. launch starts the app
 * and drains the native call log, so each test's exact-match assertion sees only its own calls.
 * pickFromAlbum calls makeFaceDataJni, answers its dialogs, returns a generated picture as the
 * album result and yields the FaceMakeActivity Intent that follows. The tests drive the two
 * editing stages (crop view, then a second view in facelayout2) and check the PNGs under inPath,
 * the .fdt copies under exPath, and the result string the game receives.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrilia.project.pororocon.FaceMakeActivity;
import com.lanrilia.project.pororocon.FaceMakeView;
import com.lanrilia.project.pororocon.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class FaceMakerTest {

    /**
     * inPath is the app's files folder and exPath the external data folder created at start-up;
     * both end in "/".
     */
    private AppActivity app;
    private String inPath, exPath;

    @Before
    public void launch() {
        app = LaunchedApp.launch();
        inPath = app.getFilesDir() + "/";
        exPath = Environment.getExternalStorageDirectory() + "/pororocon_data/";
        // Called once and its result discarded, so earlier calls do not appear in the later
        // assertions.
        Cocos2dxActivity.nativeGameCalls();
    }

    /** A 200 x 160 picture: a skin-coloured circle on green, or (split) green left and red right. */
    private Uri picture(boolean split) throws Exception {
        // 200 x 160 on green (60, 120, 60): either a skin circle of radius 50 at (100, 80), or red
        // filling x 100–199. Every call overwrites the same pic.png and returns its file URI.
        Bitmap bm = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.rgb(60, 120, 60));
        Paint p = new Paint();
        p.setColor(split ? Color.RED : Color.rgb(230, 190, 160));
        if (split) {
            c.drawRect(100, 0, 200, 160, p);
        } else {
            c.drawCircle(100, 80, 50, p);
        }
        File f = new File(inPath + "pic.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Picks the picture from the album for slot sw and returns the FaceMakeActivity Intent. */
    private Intent pickFromAlbum(int idx, int sw) throws Exception {
        return pickFromAlbum(idx, sw, false);
    }

    /**
     * For sw > 0 a first dialog appears, and item 0 there goes on to make a face. Item 1 of the
     * next dialog is the album (item 0 is the camera); it must start GET_CONTENT with request code
     * 2.
     */
    private Intent pickFromAlbum(int idx, int sw, boolean split) throws Exception {
        app.makeFaceDataJni(idx, sw);
        ShadowLooper.idleMainLooper();
        if (sw > 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(split)));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Paints a (2w x 2h) area round (cx, cy) in lines 8 px apart. */
    static void paint(View v, float cx, float cy, float w, float h) {
        // Strokes every 8 px from cy - h to cy + h inclusive; h = 0 gives one stroke, and w = 0
        // collapses it to a single point.
        for (float y = cy - h; y <= cy + h; y += 8) {
            LaunchedApp.drag(v, cx - w, y, cx, y, cx + w, y);
        }
    }

    /** Paints a face on the crop view and goes on to the second stage. */
    static void paintAndNext(FaceMakeActivity face) {
        // The brush is selected first, because the first stage can start in another tool. The crop
        // view is facelayout's first child, and an 80 x 80 area (11 strokes) is painted at its
        // centre.
        face.findViewById(R.id.face_brush).performClick();
        View cv = ((ViewGroup) face.findViewById(R.id.facelayout)).getChildAt(0);
        paint(cv, cv.getWidth() / 2f, cv.getHeight() / 2f, 40, 40);
        face.findViewById(R.id.next_btn).performClick();
        LaunchedApp.waitFor(() -> face.findViewById(R.id.facelayout2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void albumPictureBecomesAFaceAndTheGameHearsOfIt() throws Exception {
        Intent intent = pickFromAlbum(3, 0);
        assertEquals(FaceMakeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("faceIdx", -1));

        FaceMakeActivity face = Robolectric.buildActivity(FaceMakeActivity.class, intent).setup().get();
        paintAndNext(face);
        face.findViewById(R.id.save_btn).performClick();
        LaunchedApp.waitFor(face::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());

        // The front face is 256 x 256 with a transparent corner, and its centre keeps the circle's
        // red value of 230.
        Bitmap front = BitmapFactory.decodeFile(inPath + "face3_0.png");
        assertEquals(256, front.getWidth());
        assertEquals(256, front.getHeight());
        assertEquals(Color.TRANSPARENT, front.getPixel(0, 0));
        assertEquals(230, Color.red(front.getPixel(128, 128)));
        Bitmap eyes = BitmapFactory.decodeFile(inPath + "face3_5.png");
        assertEquals(160, eyes.getWidth());
        // Ten slots, 0–9, each in both places: a PNG in the files folder and a .fdt copy in the
        // external data folder.
        for (int i = 0; i < 10; i++) {
            assertTrue(new File(inPath + "face3_" + i + ".png").isFile());
            assertTrue(new File(exPath + "face3_" + i + ".fdt").isFile());
        }

        // Handing the face's result back to the app makes it tell the game true.
        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, shadowOf(face).getResultIntent());
        assertEquals("nativeCppMakeFaceResult(true)\n", Cocos2dxActivity.nativeGameCalls());
    }

    private FaceMakeActivity open(Intent intent) {
        return Robolectric.buildActivity(FaceMakeActivity.class, intent).setup().get();
    }

    private static FaceMakeView cropView(FaceMakeActivity face) {
        return (FaceMakeView) ((ViewGroup) face.findViewById(R.id.facelayout)).getChildAt(0);
    }

    private static void save(FaceMakeActivity face) {
        face.findViewById(R.id.save_btn).performClick();
        LaunchedApp.waitFor(face::isFinishing);
    }

    /**
     * Idles first so a call posted to the main looper is logged; the log must then hold exactly
     * this one line.
     */
    private void assertGameHeard(String call) {
        ShadowLooper.idleMainLooper();
        assertEquals(call + "\n", Cocos2dxActivity.nativeGameCalls());
    }

    @Test
    public void defaultFaceGoesBackOverTheSlot() throws Exception {
        // Seeds slot 0 with byte 0, slot 5 with byte 5, and a stale face5_2.fdt with 9. Choosing
        // item 1 for sw 2 copies 0 → 2 and 5 → 7 in both folders, overwriting the 9, and reports
        // true.
        Files.write(new File(inPath + "face5_0.png").toPath(), new byte[] { 0 });
        Files.write(new File(inPath + "face5_5.png").toPath(), new byte[] { 5 });
        Files.write(new File(exPath + "face5_2.fdt").toPath(), new byte[] { 9 });
        app.makeFaceDataJni(5, 2);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(new File(inPath + "face5_2.png").toPath()));
        assertArrayEquals(new byte[] { 5 }, Files.readAllBytes(new File(inPath + "face5_7.png").toPath()));
        assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(new File(exPath + "face5_2.fdt").toPath()));
        assertArrayEquals(new byte[] { 5 }, Files.readAllBytes(new File(exPath + "face5_7.fdt").toPath()));
        assertGameHeard("nativeCppMakeFaceResult(true)");
    }

    @Test
    public void cancelledDialogsAndPickAnswerFalse() {
        // sw 2 cancels the first dialog, and sw 0 cancels the source dialog; each reports false. A
        // cancelled album pick reports false as well.
        for (int sw : new int[] { 2, 0 }) {
            app.makeFaceDataJni(1, sw);
            ShadowLooper.idleMainLooper();
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            assertGameHeard("nativeCppMakeFaceResult(false)");
        }
        app.makeFaceDataJni(1, 0);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertGameHeard("nativeCppMakeFaceResult(false)");
    }

    @Test
    public void cameraPictureOpensTheFaceMaker() {
        app.makeFaceDataJni(1, 0);
        ShadowLooper.idleMainLooper();
        // Item 0 takes a picture with request code 4, writing to captured.idt in the external data
        // folder. With null result data, that same URI is passed on as picuri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult take = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        assertEquals(4, take.requestCode);
        Uri captured = Uri.fromFile(new File(exPath + "captured.idt"));
        assertEquals(captured, take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        shadowOf(app).receiveResult(take.intent, Activity.RESULT_OK, null);
        Intent face = shadowOf(app).getNextStartedActivity();
        assertEquals(captured, face.getParcelableExtra("picuri"));
        assertEquals(1, face.getIntExtra("faceIdx", -1));
    }

    @Test
    public void undecodablePictureIsRefused() throws Exception {
        // A text file given as picuri makes the activity finish with RESULT_CANCELED and show the
        // pic_error toast.
        File text = new File(inPath + "note.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        FaceMakeActivity face = open(new Intent(app, FaceMakeActivity.class).putExtra("picuri", Uri.fromFile(text)));
        assertTrue(face.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(face).getResultCode());
        assertEquals(app.getString(R.string.pic_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStageToolsUndoRedoAndBack() throws Exception {
        FaceMakeActivity face = open(pickFromAlbum(2, 0, true));
        View bar = face.findViewById(R.id.brush_size);
        // The eraser shows the size bar at full background alpha, while move dims its button;
        // choosing move hides the bar.
        face.findViewById(R.id.face_eraser).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(255, face.findViewById(R.id.face_eraser).getBackground().getAlpha());
        assertTrue(face.findViewById(R.id.face_move).getBackground().getAlpha() < 255);
        face.findViewById(R.id.face_move).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // Next with nothing painted only shows range_error.
        face.findViewById(R.id.next_btn).performClick();
        LaunchedApp.waitFor(() -> face.getString(R.string.range_error).equals(ShadowToast.getTextOfLatestToast()));
        FaceMakeView cv = cropView(face);
        float cx = cv.getWidth() / 2f, cy = cv.getHeight() / 2f;
        // Moves the picture 30 px right, so the dot painted 12 px right of centre samples the
        // green left half of the split picture.
        LaunchedApp.drag(cv, cx, cy, cx + 30, cy);
        face.findViewById(R.id.face_brush).performClick();
        ShadowLooper.idleMainLooper();
        paint(cv, cx + 12, cy, 0, 0);
        Bitmap dot = cv.getFaceBitmap();
        assertEquals(Color.rgb(60, 120, 60), dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2));
        // Undo of the only stroke leaves no crop, and redo brings it back.
        face.findViewById(R.id.face_undo).performClick();
        assertNull(cv.getFaceBitmap());
        face.findViewById(R.id.face_redo).performClick();
        assertNotNull(cv.getFaceBitmap());

        // The second stage hides the size bar and shows face_detail2; back returns to the crop
        // view with face_detail1.
        face.findViewById(R.id.next_btn).performClick();
        LaunchedApp.waitFor(() -> face.findViewById(R.id.facelayout2).getVisibility() == View.VISIBLE);
        assertFalse(bar.isShown());
        assertEquals(face.getString(R.string.face_detail2), ((TextView) face.findViewById(R.id.detail_txt)).getText().toString());
        face.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, face.findViewById(R.id.facelayout2).getVisibility());
        assertEquals(View.VISIBLE, cropView(face).getVisibility());
        assertEquals(face.getString(R.string.face_detail1), ((TextView) face.findViewById(R.id.detail_txt)).getText().toString());
    }

    @Test
    public void cropFollowsTheTurnAndTheEraser() throws Exception {
        FaceMakeActivity face = open(pickFromAlbum(2, 0));
        FaceMakeView cv = cropView(face);
        face.findViewById(R.id.face_brush).performClick();
        // An area 120 wide and 16 tall (three strokes) gives a crop more than twice as wide as it
        // is high.
        paint(cv, cv.getWidth() / 2f, cv.getHeight() / 2f, 60, 8);
        Bitmap wide = cv.getFaceBitmap();
        assertTrue(wide.getWidth() > 2 * wide.getHeight());

        // face_right swaps the crop's width and height.
        face.findViewById(R.id.face_right).performClick();
        Bitmap turned = cv.getFaceBitmap();
        assertEquals(wide.getWidth(), turned.getHeight());
        assertEquals(wide.getHeight(), turned.getWidth());

        face.findViewById(R.id.face_eraser).performClick();
        // Erasing a 200 x 200 area over everything leaves no crop.
        paint(cv, cv.getWidth() / 2f, cv.getHeight() / 2f, 100, 100);
        assertNull(cv.getFaceBitmap());
    }

    @Test
    public void pinchSetsTheBrushSizeAndItsBar() throws Exception {
        FaceMakeActivity face = open(pickFromAlbum(2, 0));
        face.findViewById(R.id.face_brush).performClick();
        SeekBar bar = face.findViewById(R.id.brush_size);
        int before = cropView(face).getSize();
        long t = SystemClock.uptimeMillis();
        FaceMakeView cv = cropView(face);
        // One finger goes down at (100, 100) and a second at 40 px apart, then the gap widens in
        // steps to 140. The brush size must grow, the bar must follow, and nothing may be painted.
        cv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        cv.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40));
        for (int d = 60; d <= 140; d += 20) {
            cv.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, d));
        }
        ShadowLooper.idleMainLooper();
        assertTrue(cv.getSize() > before);
        assertEquals(cv.getSize(), bar.getProgress());
        assertNull(cv.getFaceBitmap());
    }

    /**
     * Pointer 0 sits at (100, 100) and pointer 1 at apart px to its right, with both ids and
     * coords handed to MotionEvent.obtain.
     */
    private static MotionEvent twoFingers(long t, int action, float apart) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = 100;
        a.y = 100;
        b.x = 100 + apart;
        b.y = 100;
        return MotionEvent.obtain(t, t, action, 2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { a, b }, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void laterSaveCopiesItsSlotOnlyWithTheChosenSkin() throws Exception {
        // The first save seeds slot 4 and records the length of face4_3.fdt.
        FaceMakeActivity first = open(pickFromAlbum(4, 0));
        paintAndNext(first);
        save(first);
        long seeded = new File(exPath + "face4_3.fdt").length();

        // sw 2 with skin_btn1 marks only skin_check1. The save must brighten slot 2's green by
        // more than 20 over slot 0, copy face4_2.png byte for byte to its .fdt, and leave slot 3's
        // .fdt length unchanged.
        FaceMakeActivity later = open(pickFromAlbum(4, 2));
        paintAndNext(later);
        later.findViewById(R.id.skin_btn1).performClick();
        assertEquals(View.VISIBLE, later.findViewById(R.id.skin_check1).getVisibility());
        assertEquals(View.INVISIBLE, later.findViewById(R.id.skin_check3).getVisibility());
        save(later);

        int plain = BitmapFactory.decodeFile(inPath + "face4_0.png").getPixel(128, 128);
        int bright = BitmapFactory.decodeFile(inPath + "face4_2.png").getPixel(128, 128);
        assertTrue(Color.green(bright) > Color.green(plain) + 20);
        assertArrayEquals(Files.readAllBytes(new File(inPath + "face4_2.png").toPath()),
                Files.readAllBytes(new File(exPath + "face4_2.fdt").toPath()));
        assertEquals(seeded, new File(exPath + "face4_3.fdt").length());
        assertEquals(new File(inPath + "face4_0.png").length(), new File(exPath + "face4_0.fdt").length());
    }

    @Test
    public void rightEyeFartherFromTheCentreMirrorsTheFace() throws Exception {
        // Split picture: green left, red right.
        FaceMakeActivity face = open(pickFromAlbum(6, 0, true));
        Bitmap crop;
        face.findViewById(R.id.face_brush).performClick();
        FaceMakeView cv = cropView(face);
        paint(cv, cv.getWidth() / 2f, cv.getHeight() / 2f, 40, 40);
        crop = cv.getFaceBitmap();
        face.findViewById(R.id.next_btn).performClick();
        LaunchedApp.waitFor(() -> face.findViewById(R.id.facelayout2).getVisibility() == View.VISIBLE);

        View rv = ((ViewGroup) face.findViewById(R.id.facelayout2)).getChildAt(0);
        float w = face.getResources().getDisplayMetrics().widthPixels;
        // Eye height is half the crop's height, scaled by screen width / crop width, the scale of
        // the second-stage view.
        float eyeY = crop.getHeight() * 0.5f * w / crop.getWidth();
        // Dragging from 2/3 of the width a quarter width further right puts the right eye farther
        // from the centre. Pixel (40, 128) of the saved front must then be red, so the red right
        // half now lies on the left; OR-ing in 0xFF000000 ignores alpha.
        LaunchedApp.drag(rv, w * 2 / 3, eyeY, w * 2 / 3 + w / 4, eyeY);
        save(face);

        Bitmap front = BitmapFactory.decodeFile(inPath + "face6_0.png");
        assertEquals(Color.RED, front.getPixel(40, 128) | 0xFF000000);
    }
}
