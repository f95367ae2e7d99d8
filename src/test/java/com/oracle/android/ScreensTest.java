/*
 * Robolectric tests that build the app's activities, drive them with clicks, menu items and key
 * events, and then check their views and the intents the shadows record. The main screen is
 * reached through the manifest's launch intent, and the about and demo screens are built directly.
 * The last test builds the main activity twice to check that the demo overlay only appears on the
 * first start. getNextStartedActivity takes each intent off the queue, so successive clicks are
 * checked in order.
 */
package com.oracle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(AppTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherOpensMainScreenWithItsViews() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.oracle.android");
        // The launcher class comes from the manifest rather than being named here, so the test
        // follows whichever activity is marked as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume and makes it visible, so
        // its views exist and can take clicks.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        int[] ids = {R.id.graphview, R.id.graph_progress, R.id.button_up10p, R.id.button_up, R.id.button_down,
                R.id.button_down10p, R.id.time_wheel, R.id.btc_amount, R.id.bet_button, R.id.btn_options,
                R.id.btn_about, R.id.btn_show_demo};
        for (int id : ids) {
            // The resource entry name is the failure message, so a missing view is reported by its
            // id name.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.bet_summary).getVisibility());

        activity.findViewById(R.id.btn_options).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutLoadsHowToAndGoesUpToMain() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // Home-as-up is one bit of the display options, so it is tested with a mask rather than by
        // equality.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The WebView is expected to be the content view itself, which makes it the first child of
        // the android.R.id.content frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://app-host.example/howto.php", shadowOf(webView).getLastLoadedUrl());

        // A menu item with android.R.id.home stands for a tap on the action bar's up arrow.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void demoScreenShowsTheFourSteps() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();

        for (int id : new int[]{R.id.text_demo_direction, R.id.text_demo_timeframe, R.id.text_demo_amount, R.id.text_demo_bet}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void demoOverlayShowsOnTheFirstStartOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = (View) activity.findViewById(R.id.text_demo_bet).getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (int id : new int[]{R.id.text_demo_direction, R.id.text_demo_timeframe, R.id.text_demo_amount, R.id.text_demo_bet}) {
            Typeface font = ((TextView) activity.findViewById(id)).getTypeface();
            // Robolectric's shadow keeps the asset path a typeface was created from as its family
            // name, so each demo step is checked to use that font file.
            assertEquals("anjelika_rose.ttf", ((ShadowTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());
        }

        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        activity.findViewById(R.id.btn_show_demo).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The first back only hides the overlay, and the activity keeps running until a second
        // back.
        pressBack(activity);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a later start the overlay views are not there at all, so findViewById gives null
        // rather than a hidden view.
        assertNull(again.findViewById(R.id.text_demo_bet));
    }

    /**
     * Both halves of the key press are sent because an activity handles back when the tracked key
     * comes up, not when it goes down.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
