/*
 * Follows media from the add flow's choices through the code that fetches and prepares it.
 * MediaFlow picks a source and a type and feeds back the picker or camera result. Wide photos are
 * copied into the cache, scaled to the screen width and turned by their EXIF orientation, while
 * the narrow one from the gallery is kept as it is. Videos are copied, or sent to the trim dialog
 * when too long. Remote or unresolved picks are refused with a toast. The camera feature is
 * switched on in setUp so that camera choices are offered.
 */
package com.zalririx.peekaboo.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zalririx.peekaboo.MediaFlow;
import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.TestSupport;
import com.zalririx.peekaboo.dialog.VideoTrimDialog;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static com.zalririx.peekaboo.MediaFlow.isCacheCopy;
import static com.zalririx.peekaboo.MediaFlow.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakeMediaControllerTest {

    private MediaFlow flow;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        flow = new MediaFlow(null);
    }

    /** A gallery's content: Uri whose DATA column holds this path. */
    private static Uri gallery(String data) {
        // The Uri is keyed by the path's hash so each path gets its own Uri. The one-row cursor
        // registered for it on the shadow content resolver is what a query on that Uri returns.
        Uri uri = Uri.parse("content://gallery/" + data.hashCode());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.MediaColumns.DATA));
        cursor.setResults(new Object[][]{{data}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        return uri;
    }

    @Test
    public void pickedPhotoIsCopiedIntoTheCacheResizedAndTurned() throws Exception {
        File photo = TestSupport.jpeg("wide.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        flow.answer(flow.choose("Album", 0), Activity.RESULT_OK, Uri.fromFile(photo));

        Media media = flow.saved();
        File copy = new File(media.getUri());
        assertEquals(MediaType.PHOTO, media.getType());
        assertTrue(isCacheCopy(flow.activity, copy, "jpg"));
        // The screen is 320 px wide: half the width, then a quarter turn.
        assertEquals("100x200", size(copy));
        // The picked file itself is left untouched.
        assertEquals("400x200", size(photo));
    }

    @Test
    public void narrowPhotoFromTheGalleryIsLeftAsItIs() throws Exception {
        File photo = TestSupport.jpeg("narrow.jpeg", 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
        flow.answer(flow.choose("Album", 0), Activity.RESULT_OK, gallery(photo.getPath()));

        File copy = new File(flow.saved().getUri());
        assertTrue(isCacheCopy(flow.activity, copy, "jpeg"));
        // Although its EXIF says a quarter turn, the 200-wide copy keeps 200x100 and its .jpeg
        // extension.
        assertEquals("200x100", size(copy));
    }

    @Test
    public void remoteOrUnknownPhotoIsRefused() {
        String message = flow.activity.getString(R.string.remote_media_error_msg);
        // A gallery entry whose DATA is a web address is refused, and so is a content Uri with no
        // cursor behind it; neither case saves any media.
        flow.answer(flow.choose("Album", 0), Activity.RESULT_OK,
                gallery("https://example.org/photo.jpg"));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        flow.answer(flow.choose("Album", 1), Activity.RESULT_OK, Uri.parse("content://nowhere/1"));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(flow.saved());
    }

    @Test
    public void pickedShortVideoIsCopied() throws Exception {
        // Album with choice 1 is the video picker; a 3 s video is copied without the trim dialog.
        Intent pick = flow.choose("Album", 1);
        assertEquals("video/*", pick.getType());
        flow.answer(pick, Activity.RESULT_OK, Uri.fromFile(TestSupport.video("short.mp4")));
        assertNull(flow.activity.getSupportFragmentManager().findFragmentByTag(VideoTrimDialog.TAG));
        // No sounds are recorded for a video.
        assertEquals(View.GONE, flow.activity.findViewById(R.id.container_record_baby_name).getVisibility());
        assertEquals(View.GONE, flow.activity.findViewById(R.id.container_record_boo).getVisibility());

        Media media = flow.saved();
        assertEquals(MediaType.VIDEO, media.getType());
        assertTrue(isCacheCopy(flow.activity, new File(media.getUri()), "mp4"));
        assertEquals(3000, VideoUtils.getDuration(flow.activity, media.getUri()));
    }

    @Test
    public void takenPhotoReachesTheScreenAndACancelledOneChangesNothing() throws Exception {
        Intent capture = flow.choose("Camera", 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled capture with no data saves nothing.
        flow.answer(capture, Activity.RESULT_CANCELED, null);
        assertNull(flow.saved());

        capture = flow.choose("Camera", 0);
        // The camera is told to write into a new jpg in the cache. The test fills that file with a
        // 400x200 JPEG marked for a quarter turn before answering.
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(isCacheCopy(flow.activity, output, "jpg"));
        File photo = TestSupport.jpeg("camera.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        Files.copy(photo.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        flow.answer(capture, Activity.RESULT_OK, null);

        // The saved Uri is that same file, now scaled and turned in place: 400x200 is halved to
        // 200x100, then turned to 100x200.
        assertEquals(output.getPath(), flow.saved().getUri());
        assertEquals("100x200", size(output));
    }

    @Test
    public void takenLongVideoIsTrimmedAndTheOriginalDeleted() throws Exception {
        Intent capture = flow.choose("Camera", 1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The capture is limited to 30 s, matching the trim dialog's 300-tick cap.
        assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(TestSupport.video("long.mp4").toPath(), output.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        flow.answer(capture, Activity.RESULT_OK, null);

        VideoTrimDialog dialog = (VideoTrimDialog) flow.activity.getSupportFragmentManager()
                .findFragmentByTag(VideoTrimDialog.TAG);
        // Done is pressed on the default ticks 1 to 300, so the cut lasts (300 − 1) × 100 = 29 900
        // ms.
        dialog.getDialog().findViewById(R.id.btn_done).performClick();
        shadowOf(flow.activity.getMainLooper()).idle();

        Media media = flow.saved();
        assertTrue(isCacheCopy(flow.activity, new File(media.getUri()), "mp4"));
        assertEquals(29900, VideoUtils.getDuration(flow.activity, media.getUri()));
        // Unlike a picked video, the camera's own output file is deleted once the trimmed copy
        // exists.
        assertFalse(output.exists());
    }
}
