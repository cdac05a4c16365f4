package com.qualevel.android.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevel.android.R;
import com.qualevel.android.tools.Constants;
import com.qualevel.android.tools.Tools;

/**
 * Suggests installing the Dailymotion app; yes and no both stop the dialog from being shown again.
 */
public class DailymotionDialog extends Dialog implements View.OnClickListener {

	private TextView title;
	private TextView message;
	private Button yes;
	private Button no;
	private Button notnow;

	public DailymotionDialog(MainActivity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the rating dialog's layout; its title and message are replaced below.
		setContentView(R.layout.rate_dialog);

		yes = (Button) findViewById(R.id.btn_yes);
		yes.setOnClickListener(this);

		no = (Button) findViewById(R.id.btn_no);
		no.setOnClickListener(this);

		notnow = (Button) findViewById(R.id.btn_not_now);
		notnow.setOnClickListener(this);

		title = (TextView) findViewById(R.id.textViewDialogTitle);
		title.setText(getContext().getString(R.string.dailymotion_title));

		message = (TextView) findViewById(R.id.textViewDialogMessage);
		message.setText(getContext().getString(R.string.dailymotion_description));

	}

	public void onClick(View v) {
		Intent intent = null;
		// Only yes and no store the flag; any other button only reaches the dismiss below.
		switch (v.getId()) {
		case R.id.btn_yes:
			try {
				SharedPreferences sp = Tools.getSharedPreferences(getContext());
				SharedPreferences.Editor editor = sp.edit();

				// Opens the Dailymotion app's store page through the market scheme.
				intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + Constants.DAILYMOTION_PACKAGE_NAME));
				getContext().startActivity(intent);
				// As for the rating, the flag is stored only once the store opened.
				editor.putBoolean(Constants.DAILYMOTION_PREFERENCES_DONT_SHOW_AGAIN, true);
				// commit writes the preference synchronously before the dialog closes.
				editor.commit();
			} catch (ActivityNotFoundException e2) {
				Toast t = Toast.makeText(getContext(),
						getContext().getString(R.string.cant_detect_market),
						Toast.LENGTH_LONG);
				t.show();
			}
			break;
		case R.id.btn_no:
			SharedPreferences sp = Tools.getSharedPreferences(getContext());
			SharedPreferences.Editor editor = sp.edit();
			// No stores the flag without opening anything.
			editor.putBoolean(Constants.DAILYMOTION_PREFERENCES_DONT_SHOW_AGAIN, true);
			editor.commit();
			break;
		}
		// "Not now" only closes the dialog, keeping the suggestion for the next start.
		this.dismiss();
	}

}
