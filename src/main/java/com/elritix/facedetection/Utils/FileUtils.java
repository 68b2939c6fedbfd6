/*
 * Bitmap file helpers: saving a bitmap to a path, reading one back, and copying a raw resource to
 * a file, with errors printed rather than thrown.
 */
package com.elritix.facedetection.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Writes bitmap to dir + name and returns that path; a null bitmap writes nothing. */
    public static String saveBitmapToFile(Bitmap bitmap, String name, String dir, Bitmap.CompressFormat format) {
        // Plain concatenation: dir needs its trailing separator, or can be empty when name is
        // already a full path.
        String path = dir + name;
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(path)) {
                // Quality 100; PNG, being lossless, ignores it.
                bitmap.compress(format, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The path comes back even when nothing was written, so callers must check that the file
        // exists.
        return path;
    }

    public static Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Where the face landmark model is kept. */
    public static String getFaceShapeModelPath(Context context) {
        return context.getFilesDir() + "/shape_predictor_68_face_landmarks.dat";
    }

    public static void copyFileFromRawToOthers(Context context, int rawId, String target) {
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            int cnt;
            // Copies in 4 KB chunks until read reports the end of the stream.
            while ((cnt = in.read(buf)) != -1) {
                out.write(buf, 0, cnt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
