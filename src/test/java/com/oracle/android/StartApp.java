/*
 * Each step waits through waitUntil on a condition before going on, since the odds, the graph and
 * the bet summary appear only some time after the activity is built. Its output is the PNG and
 * three printed lines rather than assertions.
 */
package com.oracle.android;

import static com.oracle.android.AppTestRunner.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.oracle.common.Constant;
import com.oracle.common.model.graphview.GraphDataDescription;
import com.oracle.common.model.graphview.GraphDataSet;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): the stand-ins on the sample data, then the manifest's
 * launcher activity; once the odds and the graph have loaded, the screen goes to
 * target/main-screen.png and what it shows is printed.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // odds is a private field of MainActivity, read by reflection, so the launcher must be
        // MainActivity or the read fails.
        Field oddsField = MainActivity.class.getDeclaredField("odds");
        oddsField.setAccessible(true);
        Map<?, ?> odds = (Map<?, ?>) oddsField.get(activity);
        GraphDataHolder holder = GraphDataHolder.getInstance();
        // The graph checked is the active instrument at the 5-minute resolution.
        GraphDataDescription shown = new GraphDataDescription(Constant.ACTIVE_INSTRUMENT, Constant.M5);

        // All three must hold together: the odds map filled, the data set for that graph
        // non-empty, and the graph's progress view gone.
        waitUntil(() -> !odds.isEmpty() && !holder.getDataSet(shown).isEmpty()
                && activity.findViewById(R.id.graph_progress).getVisibility() == View.GONE);
        // The first start shows the demo overlay; a tap hides it, as a user would.
        ((View) activity.findViewById(R.id.text_demo_bet).getParent()).performClick();
        activity.findViewById(R.id.button_up).performClick();
        waitUntil(() -> activity.findViewById(R.id.bet_summary).getVisibility() == View.VISIBLE);

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; in native graphics mode the draw
        // produces real pixels rather than only recorded drawing calls.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // the stream fails to open.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GraphDataSet graph = holder.getDataSet(shown);
        // getLast relies on the wait above having made this set non-empty.
        System.out.println("graph: " + graph.size() + " points, last price " + graph.getLast().getClose());
        System.out.println("odds loaded: " + odds.size());
        System.out.println("screen: target/main-screen.png");
    }
}
