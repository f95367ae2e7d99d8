/*
 * Caches chart data sets per data description for the whole process and loads missing ones in the
 * background. A miss in getDataSet returns an empty set at once and queues one load on a single
 * worker thread. That load fetches bars and recent trades for the description's time period,
 * merges them, starts a live trade feed the first time, and stores the result. Every store goes
 * through onDataReceived, which replaces the map entry with a merged copy and then notifies
 * listeners while still holding the holder's lock. Listener sets are swapped whole rather than
 * edited, and restart drops all cached sets.
 */
package com.oracle.android;

import com.oracle.android.util.Logger;
import com.oracle.android.web.WebService;
import com.oracle.android.web.WebService.TradesCallback;
import com.oracle.common.BarComposer;
import com.oracle.common.model.InstrumentModel;
import com.oracle.common.model.graphview.GraphData;
import com.oracle.common.model.graphview.GraphDataDescription;
import com.oracle.common.model.graphview.GraphDataSet;
import com.xeiam.xchange.dto.marketdata.Trade;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GraphDataHolder {

	public static final int DEFAULT_REQUESTED_NUM = 85;
	/**
	 * One worker and a 40-slot queue make loads run one at a time in submission order; with the
	 * worker busy and 40 tasks waiting, execute rejects the next task with
	 * RejectedExecutionException.
	 */
	private static final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(40));
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares this one cache
	 * and listener set.
	 */
	private static GraphDataHolder instance = new GraphDataHolder();
	
	/**
	 * Values are replaced, never edited in place, so a set returned by getDataSet keeps its
	 * contents after later updates.
	 */
	private HashMap<GraphDataDescription, GraphDataSet> dataMap = new HashMap<GraphDataDescription, GraphDataSet>();
	private HashMap<GraphDataDescription, Long> minRequestedToTime = new HashMap<GraphDataDescription, Long>();
	private HashSet<DataHolderListener> listeners = new HashSet<GraphDataHolder.DataHolderListener>();
	/**
	 * Descriptions whose load is queued but has not yet started running; guarded by the holder's
	 * lock.
	 */
	private HashSet<GraphDataDescription> queuedLoads = new HashSet<GraphDataDescription>();
	private BarComposer barComposer = new BarComposer();
	/**
	 * Flips to true once and is never reset here, so at most one live trade feed is started for
	 * the holder.
	 */
	private volatile AtomicBoolean webSocketStarted = new AtomicBoolean(false);

	public static GraphDataHolder getInstance() {
		return instance;
	}

	/**
	 * On a cache miss this queues a load and returns EMPTY at once; toTime and num are ignored.
	 * A miss queues no second load while one for the same description still waits in the queue.
	 */
	public synchronized GraphDataSet getDataSet(GraphDataDescription dataDescription, long toTime, int num) {
		GraphDataSet dataSet = dataMap.get(dataDescription);
		if (dataSet == null) {
			if (queuedLoads.add(dataDescription))
				sendDataRequest(dataDescription);
			dataSet = GraphDataSet.EMPTY;
		}
		return dataSet;
	}

	private void sendTradesRequest(final GraphDataDescription dataDescription) {
		TradesCallback callback = new TradesCallback() {
			
			@Override
			public void onResult(List<Trade> result) {

			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		};
		WebService.getInstance().sendTradesRequest(callback);
	}

	/**
	 * Pure cache read: unlike the three-argument overload it never queues a load, and a miss gives
	 * EMPTY.
	 */
	public synchronized GraphDataSet getDataSet(GraphDataDescription dataDescription) {
		GraphDataSet dataSet = dataMap.get(dataDescription);
		if (dataSet == null) {
			dataSet = GraphDataSet.EMPTY;
		}
		return dataSet;
	}

	/**
	 * Calling this directly skips the duplicate check that getDataSet makes with queuedLoads; the
	 * work itself runs later on the single worker thread.
	 */
	public void sendDataRequest(final GraphDataDescription dataDescription) {
		
		Runnable r = new Runnable() {
			public void run() {
				synchronized (GraphDataHolder.this) {
					// The mark is removed before the network calls, so while this load runs a new
					// miss for the same description can queue another load.
					queuedLoads.remove(dataDescription);
				}
				GraphDataSet graphDataSet = new GraphDataSet();

				// Only the description's time period goes into the requests; the instrument in the
				// description is not sent.
				List<GraphData> graphDatas = WebService.getInstance().loadBars(dataDescription.getTimePeriod());
				graphDataSet.addData(graphDatas);


				List<Trade> trades = WebService.getInstance().loadTrades();// may be null
				
				// A null trades list leaves the set holding the bars alone.
				if (trades != null)
					barComposer.onTrades(trades, graphDataSet, dataDescription.getTimePeriod());

				
				// getAndSet makes the check and the flag change one atomic step, so two loads
				// racing here cannot both start the feed.
				if (!webSocketStarted.getAndSet(true)) {
					WebService.getInstance().startWebsocketTask(new TradesCallback() {				
						@Override
						public void onResult(List<Trade> result) {
							// Holds the lock that loads take to add keys, so the map can't change
							// during this loop; onDataReceived only puts into existing keys. The
							// trades go into a copy, so a set handed out stays unchanged.
							synchronized (GraphDataHolder.this) {
								for(Map.Entry<GraphDataDescription, GraphDataSet> entry: dataMap.entrySet()) {
									GraphDataSet dataSet = entry.getValue().clone();
									barComposer.onTrades(result,dataSet,entry.getKey().getTimePeriod());
									// onDataReceived locks the same holder; Java monitors are
									// reentrant, so this nested call does not block.
									onDataReceived(entry.getKey(), dataSet.getDataCollection().values());
								}
							}
						}

						@Override
						public void onError(Exception e) {
							
						}
					});
				}

				// Storing and notifying happen on the worker thread, so listeners must hand any UI
				// work to the UI thread themselves.
				onDataReceived(dataDescription, graphDataSet.getDataCollection().values());
			}
		};
		sendExecutor.execute(r);

			
	}



	/**
	 * Builds the map key from the model and timeframe, then merges exactly as the other overload
	 * does.
	 */
	public void addData(InstrumentModel model, int timeframe, Collection<GraphData> data) {
		GraphDataDescription dataDescription = new GraphDataDescription(model, timeframe);
		onDataReceived(dataDescription, data);
	}

	public void addData(GraphDataDescription dataDescription, Collection<GraphData> data) {
		onDataReceived(dataDescription, data);
	}

	/**
	 * For a new key the data becomes a fresh set; for a known key the stored set is cloned, the
	 * data added to the clone, and the clone put back. E.g. two calls with bars for the same
	 * description leave one entry holding both batches, while a set fetched between the calls
	 * still shows only the first batch.
	 */
	public synchronized void onDataReceived(GraphDataDescription dataDescription, Collection<GraphData> data) {
		try {
			GraphDataSet dataSet = dataMap.get(dataDescription);
			if (dataSet == null) {
				dataMap.put(dataDescription, new GraphDataSet(data));
			} else {
				GraphDataSet cloned = dataSet.clone();
				cloned.addData(data);
				dataMap.put(dataDescription, cloned);
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		// Runs even after a logged failure and still inside the lock, so listener callbacks must
		// not wait on another thread that needs this holder.
		fireDataChanged(dataDescription);
	}

	/**
	 * The set is copied, changed and swapped in whole, so an iteration in fireDataChanged over the
	 * old set is never disturbed, even by a listener that adds or removes listeners during its
	 * callback.
	 */
	public synchronized void addListener(DataHolderListener listener) {
		HashSet<DataHolderListener> newListeners = new HashSet<GraphDataHolder.DataHolderListener>();
		newListeners.addAll(listeners);
		newListeners.add(listener);
		this.listeners = newListeners;
	}

	public synchronized void removeListener(DataHolderListener listener) {
		HashSet<DataHolderListener> newListeners = new HashSet<GraphDataHolder.DataHolderListener>();
		newListeners.addAll(listeners);
		newListeners.remove(listener);
		this.listeners = newListeners;
	}

	private void fireDataChanged(GraphDataDescription dataDescription) {
		// Reads the field once and iterates that snapshot; it is only called from the synchronized
		// onDataReceived.
		HashSet<DataHolderListener> listeners = this.listeners;
		for (DataHolderListener listener : listeners) {
			listener.onDataChanged(dataDescription);
		}
	}

	public interface DataHolderListener {
		void onDataChanged(GraphDataDescription changedDataDescription);
	}

	/**
	 * Replaces the cached sets with empty maps so the next getDataSet misses and loads again;
	 * listeners, queued-load marks and the feed flag are left as they are, and a load already
	 * running stores its result into the new map.
	 */
	public synchronized void restart() {
		this.dataMap = new HashMap<GraphDataDescription, GraphDataSet>();
		this.minRequestedToTime = new HashMap<GraphDataDescription, Long>();
	}

}
