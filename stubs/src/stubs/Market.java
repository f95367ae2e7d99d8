package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the BTC/USD market behind the charts service and the exchange: a trade history
 * (CSV rows "unix seconds,price,amount") moved in time so that its last trade falls at creation.
 * Trades added later are handed to every listener (the live-trades stand-in).
 */
public class Market {

    public static class Trade {
        public final int id;
        public final long time;
        public final double price;
        public final double amount;

        Trade(int id, long time, double price, double amount) {
            this.id = id;
            this.time = time;
            this.price = price;
            this.amount = amount;
        }
    }

    private final List<Trade> trades = new ArrayList<>();
    private final List<Consumer<Trade>> listeners = new CopyOnWriteArrayList<>();
    /** Seconds added to the history's times. */
    public final long shift;

    public Market(List<String> csvRows, long nowSeconds) {
        List<String[]> rows = new ArrayList<>();
        for (String row : csvRows) {
            if (!row.trim().isEmpty()) {
                rows.add(row.trim().split(","));
            }
        }
        shift = rows.isEmpty() ? 0 : nowSeconds - Long.parseLong(rows.get(rows.size() - 1)[0]);
        for (String[] row : rows) {
            trades.add(new Trade(trades.size() + 1, Long.parseLong(row[0]) + shift,
                    Double.parseDouble(row[1]), Double.parseDouble(row[2])));
        }
    }

    public void addListener(Consumer<Trade> listener) {
        listeners.add(listener);
    }

    /** Records a trade at the current time and sends it to the listeners. */
    public void addTrade(double price, double amount) {
        Trade trade;
        synchronized (this) {
            trade = new Trade(trades.size() + 1, System.currentTimeMillis() / 1000, price, amount);
            trades.add(trade);
        }
        for (Consumer<Trade> listener : listeners) {
            listener.accept(trade);
        }
    }

    /** The trades at or after the given time, oldest first. */
    public synchronized List<Trade> since(long seconds) {
        List<Trade> result = new ArrayList<>();
        for (Trade trade : trades) {
            if (trade.time >= seconds) {
                result.add(trade);
            }
        }
        return result;
    }

    /**
     * Bars of the given length over the last days, oldest first, each as the charts service's row:
     * time (s), open, high, low, close, volume BTC, volume USD, weighted price.
     */
    public List<double[]> bars(int intervalSeconds, int days) {
        TreeMap<Long, double[]> bars = new TreeMap<>();
        for (Trade trade : since(System.currentTimeMillis() / 1000 - days * 86400L)) {
            long start = trade.time - trade.time % intervalSeconds;
            double[] bar = bars.get(start);
            if (bar == null) {
                bar = new double[]{start, trade.price, trade.price, trade.price, trade.price, 0, 0, 0};
                bars.put(start, bar);
            }
            bar[2] = Math.max(bar[2], trade.price);
            bar[3] = Math.min(bar[3], trade.price);
            bar[4] = trade.price;
            bar[5] += trade.amount;
            bar[6] += trade.amount * trade.price;
            bar[7] = bar[6] / bar[5];
        }
        return new ArrayList<>(bars.values());
    }
}
