/*
 * Strokes a series of close prices as a single polyline. Each value is scaled by priceFactor and
 * mapped to y against pMax and pDif. Points are spaced seriesDx apart, with x chosen so that the
 * last point sits at graphArea.right + graphDx.
 */
package com.oracle.android.gui.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.oracle.android.R;
import com.oracle.common.model.graphview.GraphData;
import com.oracle.common.model.graphview.GraphDataSet;

import java.util.Iterator;
import java.util.Map;

public class LineGraphDrawer extends GraphDrawer {

    public LineGraphDrawer(Context ctx) {
        paint.setColor(ctx.getResources().getColor(R.color.chart_ticker_line));
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void drawSeries(Canvas canvas, RectF graphArea, GraphDataSet series, float graphDx, float seriesDx, double vMax, double pMax, double pDif, int priceFactor) {
        // Pixels per price unit. For example, a height of 300 with pDif 60 gives 5.
        final double priceKf = graphArea.height() / pDif;

        // Walks back from the right so that n points end at right + graphDx. For example, n = 3,
        // seriesDx 20 and right 400 give x values 360, 380 and 400.
        float dx = graphArea.right + graphDx - (series.size()-1)*seriesDx;
        Iterator<Map.Entry<Long, GraphData>> iterator = series.getDataCollection().entrySet().iterator();

        boolean first = true;
        Path lpath = new Path();

        while (iterator.hasNext()) {
            Map.Entry<Long, GraphData> dp = iterator.next();
            final GraphData mine = dp.getValue();

            // Null values are skipped but still take up a slot, so the line bridges them.
            if (mine != null) {
                final double myPrice = mine.getClose()*priceFactor;
                final float y = (float)(graphArea.top + (pMax - myPrice)*priceKf);

                if (!first) {
                    lpath.lineTo(dx, y);
                } else {
                    // The first non-null point starts the path. Every later point extends it.
                    lpath.moveTo(dx, y);
                    first = false;
                }
            }

            dx += seriesDx;
        }

        canvas.drawPath(lpath, paint);
    }

    @Override
    public int getType() {
        return TYPE_LINE;
    }

    @Override
    public int getIndexZ() {
        return 1;
    }
}
