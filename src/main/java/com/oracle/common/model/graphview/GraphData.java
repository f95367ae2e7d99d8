package com.oracle.common.model.graphview;

import com.oracle.common.model.BarModel;

/**
 * One bar of a graph series.
 */
public class GraphData extends BarModel {

    /**
     * An open bar for the window minTime..maxTime, starting at value.
     */
    public GraphData(int period, long minTime, long maxTime, double value) {
        super(0, period, minTime, maxTime, value);
    }

    /**
     * A finished bar at time (ms), which is both its min and max time.
     */
    public GraphData(long time, int period, double open, double close, double low, double high) {
        super(0, period, time, time, open);
        setHigh(high);
        setLow(low);
        // Close goes in last, once high and low already hold the values given.
        update(close, 0);
    }
}
