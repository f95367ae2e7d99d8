/*
 * Checks how trades become M5 price bars in a GraphDataSet. Within one window, trades fold into a
 * single bar even across separate onTrades calls. A trade past the window starts a new bar aligned
 * to the window grid.
 */
package com.oracle.common;

import static org.junit.Assert.assertEquals;

import com.oracle.common.model.graphview.GraphData;
import com.oracle.common.model.graphview.GraphDataSet;
import com.xeiam.xchange.currency.CurrencyPair;
import com.xeiam.xchange.dto.marketdata.Trade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class BarComposerTest {

    /**
     * Only time, price and amount matter here, so the trade's type and id are left null.
     */
    private static Trade trade(long timeMs, String price, String amount) {
        return new Trade(null, new BigDecimal(amount), CurrencyPair.BTC_USD, new BigDecimal(price), new Date(timeMs), null);
    }

    @Test
    public void tradeInTheOpenWindowUpdatesTheLastBarAcrossCalls() {
        BarComposer composer = new BarComposer();
        GraphDataSet set = new GraphDataSet();
        // This is a whole multiple of the bar length, so windowStart is itself a window boundary.
        long windowStart = 10 * Constant.M5_MILLS;

        composer.onTrades(Collections.singletonList(trade(windowStart + 1000, "600", "1")), set, Constant.M5);
        // Trace: the bar opens at 600, reaches a high of 610 and a low of 590, and closes at the
        // last trade, 590. Volume is 1 + 0.5 + 0.5 = 2, all in one bar.
        composer.onTrades(Arrays.asList(trade(windowStart + 2000, "610", "0.5"), trade(windowStart + 3000, "590", "0.5")), set, Constant.M5);

        assertEquals(1, set.size());
        GraphData bar = set.getLast();
        assertEquals(windowStart, bar.getMinTime());
        assertEquals(600, bar.getOpen(), 0);
        assertEquals(610, bar.getHigh(), 0);
        assertEquals(590, bar.getLow(), 0);
        assertEquals(590, bar.getClose(), 0);
        assertEquals(2, bar.getVolume(), 1e-9);
    }

    @Test
    public void tradePastTheWindowClosesItAndOpensAnAlignedOne() {
        BarComposer composer = new BarComposer();
        GraphDataSet set = new GraphDataSet();
        long windowStart = 10 * Constant.M5_MILLS;

        composer.onTrades(Arrays.asList(trade(windowStart + 1000, "600", "1"),
                trade(windowStart + Constant.M5_MILLS + 7000, "620", "2")), set, Constant.M5);

        assertEquals(2, set.size());
        assertEquals(600, set.getDataCollection().firstEntry().getValue().getClose(), 0);
        GraphData last = set.getLast();
        assertEquals(windowStart + Constant.M5_MILLS, last.getMinTime());
        // The new bar covers windowStart + M5 up to one millisecond before the next boundary,
        // although its trade came 7 s into the window.
        assertEquals(windowStart + 2 * Constant.M5_MILLS - 1, last.getMaxTime());
        assertEquals(620, last.getOpen(), 0);
        assertEquals(2, last.getVolume(), 0);
    }
}
