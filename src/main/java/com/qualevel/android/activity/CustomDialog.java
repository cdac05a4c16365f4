/*
 * Confirmation dialog tied to MainActivity that shows a title and message, given either as string
 * resource ids or as plain strings. The type picks the buttons: YES_NO shows yes and no, while OK
 * shows a single button labelled ok. Pressing the first button records a true result and reports
 * the dialog's id back through MainActivity.customDialogOkClick. The no button only records false
 * and closes.
 */
package com.qualevel.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualevel.android.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

	public enum CustomDialogType {
		YES_NO, OK,
	}

	private TextView title;
	private TextView message;
	private Button yes;
	private Button no;
	private String titleText;
	private String messageText;
	/**
	 * Caller-chosen number passed back to MainActivity on a positive click, so one handler can
	 * serve several dialogs.
	 */
	private int id;
	/**
	 * Stays false unless the first button is pressed, including when the dialog is closed some
	 * other way.
	 */
	private boolean result = false;

	private MainActivity activity;

	private CustomDialogType customDialogType;

	public CustomDialog(MainActivity activity, int title, int message, int id,
			CustomDialogType customDialogType) {
		super(activity);
		this.activity = activity;
		this.titleText = activity.getResources().getString(title);
		this.messageText = activity.getResources().getString(message);
		this.id = id;
		this.customDialogType = customDialogType;
	}

	public CustomDialog(MainActivity activity, String title, String message,
			int id, CustomDialogType customDialogType) {
		super(activity);
		this.activity = activity;
		this.titleText = title;
		this.messageText = message;
		this.id = id;
		this.customDialogType = customDialogType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);

		yes = (Button) findViewById(R.id.btn_yes);
		no = (Button) findViewById(R.id.btn_no);

		switch (customDialogType) {
		case YES_NO:
			yes.setText(getContext().getResources().getString(R.string.yes));
			yes.setOnClickListener(this);
			no.setText(getContext().getResources().getString(R.string.no));
			no.setOnClickListener(this);
			break;
		case OK:
			yes.setText(getContext().getResources().getString(R.string.ok));
			yes.setOnClickListener(this);
			// The no button gets no listener here, so in OK mode the only callback path is the ok
			// button.
			no.setVisibility(View.GONE);
			break;
		}

		title = (TextView) findViewById(R.id.textViewDialogTitle);
		title.setText(titleText);

		message = (TextView) findViewById(R.id.textViewDialogMessage);
		message.setText(messageText);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			// Set before the callback, so getResult already reads true while customDialogOkClick
			// runs.
			this.result = true;
			this.dismiss();
			activity.customDialogOkClick(id);
			break;
		case R.id.btn_no:
			this.result = false;
			this.dismiss();
			break;
		}
		this.dismiss();
	}

	public boolean getResult() {
		return this.result;
	}

}
