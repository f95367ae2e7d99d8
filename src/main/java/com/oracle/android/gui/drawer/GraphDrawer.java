/*
 * Base type for the chart series painters. A subclass configures the shared `paint` and implements
 * `drawSeries` using the caller's price scale. It also reports a type constant and a z index, and
 * carries visibility and area-index state for the caller. `createLineDrawer` is the factory for
 * the line type.
 */
package com.oracle.android.gui.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.oracle.common.model.graphview.GraphDataSet;

public abstract class GraphDrawer {

    public static int Z_INDEX = 3;

    public static final int TYPE_LINE = 0;
    public static final int TYPE_CANDLE = 1;
    public static final int TYPE_BAR = 2;
    public static final int TYPE_VOL = 3;
    /**
     * Default z index, which is returned by getIndexZ unless a subclass overrides it.
     */
    public static final int INDEX_UNDEFINED = -1;

    private boolean visible = true;
    private int areaIndex;

    /**
     * Created here, but given its colour, width and style by each subclass constructor.
     */
    protected Paint paint = new Paint();

    public GraphDrawer() {

    }

    public abstract void drawSeries(Canvas canvas, RectF graphArea, GraphDataSet series, float graphDx, float seriesDx, double vMax, double pMax, double pDif, int priceFactor);

    public abstract int getType();

    public int getIndexZ() {
        return INDEX_UNDEFINED;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public boolean hasSeparateArea() {
        return false;
    }

    public void setAreaIndex(int index) {
        areaIndex = index;
    }

    public int getAreaIndex() {
        return areaIndex;
    }

    /**
     * The "line" factory returns the area variant, which strokes a line and also fills below it.
     */
    public static GraphDrawer createLineDrawer(Context context) {
        return new AreaGraphDrawer(context);
    }
}
