/*
 * Shows the demo layout as its whole content, with activity tracking inherited from its base
 * class.
 */
package com.oracle.android;

import android.os.Bundle;

import com.oracle.android.analytics.TrackedFragmentActivity;

public class DemoActivity extends TrackedFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_demo);
	}

}
