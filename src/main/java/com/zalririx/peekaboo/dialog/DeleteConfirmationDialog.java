package com.zalririx.peekaboo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the given message. OK runs the supplied listener; Cancel has no listener and only closes
 * the dialog.
 */
public class DeleteConfirmationDialog extends DialogFragment {

	public static final String TAG = DeleteConfirmationDialog.class.getName();
	
	private int messageResId;
	private DialogInterface.OnClickListener confirmListener;
	
	public DeleteConfirmationDialog(int msgResId, DialogInterface.OnClickListener confListener) {
		messageResId = msgResId;
		confirmListener = confListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageResId)
	        	.setPositiveButton(android.R.string.ok, confirmListener)
	        	.setNegativeButton(android.R.string.cancel, null);
		return builder.create();	
	}

}
