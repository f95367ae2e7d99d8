/*
 * Wraps Android SharedPreferences. One app-wide file holds the flag for whether the demo has been
 * shown. LoginPreferences stores settings in a separate file named after each login. Every read
 * opens the preferences file again, and every write uses its own editor and a synchronous commit,
 * so a value is stored as soon as its setter returns.
 */
package com.oracle.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.oracle.common.model.ExchangeInstrumentId;

public class Preferences {

    private static final String PREFS_NAME = "oracle_prefs";
    private static final String KEY_DEMO_SHOWN = "demo_shown";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isDemoShown(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Returns false until setDemoShown has run once. There is no way to reset it here.
        return prefs.getBoolean(KEY_DEMO_SHOWN, false);
    }

    public static void setDemoShown(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DEMO_SHOWN, true);
        editor.commit();
    }

    /**
     * Each instance reads and writes the preferences file named by its login string, so two logins
     * never share settings.
     */
    public static class LoginPreferences {

        private String login;

        public LoginPreferences(String login) {
            this.login = login;
        }

        public void setChartType(Context ctx, int type) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("chart_type", type);
            editor.commit();
        }

        public int getChartType(Context ctx) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            return prefs.getInt("chart_type", 0);
        }

        public void setDrawExec(Context ctx, boolean display) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("draw_exec", display);
            editor.commit();
        }

        public boolean getDrawExec(Context ctx) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            return prefs.getBoolean("draw_exec", false);

        }

        public void setDrawVol(Context ctx, boolean display) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("draw_vol", display);
            editor.commit();
        }

        public boolean getDrawVol(Context ctx) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            return prefs.getBoolean("draw_vol", false);
        }

        public void setChartSpacing(Context ctx, ExchangeInstrumentId exId, float spacing) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            // The key includes the instrument id's toString, so spacing is stored per instrument.
            // The caller supplies the default.
            editor.putFloat("chart_spacing_" + exId.toString(), spacing);
            editor.commit();
        }

        public float getChartSpacing(Context ctx, ExchangeInstrumentId exId, float defSpacing) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            return prefs.getFloat("chart_spacing_" + exId.toString(), defSpacing);
        }

        public void setChartTimeframe(Context ctx, ExchangeInstrumentId exId, int seconds) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("chart_timeframe_" + exId.toString(), seconds);
            editor.commit();
        }

        public int getChartTimeframe(Context ctx, ExchangeInstrumentId exId) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            // Falls back to 60 seconds when no timeframe has been stored for this instrument.
            return prefs.getInt("chart_timeframe_" + exId.toString(), 60);
        }

        public void setArmedOrderbook(Context ctx, boolean armed) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("armed_orderbook", armed);
            editor.commit();
        }

        public boolean getArmedOrderbook(Context ctx) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            return prefs.getBoolean("armed_orderbook", false);
        }

        private SharedPreferences getLoginPrefs(Context ctx) {
            return ctx.getSharedPreferences(login, Context.MODE_PRIVATE);
        }

        public void setWatchlist(Context ctx, String watchlist) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_watchlist", watchlist);
            editor.commit();
        }

        public String getWatchlist(Context ctx) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            // Returns null when no watchlist has been stored.
            return prefs.getString("user_watchlist", null);
        }

        public String[] getExchangeKeys(Context context, String exchangeId) {
            SharedPreferences prefs = getLoginPrefs(context);
            // Keys are stored under the raw exchange id as the key name.
            String keys = prefs.getString(exchangeId, null);
            String[] retKeys = null;
            if (keys != null) {
                // Splits on the NUL separator written by setExchangeKeys. String.split drops
                // trailing empty parts, so "a\0b\0" gives {"a","b"} and is returned, while "a\0\0"
                // gives {"a"} and becomes null.
                retKeys = keys.split("\0");
                if (retKeys.length < 2) {
                    retKeys = null;
                }
            }
            return retKeys;
        }

        public void setExchangeKeys(Context context, String exchangeId, String apiKey, String signKey, String clientId) {
            SharedPreferences prefs = getLoginPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Joins the three values with NUL. Java string concatenation writes a null argument as
            // the text "null".
            editor.putString(exchangeId, apiKey + "\0" + signKey + "\0" + clientId);
            editor.commit();
        }

        public void deleteExchangeKeys(Context context, String exchangeId) {
            SharedPreferences prefs = getLoginPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes the entry so that getExchangeKeys returns null again.
            editor.remove(exchangeId);
            editor.commit();
        }

        public String getSelectedExchange(Context ctx) {
            SharedPreferences prefs = getLoginPrefs(ctx);
            // Returns null when no exchange has been chosen.
            return prefs.getString("selected_exch", null);
        }

        public void setSelectedExchange(Context context, String exchangeId) {
            SharedPreferences prefs = getLoginPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("selected_exch", exchangeId);
            editor.commit();
        }
    }
}
