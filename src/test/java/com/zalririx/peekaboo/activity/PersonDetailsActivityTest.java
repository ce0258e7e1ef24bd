/*
 * Tests the person details screen against a database that already holds one person, "Ann", with a
 * photo and two recordings. Drafts are made through MediaFlow and the record helper below. The
 * tests then press done, back or up and check what the database holds, which files still exist and
 * whether the screen finishes.
 */
package com.zalririx.peekaboo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalririx.peekaboo.MediaFlow;
import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.TestSupport;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonDetailsActivityTest {

    /**
     * The app's own resources give the expected toast texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File savedPhoto;
    private File savedName;
    private File savedBoo;
    /**
     * The person stored in setUp, which the tests open for editing.
     */
    private Person saved;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        savedPhoto = TestSupport.photo("saved.png", 0xFF00FF00);
        savedName = TestSupport.file("saved_name.3gp");
        savedBoo = TestSupport.file("saved_boo.3gp");
        // The person is written once with only the photo.
        saved = TestSupport.storePerson("Ann", MediaType.PHOTO, savedPhoto.getPath(), true);
        saved.setBabyNameAudioUri(savedName.getPath());
        saved.setBabyBooAudioUri(savedBoo.getPath());
        // The recordings are then set and the person written again; this is the same row, as
        // doneWithoutMediaRefuses's count of 1 shows.
        Database.getInstance().writePerson(saved);
    }

    /** Records through RecordAudioActivity's result: the file that it returns. */
    private File record(Activity activity, int recordButton, String name) throws Exception {
        activity.findViewById(recordButton).performClick();
        // The request is taken from the recorded queue, so the result goes back to exactly the
        // request the button made.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The recording is an empty file in the external cache; only its path and whether it still
        // exists matter to these tests.
        File recording = TestSupport.file(name);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(RecordAudioActivity.AUDIO_FILE_PATH_EXTRA, recording.getPath()));
        return recording;
    }

    /** Picks a photo from the album: the cached copy that the screen gets. */
    private static File pickPhoto(MediaFlow flow) throws Exception {
        // Item 0 of the Album chooser picks a photo, and the answer is a file: Uri of a new PNG.
        flow.answer(flow.choose("Album", 0), Activity.RESULT_OK,
                Uri.fromFile(TestSupport.photo("picked.png", 0xFFFF0000)));
        // The screen works on a cache copy rather than the picked file, and the last file with the
        // copy prefix is taken as the new draft.
        File[] copies = flow.activity.getExternalCacheDir().listFiles(
                (dir, name) -> name.startsWith("tempFileName_"));
        return copies[copies.length - 1];
    }

    @Test
    public void doneSavesTheDraftsAndDeletesReplacedFiles() throws Exception {
        MediaFlow flow = new MediaFlow(saved);
        PersonDetailsActivity activity = flow.activity;
        ((TextView) activity.findViewById(R.id.edit_name)).setText("Anna");
        // The photo and the baby-name recording are replaced, while the boo recording is left
        // untouched.
        File photo = pickPhoto(flow);
        File name = record(activity, R.id.btn_record_sound_baby_name, "new_name.3gp");

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        Person stored = Database.getInstance().readPersons().get(0);
        assertEquals("Anna", stored.getName());
        assertEquals(photo.getPath(), stored.getMedia().getUri());
        assertEquals(name.getPath(), stored.getBabyNameAudioUri());
        assertEquals(savedBoo.getPath(), stored.getBabyBooAudioUri());
        // Saving deletes the files that were replaced and keeps the boo recording, which is still
        // in use.
        assertFalse(savedPhoto.exists() || savedName.exists());
        assertTrue(savedBoo.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithoutMediaRefuses() {
        // A null person opens the screen for a new person with no media yet.
        PersonDetailsActivity activity = TestSupport.openDetails(null);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertEquals(app.getString(R.string.no_media_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The only stored person is the one from setUp, so nothing new was written.
        assertEquals(1, Database.getInstance().readPersons().size());
    }

    @Test
    public void backAndUpDiscardTheDrafts() throws Exception {
        MediaFlow flow = new MediaFlow(saved);
        PersonDetailsActivity activity = flow.activity;
        File photo = pickPhoto(flow);
        File name = record(activity, R.id.btn_record_sound_baby_name, "new_name.3gp");
        activity.onBackPressed();
        // Back deletes the unsaved drafts but leaves every saved file in place.
        assertFalse(photo.exists() || name.exists());
        assertTrue(savedPhoto.exists() && savedName.exists() && savedBoo.exists());

        // A fresh controller is used so the activity can be recreated, as it would be on a
        // configuration change.
        ActivityController<PersonDetailsActivity> details = Robolectric.buildActivity(
                PersonDetailsActivity.class, TestSupport.openDetails(saved).getIntent()).setup();
        File boo = record(details.get(), R.id.btn_record_sound_boo, "new_boo.3gp");
        // The boo draft survives the recreation, which is what makes the later check of its
        // deletion meaningful.
        activity = details.recreate().get();
        // The up arrow reaches back handling through BaseActivity, so it discards the draft the
        // same way back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(boo.exists());
        assertTrue(activity.isFinishing());
        // The stored person still refers to the saved boo file, not to the draft.
        assertEquals(savedBoo.getPath(), Database.getInstance().readPersons().get(0).getBabyBooAudioUri());
    }

    @Test
    public void recordPlayAndDeleteSounds() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // The provider logs each source a MediaPlayer opens, so the test can see what was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        PersonDetailsActivity activity = TestSupport.openDetails(null);
        View play = activity.findViewById(R.id.btn_play_sound_baby_name);
        View delete = activity.findViewById(R.id.btn_delete_sound_baby_name);
        // For a new person with no recording, play and delete start out disabled.
        assertFalse(play.isEnabled() || delete.isEnabled());

        activity.findViewById(R.id.btn_record_sound_boo).performClick();
        // The boo request is read here, which takes it off the queue, so record below gets the
        // request made by the name button.
        assertEquals(30, shadowOf(activity).getNextStartedActivityForResult().intent
                .getIntExtra("MAX_LENGTH_EXTRA", 0));
        File name = record(activity, R.id.btn_record_sound_baby_name, "name.3gp");
        assertTrue(play.isEnabled() && delete.isEnabled());

        play.performClick();
        // Play opens the recorded file by its path.
        assertEquals(List.of(DataSource.toDataSource(name.getPath())), played);

        delete.performClick();
        // Delete first asks for confirmation. Idling before the click lets the dialog show, and
        // idling after lets the deletion and the button updates run.
        shadowOf(activity.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(name.exists());
        assertFalse(play.isEnabled() || delete.isEnabled());
    }

    @Test
    public void cameraAndAlbumOpenTheirChoosers() {
        // Without the camera feature, the camera button shows a toast instead of a chooser.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        PersonDetailsActivity activity = TestSupport.openDetails(null);
        TestSupport.clickDescribed(activity, "Camera");
        assertEquals(app.getString(R.string.no_camera_error_msg), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        TestSupport.clickDescribed(activity, "Camera");
        CharSequence[] take = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Each chooser's first two items are joined into one string, so their order is checked as
        // well as their text.
        assertEquals("Take photo, Take video", take[0] + ", " + take[1]);
        TestSupport.clickDescribed(activity, "Album");
        CharSequence[] select = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("Select photo, Select video", select[0] + ", " + select[1]);
    }
}
