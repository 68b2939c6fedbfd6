package com.elritix.facedetection.Views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.elritix.facedetection.Activity.ImageControlActivity;
import com.elritix.facedetection.Constants;
import com.elritix.facedetection.Utils.FileUtils;
import com.elritix.facedetection.Utils.Utils;

import java.io.File;

/**
 * The face "with animation" (the guide popup's auto option); it is never shown. Its constructor
 * levels the face by the eye line and writes one 256x256 PNG to every save path, the eyes
 * closing and the mouth opening a little more from one path to the next, through meshes laid out
 * as FaceEmotionView lays them. The levelled face goes unchanged to every origin path when
 * Constants.SAVE_ORIGIN_IMAGE is set. The result goes to ImageControlActivity.setResult.
 */
public class EditEmotionView extends View {
    private static final int EYES_MESH_WIDTH = 6, EYES_MESH_HEIGHT = 4;
    private static final int MOUTH_MESH_WIDTH = 10, MOUTH_MESH_HEIGHT = 5;

    public EditEmotionView(ImageControlActivity activity, Bitmap btmp, String[] savePaths, String[] originPaths,
                           float[] leftEye, float[] rightEye, float[] mouthLeft, float[] mouthRight, float[] eyeSize) {
        super(activity);

        float angle = Utils.getAngleFromPosition(leftEye[0], leftEye[1], rightEye[0], rightEye[1]);
        Bitmap face = Utils.getRotateBitmapFromAngle(btmp, angle);
        // the same turn for the points: about the origin, then into the turned bounds
        Matrix matrix = new Matrix();
        matrix.setRotate(angle - 90);
        RectF bounds = new RectF(0, 0, btmp.getWidth(), btmp.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        float[] pts = { leftEye[0], leftEye[1], rightEye[0], rightEye[1], mouthLeft[0], mouthLeft[1], mouthRight[0], mouthRight[1] };
        matrix.mapPoints(pts);

        float eyeWidth = eyeSize[0] > 0 ? eyeSize[0] : (pts[2] - pts[0]) * 0.5f;
        float eyeHeight = eyeSize[1] > 0 ? eyeSize[1] * 2 : eyeWidth * 0.6f;
        float mouthWidth = pts[6] - pts[4];
        float mouthHeight = eyeSize[2] > 0 ? eyeSize[2] * 2 : mouthWidth * 0.5f;

        boolean isDone = true;
        for (int i = 0; i < savePaths.length; i++) {
            float t = savePaths.length > 1 ? i / (float) (savePaths.length - 1) : 0;
            Bitmap out = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.scale(256f / face.getWidth(), 256f / face.getHeight());
            canvas.drawBitmap(face, 0, 0, null);
            // eyes: the inner rows move toward the eye line (closing)
            for (int e = 0; e < 2; e++) {
                drawMesh(canvas, face, pts[e * 2] - eyeWidth / 2, pts[e * 2 + 1] - eyeHeight / 2, eyeWidth, eyeHeight,
                        EYES_MESH_WIDTH, EYES_MESH_HEIGHT, 1 - 0.9f * t);
            }
            // mouth: the inner rows move away from the line between the corners (opening)
            drawMesh(canvas, face, pts[4], (pts[5] + pts[7]) / 2 - mouthHeight / 2, mouthWidth, mouthHeight,
                    MOUTH_MESH_WIDTH, MOUTH_MESH_HEIGHT, 1 + 0.5f * t);
            isDone &= save(out, savePaths[i]);
        }
        if (Constants.SAVE_ORIGIN_IMAGE) {
            Bitmap origin = Bitmap.createScaledBitmap(face, 256, 256, true);
            for (String path : originPaths) {
                isDone &= save(origin, path);
            }
        }
        activity.setResult(isDone);
    }

    private static boolean save(Bitmap bm, String path) {
        return new File(FileUtils.saveBitmapToFile(bm, path, "", Bitmap.CompressFormat.PNG)).isFile();
    }

    /**
     * Draws the part of face inside (x, y, w, h) through a cols x rows mesh whose inner vertices
     * are moved vertically by factor about the mesh's middle line; the border stays in place.
     */
    private static void drawMesh(Canvas canvas, Bitmap face, float x, float y, float w, float h, int cols, int rows, float factor) {
        Rect r = new Rect(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h));
        if (!r.intersect(0, 0, face.getWidth(), face.getHeight()) || r.width() < 2 || r.height() < 2) {
            return;
        }
        Bitmap part = Bitmap.createBitmap(face, r.left, r.top, r.width(), r.height());
        float[] verts = new float[(cols + 1) * (rows + 1) * 2];
        float middle = r.exactCenterY();
        for (int row = 0, k = 0; row <= rows; row++) {
            for (int col = 0; col <= cols; col++, k += 2) {
                float vy = r.top + r.height() * row / (float) rows;
                boolean inner = row > 0 && row < rows && col > 0 && col < cols;
                verts[k] = r.left + r.width() * col / (float) cols;
                verts[k + 1] = inner ? middle + (vy - middle) * factor : vy;
            }
        }
        canvas.drawBitmapMesh(part, cols, rows, verts, 0, null, 0, null);
    }
}
