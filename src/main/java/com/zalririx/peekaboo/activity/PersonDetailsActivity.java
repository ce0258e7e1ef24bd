/*
 * Edits a person record, either an existing one passed in the launch intent or a new one. The user
 * picks or captures a photo or video through TakeMediaController and records two audio clips
 * through RecordAudioActivity. Choices are held as drafts in media, babyNameAudioUri and
 * babyBooAudioUri, apart from the loaded Person, and survive recreation through the saved state
 * bundle. On Done, replaced stored files are deleted, the drafts are copied into the Person and it
 * is written to Database. On back, every draft file that differs from the stored one is deleted. A
 * single MediaPlayer serves both play buttons.
 */
package com.zalririx.peekaboo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.dialog.DeleteConfirmationDialog;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;
import com.zalririx.peekaboo.utils.FileUtils;
import com.zalririx.peekaboo.utils.Logger;
import com.zalririx.peekaboo.utils.TakeMediaController;
import com.zalririx.peekaboo.utils.UIUtils;

import java.io.File;
import java.io.IOException;

public class PersonDetailsActivity extends BaseActivity implements TakeMediaController.OnMediaTakenListener {

    /**
     * Intent extra key carrying the serialized Person to edit; it is absent when a new person is
     * created.
     */
    private static final String PERSON_EXTRA = "PERSON_EXTRA";
    /**
     * Bundle keys for the three drafts; onSaveInstanceState writes all three, even when null.
     */
    private static final String MEDIA_STATE = "MEDIA_STATE";
    private static final String BABY_NAME_AUDIO_URI_STATE = "BABY_NAME_AUDIO_URI_STATE";
    private static final String BABY_BOO_AUDIO_URI_STATE = "BABY_BOO_AUDIO_URI_STATE";

    /**
     * Recording limits handed to RecordAudioActivity.launchForResult, which decides their unit.
     */
    private static final int MAX_BABY_NAME_AUDIO_LENGTH = 3;
    private static final int MAX_BABY_BOO_AUDIO_LENGTH = 30;

    /**
     * Request codes for the two recordings; they share the onActivityResult switch with
     * TakeMediaController's codes, so they must differ from them.
     */
    public static final int RC_RECORD_BABY_NAME_AUDIO = 1101;
    public static final int RC_RECORD_BABY_BOO_AUDIO = 1102;

    private TakeMediaController takeMediaController;

    private ImageView personImageView;
    private EditText personNameEditText;
    private ViewGroup recordBabyNameContainer;
    private ViewGroup recordBabyBooContainer;

    private ImageButton playSoundBabyName;
    private ImageButton deleteSoundBabyName;
    private ImageButton playSoundBabyBoo;
    private ImageButton deleteSoundBabyBoo;

    /**
     * Holds the stored values until Done, so comparing a draft with it tells whether a file is new
     * and may be deleted.
     */
    private Person person;
    /**
     * Drafts shown on screen; null means nothing is chosen or recorded yet.
     */
    private Media media;
    private String babyNameAudioUri;
    private String babyBooAudioUri;
    /**
     * Non-null only while a player exists; stopPlaying releases it and resets it to null.
     */
    private MediaPlayer player;

    public static void launch(Context context) {
        // A null person opens the screen for a new Person.
        launch(context, null);
    }

    public static void launch(Context context, Person person) {
        Intent intent = new Intent(context, PersonDetailsActivity.class);
        if (person != null) {
            intent.putExtra(PERSON_EXTRA, person);
        }
        context.startActivity(intent);
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        personImageView = (ImageView) findViewById(R.id.img_person);
        personNameEditText = (EditText) findViewById(R.id.edit_name);
        recordBabyNameContainer = (ViewGroup) findViewById(R.id.container_record_baby_name);
        recordBabyBooContainer = (ViewGroup) findViewById(R.id.container_record_boo);

        playSoundBabyName = (ImageButton) findViewById(R.id.btn_play_sound_baby_name);
        deleteSoundBabyName = (ImageButton) findViewById(R.id.btn_delete_sound_baby_name);
        playSoundBabyBoo = (ImageButton) findViewById(R.id.btn_play_sound_boo);
        deleteSoundBabyBoo = (ImageButton) findViewById(R.id.btn_delete_sound_boo);

        // For an existing person the drafts start equal to its stored values, so the delete
        // helpers leave those files alone until they are replaced.
        if (getIntent().hasExtra(PERSON_EXTRA)) {
            person = (Person) getIntent().getSerializableExtra(PERSON_EXTRA);
            media = person.getMedia();
            babyNameAudioUri = person.getBabyNameAudioUri();
            babyBooAudioUri = person.getBabyBooAudioUri();
        } else {
            person = new Person();
        }
        // A recreated screen, after a rotation for example, keeps its drafts.
        if (savedInstanceState != null) {
            // Restored values override the intent's values, including nulls, so a clip deleted
            // before rotation stays deleted.
            media = (Media) savedInstanceState.getSerializable(MEDIA_STATE);
            babyNameAudioUri = savedInstanceState.getString(BABY_NAME_AUDIO_URI_STATE);
            babyBooAudioUri = savedInstanceState.getString(BABY_BOO_AUDIO_URI_STATE);
        }

        // The controller reports back through onMediaSelected and onMediaTaken, which both lead to
        // processMedia.
        takeMediaController = new TakeMediaController(this, this);

        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(MEDIA_STATE, media);
        outState.putString(BABY_NAME_AUDIO_URI_STATE, babyNameAudioUri);
        outState.putString(BABY_BOO_AUDIO_URI_STATE, babyBooAudioUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here stops playback once the screen is no longer in front.
        if (player != null) {
            stopPlaying();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.person_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_done:
                handled = true;

                // Done without a photo or video keeps the screen open; handled stays true, so
                // super never sees the item.
                if (media == null) {
                    UIUtils.showMessage(R.string.no_media_error_msg);
                    break;
                }

                person.setName(personNameEditText.getText().toString());

                // Stored files are deleted before the drafts are copied in, because these
                // comparisons need the old values still on person.
                if (person.getMedia() != null && !person.getMedia().equals(this.media)) {
                    // delete previous photo if new photo was taken
                    FileUtils.deleteFile(person.getMedia().getUri());
                }

                if (person.getBabyNameAudioUri() != null && !person.getBabyNameAudioUri().equals(babyNameAudioUri)) {
                    // delete previous baby name audio if new one was recorded
                    FileUtils.deleteFile(person.getBabyNameAudioUri());
                }

                if (person.getBabyBooAudioUri() != null && !person.getBabyBooAudioUri().equals(babyBooAudioUri)) {
                    // delete previous boo audio if new one was recorded
                    FileUtils.deleteFile(person.getBabyBooAudioUri());
                }

                // Example: stored photo A and new photo B, A differs from B so A was deleted
                // above, and now person points to B.
                person.setMedia(media);
                person.setBabyNameAudioUri(babyNameAudioUri);
                person.setBabyBooAudioUri(babyBooAudioUri);
                Database.getInstance().writePerson(person);

                finish();

                break;
        }
        // Items not handled above, such as the up arrow, fall through to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // request codes handled by TakeMediaController
            case TakeMediaController.RC_SELECT_PICTURE:
            case TakeMediaController.RC_SELECT_VIDEO:
            case TakeMediaController.RC_TAKE_PICTURE:
            case TakeMediaController.RC_TAKE_VIDEO:
                takeMediaController.onActivityResult(requestCode, resultCode, data);
                break;

            case RC_RECORD_BABY_NAME_AUDIO:
            case RC_RECORD_BABY_BOO_AUDIO:
                // A cancelled recording leaves the current draft untouched.
                if (resultCode == RESULT_OK) {
                    String recordingFilePath = data.getStringExtra(RecordAudioActivity.AUDIO_FILE_PATH_EXTRA);
                    if (requestCode == RC_RECORD_BABY_NAME_AUDIO) {
                        // The previous draft is deleted only if it is not the stored clip, so the
                        // stored file lives until Done replaces it.
                        deleteBabyNameAudioFile();
                        babyNameAudioUri = recordingFilePath;
                        updateBabyNameAudioBtns();
                    } else {
                        deleteBabyBooAudioFile();
                        babyBooAudioUri = recordingFilePath;
                        updateBabyBooAudioBtns();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first; the draft cleanup below still runs afterwards.
        super.onBackPressed();

        // if user did not click "Done" button all recordings should be deleted
        deleteMediaFile();
        deleteBabyNameAudioFile();
        deleteBabyBooAudioFile();
    }

    /* TakeMediaController.OnMediaTakenListener start */

    @Override
    public void onMediaSelected(File mediaFile, MediaType type) {
        processMedia(mediaFile, type);
    }

    @Override
    public void onMediaTaken(File mediaFile, MediaType type) {
        processMedia(mediaFile, type);
    }

    /* TakeMediaController.OnMediaTakenListener end */

    public void onCameraClick(View v) {
        // Without a camera only a message is shown; picking from the album stays available.
        if (UIUtils.checkCameraHardware()) {
            takeMediaController.showTakeMediaDialog();
        } else {
            UIUtils.showMessage(R.string.no_camera_error_msg);
        }
    }

    public void onAlbumClick(View v) {
        takeMediaController.showSelectMediaDialog();
    }

    public void onBabyNameAudioClick(View v) {
        // One handler serves the record, play and delete buttons of the baby name clip, chosen by
        // view id.
        switch (v.getId()) {
            case R.id.btn_record_sound_baby_name:
                RecordAudioActivity.launchForResult(this, RC_RECORD_BABY_NAME_AUDIO, MAX_BABY_NAME_AUDIO_LENGTH);
                break;

            case R.id.btn_play_sound_baby_name:
                startPlaying(babyNameAudioUri);
                break;

            case R.id.btn_delete_sound_baby_name:
                // Deletion happens only after confirmation. The player is stopped first, since it
                // may be reading this file. A stored clip is not removed here; the uri becomes
                // null, so on Done the stored uri differs from null and that file is deleted then.
                new DeleteConfirmationDialog(R.string.delete_audio_confirm_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (player != null) {
                            stopPlaying();
                        }
                        deleteBabyNameAudioFile();
                        babyNameAudioUri = null;
                        updateBabyNameAudioBtns();
                    }
                }).show(getSupportFragmentManager(), DeleteConfirmationDialog.TAG);
                break;
        }
    }

    public void onBabyBooAudioClick(View v) {
        // Same flow as the baby name handler, but for the boo clip and its longer limit.
        switch (v.getId()) {
            case R.id.btn_record_sound_boo:
                RecordAudioActivity.launchForResult(this, RC_RECORD_BABY_BOO_AUDIO, MAX_BABY_BOO_AUDIO_LENGTH);
                break;

            case R.id.btn_play_sound_boo:
                startPlaying(babyBooAudioUri);
                break;

            case R.id.btn_delete_sound_boo:
                new DeleteConfirmationDialog(R.string.delete_audio_confirm_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (player != null) {
                            stopPlaying();
                        }
                        deleteBabyBooAudioFile();
                        babyBooAudioUri = null;
                        updateBabyBooAudioBtns();
                    }
                }).show(getSupportFragmentManager(), DeleteConfirmationDialog.TAG);
                break;
        }
    }

    /**
     * Builds a Media from the file's absolute path. The previous draft is deleted first, unless it
     * is the stored media. The audio buttons are refreshed too, because choosing a video hides the
     * recording containers.
     */
    private void processMedia(File mediaFile, MediaType type) {
        Media newMedia = new Media();
        newMedia.setType(type);
        newMedia.setUri(mediaFile.getAbsolutePath());

        deleteMediaFile();

        media = newMedia;
        updateMedia();
        updateBabyNameAudioBtns();
        updateBabyBooAudioBtns();
    }

    private void initUI() {
        personNameEditText.setText(person.getName());
        updateMedia();
        updateBabyNameAudioBtns();
        updateBabyBooAudioBtns();
    }

    private void updateMedia() {
        if (media != null) {
            // A photo is shown directly from its path; a video shows a mini thumbnail built from
            // the file.
            switch (media.getType()) {
                case PHOTO:
                    personImageView.setImageURI(Uri.parse(media.getUri()));
                    break;

                case VIDEO:
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(media.getUri(), MediaStore.Video.Thumbnails.MINI_KIND);
                    personImageView.setImageBitmap(thumb);
                    break;
            }

        } else {
            // No media clears the image.
            personImageView.setImageBitmap(null);
        }
    }

    private void updateBabyNameAudioBtns() {
        // Play and delete work only with a clip. The record container is hidden for video media,
        // yet an existing clip uri is kept.
        playSoundBabyName.setEnabled(babyNameAudioUri != null);
        deleteSoundBabyName.setEnabled(babyNameAudioUri != null);
        recordBabyNameContainer.setVisibility(media != null && media.getType() == MediaType.VIDEO ? View.GONE : View.VISIBLE);
    }

    private void updateBabyBooAudioBtns() {
        playSoundBabyBoo.setEnabled(babyBooAudioUri != null);
        deleteSoundBabyBoo.setEnabled(babyBooAudioUri != null);
        recordBabyBooContainer.setVisibility(media != null && media.getType() == MediaType.VIDEO ? View.GONE : View.VISIBLE);
    }

    private void deleteMediaFile() {
        // Compared with Media.equals; the person's stored media is never deleted here, only a
        // newer draft.
        if (media != null && !media.equals(person.getMedia())) {
            // delete photo if new one was selected or taken
            FileUtils.deleteFile(media.getUri());
        }
    }

    private void deleteBabyNameAudioFile() {
        // A null draft or the stored clip itself is left on disk.
        if (babyNameAudioUri != null && !babyNameAudioUri.equals(person.getBabyNameAudioUri())) {
            FileUtils.deleteFile(babyNameAudioUri);
        }
    }

    private void deleteBabyBooAudioFile() {
        if (babyBooAudioUri != null && !babyBooAudioUri.equals(person.getBabyBooAudioUri())) {
            FileUtils.deleteFile(babyBooAudioUri);
        }
    }

    private void startPlaying(String uri) {
        // Releasing any current player first means only one clip plays at a time.
        if (player != null) {
            stopPlaying();
        }

        player = new MediaPlayer();
        try {
            player.setDataSource(uri);
            // prepare runs synchronously; on IOException the failure is only logged and the player
            // stays set until the next play or pause releases it.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Logger.e(getClass(), "prepare() failed");
        }
    }

    /**
     * Callers check that player is non-null before calling.
     */
    private void stopPlaying() {
        player.release();
        player = null;
    }

}
