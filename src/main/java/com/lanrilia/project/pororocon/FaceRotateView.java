/*
 * Shows a photo the user can pan, with two draggable eye markers and an elliptical outline that
 * follows them, and cuts the face out once the markers are set. The constructor copies the photo,
 * seeds eyePos from Android's FaceDetector or from fixed fallback spots, and fits the photo to the
 * screen width. Each change to eyePos goes through calculateEyes, which resizes rf; onDraw and
 * getFaceBitmap both place rf with the same translate-and-rotate steps. onTouchEvent moves either
 * eye or the whole picture and keeps curInfo in step with matrix for its hit tests. getFaceBitmap
 * writes a 256 px PNG plus one gap byte to a file, returns a 160x180 crop, and recycles the
 * bitmaps onDraw uses, so the view has nothing left to draw afterward.
 */
package com.lanrilia.project.pororocon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class FaceRotateView extends View {
	/**
	 * Maps photo pixels to screen pixels; it starts as the fit-to-width scale and afterwards only
	 * gains translation from drags.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix at ACTION_DOWN, so each move applies the total finger offset to it rather
	 * than piling up per-event deltas.
	 */
	private Matrix savedMatrix = new Matrix();
	private Paint paint;
	private final static int DRAG = 1;
	private int mode = 0;
	private PointF start = new PointF();
	/**
	 * Cached values of matrix; the eye hit test and the drag conversion read scale and translation
	 * from here, so it must be refreshed whenever matrix changes.
	 */
	private float[] curInfo = new float[9];
	ArrayList<Pair<Path, Paint>> paths = new ArrayList<>();
	ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<>();
	private Bitmap parentBm, selBm, clipBm;
	private RectF rf;
	private final static int LEFT_EYE = 2;
	private final static int RIGHT_EYE = 3;
	private float eyeRatio;
	/**
	 * Eye centres in photo pixels: row 0 is the left eye, row 1 the right eye, column 0 is x and
	 * column 1 is y.
	 */
	private float[][] eyePos = new float[2][2];
	/**
	 * Finger position and eye position at the moment an eye drag starts; moves are measured from
	 * these, not from the previous event.
	 */
	private PointF startPoint = new PointF(), beforePoint = new PointF();
	/**
	 * Photo pixels per screen pixel at the starting fit; marker radii and stroke width are
	 * multiplied by it so they look the same on screen, e.g. a 2160 px photo on a 1080 px screen
	 * gives 2, so the 7 px stroke becomes 14 photo pixels.
	 */
	private float zoomLimit;

	private Bitmap leftEyeBm, rightEyeBm;
	private Canvas leftEyeCanvas, rightEyeCanvas, mCanvas;
	private Paint eyePaint, whitePaint;

	/**
	 * Magnifier panes in screen pixels: a quarter of the screen wide, three quarters of that high
	 * to match the 80x60 previews, with the right pane flush with the right edge.
	 */
	private int eyeViewWidth, eyeViewHeight, rightEyeViewX;

	/**
	 * Leaves paint, the bitmaps, rf and eyePos unset, so onDraw and getFaceBitmap only work on
	 * views built with the Bitmap constructor.
	 */
	public FaceRotateView(Context context) {
		super(context);
	}

	public FaceRotateView(Context context, Bitmap bm) {
		super(context);
		setClickable(true);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		eyePaint = new Paint();
		eyePaint.setAntiAlias(true);
		eyePaint.setColor(Color.BLUE);

		parentBm = bm;
		// FaceDetector only accepts RGB_565 bitmaps, so the photo is copied into that format; this
		// copy is also what onDraw shows.
		selBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(selBm);
		canvas.drawBitmap(bm, 0, 0, null);
		// Transparent overlay the size of the photo, so shapes drawn on it in photo coordinates
		// line up with the picture under the same matrix.
		clipBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(clipBm);

		eyeViewWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
		rightEyeViewX = getResources().getDisplayMetrics().widthPixels
				- eyeViewWidth;
		eyeViewHeight = (int) (eyeViewWidth * 0.75f);

		leftEyeBm = Bitmap.createBitmap(80, 60, Bitmap.Config.RGB_565);
		leftEyeCanvas = new Canvas(leftEyeBm);
		rightEyeBm = Bitmap.createBitmap(80, 60, Bitmap.Config.RGB_565);
		rightEyeCanvas = new Canvas(rightEyeBm);

		// Only one face is looked for, so the loop below runs once, and only when findFaces filled
		// that slot.
		FaceDetector.Face[] mFace = new FaceDetector.Face[1];
		FaceDetector mFaceDetector = new FaceDetector(bm.getWidth(),
				bm.getHeight(), mFace.length);
		int numberOfFaceDetected = mFaceDetector.findFaces(selBm, mFace);
		if (numberOfFaceDetected > 0) {
			for (FaceDetector.Face face : mFace) {
				PointF mid = new PointF();
				face.getMidPoint(mid);
				float eyesDistance = face.eyesDistance();
				// FaceDetector gives the midpoint between the eyes and their spacing, so the eyes
				// go half the spacing to each side on one horizontal line.
				eyePos[0][0] = (int) (mid.x - eyesDistance / 2);
				eyePos[0][1] = eyePos[1][1] = (int) (mid.y);
				eyePos[1][0] = (int) (mid.x + eyesDistance / 2);

				calculateEyes();
			}
		} else {
			// no face found: place the eyes at default positions
			eyePos[0][0] = bm.getWidth() / 3.f;
			eyePos[0][1] = eyePos[1][1] = bm.getHeight() * 0.5f;
			eyePos[1][0] = bm.getWidth() / 3.f * 2;

			calculateEyes();
		}
		// Scale that fits the photo's width to the screen width, e.g. 1080 / 720 = 1.5; the height
		// may then run past the screen.
		float screen_scale = (float) getResources().getDisplayMetrics().widthPixels
				/ bm.getWidth();
		zoomLimit = 1.f / screen_scale;
		matrix.postScale(screen_scale, screen_scale, 0, 0);
		matrix.getValues(curInfo);

		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setStrokeWidth(7f * zoomLimit);
	}

	/**
	 * Place the ellipse centre relative to the left eye: eyesWidth is its distance and eyeOffset
	 * its angle in degrees from the eye line, both at 76 px eye spacing. With level eyes 76 px
	 * apart, eyeRatio is 1 and the centre lands about 37.8 px right of and 18.4 px below the left
	 * eye.
	 */
	private float eyesWidth = 42.04f, eyeOffset = 26;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// The overlay is rebuilt from the current eye positions each frame; CLEAR wipes alpha
			// as well as colour.
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mCanvas.save();

			float deg = getAngle();
			// rf starts at the origin, so tx and ty put its centre eyesWidth*eyeRatio away from
			// the left eye at angle deg+eyeOffset; rotating about rf's centre then tilts it with
			// the eye line without moving that centre.
			float tx = (float) (eyePos[0][0] + eyesWidth
					* eyeRatio
					* Math.cos(Math.toRadians(deg + eyeOffset))
					- rf.centerX());
			float ty = (float) (eyePos[0][1] + eyesWidth
					* eyeRatio
					* Math.sin(Math.toRadians(deg + eyeOffset))
					- rf.centerY());
			mCanvas.translate(tx, ty);
			mCanvas.rotate(deg, rf.centerX(), rf.centerY());
			// Corner radii of half the width and height turn the rounded rectangle into an
			// ellipse.
			mCanvas.drawRoundRect(rf, rf.centerX(), rf.centerY(), whitePaint);
			mCanvas.restore();
			// Drawn after restore, so the eye dots and rings are neither translated nor rotated.
			mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 15f * zoomLimit, eyePaint);
			mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 15f * zoomLimit, eyePaint);
			mCanvas.drawCircle(eyePos[0][0], eyePos[0][1], 70f * zoomLimit, whitePaint);
			mCanvas.drawCircle(eyePos[1][0], eyePos[1][1], 70f * zoomLimit, whitePaint);
			// paint carries the contrast and brightness filter, so only the photo is tinted, not
			// the overlay over it.
			canvas.drawBitmap(selBm, matrix, paint);
			canvas.drawBitmap(clipBm, matrix, null);

			Matrix leftEyeMatrix = new Matrix();
			Matrix rightEyeMatrix = new Matrix();
			float scale = 1.5f;
			// Each preview enlarges the photo 1.5 times and shifts it so the eye lands on (40,30),
			// the centre of the 80x60 preview; e.g. an eye at x 200 maps to 300 - 260 = 40.
			leftEyeMatrix.postScale(scale, scale, 0, 0);
			leftEyeMatrix.postTranslate(-eyePos[0][0] * scale + 40,
					-eyePos[0][1] * scale + 30);
			rightEyeMatrix.postScale(scale, scale, 0, 0);
			rightEyeMatrix.postTranslate(-eyePos[1][0] * scale + 40,
					-eyePos[1][1] * scale + 30);
			leftEyeCanvas.drawBitmap(selBm, leftEyeMatrix, null);
			leftEyeCanvas.drawCircle(40, 30, 10, eyePaint);
			// The 80x60 preview is stretched into the top-left pane; the right eye's goes to the
			// top-right pane.
			canvas.drawBitmap(leftEyeBm, new Rect(0, 0, 80, 60), new Rect(0, 0,
					eyeViewWidth, eyeViewHeight), null);
			rightEyeCanvas.drawBitmap(selBm, rightEyeMatrix, null);
			rightEyeCanvas.drawCircle(40, 30, 10, eyePaint);
			canvas.drawBitmap(rightEyeBm, new Rect(0, 0, 80, 60), new Rect(
					rightEyeViewX, 0, rightEyeViewX + eyeViewWidth,
					eyeViewHeight), null);
		} catch (RuntimeException e) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(x, y);

			// margin is in screen pixels: subtracting eyeX*(scale-1) makes newX - eyeX equal the
			// touch x minus the eye's on-screen x, so the test is a 70 px square around the eye as
			// drawn. E.g. scale 0.5, no pan, eye at x 400 (drawn at 200): a touch at 210 gives
			// newX 410, inside 400±35.
			float margin = 35;
			// touch position converted into bitmap coordinates
			float newX = x - curInfo[Matrix.MTRANS_X] - eyePos[0][0] * (curInfo[Matrix.MSCALE_X] - 1);
			float newY = y - curInfo[Matrix.MTRANS_Y] - eyePos[0][1] * (curInfo[Matrix.MSCALE_X] - 1);

			// The left eye is tested first, so where both squares overlap it wins; a touch on
			// neither pans the picture.
			if (eyePos[0][0] - margin < newX && eyePos[0][0] + margin > newX
					&& eyePos[0][1] - margin < newY
					&& eyePos[0][1] + margin > newY) {
				mode = LEFT_EYE;
				startPoint.set(x, y);
				beforePoint.set(eyePos[0][0], eyePos[0][1]);
			} else {
				newX = x - curInfo[Matrix.MTRANS_X] - eyePos[1][0] * (curInfo[Matrix.MSCALE_X] - 1);
				newY = y - curInfo[Matrix.MTRANS_Y] - eyePos[1][1] * (curInfo[Matrix.MSCALE_X] - 1);

				if (eyePos[1][0] - margin < newX && eyePos[1][0] + margin > newX
						&& eyePos[1][1] - margin < newY
						&& eyePos[1][1] + margin > newY) {
					mode = RIGHT_EYE;
					startPoint.set(x, y);
					beforePoint.set(eyePos[1][0], eyePos[1][1]);
				} else {
					mode = DRAG;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == LEFT_EYE) {
				// Finger travel is divided by the scale to turn screen pixels into photo pixels,
				// e.g. a 30 px drag at scale 0.5 moves the eye 60 photo pixels.
				eyePos[0][0] = beforePoint.x + (x - startPoint.x) * 1 / curInfo[Matrix.MSCALE_X];
				eyePos[0][1] = beforePoint.y + (y - startPoint.y) * 1 / curInfo[Matrix.MSCALE_X];

				calculateEyes();
			} else if (mode == RIGHT_EYE) {
				eyePos[1][0] = beforePoint.x + (x - startPoint.x) * 1 / curInfo[Matrix.MSCALE_X];
				eyePos[1][1] = beforePoint.y + (y - startPoint.y) * 1 / curInfo[Matrix.MSCALE_X];

				calculateEyes();
			} else if (mode == DRAG) {
				// Restarting from the saved matrix applies the total offset since ACTION_DOWN;
				// curInfo is refreshed so the next hit test sees the new pan.
				matrix.set(savedMatrix);
				matrix.postTranslate(x - start.x, y - start.y);
				matrix.getValues(curInfo);
			}
			invalidate();
			break;
		default:
			break;
		}

		// The view was made clickable, so the base class returns true for ACTION_DOWN and the MOVE
		// events keep arriving.
		return super.onTouchEvent(event);
	}

	/**
	 * Transparent pixels above the bottom edge of the 256 px output, set by getFaceBitmap and read
	 * through getFaceGap.
	 */
	private int faceGap;

	/**
	 * parentBm is masked in place, so it must be mutable; any exception is printed and ends in
	 * null with parentBm and clipBm recycled.
	 */
	public Bitmap getFaceBitmap(String path) {
		try {
			leftEyeBm.recycle();
			leftEyeBm = null;
			rightEyeBm.recycle();
			rightEyeBm=null;
			selBm.recycle();
			selBm = null;

			Matrix convertMatrix = new Matrix();
			// Rotating by minus the eye-line angle levels the eyes, e.g. a right eye 10 degrees
			// lower gives a -10 degree turn.
			convertMatrix.preRotate(-getAngle());
			// Decided before parentBm is masked and recycled, since isRotateFace reads its size.
			boolean isFlip = isRotateFace();
			Bitmap newBm = Bitmap.createBitmap(parentBm, 0, 0, parentBm.getWidth(),
					parentBm.getHeight(), convertMatrix, true);

			int sx = 0, sy = 0, dx = 0, dy = 0;

			// find the bounds of the non-transparent area
			boolean isStart = false;
			// The four scans find the first non-transparent row from the top (sy) and bottom (dy)
			// and the first such column from the left (sx) and right (dx), skipping the
			// transparent corners a rotated bitmap gets.
			for (int i = 0; i < newBm.getHeight(); i++) {
				for (int j = 0; j < newBm.getWidth(); j++) {
					if (newBm.getPixel(j, i) != Color.TRANSPARENT) {
						sy = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			isStart = false;
			for (int i = newBm.getHeight() - 1; i >= 0; i--) {
				for (int j = newBm.getWidth() - 1; j >= 0; j--) {
					if (newBm.getPixel(j, i) != Color.TRANSPARENT) {
						dy = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			isStart = false;
			for (int i = 0; i < newBm.getWidth(); i++) {
				for (int j = 0; j < newBm.getHeight(); j++) {
					if (newBm.getPixel(i, j) != Color.TRANSPARENT) {
						sx = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			isStart = false;
			for (int i = newBm.getWidth() - 1; i >= 0; i--) {
				for (int j = newBm.getHeight() - 1; j >= 0; j--) {
					if (newBm.getPixel(i, j) != Color.TRANSPARENT) {
						dx = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			// dx and dy are inclusive edge pixels, so these sizes are one short of the pixel
			// count.
			int faceWidth = dx - sx, faceHeight = dy - sy;

			Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);

			float scale;
			int offsetX = 0, offsetY = 0;
			// The longer side is scaled to 256 and the shorter one centred, e.g. a 200x400 area
			// gives scale 0.64, a width of 128 and offsetX 64.
			if (faceWidth < faceHeight) {
				scale = 256 / (float) faceHeight;
				offsetX = (int) ((256 - faceWidth * scale) * 0.5f);
			} else {
				scale = 256 / (float) faceWidth;
				offsetY = (int) ((256 - faceHeight * scale) * 0.5f);
			}

			if (isFlip)
				canvas.scale(-1f, 1f, 128, 128);

			// This image is the rotated photo before the face mask is applied, filtered through
			// paint's contrast and brightness.
			canvas.drawBitmap(newBm, new Rect(sx, sy, dx, dy), new Rect(
					offsetX, offsetY, 255 - offsetX, 255 - offsetY),
					paint);
			newBm.recycle();

			// Counts transparent pixels up the middle column from the bottom, checking at most
			// 128; it stays 0 if none is opaque or the bottom pixel already is.
			faceGap = 0;
			for (int i = 0; i < 128; i++) {
				if (bm.getPixel(128, 255 - i) != Color.TRANSPARENT) {
					faceGap = i;
					break;
				}
			}

			// the face gap is written as one extra byte after the PNG data
			try (FileOutputStream fos = new FileOutputStream(path)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				// write(int) stores only the low 8 bits, which holds faceGap since it is below
				// 128.
				fos.write(faceGap);
			}

			bm.recycle();

			// The same placement as onDraw is drawn again, now filled, so the overlay becomes an
			// opaque ellipse on a transparent background.
			Paint maskPaint = new Paint();
			maskPaint.setAntiAlias(true);
			maskPaint.setColor(Color.RED);
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mCanvas.save();
			
			float deg = getAngle();
			float tx = (float) (eyePos[0][0] + eyesWidth
					* eyeRatio
					* Math.cos(Math.toRadians(deg + eyeOffset))
					- rf.centerX());
			float ty = (float) (eyePos[0][1] + eyesWidth
					* eyeRatio
					* Math.sin(Math.toRadians(deg + eyeOffset))
					- rf.centerY());
			mCanvas.translate(tx, ty);
			mCanvas.rotate(deg, rf.centerX(), rf.centerY());
			mCanvas.drawRoundRect(rf, rf.centerX(), rf.centerY(), maskPaint);
			mCanvas.restore();

			// keep only the part of the image inside the face mask
			Canvas newCanvas = new Canvas(parentBm);
			Paint blendPaint = new Paint();
			// DST_IN scales each photo pixel by the mask's alpha, so everything outside the
			// ellipse turns transparent in parentBm itself.
			blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			newCanvas.drawBitmap(clipBm, 0, 0, blendPaint);
			clipBm.recycle();
			clipBm = null;

			newBm = Bitmap.createBitmap(parentBm, 0, 0, parentBm.getWidth(),
					parentBm.getHeight(), convertMatrix, true);
			// createBitmap can return its source unchanged, so parentBm is recycled only when a
			// new bitmap came back.
			if (newBm != parentBm) {
				parentBm.recycle();
				parentBm = null;
			}

			// Same four scans, now bounding the levelled ellipse.
			isStart = false;
			for (int i = 0; i < newBm.getHeight(); i++) {
				for (int j = 0; j < newBm.getWidth(); j++) {
					if (newBm.getPixel(j, i) != Color.TRANSPARENT) {
						sy = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			isStart = false;
			for (int i = newBm.getHeight() - 1; i >= 0; i--) {
				for (int j = newBm.getWidth() - 1; j >= 0; j--) {
					if (newBm.getPixel(j, i) != Color.TRANSPARENT) {
						dy = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			isStart = false;
			for (int i = 0; i < newBm.getWidth(); i++) {
				for (int j = 0; j < newBm.getHeight(); j++) {
					if (newBm.getPixel(i, j) != Color.TRANSPARENT) {
						sx = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			isStart = false;
			for (int i = newBm.getWidth() - 1; i >= 0; i--) {
				for (int j = newBm.getHeight() - 1; j >= 0; j--) {
					if (newBm.getPixel(i, j) != Color.TRANSPARENT) {
						dx = i;
						isStart = true;
						break;
					}
				}

				if (isStart)
					break;
			}

			// A crop of one pixel or less falls through to the cleanup and null; otherwise it is
			// stretched to 160x180, the ellipse's proportions.
			if (dx - sx > 1 && dy - sy > 1) {
				bm = Bitmap.createBitmap(160, 180, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bm);
				canvas.drawBitmap(newBm,
						new Rect(sx, sy, dx, dy), new Rect(0, 0, 160, 180),
						paint);

				newBm.recycle();

				return bm;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only on an exception or a too-small crop; releases whichever bitmaps are still
		// held.
		if (parentBm != null) {
			parentBm.recycle();
			parentBm = null;
		}
		if (clipBm != null) {
			clipBm.recycle();
			clipBm = null;
		}

		return null;
	}

	private void calculateEyes() {
		// 76 px is the eye spacing at which the ellipse is 160x180, e.g. eyes 152 px apart give
		// ratio 2 and a 320x360 rect.
		eyeRatio = (float) getDistance(eyePos[0][0], eyePos[0][1], eyePos[1][0],
				eyePos[1][1]) / 76f;

		rf = new RectF(0, 0, 160 * eyeRatio, 180 * eyeRatio);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private double getDistance(float left_x, float left_y, float right_x,
			float right_y) {
		return Math.sqrt(Math.pow(Math.abs(right_x - left_x), 2)
				+ Math.pow(Math.abs(right_y - left_y), 2));
	}

	private int getAngle() {
		float x = eyePos[1][0] - eyePos[0][0];
		float y = eyePos[1][1] - eyePos[0][1];

		// atan2 is given x first, so it returns the angle from the y axis; 90 minus it is the eye
		// line's angle from the x axis in whole degrees, e.g. dx 100, dy 0 gives 0 and dx 100, dy
		// 100 gives 45, positive when the right eye is lower.
		double radian = Math.atan2(x, y);

		return 90 - (int) (radian * 180 / Math.PI);
	}

	/**
	 * True when the right eye is farther from the image centre; then the 256 px output is
	 * mirrored.
	 */
	private boolean isRotateFace() {
		float centerX = parentBm.getWidth() * 0.5f, centerY = parentBm
				.getHeight() * 0.5f;
		float leftEyeLength = (float) Math.sqrt(Math.pow(eyePos[0][0] - centerX, 2)
				+ Math.pow(eyePos[0][1] - centerY, 2));
		float rightEyeLength = (float) Math.sqrt(Math.pow(eyePos[1][0] - centerX, 2)
				+ Math.pow(eyePos[1][1] - centerY, 2));

		return rightEyeLength > leftEyeLength;

	}

	public void setBrightness(int mContrast, int mBrightness) {
		ColorMatrix cmat = new ColorMatrix();

		// Both inputs are percentages, e.g. 50 becomes 0.5.
		float contrast = mContrast / 100.f;
		float brightness = mBrightness / 100.f;

		setContrastBrightness(cmat, contrast, brightness);
		paint.setColorFilter(new ColorMatrixColorFilter(cmat));

		invalidate();
	}
	
	public int getFaceGap() {
		return faceGap;
	}

	private static void setContrastBrightness(ColorMatrix cmat, float contrast,
			float brightness) {
		// c scales each channel and t shifts it so mid-grey stays put: c*127.5 + 127.5*(1 - c) =
		// 127.5.
		float c = contrast + 1.0f;
		float t = 0.5f * (1 - c) * 255;
		float o = brightness;
		// The fourth entry of the red, green and blue rows multiplies alpha, so brightness adds
		// brightness*255 to opaque pixels; e.g. contrast 0.5 and brightness 0.2 turn red 100 into
		// 150 + 51 - 63.75 = 137.25, clamped to 0..255.
		float[] mat = new float[] { c, 0, 0, brightness, t, 0, c, 0, o, t, 0,
				0, c, o, t, 0, 0, 0, 1, 0, };
		cmat.set(mat);
	}
}
