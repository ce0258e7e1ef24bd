/*
 * Exercises the video trim dialog that opens when a long video is picked from the album through
 * MediaFlow. The range bar has one tick per 100 ms and caps the selection at 300 ticks. The
 * preview plays between the two thumbs. Done cuts that range into a new cache file, while back or
 * a failed cut closes the dialog with nothing saved.
 */
package com.zalririx.peekaboo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;
import com.zalririx.peekaboo.MediaFlow;
import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.TestSupport;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.utils.VideoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import static com.zalririx.peekaboo.MediaFlow.isCacheCopy;
import static com.zalririx.peekaboo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimDialogTest {

    private MediaFlow flow;
    private File video;
    private Dialog dialog;
    private RangeBar rangeBar;

    /** The 40 s video, picked from the album: the trim dialog opens on it. */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        flow = new MediaFlow(null);
        video = TestSupport.video("long.mp4");
        // choose and answer walk the album video path with the test video as the picked file; the
        // dialog is then found by its fragment tag.
        flow.answer(flow.choose("Album", 1), Activity.RESULT_OK, Uri.fromFile(video));
        dialog = ((VideoTrimDialog) flow.activity.getSupportFragmentManager()
                .findFragmentByTag(VideoTrimDialog.TAG)).getDialog();
        rangeBar = (RangeBar) dialog.findViewById(R.id.rangebar_video);
    }

    private String thumbs() {
        return rangeBar.getLeftIndex() + "-" + rangeBar.getRightIndex();
    }

    @Test
    public void rangeBarHasATickPer100msAndAtMost30s() {
        // 40 000 ms at one tick per 100 ms gives 400 steps, plus the tick at zero, for 401 ticks.
        assertEquals(401, rangeBar.getTickCount());
        // The dialog opens on ticks 1 to 300, a span of 30 s.
        assertEquals("1-300", thumbs());
        // A 400-tick request is cut back to 300 by moving the right thumb. From there, 0-350 keeps
        // the right thumb and pulls the left one up to 350 − 300 = 50.
        rangeBar.setThumbIndices(0, 400);
        assertEquals("0-300", thumbs());
        rangeBar.setThumbIndices(0, 350);
        assertEquals("50-350", thumbs());
        // Past the last tick: the right thumb snaps back to it, and the left one follows.
        rangeBar.setThumbIndices(50, 401);
        assertEquals("100-400", thumbs());
    }

    @Test
    public void previewPlaysFromTheLeftThumbAndStopsAtTheRightOne() {
        // Ticks 50 and 200 are 5 000 and 20 000 ms; play starts at the left one.
        rangeBar.setThumbIndices(50, 200);
        CheckBox play = (CheckBox) dialog.findViewById(R.id.toggle_play_video);
        VideoView preview = (VideoView) dialog.findViewById(R.id.video_preview);
        play.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(preview).getCurrentVideoState());
        assertEquals(5000, preview.getCurrentPosition());

        // 19 000 ms is still before the right thumb, so playback goes on; at 20 000 ms it stops,
        // pauses and rewinds to 5 000.
        preview.seekTo(19000);
        idle(100);
        assertTrue(play.isChecked());
        preview.seekTo(20000);
        idle(100);
        assertFalse(play.isChecked());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(preview).getCurrentVideoState());
        assertEquals(5000, preview.getCurrentPosition());
    }

    @Test
    public void doneCutsTheRangeIntoANewCacheFile() {
        rangeBar.setThumbIndices(50, 200);
        // Done is pressed while the preview plays. Once the dialog closes, no task is left on the
        // main looper.
        dialog.findViewById(R.id.toggle_play_video).performClick();
        dialog.findViewById(R.id.btn_done).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(Duration.ZERO, shadowOf(flow.activity.getMainLooper()).getNextScheduledTaskTime());

        Media media = flow.saved();
        assertTrue(isCacheCopy(flow.activity, new File(media.getUri()), "mp4"));
        // The cut lasts 20 000 − 5 000 = 15 000 ms, and the picked file is kept.
        assertEquals(15000, VideoUtils.getDuration(flow.activity, media.getUri()));
        assertTrue(video.exists());
    }

    @Test
    public void backCancelsAndAFailedCutShowsTheError() throws Exception {
        dialog.findViewById(R.id.btn_back).performClick();
        idle(0);
        assertFalse(dialog.isShowing());

        flow.answer(flow.choose("Album", 1), Activity.RESULT_OK, Uri.fromFile(video));
        dialog = ((VideoTrimDialog) flow.activity.getSupportFragmentManager()
                .findFragmentByTag(VideoTrimDialog.TAG)).getDialog();
        // Deleting the source before Done makes the cut fail: an error toast appears, the dialog
        // closes and nothing is saved.
        video.delete();
        dialog.findViewById(R.id.btn_done).performClick();
        idle(0);
        assertEquals(flow.activity.getString(R.string.trim_video_error_msg),
                ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(flow.saved());
    }
}
