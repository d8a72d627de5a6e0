/*
 * Robolectric tests of MainActivity's rate tab against the local HTTP server from SitesTest. Each
 * test opens tab 2, sets zone, country, item type and weight, then clicks the cost button. The
 * request runs on an AsyncTask thread, so calculate polls until an intent appears, builds
 * CalcPostActivity from it and reads its text blocks.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalcPostTest extends SitesTest {

	/**
	 * Selects every position whose text matches exactly, so the last duplicate wins and no match
	 * leaves the selection alone; the idle lets posted selection callbacks update the dependent
	 * views.
	 */
	private static void choose(MainActivity main, int spinnerId, String item) {
		Spinner spinner = (Spinner) main.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
			}
		}
		idle();
	}

	/** Clicks the cost button and returns the text of each block that CalcPostActivity shows. */
	private static String[] calculate(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.costBtn).performClick();
		// peek leaves the intent queued for nextStarted; await stops after about ten seconds
		// without failing.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = nextStarted(main);
		LinearLayout blocks = (LinearLayout) Robolectric.buildActivity(CalcPostActivity.class, intent).setup().get()
				.findViewById(R.id.linearLayoutCalc);
		// Only even-indexed children are read: 8 children give texts from positions 0, 2, 4 and 6,
		// and an odd count drops the last child.
		String[] texts = new String[blocks.getChildCount() / 2];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((TextView) blocks.getChildAt(2 * i)).getText().toString();
		}
		return texts;
	}

	/** Waits until every AsyncTask queued so far has done its background work, then runs what it posted. */
	private static void awaitQueuedTasks() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
		// earlier task's background step; the idle then delivers what those tasks posted.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		await(done::get);
		idle();
	}

	/**
	 * Cancels the rate dialog as its back key does. The listener runs at once: with the looper paused, a
	 * queued cancel could land behind a reply that the user could not yet have seen.
	 */
	private static void cancelDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(dialog).getOnCancelListener().onCancel(dialog);
		// Calling the listener directly does not close the dialog, so it is dismissed here.
		dialog.dismiss();
		idle();
	}

	@Test
	public void onlyZones3A3BAnd4AskForACountryFromTheirOwnList() {
		MainActivity main = startOnTab(2).get();
		Spinner countries = (Spinner) main.findViewById(R.id.second_spinner);
		String[] zones = main.getResources().getStringArray(R.array.zone_array);
		// Zone index 0 is skipped, so these arrays use z-1; a count includes the "Select country"
		// prompt, so 27 means the prompt plus 26 countries starting at Austria.
		String[] firstCountries = { null, null, "Austria", "Albania", "Australia" };
		int[] counts = { 0, 0, 27, 16, 10 };
		for (int z = 1; z < zones.length; z++) {
			choose(main, R.id.zone_spinner, zones[z]);
			assertEquals(zones[z], counts[z - 1] > 0 ? View.VISIBLE : View.INVISIBLE, countries.getVisibility());
			if (counts[z - 1] > 0) {
				assertEquals(counts[z - 1], countries.getCount());
				assertEquals("Select country", countries.getItemAtPosition(0));
				assertEquals(firstCountries[z - 1], countries.getItemAtPosition(1));
			}
		}
	}

	@Test
	public void eachItemTypeButLetterStepsThroughItsOwnWeights() {
		MainActivity main = startOnTab(2).get();
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar1);
		int[] buttons = { R.id.lrgEnvelRadBtn, R.id.packetRadBtn, R.id.parcelRadBtn };
		// steps is the bar's maximum: progress 0 reads 0.05 Kgs and the maximum reads the heaviest
		// weight, so 27 steps end at 20.0 Kgs for a parcel.
		int[] steps = { 3, 6, 27 };
		String[] heaviest = { "0.5 Kgs", "2.0 Kgs", "20.0 Kgs" };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(steps[i], bar.getMax());
			assertEquals("0.05 Kgs", text(main, R.id.seekTextView));
			bar.setProgress(bar.getMax());
			assertEquals(heaviest[i], text(main, R.id.seekTextView));
		}
		main.findViewById(R.id.letterPostcardRadBtn).performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.seekTextView).getVisibility());
	}

	@Test
	public void calculateShowsEachServiceWithTheRatesForTheChosenZoneCountryItemAndWeight() throws Exception {
		MainActivity main = startOnTab(2).get();
		choose(main, R.id.zone_spinner, "Zone 1 - Ireland");
		main.findViewById(R.id.lrgEnvelRadBtn).performClick();
		((SeekBar) main.findViewById(R.id.seekBar1)).setProgress(2); // 0.25 kg
		String[] blocks = calculate(main);
		assertEquals(4, blocks.length);
		// Each block gives rate, VAT and their sum as total, e.g. 11.40 + 2.62 = 14.02; zone 1
		// offers four services, zone 3A three.
		assertEquals("STANDARD POST\nRate :\t €3.40\nVAT  :\t  €0.00\nTotal:\t €3.40\n", blocks[0]);
		assertTrue(blocks[1].startsWith("REGISTERED POST\nRate :\t €9.40"));
		assertTrue(blocks[2].startsWith("EXPRESS POST\nRate :\t €11.40\nVAT  :\t  €2.62\nTotal:\t €14.02"));
		assertTrue(blocks[3].startsWith("EXPRESS POST with Signature"));

		// A zone with a country list also needs second_spinner set, or the cost button shows the
		// zone-or-country message.
		choose(main, R.id.zone_spinner, "Zone 3A - EU except Great Britain");
		choose(main, R.id.second_spinner, "France");
		main.findViewById(R.id.packetRadBtn).performClick();
		((SeekBar) main.findViewById(R.id.seekBar1)).setProgress(5); // 1.5 kg
		blocks = calculate(main);
		assertEquals(3, blocks.length);
		assertTrue(blocks[0].startsWith("STANDARD POST\nRate :\t €16.80"));
		assertTrue(blocks[1].startsWith("REGISTERED POST\nRate :\t €24.30"));
		assertEquals("INTERNATIONAL COURIER\nRate :\t €48.60\nVAT  :\t  €11.18\nTotal:\t €59.78\n", blocks[2]);
	}

	@Test
	public void noZoneNoCountryOrNoNetworkShowsItsMessageAndFetchesNothing() {
		MainActivity main = startOnTab(2).get();
		main.findViewById(R.id.costBtn).performClick();
		assertEquals(main.getString(R.string.zoneOrCountryMsg), dialogMessage());

		choose(main, R.id.zone_spinner, "Zone 4 - Rest of the World");
		main.findViewById(R.id.costBtn).performClick();
		assertEquals(main.getString(R.string.zoneOrCountryMsg), dialogMessage());

		choose(main, R.id.second_spinner, "Japan");
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.costBtn).performClick();
		assertEquals("Please enable Internet Connection", dialogMessage());
		// Idling runs any posted work, and still no activity has been started.
		idle();
		assertNull(nextStarted(main));
	}

	@Test
	public void cancellingTheRateDialogDropsThatRequest() throws Exception {
		ActivityController<MainActivity> controller = startOnTab(2);
		MainActivity main = controller.get();
		choose(main, R.id.zone_spinner, "Zone 1 - Ireland");
		main.findViewById(R.id.costBtn).performClick();
		cancelDialog();
		main.findViewById(R.id.lrgEnvelRadBtn).performClick();
		// The first block must match the large-envelope request made after the cancel;
		// awaitQueuedTasks then lets the cancelled request finish, and no further start shows its
		// reply was dropped.
		assertTrue(calculate(main)[0].startsWith("STANDARD POST\nRate :\t €2.70"));
		awaitQueuedTasks();
		assertNull(nextStarted(main));

		main.findViewById(R.id.costBtn).performClick();
		cancelDialog();
		main.finish();
		// The same holds when MainActivity finishes and is destroyed while the cancelled request
		// is pending.
		controller.pause().stop().destroy();
		awaitQueuedTasks();
		assertNull(nextStarted(main));
	}
}
