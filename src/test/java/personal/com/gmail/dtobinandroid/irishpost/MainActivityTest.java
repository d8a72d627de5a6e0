/*
 * Checks MainActivity's three action-bar tabs under Robolectric: it opens on tab 0, the home
 * buttons switch to the tracking and rate tabs, and the chosen tab is restored after recreation.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.ActionBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnHomeWhoseButtonsOpenTheOtherTabsAndTheTabSurvivesRecreation() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals(0, bar.getSelectedNavigationIndex());

		activity.findViewById(R.id.trkBtn).performClick();
		// Tab changes take effect only once the main looper runs its posted work, hence the idle
		// after each switch.
		SitesTest.idle();
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertNotNull(activity.findViewById(R.id.trackEditText));

		bar.selectTab(activity.tab1);
		SitesTest.idle();
		activity.findViewById(R.id.pstRateBtn).performClick();
		SitesTest.idle();
		assertEquals(2, bar.getSelectedNavigationIndex());
		assertEquals(6, ((Spinner) activity.findViewById(R.id.zone_spinner)).getCount());

		// recreate builds a new activity instance, so later checks go through controller.get()
		// rather than the old reference.
		controller.recreate();
		SitesTest.idle();
		assertEquals(2, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertNotNull(controller.get().findViewById(R.id.zone_spinner));
	}
}
