/*
 * Shows a ProgressingDialog from onPreExecute, before the background work starts, and dismisses it
 * in onFinally, which runs whether the work succeeded or failed.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.view.ProgressingDialog;

/**
 * Shows a progress dialog while it runs.
 */
public abstract class ProgressAsyncTask<T> extends QualetoAsyncTask<T> {
	private ProgressingDialog progressDialog;

	protected ProgressAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected void onPreExecute() throws Exception {
		progressDialog = new ProgressingDialog(context);
		progressDialog.show();
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// This relies on onPreExecute having created the dialog first.
		progressDialog.dismiss();
	}
}
