/*
 * Checks the persons grid on the settings screen against what the Database holds, under
 * Robolectric, with persons stored through TestSupport after a reset. Each row shows a name, an
 * image taken from a photo or a video frame, and a check box whose state is the stored selection.
 * Checking rows writes straight to the database and drives the buttons: edit needs exactly one
 * selection, delete needs any, and shuffle needs all. Delete goes through a confirmation that
 * outlives recreation, add runs the pick-then-details flow, and edit and the play menu start other
 * screens.
 */
package com.zalririx.peekaboo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.TestSupport;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;
import com.zalririx.peekaboo.storage.LocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static android.media.MediaMetadataRetriever.*;
import static com.zalririx.peekaboo.TestSupport.centerColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives the bitmaps real pixels, which centerColor reads to tell the persons'
 * images apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Settings is opened the way the app opens it, from the play screen's settings menu item. The
     * controller is returned so tests can recreate, stop or restart the activity.
     */
    private ActivityController<SettingsActivity> open() {
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        shadowOf(play).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(play).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private View row(Activity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_persons);
        // getChildAt indexes the rows on screen, so a position matches a person only while the
        // grid shows its first row at the top.
        return grid.getChildAt(position);
    }

    private CheckBox box(Activity activity, int position) {
        return (CheckBox) row(activity, position).findViewById(R.id.chk_person_selected);
    }

    private boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void gridShowsEveryStoredPerson() throws Exception {
        TestSupport.storePhotoPerson("Ann", 0xFF00FF00, true);
        String video = TestSupport.file("bob.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF0000FF);
        // This registers metadata for the video path: 32×32 and 6000 ms long. The only frame
        // registered is at 3 000 000 µs, which is 3 s, half the duration; the blue center expected
        // for Bob's row is that frame's colour.
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "6000");
        ShadowMediaMetadataRetriever.addFrame(video, 3_000_000, frame);
        TestSupport.storePerson("Bob", MediaType.VIDEO, video, false);

        SettingsActivity activity = open().get();
        View ann = row(activity, 0);
        View bob = row(activity, 1);
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.txt_person_name)).getText().toString());
        assertEquals(0xFF00FF00, centerColor((ImageView) ann.findViewById(R.id.img_person)));
        assertTrue(box(activity, 0).isChecked());
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.txt_person_name)).getText().toString());
        assertEquals(0xFF0000FF, centerColor((ImageView) bob.findViewById(R.id.img_person)));
        assertFalse(box(activity, 1).isChecked());
    }

    @Test
    public void selectingIsSavedAndSetsTheButtons() throws Exception {
        for (String name : new String[]{"Ann", "Bob", "Cid"}) {
            TestSupport.storePhotoPerson(name, 0xFF00FF00, false);
        }
        SettingsActivity activity = open().get();
        CheckBox selectAll = (CheckBox) activity.findViewById(R.id.chk_select_all);
        CheckBox shuffle = (CheckBox) activity.findViewById(R.id.chk_shuffle);
        assertFalse(enabled(activity, R.id.btn_edit) || enabled(activity, R.id.btn_delete));

        box(activity, 0).performClick();
        assertTrue(Database.getInstance().readPersons().get(0).isSelected());
        assertTrue(enabled(activity, R.id.btn_edit) && enabled(activity, R.id.btn_delete));
        // With two of three selected, edit turns off because it needs exactly one person, delete
        // stays on for any selection, and shuffle stays off because not everyone is selected.
        box(activity, 1).performClick();
        assertFalse(enabled(activity, R.id.btn_edit));
        assertTrue(enabled(activity, R.id.btn_delete));
        assertFalse(shuffle.isEnabled());

        // Select all checks every row and stores all three persons as selected; only once everyone
        // is selected does shuffle become enabled and able to be turned on.
        selectAll.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(3, Database.getInstance().getSelectedPersonsCount());
        assertTrue(box(activity, 2).isChecked());
        assertTrue(shuffle.isEnabled());
        shuffle.performClick();
        assertTrue(LocalStorage.from(activity).isShuffleEnabled());

        // Unchecking one row clears select all and also turns shuffle off, both on screen and in
        // LocalStorage, leaving 2 of 3 selected.
        box(activity, 2).performClick();
        assertFalse(selectAll.isChecked());
        assertFalse(shuffle.isEnabled() || shuffle.isChecked());
        assertFalse(LocalStorage.from(activity).isShuffleEnabled());
        assertEquals(2, Database.getInstance().getSelectedPersonsCount());
    }

    @Test
    public void deleteRemovesSelectedPersonsAfterConfirmation() throws Exception {
        File photo = TestSupport.photo("ann.png", 0xFF00FF00);
        File sound = TestSupport.file("ann_name.3gp");
        Person ann = TestSupport.storePerson("Ann", MediaType.PHOTO, photo.getPath(), true);
        // The name sound is attached and the row is written again, so deleting Ann must remove
        // both her photo and this file.
        ann.setBabyNameAudioUri(sound.getPath());
        Database.getInstance().writePerson(ann);
        TestSupport.storePhotoPerson("Bob", 0xFFFF0000, false);
        ActivityController<SettingsActivity> controller = open();

        controller.get().findViewById(R.id.btn_delete).performClick();
        // The activity is recreated between the click and the answer, so the confirmation must
        // come back after recreation; the dialog answered is the latest one.
        SettingsActivity activity = controller.recreate().get();
        shadowOf(activity.getMainLooper()).idle();
        // Cancelling deletes nothing: both persons and the photo remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, Database.getInstance().readPersons().size());
        assertTrue(photo.exists());

        activity.findViewById(R.id.btn_delete).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Confirming deletes only the selected Ann together with her files. The grid drops to one
        // row, and delete turns off because no selection is left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Bob", Database.getInstance().readPersons().get(0).getName());
        assertEquals(1, Database.getInstance().readPersons().size());
        assertFalse(photo.exists() || sound.exists());
        assertEquals(1, ((GridView) activity.findViewById(R.id.grid_persons)).getChildCount());
        assertFalse(enabled(activity, R.id.btn_delete));
    }

    @Test
    public void addOpensDetailsWithTheChosenPhotoAndShowsTheNewPerson() throws Exception {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();

        TestSupport.clickDescribed(activity, "Add");
        ShadowAlertDialog add = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 of the add dialog leads to another list whose first item is Take photo. A fresh
        // add dialog with item 0 chosen twice leads to an image picker.
        add.clickOnItem(1);
        assertEquals("Take photo",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        TestSupport.clickDescribed(activity, "Add");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", pick.getType());

        File chosen = TestSupport.photo("chosen.png", 0xFF00FF00);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
        Intent details = shadowOf(activity).getNextStartedActivity();
        // Settings is paused and stopped while the details screen is in front, so the restart
        // below runs the same lifecycle as returning to it.
        controller.pause().stop();
        PersonDetailsActivity detailsActivity =
                Robolectric.buildActivity(PersonDetailsActivity.class, details).setup().get();
        ((TextView) detailsActivity.findViewById(R.id.edit_name)).setText("Ann");
        // Done on the details screen saves the entered name with the chosen photo and finishes
        // that screen.
        shadowOf(detailsActivity).clickMenuItem(R.id.menu_done);
        assertTrue(detailsActivity.isFinishing());

        // Back in front, settings shows the new person in the first row with the picked photo's
        // green.
        controller.restart().start().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Ann", ((TextView) row(activity, 0).findViewById(R.id.txt_person_name))
                .getText().toString());
        assertEquals(0xFF00FF00, centerColor((ImageView) row(activity, 0).findViewById(R.id.img_person)));
    }

    @Test
    public void editOpensTheSelectedPersonAndPlayOpensPlay() throws Exception {
        TestSupport.storePhotoPerson("Ann", 0xFF00FF00, false);
        // Only Bob is selected, so edit must open his details.
        TestSupport.storePhotoPerson("Bob", 0xFFFF0000, true);
        SettingsActivity activity = open().get();

        activity.findViewById(R.id.btn_edit).performClick();
        PersonDetailsActivity details = Robolectric.buildActivity(PersonDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Bob", ((TextView) details.findViewById(R.id.edit_name)).getText().toString());

        // The play menu item starts the play screen and finishes settings.
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
