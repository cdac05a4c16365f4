package com.qualevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.qualevel.android.AppTestRunner;
import com.qualevel.android.R;
import com.qualevel.android.TestSupport;
import com.squareup.timessquare.CalendarPickerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Adding a tournament from tab 3's form. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddTournamentTest {

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void punctualWithRangeAndPhotoIsPostedListedAndFormCleared() throws Exception {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAccount(new Account("player@example.com", "com.google"));
		MainActivity a = openForm();
		fill(a, "Spring Open", "Nine-ball, 32 players", "15", "0102030405", "1 rue du Billard, Paris");
		Calendar[] days = pickRange(a);
		assertTrue(a.addJABTournamentDate.getText().toString(),
				a.addJABTournamentDate.getText().toString().matches("From .+ to .+"));

		// the gallery hands back a 1400 x 1050 JPEG: it shows shrunk to 700 x 525
		a.addJABTournamentPhoto.performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Bitmap big = Bitmap.createBitmap(1400, 1050, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.rgb(30, 120, 60));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		big.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri photo = Uri.parse("content://media/external/images/media/42");
		shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Bitmap shown = ((BitmapDrawable) a.addJABTournamentPhoto.getDrawable()).getBitmap();
		assertEquals(700, shown.getWidth());
		assertEquals(525, shown.getHeight());

		Dialog done = sendAndConfirm(a);
		assertEquals("Add a tournament", text(done, R.id.textViewDialogTitle));
		assertEquals("Thank you, your tournament has been sent.", text(done, R.id.textViewDialogMessage));

		Map<String, List<String>> f = StubServer.lastPostFields();
		assertEquals(Collections.singletonList("Spring Open"), f.get("name"));
		assertEquals(Collections.singletonList("Nine-ball, 32 players"), f.get("description"));
		assertTrue(f.get("price").get(0), f.get("price").get(0).contains("15"));
		assertEquals(Collections.singletonList("0102030405"), f.get("phone"));
		assertEquals(Collections.singletonList("1 rue du Billard, Paris"), f.get("address"));
		assertEquals(Collections.singletonList("PUNCTUAL"), f.get("type"));
		assertEquals(Collections.singletonList("player@example.com"), f.get("creator"));
		SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd");
		assertEquals(Collections.singletonList(sd.format(days[0].getTime())), f.get("startDate"));
		assertEquals(Collections.singletonList(sd.format(days[1].getTime())), f.get("endDate"));
		byte[] poster = StubServer.lastPoster();
		assertEquals((byte) 0xFF, poster[0]);
		assertEquals((byte) 0xD8, poster[1]);
		assertEquals(700, BitmapFactory.decodeByteArray(poster, 0, poster.length).getWidth());

		// the form is cleared
		for (TextView field : Arrays.asList(a.addJABTournamentName, a.addJABTournamentDesc, a.addJABTournamentPrice,
				a.addJABTournamentPhone, a.addJABTournamentAdress, a.addJABTournamentDate)) {
			assertEquals("", field.getText().toString());
		}
		assertNotSame(shown, ((BitmapDrawable) a.addJABTournamentPhoto.getDrawable()).getBitmap());
		done.findViewById(R.id.btn_yes).performClick();

		// the next load lists it
		TestSupport.idleUntil(() -> a.refreshInProgress == 0, 30);
		a.findViewById(R.id.imageViewRefresh).performClick();
		TestSupport.idleUntil(() -> {
			for (Marker m : a.googleMap.getMarkers()) {
				if ("Spring Open".equals(m.getTitle())) {
					return true;
				}
			}
			return false;
		}, 30);
	}

	@Test
	public void regularSendsRepetitionAndWeekday() {
		MainActivity a = openForm();
		a.addJABTournamentTvRegular.performClick();
		assertEquals(View.VISIBLE, a.addTournamentLayoutRegular.getVisibility());
		assertEquals(View.GONE, a.addTournamentLayoutPunctual.getVisibility());
		a.radioEachMonth.performClick();
		// a weekday other than today's (Monday 1 .. Sunday 7): the app also sends today's
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		int day = today % 7 + 1;
		a.spinnerDays.setSelection(day - 1);
		fill(a, "Friday Cup", "Eight-ball", "5", "0607080910", "Bar du Coin, Lyon");

		sendAndConfirm(a);
		Map<String, List<String>> f = StubServer.lastPostFields();
		assertEquals(Collections.singletonList("REGULAR"), f.get("type"));
		assertEquals(Collections.singletonList("EACH_MONTH"), f.get("repetition"));
		List<String> days = f.get("day");
		assertEquals(String.valueOf(day), days.get(days.size() - 1));
		assertNull(f.get("startDate"));
		assertNull(StubServer.lastPoster());
	}

	@Test
	public void blankFieldsStopTheSendAndARefusedPostShowsTheServerMessage() {
		MainActivity a = openForm();
		int dialogs = ShadowDialog.getShownDialogs().size();
		TextView[] fields = { a.addJABTournamentAdress, a.addJABTournamentPhone, a.addJABTournamentPrice,
				a.addJABTournamentDesc, a.addJABTournamentName };
		String[] toasts = { "Please enter the address.", "Please enter a phone number.", "Please enter the price.",
				"Please enter a description.", "Please enter the name of the tournament." };
		for (int i = 0; i < fields.length; i++) {
			fill(a, "Open", "Pool", "10", "0102", "Paris");
			fields[i].setText("  ");
			a.findViewById(R.id.buttonSendTournament).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(toasts[i], fields[i].isFocused());
		}
		fill(a, "Open", "Pool", "10", "0102", "Paris");
		a.findViewById(R.id.buttonSendTournament).performClick();
		assertEquals("Please choose the date.", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertNull(StubServer.lastPostFields());

		// a description of control characters passes the app's blank check, not the server's
		pickRange(a);
		a.addJABTournamentDesc.setText("\u0007\u0007");
		Dialog error = sendAndConfirm(a);
		assertEquals("Error", text(error, R.id.textViewDialogTitle));
		assertEquals("Please enter a description.", text(error, R.id.textViewDialogMessage));
		assertEquals("Open", a.addJABTournamentName.getText().toString());
	}

	/** A range chosen earlier whose start has passed since, and a picked file that is no image. */
	@Test
	public void aPastStartOpensThePickerEmptyAndAFileThatIsNoImageLeavesThePhoto() {
		MainActivity a = openForm();
		a.addTournamentDateStart = new LocalDate().minusDays(2).toDate().getTime();
		a.addTournamentDateEnd = new LocalDate().plusDays(1).toDate().getTime();
		a.addJABTournamentDate.performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, started).setup().get();
		assertEquals(0, ((CalendarPickerView) picker.findViewById(R.id.calendar_view)).getSelectedDates().size());

		Drawable placeholder = a.addJABTournamentPhoto.getDrawable();
		a.addJABTournamentPhoto.performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		Uri file = Uri.parse("content://media/external/file/7");
		shadowOf(a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("no image".getBytes()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		assertSame(placeholder, a.addJABTournamentPhoto.getDrawable());
		assertFalse(a.addTournamentPhotoChoice);
	}

	/** Starts the app, opens tab 3 and its add form. */
	private static MainActivity openForm() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.tabHost.setCurrentTab(2);
		TestSupport.idleUntil(() -> a.tournamentsJABLoaded, 30);
		a.findViewById(R.id.buttonShowAddTournament).performClick();
		TestSupport.idleUntil(() -> a.layoutTournamentAdd.getVisibility() == View.VISIBLE, 10);
		return a;
	}

	private static void fill(MainActivity a, String name, String desc, String price, String phone, String address) {
		a.addJABTournamentName.setText(name);
		a.addJABTournamentDesc.setText(desc);
		a.addJABTournamentPrice.setText(price);
		a.addJABTournamentPhone.setText(phone);
		a.addJABTournamentAdress.setText(address);
	}

	/** Taps the date field, picks tomorrow to four days on in DatePickerActivity, hands the result back. */
	private static Calendar[] pickRange(MainActivity a) {
		a.addJABTournamentDate.performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, started.intent).setup().get();
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DAY_OF_MONTH, 1);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.DAY_OF_MONTH, 3);
		CalendarPickerView calendar = (CalendarPickerView) picker.findViewById(R.id.calendar_view);
		calendar.selectDate(from.getTime());
		calendar.selectDate(to.getTime());
		picker.findViewById(R.id.done_button).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return new Calendar[] { from, to };
	}

	/** Sends the form, says yes to the confirmation and waits for the dialog that closes the post. */
	private static Dialog sendAndConfirm(MainActivity a) {
		a.findViewById(R.id.buttonSendTournament).performClick();
		final Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Send this tournament?", text(confirm, R.id.textViewDialogMessage));
		confirm.findViewById(R.id.btn_yes).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != progress, 30);
		assertFalse(progress.isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
