/*
 * Shows a help page loaded from the web in a WebView that fills the activity, and turns on the
 * action bar's up button so the user can return to the parent activity.
 */
package com.oracle.android;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.oracle.android.analytics.TrackedFragmentActivity;

public class AboutActivity extends TrackedFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		WebView wv = new WebView(this);
		wv.loadUrl("http://app-host.example/howto.php");
		setContentView(wv);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    // The home item navigates up within the same task through NavUtils and reports the event
	    // as handled; every other item goes to the superclass.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}

}
