/*
 * Checks that each setting saved for one login can be read back for that login, while another
 * login sees only defaults. Deleting exchange keys leaves none stored.
 */
package com.oracle.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oracle.android.util.Preferences;
import com.oracle.common.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsAreKeptPerLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // Two logins share one application context, so their values must be kept apart by login,
        // not by context.
        Preferences.LoginPreferences alice = new Preferences.LoginPreferences("alice");
        Preferences.LoginPreferences bob = new Preferences.LoginPreferences("bob");

        alice.setChartType(context, 2);
        alice.setDrawExec(context, true);
        alice.setDrawVol(context, true);
        alice.setChartSpacing(context, Constant.BITSTAMP_BTCUSD, 12.5f);
        alice.setChartTimeframe(context, Constant.BITSTAMP_BTCUSD, 300);
        alice.setArmedOrderbook(context, true);
        alice.setWatchlist(context, "BTC/USD");
        alice.setSelectedExchange(context, Constant.EXCHANGE_BITSTAMP);
        // Three exchange key strings are stored together and read back as one array in the same
        // order.
        alice.setExchangeKeys(context, Constant.EXCHANGE_BITSTAMP, "api", "sign", "client");

        assertEquals(2, alice.getChartType(context));
        assertTrue(alice.getDrawExec(context) && alice.getDrawVol(context) && alice.getArmedOrderbook(context));
        assertEquals(12.5f, alice.getChartSpacing(context, Constant.BITSTAMP_BTCUSD, 1f), 0);
        assertEquals(300, alice.getChartTimeframe(context, Constant.BITSTAMP_BTCUSD));
        assertEquals("BTC/USD", alice.getWatchlist(context));
        assertEquals(Constant.EXCHANGE_BITSTAMP, alice.getSelectedExchange(context));
        assertArrayEquals(new String[]{"api", "sign", "client"}, alice.getExchangeKeys(context, Constant.EXCHANGE_BITSTAMP));

        // A login that saved nothing gets chart type 0, a timeframe of 60 and null watchlist and
        // keys. Chart spacing falls back to the default the caller passes, here 1f.
        assertEquals(0, bob.getChartType(context));
        assertEquals(1f, bob.getChartSpacing(context, Constant.BITSTAMP_BTCUSD, 1f), 0);
        assertEquals(60, bob.getChartTimeframe(context, Constant.BITSTAMP_BTCUSD));
        assertNull(bob.getWatchlist(context));
        assertNull(bob.getExchangeKeys(context, Constant.EXCHANGE_BITSTAMP));

        // After deletion the keys read back as null, the same as for a login that never saved any.
        alice.deleteExchangeKeys(context, Constant.EXCHANGE_BITSTAMP);
        assertNull(alice.getExchangeKeys(context, Constant.EXCHANGE_BITSTAMP));
    }
}
