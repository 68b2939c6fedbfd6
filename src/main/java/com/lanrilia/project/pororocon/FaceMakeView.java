/*
 * Touches become stroke paths in picture coordinates through the inverse of matrix; each stroke is
 * stored with its own paint in paths, and renderMask replays the whole list into clipBm before
 * each draw and before getFaceBitmap reads it. onDraw draws the picture and the mask through the
 * same matrix, so pans, zooms and turns move both together. Undo and redo move whole strokes
 * between paths and undoPaths, and starting a new stroke empties undoPaths. Changes to paths are
 * made under this view's lock, which renderMask also holds while replaying them.
 */
package com.lanrilia.project.pororocon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * FaceMakeActivity's crop view: shows the picture fitted to the view with a mask layer on top.
 * Mode 0 moves the picture (drag pans, two fingers zoom), mode 1 paints the mask with the brush
 * and mode 2 erases it; in those two a pinch changes the brush size. The mask is kept in the
 * picture's own pixels, so the crop follows any move, zoom or turn.
 */
public class FaceMakeView extends View {
    /**
     * Values for mode; 0 means neither, after a finger lifts.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private Bitmap selBm; // the picture
    /**
     * Painted pixels are red and erased ones fully transparent; getFaceBitmap treats any non-zero
     * pixel as selected.
     */
    private Bitmap clipBm; // the mask, same size as the picture
    private Canvas mCanvas;
    private final Matrix matrix = new Matrix(); // picture to screen
    private final Matrix inverse = new Matrix();
    private int rotateValue; // 0, 90, 180, 270
    /**
     * False until fit runs on a laid-out view; onDraw and onTouchEvent fit on demand while it is
     * false.
     */
    private boolean isFitted;

    /**
     * Strokes in drawing order; the order matters because an erase stroke clears only what was
     * painted before it.
     */
    private final ArrayList<Pair<Path, Paint>> paths = new ArrayList<>();
    private final ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<>();
    private Path mPath;
    private final Paint brushPaint, circlePaint, clipPaint;
    /**
     * Screen width over 720, so brush sizes look alike on any screen; for example, 1080 px gives
     * 1.5.
     */
    private final float brushRatio;
    /**
     * The brush radius in screen pixels, which is also the radius of the cursor circle.
     */
    private int brushScale;
    private int drawMode;

    private int mode;
    /**
     * mX and mY are the last stroke point in picture coordinates, startX and startY the screen
     * point where the drag began, and selX and selY the cursor centre on screen, negative while
     * hidden.
     */
    private float mX, mY, startX, startY, selX = -1, selY = -1;
    /**
     * The pinch distance when the second finger touched, and the last pinch ratio the brush size
     * reacted to.
     */
    private float oldDist = 1f, beforeZoom = 1f;
    /**
     * The matrix at the start of a drag or pinch; each move is applied to it from scratch, not
     * added up.
     */
    private final Matrix savedMatrix = new Matrix();

    public FaceMakeView(Context context, Bitmap bm) {
        super(context);
        setClickable(true);
        selBm = bm;
        clipBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(clipBm);

        brushRatio = getResources().getDisplayMetrics().widthPixels / 720f;
        brushScale = (int) (20 * brushRatio);

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setColor(Color.RED);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);

        clipPaint = new Paint();
        // The mask shows at alpha 80 of 255 over the picture.
        clipPaint.setAlpha(80);
    }

    /**
     * Fits the turned picture into the view, centred: once, and on each turn, so a new view size
     * (the size bar coming or going) keeps the user's move and zoom.
     */
    private void fit() {
        matrix.reset();
        // Turn about the picture's centre, then measure the turned bounds.
        matrix.postRotate(rotateValue, selBm.getWidth() / 2f, selBm.getHeight() / 2f);
        RectF r = new RectF(0, 0, selBm.getWidth(), selBm.getHeight());
        matrix.mapRect(r);
        // For example, a 400x200 picture turned 90 is 200x400; in a 600x600 view s = min(3, 1.5) =
        // 1.5, shown as 300x600 at x offset 150 and y 0. With no view size yet, s is 1.
        float s = getWidth() > 0 && getHeight() > 0 ? Math.min(getWidth() / r.width(), getHeight() / r.height()) : 1f;
        // Move the turned bounds to the origin before scaling, so that scaling and centring act on
        // a box at 0,0.
        matrix.postTranslate(-r.left, -r.top);
        matrix.postScale(s, s);
        matrix.postTranslate((getWidth() - r.width() * s) / 2, (getHeight() - r.height() * s) / 2);
        // A fit done before layout is redone at the next draw or touch.
        isFitted = getWidth() > 0;
    }

    /**
     * The matrix's scale factor, which its turn does not change; it converts screen lengths into
     * picture pixels.
     */
    private float scale() {
        return matrix.mapRadius(1f);
    }

    /** Repaints the mask from the stroke history. */
    private synchronized void renderMask() {
        // Clearing first makes undone strokes vanish, and replaying from scratch lets erase
        // strokes act in their order.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (Pair<Path, Paint> pair : paths) {
            mCanvas.drawPath(pair.first, pair.second);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selBm == null) {
            return;
        }
        if (!isFitted) {
            fit();
        }
        renderMask();
        canvas.drawBitmap(selBm, matrix, null);
        canvas.drawBitmap(clipBm, matrix, clipPaint);
        // The cursor circle shows only while a finger is down in a paint mode.
        if (drawMode != 0 && selX >= 0) {
            canvas.drawCircle(selX, selY, brushScale, circlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches can come before the first draw, and toPicture needs a fitted matrix.
        if (!isFitted) {
            fit();
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                startX = x;
                startY = y;
                savedMatrix.set(matrix);
                if (drawMode != 0) {
                    // A new stroke makes the redo history stale.
                    undoPaths.clear();
                    Paint p = new Paint(brushPaint);
                    // Erase strokes clear mask pixels; paint strokes draw normally.
                    p.setXfermode(drawMode == 2 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                    // Divide by the scale so the stroke's width on screen equals the circle's
                    // diameter: brushScale 20 at scale 2 gives width 20 in picture pixels, which
                    // is 40 on screen.
                    p.setStrokeWidth(brushScale * 2 / scale());
                    float[] pt = toPicture(x, y);
                    mPath = new Path();
                    mPath.moveTo(pt[0], pt[1]);
                    // The tiny segment lets a tap with no movement still leave a round dot.
                    mPath.lineTo(pt[0] + 0.1f, pt[1]);
                    mX = pt[0];
                    mY = pt[1];
                    synchronized (this) {
                        paths.add(new Pair<>(mPath, p));
                    }
                    selX = x;
                    selY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Fingers closer than 10 px give no usable ratio; spacing returns 0 when there are
                // fewer than two pointers.
                if (oldDist > 10f) {
                    mode = ZOOM;
                    beforeZoom = 1f;
                    savedMatrix.set(matrix);
                    if (mPath != null) {
                        // a pinch is no stroke: drop the one its first finger began
                        synchronized (this) {
                            paths.remove(paths.size() - 1);
                        }
                        mPath = null;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    if (drawMode == 0) {
                        matrix.set(savedMatrix);
                        // The offset from the start point is applied to savedMatrix, so moves do
                        // not pile up drift.
                        matrix.postTranslate(x - startX, y - startY);
                    } else if (mPath != null) {
                        float[] pt = toPicture(x, y);
                        synchronized (this) {
                            // The previous point is the control and the midpoint the end, which
                            // smooths the stroke; ACTION_UP draws the last half.
                            mPath.quadTo(mX, mY, (pt[0] + mX) / 2, (pt[1] + mY) / 2);
                        }
                        mX = pt[0];
                        mY = pt[1];
                        selX = x;
                        selY = y;
                    }
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        float tScale = newDist / oldDist;
                        if (drawMode == 0) {
                            matrix.set(savedMatrix);
                            // The ratio to the pinch start, applied around the fingers' midpoint.
                            matrix.postScale(tScale, tScale, (event.getX(0) + event.getX(1)) / 2,
                                    (event.getY(0) + event.getY(1)) / 2);
                        } else if (tScale != beforeZoom) {
                            // In paint modes, each change in ratio steps the radius up when the
                            // fingers spread and down when they close, by 2 * brushRatio (at least
                            // 1) clamped to 10..90 times brushRatio; at ratio 1.5 that is steps of
                            // 3 within 15..135. Then FaceMakeActivity's handler gets message 1.
                            brushScale += (tScale > beforeZoom ? 1 : -1) * Math.max(1, (int) (2 * brushRatio));
                            brushScale = Math.max((int) (10 * brushRatio), Math.min((int) (90 * brushRatio), brushScale));
                            beforeZoom = tScale;
                            ((FaceMakeActivity) getContext()).handler.sendEmptyMessage(1);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch ends the gesture; the remaining finger does
                // nothing until a new touch.
                mode = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (mPath != null) {
                    synchronized (this) {
                        // Finish the smoothed path at the last point.
                        mPath.lineTo(mX, mY);
                    }
                }
                mPath = null;
                mode = 0;
                selX = -1;
                break;
            default:
                break;
        }
        // Redraw after every event; because the view is clickable, super returns true and the rest
        // of the gesture keeps arriving.
        invalidate();
        return super.onTouchEvent(event);
    }

    private float[] toPicture(float x, float y) {
        float[] pt = { x, y };
        // Inverted on each call because matrix changes with pans, zooms and turns.
        matrix.invert(inverse);
        inverse.mapPoints(pt);
        return pt;
    }

    private float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setDrawMode(int mode) {
        drawMode = mode;
        invalidate();
    }

    public void setBrushSize(int progress) {
        // For example, at ratio 1.5, progress 10 gives a radius of 30, and getSize maps 30 back to
        // 10.
        brushScale = (int) ((10 + progress) * brushRatio);
        invalidate();
    }

    public int getSize() {
        return (int) ((brushScale / brushRatio) - 10);
    }

    public synchronized void setUndo() {
        if (paths.size() > 0) {
            // Undo moves the latest stroke to the redo stack; redo brings back the most recently
            // undone one.
            undoPaths.add(paths.remove(paths.size() - 1));
            invalidate();
        }
    }

    public synchronized void setRedo() {
        if (undoPaths.size() > 0) {
            paths.add(undoPaths.remove(undoPaths.size() - 1));
            invalidate();
        }
    }

    public void onCW() {
        turn(90);
    }

    public void onCCW() {
        turn(270);
    }

    private void turn(int degrees) {
        rotateValue = (rotateValue + degrees) % 360;
        // Refitting resets any pan and zoom.
        fit();
        invalidate();
    }

    /**
     * The painted area's bounding box cut from the picture, unpainted pixels transparent, turned
     * as shown; null when nothing, or no more than 2 px, is painted.
     */
    public Bitmap getFaceBitmap() {
        try {
            // Replay first so the mask reflects the latest undo or redo even before any draw.
            renderMask();
            int w = clipBm.getWidth(), h = clipBm.getHeight();
            int[] mask = new int[w * h];
            clipBm.getPixels(mask, 0, w, 0, 0, w, h);
            // Starting values beyond the edges make an empty mask give negative spans below.
            int startX = w, startY = h, endX = -1, endY = -1;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    if (mask[i * w + j] != 0) {
                        startX = Math.min(startX, j);
                        endX = Math.max(endX, j);
                        startY = Math.min(startY, i);
                        endY = Math.max(endY, i);
                    }
                }
            }
            // Spans are end minus start, so the box is one pixel wider and taller than them; a box
            // of 2 px or less on either side gives null.
            int nW = endX - startX, nH = endY - startY;
            if (nW <= 1 || nH <= 1) {
                return null;
            }
            int[] px = new int[(nW + 1) * (nH + 1)];
            selBm.getPixels(px, 0, nW + 1, startX, startY, nW + 1, nH + 1);
            for (int i = 0; i <= nH; i++) {
                for (int j = 0; j <= nW; j++) {
                    // Pixels outside the painted mask become transparent, so the cut takes the
                    // shape of the strokes.
                    if (mask[(startY + i) * w + startX + j] == 0) {
                        px[i * (nW + 1) + j] = Color.TRANSPARENT;
                    }
                }
            }
            // mutable: FaceRotateView masks this bitmap in place
            Bitmap sbmp = Bitmap.createBitmap(nW + 1, nH + 1, Bitmap.Config.ARGB_8888);
            sbmp.setPixels(px, 0, nW + 1, 0, 0, nW + 1, nH + 1);
            if (rotateValue == 0) {
                return sbmp;
            }
            Matrix rotMat = new Matrix();
            // Turning by rotateValue gives the crop the orientation shown on screen.
            rotMat.preRotate(rotateValue);
            Bitmap rotated = Bitmap.createBitmap(sbmp, 0, 0, sbmp.getWidth(), sbmp.getHeight(), rotMat, true);
            // The unturned copy is freed once the turned one exists.
            sbmp.recycle();
            return rotated;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void onDestroy() {
        if (clipBm != null) {
            // Only the mask belongs to this view and is recycled here.
            clipBm.recycle();
            clipBm = null;
        }
        selBm = null; // the activity recycles the picture
    }
}
