/*
 * Sends an odds request and a bar request at once and checks what each callback delivers. Each
 * callback puts its result or its exception into its own one-slot queue, and the test thread waits
 * up to ten seconds on each, so both requests are in flight together.
 */
package com.oracle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.oracle.android.web.BTCOracleService;
import com.oracle.android.web.WebService;
import com.oracle.common.model.Odds;
import com.oracle.common.model.graphview.GraphDataSet;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.StandIns;

@RunWith(AppTestRunner.class)
public class ServiceCallsTest {

    @Test
    public void oddsAndBarRequestsDeliverToTheirCallbacks() throws Exception {
        BlockingQueue<Object> oddsResults = new ArrayBlockingQueue<>(1);
        BlockingQueue<Object> barResults = new ArrayBlockingQueue<>(1);

        BTCOracleService.sendOddsRequest(new BTCOracleService.OddsFuture() {
            public void onResult(List<Odds> odds) {
                oddsResults.add(odds);
            }

            public void onError(Exception ex) {
                oddsResults.add(ex);
            }
        });
        WebService.getInstance().sendBarRequest(new WebService.BarsFuture() {
            public void onResult(GraphDataSet data) {
                barResults.add(data);
            }

            public void onError(Exception e) {
                barResults.add(e);
            }
        });

        // A timeout gives null and a delivered exception fails the cast, so either way the test
        // fails here instead of hanging.
        List<?> odds = (List<?>) oddsResults.poll(10, TimeUnit.SECONDS);
        assertEquals(16, odds.size());
        assertEquals("up15m", ((Odds) odds.get(0)).getType());
        GraphDataSet bars = (GraphDataSet) barResults.poll(10, TimeUnit.SECONDS);
        assertFalse(bars.isEmpty());
        assertEquals(StandIns.market.bars(300, 1).size(), bars.size());
    }
}
