/*
 * Takes a face bitmap plus two eye centres and two mouth corners, rotates the bitmap by an angle
 * derived from the eye pair, and moves each feature point through that same angle about the bitmap
 * centre. The moved points define horizontal spans around each eye and the mouth. An integer given
 * at construction picks an expression type; each onDraw paints that expression into the rotated
 * bitmap through a canvas bound to it, then shows the bitmap. The smile path paints a grid of
 * white dots over each eye.
 */
package com.elritix.facedetection.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elritix.facedetection.DataModel.CropModel;
import com.elritix.facedetection.Utils.Utils;

public class FaceEmotionView extends View {
	public static final String TAG = "FaceEmotionView";

	private float[][] _vertsEyesInfo = new float[][] { new float[0],
			new float[0], new float[0], new float[0], new float[0] };

	private float[][] _vertsMouthInfo = new float[][] { new float[0],
			new float[0], new float[0], new float[0], new float[0] };

	private CropModel _leftEyeCenter, _rightEyeCenter;
	private CropModel _leftEyeLeftPos, _leftEyeRightPos;
	private CropModel _rightEyeLeftPos, _rightEyeRightPos;
	private CropModel _mouthLeftPos, _mouthRightPos;

	private static float EYE_GAP_RATIO = 0.25f;
	private static int EYES_MESH_WIDTH = 6;
	private static int EYES_MESH_HEIGHT = 4;
	/**
	 * Counts grid points, not cells: a 6 by 4 cell grid has 7 by 5 = 35 points, and the mouth grid
	 * has 11 by 6 = 66.
	 */
	private static int EYES_MESH_COUNT = (EYES_MESH_WIDTH + 1)
			* (EYES_MESH_HEIGHT + 1);
	private float[] _vertsLeftEyes, _vertsRightEyes;
	private Bitmap _originBtmp;

	private static int MOUTH_MESH_WIDTH = 10;
	private static int MOUTH_MESH_HEIGHT = 5;
	private static int MOUTH_MESH_COUNT = (MOUTH_MESH_WIDTH + 1)
			* (MOUTH_MESH_HEIGHT + 1);
	private float[] _vertsMouth;

	private Canvas _canvas;

	private enum FACE_TYPE {
		NONE, SMILE, SAD, ANGRY, SURPRISE, ALL
	}

	private FACE_TYPE _currentType = FACE_TYPE.NONE;

	/**
	 * constructor of this class
	 * 
	 * @param context
	 * @param btmp
	 * @param resInfo
	 * @param leftEye
	 * @param rightEye
	 * @param mouthLeft
	 * @param mouthRight
	 * @param emotionValue
	 */
	public FaceEmotionView(Context context, Bitmap btmp, String[] resInfo,
			float[] leftEye, float[] rightEye, float[] mouthLeft,
			float[] mouthRight, int emotionValue) {
		super(context);

		// Each point needs an x and a y, so the eye arrays hold 70 floats and the mouth array 132.
		_vertsLeftEyes = new float[EYES_MESH_COUNT * 2];
		_vertsRightEyes = new float[EYES_MESH_COUNT * 2];
		_vertsMouth = new float[MOUTH_MESH_COUNT * 2];

		_leftEyeCenter = new CropModel(leftEye[0], leftEye[1]);
		_rightEyeCenter = new CropModel(rightEye[0], rightEye[1]);
		// The constructor writes the moved coordinates back into the caller's leftEye, rightEye,
		// mouthLeft and mouthRight arrays, so callers must not expect them unchanged.
		float angle = Utils.getAngleFromPosition(leftEye[0], leftEye[1],
				rightEye[0], rightEye[1]);
		_originBtmp = Utils.getRotateBitmapFromAngle(btmp, angle);

		// rotate the feature points around the source bitmap center
		float leftEyeAngleFromCenter = Utils
				.getAngleFromPosition(leftEye[0], leftEye[1],
						btmp.getWidth() * 0.5f, btmp.getHeight() * 0.5f);
		float leftEyeDistFromCenter = Utils
				.getDistance(leftEye[0], leftEye[1], btmp.getWidth() * 0.5f,
						btmp.getHeight() * 0.5f);
		// Each point is turned into a distance and angle from the source bitmap centre, the
		// rotation angle is added, and it is converted back; y is subtracted because bitmap y
		// grows downward. The same formula with the same +90 offset is used for all four points.
		leftEye[0] = btmp.getWidth()
				* 0.5f
				+ leftEyeDistFromCenter
				* (float) Math.cos(Math.toRadians(leftEyeAngleFromCenter
						+ angle + 90.0f));
		leftEye[1] = btmp.getHeight()
				* 0.5f
				- leftEyeDistFromCenter
				* (float) Math.sin(Math.toRadians(leftEyeAngleFromCenter
						+ angle + 90.0f));
		float rightEyeAngleFromCenter = Utils.getAngleFromPosition(rightEye[0],
				rightEye[1], btmp.getWidth() * 0.5f, btmp.getHeight() * 0.5f);
		float rightEyeDistFromCenter = Utils.getDistance(rightEye[0],
				rightEye[1], btmp.getWidth() * 0.5f, btmp.getHeight() * 0.5f);
		rightEye[0] = btmp.getWidth()
				* 0.5f
				+ rightEyeDistFromCenter
				* (float) Math.cos(Math.toRadians(rightEyeAngleFromCenter
						+ angle + 90.0f));
		rightEye[1] = btmp.getHeight()
				* 0.5f
				- rightEyeDistFromCenter
				* (float) Math.sin(Math.toRadians(rightEyeAngleFromCenter
						+ angle + 90.0f));
		float mouthLeftAngleFromCenter = Utils.getAngleFromPosition(
				mouthLeft[0], mouthLeft[1], btmp.getWidth() * 0.5f,
				btmp.getHeight() * 0.5f);
		float mouthLeftDistFromCenter = Utils.getDistance(mouthLeft[0],
				mouthLeft[1], btmp.getWidth() * 0.5f, btmp.getHeight() * 0.5f);
		mouthLeft[0] = btmp.getWidth()
				* 0.5f
				+ mouthLeftDistFromCenter
				* (float) Math.cos(Math.toRadians(mouthLeftAngleFromCenter
						+ angle + 90.0f));
		mouthLeft[1] = btmp.getHeight()
				* 0.5f
				- mouthLeftDistFromCenter
				* (float) Math.sin(Math.toRadians(mouthLeftAngleFromCenter
						+ angle + 90.0f));
		float mouthRightAngleFromCenter = Utils.getAngleFromPosition(
				mouthRight[0], mouthRight[1], btmp.getWidth() * 0.5f,
				btmp.getHeight() * 0.5f);
		float mouthRightDistFromCenter = Utils.getDistance(mouthRight[0],
				mouthRight[1], btmp.getWidth() * 0.5f, btmp.getHeight() * 0.5f);
		mouthRight[0] = btmp.getWidth()
				* 0.5f
				+ mouthRightDistFromCenter
				* (float) Math.cos(Math.toRadians(mouthRightAngleFromCenter
						+ angle + 90.0f));
		mouthRight[1] = btmp.getHeight()
				* 0.5f
				- mouthRightDistFromCenter
				* (float) Math.sin(Math.toRadians(mouthRightAngleFromCenter
						+ angle + 90.0f));

		// Rebuilt from the moved coordinates so the eye centres match the rotated bitmap.
		_leftEyeCenter = new CropModel(leftEye[0], leftEye[1]);
		_rightEyeCenter = new CropModel(rightEye[0], rightEye[1]);

		// each eye mesh spans half the distance between the eyes, EYE_GAP_RATIO to each side
		float eyeGap = Utils.getDistance(leftEye[0], leftEye[1], rightEye[0],
				rightEye[1]) * EYE_GAP_RATIO;
		// For eyes 100 px apart, eyeGap is 25, so each eye span runs from 25 px left to 25 px
		// right of its centre, 50 px wide.
		_leftEyeLeftPos = new CropModel(leftEye[0] - eyeGap, leftEye[1]);
		_leftEyeRightPos = new CropModel(leftEye[0] + eyeGap, leftEye[1]);
		_rightEyeLeftPos = new CropModel(rightEye[0] - eyeGap, rightEye[1]);
		_rightEyeRightPos = new CropModel(rightEye[0] + eyeGap, rightEye[1]);

		_mouthLeftPos = new CropModel(mouthLeft[0], mouthLeft[1]);
		_mouthRightPos = new CropModel(mouthRight[0], mouthRight[1]);

		// Drawing through this canvas changes _originBtmp itself; Canvas rejects an immutable
		// bitmap, so the rotated bitmap must be mutable.
		_canvas = new Canvas(_originBtmp);

		makeFaceEmotion(emotionValue);
	}

	/**
	 * Maps 1 to 4 onto single expressions, 0 onto all of them, and any other value onto NONE;
	 * invalidate schedules onDraw to paint the choice.
	 */
	private void makeFaceEmotion(int value) {
		switch (value) {
		case 0:
			_currentType = FACE_TYPE.ALL;
			break;
		case 1:
			_currentType = FACE_TYPE.SMILE;
			break;
		case 2:
			_currentType = FACE_TYPE.SAD;
			break;
		case 3:
			_currentType = FACE_TYPE.ANGRY;
			break;
		case 4:
			_currentType = FACE_TYPE.SURPRISE;
			break;
		default:
			_currentType = FACE_TYPE.NONE;
			break;
		}

		invalidate();
	}

	/**
	 * Cell width is the eye span divided by 6 and cell height is 0.6 of the span divided by 4. For
	 * a 50 px span the grid is 50 by 30 px with cells about 8.3 by 7.5 px.
	 */
	private void makeSmileFace() {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);

		float eyeLeftWidthUnit = (_leftEyeRightPos.getX() - _leftEyeLeftPos
				.getX()) / EYES_MESH_WIDTH;
		float eyeLeftHeightUnit = (_leftEyeRightPos.getX() - _leftEyeLeftPos
				.getX())
				* 0.6f / EYES_MESH_HEIGHT;

		float eyeRightWidthUnit = (_rightEyeRightPos.getX() - _rightEyeLeftPos
				.getX()) / EYES_MESH_WIDTH;
		float eyeRightHeightUnit = (_rightEyeRightPos.getX() - _rightEyeLeftPos
				.getX())
				* 0.6f / EYES_MESH_HEIGHT;

		// mouth
		float mouthWidthLength = _mouthRightPos.getX() - _mouthLeftPos.getX();

		// The grid's top-left corner is the eye centre minus half the grid width and height, which
		// centres the dots on the eye.
		CropModel leftEyeLeftPos = new CropModel(_leftEyeCenter.getX()
				- EYES_MESH_WIDTH * 0.5f * eyeLeftWidthUnit, _leftEyeCenter.getY()
				- EYES_MESH_HEIGHT * 0.5f * eyeLeftHeightUnit);
		CropModel rightEyeLeftPos = new CropModel(_rightEyeCenter.getX()
				- EYES_MESH_WIDTH * 0.5f * eyeRightWidthUnit,
				_rightEyeCenter.getY() - EYES_MESH_HEIGHT * 0.5f * eyeRightHeightUnit);
		// Point i sits in column i % 7 and row i / 7, so i = 0 to 34 walks the rows left to right,
		// top to bottom; each dot has a 5 px radius.
		for (int i = 0; i < EYES_MESH_COUNT; ++i) {
			// draw the mesh points of both eyes
			_canvas.drawCircle(leftEyeLeftPos.getX() + (i % (EYES_MESH_WIDTH + 1))
					* eyeLeftWidthUnit,
					leftEyeLeftPos.getY() + (i / (EYES_MESH_WIDTH + 1))
							* eyeLeftHeightUnit, 5.0f, p);
			_canvas.drawCircle(rightEyeLeftPos.getX() + (i % (EYES_MESH_WIDTH + 1))
					* eyeRightWidthUnit,
					rightEyeLeftPos.getY() + (i / (EYES_MESH_WIDTH + 1))
							* eyeRightHeightUnit, 5.0f, p);
		}
	}

	private void makeSadFace() {

	}

	private void makeAngryFace() {

	}

	private void makeSurpriseFace() {

	}

	/**
	 * Paints through _canvas into the bitmap, then shows the bitmap on the canvas passed in; each
	 * redraw paints the same bitmap again.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// NONE paints nothing and only shows the bitmap as rotated.
		switch (_currentType) {
		case SMILE:
			makeSmileFace();
			break;
		case SAD:
			makeSadFace();
			break;
		case ANGRY:
			makeAngryFace();
			break;
		case SURPRISE:
			makeSurpriseFace();
			break;
		// ALL runs every expression method in turn onto the same bitmap.
		case ALL:
			makeSmileFace();
			makeSadFace();
			makeAngryFace();
			makeSurpriseFace();
			break;
		default:
			break;
		}
		// The bitmap is drawn unscaled at the view's top-left corner, so any part larger than the
		// view is cut off.
		canvas.drawBitmap(_originBtmp, 0, 0, null);
	}
}
