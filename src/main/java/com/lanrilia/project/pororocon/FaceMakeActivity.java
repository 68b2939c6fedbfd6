/*
 * Runs a two-stage face editor over a picture whose Uri arrives in the "picuri" extra. In the
 * first stage a FaceMakeView edits the picture with move, brush and eraser modes, undo/redo and
 * rotation; "next" extracts the face on a worker thread. The Handler is the only path back to the
 * UI thread, and message 0 builds a FaceRotateView for the second stage, where the skin buttons
 * set brightness. "save" writes PNGs into the internal files folder and copies them as .fdt files
 * into the external pororocon_data folder. The isOK flag blocks repeated taps while a worker runs,
 * and isSecond records which stage is showing for the back key.
 */
package com.lanrilia.project.pororocon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import bnw.project.wallpaper.util.CTextView;
import bnw.project.wallpaper.util.PathUtils;
import bnw.project.wallpaper.util.RecycleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.cpp.AppActivity;

public class FaceMakeActivity extends Activity {

    /**
     * Only indexes 3 and 4 (undo, redo) are read, to attach press-alpha feedback; the first three
     * ids are wired individually in onCreate.
     */
    private final int[] buttonId = { R.id.face_move, R.id.face_brush, R.id.face_eraser, R.id.face_undo, R.id.face_redo };

    /**
     * Each row pairs a skin button with its check-mark view, and the row index is the brightness
     * level passed to rv.setBrightness.
     */
    private final int[][] skinButtonId = { { R.id.skin_btn1, R.id.skin_check1 }, { R.id.skin_btn2, R.id.skin_check2 },
            { R.id.skin_btn3, R.id.skin_check3 }, { R.id.skin_btn4, R.id.skin_check4 } };

    /**
     * Current tool: 0 move, 1 brush, 2 eraser. It is mirrored into cv.setDrawMode and decides
     * whether the size bar is shown.
     */
    private int curPosition = 0;
    /**
     * Row of skinButtonId whose check mark is visible. The default 2 maps to brightness (0, 0),
     * the unchanged skin tone.
     */
    private int checkSkinIdx = 2;
    private Bitmap clipBm;
    private FaceMakeView cv;
    private SeekBar sizeBar;
    private Bitmap selBm;

    /**
     * faceIdx and facePos come from the intent extras and name the output files, e.g. faceIdx 2
     * and facePos 3 give face2_3.png and face2_8.png.
     */
    private int faceIdx;
    private int facePos;
    private String inPath;
    private String exPath;
    private Bitmap maskBm;

    private ProgressDialog pd;
    /**
     * Set when a worker thread starts and cleared by handler messages 0 and 4. The other outcomes
     * finish the activity, so a second tap cannot start a parallel worker.
     */
    private boolean isOK;
    /**
     * True while the rotate stage is showing. onKeyDown reads it to step back to the edit stage
     * instead of leaving.
     */
    private boolean isSecond;

    private FaceRotateView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, otherwise the framework rejects the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.face);
        super.onCreate(savedInstanceState);
        Uri uri = (Uri) getIntent().getExtras().get("picuri");
        faceIdx = getIntent().getExtras().getInt("faceIdx");
        facePos = getIntent().getExtras().getInt("facePos");
        // inPath holds the working PNGs and the temporary album copy, and exPath receives the
        // exported .fdt files. Both end in "/" because file names are appended directly.
        inPath = getApplicationContext().getFilesDir().toString() + "/";
        exPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pororocon_data/";
        LinearLayout faceLayout = findViewById(R.id.facelayout);
        // The alphas mark the selected tool: 255 for the active button and 100 for the others,
        // matching curPosition 0.
        findViewById(R.id.face_brush).getBackground().setAlpha(100);
        findViewById(R.id.face_eraser).getBackground().setAlpha(100);
        findViewById(R.id.face_move).getBackground().setAlpha(255);

        // Without a picture Uri the activity cancels at once (else branch at the end of onCreate).
        if (uri != null) {
            ContentResolver res = getContentResolver();
            try (InputStream in = res.openInputStream(uri)) {
                selBm = BitmapFactory.decodeStream(in);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            // decodeFile(Uri) copies the content to a temporary file and decodes that. If it
            // fails, the Uri is resolved to a file path or URL and decoded through
            // decodeFile(String).
            selBm = decodeFile(uri, 1);
            if (selBm == null) {
                selBm = decodeFile(PathUtils.getPath(this, uri), 1);
            }
            // Both decode attempts failed, so the caller receives RESULT_CANCELED with its own
            // intent and the activity closes.
            if (selBm == null) {
                if (AppActivity.pContext != null) {
                    Toast.makeText(AppActivity.pContext, getStr(R.string.pic_error), Toast.LENGTH_SHORT).show();
                }
                Intent intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                finish();
            } else {
                cv = new FaceMakeView(this, selBm);
                faceLayout.addView(cv);

                sizeBar = findViewById(R.id.brush_size);
                sizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are forwarded. Programmatic setProgress calls (handler
                        // message 1) then do not feed the same value back into the view.
                        if (fromUser) {
                            cv.setBrushSize(progress);
                        }
                    }
                });
                findViewById(R.id.face_move).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each tool listener acts only on a change of tool, updating the button
                        // alphas, the size bar visibility, curPosition and the view's draw mode
                        // together.
                        if (curPosition != 0) {
                            sizeBar.setVisibility(View.GONE);
                            findViewById(R.id.face_brush).getBackground().setAlpha(100);
                            findViewById(R.id.face_eraser).getBackground().setAlpha(100);
                            findViewById(R.id.face_move).getBackground().setAlpha(255);
                            curPosition = 0;
                            cv.setDrawMode(0);
                        }
                    }
                });
                findViewById(R.id.face_brush).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (curPosition != 1) {
                            sizeBar.setVisibility(View.VISIBLE);
                            findViewById(R.id.face_brush).getBackground().setAlpha(255);
                            findViewById(R.id.face_eraser).getBackground().setAlpha(100);
                            findViewById(R.id.face_move).getBackground().setAlpha(100);
                            curPosition = 1;
                            cv.setDrawMode(1);
                        }
                    }
                });
                findViewById(R.id.face_eraser).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (curPosition != 2) {
                            sizeBar.setVisibility(View.VISIBLE);
                            findViewById(R.id.face_brush).getBackground().setAlpha(100);
                            findViewById(R.id.face_eraser).getBackground().setAlpha(255);
                            findViewById(R.id.face_move).getBackground().setAlpha(100);
                            curPosition = 2;
                            cv.setDrawMode(2);
                        }
                    }
                });
                findViewById(R.id.next_btn).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // isOK guards against repeated taps while the face bitmap is being
                        // extracted.
                        if (!isOK) {
                            isOK = true;
                            pd = ProgressDialog
                                    .show(FaceMakeActivity.this, "Please wait...",
                                            getResources().getString(R.string.txt_face_editor_loading), true, false);

                            // getFaceBitmap runs off the UI thread. Its result is stored in
                            // clipBm, and only a message is sent, because views may be touched
                            // only from the handler.
                            Thread th = new Thread() {
                                public void run() {
                                    clipBm = cv.getFaceBitmap();
                                    // A null result means no usable face region, so message 4
                                    // shows a range error and re-enables the button while the
                                    // activity stays in the first stage.
                                    if (clipBm == null) {
                                        handler.sendEmptyMessage(4);
                                    } else {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            };
                            th.start();
                        }
                    }
                });
                findViewById(R.id.face_undo).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cv.setUndo();
                    }
                });
                findViewById(R.id.face_redo).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cv.setRedo();
                    }
                });
                findViewById(R.id.face_left).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cv.onCCW();
                    }
                });
                findViewById(R.id.face_right).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cv.onCW();
                    }
                });

                // The tag stores the row index so one listener shape serves all four buttons.
                // Brightness pairs run from (10, 20) for index 0 down to (-5, -10) for index 3.
                for (int i = 0; i < 4; i++) {
                    Button button1 = findViewById(skinButtonId[i][0]);
                    button1.setTag(i);
                    button1.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int idx = (Integer) v.getTag();
                            // Clicking the button that is already checked does nothing. Otherwise
                            // the old check mark is hidden before checkSkinIdx moves and the new
                            // one is shown.
                            if (checkSkinIdx != idx) {
                                findViewById(skinButtonId[checkSkinIdx][1]).setVisibility(View.INVISIBLE);
                                checkSkinIdx = idx;
                                findViewById(skinButtonId[checkSkinIdx][1]).setVisibility(View.VISIBLE);
                                if (idx == 0) {
                                    rv.setBrightness(10, 20);
                                } else if (idx == 1) {
                                    rv.setBrightness(5, 10);
                                } else if (idx == 2) {
                                    rv.setBrightness(0, 0);
                                } else if (idx == 3) {
                                    rv.setBrightness(-5, -10);
                                }
                            }
                        }
                    });
                }
            }
            // Undo and redo dim to alpha 100 while pressed. Returning false leaves the event
            // unconsumed, so the click listeners still fire.
            for (int i = 3; i < 5; i++) {
                Button button1 = findViewById(buttonId[i]);
                button1.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.getBackground().setAlpha(100);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.getBackground().setAlpha(255);
                        }
                        return false;
                    }
                });
            }
            // Dropping the padding on press and restoring 5 px on release is the press feedback
            // for the image button. Returning false keeps the click working.
            findViewById(R.id.next_btn).setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPadding(0, 0, 0, 0);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setPadding(5, 5, 5, 5);
                    }
                    return false;
                }
            });

            findViewById(R.id.save_btn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saving uses the same isOK guard, and its outcome reaches the UI only through
                    // handler messages 2 and 3.
                    if (!isOK) {
                        isOK = true;
                        pd = ProgressDialog.show(FaceMakeActivity.this, "Please wait...",
                                getResources().getString(R.string.txt_face_editor_loading), true, false);

                        Thread th = new Thread() {
                            public void run() {
                                try {
                                    // The rotate view builds the final bitmap, given the path of
                                    // this slot's PNG. A null result is reported as failure
                                    // (message 2).
                                    maskBm = rv.getFaceBitmap(inPath + "face" + faceIdx + "_" + facePos + ".png");
                                    if (maskBm != null) {
                                        // The second file for a slot uses index facePos + 5, so
                                        // slots 0-4 pair with files 5-9, e.g. facePos 3 writes
                                        // face<idx>_8.png.
                                        FileOutputStream fos = new FileOutputStream(inPath + "face" + faceIdx + "_"
                                                + (facePos + 5) + ".png");
                                        maskBm.compress(CompressFormat.PNG, 100, fos);
                                        fos.close();
                                        maskBm.recycle();
                                        maskBm = null;
                                        // isExist stays true only when all ten exported files
                                        // face<idx>_0.fdt to face<idx>_9.fdt are present in
                                        // exPath.
                                        boolean isExist = true;
                                        for (int i = 0; i < 10; i++) {
                                            File f = new File(exPath + "face" + faceIdx + "_" + i + ".fdt");
                                            if (!f.isFile()) {
                                                isExist = false;
                                                break;
                                            }
                                        }
                                        // Saving slot 0 for a face whose export set is incomplete
                                        // seeds the whole set: files 0 and 5 are copied into
                                        // internal slots 1-4 and 6-9, then all ten are exported.
                                        if (facePos == 0 && !isExist) {
                                            for (int i = 1; i < 5; i++) {
                                                // A failed internal copy aborts the save with
                                                // message 2, so a partly seeded set is never
                                                // reported as saved.
                                                if (!fileCopy(inPath + "face" + faceIdx + "_" + 0 + ".png", inPath
                                                        + "face" + faceIdx + "_" + i + ".png")) {
                                                    handler.sendEmptyMessage(2);
                                                    return;
                                                }
                                                if (!fileCopy(inPath + "face" + faceIdx + "_" + 5 + ".png", inPath
                                                        + "face" + faceIdx + "_" + (i + 5) + ".png")) {
                                                    handler.sendEmptyMessage(2);
                                                    return;
                                                }
                                            }
                                            for (int i = 0; i < 5; i++) {
                                                fileCopy(inPath + "face" + faceIdx + "_" + 0 + ".png", exPath + "face"
                                                        + faceIdx + "_" + i + ".fdt");
                                                fileCopy(inPath + "face" + faceIdx + "_" + 5 + ".png", exPath + "face"
                                                        + faceIdx + "_" + (i + 5) + ".fdt");
                                            }
                                        } else {
                                            // Otherwise only the edited slot and its +5 partner
                                            // are exported. For facePos 3 that is face<idx>_3.fdt
                                            // and face<idx>_8.fdt.
                                            fileCopy(inPath + "face" + faceIdx + "_" + facePos + ".png", exPath + "face"
                                                    + faceIdx + "_" + facePos + ".fdt");
                                            fileCopy(inPath + "face" + faceIdx + "_" + (facePos + 5) + ".png", exPath
                                                    + "face" + faceIdx + "_" + (facePos + 5) + ".fdt");
                                        }
                                        handler.sendEmptyMessage(3);
                                    } else {
                                        handler.sendEmptyMessage(2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (maskBm != null) {
                                        maskBm.recycle();
                                        maskBm = null;
                                    }
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        };
                        th.start();

                    }
                }
            });
            findViewById(R.id.save_btn).setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPadding(0, 0, 0, 0);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setPadding(5, 5, 5, 5);
                    }
                    return false;
                }
            });
        } else {
            Intent intent = getIntent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // cv and selBm exist only if a picture was decoded, hence the null checks. The view-tree
        // recycle then runs for every layout.
        if (cv != null) {
            cv.onDestroy();
        }
        if (selBm != null) {
            selBm.recycle();
        }
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        super.onDestroy();
    }

    private String getStr(int id) {
        return getResources().getString(id);
    }

    /**
     * The Handler is built during field initialisation on the UI thread, so it delivers worker
     * messages on that thread. Codes: 0 crop done, 1 sync size bar, 2 failure and close, 3 saved
     * with RESULT_OK, 4 bad range, 5 low memory and close.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after finish() has begun are ignored, so no view work or toast
            // runs for a closing activity. The progress dialog is dismissed first for every
            // message code.
            if (!isFinishing()) {
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                if (msg.what == 0) {
                    // Switches to the rotate stage: edit-stage controls are hidden, a new
                    // FaceRotateView wraps clipBm, and the skin check is reset to index 2. isOK is
                    // cleared for the save button.
                    cv.setVisibility(View.GONE);
                    findViewById(R.id.face_left).setVisibility(View.GONE);
                    findViewById(R.id.face_right).setVisibility(View.GONE);
                    findViewById(R.id.tool_img).setVisibility(View.GONE);
                    findViewById(R.id.tool_img2).setVisibility(View.VISIBLE);
                    ((CTextView) findViewById(R.id.detail_txt)).setText(getResources().getString(R.string.face_detail2));
                    rv = new FaceRotateView(FaceMakeActivity.this, clipBm);
                    findViewById(skinButtonId[checkSkinIdx][1]).setVisibility(View.INVISIBLE);
                    checkSkinIdx = 2;
                    findViewById(skinButtonId[checkSkinIdx][1]).setVisibility(View.VISIBLE);
                    findViewById(R.id.facelayout2).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.facelayout2)).addView(rv);
                    isOK = false;
                    isSecond = true;
                } else if (msg.what == 1) {
                    sizeBar.setProgress(cv.getSize());
                } else if (msg.what == 2) {
                    if (AppActivity.pContext != null) {
                        Toast.makeText(AppActivity.pContext, getStr(R.string.cannot_make_face), Toast.LENGTH_SHORT)
                                .show();
                    }
                    finish();
                } else if (msg.what == 3) {
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (msg.what == 4) {
                    isOK = false;
                    if (AppActivity.pContext != null) {
                        Toast.makeText(AppActivity.pContext, getStr(R.string.range_error), Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == 5) {
                    if (AppActivity.pContext != null) {
                        Toast.makeText(AppActivity.pContext, getStr(R.string.need_memory), Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            }
        }
    };

    /**
     * The sample size doubles on each OutOfMemoryError, e.g. 1, then 2, then 4, and each step
     * decodes at half the previous width and height. Any other exception yields null.
     */
    private Bitmap decodeFile(String str, int val) {
        Bitmap b = null;
        try {
            Options opt = new BitmapFactory.Options();
            opt.inSampleSize = val;
            opt.inDither = true;
            // Strings beginning with "http" are fetched over HttpURLConnection and decoded from
            // the stream. Anything else is treated as a local file path.
            if (str.startsWith("http")) {
                URL url = new URL(str);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                b = BitmapFactory.decodeStream(is, null, opt);
                is.close();
            } else {
                b = BitmapFactory.decodeFile(str, opt);
            }
        } catch (OutOfMemoryError e) {
            b = decodeFile(str, val * 2);
        } catch (Exception e) {
            b = null;
        }
        return b;
    }

    /**
     * The content is first copied to inPath + "tmp_album.jpg", overwriting it on each call, and
     * the file is decoded. An OutOfMemoryError repeats the copy with double the sample size.
     */
    private Bitmap decodeFile(Uri uri, int val) {
        Bitmap b = null;
        try {
            Options opt = new BitmapFactory.Options();
            opt.inSampleSize = val;
            ContentResolver res = getContentResolver();
            try (InputStream is = res.openInputStream(uri);
                 OutputStream os = new FileOutputStream(new File(inPath + "tmp_album.jpg"))) {
                byte[] buf = new byte[4096];
                int cnt;
                while ((cnt = is.read(buf)) != -1) {
                    os.write(buf, 0, cnt);
                }
            }
            b = BitmapFactory.decodeFile(inPath + "tmp_album.jpg", opt);
        } catch (OutOfMemoryError e) {
            b = decodeFile(uri, val * 2);
        } catch (Exception e) {
            b = null;
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in the rotate stage returns to the edit stage: the first-stage controls reappear,
        // clipBm is recycled and cleared, and rv is removed. Returning false means the activity
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSecond) {
            isOK = false;
            isSecond = false;
            findViewById(R.id.face_left).setVisibility(View.VISIBLE);
            findViewById(R.id.face_right).setVisibility(View.VISIBLE);
            findViewById(R.id.tool_img).setVisibility(View.VISIBLE);
            findViewById(R.id.tool_img2).setVisibility(View.GONE);
            cv.setVisibility(View.VISIBLE);
            clipBm.recycle();
            clipBm = null;
            findViewById(R.id.facelayout2).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.facelayout2)).removeView(rv);
            ((CTextView) findViewById(R.id.detail_txt)).setText(getResources().getString(R.string.face_detail1));
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Reached only after handling the back key in the second stage. Every other key goes to
        // the default handling above.
        return false;
    }

    /**
     * Returns false on any IOException. The streams are closed in every case. An existing output
     * file is overwritten.
     */
    private boolean fileCopy(String in, String out) {
        // Copying goes through a 4096-byte buffer until read returns -1.
        try (FileInputStream fis = new FileInputStream(in);
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[4096];
            int cnt;
            while ((cnt = fis.read(buf)) != -1) {
                fos.write(buf, 0, cnt);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
