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
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);

        BTCOracleService.sendOddsRequest(new BTCOracleService.OddsFuture() {
            public void onResult(List<Odds> odds) {
                results.add(odds);
            }

            public void onError(Exception ex) {
                results.add(ex);
            }
        });
        WebService.getInstance().sendBarRequest(new WebService.BarsFuture() {
            public void onResult(GraphDataSet data) {
                results.add(data);
            }

            public void onError(Exception e) {
                results.add(e);
            }
        });

        List<?> odds = (List<?>) results.poll(10, TimeUnit.SECONDS);
        assertEquals(16, odds.size());
        assertEquals("up15m", ((Odds) odds.get(0)).getType());
        GraphDataSet bars = (GraphDataSet) results.poll(10, TimeUnit.SECONDS);
        assertFalse(bars.isEmpty());
        assertEquals(StandIns.market.bars(300, 1).size(), bars.size());
    }
}
