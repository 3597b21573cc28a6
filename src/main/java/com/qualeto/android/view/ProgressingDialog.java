package com.qualeto.android.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.qualeto.android.commons.R;

/**
 * A spinning "loading" dialog shown while a task runs.
 */
public class ProgressingDialog extends ProgressDialog {
	public ProgressingDialog(Context context) {
		super(context);
		setMessage(context.getString(R.string.loading));
		setCancelable(false);
	}
}
