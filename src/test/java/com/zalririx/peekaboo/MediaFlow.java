/*
 * Test driver for the details screen's media choosers. One instance owns a details screen opened
 * through TestSupport. A test calls choose to get the Intent the screen starts, answer to hand
 * back the picker's or camera's result, and saved to press done and read what the database now
 * holds.
 */
package com.zalririx.peekaboo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalririx.peekaboo.activity.PersonDetailsActivity;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.Person;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives TakeMediaController from the details screen, which owns one, as a user would. */
public class MediaFlow {

    public final PersonDetailsActivity activity;

    public MediaFlow(Person person) {
        activity = TestSupport.openDetails(person);
    }

    /** Clicks the button, then the chooser's item: the Intent that the controller starts. */
    public Intent choose(String button, int item) {
        // Buttons are found by content description, so "Camera" or "Album" selects the chooser.
        TestSupport.clickDescribed(activity, button);
        // The item index follows the chooser's order: 0 is photo and 1 is video, as
        // cameraAndAlbumOpenTheirChoosers checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // getNextStartedActivity also removes the intent from the recorded queue, so each call
        // sees a new one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The picker's or the camera's answer, delivered through the activity. */
    public void answer(Intent request, int resultCode, Uri data) {
        shadowOf(activity).receiveResult(request, resultCode,
                data == null ? null : new Intent().setData(data));
        // Running the main looper until it is idle lets work posted by the result, such as making
        // the cache copy, finish before the test looks.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Done on the details screen: the media that it saved, or null. */
    public Media saved() {
        shadowOf(activity).clickMenuItem(com.zalririx.peekaboo.R.id.menu_done);
        List<Person> persons = Database.getInstance().readPersons();
        // Only the first stored person is read, so this suits tests that start from an empty
        // database and save one person.
        return persons.isEmpty() ? null : persons.get(0).getMedia();
    }

    public static String size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds fills outWidth and outHeight without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    public static boolean isCacheCopy(Activity activity, File file, String extension) {
        // The name must be "tempFileName_", one or more digits, a dot and the extension, and the
        // file must sit directly in the external cache directory.
        return file.getParentFile().equals(activity.getExternalCacheDir())
                && file.getName().matches("tempFileName_\\d+\\." + extension);
    }
}
