/*
 * Covers the odds path of the main screen: a chosen direction's odds produce a bitcoin: payment
 * request to that odds' address. Server odds with no entries, and a device with no network, each
 * end in an alert instead. installWallet and latestAlertMessage are shared with BetTest. A test
 * that changes the shared options service puts back the sample data in a finally block, so later
 * tests in the same JVM see it.
 */
package com.oracle.android;

import static com.oracle.android.AppTestRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;

@RunWith(AppTestRunner.class)
public class OddsTest {

    /** A wallet app on the device that takes bitcoin: payment requests. */
    static void installWallet() {
        // Registers an activity whose filter takes VIEW intents with the bitcoin scheme in the
        // default category. Without it, the payment request has no activity to resolve to.
        ComponentName wallet = new ComponentName("de.schildbach.wallet", "de.schildbach.wallet.ui.SendCoinsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("bitcoin");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wallet, filter);
    }

    static String latestAlertMessage() {
        // Message of the most recent dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void oddsGetTheAddressOfTheirType() {
        installWallet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView summary = activity.findViewById(R.id.bet_summary);

        activity.findViewById(R.id.button_up).performClick();
        waitUntil(() -> summary.getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.btc_amount)).setText("1.5");
        activity.findViewById(R.id.bet_button).performClick();

        // Up over 15 minutes selects the address of that odds type. An amount of 1.5 is written
        // with eight decimals.
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("bitcoin:1StubUp15mAddr?amount=1.50000000", payment.getDataString());
    }

    @Test
    public void emptyOddsShowTheServerAlert() throws Exception {
        // Options with no odds and no addresses are loaded. The screen then reports a server
        // problem instead of showing choices.
        StandIns.options.load("{\"odds\": [], \"addresses\": []}", 0);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(activity.getString(R.string.server), latestAlertMessage());
        } finally {
            StandIns.loadSampleOptions();
        }
    }

    @Test
    public void noNetworkShowsTheConnectAlertWhoseOkCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection. The alert is checked straight after setup,
        // with no wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.connect), latestAlertMessage());
        // Pressing OK on that alert finishes the activity, so the screen cannot be used offline.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }
}
