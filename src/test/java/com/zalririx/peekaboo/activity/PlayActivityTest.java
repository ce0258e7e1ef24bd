/*
 * Tests the play screen, the app's launcher, with paused frame timing and fake MediaPlayer
 * durations, so each person's cycle runs on the test clock. The stored persons, or the built-in
 * defaults, are shown one by one: the hands move off, the photo zooms, their sounds and the laugh
 * play, and then the next person comes. Tests move time with TestSupport.idle and check the centre
 * colour of the photo and the list of sounds that were opened.
 */
package com.zalririx.peekaboo.activity;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalririx.peekaboo.PeekabooApplication;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.zalririx.peekaboo.TestSupport.centerColor;
import static com.zalririx.peekaboo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every source a MediaPlayer opens, in order, filled by the provider set in setUp.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Animation frames wait for the clock, so that the hands take their real time.
        ShadowChoreographer.setPaused(true);
        // Every sound plays for 1 s, the laugh for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            // Media info takes a duration in ms, so a player's completion comes that much
            // test-clock time after it starts.
            return new ShadowMediaPlayer.MediaInfo(source.equals(raw(R.raw.baby_laugh)) ? 3000 : 1000, 0);
        });
    }

    private PlayActivity launch() {
        // The launch intent comes from the package manager, so this also checks that the manifest
        // makes PlayActivity the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PlayActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(PlayActivity.class, launcher).setup().get();
    }

    private DataSource raw(int resId) {
        // Has the same form as UIUtils.resIdToUri, so raw sounds compare equal to what was played.
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId);
    }

    @Test
    public void launcherShowsDefaultPersons() {
        // With no stored persons, the screen shows its default persons.
        PlayActivity activity = launch();
        ImageView image = (ImageView) activity.findViewById(R.id.img_person);
        // The centres of img_default_person_1 and img_default_person_2.
        assertEquals(0xFFF9A825, centerColor(image));
        // One full cycle takes no longer than 7000 ms on the test clock.
        idle(7000);
        assertEquals(0xFF0277BD, centerColor(image));
    }

    @Test
    public void cyclePlaysSoundsAndMovesToNextPerson() throws Exception {
        Person withSounds = TestSupport.storePhotoPerson("Ann", 0xFF00FF00, true);
        withSounds.setBabyNameAudioUri("/sounds/ann_name.3gp");
        withSounds.setBabyBooAudioUri("/sounds/ann_boo.3gp");
        Database.getInstance().writePerson(withSounds);
        // Bob has no recordings of his own, so the default name and boo sounds play for him.
        TestSupport.storePhotoPerson("Bob", 0xFFFF0000, true);

        PlayActivity activity = launch();
        ImageView image = (ImageView) activity.findViewById(R.id.img_person);
        ImageView leftHand = (ImageView) activity.findViewById(R.id.img_left_hand);
        // The hands' sideways animation is kept so it can be compared by identity later on.
        Animation sideways = leftHand.getAnimation();
        assertEquals(0xFF00FF00, centerColor(image));

        idle(6500);
        // The hands have moved off: the photo zooms.
        assertTrue(image.getAnimation() instanceof ScaleAnimation);
        idle(1000);
        assertEquals(0xFFFF0000, centerColor(image));
        // The next person gets a new hands animation.
        assertNotSame(sideways, leftHand.getAnimation());
        idle(7000);
        assertEquals(0xFF00FF00, centerColor(image));
        // Back on the first person, the very same animation object is in use again.
        assertSame(sideways, leftHand.getAnimation());

        // The expected order is Ann's name and boo, then the laugh, then Bob's default name and
        // boo, the laugh again, and finally Ann's name as her turn comes round.
        assertEquals(List.of(DataSource.toDataSource("/sounds/ann_name.3gp"),
                DataSource.toDataSource("/sounds/ann_boo.3gp"), raw(R.raw.baby_laugh),
                raw(R.raw.default_baby_name), raw(R.raw.default_baby_boo), raw(R.raw.baby_laugh),
                DataSource.toDataSource("/sounds/ann_name.3gp")), sounds);
    }

    @Test
    public void videoPersonPlaysItsVideoThenTheLaugh() throws Exception {
        TestSupport.storePerson("Vic", MediaType.VIDEO, "/videos/vic.mp4", true);
        TestSupport.storePhotoPerson("Bob", 0xFFFF0000, true);

        PlayActivity activity = launch();
        VideoView video = (VideoView) activity.findViewById(R.id.video_person);
        ImageView image = (ImageView) activity.findViewById(R.id.img_person);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        // The video path goes to the VideoView unchanged.
        assertEquals("/videos/vic.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        idle(8000);
        // While the video runs, no sound plays and the cycle does not move on, even after 8000 ms.
        assertEquals(List.of(), sounds);
        // The fake video never finishes by itself, so completion is fired by hand.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(List.of(raw(R.raw.baby_laugh)), sounds);
        // 3000 ms is the laugh's duration, after which the next person's photo shows.
        idle(3000);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(0xFFFF0000, centerColor(image));
    }

    @Test
    public void unplayableSoundMovesOn() throws Exception {
        Person person = TestSupport.storePhotoPerson("Ann", 0xFF00FF00, true);
        person.setBabyBooAudioUri("/sounds/missing.3gp");
        Database.getInstance().writePerson(person);
        TestSupport.storePhotoPerson("Bob", 0xFFFF0000, true);
        // Opening the missing file throws, so its player never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sounds/missing.3gp"),
                new IOException("missing"));

        ImageView image = (ImageView) launch().findViewById(R.id.img_person);
        idle(3100);
        // The boo can't play: the laugh starts at once and the next person follows it.
        assertEquals(List.of(raw(R.raw.default_baby_name), raw(R.raw.baby_laugh)), sounds);
        idle(3000);
        assertEquals(0xFFFF0000, centerColor(image));
    }

    @Test
    public void shuffleOnShufflesTheOrder() throws Exception {
        List<Integer> stored = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each photo puts i*0x1F in the red byte, so 0, 31, up to 217 for i = 7, all below 256
            // and all different.
            stored.add(0xFF000000 | (i * 0x1F) << 16);
            TestSupport.storePerson("P" + i, MediaType.PHOTO,
                    TestSupport.photo("p" + i + ".png", stored.get(i)).getPath(), true);
        }
        LocalStorage.from(app).setShuffle(true);

        ImageView image = (ImageView) launch().findViewById(R.id.img_person);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            shown.add(centerColor(image));
            // Each person is shown for one 7000 ms cycle.
            idle(7000);
        }
        assertNotEquals(stored, shown);
        // The same set of colours, in a different order, means every person was shown once and the
        // order was shuffled.
        assertEquals(new HashSet<>(stored), new HashSet<>(shown));
    }

    @Test
    public void tapBeepsAndShowsTheBarThatOpensSettings() {
        PlayActivity activity = launch();
        // Sounds from launching are cleared, so only the tap's sound is counted.
        sounds.clear();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down and an up 50 ms apart at the same point make one tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));

        assertEquals(List.of(raw(R.raw.poing)), sounds);
        assertTrue(activity.getSupportActionBar().isShowing());
        // The bar hides again within 3000 ms.
        idle(3000);
        assertFalse(activity.getSupportActionBar().isShowing());

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening settings also finishes the play screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsBannerAndOneInterstitialPerRun() {
        PlayActivity first = launch();
        // In this build the banner view is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) first.findViewById(R.id.adView)).getText().toString());

        // Leaving the first run shows the interstitial and sets the flag for the rest of the
        // process.
        first.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PeekabooApplication.isInterstitialAlreadyShowed);

        // A second launch in the same process leaves through settings without a new dialog, so
        // only one has been shown in total.
        shadowOf(launch()).clickMenuItem(R.id.menu_settings);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
