/*
 * Lets the user enter a tracking number, validates and normalises it, then opens TrackActivity
 * with it, keeping the five most recent numbers as tappable links. The history and the unsent text
 * both live in the same shared-preferences file that MainActivity uses. onCreateView binds the
 * views and loads the history, onPause saves the typed text, and onResume restores it and reloads
 * the history. Tapping a history link refills the field and replays the submit button, so replayed
 * numbers pass the same checks.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class TrackFragment extends Fragment {

	/**
	 * Intent extra key under which the normalised tracking number is passed to TrackActivity.
	 */
	public final static String TRACK_NUM = "personal.com.example.appuser.irishpost.NUM";

	private EditText editText;
	private ScrollView tfScrollView;
	private String trackNo;
	private AlertDialog.Builder ad;
	/**
	 * Newest number first; its length of 5 matches the five history TextViews and the default size
	 * used by loadArray.
	 */
	private String[] prevTrackNos = new String[5];
 	private SharedPreferences prefs;
 	private TextView previous1TxtView;
	private TextView previous2TxtView;
	private TextView previous3TxtView;
	private TextView previous4TxtView;
	private TextView previous5TxtView;
	private TextView previousNoLabel;
 	private Button trackSubmitBtn;
 	public final static String ARRAY_KEY = "personal.com.example.appuser.irishpost.ARRAY_KEY";
 	
 	/**
 	 * Key for the edit text's content, written in onPause, read in onResume and blanked by
 	 * MainActivity when it finishes.
 	 */
 	public final static String textChangeKey = "personal.com.example.appuser.irishpost.TEXT_CHANGE";
	private String textChange;

	public View onCreateView (final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		tfScrollView = (ScrollView) inflater.inflate(R.layout.track_fragment, container, false);
		
		previousNoLabel = (TextView) tfScrollView.findViewById(R.id.previousLabel);
		previous1TxtView = (TextView) tfScrollView
				.findViewById(R.id.previousNumTxt1);
		previous2TxtView = (TextView) tfScrollView
				.findViewById(R.id.previousNumTxt2);
		previous3TxtView = (TextView) tfScrollView
				.findViewById(R.id.previousNumTxt3);
		previous4TxtView = (TextView) tfScrollView
				.findViewById(R.id.previousNumTxt4);
		previous5TxtView = (TextView) tfScrollView
				.findViewById(R.id.previousNumTxt5);
		// The underline flag makes the history entries look like links, since they act as links.
		Paint paint = new Paint();
		paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		previous1TxtView.setPaintFlags(paint.getFlags());
		previous2TxtView.setPaintFlags(paint.getFlags());
		previous3TxtView.setPaintFlags(paint.getFlags());
		previous4TxtView.setPaintFlags(paint.getFlags());
		previous5TxtView.setPaintFlags(paint.getFlags());
		
		prefs = getActivity().getSharedPreferences(
				"personal.com.example.appuser.irishpost",
				Context.MODE_PRIVATE);
		
		prevNums();

		// Turn off suggestions for the tracking number edit text
		editText = (EditText) tfScrollView.findViewById(R.id.trackEditText);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Align the hint and user input to the center of the edit text
			editText.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		trackSubmitBtn = (Button) tfScrollView.findViewById(R.id.trackSubmitBtn);

		trackSubmitBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				MainActivity mainActivity = (MainActivity) getActivity();

				// When offline, checkConnection has already shown its dialog, so the click does
				// nothing more.
				if (mainActivity.checkConnection()) {

					// Remove any spaces in the string
					trackNo = editText.getText().toString().trim().replaceAll("\\s+", "");
					trackNo = trackNo.toUpperCase();
					Log.i("TRACKING NUMBER", trackNo);
					if (trackNo.length() == 0) {

						ad = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.enterNoMessage);
						if (ad != null) {
							ad.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
										}
									});
						}
						ad.show();

					} else if (!(trackNo.length() > 0 && trackNo.length() < 13)) {

						boolean inArray = false;

						// A number already in the history is not moved to the front, so the array
						// and the saved preferences stay as they were.
						for (int i = 0; i < prevTrackNos.length; i++) {
							if (prevTrackNos[i] != null) {
								if (prevTrackNos[i].equals(trackNo)) {
									inArray = true;
									break;
								}
							}
						}

						// Shift the older numbers down and put the new one first
						if (!inArray) {
							// For example [A,B,C,D,E] plus F becomes [F,A,B,C,D]: the oldest entry
							// E is dropped and the list is saved straight away.
							for (int j = prevTrackNos.length - 1; j > 0; j--) {
								prevTrackNos[j] = prevTrackNos[j - 1];
							}
							prevTrackNos[0] = trackNo;
							saveArray(prevTrackNos,
									TrackFragment.ARRAY_KEY,
									getActivity());
						}

						// If the EditText has anything in it clear the text
						if (editText.length() > 0) {
							// Clearing before TrackActivity starts means the onPause that follows
							// saves an empty field, so the number is not shown again on return.
							TextKeyListener.clear(editText.getText());
						}
						
						Intent intent = new Intent(getActivity(),
								TrackActivity.class);

						intent.putExtra(TRACK_NUM, trackNo);
						startActivity(intent);

					} else {
						ad = new AlertDialog.Builder(getActivity())
								.setMessage(R.string.correctionMessage);
						if (ad != null) {
							ad.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
						}
						ad.show();

					}
				}
			}
		});
		
		return tfScrollView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// editText is set only in onCreateView, so this skips the save if the view was never
		// built.
		if (editText != null) {
			textChange = editText.getText().toString();
			Log.i("TEXT CHANGE", textChange);
			// commit writes synchronously, so the text is stored before onResume or MainActivity's
			// onDestroy read or overwrite it.
			prefs.edit().putString(textChangeKey, textChange).commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// null means nothing has been stored yet; an empty string saved earlier is applied and
		// clears the field.
		textChange = prefs.getString(textChangeKey, null);
		if (textChange != null) {
			Log.i("RETRIEVE TEXT CHANGE", textChange);
			editText.setText(textChange);
		}
		// Reloads the history because a submit made since the last load may have added a number.
		prevNums();
	}

	/**
	 * Stores the array as a count under arrayName + "_size" plus one string per index under
	 * arrayName + "_" + index, the layout loadArray reads back, and returns whether the commit
	 * succeeded.
	 */
	public boolean saveArray(String[] array, String arrayName, Context mContext) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName + "_size", array.length);
		for (int i = 0; i < array.length; i++)
			editor.putString(arrayName + "_" + i, array[i]);
		return editor.commit();
	}

	public String[] loadArray(String arrayName, Context mContext) {
		// With nothing saved yet the size defaults to 5 and every slot comes back null, so
		// prevNums can still read indexes 0 to 4.
		int size = prefs.getInt(arrayName + "_size", 5);
		String array[] = new String[size];
		for (int i = 0; i < size; i++)
			array[i] = prefs.getString(arrayName + "_" + i, null);
		return array;
	}

	public void prevNums() {
		prevTrackNos = loadArray(ARRAY_KEY, getActivity());
	
		/*
		 * Initially all elements in the array of Strings will be null so
		 * we check for this and skip showing them, but after a tracking
		 * number is added it will be stored into the array and therefore
		 * not be null for the first index
		 */
		if (prevTrackNos[0] != null) {
			previousNoLabel.setText(R.string.previousLabelStr);
			previous1TxtView.setText(prevTrackNos[0]);
			previous2TxtView.setText(prevTrackNos[1]);
			previous3TxtView.setText(prevTrackNos[2]);
			previous4TxtView.setText(prevTrackNos[3]);
			previous5TxtView.setText(prevTrackNos[4]);
		}
	
		previous1TxtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An empty slot puts empty text in the field, so the replayed click shows the
				// enter-a-number message.
				editText.setText(prevTrackNos[0]);
				trackSubmitBtn.performClick();
			}
		});
	
		previous2TxtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editText.setText(prevTrackNos[1]);
				trackSubmitBtn.performClick();
			}
		});
	
		previous3TxtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editText.setText(prevTrackNos[2]);
				trackSubmitBtn.performClick();
			}
		});
	
		previous4TxtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editText.setText(prevTrackNos[3]);
				trackSubmitBtn.performClick();
			}
		});
	
		previous5TxtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editText.setText(prevTrackNos[4]);
				trackSubmitBtn.performClick();
			}
		});
	}
}
