/*
 * Runs a peekaboo loop that shows one person's photo or video at a time, slides two hand images
 * off it, plays sounds, then moves on to the next person. onCreate builds the animations, ads and
 * person list and picks the first person, and onStart begins the cycle. For a photo,
 * startHandsAnimation plays the name sound and then the boo sound; for a video, the video's own
 * end starts the step that follows. Either way a laugh sound follows, and when it ends
 * changePerson and startHandsAnimation run again. The animationCanceled flag, set in onStop and
 * cleared in onStart, stops this callback chain, while onRestart rebuilds the list before the next
 * onStart.
 */
package com.zalririx.peekaboo.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalririx.peekaboo.PeekabooApplication;
import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;
import com.zalririx.peekaboo.storage.LocalStorage;
import com.zalririx.peekaboo.utils.AdUtils;
import com.zalririx.peekaboo.utils.UIUtils;

import java.util.Collections;
import java.util.List;

public class PlayActivity extends BaseActivity {

    /**
     * Milliseconds the action bar stays visible after a tap reveals it.
     */
    private static final int ACTION_BAR_VISIBILITY_TIME = 3000;

    private static final int HANDS_MOVEMENT_DURATION = 2000;
    /**
     * Start offset of every hand slide, 2000 + 1000 = 3000 ms; the boo sound is posted with the
     * same delay so it begins as the hands begin to move.
     */
    private static final int HANDS_MOVEMENT_DELAY = HANDS_MOVEMENT_DURATION + 1000;

    private static final int ZOOM_IMAGE_DURATION = 1000;
    /**
     * Scale factor for the photo zoom, so the image grows to 125% of its size.
     */
    private static final float ZOOM_IMAGE_COEFF = 1.25f;

    private List<Person> persons;

    private GestureDetectorCompat gestureDetector;
    /**
     * Checked by the animation-end and sound/video completion callbacks so that a callback
     * arriving after onStop does not start the next step.
     */
    private boolean animationCanceled;
    /**
     * Flips on each cycle: true uses the sideways hand slides, false the downward ones.
     */
    private boolean initialHandsAnimation = true;
    /**
     * Starts at -1 so that the first changePerson increments it to index 0.
     */
    private int currentIndex = -1;
    private Person currentPerson;
    private Handler handler;

    /**
     * Holds only one baby sound at a time; playSound releases it before creating the next, so a
     * newer sound cuts off an older one still playing.
     */
    private MediaPlayer player;
    private MediaPlayer beepPlayer;

    private TranslateAnimation leftHandSideAnimation;
    private TranslateAnimation rightHandSideAnimation;
    private TranslateAnimation leftHandBottomAnimation;
    private TranslateAnimation rightHandBottomAnimation;
    private ScaleAnimation imageZoomAnimation;

    private ImageView personImage;
    private VideoView personVideo;
    private ImageView leftHandImage;
    private ImageView rightHandImage;

    private InterstitialAd interstitial;

    public static void launch(Context context) {
        Intent intent = new Intent(context, PlayActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task and clears activities
        // above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        handler = new Handler();
        gestureDetector = new GestureDetectorCompat(this,
                onActivityGestureListener);

        personImage = (ImageView) findViewById(R.id.img_person);
        personVideo = (VideoView) findViewById(R.id.video_person);
        leftHandImage = (ImageView) findViewById(R.id.img_left_hand);
        rightHandImage = (ImageView) findViewById(R.id.img_right_hand);

        // Order matters: changePerson indexes persons, so readPersons must come first, and
        // currentPerson must be set before onStart calls startHandsAnimation, which reads its
        // media.
        initAnimations();
        setupAds();
        readPersons();
        changePerson();
    }

    @Override
    protected void onStart() {
        super.onStart();
        animationCanceled = false;
        startHandsAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();

        getSupportActionBar().hide();
        // Drops the pending action-bar hide and any pending boo-sound runnable.
        handler.removeCallbacksAndMessages(null);

        animationCanceled = true;
        personVideo.stopPlayback();
        personImage.clearAnimation();
        leftHandImage.clearAnimation();
        rightHandImage.clearAnimation();

        // Released players deliver no further completion callbacks, so the sound chain ends here
        // as well.
        if (player != null) {
            player.release();
            player = null;
        }
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reset so that changePerson starts again at index 0 of the freshly read, possibly
        // reshuffled list; Android calls onRestart before onStart, so the person is ready when the
        // hands animate.
        currentIndex = -1;
        currentPerson = null;
        readPersons();
        changePerson();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector, which only reacts to single taps, and is then
        // still handled by the default implementation.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the default back handling; the interstitial shows at most once per run.
        displayInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Opens settings and closes this screen, so returning later goes through launch or
                // onCreate again.
                SettingsActivity.launch(this);
                displayInterstitial();
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private Runnable hideActionBarRunnable = new Runnable() {

        @Override
        public void run() {
            getSupportActionBar().hide();
        }
    };

    /**
     * Only single tap has an effect; every other callback does nothing and returns false.
     */
    private GestureDetector.OnGestureListener onActivityGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            playBeep();

            // The hide is posted only when the bar was hidden, so further taps while it shows do
            // not extend it; it hides 3000 ms after the tap that revealed it.
            if (!getSupportActionBar().isShowing()) {
                getSupportActionBar().show();
                handler.postDelayed(hideActionBarRunnable,
                        ACTION_BAR_VISIBILITY_TIME);
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }
    };

    private void initAnimations() {
        // Offsets are relative to the view's own size: the left hand moves one of its widths to
        // the left (toX -1) and the right hand one width to the right.
        leftHandSideAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        initHandsAnimationProperties(leftHandSideAnimation);
        // Only the two left-hand animations get this listener, so the photo zoom starts once per
        // cycle, when the left hand finishes.
        leftHandSideAnimation
                .setAnimationListener(handsAnimatorListener);

        rightHandSideAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        initHandsAnimationProperties(rightHandSideAnimation);

        // Downward variant: each hand moves by its own height (toY 1) with no horizontal change.
        leftHandBottomAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        initHandsAnimationProperties(leftHandBottomAnimation);
        leftHandBottomAnimation
                .setAnimationListener(handsAnimatorListener);

        rightHandBottomAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        initHandsAnimationProperties(rightHandBottomAnimation);

        // Scales from 1.0 to 1.25 about the view's center (pivot 0.5, 0.5); fillAfter keeps the
        // image enlarged until handsAnimatorListener clears it on the next cycle.
        imageZoomAnimation = new ScaleAnimation(1.0f, ZOOM_IMAGE_COEFF, 1.0f,
                ZOOM_IMAGE_COEFF, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        imageZoomAnimation.setDuration(ZOOM_IMAGE_DURATION);
        imageZoomAnimation.setAnimationListener(imageZoomListener);
        imageZoomAnimation.setFillAfter(true);
    }

    private void initHandsAnimationProperties(
            TranslateAnimation translateAnimation) {
        // fillAfter keeps the hands in their moved position after the slide; the next
        // startAnimation on the same view replaces it.
        translateAnimation.setFillAfter(true);
        translateAnimation.setStartOffset(HANDS_MOVEMENT_DELAY);
        translateAnimation.setDuration(HANDS_MOVEMENT_DURATION);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
    }

    private void readPersons() {
        // Relies on the returned list being modifiable, because defaults are added to it and
        // shuffling reorders it in place.
        persons = Database.getInstance().readSelectedPersons();
        // With no selected persons, two built-in photo persons are added, so the list is never
        // empty and changePerson can always index it.
        if (persons.isEmpty()) {
            Person person1 = new Person();
            Media media1 = new Media();
            media1.setType(MediaType.PHOTO);
            media1.setUri(UIUtils
                    .resIdToUri(R.drawable.img_default_person_1));
            person1.setMedia(media1);
            persons.add(person1);

            Person person2 = new Person();
            Media media2 = new Media();
            media2.setType(MediaType.PHOTO);
            media2.setUri(UIUtils
                    .resIdToUri(R.drawable.img_default_person_2));
            person2.setMedia(media2);
            persons.add(person2);
        }
        if (LocalStorage.from(this).isShuffleEnabled()) {
            Collections.shuffle(persons);
        }
    }

    private void changePerson() {
        currentIndex++;
        // Wraps around: with 3 persons the index runs 0, 1, 2, 0, and so on.
        if (currentIndex == persons.size()) {
            currentIndex = 0;
        }
        currentPerson = persons.get(currentIndex);

        Media media = currentPerson.getMedia();
        switch (media.getType()) {
            // Only the view for the current media type is visible; any other type leaves both
            // views as they were.
            case PHOTO:
                personImage.setVisibility(View.VISIBLE);
                personVideo.setVisibility(View.GONE);
                personImage.setImageURI(Uri.parse(media.getUri()));
                break;
            case VIDEO:
                personImage.setVisibility(View.GONE);
                personVideo.setVisibility(View.VISIBLE);
                personVideo.setVideoURI(Uri.parse(media.getUri()));
                // The listener is set on every switch to video; when the video ends it plays the
                // laugh, which continues the loop.
                personVideo
                        .setOnCompletionListener(videoOnCompletionListener);
                personVideo.start();
                break;
            default:
                break;
        }
    }

    private void startHandsAnimation() {
        leftHandImage.startAnimation(initialHandsAnimation ? leftHandSideAnimation
                : leftHandBottomAnimation);
        rightHandImage.startAnimation(initialHandsAnimation ? rightHandSideAnimation
                : rightHandBottomAnimation);
        initialHandsAnimation = !initialHandsAnimation;

        // Videos get no name or boo sound here; their loop continues from
        // videoOnCompletionListener instead.
        if (currentPerson.getMedia().getType() == MediaType.PHOTO) {
            playSound(currentPerson.getBabyNameAudioUri(),
                    R.raw.default_baby_name, null);
            // Runs 3000 ms later and reads currentPerson at that time; a name sound still playing
            // then is cut off by playSound.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(currentPerson.getBabyBooAudioUri(),
                            R.raw.default_baby_boo,
                            new OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (!animationCanceled) {
                                        playBabyLaughSound();
                                    }
                                }
                            });
                }
            }, HANDS_MOVEMENT_DELAY);
        }
    }

    /**
     * Uses the custom audio URI when one is set, otherwise the bundled raw resource.
     */
    private void playSound(String audioUri, int resId,
            OnCompletionListener listener) {
        if (player != null) {
            player.release();
            player = null;
        }

        if (audioUri != null) {
            player = MediaPlayer.create(PlayActivity.this,
                    Uri.parse(audioUri));
        } else {
            player = MediaPlayer.create(PlayActivity.this, resId);
        }
        if (player != null) {
            player.setOnCompletionListener(listener);
            player.start();
        } else if (listener != null) {
            listener.onCompletion(player);
        }
    }

    /**
     * Laugh completion advances to the next person and starts its hand animation, closing the
     * loop.
     */
    private void playBabyLaughSound() {
        playSound(null, R.raw.baby_laugh, new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                changePerson();
                startHandsAnimation();
            }
        });
    }

    /**
     * Uses a separate player from the baby sounds, so a tap beep never stops the current name, boo
     * or laugh.
     */
    private void playBeep() {
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        beepPlayer = MediaPlayer.create(PlayActivity.this, R.raw.poing);
        if (beepPlayer != null) {
            beepPlayer.start();
        }
    }

    private Animation.AnimationListener handsAnimatorListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Clears the zoom left from the previous person so the new image starts unscaled.
            personImage.clearAnimation();
            personImage.postInvalidate();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The zoom runs only for photos and only while the loop has not been canceled.
            if (!animationCanceled
                    && currentPerson.getMedia().getType() == MediaType.PHOTO) {
                personImage.startAnimation(imageZoomAnimation);
            }
        }
    };

    private Animation.AnimationListener imageZoomListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };

    private OnCompletionListener videoOnCompletionListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!animationCanceled) {
                // For a video person, the end of the video takes the place of the boo sound and
                // triggers the laugh.
                playBabyLaughSound();
            }
        }
    };

    private void setupAds() {
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        // The same request is used for both the banner and the interstitial.
        AdRequest adRequest = AdUtils.getAdRequest();
        adView.loadAd(adRequest);

        // Prepare the Interstitial Ad
        interstitial = new InterstitialAd(this);
        interstitial
                .setAdUnitId(getString(R.string.interstitial_unid_id));

        // Load ad into interstitial
        interstitial.loadAd(adRequest);
    }

    public void displayInterstitial() {
        // Show the interstitial only once per application run, and only if it has loaded.
        if (!PeekabooApplication.isInterstitialAlreadyShowed
                && interstitial.isLoaded()) {
            interstitial.show();
            PeekabooApplication.isInterstitialAlreadyShowed = true;
        }
    }

}
