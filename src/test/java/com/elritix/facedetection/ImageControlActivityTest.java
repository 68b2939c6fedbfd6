/*
 * Runs ImageControlActivity under Robolectric from its launch Intent to the face files it writes,
 * and exercises its landmark and emotion views on their own. Before each test, setUp draws a
 * face-like JPEG into files/faces/ and registers Album as the MediaStore provider, so a picked
 * content URI resolves to that file. The static fields Album.path and Album.answer are shared
 * between the test and the provider instance Robolectric creates, and setUp resets answer to 0
 * each time. start builds the launch Intent, and toLandmarks drives intro, pick, rotate, crop, the
 * no-face dialog and manual painting up to the landmark view. The tests then assert on the
 * resulting views and on the files under dir.
 */
package com.elritix.facedetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.provider.MediaStore;
import android.view.View;

import com.elritix.facedetection.Activity.ImageControlActivity;
import com.elritix.facedetection.DataModel.CropModel;
import com.elritix.facedetection.Popup.FaceGuidePopup;
import com.elritix.facedetection.Seekbar.RangeSeekBar;
import com.elritix.facedetection.Views.EditFaceLandmarkView;
import com.elritix.facedetection.Views.EditFaceView;
import com.elritix.facedetection.Views.FaceEmotionView;

import org.cocos2dx.cpp.LaunchedApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ImageControlActivityTest {

    /** The album: one MediaStore row whose DATA is the picture. */
    public static class Album extends ContentProvider {
        /**
         * File path served in the DATA column of the single row; setUp points it at the JPEG it
         * writes.
         */
        static String path;
        /**
         * Static so the test can steer the provider instance Robolectric builds;
         * albumAnswerWithoutAPathLeavesNoPicture steps it through 1, 2 and 3.
         */
        static int answer; // 0: that row, 1: no cursor, 2: no row, 3: no DATA column

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answer 1 returns no cursor at all, which the activity has to survive just as it
            // survives an empty result.
            if (answer == 1) {
                return null;
            }
            // Answer 3 names the only column "_id", so a lookup of the DATA column by name finds
            // nothing even though a row with the path exists.
            MatrixCursor cursor = new MatrixCursor(new String[] { answer == 3 ? "_id" : MediaStore.Images.Media.DATA });
            // Answer 2 keeps the column but adds no row, giving an empty cursor.
            if (answer != 2) {
                cursor.addRow(new Object[] { path });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same JPEG type, whatever it names.
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The faces folder with a trailing slash, the same string start passes as img_local_file_path,
     * so saved files are found as dir plus a file name.
     */
    private String dir;

    @Before
    public void setUp() throws Exception {
        // Both permissions are granted up front, so the activity never stops to ask;
        // refusedPermissionsCloseTheScreenInKorean denies one again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        dir = RuntimeEnvironment.getApplication().getFilesDir() + "/faces/";
        new File(dir).mkdirs();
        // A 300 x 400 picture: a blue background, a skin-coloured oval and two black eye dots of
        // radius 12 at y 170, 80 px apart. In these runs it still leads to the no-face dialog that
        // toLandmarks answers.
        Bitmap bm = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.rgb(40, 90, 160));
        Paint p = new Paint();
        p.setColor(Color.rgb(230, 190, 160));
        c.drawOval(60, 80, 240, 320, p);
        p.setColor(Color.BLACK);
        c.drawCircle(110, 170, 12, p);
        c.drawCircle(190, 170, 12, p);
        // Written as JPEG at quality 95 so that Album can hand out its file path.
        File f = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Album.path = f.getPath();
        Album.answer = 0;
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    /**
     * selected_face_index is always 2, which is why every face file checked below starts with
     * face2_. imgIndex picks the slot, and origin decides whether origin_face copies are written,
     * as the first two tests show.
     */
    static Intent start(String type, int imgIndex, boolean origin, String locale) {
        return new Intent(RuntimeEnvironment.getApplication(), ImageControlActivity.class)
                .putExtra("activity_call_process_type", type)
                .putExtra("img_local_file_path", RuntimeEnvironment.getApplication().getFilesDir() + "/faces/")
                .putExtra("selected_face_index", 2)
                .putExtra("selected_img_index", imgIndex)
                .putExtra("save_origin_face_image", origin)
                .putExtra("locale", locale);
    }

    /**
     * Idles before the click so a dialog posted to the main looper is showing, and again after so
     * the work the click posts runs. It always acts on the most recent alert dialog.
     */
    static void clickDialog(int button) {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Paints the middle of the editor. */
    static void paint(View editor) {
        // Draws 16 horizontal strokes, one every 10 px from cy - 80 to cy + 70, each 160 px wide
        // through the centre, so a solid square of about 160 x 160 px is painted.
        float cx = editor.getWidth() / 2f, cy = editor.getHeight() / 2f;
        for (float y = cy - 80; y < cy + 80; y += 10) {
            LaunchedApp.drag(editor, cx - 80, y, cx, y, cx + 80, y);
        }
    }

    /** From the Intent to the landmark view: pick, rotate, crop, no face found, manual edit, detect again. */
    static ImageControlActivity toLandmarks(Intent intent) {
        // setup() runs create, start and resume; the intro dialog's confirm button must be pressed
        // before the pick request is read.
        ImageControlActivity a = Robolectric.buildActivity(ImageControlActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned URI is answered by Album, which by default serves the JPEG written in
        // setUp.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Rotation happens before crop okay, so detection runs on the turned picture.
        a.findViewById(R.id.btn_rotation).performClick();
        a.findViewById(R.id.btn_okay).performClick();
        // Polls rather than asserting at once, because the no-face alert appears only after the
        // work started by okay has finished.
        LaunchedApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickDialog(AlertDialog.BUTTON_POSITIVE); // no face: edit by hand
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_editor).getVisibility());

        paint(a.findViewById(R.id.img_editor));
        a.findViewById(R.id.btn_editor_okay).performClick();
        // Confirms the alert that follows editor okay; the landmark view shows only once that is
        // accepted.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        LaunchedApp.waitFor(() -> a.findViewById(R.id.view_landmark).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void albumPictureBecomesEighteenFaces() {
        // Slot 0 with origin set, the case that brings up the single/auto choice.
        ImageControlActivity a = toLandmarks(start(Constants.PROCESS_TYPE.ALBUM, 0, true, "en"));
        a.findViewById(R.id.btn_landmark_okay).performClick();
        ShadowLooper.idleMainLooper();
        // btn_single in the latest dialog makes one face per slot; the "Done" alert follows, and
        // accepting it finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_single).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // All 18 slots must be 256 x 256 PNGs, and because origin was true each also has an
        // origin_face2_i file.
        for (int i = 0; i < 18; i++) {
            Bitmap face = BitmapFactory.decodeFile(dir + "face2_" + i + ".png");
            assertEquals(256, face.getWidth());
            assertEquals(256, face.getHeight());
            assertTrue(new File(dir + "origin_face2_" + i + ".png").isFile());
        }
    }

    @Test
    public void autoModeWritesFacesThatChangeFromSlotToSlot() throws Exception {
        // origin false, so no origin_face file may appear (see the last assertion).
        ImageControlActivity a = toLandmarks(start(Constants.PROCESS_TYPE.ALBUM, 0, false, "en"));
        a.findViewById(R.id.btn_landmark_okay).performClick();
        ShadowLooper.idleMainLooper();
        // btn_auto takes the other branch of the same choice; the result Intent then carries
        // isAutoMode.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_auto).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isAutoMode", false));
        Bitmap first = BitmapFactory.decodeFile(dir + "face2_0.png");
        Bitmap last = BitmapFactory.decodeFile(dir + "face2_17.png");
        assertEquals(256, last.getWidth());
        // Auto mode makes slot 0 and slot 17 differ in pixels, not just write one face 18 times.
        assertFalse(first.sameAs(last));
        assertFalse(new File(dir + "origin_face2_0.png").exists());
    }

    @Test
    public void otherImageIndexWritesItsTwoFilesWithoutTheGuide() {
        // With imgIndex 3 exactly face2_3 and face2_8 are written, slot 0 is left alone, and
        // "Done" follows without the single/auto choice.
        ImageControlActivity a = toLandmarks(start(Constants.PROCESS_TYPE.ALBUM, 3, false, "en"));
        a.findViewById(R.id.btn_landmark_okay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(new File(dir + "face2_3.png").isFile());
        assertTrue(new File(dir + "face2_8.png").isFile());
        assertFalse(new File(dir + "face2_0.png").exists());
        // Walks every dialog shown during the run, so the guide popup must not have appeared even
        // briefly.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof FaceGuidePopup);
        }
    }

    @Test
    public void editorToolsAndLandmarkMarkers() {
        // Unlike toLandmarks, the intro dialog is left alone here; the pick request has already
        // been started by setup.
        ImageControlActivity a = Robolectric.buildActivity(ImageControlActivity.class, start(Constants.PROCESS_TYPE.ALBUM, 0, false, "en")).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        a.findViewById(R.id.btn_okay).performClick();
        LaunchedApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The guide overlay appears on the first manual edit, and its close button hides it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_guide).getVisibility());
        a.findViewById(R.id.btn_guide_close).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.view_guide).getVisibility());

        EditFaceView editor = a.findViewById(R.id.img_editor);
        paint(editor);
        View undo = a.findViewById(R.id.btn_editor_undo), redo = a.findViewById(R.id.btn_editor_redo);
        // After painting, undo is available and redo is not; one undo enables redo, and redo uses
        // it up again.
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        undo.performClick();
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertFalse(redo.isEnabled());
        // a frame: the editor replays its strokes when drawn
        editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888)));

        // The eraser and the drawing brush are exclusive toggles: checking one clears the other.
        a.findViewById(R.id.btn_editor_eraser).performClick();
        assertTrue(((CompoundButton) a.findViewById(R.id.btn_editor_eraser)).isChecked());
        assertFalse(((CompoundButton) a.findViewById(R.id.btn_brush_draw)).isChecked());
        a.findViewById(R.id.btn_editor_bright).performClick();
        RangeSeekBar bar = a.findViewById(R.id.seek_bar_editor);
        // The brightness bar runs 0 to 200 and starts at 100; moving it to 180 must raise the red
        // channel of pixel (20, 20) of the face bitmap.
        assertEquals(200, bar.getMax());
        assertEquals(100, bar.getProgress());
        int before = editor.getFaceBitmap().getPixel(20, 20);
        bar.setProgress(180f);
        assertTrue(Color.red(editor.getFaceBitmap().getPixel(20, 20)) > Color.red(before));

        a.findViewById(R.id.btn_editor_okay).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        LaunchedApp.waitFor(() -> a.findViewById(R.id.view_landmark).getVisibility() == View.VISIBLE);
        EditFaceLandmarkView marks = a.findViewById(R.id.img_landmarkView);
        // The view scales the clip bitmap so its width fills the smaller screen side, so screen px
        // = bitmap px × ratio. For example, a 320 px side and a 160 px clip give ratio 2, and a 20
        // px drag moves the eye by 10 bitmap px.
        float ratio = Math.min(a.getResources().getDisplayMetrics().widthPixels, a.getResources().getDisplayMetrics().heightPixels)
                / (float) marks.getClipBitmap().getWidth();
        float x = marks.getLeftEye()[0], y = marks.getLeftEye()[1];
        // The left eye starts at a quarter of the clip width.
        assertEquals(marks.getClipBitmap().getWidth() * 0.25f, x, 0.01f);
        LaunchedApp.drag(marks, x * ratio, y * ratio, x * ratio + 20, y * ratio + 10);
        assertEquals(x + 20 / ratio, marks.getLeftEye()[0], 0.01f);
    }

    @Test
    public void albumAnswerWithoutAPathLeavesNoPicture() {
        ImageControlActivity a = Robolectric.buildActivity(ImageControlActivity.class, start(Constants.PROCESS_TYPE.ALBUM, 0, false, "en")).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Each answer (no cursor, no row, no DATA column) is delivered as a result in turn, and
        // none of them may leave a picture behind.
        for (Album.answer = 1; Album.answer <= 3; Album.answer++) {
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        }
        a.findViewById(R.id.btn_okay).performClick();
        assertEquals("Select an Image.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** 68 landmarks on a slant, moved right by shift. */
    static ArrayList<CropModel> landmarks(float shift) {
        ArrayList<CropModel> points = new ArrayList<>();
        for (int i = 0; i < 68; i++) {
            points.add(new CropModel(60 + i + shift, 100 + i));
        }
        return points;
    }

    @Test
    public void landmarkViewTakesEachNewFaceAndSavesAlikeInLandscape() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EditFaceLandmarkView marks = new EditFaceLandmarkView(app);
        // A second setInitData must replace the first: with shift 50 the left eye is at 60 + 37.5
        // + 50 = 147.5, that is, at its shift-0 x plus 50.
        marks.setInitData(app, Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), landmarks(0));
        marks.setInitData(app, Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), landmarks(50));
        assertEquals(60 + 37.5f + 50, marks.getLeftEye()[0], 0.01f);

        // The same 200 x 400 grey face, with eyes set by hand at x 40 and 100, is saved once in
        // portrait and once after the +land qualifier. Both files must match byte for byte, so
        // orientation may not change the output.
        byte[][] saved = new byte[2][];
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                RuntimeEnvironment.setQualifiers("+land");
            }
            Bitmap face = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
            face.eraseColor(Color.GRAY);
            marks = new EditFaceLandmarkView(app);
            marks.setInitData(app, face, new ArrayList<>());
            marks.getLeftEye()[0] = 40;
            marks.getRightEye()[0] = 100;
            assertTrue(marks.saveFaceBitmap(dir + "turned" + i + ".png", ""));
            saved[i] = Files.readAllBytes(new File(dir + "turned" + i + ".png").toPath());
        }
        assertArrayEquals(saved[0], saved[1]);
    }

    /** Columns from..to-1 that hold a white mesh dot: first and last. */
    static int[] whiteColumns(Bitmap bm, int from, int to) {
        // Scans columns from..to-1 over every row, treating red > 200 as a white dot; span[0]
        // keeps the first such column and span[1] the last, and both stay -1 when none is found.
        int[] span = { -1, -1 };
        for (int x = from; x < to; x++) {
            for (int y = 0; y < bm.getHeight(); y++) {
                if (Color.red(bm.getPixel(x, y)) > 200) {
                    span[0] = span[0] < 0 ? x : span[0];
                    span[1] = x;
                }
            }
        }
        return span;
    }

    @Test
    public void emotionViewShowsItsFaceWithEqualEyeMeshes() {
        Bitmap face = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLACK);
        // A black 300 x 300 face with eyes at (100, 100) and (200, 200), each 50√2 ≈ 70.71 px from
        // the centre (150, 150).
        float[] left = { 100, 100 }, right = { 200, 200 }, mouthLeft = { 110, 220 }, mouthRight = { 190, 260 };
        FaceEmotionView view = new FaceEmotionView(RuntimeEnvironment.getApplication(), face, new String[0], left, right, mouthLeft, mouthRight, 1);
        // the eyes turn about the picture's centre, so keep their distance from it
        assertEquals(Math.hypot(50, 50), Math.hypot(right[0] - 150, right[1] - 150), 0.5);

        // Draws into a 450 x 450 bitmap and splits it at column 150, taking the left eye's mesh
        // from columns 0–149 and the right eye's from 150–449. Both must exist, and their widths
        // must differ by at most 1 px.
        Bitmap shown = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int[] leftEye = whiteColumns(shown, 0, 150), rightEye = whiteColumns(shown, 150, 450);
        assertTrue(leftEye[0] >= 0 && rightEye[0] >= 0);
        assertEquals(leftEye[1] - leftEye[0], rightEye[1] - rightEye[0], 1);
    }

    @Test
    public void introCanBeSilencedAndEmptyOkAsksForAnImage() {
        // btn_no_asking on the first launch's intro is meant to stop the intro; ShadowDialog.reset
        // clears the record, so a null latest dialog after the second launch shows that no intro
        // opened.
        Robolectric.buildActivity(ImageControlActivity.class, start(Constants.PROCESS_TYPE.ALBUM, 0, false, "en")).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no_asking).performClick();
        ShadowDialog.reset();
        ImageControlActivity a = Robolectric.buildActivity(ImageControlActivity.class, start(Constants.PROCESS_TYPE.ALBUM, 0, false, "en")).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Okay with no picture chosen only alerts; cancel finishes the activity.
        a.findViewById(R.id.btn_okay).performClick();
        assertEquals("Select an Image.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        a.findViewById(R.id.btn_cancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cameraPictureAndCancelDuringEditing() throws Exception {
        // The camera path asks for ACTION_IMAGE_CAPTURE with a content URI as output.
        ImageControlActivity a = Robolectric.buildActivity(ImageControlActivity.class, start(Constants.PROCESS_TYPE.CAMERA, 0, false, "en")).setup().get();
        ShadowActivity.IntentForResult take = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Uri out = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        // The test places a copy of the JPEG at captured.idt in the app's external pictures
        // folder, the file it expects the camera result to be in, and delivers the result with
        // null data.
        File captured = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "captured.idt");
        Files.copy(new File(Album.path).toPath(), captured.toPath());
        shadowOf(a).receiveResult(take.intent, Activity.RESULT_OK, null);
        a.findViewById(R.id.btn_okay).performClick();
        LaunchedApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_editor).getVisibility());

        // Back from the editor asks "Cancel changes?"; accepting it returns to the selector and
        // leaves the activity running.
        a.onBackPressed();
        assertEquals("Cancel changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_selector).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.view_editor).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedPermissionsCloseTheScreenInKorean() {
        // READ_MEDIA_IMAGES is denied, and a result with request code 2 is delivered by hand. The
        // empty locale selects the Korean message asserted below, and accepting it finishes with
        // RESULT_CANCELED.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageControlActivity a = Robolectric.buildActivity(ImageControlActivity.class, start(Constants.PROCESS_TYPE.ALBUM, 0, false, "")).setup().get();
        a.onRequestPermissionsResult(2, new String[] { Manifest.permission.READ_MEDIA_IMAGES },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("권한을 허용해주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
