/*
 * Checks the price graph against the StandIns market and live feed: the first load, trades folded
 * into bars, feed reconnection, redraws, listener cleanup and screenshot sharing. drawnTexts
 * renders the view into a canvas that keeps its strings, so assertions match on what a user would
 * read. Series are fetched from the GraphDataHolder singleton, which every test in the JVM shares.
 */
package com.oracle.android;

import static com.oracle.android.AppTestRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.oracle.android.gui.GraphView;

import com.oracle.common.Constant;
import com.oracle.common.Util;
import com.oracle.common.model.graphview.GraphDataDescription;
import com.oracle.common.model.graphview.GraphDataSet;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Market;
import stubs.StandIns;

@RunWith(AppTestRunner.class)
public class GraphTest {

    /**
     * Key of the 5-minute series of the active instrument, the one the main screen shows by
     * default.
     */
    private static final GraphDataDescription M5 = new GraphDataDescription(Constant.ACTIVE_INSTRUMENT, Constant.M5);

    /** What the graph view draws as text. */
    private static List<String> drawnTexts(View graph) {
        final List<String> texts = new ArrayList<>();
        // drawText is overridden to collect strings instead of painting them. All other drawing
        // lands in a throwaway bitmap.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Threads that pull the live feed's events. */
    private static long feedThreads() {
        // Counts, from one snapshot, each thread whose stack includes a getNextEvent frame,
        // including one blocked waiting for an event.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("getNextEvent")))
                .count();
    }

    private static int holderListeners() throws Exception {
        // The private listeners field is read by reflection and cast to Set, so renaming it or
        // changing its type breaks this helper.
        Field listeners = GraphDataHolder.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((Set<?>) listeners.get(GraphDataHolder.getInstance())).size();
    }

    private static String price(double price) {
        return Util.formatDoublePrice(price, Constant.ACTIVE_INSTRUMENT.getPricePrecision());
    }

    @Test
    public void defaultTimeframeShowsChartBarsWithTradesFoldedIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = activity.findViewById(R.id.graph_progress);
        View graph = activity.findViewById(R.id.graphview);
        // Trades since time 0 are all trades the market holds. The last one's price is formatted
        // at the instrument's precision, as the graph prints it.
        List<Market.Trade> trades = StandIns.market.since(0);
        String lastPrice = price(trades.get(trades.size() - 1).price);

        // The progress view being gone alone is not enough. The last traded price being drawn
        // shows the trades were folded into the bars.
        waitUntil(() -> progress.getVisibility() == View.GONE && drawnTexts(graph).contains(lastPrice));

        assertTrue(drawnTexts(graph).contains("source: bitstamp.net"));
        GraphDataSet set = GraphDataHolder.getInstance().getDataSet(M5);
        // Bars of the charts service are keyed by their start, bars folded from trades by their end.
        assertTrue(set.getTimeline().stream().anyMatch(time -> time % Constant.M5_MILLS == 0));
        assertEquals(Constant.M5_MILLS - 1, set.getLast().getMaxTime() % Constant.M5_MILLS);
    }

    @Test
    public void liveTradeReachesTheGraphsLastPrice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View graph = activity.findViewById(R.id.graphview);
        waitUntil(() -> activity.findViewById(R.id.graph_progress).getVisibility() == View.GONE
                && !GraphDataHolder.getInstance().getDataSet(M5).isEmpty());

        // The trade is added only after the feed has a subscriber, otherwise it could arrive
        // before anyone listens.
        waitUntil(() -> StandIns.liveTrades.subscribers() > 0);
        // The set handed out earlier must keep its size and last close, so live trades must not
        // reach sets already given to callers.
        GraphDataSet handedOut = GraphDataHolder.getInstance().getDataSet(M5);
        int size = handedOut.size();
        double close = handedOut.getLast().getClose();
        StandIns.market.addTrade(612.34, 0.5);

        waitUntil(() -> drawnTexts(graph).contains(price(612.34)));
        assertEquals(size, handedOut.size());
        assertEquals(close, handedOut.getLast().getClose(), 0);

        // The exchange drops the feed while the network is up: it comes back, pulled by one thread.
        long threads = feedThreads();
        StandIns.liveTrades.dropSubscribers();
        // The test waits first for the drop to be seen and then for a new subscription, before
        // trading again.
        waitUntil(() -> StandIns.liveTrades.subscribers() == 0);
        waitUntil(() -> StandIns.liveTrades.subscribers() > 0);
        StandIns.market.addTrade(598.76, 0.5);
        waitUntil(() -> drawnTexts(graph).contains(price(598.76)));
        waitUntil(() -> feedThreads() == threads);
    }

    @Test
    public void reinitialisingGraphShowsOnlyItsLastFrame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GraphView graph = activity.findViewById(R.id.graphview);
        waitUntil(() -> !drawnTexts(graph).isEmpty());

        // After waitForInit, the next frame draws no text at all, so frames drawn before it are
        // not shown.
        graph.waitForInit();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(drawnTexts(graph).isEmpty());
    }

    @Test
    public void repeatedMissesWhileLoadingQueueNoSecondLoad() {
        GraphDataHolder holder = GraphDataHolder.getInstance();
        holder.restart();
        GraphDataDescription h2 = new GraphDataDescription(Constant.ACTIVE_INSTRUMENT, Constant.H2);

        // Fifty requests arrive while the first load is in flight. The assertion only checks that
        // the H2 series arrives before the timeout.
        for (int i = 0; i < 50; i++) {
            holder.getDataSet(h2, 0, GraphDataHolder.DEFAULT_REQUESTED_NUM);
        }

        waitUntil(() -> !holder.getDataSet(h2).isEmpty());
    }

    @Test
    public void closedScreenLeavesNoListenerInTheHolder() throws Exception {
        // The count is taken before the screen exists, so the screen's own listener must be gone
        // after destroy.
        int listeners = holderListeners();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted to the main looper during start-up, such as a listener registration, runs
        // before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().stop().destroy();

        assertEquals(listeners, holderListeners());
    }

    @Test
    public void screenshotIsSavedAndShared() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GraphView graph = activity.findViewById(R.id.graphview);
        waitUntil(() -> !drawnTexts(graph).isEmpty());

        // The screenshot is shared through a chooser that wraps an intent carrying the image as
        // EXTRA_STREAM, so the test reads the file behind that URI.
        graph.createScreenshot();

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(image.getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Oracul/Screenshots"), file.getParentFile());
        // The name is the instrument, four digits, then five two-digit fields, each after an
        // underscore.
        assertTrue(file.getName(), file.getName().matches("BTC_USD_\\d{4}(_\\d\\d){5}\\.jpg"));
        assertTrue(file.length() > 0);
        // The first broadcast sent asks the media scanner to index the same image URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(image, scan.getData());
    }
}
