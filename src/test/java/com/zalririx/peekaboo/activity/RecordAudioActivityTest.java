/*
 * Drives the audio recorder screen through its whole cycle under Robolectric. It always reaches
 * the screen through the details screen's record button, so the recorder runs on the intent that
 * screen really sends. The first test covers Done with nothing recorded, the one-second countdown
 * and progress, the automatic stop at the limit and the file path handed back. The second covers
 * stopping early and backing out, which must cancel and delete the file. setUp resets shared state
 * through TestSupport before each test.
 */
package com.zalririx.peekaboo.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import static com.zalririx.peekaboo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Opened by the details screen's record button for the name: 3 s at most. */
    private RecordAudioActivity open() {
        PersonDetailsActivity details =
                Robolectric.buildActivity(PersonDetailsActivity.class).setup().get();
        details.findViewById(R.id.btn_record_sound_baby_name).performClick();
        // The recorder is built from the intent the details screen started for a result, so the
        // time limit it shows comes from that screen and not from this test.
        return Robolectric.buildActivity(RecordAudioActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
    }

    private static String counter(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txt_record_counter)).getText().toString();
    }

    /** The Done item as the action bar shows it. */
    private static boolean doneEnabled(Activity activity) {
        // Idling the main looper first lets anything queued there run before the item is read. The
        // item is then found by its title, and get(0) fails if no Done item is on screen.
        shadowOf(activity.getMainLooper()).idle();
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, "Done",
                View.FIND_VIEWS_WITH_TEXT);
        return views.get(0).isEnabled();
    }

    @Test
    public void recordsCountsDownStopsAtTheLimitAndReturnsTheFile() {
        RecordAudioActivity activity = open();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggle_record);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_record);
        assertEquals("00:03", counter(activity));
        // With nothing recorded, Done only shows a toast and keeps the screen open.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_audio_record_error_msg),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertFalse(doneEnabled(activity));
        // The counter shows the time remaining while the bar shows the seconds elapsed: one second
        // in, 3 − 1 = 2 is shown and the bar reads 1.
        idle(1000);
        assertEquals("00:02", counter(activity));
        assertEquals(1, progress.getProgress());
        // Two more seconds reach the 3 s limit, so recording ends without a click and Done becomes
        // usable.
        idle(2000);
        assertEquals("00:00", counter(activity));
        assertFalse(toggle.isChecked());
        assertTrue(doneEnabled(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent()
                .getStringExtra(RecordAudioActivity.AUDIO_FILE_PATH_EXTRA);
        assertEquals(activity.getExternalCacheDir(), new File(path).getParentFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toggleStopsAndBackDeletesTheRecording() throws Exception {
        RecordAudioActivity activity = open();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggle_record);
        toggle.performClick();
        idle(1000);
        // Stopping after one second freezes the counter: three more seconds of looper time still
        // leave it at 00:02.
        toggle.performClick();
        idle(3000);
        assertEquals("00:02", counter(activity));
        // The private filePath field is read by reflection and the file is created here, so its
        // removal on back can be checked.
        File recording = new File((String) ReflectionHelpers.getField(activity, "filePath"));
        recording.createNewFile();

        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(recording.exists());
    }
}
