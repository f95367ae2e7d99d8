/*
 * Draws one price series as a stroked line over a filled area that runs down to the bottom of the
 * graph. The constructor sets up two paints: the inherited `paint` for the line and
 * `paintBackground` for the fill. `drawSeries` builds both paths in one pass over the series and
 * then strokes the line and fills the area.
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

public class AreaGraphDrawer extends GraphDrawer {

    /**
     * Fill paint for the area under the line, kept separate from the inherited stroke paint.
     */
    private Paint paintBackground;

    public AreaGraphDrawer(Context ctx) {
        paint.setColor(ctx.getResources().getColor(R.color.chart_ticker_line));
        paint.setStrokeWidth(4.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        paintBackground = new Paint();
        paintBackground.setColor(ctx.getResources().getColor(R.color.chart_ticker_area));
        paintBackground.setStyle(Paint.Style.FILL);
        paintBackground.setAntiAlias(true);
    }

    @Override
    public void drawSeries(Canvas canvas, RectF graphArea, GraphDataSet series, float graphDx, float seriesDx, double vMax, double pMax, double pDif, int priceFactor) {
        // Pixels per price unit. For example, a 200 px tall area with pDif 50 gives 4 px per unit.
        final double priceKf = graphArea.height() / pDif;

        // X of the first point, chosen so that the last point lands at right + graphDx. For
        // example, 5 points, seriesDx 10 and right 300 give a start of 260 and points at 260…300.
        float dx = graphArea.right + graphDx - (series.size()-1)*seriesDx;
        Iterator<Map.Entry<Long, GraphData>> iterator = series.getDataCollection().entrySet().iterator();

        boolean first = true;
        Path lpath = new Path();
        Path bpath = new Path();

        while (iterator.hasNext()) {
            Map.Entry<Long, GraphData> dp = iterator.next();
            final GraphData mine = dp.getValue();

            // A null value draws nothing, but dx still advances below, so the path joins straight
            // across the gap.
            if (mine != null) {
                final double myPrice = mine.getClose()*priceFactor;
                final float y = (float)(graphArea.top + (pMax - myPrice)*priceKf);

                if (!first) {
                    lpath.lineTo(dx, y);
                    bpath.lineTo(dx, y);
                    // At the final entry the fill runs right to the area edge at the same height
                    // and then down to the bottom.
                    if (!iterator.hasNext()) {
                        bpath.lineTo(graphArea.right, y);
                        bpath.lineTo(graphArea.right, graphArea.bottom);
                    }
                } else {
                    // For the first point the fill starts at the bottom-left corner, rises to the
                    // point's height at the left edge, and then runs flat to the point.
                    bpath.moveTo(graphArea.left, graphArea.bottom);
                    bpath.lineTo(graphArea.left, y);
                    bpath.lineTo(dx, y);
                    lpath.moveTo(dx, y);
                    first = false;
                }
            }

            dx += seriesDx;
        }

        canvas.drawPath(lpath, paint);
        // The fill is drawn second, so it paints over the stroke where they overlap.
        canvas.drawPath(bpath, paintBackground);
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
