/*
 * Exercises the options list screen against the shared options service: it lists each option with
 * its status and filters them by the search text. The filter text carries over to the next visit,
 * and a read that fails shows an alert. Every screen is destroyed before its test ends, and the
 * sample options are restored after a failed read, so later tests see the usual data.
 */
package com.oracle.android;

import static com.oracle.android.AppTestRunner.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;

@RunWith(AppTestRunner.class)
public class OptionsScreenTest {

    private static ListAdapter adapter(OptionsActivity activity) {
        return ((ListView) activity.findViewById(R.id.list_options)).getAdapter();
    }

    @Test
    public void listsOptionsAndKeepsTheFilterForTheNextVisit() {
        ActivityController<OptionsActivity> first = Robolectric.buildActivity(OptionsActivity.class).setup();
        OptionsActivity activity = first.get();
        // The sample data holds six options. The list is filled asynchronously, hence the wait.
        waitUntil(() -> adapter(activity).getCount() == 6);

        Set<String> statuses = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            statuses.add(((TextView) adapter(activity).getView(i, null, null).findViewById(R.id.status)).getText().toString());
        }
        // Six rows give five distinct statuses, so two of the options share one.
        assertEquals(Set.of("Pending", "Won", "Lost", "Draw", "Denied"), statuses);

        ((EditText) activity.findViewById(R.id.instrument_search_text)).setText("up15m");
        waitUntil(() -> adapter(activity).getCount() == 2);
        first.pause().stop().destroy();

        // The new screen starts with the saved filter already in the box and applied to the list.
        ActivityController<OptionsActivity> second = Robolectric.buildActivity(OptionsActivity.class).setup();
        OptionsActivity again = second.get();
        EditText search = again.findViewById(R.id.instrument_search_text);
        assertEquals("up15m", search.getText().toString());
        waitUntil(() -> adapter(again).getCount() == 2);

        // The clear control empties the text and brings back all six rows.
        again.findViewById(R.id.instrument_search_filter_clear).performClick();
        assertEquals("", search.getText().toString());
        waitUntil(() -> adapter(again).getCount() == 6);
        second.pause().stop().destroy();
    }

    @Test
    public void failedReadShowsTheOptionsErrorAlert() throws Exception {
        // An empty JSON object makes the read fail, and the options error alert appears. The
        // finally block runs even when the assertion fails.
        StandIns.options.load("{}", 0);
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        try {
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(controller.get().getString(R.string.options_error), OddsTest.latestAlertMessage());
        } finally {
            controller.pause().stop().destroy();
            StandIns.loadSampleOptions();
        }
    }
}
