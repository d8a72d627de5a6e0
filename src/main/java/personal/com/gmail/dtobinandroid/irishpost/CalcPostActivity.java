/*
 * Shows the rates fetched by the calculator screen. It reads a post-type list and a value list
 * from the launching intent's extras. For each post type it adds a coloured heading with rate, VAT
 * and total lines to a vertical layout, then a thin divider.
 */
package personal.com.gmail.dtobinandroid.irishpost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class CalcPostActivity extends Activity {
	private LinearLayout cpaLinearLayout;
	/**
	 * Holds one text view per post type, at the same index as that type's entry in postTypes.
	 */
	private TextView[] myTxtViews;
	ArrayList<String> values, postTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calc_post);

		cpaLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutCalc);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		values = extras.getStringArrayList(CalcPostFragment.VALUE_LIST);
		postTypes = extras.getStringArrayList(CalcPostFragment.POSTTYPE_LIST);

		int postTypeSize = postTypes.size();

		myTxtViews = new TextView[postTypeSize];

		// values holds rate, VAT and total for each post type, three entries per type
		for (int i = 0, j = 0; i < postTypeSize; i++) {
			TextView t = new TextView(this);
			
			// Post types arrive as image paths taken from the rate page, and each known path picks
			// a heading and its colour. A path matching none of these gets no heading, but its
			// three value lines are still added.
			if(postTypes.get(i).equals("../images/standardpost_national.gif") || postTypes.get(i).equals("../images/standardpost_international.gif")) {
				t.setText(Html.fromHtml("<font color='#2B983F'>" + "STANDARD POST" + "</font>"));
			} else if(postTypes.get(i).equals("../images/registeredpost_internationa.gif") || postTypes.get(i).equals("../images/registeredpost_national.gif")) {
				t.setText(Html.fromHtml("<font color='#0096D7'>" + "REGISTERED POST" + "</font>"));
			} else if(postTypes.get(i).equals("../images/expresspost.gif")) {
				t.setText(Html.fromHtml("<font color='#E31937'>" + "EXPRESS POST" + "</font>"));
			} else if(postTypes.get(i).equals("../images/expresspost_signature.gif")) {
				t.setText(Html.fromHtml("<font color='#E31937'>" + "EXPRESS POST with Signature" + "</font>"));
			} else if(postTypes.get(i).equals("../images/courierpost_international.gif")) {
				t.setText(Html.fromHtml("<font color='#CF7C00'>" + "INTERNATIONAL COURIER" + "</font>"));
			} 
			
			// j advances by three on each pass, so pass i reads values 3i, 3i+1 and 3i+2; with two
			// post types the second pass reads entries 3 to 5. A list holding fewer than three
			// values per type makes get throw.
			t.append("\n" + getString(R.string.rate) + " :\t " + values.get(j));
			j++;
			t.append("\n" + getString(R.string.vat) + "  :\t  " + values.get(j)); 
			j++;
			t.append("\n" + getString(R.string.total) + ":\t " + values.get(j) + '\n');
			j++;
			
			cpaLinearLayout.addView(t);
			myTxtViews[i] = t;
			
			ImageView divider = new ImageView(this);
			// A full-width line two pixels high, with 5-pixel margins, separates each post type's
			// block.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
			lp.setMargins(5, 5, 5, 5);
			divider.setLayoutParams(lp);
			divider.setBackgroundColor(getResources().getColor(R.color.light_post_green));
			cpaLinearLayout.addView(divider);
		}

		
	}

	
}
