/*
 * Collects a postage query and fetches its rates from a web page. On creation it loads zone and
 * country code tables from paired asset files, fills the zone spinner, and wires radio buttons and
 * a seek bar that set the item type and weight. Choosing a zone either fixes the country or offers
 * a second spinner, and these listeners keep the query fields current. Once a zone and country are
 * chosen, the cost button starts RateTask. RateTask builds the query, scrapes rate rows and
 * post-type images into two shared lists, and then opens CalcPostActivity with those lists in its
 * extras.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CalcPostFragment extends Fragment {	
	private ScrollView cpfScrollView;
	private Spinner zoneSpinner, secondSpinner;
	private String zone, zoneSelected, countryCode, countryName, countrySelected,
			serviceType, weight, itemType;
	private int seekbarItem;
	private RadioButton parcRadBut, packRadBut, lrgEnvelBut, letterRadBut;
	/**
	 * Name-to-code tables, each built by reading two asset files line for line in parallel.
	 */
	private HashMap<String, String> euExceptGBMap = new HashMap<String, String>(), 
			otherEUMap = new HashMap<String, String>(), 
			ROWMap = new HashMap<String, String>(), zoneMap = new HashMap<String, String>();
	private SeekBar customSeekBar;
	private TextView seekBarLabel;
	private TextView seekBarTxtView;
	private AlertDialog.Builder ad;
	private Intent intent;
	private ArrayList<String> values = new ArrayList<String>(), postTypes = new ArrayList<String>();
	private Bundle bundle = new Bundle();
	/**
	 * Weights in kilograms, indexed by seek bar progress. Each array is one entry longer than the
	 * max set for its item type: 28 entries for max 27, 7 for max 6, 4 for max 3.
	 */
	private float[] parcelValues = { 0.05f, 0.1f, 0.25f, 0.5f, 1.0f, 1.5f,
			2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f,
			10.0f, 11.0f, 12.0f, 13.0f, 14.0f, 15.0f, 16.0f, 17.0f, 18.0f,
			19.0f, 20.0f };
	private float[] packetValues = { 0.05f, 0.1f, 0.25f, 0.5f, 1.0f, 1.5f,2.0f };
	private float[] lrgEnvelValues = { 0.05f, 0.1f, 0.25f, 0.5f };
	private float currentSeekNum = 0.05f;
	/**
	 * Extra keys under which the value and post-type lists travel to CalcPostActivity.
	 */
	public final static String VALUE_LIST = "com.example.irishpost.VALUE_LIST",
	POSTTYPE_LIST = "com.example.irishpost.POSTTYPE_LIST";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cpfScrollView = (ScrollView) inflater.inflate(R.layout.calc_post_fragment, container, false);

		// Every weight table starts at 0.05, so a query sent before the seek bar moves uses weight
		// "0.05".
		weight = Float.toString(currentSeekNum);

		Button costBtn = (Button) cpfScrollView.findViewById(R.id.costBtn);
		costBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				MainActivity main = (MainActivity) getActivity();
				
				
				// With no connection checkConnection shows its dialog and nothing is fetched.
				if (main.checkConnection()) {
					
					Log.i("zone/countryName", zoneSelected + "/" + countrySelected);
					// Both spinners must be off their prompt entries. Otherwise a dialog asks for
					// a zone or country and no request is started.
					if (!(zoneSelected.equals("Select zone")) && !(countrySelected.equals("Select country"))) {
						// The intent is built here but only started in RateTask.onPostExecute
						// after the fetch. The lists put in its bundle are the same fields the
						// task fills.
						intent = new Intent(getActivity(), CalcPostActivity.class);
						new RateTask().execute();
						bundle.putStringArrayList(VALUE_LIST, values);
						bundle.putStringArrayList(POSTTYPE_LIST, postTypes);
						intent.putExtras(bundle);
					} else {
						ad = new AlertDialog.Builder(getActivity()).setMessage(R.string.zoneOrCountryMsg);
						if(ad != null){
				        	ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int whichButton) {
				                 }
				             });
				        } 
				        	ad.show();                          
					}
					
				} 
			}
		});

		zoneSpinner = (Spinner) cpfScrollView.findViewById(R.id.zone_spinner);

		secondSpinner = (Spinner) cpfScrollView.findViewById(R.id.second_spinner);
		secondSpinner.setVisibility(View.INVISIBLE);

		seekBarLabel = (TextView) cpfScrollView.findViewById(R.id.textView1);
		
		seekBarTxtView = (TextView) cpfScrollView.findViewById(R.id.seekTextView);
		seekBarTxtView.setText(Float.toString(currentSeekNum) + " Kgs");

		customSeekBar = (SeekBar) cpfScrollView.findViewById(R.id.seekBar1);
		customSeekBar.setOnSeekBarChangeListener(customSeekBarListener);
		customSeekBar.setVisibility(View.INVISIBLE);

		seekBarTxtView.setVisibility(View.INVISIBLE);
		seekBarLabel.setVisibility(View.INVISIBLE);

		// These defaults are sent until a radio button changes the item type. serviceType is not
		// assigned anywhere else in this class.
		this.itemType = "Letter/Postcard";
		this.serviceType = "EI";

		// The code tables must be filled before zoneSpinner() sets its adapter, because the zone
		// listener looks up zoneMap on the first selection.
		readZones();
		readEUGB();
		readOtherEU();
		readROW();
		zoneSpinner();

		final RadioGroup rGroup = (RadioGroup) cpfScrollView.findViewById(R.id.radioGroup1);
		final RadioButton livBtn = (RadioButton) rGroup.findViewById(rGroup.getCheckedRadioButtonId());
		parcRadBut = (RadioButton) cpfScrollView.findViewById(R.id.parcelRadBtn);
		packRadBut = (RadioButton) cpfScrollView.findViewById(R.id.packetRadBtn);
		lrgEnvelBut = (RadioButton) cpfScrollView.findViewById(R.id.lrgEnvelRadBtn);
		letterRadBut = (RadioButton) cpfScrollView.findViewById(R.id.letterPostcardRadBtn);

		rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
				RadioButton checkedRadioButton = (RadioButton) rGroup
						.findViewById(checkedId);
				checkedRadioButton.isChecked();
				// Each item type sets seekbarItem, which picks the weight table in
				// customSeekBarListener. For the sliding types it is set before setMax and
				// setProgress(0), so any progress callback they raise reads the new table, and the
				// weight ends at 0.05. Letter/Postcard only hides the seek bar and leaves weight
				// at its last value.
				switch (checkedId) {
				case R.id.letterPostcardRadBtn:
					itemType = "Letter/Postcard";
					seekbarItem = 1;
					customSeekBar.setVisibility(View.INVISIBLE);
					seekBarTxtView.setVisibility(View.INVISIBLE);
					seekBarLabel.setVisibility(View.INVISIBLE);
					break;
				case R.id.lrgEnvelRadBtn:
					itemType = "Large%20Envelope";
					seekbarItem = 2;
					customSeekBar.setMax(3);
					customSeekBar.setProgress(0);
					customSeekBar.setVisibility(View.VISIBLE);
					seekBarTxtView.setVisibility(View.VISIBLE);
					seekBarLabel.setVisibility(View.VISIBLE);
					break;
				case R.id.packetRadBtn:
					itemType = "Packet";
					seekbarItem = 3;
					customSeekBar.setMax(6);
					customSeekBar.setProgress(0);
					customSeekBar.setVisibility(View.VISIBLE);
					seekBarTxtView.setVisibility(View.VISIBLE);
					seekBarLabel.setVisibility(View.VISIBLE);
					break;
				case R.id.parcelRadBtn:
					itemType = "Parcel";
					seekbarItem = 4;
					customSeekBar.setMax(27);
					customSeekBar.setProgress(0);
					customSeekBar.setVisibility(View.VISIBLE);
					seekBarTxtView.setVisibility(View.VISIBLE);
					seekBarLabel.setVisibility(View.VISIBLE);
					break;
				}
			}
		});

		return cpfScrollView;
	}

	private SeekBar.OnSeekBarChangeListener customSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Maps progress to a weight in the current item's table. For example, a parcel at
			// progress 5 gives parcelValues[5] = 1.5, so weight becomes "1.5" and the label reads
			// "1.5 Kgs". When seekbarItem is 0 or 1, no case matches and the previous weight is
			// shown again.
			switch (seekbarItem) {
			case 2:
				customSeekBar.setMax(3);
				currentSeekNum = lrgEnvelValues[seekBar.getProgress()];
				break;
			case 3:
				customSeekBar.setMax(6);
				currentSeekNum = packetValues[seekBar.getProgress()];
				break;
			case 4:
				customSeekBar.setMax(27);
				currentSeekNum = parcelValues[seekBar.getProgress()];
				break;
			}

			weight = Float.toString(currentSeekNum);
			seekBarTxtView.setText(Float.toString(currentSeekNum) + " Kgs");
		}
	};

	/**
	 * Pairs line n of the zones asset with line n of zonecodes. The loop stops only when zones
	 * runs out, so if the codes file is shorter, the extra names map to null. A read error is
	 * swallowed, and the map keeps whatever was put so far.
	 */
	private void readZones(){
		BufferedReader zoneBuffReader, zoneCodeBuffReader;
		try {
			zoneBuffReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("zones")));
			zoneCodeBuffReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("zonecodes")));
			
			String mLine = zoneBuffReader.readLine();
			String mLineTwo = zoneCodeBuffReader.readLine();

			while (mLine != null) {
				zoneMap.put(mLine, mLineTwo);
				mLine = zoneBuffReader.readLine();
				mLineTwo = zoneCodeBuffReader.readLine();
			}
			zoneBuffReader.close();
			zoneCodeBuffReader.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Uses the same pairing as readZones, but stops when either file ends, so surplus lines in the
	 * longer file are dropped. readOtherEU and readROW work the same way on their own assets.
	 */
	private void readEUGB() {
		BufferedReader euExceptGBReader, euExceptGBCodeReader;
		try {
			euExceptGBReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("EUexceptGB")));
			euExceptGBCodeReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("EUexceptGBcodes")));

			String countryNameTemp = euExceptGBReader.readLine();
			String countryCodeTemp = euExceptGBCodeReader.readLine();
			
			while (!(countryNameTemp == null) && !(countryCodeTemp == null)) {
				euExceptGBMap.put(countryNameTemp, countryCodeTemp);
				countryNameTemp = euExceptGBReader.readLine();
				countryCodeTemp = euExceptGBCodeReader.readLine();
			}

			euExceptGBReader.close();
			euExceptGBCodeReader.close();
		} catch (IOException e) {
		}
	}

	private void readOtherEU() {
		BufferedReader otherEUReader, otherEUCodeReader;
		try {
			otherEUReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("othereuro")));
			otherEUCodeReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("othereurocodes")));

			String countryNameTemp = otherEUReader.readLine();
			String countryCodeTemp = otherEUCodeReader.readLine();
			
			while (!(countryNameTemp == null) && !(countryCodeTemp == null)) {
				otherEUMap.put(countryNameTemp, countryCodeTemp);
				countryNameTemp = otherEUReader.readLine();
				countryCodeTemp = otherEUCodeReader.readLine();
			}

			otherEUReader.close();
			otherEUCodeReader.close();
		} catch (IOException e) {
		}
	}

	private void readROW() {
		BufferedReader restWorldReader, restWorldCodeReader;
		try {
			restWorldReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("restworld")));
			restWorldCodeReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("restworldcodes")));

			String countryNameTemp = restWorldReader.readLine();
			String countryCodeTemp = restWorldCodeReader.readLine();
			
			while (!(countryNameTemp == null) && !(countryCodeTemp == null)) {
				ROWMap.put(countryNameTemp, countryCodeTemp);
				countryNameTemp = restWorldReader.readLine();
				countryCodeTemp = restWorldCodeReader.readLine();
			}

			restWorldReader.close();
			restWorldCodeReader.close();
		} catch (IOException e) {
		}
	}

	private void zoneSpinner() {
		// Entries of zone_array are the keys looked up in zoneMap, so each one has to appear as a
		// line of the zones asset.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.zone_array));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zoneSpinner.setAdapter(adapter);

		zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView1, 
					int myPosition, long myID) {
				parentView.getItemAtPosition(myPosition);

				zoneSelected = zoneSpinner.getSelectedItem().toString();
				zone = zoneMap.get(zoneSelected);

				// Codes 1 and 2 fix the country with no second spinner. 3A, 3B and 4 offer
				// countries from a resource array paired with the matching code table. Code 0 only
				// hides the second spinner.
				if (zone.equals("0")) {
					secondSpinner.setVisibility(View.INVISIBLE);
				} else if (zone.equals("1")) {
					secondSpinner.setVisibility(View.INVISIBLE);
					countryCode = "IE";
					countryName = "Ireland";
					countrySelected = "Ireland";
				} else if (zone.equals("2")) {
					secondSpinner.setVisibility(View.INVISIBLE);
					countryCode = "GB";
					countryName = "Great%20Britain";
					countrySelected = "Great Britain";
				} else if (zone.equals("3A")) {
					secondSpinner(zone, euExceptGBMap);
				} else if (zone.equals("3B")) {
					secondSpinner(zone, otherEUMap);
				} else if (zone.equals("4")) {
					secondSpinner(zone, ROWMap);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Fills and shows the country spinner for the zone. The listener captures map, so a later call
	 * for another zone replaces both the list and the table used to look up codes.
	 */
	private void secondSpinner(String zone, final HashMap<String, String> map) {
		secondSpinner.setVisibility(View.VISIBLE);
		String[] arr = null;

		if (zone.equals("1") || zone.equals("2")) {
		} else if (zone.equals("3A")) {
			arr = getResources().getStringArray(R.array.eugb_array);
		} else if (zone.equals("3B")) {
			arr = getResources().getStringArray(R.array.otherEU_array);
		} else if (zone.equals("4")) {
			arr = getResources().getStringArray(R.array.ROW_array);
		} else {
			arr = getResources().getStringArray(R.array.eugb_array);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secondSpinner.setAdapter(adapter);

		secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView1, 
					int myPosition, long myID) {
				parentView.getItemAtPosition(myPosition);

				// countryCode comes from the table paired with this list. countryName swaps spaces
				// for %20 for the query string; for example "Select country" becomes
				// "Select%20country".
				countrySelected = secondSpinner.getSelectedItem().toString();
				countryCode = map.get(countrySelected);
				countryName = countrySelected.replace(" ", "%20");
				if(countryName.equals("Select%20country")){
					
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Runs one rate lookup. onPreExecute, on the UI thread, builds the connection from the current
	 * query fields and shows a cancellable progress dialog. doInBackground fetches the page and
	 * parses it into values and postTypes, and onPostExecute opens the results screen.
	 */
	private class RateTask extends AsyncTask<Void, Void, String> {
			private ProgressDialog dialog;
			/**
			 * rate and service hold the last entry added during this task, so a rate or image path
			 * equal to the previous one is not added again. output stays empty.
			 */
			private String output = "", service = "", rate = "";
			private Connection con = null;

			protected String doInBackground(Void... v) {
				Elements row, priceTable, rows;
				
				// Cleared here, not on the UI thread, so earlier results do not mix with this
				// request: execute() runs tasks one at a time, so a cancelled task has stopped
				// adding by now.
				values.clear();
				postTypes.clear();

				if (con != null) {
					try {
						// Waits up to 10 seconds, since the jsoup timeout is in milliseconds. On
						// an IOException the trace is printed and the lists stay empty, and
						// onPostExecute still opens the results screen with no entries.
						Document doc = con.timeout(10000).get();
						priceTable = doc.select("div.sub-content");

						for (Element el : priceTable) {
							// The bare tr alternative already matches every row, so each row in
							// the block is checked both for prices and for a post-type image.
							rows = el.select("tr:contains(Rate),tr:contains(Vat),tr:contains(Total),tr");

							for (Element elem : rows) {
								row = elem.select("td[align=right]");

								// A row with at least three right-aligned cells is read as rate,
								// VAT and total, in that order. This is the triple
								// CalcPostActivity expects for each post type.
								if (row.size() > 2) {
									if (!rate.equals(row.get(0).text())) {
										rate = row.get(0).text();
										values.add(row.get(0).text());
										values.add(row.get(1).text());
										values.add(row.get(2).text());
									}
								}

								// attr returns src from the first of the row's cells and images
								// that has one. A new, non-empty path is appended, so postTypes
								// follows the order in which the page lists the services.
								row = elem.select("td, img");
								if (!row.attr("src").equals("")) {
									if (!row.attr("src").equals(service)) {
										service = row.attr("src");
										postTypes.add(service);
									}
								}
							}
							Log.i("Values", values.toString());
							Log.i("postTypes", postTypes.toString());
						}
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
				return output;
			}
			
			@Override 
			protected void onPreExecute() {
				super.onPreExecute();
				
				// Locks the screen to its current orientation, allowing either way up by sensor.
				// Both onPostExecute and the dialog's cancel handler set it back to unspecified.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				
				// The query carries the country code, the %20-encoded country name, an empty
				// rname, the zone, item type, weight in kilograms and service type, all taken from
				// fields set by the listeners.
				con = Jsoup.connect("http://postage.anpost.ie/rates.asp?country=" + countryCode + "&cname=" + countryName + 
						"&rname=&zone=" + zone + "&item_type=" + itemType + "&weight=" + weight + "&service=" + serviceType);

				Log.i("VALUES", countryCode + " " + countryName + " " + zone
						+ itemType + weight + serviceType);
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage(getActivity().getResources().getString(R.string.calcMessage));
				dialog.setCancelable(true);
				// Cancelling the dialog drops this request, so onPostExecute does not start the
				// results screen.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						cancel(false);
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				});
				dialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				
				// Starts CalcPostActivity with the intent built by the click handler, whose extras
				// hold the lists just filled.
				startActivity(intent);
				dialog.dismiss();
			}
	}
}
