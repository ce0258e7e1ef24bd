/*
 * Lets the user pick a segment of a video file, preview it, and trim it into a file in the
 * external cache on a background task, then reports the result to a listener. Range bar indices
 * are ticks of RANGE_ACCURACY_COEFF milliseconds, and positions are converted by multiplying. The
 * selection is kept to at most 30 seconds. newInstance stores the path argument and listener,
 * onCreate reads the path, and onActivityCreated finds the views and sets the initial range. The
 * buttons then start or stop playback, cancel, or run the trim.
 */
package com.zalririx.peekaboo.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;
import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.utils.Logger;
import com.zalririx.peekaboo.utils.TakeMediaController;
import com.zalririx.peekaboo.utils.UIUtils;
import com.zalririx.peekaboo.utils.VideoUtils;

import java.io.File;
import java.io.IOException;

public class VideoTrimDialog extends DialogFragment {

	public static final String TAG = VideoTrimDialog.class.getName();

	private static final String EXTRA_URI = "EXTRA_URI";
	/**
	 * Milliseconds per range bar tick: index 150 means 15000 ms.
	 */
	private static final int RANGE_ACCURACY_COEFF = 100;
	
	public interface OnVideoTrimListener {
		void onVideoTrimCompleted(File outputFile);
		void onVideoTrimCancelled();
	}
	
	public static VideoTrimDialog newInstance (String uri, OnVideoTrimListener l) {
		VideoTrimDialog dialog = new VideoTrimDialog();
		// Back press and outside touches don't close the dialog; only the back button or the end
		// of a trim does.
		dialog.setCancelable(false);
		Bundle args = new Bundle();
		args.putString(EXTRA_URI, uri);
		dialog.setArguments(args);
		dialog.setOnVideoTrimListener(l);
		return dialog;
	}
	
	/**************
	 * Instace fields
	 *************/
	private String uri;
	/**
	 * Duration in milliseconds; the two indices that follow are in ticks.
	 */
	private int videoDuration;
	private int currentLeftIndex;
	private int currentRightIndex;
	
	private TrimVideoTask trimVideoTask;

	private OnVideoTrimListener listener;	
	
	/* ---------- UI fields -------*/
	
	private RangeBar videoRangeBar;
	private VideoView previewVideoView;
	private CheckBox playbackToggle;
	private ImageButton backBtn;
	private Button doneBtn;
	
	private ViewGroup trimProgressContainer;
	private Handler handler;

	/*------------- UI Listeners -------------*/
	
	private View.OnClickListener btnsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Back dismisses, cancels any running trim and reports cancellation. Done starts a
			// fresh task, and onPreExecute disables the button so it can't start a second one. The
			// toggle first removes any pending poll so only one loop runs.
			switch (v.getId()) {
			case R.id.btn_back:
				dismiss();
				if (trimVideoTask != null) {
					trimVideoTask.cancel(true);
				}
				if (listener != null) {
					listener.onVideoTrimCancelled();
					
				}
				break;
			case R.id.btn_done:
				trimVideoTask = new TrimVideoTask();
				trimVideoTask.execute();
				break;
			case R.id.toggle_play_video:
				// The check state already reflects this click: checked means play.
				boolean on = ((CompoundButton) v).isChecked();
				handler.removeCallbacks(updateTimeRunnable);
				if (on) {
					seekTo(currentLeftIndex);
					previewVideoView.start();
					// Polls every 100 ms so playback can be stopped at the right thumb.
					handler.postDelayed(updateTimeRunnable, 100);
				} else {
					previewVideoView.pause();
					seekTo(currentLeftIndex);
				}
				break;
			}
		}	
	};
	
	private RangeBar.OnRangeBarChangeListener onVideoRangeListener = new RangeBar.OnRangeBarChangeListener() {
		
		@Override
		public void onIndexChangeListener(RangeBar rangeBar, int leftIndex, int rightIndex) {
			// Out-of-range indices cause checkRange to snap the thumbs back, and the event is
			// otherwise ignored.
			boolean isNormalRange = checkRange(rangeBar, leftIndex, rightIndex);
			if (isNormalRange) {
				// Whichever thumb moved decides the preview seek target and which end
				// updateRangeLimit adjusts.
				boolean isLeftIndexLastChanged = (leftIndex != currentLeftIndex);
				currentLeftIndex = leftIndex;
				currentRightIndex = rightIndex;
				seekTo((isLeftIndexLastChanged) ? leftIndex : rightIndex);
				updateRangeLimit(isLeftIndexLastChanged);
			}
		}

		
	};
	
	private Runnable updateTimeRunnable = new Runnable() {
		public void run() {
			// Right index 300 stops at 30000 ms: the toggle is unchecked and handled as a click,
			// which pauses and seeks back to the left thumb.
			if (previewVideoView.getCurrentPosition() >= (currentRightIndex * RANGE_ACCURACY_COEFF)) {
				playbackToggle.toggle();
				btnsClickListener.onClick(playbackToggle);
			} else {
				handler.postDelayed(updateTimeRunnable, 100);
			}
		}
	};

	private class TrimVideoTask extends AsyncTask<Void, Void, Boolean> {
		
		private File trimmedFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewVideoView.pause();
			handler.removeCallbacks(updateTimeRunnable);
			doneBtn.setEnabled(false);
			playbackToggle.setEnabled(false);
			videoRangeBar.setVisibility(View.GONE);
			trimProgressContainer.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Only an IOException marks failure.
			boolean success = true;
			try {
				File originalFile = new File(uri);
				trimmedFile = new File(getActivity().getExternalCacheDir(), 
						TakeMediaController.getCacheFileName(uri));
		        // An existing cache file is kept and passed on as the trim target.
		        if (!trimmedFile.exists()) {
		        	trimmedFile.createNewFile();
		        }
				VideoUtils.startTrim(originalFile, trimmedFile, currentLeftIndex * RANGE_ACCURACY_COEFF, 
						currentRightIndex * RANGE_ACCURACY_COEFF);
			} catch (IOException e) {
				Logger.e(getClass(), e);
				success = false;
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// With no listener, the dialog still closes, but no error message is shown.
			if (listener != null) {
				if (result) {
					listener.onVideoTrimCompleted(trimmedFile);
				} else {
					UIUtils.showMessage(R.string.trim_video_error_msg);
					listener.onVideoTrimCancelled();
				}
			}
			getDialog().dismiss();
		}
	}

	
	/*-------------------------------
	 * DialogFragment lifecycle
	 ------------------------------*/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uri = getArguments().getString(EXTRA_URI);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before the dialog's content is set, which happens
		// after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_video_trim, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedBundle) {
		super.onActivityCreated(savedBundle);
		View v = getView();
		previewVideoView = (VideoView) v.findViewById(R.id.video_preview);
		videoRangeBar = (RangeBar) v.findViewById(R.id.rangebar_video);
		playbackToggle = (CheckBox) v.findViewById(R.id.toggle_play_video);
		backBtn = (ImageButton) v.findViewById(R.id.btn_back);
		doneBtn = (Button) v.findViewById(R.id.btn_done);
		trimProgressContainer = (ViewGroup) v.findViewById(R.id.container_trim_progress);

		videoDuration = (int) VideoUtils.getDuration(getActivity(), uri);	
		// The left thumb starts at tick 1, not 0.
		currentLeftIndex = 1;
		// the selected range is limited to 30 seconds
		currentRightIndex = ( (videoDuration > 30000) ? 
				30000 : videoDuration) / RANGE_ACCURACY_COEFF;
		
		playbackToggle.setOnClickListener(btnsClickListener);
		backBtn.setOnClickListener(btnsClickListener);
		doneBtn.setOnClickListener(btnsClickListener);
		
		previewVideoView.setVideoPath(uri);
		// One extra tick so the last index equals duration / 100: 45000 ms gives 451 ticks,
		// indices 0 to 450.
		videoRangeBar.setTickCount((videoDuration / RANGE_ACCURACY_COEFF) + 1);
		videoRangeBar.setThumbIndices(currentLeftIndex, currentRightIndex);
		videoRangeBar.setOnRangeBarChangeListener(onVideoRangeListener);
		handler = new Handler();
	}
	
	@Override
	public void onStart() {
		super.onStart();

	    if (getDialog() != null) {
	        int dialogWidth = (int) getResources().getDimension(R.dimen.video_cut_dialog_width);
	        int dialogHeight = (int) getResources().getDimension(R.dimen.video_cut_dialog_height);
	        getDialog().getWindow().setLayout(dialogWidth, dialogHeight); //set layout
	        // Shows the frame at the left thumb whenever the dialog becomes visible.
	        seekTo(currentLeftIndex);
	    }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops playback, unchecks the toggle and ends polling, so the UI matches after the dialog
		// returns.
		if (previewVideoView.isPlaying()) {
			previewVideoView.stopPlayback();
			playbackToggle.toggle();
			handler.removeCallbacks(updateTimeRunnable);
		}
	}

	/*-------------------------------
	 * Public methods
	 ------------------------------*/
	
	public void setOnVideoTrimListener(OnVideoTrimListener l) {
		listener = l;
	}

	/*-------------------------------
	 * Private methods
	 ------------------------------*/
	private void seekTo(int rangeIndex) {
		previewVideoView.seekTo(rangeIndex * RANGE_ACCURACY_COEFF);
	}
	
	/**
	 * When the span is over 30 s, the opposite thumb is pulled in. With left 50 and right 400
	 * after moving left, right becomes 350, capped at duration / 100. After moving right, left
	 * becomes 100. The listener is removed while the thumbs are set so that move isn't handled as
	 * a user change.
	 */
	private void updateRangeLimit(boolean isLeftIndexLastChanged) {
		if ( (currentRightIndex - currentLeftIndex) * RANGE_ACCURACY_COEFF > 30000) {
			videoRangeBar.setOnRangeBarChangeListener(null);
			if (isLeftIndexLastChanged) {
				currentRightIndex = currentLeftIndex + (30000 / RANGE_ACCURACY_COEFF);
				if (currentRightIndex > (videoDuration / RANGE_ACCURACY_COEFF)) {
					currentRightIndex = videoDuration / RANGE_ACCURACY_COEFF;
				}
			} else {
				currentLeftIndex = currentRightIndex - (30000 / RANGE_ACCURACY_COEFF);
				// A negative left index is replaced by 1, the same start tick used initially.
				if (currentLeftIndex < 0) {
					currentLeftIndex = 1;
				}
			}
			videoRangeBar.setThumbIndices(currentLeftIndex, currentRightIndex);
			videoRangeBar.setOnRangeBarChangeListener(onVideoRangeListener);
		}
	}
	
	/**
	 * Returns true only when both indices lie within the bar. Otherwise it moves the offending
	 * thumb to tick 1 or to the last tick and returns false.
	 */
	private boolean checkRange(RangeBar rangeBar, int leftIndex, int rightIndex) {
		boolean result = false;
		if (leftIndex < 0) {
			rangeBar.setThumbIndices(1, rangeBar.getRightIndex());
		} else if (rightIndex >= rangeBar.getTickCount()) {
			int lastTick = rangeBar.getTickCount() - 1;
			rangeBar.setThumbIndices(rangeBar.getLeftIndex(), lastTick);
		} else {
			result = true;
		}
		return result;
	}
}
