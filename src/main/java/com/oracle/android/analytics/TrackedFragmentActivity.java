package com.oracle.android.analytics;

import android.support.v4.app.FragmentActivity;

/**
 * Base for the app's activities.
 */
public abstract class TrackedFragmentActivity extends FragmentActivity {
}
