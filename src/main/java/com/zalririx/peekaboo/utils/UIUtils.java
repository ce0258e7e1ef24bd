/*
 * Small UI helpers that reach the system through PeekabooApplication's static context: toasts,
 * camera detection, screen size, image orientation, bitmap rotation and resource Uris.
 * getImageRotation and rotateBitmap work as a pair, where the first finds how many degrees a
 * captured photo must turn and the second applies that turn. All of these depend on the
 * application having been created first.
 */
package com.zalririx.peekaboo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalririx.peekaboo.PeekabooApplication;

import java.io.File;
import java.io.IOException;

public class UIUtils {

    public static void showMessage(int resId) {
        // Using the application context lets this be called from code that holds no Activity, and
        // the toast then shows for the long duration.
        Toast.makeText(PeekabooApplication.getContext(), resId, Toast.LENGTH_LONG).show();
    }

    public static boolean checkCameraHardware() {
        return PeekabooApplication.getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The screen's size in pixels.
     */
    public static Point getScreenSize() {
        // The default display is read afresh on every call, so the result follows whichever
        // display state is current when the method runs.
        WindowManager windowManager = (WindowManager) PeekabooApplication.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The clockwise rotation in degrees that shows the image upright: the orientation that
     * MediaStore holds for a photo taken since captureTime (a camera app stores its photo there),
     * else the file's own EXIF orientation.
     */
    public static int getImageRotation(File imageFile, long captureTime) {
        // Only rows with DATE_TAKEN at or after captureTime match, and the descending sort puts
        // the newest first. The row is not matched to imageFile, so the file itself is consulted
        // only when no row matches.
        Cursor cursor = PeekabooApplication.getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                MediaStore.Images.ImageColumns.DATE_TAKEN + ">=?",
                new String[]{String.valueOf(captureTime)},
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed on every path.
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // A tag that is missing reads as ORIENTATION_NORMAL; that value, and any flip or
            // transpose value, falls through the switch and leaves rotation at 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            // An unreadable file is logged and treated as already upright, giving 0.
            Logger.e(UIUtils.class, e);
        }
        return rotation;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        // A 90 or 270 degree turn swaps width and height: a 40x30 bitmap comes back as 30x40.
        matrix.postRotate(degrees);
        // Passing true for the filter argument smooths the pixels when the rotation is not a
        // multiple of 90 degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    /**
     * An android.resource: Uri string for a drawable or raw resource, which ImageView.setImageURI
     * and MediaPlayer.create open.
     */
    public static String resIdToUri(int resId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + PeekabooApplication.getContext().getPackageName() + "/" + resId;
    }
}
