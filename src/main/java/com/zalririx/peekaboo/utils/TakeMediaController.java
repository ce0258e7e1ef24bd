/*
 * Lets an activity pick or capture a photo or video and hands the resulting file to a listener.
 * The two dialog methods each offer a photo and a video choice and start a gallery pick or a
 * camera intent with one of four request codes. The host activity must forward its
 * onActivityResult here so that the matching case can finish the work. Captured media goes into a
 * timestamped file in the external cache, whose URI is also saved in the activity's intent for the
 * result step. Photos wider than the target width are downsampled and rotated in place, and videos
 * for which VideoUtils.isVideoTrimRequired is true pass through VideoTrimDialog before delivery.
 */
package com.zalririx.peekaboo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;

import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.dialog.VideoTrimDialog;
import com.zalririx.peekaboo.model.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakeMediaController {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so they
     * must stay distinct.
     */
    public static final int RC_SELECT_PICTURE = 1002;
    public static final int RC_SELECT_VIDEO = 1003;
    public static final int RC_TAKE_PICTURE = 1004;
    public static final int RC_TAKE_VIDEO = 1005;

    /**
     * Yields names such as tempFileName_12345.jpg from a millisecond time and an extension.
     */
    private static final String TEMP_FILE_PATH_PATTERN = "tempFileName_%d.%s";
    private static final String PIC_EXTENSION = "jpg";
    private static final String VIDEO_EXTENSION = "mp4";

    private ActionBarActivity activity;
    private OnMediaTakenListener listener;

    /**
     * Target maximum width in pixels, taken once at construction from the x of
     * UIUtils.getScreenSize().
     */
    private final int resizeImageWidth;
    /**
     * Kept as a field so that the trim callbacks in the camera-video case can still reach the
     * captured file after onActivityResult returns.
     */
    private File chosenFile;
    /**
     * Passed to UIUtils.getImageRotation; it is set when a photo pick or photo capture starts and
     * stays 0 until then.
     */
    private long captureTime = 0;

    /**
     * onMediaSelected reports gallery picks and onMediaTaken reports camera captures, each with
     * the final file to use.
     */
    public interface OnMediaTakenListener {
        void onMediaSelected(File mediaFile, MediaType type);
        void onMediaTaken(File mediaFile, MediaType type);
    }

    /**
     * Keeps the source extension but replaces the name with a timestamp; two calls in the same
     * millisecond give the same name.
     */
    public static String getCacheFileName(String fileName) {
        return String.format(TEMP_FILE_PATH_PATTERN, System.currentTimeMillis(), FileUtils.getExtension(fileName));
    }

    public TakeMediaController(ActionBarActivity activity, OnMediaTakenListener listener) {
        this.activity = activity;
        this.listener = listener;
        resizeImageWidth = UIUtils.getScreenSize().x;
    }

    /**
     * Does nothing when no activity was given; item 0 starts the photo pick and item 1 the video
     * pick, matching the order of items.
     */
    public void showSelectMediaDialog() {
        if (null != this.activity) {

            String[] items = {activity.getString(R.string.select_photo), activity.getString(R.string.select_video)};

            Dialog mediaChooserDialog = new AlertDialog.Builder(this.activity)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    getImageFromMemory();
                                    break;

                                case 1:
                                    getVideoFromMemory();
                                    break;
                            }
                        }
                    })
                    .setCancelable(true)
                    .create();
            mediaChooserDialog.setCanceledOnTouchOutside(true);
            mediaChooserDialog.show();
        }
    }

    /**
     * Laid out like the select dialog, but item 0 starts the camera for a photo and item 1 starts
     * it for a video.
     */
    public void showTakeMediaDialog() {
        if (null != this.activity) {

            String[] items = {activity.getString(R.string.take_photo), activity.getString(R.string.take_video)};

            Dialog mediaChooserDialog = new AlertDialog.Builder(this.activity)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    takeImage();
                                    break;

                                case 1:
                                    takeVideo();
                                    break;
                            }
                        }
                    })
                    .setCancelable(true)
                    .create();
            mediaChooserDialog.setCanceledOnTouchOutside(true);
            mediaChooserDialog.show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the listener hears nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_SELECT_PICTURE:
                    // Only paths that FileUtils resolves and reports as local are used; anything
                    // else shows the remote-media message instead.
                    String filePath = FileUtils.getPath(activity, data.getData());
                    if (null != filePath && FileUtils.isLocal(filePath)) {
                        String newFileName = getCacheFileName(filePath);
                        // The picked image is copied under a new cache name, so the resize below
                        // rewrites the returned file rather than the picked path.
                        chosenFile = FileUtils.copyFileInCache(filePath, newFileName);
                        resizeAndRotateImage(chosenFile);
                        if (null != listener) {
                            listener.onMediaSelected(chosenFile, MediaType.PHOTO);
                        }
                    } else {
                        UIUtils.showMessage(R.string.remote_media_error_msg);
                    }
                    break;

                case RC_SELECT_VIDEO:
                    filePath = FileUtils.getPath(activity, data.getData());
                    if (null != filePath && FileUtils.isLocal(filePath)) {
                        // When no trim is needed the video is copied and delivered at once;
                        // otherwise the trim dialog opens on the original path, and only a
                        // completed trim reaches the listener.
                        if (!VideoUtils.isVideoTrimRequired(activity, filePath)) {
                            String newFileName = getCacheFileName(filePath);
                            chosenFile = FileUtils.copyFileInCache(filePath, newFileName);
                            if (null != listener) {
                                listener.onMediaSelected(chosenFile, MediaType.VIDEO);
                            }
                        } else {
                            VideoTrimDialog.newInstance(filePath, new VideoTrimDialog.OnVideoTrimListener() {
                                @Override
                                public void onVideoTrimCompleted(File trimmedFile) {
                                    if (null != listener) {
                                        listener.onMediaSelected(trimmedFile, MediaType.VIDEO);
                                    }
                                }

                                @Override
                                public void onVideoTrimCancelled() {}

                            }).show(activity.getSupportFragmentManager(), VideoTrimDialog.TAG);
                        }
                    } else {
                        UIUtils.showMessage(R.string.remote_media_error_msg);
                    }
                    break;

                case RC_TAKE_PICTURE:
                    // The camera result does not have to carry the output URI, so the one that
                    // takeImage saved in the activity's intent is read back here.
                    Uri uri = activity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (null != uri) {
                        chosenFile = new File(uri.getPath());
                        resizeAndRotateImage(chosenFile);
                        if (null != listener) {
                            listener.onMediaTaken(chosenFile, MediaType.PHOTO);
                        }
                    }
                    break;

                case RC_TAKE_VIDEO:
                    uri = activity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (null != uri) {
                        chosenFile = new File(uri.getPath());
                        // The camera file is delivered unchanged when no trim is needed; otherwise
                        // it is deleted once the trim completes or is cancelled, so only the
                        // trimmed copy is kept.
                        if (!VideoUtils.isVideoTrimRequired(activity, chosenFile.getAbsolutePath())) {
                            if (null != listener) {
                                listener.onMediaTaken(chosenFile, MediaType.VIDEO);
                            }
                        } else {
                            VideoTrimDialog.newInstance(chosenFile.getAbsolutePath(), new VideoTrimDialog.OnVideoTrimListener() {
                                @Override
                                public void onVideoTrimCompleted(File trimmedFile) {
                                    FileUtils.deleteFile(chosenFile.getAbsolutePath());
                                    if (null != listener) {
                                        listener.onMediaTaken(trimmedFile, MediaType.VIDEO);
                                    }
                                }

                                @Override
                                public void onVideoTrimCancelled() {
                                    FileUtils.deleteFile(chosenFile.getAbsolutePath());
                                }
                            }).show(activity.getSupportFragmentManager(), VideoTrimDialog.TAG);
                        }
                    }
                    break;
            }
        }
    }

    private void getImageFromMemory() {
        captureTime = System.currentTimeMillis();
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, RC_SELECT_PICTURE);
    }

    private void getVideoFromMemory() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        activity.startActivityForResult(intent, RC_SELECT_VIDEO);
    }

    private void takeImage() {
        try {
            captureTime = System.currentTimeMillis();
            // Creates the empty target file first; the camera then writes into it through
            // EXTRA_OUTPUT.
            Uri imgUri = getTempUri(true);

            // create Intent to take a picture and save it to the file
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            // Saved on the activity's own intent so that onActivityResult can find the same file
            // later.
            activity.getIntent().putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

            activity.startActivityForResult(cameraIntent, RC_TAKE_PICTURE);
        } catch (Exception e) {
            Logger.e(getClass(), e);
        }
    }

    private void takeVideo() {
        try {
            Uri videoUri = getTempUri(false);

            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            // EXTRA_DURATION_LIMIT is measured in seconds, so recordings stop at 30 seconds.
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            activity.getIntent().putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

            activity.startActivityForResult(takeVideoIntent, RC_TAKE_VIDEO);
        } catch (Exception e) {
            Logger.e(getClass(), e);
        }
    }

    /**
     * Builds the file name from the current time and the photo or video extension inside the
     * external cache directory, creates the file empty if it is absent, and returns its file URI;
     * a failed creation throws IOException to the caller.
     */
    private Uri getTempUri(boolean isPhoto) throws IOException {
        String filename = String.format(TEMP_FILE_PATH_PATTERN,
                System.currentTimeMillis(),
                isPhoto ? PIC_EXTENSION : VIDEO_EXTENSION);
        File tempFile = new File(activity.getExternalCacheDir(), filename);
        if (!tempFile.exists()) {
            tempFile.createNewFile();
        }
        return Uri.fromFile(tempFile);
    }

    /**
     * Rewrites the file in place as a downsampled and rotated JPEG, but only when it is wider than
     * resizeImageWidth; narrower files keep their contents. Returns false for a missing file or a
     * failed write, and true otherwise.
     */
    private boolean resizeAndRotateImage(File imgFile) {
        boolean result = false;

        if (null != imgFile && imgFile.exists()) {
            result = true;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions without allocating pixels; if decoding fails, outWidth is
            // -1, which fails the width check below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            int origWidth = options.outWidth;
            if (origWidth > resizeImageWidth) {
                int inSampleSize = 1;
                // Finds the smallest power of two that brings the width down to the target or
                // below. For a 4000-wide image and a target of 1080, widths of 4000 and 2000 still
                // exceed it but 1000 does not, so the sample size is 4.
                while (origWidth / inSampleSize > resizeImageWidth) {
                    inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                Bitmap scaledBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                int imgRotation = UIUtils.getImageRotation(imgFile, captureTime);
                Bitmap rotatedBitmap = (imgRotation == 0) ? scaledBitmap : UIUtils.rotateBitmap(scaledBitmap, imgRotation);
                // The scaled bitmap is freed here only when a separate rotated one replaces it;
                // with no rotation both names refer to one bitmap, which is freed in finally.
                if (imgRotation != 0 && null != scaledBitmap) scaledBitmap.recycle();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imgFile);
                    // Quality 100 is the highest JPEG setting; the output overwrites the original
                    // file.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } catch (Exception e) {
                    Logger.e(getClass(), e);
                    result = false;
                } finally {
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (IOException e) {}
                    }

                    if (null != rotatedBitmap) {
                        rotatedBitmap.recycle();
                    }
                }
            }
        }

        return result;
    }
}
