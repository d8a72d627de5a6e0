/*
 * Sets the activity_track layout before starting TrackTask, so the views exist when the task fills
 * them; the number comes unchanged from the TRACK_NUM extra and is null if the extra is absent.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the tracking results for the number passed in the starting intent's extra; TrackTask
 * fetches them and fills this activity's views.
 */
public class TrackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_track);

		String trackNo = getIntent().getStringExtra(TrackFragment.TRACK_NUM);
		new TrackTask(this).execute(trackNo);
	}
}
