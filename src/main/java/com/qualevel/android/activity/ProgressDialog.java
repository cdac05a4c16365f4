/*
 * Modal progress dialog for MainActivity that shows a title, a message and a progress bar. Both
 * constructors turn off cancelling, so neither the back key nor a touch outside closes it. The
 * owner must dismiss it and push progress values in through setProgressValue.
 */
package com.qualevel.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevel.android.R;

public class ProgressDialog extends Dialog implements View.OnClickListener {

	private TextView title;
	private TextView message;
	private ProgressBar progressBar;
	private String titleText;
	private String messageText;
	private int id;

	private MainActivity activity;

	public ProgressDialog(MainActivity activity, String title, String message,
			int id) {
		super(activity);
		this.activity = activity;
		this.titleText = title;
		this.messageText = message;
		this.id = id;
		// Without these two calls the dialog could be closed by the user while the work it reports
		// is still running.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public ProgressDialog(MainActivity activity, int title, int message, int id) {
		super(activity);
		this.activity = activity;
		this.titleText = activity.getResources().getString(title);
		this.messageText = activity.getResources().getString(message);
		this.id = id;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to run before setContentView, since Android refuses window features after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog);

		progressBar = (ProgressBar) findViewById(R.id.dialogProgressBar);

		title = (TextView) findViewById(R.id.textViewDialogTitle);
		title.setText(titleText);

		message = (TextView) findViewById(R.id.textViewDialogMessage);
		message.setText(messageText);

	}

	public void onClick(View v) {
	}
	
	/**
	 * progressBar is only assigned in onCreate, so this must only be called once the dialog has
	 * been shown.
	 */
	public void setProgressValue(int value) {
		progressBar.setProgress(value);
	}

}
