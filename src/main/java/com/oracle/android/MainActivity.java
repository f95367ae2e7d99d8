/*
 * Runs the main betting screen: a graph fragment with direction toggles, a timeframe wheel, an
 * amount field and a bet button. On start it fetches the odds and their payment addresses from a
 * REST service in the background. Each direction or timeframe change joins the direction and the
 * wheel's odd type into a key and looks up the matching odds for the summary. The bet button
 * checks the amount against that odds' range and asks a wallet app to pay its address;
 * onActivityResult reports the outcome. The nested fragment gets chart data from GraphDataHolder
 * and shows progress until its description loads.
 */
package com.oracle.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.oracle.android.analytics.TrackedFragment;
import com.oracle.android.analytics.TrackedFragmentActivity;
import com.oracle.android.gui.GraphView;
import com.oracle.android.gui.HorScrollWheelView;
import com.oracle.android.gui.drawer.GraphDrawer;
import com.oracle.android.util.AndroidUtil;
import com.oracle.android.util.Constants;
import com.oracle.android.util.Logger;
import com.oracle.android.util.Preferences;
import com.oracle.android.web.IBTCOracle;
import com.oracle.android.web.WebService;
import com.oracle.common.Constant;
import com.oracle.common.Util;
import com.oracle.common.model.Odds;
import com.oracle.common.model.graphview.GraphDataDescription;
import com.oracle.common.model.graphview.GraphDataSet;

import de.schildbach.wallet.integration.android.BitcoinIntegration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.mazi.rescu.RestProxyFactory;

public class MainActivity extends TrackedFragmentActivity {

	/**
	 * Argument keys read by GraphFragment.onCreateView to pick its layout and turn on the volume
	 * legend and ticker; absent keys keep the defaults.
	 */
	public static final String KEY_LAYOUT_ID = "fragment_layout";
	public static final String KEY_DRAW_VOLUMES = "draw_volumes";
	public static final String KEY_DRAW_TICKER = "draw_ticker";
	/**
	 * Direction codes that begin each odds type key, as in the localized keys up15m and
	 * touchup10p1d; getIntDir maps them to graph overlays.
	 */
	public static final String UP = "up";
	public static final String DOWN = "down";
	public static final String TOUCHUP10P = "touchup10p";
	public static final String TOUCHDOWN10P = "touchdown10p";

	/**
	 * Sent with the wallet payment request and checked in onActivityResult to recognise its reply.
	 */
	private static final int REQUEST_CODE = 0;

	/**
	 * One REST client proxy for the odds service, built once and shared by every instance of this
	 * activity.
	 */
	private static final IBTCOracle btcOracleOdds = 
		RestProxyFactory.createProxy(IBTCOracle.class, Constants.BTC_ORACLE_URI);
	
	private EditText btcAmount;
	private Button betButton;
	private ImageView btnShowDemo;
	
	private TextView betSummary;
	private View viewDemo;

	/**
	 * Odds for the current direction and timeframe, or null when none match; the bet button
	 * refuses to bet while it is null.
	 */
	private volatile Odds selectedOdds;

	private HorScrollWheelView mScrollWheel;

	/**
	 * Odds by their type string, refilled whole by updateOdds.
	 */
	private Map<String, Odds> odds = new HashMap<String, Odds>();

	/**
	 * Display text for each odds type, filled in onCreate and used to build the bet summary.
	 */
	private Map<String, String> typeToLocalized = new HashMap<String, String>();
	GraphFragment graphFragment;

	/**
	 * Drops the old odds before storing the new list, so types absent from the new list can no
	 * longer be selected, and a duplicate type keeps the last entry; the selection is then
	 * recomputed.
	 */
	private synchronized void updateOdds(List<Odds> newOdds) {
		odds.clear();
		for(Odds odd : newOdds)
			odds.put(odd.getType(), odd);
		
		onOddsSelectionChanged();
	}
	
	private String getSelectedTime() {
		return mScrollWheel.getOddType();
	}

	private String getLocalizedType(String type) {
		return typeToLocalized.get(type);
	}

	/**
	 * Maps a direction to the graph overlay code; anything else, including null, turns the overlay
	 * off.
	 */
	private static int getIntDir(String direction) {
		return TextUtils.equals(direction, UP) ? GraphView.OVERLAY_PRICE_UP : 
			TextUtils.equals(direction, DOWN) ? GraphView.OVERLAY_PRICE_DOWN :
				TextUtils.equals(direction, TOUCHUP10P) ? GraphView.OVERLAY_PRICE_UP_10P :
					TextUtils.equals(direction, TOUCHDOWN10P) ? GraphView.OVERLAY_PRICE_DOWN_10P : GraphView.OVERLAY_PRICE_OFF;
	}

	private void onOddsSelectionChanged() {
		String direction = graphFragment.getDirection();
		
		String selectedTime = getSelectedTime();
		
		// The key is the direction code followed by the wheel's odd type, so it matches only odds
		// whose type is written that way, like the keys in typeToLocalized.
		String selector = direction + selectedTime;

		selectedOdds = odds.get(selector);

		// The summary is made visible and filled only on a match; bet_summary is formatted with
		// the localized type name and then the odds value.
		if(selectedOdds != null) {
			
			String msg = getString(R.string.bet_summary);
			msg = String.format(msg, getLocalizedType(selectedOdds.getType()), selectedOdds.getOdds());
			if(betSummary != null) {
				betSummary.setVisibility(View.VISIBLE);
				betSummary.setText(msg);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The demo overlay opens by itself only on the first start, as recorded in preferences;
		// later it opens from its button.
		if(!Preferences.isDemoShown(this)) {
			showDemo();
			Preferences.setDemoShown(this);
		}

		// try to load addresses
		if(!WebService.checkInetConnection()) {
			// Without a connection an alert is shown whose button closes the activity, and no odds
			// are fetched.
			AndroidUtil.showAlert(MainActivity.this, 
					getString(R.string.connect), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				} 
			} );
		} else {
			// The two requests run off the UI thread in doInBackground; onPostExecute then runs on
			// the UI thread, where updating views is allowed.
			new AsyncTask<Void, Void, List<Odds>>() {
				@Override
				protected List<Odds> doInBackground(Void... params) {
					try {
						List<Odds> addresses = btcOracleOdds.getAddresses();
						List<Odds> odds = btcOracleOdds.getAllOdds();
						// Each odds entry takes the address of the first address entry with the
						// same type; entries without a match keep the address they arrived with.
						for(Odds odd : odds) {
							for(Odds address : addresses) {
								if(TextUtils.equals(odd.getType(), address.getType())) {
									odd.setAddress(address.getAddress());
									break;
								}
							}
						}
						System.out.println(odds);
						return odds;
					} catch (Exception e) {
						// Any failure in either request is logged and gives null, which
						// onPostExecute reports as a server problem.
						Logger.error(e.getMessage(), e);
					}

					return null;
				}

				@Override
				protected void onPostExecute(List<Odds> result) {
					// A null or empty list shows the server alert and leaves the previous odds in
					// place.
					if(result != null && result.size() > 0)
						updateOdds(result);
					else {
						AndroidUtil.showAlert(MainActivity.this, getString(R.string.server), null);
					}
				}
			}.execute();
		}
		
	    
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		betSummary = (TextView)findViewById(R.id.bet_summary);

		// commit only schedules the transaction, so the fragment's views are created later, not
		// within this method.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		graphFragment = new GraphFragment();

	    transaction.add(R.id.graph_fragment_main, graphFragment);
	    transaction.commit();
	    
		mScrollWheel = (HorScrollWheelView) findViewById(R.id.time_wheel);

	    // The graph fragment listens to the wheel, so timeframe changes reach its
	    // onTimeframeChanged.
	    mScrollWheel.setSelectionListener(graphFragment);

		btcAmount = (EditText) findViewById(R.id.btc_amount);
		betButton = (Button) findViewById(R.id.bet_button);
		
		betButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedOdds == null) {
					AndroidUtil.showAlert(MainActivity.this, getString(R.string.select_odds));
				} else {
					// An empty field is treated as 0, so it still goes through the range check
					// below.
					String amountBTCs = "0";
					if(btcAmount.getText() != null  && btcAmount.getText().length() > 0 )
						amountBTCs = btcAmount.getText().toString();
					// getNanoCoins gives null for text it cannot read, which leads to the
					// input_btc alert.
					Long nanoCoins = Util.getNanoCoins(amountBTCs);
					if(nanoCoins != null) {
						
						Long min = Util.getNanoCoins(selectedOdds.getMinBet());
						Long max = Util.getNanoCoins(selectedOdds.getMaxBet());
						// Below the minimum always fails; the maximum applies only when it is
						// above zero. E.g. with a minimum of 1,000,000 and a maximum of 0 nano
						// coins, 500,000 is refused and 5,000,000 passes. A valid amount goes to
						// the wallet app with the odds' address and REQUEST_CODE.
						if (nanoCoins < min || (max > 0 && nanoCoins > max)) {
							String msg = getString(R.string.correct_range);
							msg = String.format(msg, selectedOdds.getMinBet(), selectedOdds.getMaxBet());
							AndroidUtil.showAlert(MainActivity.this, msg);
						} else 
							BitcoinIntegration.requestForResult(MainActivity.this, REQUEST_CODE, selectedOdds.getAddress(), nanoCoins);
					} else
						AndroidUtil.showAlert(MainActivity.this, getString(R.string.input_btc));
				}
			}
		});
		
		findViewById(R.id.btn_options).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OptionsActivity.class));
			}
		});
		
		findViewById(R.id.btn_about).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
			}
		});
		
		// Keys must equal the odds types from the service, since onOddsSelectionChanged looks up
		// the summary text by type.
		typeToLocalized.put("up15m", 			getString(R.string.up15m));
		typeToLocalized.put("down15m", 		getString(R.string.down15m));
		typeToLocalized.put("up3h", 			getString(R.string.up3h));
		typeToLocalized.put("down3h", 		getString(R.string.down3h));
		typeToLocalized.put("up1d", 			getString(R.string.up1d));
		typeToLocalized.put("down1d", 		getString(R.string.down1d));
		typeToLocalized.put("up3d", 			getString(R.string.up3d));
		typeToLocalized.put("down3d", 		getString(R.string.down3d));
		typeToLocalized.put("up1w", 			getString(R.string.up1w));
		typeToLocalized.put("down1w", 		getString(R.string.down1w));

		// Touch types are listed only for the 1d, 3d and 1w timeframes.
		typeToLocalized.put("touchup10p1d",		getString(R.string.touchup10p1d));
		typeToLocalized.put("touchdown10p1d",  	getString(R.string.touchdown10p1d));
		typeToLocalized.put("touchup10p3d",		getString(R.string.touchup10p3d));
		typeToLocalized.put("touchdown10p3d",  	getString(R.string.touchdown10p3d));
		typeToLocalized.put("touchup10p1w",		getString(R.string.touchup10p1w));
		typeToLocalized.put("touchdown10p1w",  	getString(R.string.touchdown10p1w));
		
		btnShowDemo = (ImageView)findViewById(R.id.btn_show_demo);
		btnShowDemo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDemo();
			}
		});
	}

	/**
	 * A ViewStub can be inflated only once, so the inflated overlay is kept in viewDemo and later
	 * calls just make it visible again; tapping the overlay hides it.
	 */
	private void showDemo() {
		if(viewDemo == null) {
			viewDemo = ((ViewStub)findViewById(R.id.stub_demo)).inflate();
			TextView direction = (TextView)findViewById(R.id.text_demo_direction);
			TextView timeframe = (TextView)findViewById(R.id.text_demo_timeframe);
			TextView amount = (TextView)findViewById(R.id.text_demo_amount);
			TextView bet = (TextView)findViewById(R.id.text_demo_bet);

			// The font is loaded from the app's assets and applied to the four demo labels.
			Typeface customFont = Typeface.createFromAsset(getAssets(),  "anjelika_rose.ttf");

			direction.setTypeface(customFont);
			timeframe.setTypeface(customFont);
			amount.setTypeface(customFont);
			bet.setTypeface(customFont);
			
			viewDemo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewDemo.setVisibility(View.GONE);
				}
			});
		} else {
			viewDemo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the keyboard hidden on return to the screen, both through the window's input mode
		// and by closing it for the amount field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btcAmount.getWindowToken(),0);
		// Notifies the wheel's listener, the graph fragment, of the current selection again; that
		// fragment's onPause cleared GraphDataHolder, so its graph needs its data requested anew.
		mScrollWheel.notifySelectionListener();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes a visible demo overlay; only when the overlay is absent or hidden does
		// it leave the activity.
		if(viewDemo == null || viewDemo.getVisibility() == View.GONE)
			super.onBackPressed();
		else
			viewDemo.setVisibility(View.GONE);
	}

	/**
	 * Shows the price chart, the four direction toggles and a progress bar; it is the wheel's
	 * selection listener and listens to GraphDataHolder to learn when the chart data it waits for
	 * has arrived.
	 */
	public static class GraphFragment extends TrackedFragment implements HorScrollWheelView.WheelSelectionListener {

		/**
		 * Callback for the data description the fragment is waiting on; set in initGraph and
		 * cleared once that description loads.
		 */
		interface ProgressListener {
			void onLoaded(final GraphDataDescription changedDataDescription);
		}

		private static final String FRAGMENT_NAME = "GraphFragment";

		private GraphView mGraphView;
		private ProgressBar progressBar;
		private ProgressListener progressListener;
		private GraphDataHolder.DataHolderListener holderListener;
		private ToggleButton up;
		private ToggleButton down;
		private ToggleButton touchUp10p;
		private ToggleButton touchDown10p;

		@Override
		protected String getFragmentName() {
			return FRAGMENT_NAME;
		}

		/**
		 * Toggles are checked in a fixed order, so if several were on, touchUp10p wins over up,
		 * down and touchDown10p; with none on the result is null.
		 */
		private String getDirection() {
			return touchUp10p.isChecked() ? TOUCHUP10P : 
				up.isChecked() ? UP : 
					down.isChecked() ? DOWN : 
						touchDown10p.isChecked() ? TOUCHDOWN10P : null;
		}

		@Override
		public void onResume() {
			super.onResume();
			mGraphView.invalidate();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Defaults apply when no arguments were given, and each argument key falls back to the
			// same default when absent.
			int fragmentLayoutRes = R.layout.graph_main;
			boolean drawVolumeLegend = false;
			boolean drawTicker = false;
			Bundle arguments = getArguments();
			if (arguments != null) {
				fragmentLayoutRes = arguments.getInt(KEY_LAYOUT_ID, R.layout.graph_main);
				drawVolumeLegend = arguments.getBoolean(KEY_DRAW_VOLUMES, false);
				drawTicker = arguments.getBoolean(KEY_DRAW_TICKER, false);
			}
			
			View content = inflater.inflate(fragmentLayoutRes, container, false);
			mGraphView = (GraphView) content.findViewById(R.id.graphview);
			mGraphView.setVisibility(View.VISIBLE);

			mGraphView.drawVolumeLegend = drawVolumeLegend;
			mGraphView.drawTicker = drawTicker;
			

			// A line drawer is the only drawer this fragment adds to the graph.
			mGraphView.addGraphDrawer(GraphDrawer.createLineDrawer(getActivity()));

			progressBar = (ProgressBar)content.findViewById(R.id.graph_progress);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.GONE);
			touchUp10p = (ToggleButton)content.findViewById(R.id.button_up10p);
			up = (ToggleButton)content.findViewById(R.id.button_up);
			down = (ToggleButton)content.findViewById(R.id.button_down);
			touchDown10p = (ToggleButton)content.findViewById(R.id.button_down10p);

			// The four toggles act as a radio group sharing one click listener.
			final ToggleButton[] dirButtons = { touchUp10p, up, down, touchDown10p };
			applyRadioListener(dirButtons, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked button is forced on, even when the click would have turned it
					// off, and every other is turned off, so exactly one direction stays selected.
					for(ToggleButton toggleButton : dirButtons) {
						if(v == toggleButton)
							toggleButton.setChecked(true);
						else
							toggleButton.setChecked(false);
					}
					// The touch10p directions turn off the wheel's full mode and the others turn
					// it back on; the graph overlay and the bet summary then follow the new
					// direction.
					boolean touch10pActive = v == touchDown10p || v == touchUp10p;

					((MainActivity) getActivity()).mScrollWheel.setFullModeEnabled(!touch10pActive);

					String direction = getDirection();
					int dir = getIntDir(direction);
					mGraphView.setOverlayType(dir);

					((MainActivity)getActivity()).onOddsSelectionChanged();
				}
			});

			// A new listener is added on each view creation and removed with the view, so a
			// recreated view leaves none behind in the shared holder.
			holderListener = new GraphDataHolder.DataHolderListener() {
				@Override
				public void onDataChanged(GraphDataDescription changedDataDescription) {
					// Runs on the thread that stored the data in GraphDataHolder, while that
					// holder is locked, and forwards to the current progress listener if there is
					// one.
					if (progressListener != null) {
						progressListener.onLoaded(changedDataDescription);
					}
				}
			};
			GraphDataHolder.getInstance().addListener(holderListener);
			return content;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			GraphDataHolder.getInstance().removeListener(holderListener);
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onStop() {
			super.onStop();
			mGraphView.onStop();
		}

		@Override
		public void onPause() {
			super.onPause();
			// Clears the shared cache for every user of GraphDataHolder, so charts request their
			// data again the next time they are set up.
			GraphDataHolder.getInstance().restart();
		}

		/**
		 * May be called from any thread; the progress bar change is posted to the UI thread, and
		 * nothing happens once the fragment has no activity.
		 */
		public void waitForLoading(final boolean enabled) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (enabled) {
							progressBar.setVisibility(View.VISIBLE);
						} else {
							progressBar.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		@Override
		public void onTimeframeChanged(int selectedTimeframe) {

			initGraph(selectedTimeframe);

			((MainActivity)getActivity()).onOddsSelectionChanged();
		}

		private void initGraph(int timeframe) {
			// The chart always shows the active instrument; only the timeframe varies.
			final GraphDataDescription dataDescription = new GraphDataDescription(Constant.ACTIVE_INSTRUMENT, timeframe);
			mGraphView.init(dataDescription, -1);

			// A miss returns EMPTY, which starts the progress display below; a set already cached
			// shows no progress.
			GraphDataSet dataSet = GraphDataHolder.getInstance().getDataSet(dataDescription, 0, GraphDataHolder.DEFAULT_REQUESTED_NUM);
			if (dataSet == null || dataSet.equals(GraphDataSet.EMPTY)) {
				waitForLoading(true);
				// Replaces any earlier progress listener, so only the latest requested description
				// hides the bar.
				progressListener = new ProgressListener() {
					public void onLoaded(GraphDataDescription loadedDataDescription) {
						if (loadedDataDescription != null && loadedDataDescription.equals(dataDescription)) {
							waitForLoading(false);
							// Clears the field only if it still refers to this listener, so a
							// listener set by a later initGraph is kept.
							if (progressListener.equals(this)) {
								progressListener = null;
							}
						}
					}
				};
			}
		}
	}

	/**
	 * Gives every button in the group the same listener; the listener itself decides which button
	 * stays checked.
	 */
	public static void applyRadioListener(ToggleButton[] group, OnClickListener listener) {
		for(ToggleButton but : group)
			but.setOnClickListener(listener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only replies to the wallet request are handled: OK shows a success alert, while cancel
		// and any other code show a toast.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				BitcoinIntegration.transactionHashFromResult(data);
				AndroidUtil.showAlert(MainActivity.this, "Transaction Successful.");
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Transaction Cancelled.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Unknown result.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
