/*
 * Builds the home screen and turns its two buttons into shortcuts to the track and postage-rate
 * tabs. Both buttons select tabs held by MainActivity, so this fragment only works when hosted by
 * that activity after its tabs exist.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class HomeFragment extends Fragment {
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			RelativeLayout hfRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.home_fragment, container, false);
			
			// The cast fails unless the host is MainActivity; tab2 and tab3 are already set there
			// because onCreate builds the tabs before any tab's fragment is created.
			MainActivity mainActivity = (MainActivity) getActivity();
			final ActionBar.Tab tab2 = mainActivity.tab2;
			final ActionBar.Tab tab3 = mainActivity.tab3;
			
			Button trackBtn = (Button) hfRelativeLayout.findViewById(R.id.trkBtn);
		
			trackBtn.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Selecting the tab fires MainActivity's tab listener, which swaps the track
					// fragment into the container.
					tab2.select();
					
				}
			});
		
			Button postRateBtn = (Button) hfRelativeLayout.findViewById(R.id.pstRateBtn);
			
			postRateBtn.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					
					tab3.select();
					
				}
			});
			
			return hfRelativeLayout;
	}
	
}
