/*
 * Hosts three tab fragments (home, track, postage rate) in a tabbed action bar and swaps them into
 * one container as tabs change. It also offers a connection check that fragments call before going
 * online. The chosen tab index survives recreation through the saved-state bundle. When the
 * activity truly finishes it blanks the tracking text that TrackFragment stores in shared
 * preferences.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MainActivity extends ActionBarActivity {

	private Fragment homeFragment;
	private Fragment trackFragment;
	private Fragment calcPostFragment;
	/**
	 * Protected so HomeFragment can read tab2 and tab3 and select them from its buttons.
	 */
	protected ActionBar.Tab tab1, tab2, tab3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setTitle("Irish Post");
		tab1 = actionbar.newTab().setText(R.string.home);
		tab2 = actionbar.newTab().setText(R.string.track);
		tab3 = actionbar.newTab().setText(R.string.post_rate);

		// One instance of each fragment is created and reused, so switching back to a tab shows
		// the same fragment object.
		homeFragment = new HomeFragment();
		trackFragment = new TrackFragment();
		calcPostFragment = new CalcPostFragment();

		tab1.setTabListener(new MyTabsListener(homeFragment));
		tab2.setTabListener(new MyTabsListener(trackFragment));
		tab3.setTabListener(new MyTabsListener(calcPostFragment));

		actionbar.addTab(tab1);
		actionbar.addTab(tab2);
		actionbar.addTab(tab3);
		
		
		// A saved bundle means recreation, for example after rotation; the index written in
		// onSaveInstanceState reselects that tab, and 0 (home) is the fallback if the key is
		// missing.
		if (savedInstanceState != null) {
     		actionbar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
 		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}
	
	/**
	 * Shared by all three tabs: the fragment it shows is picked from the tab's position, not from
	 * the constructor argument.
	 */
	class MyTabsListener implements ActionBar.TabListener {
		
		public Fragment fragment;

		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Reassigning the field records which fragment is on screen so onTabUnselected hides
			// the keyboard from that fragment's window; positions follow the addTab order, so 0 is
			// home, 1 is track and 2 is postage rate.
			switch (tab.getPosition()) {

				case 0:
					fragment = homeFragment;
					ft.replace(R.id.fragment_container, fragment);
					break;
	
				case 1:
					fragment = trackFragment;
					ft.replace(R.id.fragment_container, fragment);
					break;
	
				case 2:
					fragment = calcPostFragment;
					ft.replace(R.id.fragment_container, fragment);
					break;
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Hide the keyboard
			if (fragment != null) {
				View target = fragment.getView();
				// getView is null before the fragment's view is created, and then there is no
				// window token to hide the keyboard from.
				if (target != null) {
					InputMethodManager mgr = (InputMethodManager) MainActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(target.getWindowToken(), 0);
				}
			}
			return;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			return;
		}
	}

	/**
	 * Returns true only when there is an active network that reports itself connected. Otherwise
	 * it shows a dialog offering the wireless settings screen and returns false at once, without
	 * waiting for the user's choice, so callers should simply abort.
	 */
	public boolean checkConnection() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			// Connection present
			return true;
		} else {
			CharSequence text = "Please enable Internet Connection";
			ad.setMessage(text);
			ad.setPositiveButton(R.string.settings_btn,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS));
						}
					});

			ad.setNegativeButton(R.string.cancel_btn,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});

			ad.show();
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing separates a real exit from a destroy caused by a configuration change. Only
		// a real exit overwrites the stored tracking text with an empty string, so the next launch
		// starts with an empty field while rotation keeps what was typed.
		if (this.isFinishing()) {
			SharedPreferences prefs = this.getSharedPreferences(
					"personal.com.example.appuser.irishpost",
					Context.MODE_PRIVATE);
			String textChange = "";
			prefs.edit()
					.putString(TrackFragment.textChangeKey, textChange)
					.commit();
		}
	}
	
}
