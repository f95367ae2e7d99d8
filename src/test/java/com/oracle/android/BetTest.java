/*
 * Drives the main screen under Robolectric the way a user would: toggles choose a direction, taps
 * and drags on the time wheel choose a period, and the bet button checks the amount before sending
 * a bitcoin: payment request to a wallet. Each check reads the summary text, the shading the graph
 * paints, the latest alert or toast, or the intent the activity started. Odds, graph data and the
 * GraphDataHolder singleton are shared by every test in the JVM, so a test waits for loads rather
 * than assuming a fresh state.
 */
package com.oracle.android;

import static com.oracle.android.AppTestRunner.waitUntil;
import static com.oracle.android.OddsTest.installWallet;
import static com.oracle.android.OddsTest.latestAlertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oracle.android.gui.GraphView;
import com.oracle.common.Constant;
import com.oracle.common.model.graphview.GraphDataDescription;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BetTest {

    /** Starts the main screen and chooses a direction once the odds have loaded. */
    private static MainActivity startAndChoose(int direction) {
        // setup() takes the activity through create, start, resume and visible, so views have
        // sizes before any touch is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(direction).performClick();
        // Odds load off the main thread. waitUntil keeps idling the main looper until the summary
        // shows, which marks a finished load.
        waitUntil(() -> activity.findViewById(R.id.bet_summary).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String summary(Activity activity) {
        return ((TextView) activity.findViewById(R.id.bet_summary)).getText().toString();
    }

    private static void touch(View wheel, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the wheel. Every event is sent at its vertical middle with a
        // single pointer.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, wheel.getHeight() / 2f, 0));
    }

    /** Drags the wheel by a number of labels to the left and lets go. */
    private static void drag(View wheel, int labels) {
        // Each label is taken to be a third of the wheel's width, and the drag starts at the
        // centre of the right third. Example: width 300 starts at 250, and drag(wheel, 2) moves
        // and releases at 50.
        float start = wheel.getWidth() * 5 / 6f;
        touch(wheel, MotionEvent.ACTION_DOWN, start);
        touch(wheel, MotionEvent.ACTION_MOVE, start - labels * wheel.getWidth() / 3f);
        // Release happens where the last move ended, so the lift adds no further movement.
        touch(wheel, MotionEvent.ACTION_UP, start - labels * wheel.getWidth() / 3f);
    }

    private static void bet(Activity activity, String amount) {
        ((EditText) activity.findViewById(R.id.btc_amount)).setText(amount);
        activity.findViewById(R.id.bet_button).performClick();
        // Runs work posted to the main looper, such as alerts shown through runOnUiThread, before
        // the caller inspects them.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static boolean loaded(int timeframe) {
        // A freshly built description matches the holder's key by value, so this is true once any
        // bars for that timeframe are held.
        return !GraphDataHolder.getInstance().getDataSet(new GraphDataDescription(Constant.ACTIVE_INSTRUMENT, timeframe)).isEmpty();
    }

    @Test
    public void wheelTapAndDragSelectThePeriodOfGraphAndOdds() {
        MainActivity activity = startAndChoose(R.id.button_down);
        View wheel = activity.findViewById(R.id.time_wheel);
        GraphDataHolder.getInstance().restart();

        // A tap with no movement on the label right of centre moves the selection one step, from
        // 15 minutes to 3 hours, and the graph is expected to load the H1 series.
        float rightLabel = wheel.getWidth() * 5 / 6f;
        touch(wheel, MotionEvent.ACTION_DOWN, rightLabel);
        touch(wheel, MotionEvent.ACTION_UP, rightLabel);
        assertEquals("Down in 3 hours, odds 1.85", summary(activity));
        waitUntil(() -> loaded(Constant.H1));

        // A drag of two labels lands on 3 days, whose graph series is H2.
        drag(wheel, 2);
        assertEquals("Down in 3 days, odds 1.9", summary(activity));
        waitUntil(() -> loaded(Constant.H2));

        // Placed further right in its parent, the wheel still centres the selected label.
        wheel.layout(wheel.getLeft() + 40, wheel.getTop(), wheel.getRight() + 40, wheel.getBottom());
        // Child 3 is taken as the 3-day label selected by the drag.
        View selected = ((ViewGroup) wheel).getChildAt(3);
        assertEquals(wheel.getWidth() / 2f, (selected.getLeft() + selected.getRight()) / 2f, 2);
    }

    @Test
    public void directionTogglesPickOddsAndShadeTheGraph() {
        MainActivity activity = startAndChoose(R.id.button_up);
        GraphView graph = activity.findViewById(R.id.graphview);
        ToggleButton up = activity.findViewById(R.id.button_up);
        ToggleButton down = activity.findViewById(R.id.button_down);
        ToggleButton touchUp = activity.findViewById(R.id.button_up10p);
        int overlay = activity.getResources().getColor(R.color.chart_bg_overlay);
        final List<float[]> shaded = new ArrayList<>();
        // Records the top and bottom of each rectangle painted in the overlay colour and draws no
        // rectangle at all. Other drawing still goes to the bitmap.
        Canvas recorder = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == overlay) {
                    shaded.add(new float[]{top, bottom});
                }
            }
        };

        assertEquals("Up in 15 minutes, odds 1.8", summary(activity));
        // The list is cleared before each frame, so only the latest frame's shading counts.
        // Drawing repeats because graph data arrives asynchronously.
        waitUntil(() -> {
            shaded.clear();
            graph.draw(recorder);
            return !shaded.isEmpty();
        });
        // With Up chosen, the shading starts at the graph's top edge. With Down chosen, it ends at
        // the bottom edge.
        assertEquals(graph.getGraphTop(), shaded.get(0)[0], 0);

        down.performClick();
        assertFalse(up.isChecked());
        assertTrue(down.isChecked());
        assertEquals("Down in 15 minutes, odds 1.8", summary(activity));
        shaded.clear();
        graph.draw(recorder);
        assertEquals(graph.getGraphBottom(), shaded.get(0)[1], 0);

        // Clicking the checked toggle again leaves it checked: a direction can be switched but not
        // deselected.
        down.performClick();
        assertTrue(down.isChecked());

        // The touch-up toggle clears the direction toggles and replaces the wheel's labels with
        // its own three periods, starting at one day.
        touchUp.performClick();
        assertFalse(down.isChecked());
        ViewGroup wheel = activity.findViewById(R.id.time_wheel);
        List<String> periods = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            periods.add(((TextView) wheel.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("1d", "3d", "1w"), periods);
        assertEquals("Touches +10% within 1 day, odds 3.5", summary(activity));
    }

    @Test
    public void betChecksChoiceAndAmountBeforeAskingTheWallet() {
        // The wallet is installed first so the bitcoin: payment request resolves to an activity.
        installWallet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A bet placed before any direction is chosen asks for a choice, whatever the amount.
        bet(activity, "1");
        assertEquals(activity.getString(R.string.select_odds), latestAlertMessage());

        activity.findViewById(R.id.button_up).performClick();
        waitUntil(() -> activity.findViewById(R.id.bet_summary).getVisibility() == View.VISIBLE);
        // Text that is not a number gets its own alert, distinct from the range alert.
        bet(activity, "abc");
        assertEquals(activity.getString(R.string.input_btc), latestAlertMessage());
        // The 15-minute odds accept 0.01 to 5. An empty field gets the range alert too, and the
        // input serves as the assertion message. The reset ensures each check reads this bet's
        // dialog.
        String range = activity.getString(R.string.correct_range, "0.01", "5");
        for (String outside : new String[]{"0.009", "5.1", ""}) {
            ShadowAlertDialog.reset();
            bet(activity, outside);
            assertEquals(outside, range, latestAlertMessage());
        }
        // None of the rejected amounts started a payment request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // 5 sits on the upper bound and is accepted. The amount is written with eight decimals.
        bet(activity, "5");
        assertEquals("bitcoin:1StubUp15mAddr?amount=5.00000000",
                shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

        // A week's odds have no upper limit.
        drag(activity.findViewById(R.id.time_wheel), 4);
        bet(activity, "100");
        assertEquals("bitcoin:1StubUp1wAddr?amount=100.00000000",
                shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void walletResultIsReported() {
        installWallet();
        MainActivity activity = startAndChoose(R.id.button_up);

        bet(activity, "1");
        // Each result is fed back with the request intent that was started. OK shows an alert,
        // while cancel and any other code show toasts.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Transaction Successful.", latestAlertMessage());

        bet(activity, "1");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Transaction Cancelled.", ShadowToast.getTextOfLatestToast());

        bet(activity, "1");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Unknown result.", ShadowToast.getTextOfLatestToast());
    }
}
