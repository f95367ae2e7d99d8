/*
 * Calls the remote odds and options endpoints through a REST proxy. Callback interfaces report
 * results. `sendOddsRequest` runs a single request on one worker thread. `requestOptionsUpdates`
 * starts a repeating 30-second poll the first time it gets a callback, replaces the callback on
 * later calls, and cancels the poll when passed null. The poll state and the proxy are static and
 * shared by every caller.
 */
package com.oracle.android.web;

import com.oracle.android.util.Constants;
import com.oracle.common.model.Odds;
import com.oracle.common.model.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import si.mazi.rescu.RestProxyFactory;

public class BTCOracleService {

    private static OptionsRepeatableFuture optionsRepeatableFuture;
    private static ScheduledFuture<?> optionsSchedulerFuture;

    private static final IBTCOracle webService = RestProxyFactory.createProxy(IBTCOracle.class, Constants.BTC_ORACLE_URI);
    /**
     * One worker with a queue of 20. With the default handler, a further execute while the queue
     * is full throws RejectedExecutionException to the caller.
     */
    private static final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20));
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);

    public interface OddsFuture {
        public void onResult(List<Odds> odds);
        public void onError(Exception ex);
    }

    public interface OptionsRepeatableFuture {
        public void onResult(List<Option> options);
        public void onError(Exception ex);
    }

    /**
     * The callback runs on the worker thread, not the caller's thread.
     */
    public static void sendOddsRequest(final OddsFuture future) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Odds> result = webService.getAllOdds();
                    future.onResult(result);
                } catch (Exception ex) {
                    future.onError(ex);
                }
            }
        });
    }

    /**
     * Synchronized so that starting, swapping and stopping do not interleave. After a null call,
     * the next non-null call schedules a new poll.
     */
    public static synchronized void requestOptionsUpdates(final OptionsRepeatableFuture future) {
        if (future == null) {
            optionsRepeatableFuture = null;
            if (optionsSchedulerFuture != null) {
                // With false, a poll that is already running finishes before the task stops.
                optionsSchedulerFuture.cancel(false);
            }
        } else if (optionsRepeatableFuture == null) {
            optionsRepeatableFuture = future;
            optionsSchedulerFuture = scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    List<Option> resultList = new ArrayList<Option>();

                    try {
                        final List<Option> result = webService.getRunningOptions();
                        resultList.addAll(result);
                    } catch (Exception ex) {
                        // Each endpoint is tried separately, so one failure still lets the other's
                        // results through, and onError can fire twice in one cycle.
                        optionsRepeatableFuture.onError(ex);
                    }

                    try {
                        final List<Option> result = webService.getClosedOptions();
                        resultList.addAll(result);
                    } catch (Exception ex) {
                        optionsRepeatableFuture.onError(ex);
                    }

                    // onResult is skipped when both calls fail or return nothing.
                    if (!resultList.isEmpty()) {
                        optionsRepeatableFuture.onResult(resultList);
                    }
                }
            }, 0, 30, TimeUnit.SECONDS);
        } else {
            optionsRepeatableFuture = future;
        }
    }
}
