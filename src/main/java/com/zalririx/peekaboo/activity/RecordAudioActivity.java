/*
 * Records microphone audio into a cache file and hands the file's path back to the activity that
 * launched it. The caller supplies a maximum length. onCreate fixes one timestamped output path
 * and sets a canceled result as the default. The toggle starts and stops a MediaRecorder while a
 * handler ticks once per second, updating a countdown and progress bar and stopping the recording
 * when the limit is reached. Done returns the path only after a completed recording, back deletes
 * the file, and onPause abandons any recording still in progress.
 */
package com.zalririx.peekaboo.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.utils.FileUtils;
import com.zalririx.peekaboo.utils.Logger;
import com.zalririx.peekaboo.utils.UIUtils;

import java.io.File;
import java.io.IOException;

public class RecordAudioActivity extends BaseActivity {

    /**
     * NONE means no usable recording, RECORDING means the recorder is running, and RECORDED means
     * a completed file exists at filePath.
     */
    public enum RecordStatus {
        NONE, RECORDING, RECORDED
    };

    public static final String AUDIO_FILE_PATH_EXTRA = "AUDIO_FILE_PATH_EXTRA";
    /**
     * Filled with the current time in milliseconds, giving one name per activity instance;
     * recording again overwrites that same file.
     */
    private static final String AUDIO_FILENAME_PATTERN = "mic_%d.3gp";

    private static final String MAX_LENGTH_EXTRA = "MAX_LENGTH_EXTRA";
    /**
     * Two-digit minutes and seconds, e.g. 75 seconds remaining shows as "01:15".
     */
    private static final String RECORD_COUNTER_PATTERN = "%02d:%02d";

    private Handler handler;
    private ToggleButton recordToggle;
    private TextView recordCounterTextView;
    private ProgressBar recordProgressBar;

    /**
     * Whole seconds elapsed in the current recording; the counter displays the maximum minus this
     * value.
     */
    private int currentLengthInSeconds;
    private int maxLengthInSeconds;
    private String filePath = null;
    private MediaRecorder recorder = null;
    private RecordStatus recordStatus = RecordStatus.NONE;

    public static void launchForResult(Activity activity, int requestCode,
            int maxLengthInSeconds) {
        Intent intent = new Intent(activity, RecordAudioActivity.class);
        intent.putExtra(MAX_LENGTH_EXTRA, maxLengthInSeconds);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_audio);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Leaving by back or up without pressing done therefore reports a canceled result.
        setResult(RESULT_CANCELED);

        recordProgressBar = (ProgressBar) findViewById(R.id.progress_record);
        recordCounterTextView = (TextView) findViewById(R.id.txt_record_counter);
        recordToggle = (ToggleButton) findViewById(R.id.toggle_record);

        File fileAudio = new File(getExternalCacheDir(),
                String.format(AUDIO_FILENAME_PATTERN,
                        System.currentTimeMillis()));
        filePath = fileAudio.getAbsolutePath();

        // Defaults to 0 when the extra is missing; the first tick then sees 1 >= 0 and stops the
        // recording after one second.
        maxLengthInSeconds = getIntent().getIntExtra(MAX_LENGTH_EXTRA, 0);

        handler = new Handler();

        recordProgressBar.setMax(maxLengthInSeconds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the countdown display each time the screen returns, including after onPause has
        // abandoned a recording.
        currentLengthInSeconds = 0;
        recordProgressBar.setProgress(0);
        updateRecordCounter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // recorder is non-null only while recording, so this abandons an active recording; status
        // NONE then makes done refuse it.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            handler.removeCallbacks(updateRecordTimeRunnable);
            recordToggle.setChecked(false);
            recordStatus = RecordStatus.NONE;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only the back button deletes the file; a done result keeps it for the caller.
        FileUtils.deleteFile(filePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_audio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done stays disabled while recording; startRecording and stopRecording invalidate the
        // menu so this re-runs.
        menu.findItem(R.id.menu_done).setEnabled(
                recordStatus != RecordStatus.RECORDING);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_done:
                if (recordStatus == RecordStatus.RECORDED) {
                    Intent returnData = new Intent();
                    returnData.putExtra(AUDIO_FILE_PATH_EXTRA, filePath);
                    setResult(RESULT_OK, returnData);
                    finish();
                } else {
                    UIUtils.showMessage(R.string.no_audio_record_error_msg);
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Called with the toggle itself; its checked state after the click decides whether to start or
     * stop.
     */
    public void onRecordClick(View v) {
        boolean on = ((ToggleButton) v).isChecked();
        if (on) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Logger.e(this.getClass(), "prepare() failed");
            // An unprepared recorder can't start: it is released and the toggle turned off.
            recorder.release();
            recorder = null;
            recordToggle.setChecked(false);
            return;
        }

        recorder.start();
        recordStatus = RecordStatus.RECORDING;
        supportInvalidateOptionsMenu();

        currentLengthInSeconds = 0;
        recordProgressBar.setProgress(0);
        updateRecordCounter();
        // Removing first ensures that only one tick chain runs at a time.
        handler.removeCallbacks(updateRecordTimeRunnable);
        handler.postDelayed(updateRecordTimeRunnable, 1000);
    }

    private void stopRecording() {
        // Ticks stop before the recorder does, so no further tick can call stopRecording again.
        handler.removeCallbacks(updateRecordTimeRunnable);
        recordStatus = RecordStatus.RECORDED;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured yet; then there is no recording to return.
            Logger.e(this.getClass(), e);
            recordStatus = RecordStatus.NONE;
        }
        // Released whether or not stop succeeded, since this recorder is not reused.
        recorder.release();
        recorder = null;

        supportInvalidateOptionsMenu();
    }

    private void updateRecordCounter() {
        // Counts down: with a 60-second maximum and 15 seconds elapsed, 45 remain, shown as
        // "00:45".
        int secondsCounter = maxLengthInSeconds - currentLengthInSeconds;
        int minutes = secondsCounter / 60;
        int seconds = secondsCounter % 60;
        recordCounterTextView.setText(String.format(RECORD_COUNTER_PATTERN,
                minutes, seconds));
    }

    /**
     * Runs on the main thread every 1000 ms while recording. Example with a 10-second maximum: the
     * tenth tick makes the count 10, shows "00:00" and stops.
     */
    private Runnable updateRecordTimeRunnable = new Runnable() {

        public void run() {
            currentLengthInSeconds++;
            recordProgressBar.setProgress(currentLengthInSeconds);
            updateRecordCounter();

            if (currentLengthInSeconds >= maxLengthInSeconds) {
                stopRecording();
                // Unchecks the toggle so the button matches the stopped state; a programmatic
                // toggle does not fire the click handler, so stopRecording is not run twice.
                recordToggle.toggle();
            } else {
                handler.postDelayed(updateRecordTimeRunnable, 1000);
            }
        }
    };

}
