/*
 * Groups a batch of trades into fixed-length price bars and hands the bars to a GraphDataSet.
 * onTrades resumes from the set's last bar and feeds each trade through updateCurrentBar, which
 * either extends the open bar or stores it and opens a new one. At the end, onTrades stores
 * whatever bar is still open. createGraphData picks each new bar's window by flooring the trade
 * time to the timeframe length.
 */
package com.oracle.common;

import com.oracle.common.model.graphview.GraphData;
import com.oracle.common.model.graphview.GraphDataSet;
import com.xeiam.xchange.dto.marketdata.Trade;

import java.util.List;

import static com.oracle.common.Constant.*;

public class BarComposer {

    /**
     * Trades are taken in list order. With an empty list and a non-empty set, the last bar is
     * passed back to addData unchanged.
     */
    public void onTrades(List<Trade> trades, GraphDataSet graphDataSet, int timeframe){
        GraphData currentBar = null;
        if (!graphDataSet.isEmpty()) {
            // Resuming from the last stored bar lets a trade inside its window extend that bar
            // instead of opening a second bar for the same span.
            currentBar = graphDataSet.getLast();
        }
        for (Trade trade : trades) {
            currentBar = updateCurrentBar(graphDataSet, timeframe, currentBar,
                    trade.getPrice().doubleValue(),
                    trade.getTradableAmount().doubleValue(),
                    trade.getTimestamp().getTime());
        }
        if (currentBar != null) {
            graphDataSet.addData(currentBar);
        }
    }

    private GraphData updateCurrentBar(GraphDataSet graphDataSet, int timeframe, GraphData currentBar, double tradePrice, double tradeAmount, Long timestamp) {
        if (currentBar != null) {
            // Both bounds are inclusive and both are checked, so a trade earlier than the open
            // bar's window also closes it and opens a new bar.
            if (currentBar.getMaxTime() >= timestamp && currentBar.getMinTime() <= timestamp) {
                currentBar.update(tradePrice, tradeAmount);
            } else {
                graphDataSet.addData(currentBar);
                currentBar = createGraphData(timeframe, timestamp, tradePrice);
                // The new bar starts at the trade price, but update is still needed so the trade
                // amount is counted.
                currentBar.update(tradePrice, tradeAmount);
            }
        } else {
            currentBar = createGraphData(timeframe, timestamp, tradePrice);
            currentBar.update(tradePrice, tradeAmount);
        }
        return currentBar;
    }

    private GraphData createGraphData(int timeframe, long time, double value) {
        long minTime = time;
        long maxTime = time;
        if (timeframe == M1) {
            // e.g. M5 with time 1,000,000: M5_MILLS is 300,000 and the remainder is 100,000, so
            // the window runs from 900,000 to 1,199,999. Windows are aligned to the epoch, so D1
            // bars start at UTC midnight.
            minTime = time - time % M1_MILLS;
            maxTime = M1_MILLS + minTime - 1;
        } else if (timeframe == M5) {
            minTime = time - time % M5_MILLS;
            maxTime = M5_MILLS + minTime - 1;
        } else if (timeframe == M10) {
            minTime = time - time % M10_MILLS;
            maxTime = M10_MILLS + minTime - 1;
        } else if (timeframe == M15) {
            minTime = time - time % M15_MILLS;
            maxTime = M15_MILLS + minTime - 1;
        } else if (timeframe == M30) {
            minTime = time - time % M30_MILLS;
            maxTime = M30_MILLS + minTime - 1;
        } else if (timeframe == H1) {
            minTime = time - time % H1_MILLS;
            maxTime = H1_MILLS + minTime - 1;
        } else if (timeframe == H2) {
            minTime = time - time % H2_MILLS;
            maxTime = H2_MILLS + minTime - 1;
        }  else if (timeframe == H4) {
            minTime = time - time % H4_MILLS;
            maxTime = H4_MILLS + minTime - 1;
        }  else if (timeframe == D1) {
            minTime = time - time % D1_MILLS;
            maxTime = D1_MILLS + minTime - 1;
        }
        // An unlisted timeframe leaves minTime and maxTime equal to the trade time, which gives a
        // one-millisecond window.
        return new GraphData(timeframe, minTime, maxTime, value);
    }
}
