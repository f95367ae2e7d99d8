/*
 * Abstract chart view that splits its height into one tall main area and smaller panes stacked
 * below it, and converts between screen positions, timeline indexes and prices. Layout dimensions
 * and several paints are static, so each new instance sets the same shared values again from
 * resources in its constructor. Prices are kept as numbers scaled by 10^pricePrecision, set by
 * setInstrumentInfo, and are divided back only for labels and order values. A viewport over
 * timeline is given by viewPortEnd, the pixel spacing per point and viewPortEndOffset; the helpers
 * here map touches to indexes and values and bound the viewport and spacing.
 */
package com.oracle.android.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.oracle.android.R;
import com.oracle.common.Util;
import com.oracle.common.model.InstrumentModel;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract public class GraphBase extends View {

    public static final int MAIN_AREA_INDEX = 0;
    /**
     * Height of the main area in units of one extra pane; with a single extra pane, the main area
     * gets about two thirds of the plot height.
     */
    public static final float MAIN_AREA_FACTOR = 2f;
    protected static final int MIN_SPACING_PIX = 5;
    protected static final int MIN_VIEWPORT_SIZE = 5;
    public static final double GOLDEN_RATIO = 0.382;
    /**
     * These static dimensions are filled by applyDimensions on every construction and are shared
     * by all graphs.
     */
    protected static int HORIZONTAL_LABEL_HEIGHT;
    public static int MARGIN_TOP;
    public static int MARGIN_RIGHT;
    public static int MARGIN_BOTTOM;
    public static int MARGIN_LEFT;
    public static int VERTICAL_LABEL_INTERVAL;
    protected static int HORIZONTAL_LABEL_INTERVAL;
    public static int VERTICAL_LABEL_WIDTH;
    public static int TOUCH_LIMIT;
    protected static int sLeftTouchBitmap;
    protected static int sDefaultSpacingPix;
    protected static int sTextSize;
    protected static int sTickerSize;
    protected static int sDashSize;
    public static int MAX_FLING_VELOCITY = 3000;
    /**
     * Static paints shared by all instances; each constructor sets their colour and size again.
     */
    public static TextPaint LABEL_PAINT_HOR = new TextPaint();
    public static TextPaint TICKER_PAINT = new TextPaint();
    public static TextPaint LABEL_PAINT_VERT = new TextPaint();
    public static Paint gridsPaint = new Paint();
    protected final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 100L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
    protected final Paint valueLinePaint = new Paint();
    protected final Paint linePaint = new Paint();
    protected final Paint lineBlur = new Paint();
    /**
     * DATE_PATTERN is a compile-time constant, so using it above its declaration is legal; labels
     * show the date over the time on two lines.
     */
    protected final Format horLabelFormatter = new SimpleDateFormat(DATE_PATTERN + "\nHH:mm");
    protected static final String DATE_PATTERN = "dd.MM.yy";
    protected TextPaint volPaint = new TextPaint();
    protected Paint tickerPaint = new Paint();
    /**
     * Viewport indexes and getTimelineIndex refer to positions in this list.
     */
    protected ArrayList<Long> timeline = new ArrayList<Long>();
    protected double mMinPriceIncRound;
    protected double mRoundLot;
    protected int mPricePrecision;
    /**
     * spacing is pixels per timeline point; viewPortEnd is the index at the right edge, and
     * viewPortEndOffset is added to the distance from that edge in getTimelineIndex.
     */
    protected float spacing;
    protected int viewPortEnd;
    protected int viewPortStart;
    protected float viewPortEndOffset;
    protected Paint overlayPaint = new Paint();
    protected Paint overlayLinePaint = new Paint();
    protected DrawableLine reusableLimitLine = new DrawableLine();
    /**
     * Equals 10^pricePrecision; it stays 1 until setInstrumentInfo runs.
     */
    protected int mPriceFactor = 1;
    /**
     * Visible value range as {min, max} in scaled price units, read by calculateRoundValueByTouch.
     */
    protected double[] roundMinMaxValue = new double[]{0, 0};
    /**
     * Static, so pane keys are unique across all graph instances; starting at 1 leaves key 0 for
     * the main area.
     */
    private static int areaIndex = 1;
    /**
     * Sorted by key, so the main area at key 0 comes first and calcAreas stacks the panes in key
     * order.
     */
    protected TreeMap<Integer, RectF> drawingAreas = new TreeMap<>();
    public DashPathEffect dashPathEffect;

    public GraphBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawingAreas.put(MAIN_AREA_INDEX, new RectF());
        // Must run before the paint setup below, which reads sTextSize, sTickerSize and
        // TOUCH_LIMIT.
        applyDimensions(getResources());
        LABEL_PAINT_HOR.setColor(getResources().getColor(R.color.chart_ticker_line));
        LABEL_PAINT_HOR.setAntiAlias(true);
        LABEL_PAINT_HOR.setTextSize(sTextSize);
        LABEL_PAINT_HOR.setTextAlign(Paint.Align.CENTER);
        LABEL_PAINT_VERT.setColor(getResources().getColor(R.color.chart_ticker_line));
        LABEL_PAINT_VERT.setAntiAlias(true);
        LABEL_PAINT_VERT.setTextSize(sTextSize);
        LABEL_PAINT_VERT.setTextAlign(Paint.Align.LEFT);
        TICKER_PAINT.setColor(getResources().getColor(R.color.chart_ticker_line));
        TICKER_PAINT.setAntiAlias(true);
        TICKER_PAINT.setTextSize(sTickerSize);
        TICKER_PAINT.setTextAlign(Paint.Align.LEFT);
        volPaint.setColor(getResources().getColor(R.color.chart_volume_bar));
        volPaint.setAntiAlias(true);
        volPaint.setTextSize(sTextSize);
        gridsPaint.setColor(getResources().getColor(R.color.chart_grid));
        gridsPaint.setStrokeWidth(1);
        gridsPaint.setStyle(Paint.Style.STROKE);
        dashPathEffect = new DashPathEffect(new float[]{10f, 10f}, 0);
        overlayPaint.setColor(getResources().getColor(R.color.chart_bg_overlay));
        overlayLinePaint.setColor(getResources().getColor(R.color.chart_bg_line));
        overlayLinePaint.setStrokeWidth(2);
        overlayLinePaint.setPathEffect(new DashPathEffect(new float[]{10f, 20f}, 0));
        tickerPaint.setColor(getResources().getColor(R.color.chart_ticker_line));
        tickerPaint.setPathEffect(this.dashPathEffect);
        tickerPaint.setStrokeWidth(1);
        tickerPaint.setStyle(Paint.Style.STROKE);
        valueLinePaint.setColor(Color.GREEN);
        valueLinePaint.setPathEffect(this.dashPathEffect);
        valueLinePaint.setStrokeWidth(1);
        valueLinePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        lineBlur.setDither(true);
        lineBlur.setAntiAlias(true);
        // The stroke is as wide as TOUCH_LIMIT and blurred with a radius of half that width.
        lineBlur.setStrokeWidth(TOUCH_LIMIT);
        lineBlur.setStyle(Paint.Style.STROKE);
        lineBlur.setStrokeJoin(Paint.Join.ROUND);
        lineBlur.setStrokeCap(Paint.Cap.ROUND);
        lineBlur.setMaskFilter(new BlurMaskFilter(TOUCH_LIMIT/2, BlurMaskFilter.Blur.NORMAL));
    }

    protected void applyDimensions(Resources resources) {
        MARGIN_LEFT = (int) resources.getDimension(R.dimen.graph_margin);
        MARGIN_RIGHT = (int) resources.getDimension(R.dimen.graph_margin_right);
        MARGIN_TOP = (int) resources.getDimension(R.dimen.graph_margin);
        MARGIN_BOTTOM = (int) resources.getDimension(R.dimen.graph_margin);
        VERTICAL_LABEL_WIDTH = (int) resources.getDimension(R.dimen.graph_ver_label_width);
        VERTICAL_LABEL_INTERVAL = (int) resources.getDimension(R.dimen.graph_ver_label_interval);
        HORIZONTAL_LABEL_INTERVAL = (int) resources.getDimension(R.dimen.graph_hor_label_interval);
        HORIZONTAL_LABEL_HEIGHT = (int) resources.getDimension(R.dimen.graph_hor_label_height);
        TOUCH_LIMIT = (int) resources.getDimension(R.dimen.graph_line_touch_limit);
        sLeftTouchBitmap = (int) resources.getDimension(R.dimen.graph_touch_Left_padding);
        sDefaultSpacingPix = (int) resources.getDimension(R.dimen.graph_default_bar_spacing);
        sTextSize = (int) resources.getDimension(R.dimen.graph_text_size);
        sTickerSize = (int) resources.getDimension(R.dimen.graph_ticker_size);
        sDashSize = (int) resources.getDimension(R.dimen.graph_dash_size);
    }

    /**
     * Keeps the RGB channels and replaces alpha, e.g. 0xFF112233 with alpha 128 gives 0x80112233.
     */
    public static int adjustAlpha(int color, int alpha) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public void setInstrumentInfo(InstrumentModel instrumentModel){
        mPricePrecision = instrumentModel.getPricePrecision();
        // For example, precision 2 gives factor 100, and a minimum increment of 0.01 is stored as
        // 1.
        mPriceFactor = (int) Math.pow(10, mPricePrecision);
        mMinPriceIncRound = Math.round(instrumentModel.getMinPriceIncrement() * mPriceFactor);
        mRoundLot = instrumentModel.getRoundLot();
    }

    protected void drawValueLine(DrawableLine line, Canvas canvas, Paint valueLinePaint) {
        // Lines outside the main area's vertical span are not labelled.
        if (line.y < getGraphTop() || line.y > getGraphBottom()) {
            return;
        }
        String val = Util.formatDoublePrice(line.value / mPriceFactor, mPricePrecision);
        // Centres the text vertically on the line: with ascent -20 and descent 5, the baseline
        // lands 7.5 px below y. The label sits in the right-hand column, and value / factor turns
        // 12345 into 123.45 at precision 2.
        float textY = line.y - (LABEL_PAINT_VERT.descent() + LABEL_PAINT_VERT.ascent()) / 2;
        canvas.drawText(val, getWidth() - VERTICAL_LABEL_WIDTH, textY, LABEL_PAINT_VERT);
    }

    protected int getTimelineIndex(float x) {
        // Counts whole point spacings back from the right edge, e.g. right 500, x 400, offset 0,
        // spacing 10 and viewPortEnd 99 give 89; the result is clamped to the list bounds, and an
        // empty timeline gives 0.
        int index = viewPortEnd - (int) ((getGraphRight() - x + viewPortEndOffset) / spacing);
        if (index >= timeline.size()) {
            index = timeline.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    public int getGraphLeft() {
        return (int) drawingAreas.get(MAIN_AREA_INDEX).left;
    }

    public int getGraphRight() {
        return (int) drawingAreas.get(MAIN_AREA_INDEX).right;
    }

    public int getGraphTop() {
        return (int) drawingAreas.get(MAIN_AREA_INDEX).top;
    }

    public int getGraphBottom() {
        return (int) drawingAreas.get(MAIN_AREA_INDEX).bottom;
    }

    public int getWidthForGraph() {
        return (int) drawingAreas.get(MAIN_AREA_INDEX).width();
    }

    public int getHeightForGraph() {
        return (int) drawingAreas.get(MAIN_AREA_INDEX).height();
    }

    public static float calcAbsDistance(float touchX, float touchY, float startX, float startY, float stopX, float stopY) {
        // Perpendicular distance from the touch to the infinite line through both points, from the
        // line equation Ax+By+C=0; e.g. a line from (0,0) to (10,0) and a touch at (5,3) give A=0,
        // B=10, |30|/10 = 3.
        final float A = startY - stopY;
        final float B = stopX - startX;
        final float C = startX * stopY - stopX * startY;
        float d1 = A * touchX + B * touchY + C;
        float d2 = (float) Math.sqrt(Math.pow(A, 2) + Math.pow(B, 2));
        return Math.abs(d1 / d2);
    }

    protected double calculateRoundValueByTouch(float touchY) {
        final double diffY = roundMinMaxValue[1] - roundMinMaxValue[0];
        // Linear map with the top edge at max: min 100, max 200, top 10, height 400 and touchY 110
        // give 200 - 100*100/400 = 175.
        return roundMinMaxValue[1] - ((touchY - getGraphTop()) * diffY) / getHeightForGraph();
    }

    protected double calculateOrderValueByTouch(float touchY) {
        // Converts the scaled value back to a real price by dividing by 10^precision.
        return calculateRoundValueByTouch(touchY) / mPriceFactor;
    }

    protected int getViewPortStart() {
        // Points that fit left of viewPortEnd: width 400, spacing 10 and end 99 give 59, never
        // below 0.
        return Math.max(0, (int) (viewPortEnd - getWidthForGraph() / spacing));
    }

    /**
     * Rounds to the nearest multiple, then forces the result up or down: 10.3 with step 0.5 rounds
     * to 10.5, which is kept when less is false and becomes 10.0 when less is true. A zero step
     * returns the value unchanged.
     */
    protected double getMinPriceRoundedValue(double value, boolean less, double minPriceInc) {
        if (minPriceInc != 0) {
            double result = (Math.round(value / minPriceInc) * minPriceInc);
            if (!less) {
                if (result < value) {
                    result = result + minPriceInc;
                }
            } else {
                if (result > value) {
                    result = result - minPriceInc;
                }
            }
            value = result;
        }
        return value;
    }

    /**
     * Rounds to the nearest multiple using the remainder, with an exact half rounding down: 10.3
     * with step 0.5 leaves remainder 0.3, above 0.25, so it becomes 10.5.
     */
    protected double getMinPriceRoundedValue(double price, double minPriceInc) {
        if (minPriceInc != 0) {
            double div = price % minPriceInc;
            if (div > minPriceInc / 2) {
                price = price + (minPriceInc - div);
            } else if (div > 0) {
                price = price - div;
            }
        }
        return price;
    }


    /**
     * Adds an empty pane below the existing ones and lays out all areas again; the returned key is
     * what removeArea or restoreArea take later.
     */
    public int addNewArea() {
        int newAreaIndex = areaIndex++;
        drawingAreas.put(newAreaIndex, new RectF());
        calcAreas();
        return newAreaIndex;
    }


    /**
     * Puts back a pane under a known key, such as one returned earlier by addNewArea.
     */
    public void restoreArea(int index) {
        drawingAreas.put(index, new RectF());
        calcAreas();
    }

    public void removeArea(int index) {
        drawingAreas.remove(index);
        calcAreas();
    }

    protected void postCalcAreas() {
        // Runs later from the UI message queue, so it can act once the view has a height;
        // calcAreas does nothing while getHeight() is 0.
        post(new Runnable() {
            @Override
            public void run() {
                calcAreas();
            }
        });
    }

    protected void calcAreas() {
        if (getHeight() > 0) {
            // Example: height 1000, label height 50, margin 10 and one extra pane give count 3 and
            // areaHeight (1000-50+10)/3 - 10 = 310. The main area spans 10 to 630, and the pane
            // spans 680 to 990.
            float count = drawingAreas.size() - 1 + MAIN_AREA_FACTOR;
            float areaHeight = (getHeight() - HORIZONTAL_LABEL_HEIGHT + getMargin()) / count - getMargin();
            float bottom = getMargin();
            List<RectF> values = new ArrayList(drawingAreas.values());
            for (int i = 0; i < values.size(); i++) {
                RectF area = values.get(i);
                final float factor = (i == MAIN_AREA_INDEX) ? MAIN_AREA_FACTOR : 1;
                area.left = MARGIN_LEFT;
                area.right = getWidth() - VERTICAL_LABEL_WIDTH - MARGIN_RIGHT;
                area.top = bottom;
                area.bottom = area.top + areaHeight * factor;
                bottom = area.bottom;
                // Only the main area is followed by room for the horizontal time labels; every
                // other pane is followed by one margin.
                if (i == MAIN_AREA_INDEX) {
                    bottom += HORIZONTAL_LABEL_HEIGHT;
                } else {
                    bottom += getMargin();
                }
            }
        }
    }

    /**
     * Vertical gap between panes, taken from MARGIN_TOP.
     */
    public float getMargin() {
        return MARGIN_TOP;
    }

    /**
     * A horizontal line with its pixel y and its value in scaled price units, as drawValueLine
     * reads them.
     */
    static public class DrawableLine {
        protected float y;
        protected Bitmap label;
        protected double value;
    }

    protected int getMinViewportEnd() {
        // Lowest right-edge index that still fills the width, e.g. width 400 and spacing 10 give
        // 40, capped at the last timeline index.
        return Math.min(getMaxViewportEnd(), (int)(getWidthForGraph() / spacing));
    }

    protected int getMaxViewportEnd() {
        return timeline.size() - 1;
    }

    protected int getMinSpacing() {
        return MIN_SPACING_PIX;
    }

    protected float getMaxSpacing() {
        // Widest spacing keeps at least five points across the width, e.g. width 400 gives 80, and
        // never falls below MIN_SPACING_PIX.
        return Math.max(MIN_SPACING_PIX, getWidthForGraph() / MIN_SPACING_PIX);
    }

}
