/*
 * Shared test fixtures: reset clears the process-wide state that would otherwise carry over
 * between tests, and the other helpers make files, stored persons and screens. Every test calls
 * reset first, so singletons are built afresh and AsyncTasks run synchronously. The file helpers
 * write to the application's cache directories and return the File, which tests then pass to
 * storePerson or compare with what the screens saved.
 */
package com.zalririx.peekaboo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zalririx.peekaboo.activity.PersonDetailsActivity;
import com.zalririx.peekaboo.activity.SettingsActivity;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;
import com.zalririx.peekaboo.storage.LocalStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the tests: the app's process-wide state and small fixtures. */
public final class TestSupport {

    /**
     * The app's singletons live as long as its process; under Robolectric that spans tests, so
     * they are cleared for each test's fresh application. AsyncTasks run at once.
     */
    public static void reset() throws Exception {
        // Each class must declare a static field named "instance", or getDeclaredField throws and
        // the test fails in setup.
        for (Class<?> singleton : new Class<?>[]{Database.class, LocalStorage.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting the static field to null makes the next getInstance build a new object tied
            // to the new test's application.
            instance.set(null, null);
        }
        // Clearing the flag allows one interstitial to show again in each test.
        PeekabooApplication.isInterstitialAlreadyShowed = false;
        // Running each task on the calling thread means its results are in place by the time the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static Person storePerson(String name, MediaType type, String uri, boolean selected) {
        Person person = new Person();
        Media media = new Media();
        media.setType(type);
        media.setUri(uri);
        person.setMedia(media);
        person.setName(name);
        person.setSelected(selected);
        // Writing the same person again later updates its row: PersonDetailsActivityTest does so
        // and still finds a single person.
        Database.getInstance().writePerson(person);
        return person;
    }

    /** A person whose photo is a solid PNG of this colour. */
    public static Person storePhotoPerson(String name, int color, boolean selected)
            throws IOException {
        return storePerson(name, MediaType.PHOTO, photo(name + ".png", color).getPath(), selected);
    }

    /** A solid PNG photo in the cache directory. */
    public static File photo(String name, int color) throws IOException {
        // A fixed 40x40 size gives centerColor the pixel at (20, 20).
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A JPEG photo in the cache directory, with the given EXIF orientation. */
    public static File jpeg(String name, int width, int height, int orientation)
            throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels are left as the new bitmap created them, because only the EXIF tag
            // matters to the code under test.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // orientation is one of ExifInterface's ORIENTATION_ values, stored as its decimal string.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file, so the tag can be read back from the same path.
        exif.saveAttributes();
        return file;
    }

    /** A test video (media/short.mp4: 3 s, media/long.mp4: 40 s) copied into the cache directory. */
    public static File video(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Test videos are loaded from the classpath under /media/.
        try (InputStream in = TestSupport.class.getResourceAsStream("/media/" + name)) {
            // REPLACE_EXISTING lets a test ask for the same video more than once.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public static File file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        // createNewFile leaves an existing file as it is, so the result is an empty file only if
        // none was there already.
        file.createNewFile();
        return file;
    }

    /** The details screen opened from the settings screen, as the app opens it. */
    public static PersonDetailsActivity openDetails(Person person) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Going through launch and taking the started Intent gives the same extras the app would
        // send; a null person opens the screen for a new person.
        PersonDetailsActivity.launch(settings, person);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(PersonDetailsActivity.class, intent).setup().get();
    }

    /** Clicks the view with this content description, as an ImageButton's label. */
    public static void clickDescribed(Activity activity, String description) {
        ArrayList<View> views = new ArrayList<>();
        // The first match is clicked, so at least one view in the window must carry this
        // description.
        activity.getWindow().getDecorView().findViewsWithText(views, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
    }

    /** The colour at the centre of what the ImageView shows. */
    public static int centerColor(ImageView view) {
        // The drawable must be a BitmapDrawable, which is what a decoded file or resource gives.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Advances the clock step by step, so that animation frames, which wait for it, keep time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        // The clock moves in 10 ms steps with the looper idled after each one. idle(7000) takes
        // 700 steps, and a value that is not a multiple of 10 rounds up: 3105 runs 311 steps,
        // which is 3110 ms.
        for (long step = 0; step < millis; step += 10) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
