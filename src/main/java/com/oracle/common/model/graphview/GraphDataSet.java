package com.oracle.common.model.graphview;

import java.util.Collection;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Bars sorted by time, keyed by their max time; a bar with the same key replaces the old one. The
 * map is concurrent because the UI thread reads it while the live feed adds to it.
 */
public class GraphDataSet {

    /**
     * One instance shared by every caller, so anything added to EMPTY is seen by all who use it.
     */
    public static final GraphDataSet EMPTY = new GraphDataSet();

    private final ConcurrentSkipListMap<Long, GraphData> data = new ConcurrentSkipListMap<>();

    public GraphDataSet() {
    }

    public GraphDataSet(Collection<GraphData> data) {
        addData(data);
    }

    public void addData(GraphData graphData) {
        data.put(graphData.getMaxTime(), graphData);
    }

    public void addData(Collection<GraphData> graphDatas) {
        for (GraphData graphData : graphDatas) {
            addData(graphData);
        }
    }

    /**
     * The bars, oldest first.
     */
    public NavigableMap<Long, GraphData> getDataCollection() {
        // This is the live map, not a copy. It changes as bars are added, and removals through it
        // change this set.
        return data;
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public GraphData getLast() {
        // lastEntry is null on an empty map, so emptiness is checked before calling getValue.
        return data.isEmpty() ? null : data.lastEntry().getValue();
    }

    public NavigableSet<Long> getTimeline() {
        return data.keySet();
    }

    /**
     * A new set of the bars from..to, both inclusive.
     */
    public GraphDataSet getVisibleDataset(Long from, Long to) {
        // from and to must not be null, and from after to throws IllegalArgumentException. The new
        // set holds the same bar objects.
        return new GraphDataSet(data.subMap(from, true, to, true).values());
    }

    /**
     * {min, max} of the closes, or of the lows and highs when closeOnly is false; written into the
     * given array when there is one.
     */
    public double[] getMinMaxValueInDataSeries(boolean closeOnly, double[] into) {
        // With no bars the result stays {Double.MAX_VALUE, -Double.MAX_VALUE}, so min is greater
        // than max.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (GraphData bar : data.values()) {
            min = Math.min(min, closeOnly ? bar.getClose() : bar.getLow());
            max = Math.max(max, closeOnly ? bar.getClose() : bar.getHigh());
        }
        // A passed array must have at least two elements.
        double[] result = into != null ? into : new double[2];
        result[0] = min;
        result[1] = max;
        return result;
    }

    public double[] getMinMaxVolumeInDataSeries() {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (GraphData bar : data.values()) {
            min = Math.min(min, bar.getVolume());
            max = Math.max(max, bar.getVolume());
        }
        return new double[]{min, max};
    }

    /**
     * A new set with its own map holding copies of the bars, so trades folded into the copy leave
     * this set unchanged.
     */
    @Override
    public GraphDataSet clone() {
        GraphDataSet copy = new GraphDataSet();
        for (GraphData bar : data.values()) {
            GraphData barCopy = new GraphData(bar.getPeriod(), bar.getMinTime(), bar.getMaxTime(), bar.getOpen());
            barCopy.setHigh(bar.getHigh());
            barCopy.setLow(bar.getLow());
            barCopy.setVolume(bar.getVolume());
            barCopy.update(bar.getClose(), 0);
            copy.addData(barCopy);
        }
        return copy;
    }
}
