/*
 * Submits a new tournament as a multipart form and reports the outcome in a dialog. The
 * constructor stores the form values and turns the localized day label into a number from 1 to 7.
 * doInBackground builds the text parts, adds the poster as JPEG, sends the POST with an
 * authorization header read from resources, and moves the progress dialog along. It returns null
 * on a 2xx status, the server's message on 400, and a generic error string otherwise.
 * onPostExecute treats null as success and clears the form. Any other text is shown as an error,
 * resolved as a string resource name when one exists.
 */
package com.qualevel.android.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import com.qualevel.android.R;
import com.qualevel.android.activity.CustomDialog;
import com.qualevel.android.activity.MainActivity;
import com.qualevel.android.activity.ProgressDialog;
import com.qualevel.android.model.Tournament;
import com.qualevel.android.tools.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.joda.time.LocalDate;

public class PostDataAsyncTask extends AsyncTask<Void, String, String> {

	private MainActivity activity;
	private String name;
	private String description;
	private String price;
	private String phone;
	private String address;
	/**
	 * Start and end are epoch milliseconds, turned into Date and Joda LocalDate values when the
	 * form is built.
	 */
	private Long addTournamentDateStart;
	private Long addTournamentDateEnd;
	private Drawable drawable;
	private Tournament.Type type;
	private Tournament.REPETITION repetition;
	/**
	 * Stays null when the label matched none of the seven day strings; the "day" part is then left
	 * out.
	 */
	private Integer day;
	private ProgressDialog progressDialog;
	/**
	 * Shared by all instances; writes dates as year/month/day, e.g. 2020/03/07.
	 */
	private static DateFormat sd = new SimpleDateFormat("yyyy/MM/dd");

	public PostDataAsyncTask(MainActivity activity, String name,
			String description, String price, String phone, String address,
			String day, Long addTournamentDateStart,
			Long addTournamentDateEnd, Tournament.Type type, Tournament.REPETITION repetition,
			Drawable drawable, ProgressDialog progressDialog) {
		this.activity = activity;
		this.name = name;
		this.description = description;
		this.price = price;
		this.phone = phone;
		this.address = address;
		this.addTournamentDateStart = addTournamentDateStart;
		this.addTournamentDateEnd = addTournamentDateEnd;
		this.drawable = drawable;
		this.type = type;
		this.repetition = repetition;
		this.progressDialog = progressDialog;
		// day must be non-null since equals is called on it. Example: a label equal to the day3
		// resource string gives 3.
		if (day.equals(activity.getResources().getString(R.string.day1))) {
			this.day = 1;
		} else if (day.equals(activity.getResources()
				.getString(R.string.day2))) {
			this.day = 2;
		} else if (day.equals(activity.getResources()
				.getString(R.string.day3))) {
			this.day = 3;
		} else if (day.equals(activity.getResources()
				.getString(R.string.day4))) {
			this.day = 4;
		} else if (day.equals(activity.getResources()
				.getString(R.string.day5))) {
			this.day = 5;
		} else if (day.equals(activity.getResources()
				.getString(R.string.day6))) {
			this.day = 6;
		} else if (day.equals(activity.getResources()
				.getString(R.string.day7))) {
			this.day = 7;
		}
	}

	@Override
	protected String doInBackground(Void... v) {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		params.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
		params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost httpPost = new HttpPost(
				"https://api.cue-news.example/tournaments");

		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder
					.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entityBuilder.setCharset(Charset.forName("UTF-8"));

			// Adds one "creator" part per Google account on the device, so several accounts give
			// repeated parts and none gives no part.
			AccountManager am = AccountManager.get(activity);
			Account[] accounts = am.getAccountsByType("com.google");
			for (Account account : accounts) {
				entityBuilder.addPart("creator", new StringBody(
						account.name, ContentType.create("text/plain", "utf-8")));
			}
			entityBuilder.addPart("name", new StringBody(name, ContentType
					.create("text/plain", "utf-8")));
			entityBuilder.addPart("description", new StringBody(description, ContentType
					.create("text/plain", "utf-8")));
			entityBuilder.addPart("phone", new StringBody(phone, ContentType
					.create("text/plain", "utf-8")));
			entityBuilder.addPart("price", new StringBody(price, ContentType
					.create("text/plain", "utf-8")));
			entityBuilder.addPart("type", new StringBody(type.toString(),
					ContentType.create("text/plain", "utf-8")));
			// A repeating tournament also sends the weekday of its start date as "day", with
			// Joda's ISO numbering from 1 for Monday to 7 for Sunday. When a day label was matched
			// as well, a second "day" part follows.
			if (repetition != null) {
				entityBuilder.addPart("repetition", new StringBody(
						repetition.toString(), ContentType.create(
								"text/plain", "utf-8")));
				LocalDate ld = new LocalDate(addTournamentDateStart);
				entityBuilder.addPart("day", new StringBody(
						String.valueOf(ld.getDayOfWeek()), ContentType.create(
								"text/plain", "utf-8")));
			}
			entityBuilder.addPart("address", new StringBody(address,
					ContentType.create("text/plain", "utf-8")));
			if (addTournamentDateStart != null) {
				entityBuilder.addPart(
						"startDate",
						new StringBody(sd.format(new Date(
								addTournamentDateStart)), ContentType.create(
								"text/plain", "utf-8")));
			}
			if (addTournamentDateEnd != null) {
				entityBuilder.addPart("endDate", new StringBody(
						sd.format(new Date(addTournamentDateEnd)), ContentType
								.create("text/plain", "utf-8")));
			}
			if (day != null) {
				entityBuilder.addPart("day", new StringBody(
						String.valueOf(day), ContentType.create("text/plain",
								"utf-8")));
			}
			// Progress moves to 10, 30, 70 and 100 as the parts are built, the image is added, the
			// request is prepared and the response arrives.
			progressDialog.setProgressValue(10);
			if (drawable != null) {
				Bitmap bitmap = Tools.drawableToBitmap(drawable);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG at quality 80 goes into an in-memory buffer and is sent as a single binary
				// part under the name "filename".
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				entityBuilder.addBinaryBody("poster", bos.toByteArray(),
						ContentType.DEFAULT_BINARY, "filename");
			}
			progressDialog.setProgressValue(30);
			HttpEntity entity = entityBuilder.build();
			httpPost.setHeader(new BasicHeader("Authorization",
					activity.getString(R.string.post_authorization_header)));
			httpPost.setEntity(entity);
			progressDialog.setProgressValue(70);
			// Blocks until the server answers; transport failures land in the IOException handlers
			// below.
			HttpResponse response = httpClient.execute(httpPost);
			progressDialog.setProgressValue(100);
			// The dialog is closed here and in both catch blocks, so it goes away on every path
			// that returns.
			progressDialog.dismiss();
			if (response.getStatusLine().getStatusCode() >= 200
					&& response.getStatusLine().getStatusCode() < 300) {
				return null;
			} else {
				// A 400 body is an object whose values are objects of strings. Example:
				// {"errors":{"name":"bad_name"}} returns "bad_name". With several entries, only
				// the last string read survives.
				if (response.getStatusLine().getStatusCode() == 400) {
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					StringBuffer result = new StringBuffer();
					String line = "";
					// Lines are joined without separators, which the JSON parser does not need.
					while ((line = rd.readLine()) != null) {
						result.append(line);
					}
					// The error body is an object of objects; the last string value is the message
					JsonReader reader = new JsonReader(new StringReader(result.toString()));
					reader.beginObject();
					String s = null;
					while (reader.hasNext()) {
					    reader.nextName();
					    reader.beginObject();
					    while (reader.hasNext()) {
					        reader.nextName();
					        s = reader.nextString();
					    }
                        reader.endObject();
					}
					reader.endObject();
					return s;
				}
				// Any other non-2xx status gives the generic error text.
				return activity.getResources().getString(
						R.string.jab_addtournament_error_status);
			}
		} catch (ClientProtocolException e) {
			progressDialog.dismiss();
			return activity.getResources().getString(
					R.string.jab_addtournament_error_status);
		} catch (IOException e) {
			progressDialog.dismiss();
			return activity.getResources().getString(
					R.string.jab_addtournament_error_status);
		}
	}

	@Override
	protected void onPostExecute(String s) {
		if (s == null) {
			CustomDialog cdd = new CustomDialog(activity, R.string.jab_addtournament_title, R.string.jab_addtournament_done, 2, CustomDialog.CustomDialogType.OK);
			cdd.show();
			activity.cleanAddJabForm();
		} else {
			// getIdentifier returns 0 when no string resource has that name. The server text is
			// then shown as it stands; otherwise the localized resource text is shown.
			int res = activity.getResources().getIdentifier(s,	"string", activity.getPackageName());
			CustomDialog cdd;
			if (res == 0) {
				cdd = new CustomDialog(activity, activity.getResources().getString(R.string.jab_addtournament_title_error), s, 3, CustomDialog.CustomDialogType.OK);
			} else {
				String val = activity.getResources().getString(res);
				cdd = new CustomDialog(activity, activity.getResources().getString(R.string.jab_addtournament_title_error), val, 3, CustomDialog.CustomDialogType.OK);
			}
			cdd.show();
		}
	}
}
