/*
 * Fetches market data for the bitstampUSD / BTC_USD pair and hands it to callbacks, partly over
 * HTTP and partly over a streaming connection. loadBars reads a JSON list of number arrays and
 * turns each into GraphData, and sendBarRequest runs it on the single send thread.
 * sendTradesRequest first polls recent trades and then calls startWebsocketTask. That opens a
 * stream whose reader thread adds trades to newTradesList, and a scheduled task empties the list
 * into the callback every 2 seconds. Both sides reach newTradesList only while holding its own
 * monitor.
 */
package com.oracle.android.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.android.AndroidApplication;
import com.oracle.android.util.Constants;
import com.oracle.android.util.Logger;
import com.oracle.common.Constant;
import com.oracle.common.model.graphview.GraphData;
import com.oracle.common.model.graphview.GraphDataSet;
import com.pusher.client.PusherOptions;
import com.xeiam.xchange.Exchange;
import com.xeiam.xchange.ExchangeFactory;
import com.xeiam.xchange.bitstamp.BitstampExchange;
import com.xeiam.xchange.bitstamp.service.streaming.BitstampStreamingConfiguration;
import com.xeiam.xchange.currency.CurrencyPair;
import com.xeiam.xchange.dto.marketdata.Trade;
import com.xeiam.xchange.dto.marketdata.Trades;
import com.xeiam.xchange.service.polling.marketdata.PollingMarketDataService;
import com.xeiam.xchange.service.streaming.ExchangeEvent;
import com.xeiam.xchange.service.streaming.StreamingExchangeService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;

public class WebService {

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance returns
     * this one object.
     */
    private static WebService instance = new WebService();

    public static WebService getInstance() {
        return instance;
    }

    public interface BarsFuture {
        void onResult(GraphDataSet data);
        void onError(Exception e);
    }

    public interface TradesCallback {
        void onResult(List<Trade> tradesList);
        void onError(Exception e);
    }

    private WebService() {
    }

    /**
     * Static, so the polling service and every streaming service come from this one exchange
     * object.
     */
    private static final Exchange bitstamp = ExchangeFactory.INSTANCE.createExchange(BitstampExchange.class.getName());
    /**
     * One worker thread and a queue of at most 40 waiting tasks. With the default policy, a
     * further execute call throws RejectedExecutionException to the caller.
     */
    private static final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(40));

    /**
     * A single thread runs every dispatch task that startWebsocketTask schedules, so dispatches
     * never overlap.
     */
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Shared by the reader thread, which adds to it, and the scheduled task, which empties it.
     * Every access synchronizes on the list itself.
     */
    private static final ArrayList<Trade> newTradesList = new ArrayList<Trade>();
    private StreamingExchangeService streamingExchangeService;
    private Thread webSocketThread;

    /**
     * Returns false when there is no active network, or when the active one is not connected or
     * not available.
     */
    public static boolean checkInetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) AndroidApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * Maps the timeframe to a span of days and an interval name, for example H1 gives 5 days of
     * hourly bars. Any unknown value falls back to one day of 5-minute bars. On an IOException the
     * bars parsed so far are returned, which may be an empty list.
     */
    public List<GraphData> loadBars(int timeframeMin) {
        int days;
        String timeframeRequest;
        switch (timeframeMin) {
            case Constant.M5:
                days = 1;
                timeframeRequest = "5-min";
                break;
            case Constant.H1:
                days = 5;
                timeframeRequest = "Hourly";
                break;
            case Constant.H2:
                days = 10;
                timeframeRequest = "2-hour";
                break;
            default:
                days = 1;
                timeframeRequest = "5-min";
                break;
        }

        ArrayList<GraphData> graphDatas = new ArrayList<>();

        BufferedReader reader = null;

        try {
            // With H2 the query ends in days 10 followed by "&i=2-hour".
            String query = Constants.BTC_CHARTS_QUERY + days + "&i=" + timeframeRequest;
            URL url = new URL(query);
            URLConnection urlConnection = url.openConnection();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // The lines are joined without separators, which leaves the JSON text intact.
            StringBuffer json = new StringBuffer();
            String buffer;

            while ((buffer = reader.readLine()) != null) {
                json.append(buffer);
            }

            ObjectMapper mapper = new ObjectMapper();
            // Parse errors surface as IOException subclasses, so they are handled by the catch
            // below. Too short an array instead throws an unchecked exception to the caller.
            List<BigDecimal[]> barsList = mapper.readValue(json.toString(), new TypeReference<List<BigDecimal[]>>() {
            });
            for (BigDecimal[] barArr : barsList) {
                // Index 0 is in seconds and is multiplied by 1000, for example 1400000000 becomes
                // 1400000000000 ms. Indexes 1, 4, 3 and 2 follow, in that order.
                GraphData graphData = new GraphData(barArr[0].longValue() * 1000, 0, barArr[1].doubleValue(),
                        barArr[4].doubleValue(), barArr[3].doubleValue(), barArr[2].doubleValue());
                // A bar is kept only when both its high and its low are below 10000.
                if (graphData.getHigh() < 10000 && graphData.getLow() < 10000) {
                    graphDatas.add(graphData);
                }
            }

        } catch (IOException e) {
            // Errors are logged rather than thrown, so callers cannot tell a failure from an empty
            // response.
            e.printStackTrace();
            Logger.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // already exiting
                }
            }
        }

        return graphDatas;
    }

    /**
     *  @param sinceMs unix timestamp in ms
     *  @param tillMs unix timestamp in ms (exclusive)
     * */
    private List<Trade> loadTradesSince(long sinceMs, long tillMs) {
        // Lines are read in order until the first trade at or after tillMs, so the file is
        // expected to be sorted by time.
        ArrayList<Trade> tradesList = new ArrayList<>();

        BufferedReader reader = null;
        try {
            // The start parameter is in seconds. Integer division truncates, so sinceMs 1999 sends
            // start=1.
            URL url = new URL(Constants.BTC_CHARTS_URI + "trades.csv?symbol=bitstampUSD&start=" + sinceMs / 1000L);
            URLConnection urlConnection = url.openConnection();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String buffer;
            while ((buffer = reader.readLine()) != null) {
                Trade trade = parseTrade(buffer);
                if (trade.getTimestamp().getTime() < tillMs) {
                    tradesList.add(trade);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore already exiting
                }
            }
        }
        return tradesList;
    }

    /**
     * Expects "seconds,price,amount", for example "1400000000,450.5,0.2" gives a trade at
     * 1400000000000 ms with price 450.5 and amount 0.2. Empty lines and lines without exactly
     * three fields give null.
     */
    private Trade parseTrade(String buffer) {
        Trade trade = null;
        if (!TextUtils.isEmpty(buffer)) {
            String[] parts = buffer.split(",");
            if (parts.length == 3) {
                long timestamp = Long.parseLong(parts[0]) * 1000;
                BigDecimal priceBD = new BigDecimal(parts[1]);
                BigDecimal amountBD = new BigDecimal(parts[2]);

                // The trade type and id are left null.
                trade = new Trade(null, amountBD, CurrencyPair.BTC_USD, priceBD, new Date(timestamp), null);
            }
        }

        return trade;
    }

    /**
     * The future is called on the send thread, not on the caller's thread.
     */
    public void sendBarRequest(final BarsFuture future) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GraphDataSet result = new GraphDataSet();
                try {
                    // M1 hits the default branch, so this always asks for 5-minute bars over 1
                    // day.
                    List<GraphData> data = loadBars(Constant.M1);
                    result.addData(data);
                    // onResult is inside the try, so an exception it throws is also reported
                    // through onError.
                    future.onResult(result);
                } catch (Exception e) {
                    future.onError(e);
                }
            }
        });
    }

    public void startWebsocketTask(final TradesCallback callback) {
        // Each call replaces the streaming service, disconnecting the old one, and schedules
        // another repeating task. The scheduled tasks read this field, so they all use the latest
        // service.
        if (streamingExchangeService != null) {
            streamingExchangeService.disconnect();
        }
        streamingExchangeService = bitstamp.getStreamingExchangeService(createBitstampStreamingConfiguration());
        connectWebSocket();

        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Runs every 2 seconds. It reconnects only when the socket is not open and a
                // network is available, so no reconnect is attempted while offline.
                WebSocket.READYSTATE webSocketStatus = streamingExchangeService.getWebSocketStatus();
                if (!webSocketStatus.equals(WebSocket.READYSTATE.OPEN) && checkInetConnection()) {
                    streamingExchangeService.disconnect();
                    connectWebSocket();
                }
                ArrayList<Trade> sentTrades = new ArrayList<>();
                // Copying and clearing under the lock lets the reader thread keep adding while the
                // callback runs outside the lock.
                synchronized (newTradesList) {
                    sentTrades.addAll(newTradesList);
                    newTradesList.clear();
                }
                // The callback is called only when at least one trade arrived since the last run.
                if (sentTrades.size() > 0) {
                    callback.onResult(sentTrades);
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * Synchronized on this object, so a reconnect from the scheduled task and one from
     * startWebsocketTask cannot interleave when swapping threads.
     */
    private synchronized void connectWebSocket() {
        // Every call starts a new thread that pulls events until it is interrupted; the one
        // started before is interrupted here, so one thread pulls events at a time.
        if (webSocketThread != null) {
            webSocketThread.interrupt();
        }
        webSocketThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Connect to the Stock Exchange data streaming service
                try {
                    // An IllegalArgumentException from connect is swallowed, and the event loop
                    // still starts.
                    streamingExchangeService.connect();
                } catch (IllegalArgumentException e) {
                    // ignored
                }

                // Interact with the Stock Exchange data streaming service
                while (true) {

                    ExchangeEvent exchangeEvent = null;
                    try {
                        // getNextEvent blocks until an event arrives. Interrupting the thread ends
                        // the wait with InterruptedException.
                        exchangeEvent = streamingExchangeService.getNextEvent();
                        switch (exchangeEvent.getEventType()) {
                            case TRADE:
                                // Queue the trade for the next periodic dispatch
                                Trade received = (Trade) exchangeEvent.getPayload();
                                // The trade is stamped with the local receive time.
                                Trade trade = new Trade(received.getType(), received.getTradableAmount(),
                                        received.getCurrencyPair(), received.getPrice(), new Date(), received.getId());
                                synchronized (newTradesList) {
                                    newTradesList.add(trade);
                                }
                                break;
                            default:
                                // Do nothing
                        }
                    } catch (InterruptedException e) {
                        // This return is the only way out of the loop, so the thread lives until
                        // it is interrupted.
                        return;
                    }
                }
            }
        });
        webSocketThread.start();
    }

    /**
     * Runs on the send thread, so startWebsocketTask and its first connect also run there, after
     * the trades callback has returned.
     */
    public void sendTradesRequest(final TradesCallback callback) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // loadTrades returns null on an IOException, which goes to onError. The streaming
                // task starts afterwards either way.
                List<Trade> trades = loadTrades();
                if (trades != null)
                    callback.onResult(trades);
                else
                    callback.onError(new IOException("trades request failed"));
                startWebsocketTask(callback);
            }
        });
    }


    /**
     * Blocks the calling thread for the whole request, and returns null on an IOException.
     */
    public List<Trade> loadTrades() {
        List<Trade> tradesList;

        PollingMarketDataService pollingMarketDataService = bitstamp.getPollingMarketDataService();

        try {
            Trades trades = pollingMarketDataService.getTrades(Constant.BTC_USD);
            tradesList = trades.getTrades();
        } catch (IOException e) {
            e.printStackTrace();
            tradesList = null;
        }

        return tradesList;
    }

    /**
     * Creates the streaming exchange configuration for Bitstamp.
     *
     * @return Streaming exchange configuration
     */
    private static BitstampStreamingConfiguration createBitstampStreamingConfiguration() {
        // Times are in milliseconds. The pong timeout below reuses timeoutInMs.
        int maxReconnectAttempts = 30;
        int reconnectWaitTimeInMs = 135000;
        int timeoutInMs = 120000;
        boolean isEncryptedChannel = false;
        String pusherKey = "YOUR_PUSHER_KEY";
        Set<String> channels = new HashSet<>();
        // live_trades is the only channel subscribed, so only trade events are expected.
        channels.add("live_trades");

        PusherOptions pusherOpts = new PusherOptions();
        pusherOpts.setEncrypted(isEncryptedChannel);
        // The activity timeout is 480000 ms, four times the 120000 ms pong timeout.
        pusherOpts.setActivityTimeout(480000);
        pusherOpts.setPongTimeout(timeoutInMs);

        return new BitstampStreamingConfiguration(
                pusherOpts,
                maxReconnectAttempts,
                reconnectWaitTimeInMs,
                timeoutInMs,
                isEncryptedChannel,
                pusherKey,
                channels
        );
    }

}
