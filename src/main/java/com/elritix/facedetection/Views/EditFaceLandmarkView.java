/*
 * Lets the user place and adjust two eye markers and two mouth-corner markers on a face bitmap,
 * then exports a level, square face crop and an optional eye-region crop. setInitData must run
 * first: it builds the paints, the working bitmaps and the starting marker positions, taken from
 * landmark points or from fixed fractions of the bitmap. onTouchEvent either pans the whole image
 * through matrix or moves one marker, and calculateEyes keeps the mouth line parallel to the eye
 * line after eye and right-corner moves. onDraw paints the markers into an overlay in image
 * coordinates and draws both through the same matrix, plus a magnifier while a marker is held.
 * saveFaceBitmap reads the final marker positions, and destroy recycles every bitmap, including
 * the one handed in.
 */
package com.elritix.facedetection.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elritix.facedetection.DataModel.CropModel;
import com.elritix.facedetection.Utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Marker positions in eyePos and mouthPos are kept in the bitmap's own pixel coordinates; the
 * screen transform lives only in matrix and its copy in curInfo.
 */
public class EditFaceLandmarkView extends View {

    private static final String TAG = "EditFaceLandmarkView";
    /**
     * Values of mode: DRAG pans the image and the other four name the marker being moved, while 0
     * means no gesture has started yet. onDraw shows the magnifier only for values above DRAG.
     */
    private static final int DRAG = 1;// 拖動
    private static final int LEFT_EYE = 2;
    private static final int RIGHT_EYE = 3;
    private static final int LEFT_MOUTH = 4;
    private static final int RIGHT_MOUTH = 5;

    /**
     * matrix maps bitmap pixels to view pixels. savedMatrix holds its state at ACTION_DOWN, so
     * each move rebuilds the pan from that base instead of adding up small steps.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private int mode = 0;// 動作模式
    private PointF start = new PointF();// 開始點

    /**
     * selBm holds a copy of the input image, clipBm the marker overlay redrawn every frame,
     * parentBm the input itself and zoomBm the magnifier source. mCanvas, selCanvas and zoomCanvas
     * draw into clipBm, selBm and zoomBm.
     */
    private Bitmap selBm, clipBm, parentBm, zoomBm;
    private Paint paint, eyePaint, mouthPaint, whitePaint;
    private RectF rf;
    private Canvas mCanvas, selCanvas, zoomCanvas;

    /**
     * Matrix values: MSCALE_X is the scale, MTRANS_X and MTRANS_Y the shift. Only scale and
     * translate are ever applied, so these three describe it fully.
     */
    private float[] curInfo = new float[9];
    private float[][] eyePos = new float[2][2]; // 兩眼的x,y座標
    private float[][] mouthPos = new float[2][2]; // 兩嘴角的x,y座標
    private float[] eyeSize = new float[3]; // 眼寬,眼高,嘴高

    /**
     * Each pair records the touch point and the marker position at ACTION_DOWN. A move sets the
     * marker to its start position plus the finger's travel, so rounding does not build up.
     */
    private PointF startPoint = new PointF(), beforePoint = new PointF(),
            startLeftMouthPoint = new PointF(),
            beforeLeftMouthPoint = new PointF(),
            startRightMouthPoint = new PointF(),
            beforeRightMouthPoint = new PointF();

    /**
     * circleRatio scales marker sizes to the screen width against 720 pixels. eyeRatio is the eye
     * distance over 76 and scales the eye-region oval in rf.
     */
    private float circleRatio, eyeRatio;
    private int eyeViewWidth, eyeViewHeight;

    private ArrayList<CropModel> _faceData = new ArrayList<CropModel>(); // 各關鍵點

    public EditFaceLandmarkView(Context context) {
        super(context);
    }

    public EditFaceLandmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditFaceLandmarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes the image and its landmark list, sets up every drawing resource and the starting
     * markers, and fits the image to the view. It must run before the view is drawn or touched,
     * since onDraw and onTouchEvent use rf, mCanvas and curInfo, which are set here. A non-empty
     * faceData must hold at least 67 points, because indices up to 66 are read.
     */
    public void setInitData(Context context, Bitmap clipBitmap,
                            ArrayList<CropModel> faceData) {
        // matrix and savedMatrix are null after destroy, so they are rebuilt here.
        if (matrix == null)
            matrix = new Matrix();
        if (savedMatrix == null)
            savedMatrix = new Matrix();

        // A clickable view makes super.onTouchEvent return true, so the view keeps getting the
        // move events of a gesture.
        setClickable(true);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        eyePaint = new Paint();
        eyePaint.setAntiAlias(true);
        eyePaint.setColor(Color.parseColor("#99FFFFFF"));

        mouthPaint = new Paint();
        mouthPaint.setAntiAlias(true);
        mouthPaint.setColor(Color.parseColor("#99FFFFFF"));

        // The view keeps this bitmap rather than a copy, and destroy recycles it.
        parentBm = clipBitmap;

        // In landscape the width and height are swapped for both selBm and clipBm. Both are drawn
        // from the top-left corner through the same matrix.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            selBm = Bitmap.createBitmap(clipBitmap.getWidth(),
                    clipBitmap.getHeight(), Config.ARGB_8888);
        } else {
            selBm = Bitmap.createBitmap(clipBitmap.getHeight(),
                    clipBitmap.getWidth(), Config.ARGB_8888);
        }
        selCanvas = new Canvas(selBm);
        selCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST);
        selCanvas.drawBitmap(clipBitmap, 0, 0, null);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            clipBm = Bitmap.createBitmap(clipBitmap.getWidth(),
                    clipBitmap.getHeight(), Config.ARGB_4444);
        } else {
            clipBm = Bitmap.createBitmap(clipBitmap.getHeight(),
                    clipBitmap.getWidth(), Config.ARGB_4444);
        }
        mCanvas = new Canvas(clipBm);
        eyeViewWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
        eyeViewHeight = (int) (eyeViewWidth * 0.6f);
        // This scale fits the image width to the shorter side of the screen; for example, a
        // 1080-pixel short side and a 540-pixel-wide image give 2.
        float ratio = (float) Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels)
                / (float) clipBitmap.getWidth();

        // Only x and y are copied into new models; later edits never change this list. A new call
        // replaces the points of the last face.
        _faceData.clear();
        for (int i = 0; i < faceData.size(); i++) {
            CropModel cm = new CropModel();
            cm.setX(faceData.get(i).getX());
            cm.setY(faceData.get(i).getY());
            _faceData.add(cm);
        }

        // The magnifier source is 180 by 120, so its center is (90, 60), the point onDraw lines
        // the chosen marker up with.
        zoomBm = Bitmap.createBitmap(180, 120, Config.RGB_565);
        zoomCanvas = new Canvas(zoomBm);

        // With no landmarks the markers start at fixed fractions: for a 400 by 500 image, the eyes
        // sit at (100, 200) and (300, 200) and the mouth corners at (140, 400) and (260, 400).
        // eyeSize is not written on this path, so it keeps its earlier values, which are zeros on
        // the first call.
        if (faceData.size() == 0) {
            eyePos[0][0] = parentBm.getWidth() * 0.25f;
            eyePos[0][1] = parentBm.getHeight() * 0.5f * 0.8f;
            eyePos[1][0] = parentBm.getWidth() * 0.75f;
            eyePos[1][1] = parentBm.getHeight() * 0.5f * 0.8f;

            mouthPos[0][0] = parentBm.getWidth() * 0.35f;
            mouthPos[0][1] = parentBm.getHeight() * 0.8f;
            mouthPos[1][0] = parentBm.getWidth() * 0.65f;
            mouthPos[1][1] = parentBm.getHeight() * 0.8f;
        } else {
            // Each eye center takes the midpoint of two points' x values (36 and 39, 42 and 45)
            // and of two other points' y values (37 and 40, 43 and 46).
            eyePos[0][0] = (_faceData.get(36).getX() + _faceData.get(39).getX())
                    * .5f;
            eyePos[0][1] = (_faceData.get(37).getY() + _faceData.get(40).getY())
                    * .5f;
            eyePos[1][0] = (_faceData.get(42).getX() + _faceData.get(45).getX())
                    * .5f;
            eyePos[1][1] = (_faceData.get(43).getY() + _faceData.get(46).getY())
                    * .5f;

            float left1 = Utils
                    .getDistance(_faceData.get(36).getX(),
                            _faceData.get(36).getY(),
                            _faceData.get(39).getX(),
                            _faceData.get(39).getY());
            float left2 = Utils
                    .getDistance(_faceData.get(37).getX(),
                            _faceData.get(37).getY(),
                            _faceData.get(41).getX(),
                            _faceData.get(41).getY());
            float right1 = Utils.getDistance(
                    _faceData.get(42).getX(), _faceData.get(42).getY(),
                    _faceData.get(45).getX(), _faceData.get(45).getY());
            float right2 = Utils.getDistance(
                    _faceData.get(44).getX(), _faceData.get(44).getY(),
                    _faceData.get(46).getX(), _faceData.get(46).getY());

            float mouth1 = Utils.getDistance(
                    _faceData.get(51).getX(), _faceData.get(51).getY(),
                    _faceData.get(62).getX(), _faceData.get(62).getY());
            float mouth2 = Utils.getDistance(
                    _faceData.get(66).getX(), _faceData.get(66).getY(),
                    _faceData.get(57).getX(), _faceData.get(57).getY());

            // eyeSize takes the larger of the left and right measures: width, then height, then
            // mouth height from the two mouth distances. The width is then widened by 1.4, so 50
            // becomes 70.
            eyeSize[0] = Math.max(left1, right1);
            eyeSize[1] = Math.max(left2, right2);
            eyeSize[2] = Math.max(mouth1, mouth2);
            eyeSize[0] *= 1.4f;

            mouthPos[0][0] = _faceData.get(48).getX();
            mouthPos[0][1] = _faceData.get(48).getY();
            mouthPos[1][0] = _faceData.get(54).getX();
            mouthPos[1][1] = _faceData.get(54).getY();
        }
        // Passing false re-places the left mouth corner from the right one along the eye line, so
        // the mouth starts parallel to the eyes.
        calculateEyes(false);

        // The scale is about the origin, so the translation stays zero until a drag. curInfo is
        // refreshed to match because the hit test and marker moves read it.
        matrix.postScale(ratio, ratio, 0, 0);
        matrix.getValues(curInfo);

        // For a 1080-pixel-wide screen circleRatio is 1.5, so a 15-pixel dot is drawn with radius
        // 22.5 and the outline is 6 pixels wide.
        circleRatio = context.getResources().getDisplayMetrics().widthPixels / 720f;

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.parseColor("#99FFFFFF"));
        whitePaint.setStyle(Style.STROKE);
        whitePaint.setStrokeWidth(4f * circleRatio);

        mouthPaint.setStrokeWidth(2f * circleRatio);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // CLEAR wipes the previous frame's overlay; without it, old marker positions would
            // stay visible.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvas.save();

            // The oval's center sits 42.04 times eyeRatio from the left eye, at 26 degrees past
            // the eye-line angle. Translating by that point minus rf's own center moves rf there,
            // and the rotation turns it to follow the eye line. With level eyes 152 apart,
            // eyeRatio is 2 and the center is about 84 pixels from the left eye.
            double pointX = eyePos[0][0] + ((eyeRatio * 42.04f) * Math.cos(Math.toRadians(26 + getAngle())));
            float translateX = (float) (pointX - rf.centerX());
            double pointY = eyePos[0][1] + ((eyeRatio * 42.04f) * Math.sin(Math.toRadians(26 + getAngle())));
            float translateY = (float) (pointY - rf.centerY());

            mCanvas.translate(translateX, translateY);
            mCanvas.rotate(getAngle(), rf.centerX(), rf.centerY());
            // rf starts at the origin, so its center equals half its width and height; using those
            // values as corner radii makes the shape an ellipse.
            mCanvas.drawRoundRect(rf, rf.centerX(), rf.centerY(), whitePaint);
            mCanvas.restore();

            mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 15f * circleRatio,
                    eyePaint);
            mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 15f * circleRatio,
                    eyePaint);
            mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 70f * circleRatio, whitePaint);
            mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 70f * circleRatio, whitePaint);
            mCanvas.drawLine(mouthPos[0][0], mouthPos[0][1], mouthPos[1][0], mouthPos[1][1], mouthPaint);
            mCanvas.drawCircle(mouthPos[0][0], mouthPos[0][1], 15f * circleRatio, mouthPaint);
            mCanvas.drawCircle(mouthPos[1][0], mouthPos[1][1], 15f * circleRatio, mouthPaint);

            // Both bitmaps go through the same matrix, so the markers stay on their features while
            // panning.
            canvas.drawBitmap(selBm, matrix, paint);
            canvas.drawBitmap(clipBm, matrix, null);

            if (mode > DRAG) {
                // 放大鏡: 以選取點為中心放大 1.8 倍
                Matrix m = new Matrix();
                // Scaling by 1.8 and then shifting by minus 1.8 times the marker plus (90, 60)
                // lands the marker at the zoom bitmap's center. For example, a left eye at (100,
                // 200) gets a shift of (-90, -300).
                m.postScale(1.8f, 1.8f, 0, 0);
                if (mode == LEFT_EYE) {
                    m.postTranslate(-eyePos[0][0] * 1.8f + 90f, -eyePos[0][1] * 1.8f + 60f);
                    zoomCanvas.drawBitmap(selBm, m, null);
                    zoomCanvas.drawCircle(90f, 60f, 6f, eyePaint);
                } else if (mode == RIGHT_EYE) {
                    m.postTranslate(-eyePos[1][0] * 1.8f + 90f, -eyePos[1][1] * 1.8f + 60f);
                    zoomCanvas.drawBitmap(selBm, m, null);
                    zoomCanvas.drawCircle(90f, 60f, 6f, eyePaint);
                } else if (mode == LEFT_MOUTH) {
                    m.postTranslate(-mouthPos[0][0] * 1.8f + 90f, -mouthPos[0][1] * 1.8f + 60f);
                    zoomCanvas.drawBitmap(selBm, m, null);
                    zoomCanvas.drawCircle(90f, 60f, 6f, mouthPaint);
                } else if (mode == RIGHT_MOUTH) {
                    m.postTranslate(-mouthPos[1][0] * 1.8f + 90f, -mouthPos[1][1] * 1.8f + 60f);
                    zoomCanvas.drawBitmap(selBm, m, null);
                    zoomCanvas.drawCircle(90f, 60f, 6f, mouthPaint);
                }
                // The rounded copy is a new bitmap each frame. Its 180 by 120 pixels are stretched
                // into a 420 by 250 area near the view's top-left.
                Bitmap b = getRoundedCornerBitmap(zoomBm, 15);
                canvas.drawBitmap(b,
                        new Rect(0, 0, 180, 120),
                        new Rect(80, 50, 500, 300), null);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * On ACTION_DOWN this picks what the finger grabbed, checked in order: left eye, right eye,
     * left mouth corner, right mouth corner, else a pan. ACTION_MOVE then applies that choice and
     * redraws. Other actions change nothing, so mode keeps its value until the next ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float mx = event.getX();
        float my = event.getY();

        switch (event.getAction()) {

            //觸摸屏幕事件
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(mx, my);

                // 設定開始點位置
                float eyePoint1 = (mx - curInfo[Matrix.MTRANS_X])
                        - (eyePos[0][0] * (curInfo[Matrix.MSCALE_X] - 1));
                float eyePoint2 = (my - curInfo[Matrix.MTRANS_Y])
                        - (eyePos[0][1] * (curInfo[Matrix.MSCALE_X] - 1));
                // eyePoint1 and eyePoint2 equal the marker's image position plus the touch's
                // screen offset from the marker's drawn position, since a marker p is drawn at p
                // times scale plus shift. The hit box is therefore 40 screen pixels each way at
                // any zoom. For example, with scale 2, shift 0 and a marker at x 100 drawn at 200,
                // a touch at 230 gives 130, which is inside 60 to 140.
                if ((eyePos[0][0] - 40 < eyePoint1)
                        && ((eyePos[0][0] + 40) > eyePoint1)
                        && ((eyePos[0][1] - 40) < eyePoint2)
                        && ((eyePos[0][1] + 40) > eyePoint2)) {
                    mode = LEFT_EYE;
                    startPoint.set(mx, my);
                    beforePoint.set(eyePos[0][0], eyePos[0][1]);
                } else {
                    eyePoint1 = (mx - curInfo[Matrix.MTRANS_X])
                            - (eyePos[1][0] * (curInfo[Matrix.MSCALE_X] - 1));
                    eyePoint2 = (my - curInfo[Matrix.MTRANS_Y])
                            - (eyePos[1][1] * (curInfo[Matrix.MSCALE_X] - 1));
                    if ((eyePos[1][0] - 40 < eyePoint1)
                            && ((eyePos[1][0] + 40) > eyePoint1)
                            && ((eyePos[1][1] - 40) < eyePoint2)
                            && ((eyePos[1][1] + 40) > eyePoint2)) {
                        mode = RIGHT_EYE;
                        startPoint.set(mx, my);
                        beforePoint.set(eyePos[1][0], eyePos[1][1]);
                    } else {
                        eyePoint1 = (mx - curInfo[Matrix.MTRANS_X])
                                - (mouthPos[0][0] * (curInfo[Matrix.MSCALE_X] - 1));
                        eyePoint2 = (my - curInfo[Matrix.MTRANS_Y])
                                - (mouthPos[0][1] * (curInfo[Matrix.MSCALE_X] - 1));
                        if ((mouthPos[0][0] - 40 < eyePoint1)
                                && ((mouthPos[0][0] + 40) > eyePoint1)
                                && ((mouthPos[0][1] - 40) < eyePoint2)
                                && ((mouthPos[0][1] + 40) > eyePoint2)) {
                            mode = LEFT_MOUTH;
                            startLeftMouthPoint.set(mx, my);
                            beforeLeftMouthPoint.set(mouthPos[0][0], mouthPos[0][1]);
                            // Grabbing the left corner also records the right one against the same
                            // touch, so both corners move by the same offset and the whole mouth
                            // shifts.
                            startRightMouthPoint.set(mx, my);
                            beforeRightMouthPoint.set(mouthPos[1][0], mouthPos[1][1]);
                        } else {
                            eyePoint1 = (mx - curInfo[Matrix.MTRANS_X])
                                    - (mouthPos[1][0] * (curInfo[Matrix.MSCALE_X] - 1));
                            eyePoint2 = (my - curInfo[Matrix.MTRANS_Y])
                                    - (mouthPos[1][1] * (curInfo[Matrix.MSCALE_X] - 1));
                            if ((mouthPos[1][0] - 40 < eyePoint1)
                                    && ((mouthPos[1][0] + 40) > eyePoint1)
                                    && ((mouthPos[1][1] - 40) < eyePoint2)
                                    && ((mouthPos[1][1] + 40) > eyePoint2)) {
                                mode = RIGHT_MOUTH;
                                startRightMouthPoint.set(mx, my);
                                beforeRightMouthPoint.set(mouthPos[1][0], mouthPos[1][1]);
                            } else {
                                mode = DRAG;
                            }
                        }
                    }
                }
                break;

            //多點觸摸屏幕事件
            case MotionEvent.ACTION_POINTER_DOWN:

                break;

            //觸摸屏幕并移動事件
            case MotionEvent.ACTION_MOVE:
                if (mode == LEFT_EYE) {
                    // Finger travel is divided by the scale to turn screen pixels into image
                    // pixels; at scale 2, a 40-pixel drag moves the eye 20 image pixels.
                    eyePos[0][0] = beforePoint.x
                            + ((mx - startPoint.x) * 1f / curInfo[Matrix.MSCALE_X]);
                    eyePos[0][1] = beforePoint.y
                            + ((my - startPoint.y) * 1f / curInfo[Matrix.MSCALE_X]);
                    // Moving the left eye changes the eye angle, and calculateEyes(false) turns
                    // the left mouth corner around the right one to match. Moving the right eye
                    // instead turns the right corner around the left one.
                    calculateEyes(false);
                } else if (mode == RIGHT_EYE) {
                    eyePos[1][0] = beforePoint.x
                            + ((mx - startPoint.x) * 1f / curInfo[Matrix.MSCALE_X]);
                    eyePos[1][1] = beforePoint.y
                            + ((my - startPoint.y) * 1f / curInfo[Matrix.MSCALE_X]);
                    calculateEyes(true);
                } else if (mode == LEFT_MOUTH) {
                    // calculateEyes is not called here: both corners move by the same offset, so
                    // the mouth line keeps its angle.
                    mouthPos[0][0] = beforeLeftMouthPoint.x
                            + ((mx - startLeftMouthPoint.x) * 1f / curInfo[Matrix.MSCALE_X]);
                    mouthPos[0][1] = beforeLeftMouthPoint.y
                            + ((my - startLeftMouthPoint.y) * 1f / curInfo[Matrix.MSCALE_X]);
                    mouthPos[1][0] = beforeRightMouthPoint.x
                            + ((mx - startRightMouthPoint.x) * 1f / curInfo[Matrix.MSCALE_X]);
                    mouthPos[1][1] = beforeRightMouthPoint.y
                            + ((my - startRightMouthPoint.y) * 1f / curInfo[Matrix.MSCALE_X]);
                } else if (mode == RIGHT_MOUTH) {
                    // The right corner follows the finger, then calculateEyes(true) keeps the new
                    // length but puts the corner back on the eye-line angle from the left corner.
                    mouthPos[1][0] = beforeRightMouthPoint.x
                            + ((mx - startRightMouthPoint.x) * 1f / curInfo[Matrix.MSCALE_X]);
                    mouthPos[1][1] = beforeRightMouthPoint.y
                            + ((my - startRightMouthPoint.y) * 1f / curInfo[Matrix.MSCALE_X]);
                    calculateEyes(true);
                } else if (mode == DRAG) {
                    // The pan starts from savedMatrix each time, and curInfo is refreshed so the
                    // next hit test and marker moves use the new shift.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(mx - start.x, my - start.y);
                    matrix.getValues(curInfo);
                }
                invalidate();
                break;

            //抬起事件
            case MotionEvent.ACTION_UP:
                break;

            //多點抬起事件
            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returns the result of the base view, which is true for the clickable view set up in
        // setInitData.
        return super.onTouchEvent(event);
    }

    /**
     * Rotates the whole image so the eyes are level, crops it to its non-zero bounds and writes a
     * 256 by 256 PNG to facePath, followed by one extra byte. If eyePath is not empty, it also
     * writes a 160 by 180 PNG of the eye-region oval. Returns false on any exception, or when the
     * eye crop is no more than 1 pixel wide or high.
     */
    public boolean saveFaceBitmap(String facePath, String eyePath) {
        try {
            Matrix matrix = new Matrix();
            // Rotating by the negative eye-line angle levels the eyes; for example, an eye line at
            // 10 degrees is turned by -10.
            matrix.preRotate(-getAngle());
            boolean isRotate = isRotateFace();

            // The rotated bitmap grows to hold the turned corners, and the area outside the turned
            // image has pixel value 0, which the bound scans below rely on.
            Bitmap bm = Bitmap.createBitmap(parentBm, 0, 0, parentBm.getWidth(), parentBm.getHeight(), matrix, true);

            int top = 0, bottom = 0, left = 0, right = 0;
            boolean isDone = false;

            // The four scans find the first row from the top, the last row from the bottom, the
            // first column from the left and the last column from the right that hold a non-zero
            // pixel. If none is found, each bound stays 0.
            for (int i = 0; i < bm.getHeight(); i++) {
                for (int j = 0; j < bm.getWidth(); j++) {
                    if (bm.getPixel(j, i) != 0) {
                        top = i;
                        isDone = true;
                        break;
                    }
                }
                if (isDone)
                    break;
            }

            isDone = false;
            for (int i = bm.getHeight() - 1; i >= 0; i--) {
                for (int j = bm.getWidth() - 1; j >= 0; j--) {
                    if (bm.getPixel(j, i) != 0) {
                        bottom = i;
                        isDone = true;
                        break;
                    }
                }
                if (isDone)
                    break;
            }

            isDone = false;
            for (int i = 0; i < bm.getWidth(); i++) {
                for (int j = 0; j < bm.getHeight(); j++) {
                    if (bm.getPixel(i, j) != 0) {
                        left = i;
                        isDone = true;
                        break;
                    }
                }
                if (isDone)
                    break;
            }

            isDone = false;
            for (int i = bm.getWidth() - 1; i >= 0; i--) {
                for (int j = bm.getHeight() - 1; j >= 0; j--) {
                    if (bm.getPixel(i, j) != 0) {
                        right = i;
                        isDone = true;
                        break;
                    }
                }
                if (isDone)
                    break;
            }

            // The crop is fitted to 256 pixels along its longer side and centered along the
            // shorter one. For w 100 and h 200, ratio is 1.28 and wDis is 64, so the target runs
            // from x 64 to 191.
            int w = right - left;
            int h = bottom - top;
            int wDis = 0, hDis = 0;

            if (w < h) {
                float ratio = 256f / h;
                wDis = (int) ((256f - w * ratio) * 0.5f);
            } else {
                float ratio = 256f / w;
                hDis = (int) ((256f - h * ratio) * 0.5f);
            }
            Bitmap result = Bitmap.createBitmap(256, 256,
                    Bitmap.Config.ARGB_8888);
            Canvas rsCanvas = new Canvas(result);

            // isRotate mirrors the face about the center when the right eye is farther from the
            // image center than the left one.
            if (isRotate)
                rsCanvas.scale(-1, 1, 128, 128);
            rsCanvas.drawBitmap(bm, new Rect(left, top, right, bottom),
                    new Rect(wDis, hDis, 255 - wDis, 255 - hDis), paint);

            // tx and ty give the left eye's position in bm. Its distance from the image center is
            // kept, its direction is built from _angle and _angle2, and half of bm's growth over
            // the source is added because the rotated image sits centered in bm.
            float _angle = 90 - getAngle(eyePos[0][0], eyePos[0][1],
                    eyePos[1][0], eyePos[1][1]);
            float _angle2 = getAngle(eyePos[0][0], eyePos[0][1],
                    parentBm.getWidth() * .5f, parentBm.getHeight() * .5f);
            float eyeDis1 = Utils.getDistance(eyePos[0][0], eyePos[0][1],
                    parentBm.getWidth() * .5f, parentBm.getHeight() * .5f);

            float tx = parentBm.getWidth() * .5f
                    + eyeDis1
                    * (float) Math.cos(Math.toRadians(_angle2 + _angle + 90))
                    + 0.5f * (bm.getWidth() - parentBm.getWidth());
            float ty = parentBm.getHeight()
                    * 0.5f
                    - eyeDis1
                    * (float) Math.sin(Math.toRadians(_angle2 + _angle + 90))
                    + 0.5f * (bm.getHeight() - parentBm.getHeight());

            float _angle3 = getAngle(eyePos[1][0], eyePos[1][1], parentBm.getWidth() * .5f, parentBm.getHeight() * .5f);
            float eyeDis2 = Utils.getDistance(eyePos[1][0], eyePos[1][1],
                    parentBm.getWidth() * .5f, parentBm.getHeight() * .5f);
            // x is the midpoint of the two eyes' rotated x values, scaled by 256 over bm's width,
            // and mirrored like the crop when isRotate is set.
            int x = (int) (((parentBm.getWidth() * .5f + eyeDis2
                    * (float) Math.cos(Math.toRadians(_angle3 + _angle + 90))
                    + 0.5f * (bm.getWidth() - parentBm.getWidth())) + tx) * 0.5f * (256f / bm
                    .getWidth()));

            if (isRotate)
                x = 255 - x;

            // 由底部往上找第一個非透明像素的距離
            int y = 0;
            // y counts rows up from the bottom of the 256-pixel output in column x until the first
            // non-zero pixel, checking at most 128 rows. It stays 0 when none is found.
            for (int i = 0; i < 128; i++) {
                if (result.getPixel(x, 255 - i) != 0) {
                    y = i;
                    break;
                }
            }

            try (FileOutputStream out1 = new FileOutputStream(facePath)) {
                result.compress(Bitmap.CompressFormat.PNG, 100, out1);
                // write(int) stores only the low 8 bits, and y is below 128, so one byte after the
                // PNG data carries it.
                out1.write(y);
            }

            result.recycle();

            // An empty eyePath skips the eye crop and returns true.
            if (eyePath.length() <= 0) {
                bm.recycle();
                return true;
            } else {

                Paint pt = new Paint();
                pt.setAntiAlias(true);
                pt.setColor(Color.RED);

                // The oval is drawn at the left eye's leveled position (tx, ty) with only the
                // 26-degree offset and no turn, since bm is already level. DST_IN then keeps bm's
                // pixels only inside the oval.
                Bitmap tmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
                        Config.ARGB_4444);
                Canvas tmpCanvas = new Canvas(tmp);
                tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                tmpCanvas.save();

                double pointX = tx
                        + ((eyeRatio * 42.04f) * Math.cos(Math
                        .toRadians(26)));
                float translateX = (float) (pointX - rf.centerX());
                double pointY = ty
                        + ((eyeRatio * 42.04f) * Math.sin(Math
                        .toRadians(26)));
                float translateY = (float) (pointY - rf.centerY());

                tmpCanvas.translate(translateX, translateY);
                tmpCanvas
                        .drawRoundRect(rf, rf.centerX(), rf.centerY(), pt);
                tmpCanvas.restore();

                Canvas canvas = new Canvas(bm);
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawBitmap(tmp, 0, 0, paint);
                tmp.recycle();


                // 儲存眼睛眉毛遮罩
                isDone = false;
                // These are the same four scans as above, now run over the masked bm, so they give
                // the oval's bounds within the image.
                for (int i = 0; i < bm.getHeight(); i++) {
                    for (int j = 0; j < bm.getWidth(); j++) {
                        if (bm.getPixel(j, i) != 0) {
                            top = i;
                            isDone = true;
                            break;
                        }
                    }
                    if (isDone)
                        break;
                }

                isDone = false;
                for (int i = bm.getHeight() - 1; i >= 0; i--) {
                    for (int j = bm.getWidth() - 1; j >= 0; j--) {
                        if (bm.getPixel(j, i) != 0) {
                            bottom = i;
                            isDone = true;
                            break;
                        }
                    }
                    if (isDone)
                        break;
                }

                isDone = false;
                for (int i = 0; i < bm.getWidth(); i++) {
                    for (int j = 0; j < bm.getHeight(); j++) {
                        if (bm.getPixel(i, j) != 0) {
                            left = i;
                            isDone = true;
                            break;
                        }
                    }
                    if (isDone)
                        break;
                }

                isDone = false;
                for (int i = bm.getWidth() - 1; i >= 0; i--) {
                    for (int j = bm.getHeight() - 1; j >= 0; j--) {
                        if (bm.getPixel(i, j) != 0) {
                            right = i;
                            isDone = true;
                            break;
                        }
                    }
                    if (isDone)
                        break;
                }

                // A box of 1 pixel or less, for example when the oval falls outside the image,
                // returns false without writing eyePath.
                if (right - left > 1 && bottom - top > 1) {
                    Bitmap result1 = Bitmap.createBitmap(160, 180, Config.ARGB_8888);
                    Canvas rsCanvas1 = new Canvas(result1);

                    if (isRotate)
                        rsCanvas1.scale(-1, 1, 80, 90);
                    // The oval's bounds are stretched to 160 by 180, the same aspect as rf, and
                    // mirrored like the face crop.
                    rsCanvas1.drawBitmap(bm, new Rect(left, top, right, bottom), new Rect(0, 0, 160, 180), this.paint);
                    bm.recycle();

                    try (FileOutputStream out2 = new FileOutputStream(eyePath)) {
                        result1.compress(Bitmap.CompressFormat.PNG, 100, out2);
                    }
                    result1.recycle();

                } else {
                    bm.recycle();
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    public void viewDestroy() {
        destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Recomputes eyeRatio and rf from the eye distance, then re-places one mouth corner so the
     * mouth line is parallel to the eye line while keeping its current length. false moves the
     * left corner to the right corner plus that length at the eye angle plus 180 degrees; true
     * moves the right corner out from the left one at the eye angle. For example, eyes 152 apart
     * give eyeRatio 2 and a 320 by 360 rf.
     */
    private void calculateEyes(boolean isUpdateRightMouth) {
        eyeRatio = Utils.getDistance(eyePos[0][0], eyePos[0][1], eyePos[1][0], eyePos[1][1]) / 76f;
        rf = new RectF(0, 0, 160f * eyeRatio, 180f * eyeRatio);

        double mouthDis = Utils.getDistance(mouthPos[0][0], mouthPos[0][1], mouthPos[1][0], mouthPos[1][1]);
        if (!isUpdateRightMouth) {
            double radians = Math.toRadians(getAngle() + 180);
            mouthPos[0][0] = (float) (mouthPos[1][0] + (mouthDis * Math.cos(radians)));
            mouthPos[0][1] = (float) (mouthPos[1][1] + (mouthDis * Math.sin(radians)));
        } else {
            double radians = Math.toRadians(getAngle());
            mouthPos[1][0] = (float) (mouthPos[0][0] + (mouthDis * Math.cos(radians)));
            mouthPos[1][1] = (float) (mouthPos[0][1] + (mouthDis * Math.sin(radians)));
        }
    }

    /**
     * atan2 receives the x change first, so the result in degrees is measured from the positive y
     * axis toward positive x: straight down, (0, 1), gives 0 and straight right gives 90.
     */
    private float getAngle(float fromX, float fromY, float toX, float toY) {
        double delta_x = toX - fromX;
        double delta_y = toY - fromY;
        double radians = Math.atan2(delta_x, delta_y);
        return (float) (radians * 180.0 / Math.PI);
    }

    /**
     * Returns the eye-line angle in degrees from the positive x axis, truncated to an int;
     * subtracting the y-axis angle from 90 converts it. Level eyes give 90 from atan2 and 0 here,
     * and a right eye straight below the left one gives 90.
     */
    private int getAngle() {
        double delta_x = eyePos[1][0] - eyePos[0][0];
        double delta_y = eyePos[1][1] - eyePos[0][1];
        double radians = Math.atan2(delta_x, delta_y);
        return 90 - (int) (radians * 180.0 / Math.PI);
    }

    /**
     * True when the right eye lies farther from the image center than the left eye; equal
     * distances give false.
     */
    private boolean isRotateFace() {
        float centerX = parentBm.getWidth() * 0.5f;
        float centerY = parentBm.getHeight() * 0.5f;

        float length1 = (float) Math.sqrt(Math.pow(eyePos[0][0] - centerX, 2) + Math.pow(eyePos[0][1] - centerY, 2));
        float length2 = (float) Math.sqrt(Math.pow(eyePos[1][0] - centerX, 2) + Math.pow(eyePos[1][1] - centerY, 2));
        return length2 > length1;
    }

    /**
     * These getters return the live arrays, so writing into them changes the view's markers
     * without a redraw.
     */
    public float[] getLeftEye() {
        return eyePos[0];
    }

    public float[] getRightEye() {
        return eyePos[1];
    }

    public float[] getLeftMouth() {
        return mouthPos[0];
    }

    public float[] getRightMouth() {
        return mouthPos[1];
    }

    public float[] getEyeSize() {
        return eyeSize;
    }

    public ArrayList<CropModel> getFaceLandMark() {
        return _faceData;
    }

    /**
     * Returns the input bitmap, which is recycled once destroy runs.
     */
    public Bitmap getClipBitmap() {
        return parentBm;
    }

    /**
     * Frees the drawing state and recycles every bitmap, including the caller's input held in
     * parentBm. setInitData must run again before the view is drawn or touched.
     */
    public void destroy() {
        matrix = null;
        savedMatrix = null;
        paint = null;
        eyePaint = null;
        mouthPaint = null;
        mCanvas = selCanvas = zoomCanvas = null;
        if (zoomBm != null) {
            zoomBm.recycle();
            zoomBm = null;
        }
        if (selBm != null) {
            selBm.recycle();
            selBm = null;
        }
        if (parentBm != null) {
            parentBm.recycle();
            parentBm = null;
        }
        if (clipBm != null) {
            clipBm.recycle();
            clipBm = null;
        }
    }

    /**
     * Returns a new bitmap of the same size with corners rounded by the given number of pixels. An
     * anti-aliased rounded rectangle is drawn first, then SRC_IN keeps the source only where that
     * shape has alpha.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
