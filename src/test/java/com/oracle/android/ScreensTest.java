package com.oracle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherOpensMainScreenWithItsViews() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.oracle.android");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        int[] ids = {R.id.graphview, R.id.graph_progress, R.id.button_up10p, R.id.button_up, R.id.button_down,
                R.id.button_down10p, R.id.time_wheel, R.id.btc_amount, R.id.bet_button, R.id.btn_options,
                R.id.btn_about, R.id.btn_show_demo};
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.bet_summary).getVisibility());
    }

    @Test
    public void aboutShowsUpAndLoadsHowTo() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://app-host.example/howto.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void demoScreenShowsTheFourSteps() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();

        for (int id : new int[]{R.id.text_demo_direction, R.id.text_demo_timeframe, R.id.text_demo_amount, R.id.text_demo_bet}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
