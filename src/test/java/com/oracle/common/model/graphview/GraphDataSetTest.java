/*
 * Checks the ordering, replacement, range and copy rules of GraphDataSet, using bars that differ
 * only in time and prices.
 */
package com.oracle.common.model.graphview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class GraphDataSetTest {

    private static GraphData bar(long time, double open, double close, double low, double high) {
        return new GraphData(time, 0, open, close, low, high);
    }

    @Test
    public void barWithTheSameTimeReplacesTheOld() {
        GraphData replacement = bar(2000, 5, 6, 4, 7);
        // The list is given newest first, yet the timeline comes back sorted. Adding a bar with an
        // existing time replaces it without growing the set.
        GraphDataSet set = new GraphDataSet(Arrays.asList(bar(2000, 1, 2, 1, 2), bar(1000, 1, 1, 1, 1)));
        set.addData(replacement);

        assertEquals(2, set.size());
        assertSame(replacement, set.getLast());
        assertEquals(Arrays.asList(1000L, 2000L), Arrays.asList(set.getTimeline().toArray()));
    }

    @Test
    public void visibleRangeIsInclusiveAndMinMaxFollowsTheFlag() {
        GraphDataSet set = new GraphDataSet(Arrays.asList(bar(1000, 10, 11, 9, 12), bar(2000, 11, 15, 8, 16),
                bar(3000, 15, 14, 13, 20), bar(4000, 14, 1, 1, 30)));

        // Both ends are taken inclusively: 2000 and 3000 stay, while 1000 and 4000 drop out.
        GraphDataSet visible = set.getVisibleDataset(2000L, 3000L);

        assertEquals(Arrays.asList(2000L, 3000L), Arrays.asList(visible.getTimeline().toArray()));
        // Trace over bars 2000 and 3000: with false the range spans lows and highs, min(8, 13) = 8
        // and max(16, 20) = 20; with true it spans only closes, 15 and 14.
        assertArrayEquals(new double[]{8, 20}, visible.getMinMaxValueInDataSeries(false, null), 0);
        assertArrayEquals(new double[]{14, 15}, visible.getMinMaxValueInDataSeries(true, null), 0);
    }

    @Test
    public void cloneIsNotChangedByLaterAdds() {
        GraphDataSet set = new GraphDataSet(Arrays.asList(bar(1000, 1, 1, 1, 1)));
        // A clone gets its own collection, so later adds to either set stay out of the other.
        GraphDataSet clone = set.clone();

        set.addData(bar(2000, 2, 2, 2, 2));
        clone.addData(bar(3000, 3, 3, 3, 3));

        assertEquals(Arrays.asList(1000L, 2000L), Arrays.asList(set.getTimeline().toArray()));
        assertEquals(Arrays.asList(1000L, 3000L), Arrays.asList(clone.getTimeline().toArray()));
    }
}
