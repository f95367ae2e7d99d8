/*
 * Draws a price chart for one instrument from the shared GraphDataHolder by handing the visible
 * slice of data to pluggable GraphDrawer layers, painted in ascending z-index order. init posts
 * setup to the UI thread, registers this view as a data listener and builds the timeline.
 * onDataChanged and loadMoreData rebuild the timeline, which sets the viewport indices that
 * drawAll uses to slice the data, compute rounded Y bounds, generate grid labels and draw each
 * layer in its area. The inited flag gates drawing: while it is false, onDraw only shows
 * cachedBitmap. Most state changes are posted to the UI thread so they run in sequence with
 * onDraw.
 */
package com.oracle.android.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oracle.android.GraphDataHolder;
import com.oracle.android.gui.drawer.GraphDrawer;
import com.oracle.android.util.Logger;
import com.oracle.common.Util;
import com.oracle.common.model.InstrumentModel;
import com.oracle.common.model.graphview.GraphData;
import com.oracle.common.model.graphview.GraphDataDescription;
import com.oracle.common.model.graphview.GraphDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

public class GraphView extends GraphBase implements GraphDataHolder.DataHolderListener {

	/**
	 * Values for setOverlayType: drawAll shades the top half of the graph for both UP variants and
	 * the bottom half for both DOWN variants, while OFF or any other value draws no overlay.
	 */
	public static final int OVERLAY_PRICE_OFF = 0;
	public static final int OVERLAY_PRICE_UP = 1;
	public static final int OVERLAY_PRICE_DOWN = 2;
	public static final int OVERLAY_PRICE_UP_10P = 3;
	public static final int OVERLAY_PRICE_DOWN_10P = 4;

	/**
	 * Widens the Y range beyond the largest distance from the last close, so 0.05 adds 5% on each
	 * side.
	 */
	public static final double GRAPH_LINE_PADDING_PERCENT = 0.05f;

	public boolean drawVolumeLegend;
	private boolean drawVolumes;
	private boolean drawExecutions;

	private GraphDataDescription dataDescription;
	private GraphDataHolder dataHolder;

	/**
	 * Keyed by z-index; the skip-list map iterates in ascending key order, so drawers with lower
	 * keys are painted first and later ones draw over them.
	 */
	private Map<Integer, GraphDrawer> graphDrawers = new ConcurrentSkipListMap<>();

	/**
	 * Set to false by waitForInit on the calling thread and read by onDraw on the UI thread, hence
	 * volatile.
	 */
	private volatile boolean inited = false;	

	/** Start time for the oldest candle on X axis. */
	private long minGraphTime;
	/**
	 * Time-to-label cache kept across draws and only extended; it is sorted so firstKey and
	 * lastKey give the generated range, and it is cleared when the view is initialized.
	 */
	private TreeMap<Long, String> horizontalLabelsMap = new TreeMap<>();
	/**
	 * Keys are prices already multiplied by mPriceFactor; the map is rebuilt on every draw.
	 */
	private HashMap<Double, String> verticalLabelsMap = new HashMap<>();
	/**
	 * Snapshot rendered by waitForInit and shown by onDraw while inited is false.
	 */
	Bitmap cachedBitmap;
	private int overlayType = OVERLAY_PRICE_OFF;
	public boolean drawTicker;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOverlayType(int overlayType) {
		this.overlayType = overlayType;
		postInvalidate();
	}

	/**
	 * Work is posted so it runs on the UI thread after the view has a width. Spacing of width/40
	 * fits about 40 points across, e.g. an 800 px graph gives 20 px per point. The vertical label
	 * text size is reset because generateVerlabels shrinks it. buildTimeLine(true) is the call
	 * that later sets inited.
	 */
	public void init(final GraphDataDescription dataDescription, final long minGraphTime) {
		post(new Runnable() {

			@Override
			public void run() {
				GraphView.this.dataDescription = dataDescription;
				dataHolder = GraphDataHolder.getInstance();
				GraphView.this.minGraphTime = minGraphTime;
				InstrumentModel instrument = dataDescription.getInstrument();
				setInstrumentInfo(instrument);
				spacing = getWidthForGraph() / 40;
				dataHolder.addListener(GraphView.this);
				LABEL_PAINT_VERT.setTextSize(sTextSize);
				buildTimeLine(true);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// When canDraw fails, nothing is drawn beyond what the superclass draws.
		if (canDraw()) {
			if (!inited) {
				if (cachedBitmap == null)
					return;
				canvas.drawBitmap(cachedBitmap, 0, 0, gridsPaint);
				return;
			}
			drawAll(canvas, drawTicker);
		}
	}

	/**
	 * The overlay is drawn first so the layers paint over it. Min/max must be computed before
	 * generateVerlabels, which reads roundMinMaxValue. Labels and the grid are drawn before the
	 * series, and the last-price label after them.
	 */
	public void drawAll(Canvas canvas, boolean drawTicker) {
		canvas.drawColor(Color.TRANSPARENT);

		switch (overlayType) {
		case OVERLAY_PRICE_UP:
			drawOverlayTopHalf(canvas);
			break;
		case OVERLAY_PRICE_UP_10P:
			drawOverlayTopHalf(canvas);
			break;
		case OVERLAY_PRICE_DOWN:
			drawOverlayBottomHalf(canvas);
			break;
		case OVERLAY_PRICE_DOWN_10P:
			drawOverlayBottomHalf(canvas);
			break;
		}

		int graphTop = getGraphTop();
		int heightForGraph = getHeightForGraph();
		GraphDataSet visibleDataset = getVisibleDataset(dataDescription);

		if (drawTicker) {
			canvas.drawText(dataDescription.getInstrument().exchangeSymbol, MARGIN_LEFT + 5, MARGIN_TOP + 5 + sTickerSize, TICKER_PAINT);
		}
		
		if (visibleDataset != null) {
			roundMinMaxValue = getMinMaxValueInDataSeries(visibleDataset, 0);
			double minY = roundMinMaxValue[0];
			double maxY = roundMinMaxValue[1];
			double diffY = maxY - minY;
			generateVerlabels(heightForGraph);
			generateHorlabels();
			double maxVolume = getMaxVolumeInDataSeries(visibleDataset);
			drawLabelsAndGrid(canvas, minY, maxY, maxVolume);
			if (visibleDataset.size() != 0) {
				for (GraphDrawer graphDrawer : graphDrawers.values()) {
					if (graphDrawer.isVisible()) {
						RectF area = drawingAreas.get(graphDrawer.getAreaIndex());
						if (area != null) {
							int save = 0;
							// Drawers sharing the main area are clipped to it, and restoreToCount
							// undoes the clip; drawers with their own area draw unclipped.
							if (!graphDrawer.hasSeparateArea()) {
								save = canvas.save();
								canvas.clipRect(area.left, area.top, area.right, area.bottom);
							}
							graphDrawer.drawSeries(canvas, area, visibleDataset, viewPortEndOffset, spacing, maxVolume, maxY, diffY, mPriceFactor);
							if (!graphDrawer.hasSeparateArea()) {
								canvas.restoreToCount(save);
							}
						}
					}
				}
				// draw last value label
				GraphData tick = visibleDataset.getLast();
				if (tick != null) {
					// The close is scaled into the same units as minY and maxY. The Y mapping puts
					// maxY at graphTop and minY at graphTop + height: with maxY 200, minY 100,
					// height 500 and a price of 150, y = top + 250.
					double dPrice = tick.getClose() * mPriceFactor;
					String tickPriceStr = Util.formatDoublePrice(dPrice / mPriceFactor, mPricePrecision);
					float tickPriceY = (float) (graphTop + (maxY - dPrice) * heightForGraph / diffY);
					// Ascent is negative, so this shifts the baseline down by half the text height
					// to centre the text on the price line.
					tickPriceY -= (TICKER_PAINT.descent() + TICKER_PAINT.ascent()) / 2;
					canvas.drawText(tickPriceStr, getWidth() - VERTICAL_LABEL_WIDTH, tickPriceY, TICKER_PAINT);
				}
				canvas.drawText("source: bitstamp.net", getGraphLeft() + MARGIN_LEFT, getGraphBottom() - MARGIN_BOTTOM, LABEL_PAINT_VERT);
			}
		}
	}


	private void drawOverlayTopHalf(Canvas canvas) {
		int top = getGraphTop();
		// Shifting right by one halves the graph height.
		int bottom = getGraphTop() + (getHeightForGraph() >> 1);
		canvas.drawRect(getGraphLeft(), top, getGraphRight(), bottom, overlayPaint);
	}

	private void drawOverlayBottomHalf(Canvas canvas) {
		int bottom = getGraphBottom();
		int top = bottom - (getHeightForGraph() >> 1);
		canvas.drawRect(getGraphLeft(), top, getGraphRight(), bottom, overlayPaint);
	}

	/**
	 * The sorted, de-duplicated timeline is built on the calling thread, and only the swap is
	 * posted, so the viewport fields are changed on the UI thread alone.
	 */
	private void buildTimeLine(final boolean initializing) {
		if (dataHolder == null || dataDescription == null) {
			return;
		}
		final TreeSet<Long> newTimeLineSet = new TreeSet<>();
		GraphDataSet dataSet = dataHolder.getDataSet(dataDescription);
		newTimeLineSet.addAll(dataSet.getTimeline());
		final ArrayList<Long> newTimeLine = new ArrayList<>(newTimeLineSet.size());
		newTimeLine.addAll(newTimeLineSet);

		post(new Runnable() {
			public void run() {
				// Both values are read from the old timeline before it is replaced.
				boolean scrollToLatest = (viewPortEnd == timeline.size() - 1);
				Long prevFirstVisibleTime = timeline.isEmpty() ? null : timeline.get(viewPortEnd);
				timeline = newTimeLine;
				// The viewport jumps to the newest point when initializing, when it was already at
				// the newest point, or when the old end time is absent from the new timeline;
				// otherwise the same time stays at the right edge by looking up its new index.
				if (initializing || scrollToLatest || prevFirstVisibleTime == null || !newTimeLineSet.contains(prevFirstVisibleTime)) {
					viewPortEnd = newTimeLine.size() - 1;
					viewPortEndOffset = 0;
				} else {
					viewPortEnd = newTimeLine.indexOf(prevFirstVisibleTime);
				}

				// viewPortStart is derived from the updated end, so it has to follow the block
				// above.
				viewPortStart = getViewPortStart();
				if (initializing) {
					inited = true;
					horizontalLabelsMap.clear();
				}
				invalidate();

			}
		});
	}

	/**
	 * Clearing inited at once stops live drawing. If the chart was live, the current chart is
	 * rendered into cachedBitmap, which onDraw shows until buildTimeLine(true) sets inited again.
	 * The size check avoids Bitmap.createBitmap with a zero dimension, which throws.
	 */
	public void waitForInit() {
		final boolean drawCache = inited;
		inited = false;
		post(new Runnable() {

			@Override
			public void run() {
				if (drawCache && getWidth() > 0 && getHeight() > 0) {
					cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(cachedBitmap);
					drawAll(canvas, drawTicker);
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		post(new Runnable() {

			public void run() {
				calcAreas();
				viewPortStart = getViewPortStart();
				// More history is requested when fewer points lie left of the viewport than the
				// viewport holds, and the oldest point is still later than minGraphTime. For
				// example, with end 100 and start 30, 30 < 70, so 70 points are requested; with
				// start 60, 60 < 40 is false.
				if (viewPortStart < viewPortEnd - viewPortStart && timeline.get(0) > minGraphTime) {
					loadMoreData(viewPortEnd - viewPortStart);
				}
				invalidate();
			}
		});
	}

	/**
	 * Only unregisters; init must be called again to receive updates.
	 */
	public void onStop() {
		if (dataHolder != null) {
			dataHolder.removeListener(this);
		}
	}

	public void onDataChanged(GraphDataDescription dataDescription) {
		// Ignores updates that arrive before the first build completes or that belong to another
		// description.
		if (inited && dataDescription != null && dataDescription.equals(this.dataDescription)) {
			buildTimeLine(false);
		}
	}

	/**
	 * Unlike the other drawer methods, this runs at once on the calling thread rather than being
	 * posted.
	 */
	public void addGraphDrawer(GraphDrawer graphDrawer) {
		putGraphDrawer(graphDrawer);
		updateDrawerArea(graphDrawer);
		postInvalidate();
	}

	public void changeDrawerVisibility(final GraphDrawer graphDrawer, final boolean visible) {
		if (graphDrawers.containsValue(graphDrawer)) {
			post(new Runnable() {

				@Override
				public void run() {
					graphDrawer.setVisible(visible);
					updateDrawerArea(graphDrawer);
					invalidate();
				}
			});
		}
	}

	/**
	 * A z-index of -1 takes the next value of the static counter on GraphDrawer, which is shared
	 * across instances; an explicit index replaces any drawer already stored under that key.
	 */
	private void putGraphDrawer(GraphDrawer graphDrawer) {
		if (graphDrawer.getIndexZ() == -1)
			graphDrawers.put(GraphDrawer.Z_INDEX++, graphDrawer);
		else 
			graphDrawers.put(graphDrawer.getIndexZ(), graphDrawer);
	}

	/**
	 * Area 0 is the shared main area, and separate areas have indexes above 0. Hiding a drawer
	 * removes its area but keeps the index, so showing it again restores the same area instead of
	 * adding a new one.
	 */
	private void updateDrawerArea(GraphDrawer graphDrawer) {
		if (graphDrawer.hasSeparateArea()) {
			if (graphDrawer.isVisible()) {
				if (graphDrawer.getAreaIndex() > 0) {
					restoreArea(graphDrawer.getAreaIndex());
				} else {
					graphDrawer.setAreaIndex(addNewArea());
				}
			} else {
				if (graphDrawer.getAreaIndex() > 0) {
					removeArea(graphDrawer.getAreaIndex());
				}
			}
		} else {
			graphDrawer.setAreaIndex(0);
		}
	}

	public void removeGraphDrawer(final GraphDrawer graphDrawer) {
		if (graphDrawers.containsValue(graphDrawer)) {
			post(new Runnable() {

				@Override
				public void run() {
					// Removing through values() deletes the entry whose value equals this drawer,
					// whatever its z-index key.
					graphDrawers.values().remove(graphDrawer);
					if (graphDrawer.hasSeparateArea()) {
						if (graphDrawer.getAreaIndex() > 0) {
							removeArea(graphDrawer.getAreaIndex());
						}
					}
					invalidate();
				}
			});
		}
	}

	/**
	 * Labels are added incrementally with a fixed stride, so existing labels stay on the same
	 * points while scrolling. The first fill walks back from viewPortEnd, so the newest visible
	 * point is labelled. Later calls extend forward from lastKey to the end of the timeline and
	 * backward from firstKey down to viewPortStart.
	 */
	private void generateHorlabels() {
		if (timeline.isEmpty()) {
			return;
		}

		// step between labels, in timeline positions
		int incInTimeLine = (int) Math.max(1, (HORIZONTAL_LABEL_INTERVAL / spacing));

		if (horizontalLabelsMap.isEmpty()) {
			for (int i = viewPortEnd; i >= viewPortStart; i -= incInTimeLine) {
				Long time = timeline.get(i);
				horizontalLabelsMap.put(time, horLabelFormatter.format(time));
			}
		} else {
			Long lastGeneratedTime = horizontalLabelsMap.lastKey();
			if (lastGeneratedTime < timeline.get(viewPortEnd)) {
				int lastGeneratedIdx = timeline.indexOf(lastGeneratedTime);

				for (int i = lastGeneratedIdx + incInTimeLine; i < timeline.size(); i += incInTimeLine) {
					Long time = timeline.get(i);
					horizontalLabelsMap.put(time, horLabelFormatter.format(time));
				}
			}

			Long firstGeneratedTime = horizontalLabelsMap.firstKey();
			if (firstGeneratedTime > timeline.get(viewPortStart)) {
				int firstGeneratedIdx = timeline.indexOf(firstGeneratedTime);

				for (int i = firstGeneratedIdx - incInTimeLine; i >= viewPortStart; i -= incInTimeLine) {
					Long time = timeline.get(i);
					horizontalLabelsMap.put(time, horLabelFormatter.format(time));
				}
			}
		}
	}

	/**
	 * The shared vertical text size shrinks by 1 until the max label fits VERTICAL_LABEL_WIDTH.
	 * The label count drops until whole steps from min land exactly on max. For example, with min
	 * 100, max 200, height 500 and an interval of 100, there are 5 labels; if rounding leaves a
	 * step of 20, 5*20+100 = 200 stops the loop, giving labels 100, 120 through 200.
	 */
	private void generateVerlabels(final float graphheight) {
		double min = roundMinMaxValue[0];
		double max = roundMinMaxValue[1];
		String maxLabel = Util.formatDoublePrice(max / mPriceFactor, mPricePrecision);
		while (LABEL_PAINT_VERT.measureText(maxLabel) > VERTICAL_LABEL_WIDTH) {
			LABEL_PAINT_VERT.setTextSize(LABEL_PAINT_VERT.getTextSize() - 1);
		}
		HashMap<Double, String> newLabelsMap = new HashMap<>();
		int numLabels = (int) (graphheight / VERTICAL_LABEL_INTERVAL);
		double size = getMinPriceRoundedValue((max - min) / numLabels, false, mMinPriceIncRound);
		while (numLabels * size + min != max) {
			numLabels--;
			size = getMinPriceRoundedValue((max - min) / numLabels, false, mMinPriceIncRound);
		}
		for (int i = 0; i <= numLabels; i++) {
			double value = min + i * size;
			String label = Util.formatDoublePrice(value / mPriceFactor, mPricePrecision);
			newLabelsMap.put(value, label);
		}
		verticalLabelsMap = newLabelsMap;
	}

	private boolean canDraw() {
		return !timeline.isEmpty() && dataDescription != null && dataHolder != null && getVisibility() == View.VISIBLE && !graphDrawers.isEmpty();
	}

	private void drawLabelsAndGrid(Canvas canvas, double minY, double maxY, double maxVolume) {
		float top = getGraphTop();
		float bottom = getGraphBottom();
		float graphheight = getHeightForGraph();
		float graphleft = getGraphLeft();
		float graphright = getGraphRight();

		// Every label value gets a grid line in ascending order, but text is drawn only for values
		// that map at or beyond the top or bottom edge.
		for (Double verlabelValue : new TreeSet<>(verticalLabelsMap.keySet())) {
			float y = (float) (top + (maxY - verlabelValue) * graphheight / (maxY - minY));
			canvas.drawLine(graphleft, y, graphright, y, gridsPaint);
			if (y <= top) {
				y = top + LABEL_PAINT_VERT.getTextSize();
				canvas.drawText(verticalLabelsMap.get(verlabelValue), getWidth() - VERTICAL_LABEL_WIDTH, y, LABEL_PAINT_VERT);
			} else if (y >= bottom) {
				y = bottom;
				canvas.drawText(verticalLabelsMap.get(verlabelValue), getWidth() - VERTICAL_LABEL_WIDTH, y, LABEL_PAINT_VERT);
			}
		}

		// Walks left from the right edge, one spacing per timeline index. Vertical lines cross
		// every drawing area, and multi-line labels are split on newlines below the graph.
		float x = graphright + viewPortEndOffset;

		for (int i = viewPortEnd; i >= viewPortStart; i--) {
			if (x > graphleft && x < graphright && horizontalLabelsMap.containsKey(timeline.get(i))) {
				for (RectF drawingArea : drawingAreas.values()) {
					canvas.drawLine(x, drawingArea.top, x, drawingArea.bottom, gridsPaint);
				}
				String[] lines = horizontalLabelsMap.get(timeline.get(i)).split("\n");
				float y = getGraphBottom() + MARGIN_BOTTOM + LABEL_PAINT_HOR.getTextSize();
				for (String line : lines) {
					canvas.drawText(line, x, y, LABEL_PAINT_HOR);
					y += LABEL_PAINT_HOR.getTextSize();
				}
			}
			x -= spacing;
		}

		// Draw borders
		for (RectF drawingArea : drawingAreas.values()) {
			canvas.drawLine(drawingArea.right, drawingArea.top, drawingArea.right, drawingArea.bottom, gridsPaint);
			canvas.drawLine(drawingArea.left, drawingArea.top, drawingArea.left, drawingArea.bottom, gridsPaint);
		}
	}

	/**
	 * Returns null when the data set is empty or slicing throws, so drawAll then draws no labels
	 * or series.
	 */
	private GraphDataSet getVisibleDataset(GraphDataDescription dataDescription) {
		GraphDataSet visibleDataset = null;
		GraphDataSet dataSet = dataHolder.getDataSet(dataDescription);
		if (dataSet.size() > 0) {
			try {
				visibleDataset = dataSet.getVisibleDataset(timeline.get(viewPortStart), timeline.get(viewPortEnd));
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}
		return visibleDataset;
	}


	/**
	 * The range is centred on the last close, using the larger of its distances to the extremes.
	 * For example, with close 150, min 120 and max 160, delta is 30, padded to 31.5, giving 118.5
	 * to 181.5. The bounds are then scaled by mPriceFactor and rounded. Equal bounds are widened
	 * by one increment each so diffY is never zero. An addValue of 0 means no extra value is
	 * included.
	 */
	private double[] getMinMaxValueInDataSeries(GraphDataSet visibleDataset, double addValue) {
		double minY = Long.MAX_VALUE, maxY = Long.MIN_VALUE;

		if (addValue != 0) {
			minY = maxY = addValue;
		}
		double[] minMaxYInDataSeries = visibleDataset.getMinMaxValueInDataSeries(false, null);
		minY = Math.min(minY, minMaxYInDataSeries[0]);
		maxY = Math.max(maxY, minMaxYInDataSeries[1]);

		double tick = visibleDataset.getLast().getClose();
		minY = Math.min(minY, tick);
		double delta = Math.max(maxY, tick) - tick;
		delta = Math.max(delta, tick - minY);

		maxY = tick + delta * (1 + GRAPH_LINE_PADDING_PERCENT);
		minY = tick - delta * (1 + GRAPH_LINE_PADDING_PERCENT);

		minY *= mPriceFactor;
		maxY *= mPriceFactor;

		minY = getMinPriceRoundedValue(Math.round(minY), true, mMinPriceIncRound);
		maxY = getMinPriceRoundedValue(Math.round(maxY), false, mMinPriceIncRound);

		if (minY == maxY) {
			minY -= mMinPriceIncRound;
			maxY += mMinPriceIncRound;
		}
		roundMinMaxValue = new double[] { minY, maxY };
		return roundMinMaxValue;
	}

	private double getMaxVolumeInDataSeries(GraphDataSet visibleDataset) {
		// Element 1 of the pair is the maximum.
		return visibleDataset.getMinMaxVolumeInDataSeries()[1];
	}

	private void loadMoreData(final int loadCount) {
		// The request runs on the executor, off the UI thread, and asks for history older than the
		// first timeline point; buildTimeLine then posts the timeline swap back to the UI thread.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Loads at least DEFAULT_REQUESTED_NUM points per request. A rebuild is only
				// triggered when more than one point arrives.
				int count = Math.max(loadCount, GraphDataHolder.DEFAULT_REQUESTED_NUM);
				GraphDataSet dataSet = GraphDataHolder.getInstance().getDataSet(dataDescription, timeline.get(0), count);
				if (dataSet.size() > 1) {
					buildTimeLine(false);
				}
			}
		});
	}

	public void createScreenshot() {
		// Draws into an off-screen bitmap on the UI thread, where onDraw uses the same labels and
		// paints, without the ticker symbol.
		post(new Runnable() {
			public void run() {
				String symbol = dataDescription.getInstrument().exchangeSymbol;
				Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawAll(canvas, false);
				// The bitmap and its canvas are passed on together with the symbol read above.
				ScreenshotCapture.capture(getContext(), bitmap, canvas, symbol);
			}
		});
	}
}
