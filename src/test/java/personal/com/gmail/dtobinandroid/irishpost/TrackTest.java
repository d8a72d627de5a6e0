/*
 * Robolectric tests of the tracking tab against the local HTTP server from SitesTest. submit types
 * a number and clicks submit, returning the intent for TrackActivity or null when a message
 * stopped it; track builds that activity and waits for the background fetch to reach an end state.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest extends SitesTest {

	private static Intent submit(MainActivity main, String number) {
		((EditText) main.findViewById(R.id.trackEditText)).setText(number);
		main.findViewById(R.id.trackSubmitBtn).performClick();
		return nextStarted(main);
	}

	private static TrackActivity track(Intent intent) throws InterruptedException {
		TrackActivity activity = Robolectric.buildActivity(TrackActivity.class, intent).setup().get();
		// The three conditions are the possible end states: results filled in, the not-recognised
		// dialog, or the activity finishing; await gives up after about ten seconds.
		await(() -> activity.isFinishing() || !text(activity, R.id.statusResult).isEmpty()
				|| "Tracking number not recognised".equals(dialogMessage()));
		return activity;
	}

	@Test
	public void knownNumberShowsTheNewestEventAndEveryEventOfItsItem() throws Exception {
		Intent intent = submit(startOnTab(1).get(), " order 2026 121601 ");
		// The number is normalised before it is sent: spaces go and letters are upper-cased, so "
		// order 2026 121601 " becomes ORDER2026121601.
		assertEquals("ORDER2026121601", intent.getStringExtra(TrackFragment.TRACK_NUM));
		TrackActivity activity = track(intent);

		assertEquals("In transit", text(activity, R.id.statusResult));
		assertEquals("PORTLAOISE MAIL CENTRE", text(activity, R.id.locationResult));
		assertEquals("16/12/2026 09:10", text(activity, R.id.lastUpdateResult));
		// Events are listed newest first as date, status and location plus a blank line, and the
		// header names the item number rather than the number typed.
		assertEquals("IRL TRACKING NO: LX987654321IE", text(activity, R.id.trackListHeadTxt).trim());
		assertEquals("16/12/2026 09:10\nIn transit\nPORTLAOISE MAIL CENTRE\n\n15/12/2026 17:45\nItem accepted\nCORK\n\n",
				text(activity, R.id.trackListTxt));
	}

	@Test
	public void unknownOrRejectedNumberIsNotRecognisedAndOkClosesTheTrackingScreen() throws Exception {
		MainActivity main = startOnTab(1).get();
		// The site rejects the dashes with a page that has neither its message nor the results grid.
		for (String number : new String[] { "ZZ999999999IE", "CE-123456789-IE" }) {
			// reset clears the previous round's dialog so that dialogMessage and the button lookup
			// see this number's dialog.
			ShadowAlertDialog.reset();
			TrackActivity activity = track(submit(main, number));
			assertEquals("Tracking number not recognised", dialogMessage());
			assertEquals("", text(activity, R.id.statusResult));

			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void emptyShortOrOfflineInputShowsItsMessageAndStartsNothing() {
		MainActivity main = startOnTab(1).get();
		// Blank input gives enterNoMessage; CE12345678IE, one digit shorter than the number tried
		// offline below, gives correctionMessage; neither starts an activity.
		assertNull(submit(main, "  "));
		assertEquals(main.getString(R.string.enterNoMessage), dialogMessage());
		assertNull(submit(main, "CE12345678IE"));
		assertEquals(main.getString(R.string.correctionMessage), dialogMessage());

		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(submit(main, "CE123456789IE"));
		assertEquals("Please enable Internet Connection", dialogMessage());
	}

	@Test
	public void historyKeepsTheFiveNewestDistinctNumbersAndResubmitsATappedOne() {
		ActivityController<MainActivity> controller = startOnTab(1);
		MainActivity main = controller.get();
		// aa000000002ie repeats the second number in other case and is neither stored again nor
		// moved up, so AA000000002IE stays behind AA000000003IE and AA000000001IE drops out.
		for (String number : new String[] { "AA000000001IE", "AA000000002IE", "AA000000003IE", "aa000000002ie",
				"AA000000004IE", "AA000000005IE", "AA000000006IE" }) {
			submit(main, number);
			controller.pause().resume(); // as when the tracking screen opens and closes
		}
		assertEquals(main.getString(R.string.previousLabelStr), text(main, R.id.previousLabel));
		int[] slots = { R.id.previousNumTxt1, R.id.previousNumTxt2, R.id.previousNumTxt3, R.id.previousNumTxt4,
				R.id.previousNumTxt5 };
		String[] expected = { "AA000000006IE", "AA000000005IE", "AA000000004IE", "AA000000003IE", "AA000000002IE" };
		for (int i = 0; i < slots.length; i++) {
			assertEquals(expected[i], text(main, slots[i]));
		}

		// Tapping a slot resubmits its number, and since it is already listed the slot order stays
		// the same.
		main.findViewById(R.id.previousNumTxt3).performClick();
		assertEquals("AA000000004IE", nextStarted(main).getStringExtra(TrackFragment.TRACK_NUM));
		controller.pause().resume();
		assertEquals("AA000000004IE", text(main, R.id.previousNumTxt3));
	}

	@Test
	public void typedTextComesBackWithTheTabAndIsClearedWhenMainActivityFinishes() {
		ActivityController<MainActivity> controller = startOnTab(1);
		MainActivity main = controller.get();
		((EditText) main.findViewById(R.id.trackEditText)).setText("CE1234");
		main.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		assertEquals("CE1234", text(main, R.id.trackEditText));

		// Finishing MainActivity stores an empty string under textChangeKey: the key is present,
		// since a missing one would give the null default.
		main.finish();
		controller.pause().stop().destroy();
		assertEquals("", main.getSharedPreferences("personal.com.example.appuser.irishpost", Context.MODE_PRIVATE)
				.getString(TrackFragment.textChangeKey, null));
	}
}
