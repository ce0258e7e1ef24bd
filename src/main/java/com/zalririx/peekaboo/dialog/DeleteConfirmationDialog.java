package com.zalririx.peekaboo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the given message. OK runs the supplied listener; Cancel has no listener and only closes
 * the dialog. A dialog restored after its activity is recreated keeps its message, but not the
 * listener, so its OK only closes it too.
 */
public class DeleteConfirmationDialog extends DialogFragment {

	public static final String TAG = DeleteConfirmationDialog.class.getName();
	private static final String MESSAGE_RES_ID_STATE = "MESSAGE_RES_ID_STATE";
	
	private int messageResId;
	private DialogInterface.OnClickListener confirmListener;

	/**
	 * Used by the fragment manager when it restores the dialog.
	 */
	public DeleteConfirmationDialog() {
	}
	
	public DeleteConfirmationDialog(int msgResId, DialogInterface.OnClickListener confListener) {
		messageResId = msgResId;
		confirmListener = confListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			messageResId = savedInstanceState.getInt(MESSAGE_RES_ID_STATE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageResId)
	        	.setPositiveButton(android.R.string.ok, confirmListener)
	        	.setNegativeButton(android.R.string.cancel, null);
		return builder.create();	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(MESSAGE_RES_ID_STATE, messageResId);
	}

}
