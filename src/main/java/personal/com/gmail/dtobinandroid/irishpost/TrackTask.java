/*
 * Fetches tracking results for one number in the background by scraping the tracking site with
 * Jsoup, then shows them in the calling activity. The background step first loads a results page
 * to resolve the entered number to the site's item code, then loads that item's status page and
 * flattens each table row's first three cells into a list. The ad field is shared across steps as
 * an error signal: whenever it is set, onPostExecute shows it instead of results. onPreExecute
 * locks the orientation and shows a non-cancellable progress dialog, and onPostExecute unlocks the
 * orientation and dismisses that dialog.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrackTask extends AsyncTask<String, String, ArrayList<String>> {

	private ArrayList<String> al;
	private AlertDialog.Builder ad;
	private ProgressDialog dialog;
	private Activity trackActivity;

	private TextView statusResultTxt, locationResultTxt, lastUpdateResultTxt,
	trackListTxt, trackListHeadTxt;
	private String trackNoStr;

	public TrackTask(Activity activity) {
		this.trackActivity = activity;
	}

	@Override
	protected ArrayList<String> doInBackground(String... params) {
		// trackNoStr is reused: first the entered number, then any message text from the page,
		// then the site's own item code.
		trackNoStr = params[0];
		al = new ArrayList<String>();
		try {
			Document doc = Jsoup.connect("http://track.anpost.ie/TrackingResults.aspx?rtt=0&site=website&trackcode=" + URLEncoder.encode(trackNoStr, "UTF-8")).get();
			// If the page shows a message paragraph, its text replaces the number so the checks
			// below can spot the not-recognised openings.
			Elements message = doc.select("#leftcol > div > div > p:eq(1) ");
			if (message.size() != 0) {
				trackNoStr = message.get(0).text();
				Log.i("!!!!!!", trackNoStr);
			}
			Elements cells = doc.select("table[id=MainContent_Grid]").select( "tr").select("td");
			// These openings, or a page without the results grid, mark an unknown number. Setting ad
			// makes onPostExecute show the alert instead of results.
			if (trackNoStr.startsWith("Our Item Tracking") || trackNoStr.startsWith("Apologies") || cells.isEmpty()) {
				ad = new AlertDialog.Builder(trackActivity).setMessage("Tracking number not recognised");
			} else {
				// The first grid cell holds the item code; non-breaking spaces are removed before
				// it goes into the status URL.
				trackNoStr = cells.first().text().replaceAll("\u00A0", "");
			}
			// This request runs even when ad has already been set, but its rows are never shown,
			// because onPostExecute checks ad first.
			Document statusDoc = Jsoup.connect("http://track.anpost.ie/TrackStatus.aspx?item=" + URLEncoder.encode(trackNoStr, "UTF-8") + "&sender=").get();
			Elements tables = statusDoc.select("table[class=resultView]");
			for (Element table : tables) {
				// gt(0) selects rows with index above 0, skipping each table's header row.
				Elements rows = table.select("tr:gt(0)");// skip the header row
				for (Element trElement : rows) {
					Elements td = trElement.select("td");
					// Add the first three cells of the row to the list
					al.add(td.get(0).text());
					al.add(td.get(1).text());
					al.add(td.get(2).text());

				}
		}
		} catch (IOException ioe) {
			ad = new AlertDialog.Builder(trackActivity).setMessage("Tracking site could not be reached");
		}
		// On a network error the list can be empty or partial; ad then says the site could not
		// be reached.
		return al;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Keep the screen in its current orientation while tracking
		if (trackActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			trackActivity
			.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			trackActivity
			.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// The views are fetched on the UI thread before the background work starts, and
		// onPostExecute fills them.
		statusResultTxt = (TextView) trackActivity.findViewById(R.id.statusResult);
		locationResultTxt = (TextView) trackActivity.findViewById(R.id.locationResult);
		lastUpdateResultTxt = (TextView) trackActivity.findViewById(R.id.lastUpdateResult);
		trackListTxt = (TextView) trackActivity.findViewById(R.id.trackListTxt);
		trackListHeadTxt = (TextView) trackActivity.findViewById(R.id.trackListHeadTxt);
		dialog = new ProgressDialog(trackActivity);
		dialog.setMessage(trackActivity.getResources().getString(R.string.trackingMessage));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onPostExecute(ArrayList<String> al) {
		super.onPostExecute(al);

		// When finished allow the activity to be free to change orientation
		trackActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		dialog.dismiss();

		// Results are shown only with no error and at least one full triple of status, location
		// and last update; the first triple fills the three summary fields.
		if (ad == null && al.size() >= 3) {

			statusResultTxt.setText(al.get(0).toString());
			locationResultTxt.setText(al.get(1).toString());
			lastUpdateResultTxt.setText(al.get(2).toString());
			trackListHeadTxt.setText(
					"\n\t"
					+ "IRL"
					+ " TRACKING NO: "
					+ trackNoStr
					+ "\n");

			// Each triple is printed as cell 2, cell 0 in bold, then cell 1. For example, six
			// entries give two blocks built from indexes 2, 0, 1 and then 5, 3, 4.
			for (int i = 0; i < al.size(); i+=3) {
				if(i + 2 < al.size()){
					trackListTxt.append(al.get(i+2).toString() + "\n");
				}
				trackListTxt.append(Html.fromHtml("<b>" + al.get(i).toString() + "</b>"));
				trackListTxt.append("\n");
				if(i + 1 < al.size()){
					trackListTxt.append(al.get(i+1).toString() + "\n");
				}
				trackListTxt.append("\n");
			}

		} else {
			// No error but fewer than three entries means the status page had no rows, which is
			// reported as an unrecognised number.
			if (ad == null) {
				ad = new AlertDialog.Builder(trackActivity).setMessage("Tracking number not recognised");
			}
			ad.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK closes the tracking screen, since there is nothing to show.
					trackActivity.finish();
				}
			});
			ad.show();
		}
	}
}
