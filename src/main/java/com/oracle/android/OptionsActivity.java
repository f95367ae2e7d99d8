/*
 * Shows a filterable list of options that BTCOracleService delivers. onCreate wires a search box:
 * its text is cleaned, saved to private SharedPreferences and passed to the adapter's Filter, and
 * the saved pattern comes back on the next start. While the activity is resumed, a repeatable
 * callback sends each result to the UI thread and into setOptions, which replaces the adapter data
 * and applies the current pattern again. OptionsAdapter keeps an unfiltered list and a filtered
 * list under its own monitor, because filtering runs on a worker thread while rows are drawn on
 * the UI thread.
 */
package com.oracle.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.oracle.android.analytics.TrackedFragmentActivity;
import com.oracle.android.util.AndroidUtil;
import com.oracle.android.util.Logger;
import com.oracle.android.web.BTCOracleService;
import com.oracle.common.Constant;
import com.oracle.common.model.Option;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsActivity extends TrackedFragmentActivity {

    /**
     * Used both as the SharedPreferences file name and as the key inside that file.
     */
    private static final String FILTER_PATTERN = "f_p";
    /**
     * Shared static formatter; in the code shown it is used only from getView.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(Constant.DATE_FORMAT_FULL);
    private OptionsAdapter adapter;
    private EditText instrumentSearchText;
    /**
     * Cleaned filter text; it starts empty and restoreSearchPattern overwrites it in onCreate.
     */
    private String currentPattern = "";
    /**
     * Maps Option status codes to localized labels, filled at the end of onCreate; a status
     * missing from the map gives null to setText.
     */
    private Map<String,String> statusToLocalization = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);


        ListView listView = (ListView) findViewById( R.id.list_options );

        adapter = new OptionsAdapter( this, R.layout.option_item );
        listView.setAdapter( adapter );

        instrumentSearchText = (EditText) findViewById(R.id.instrument_search_text);
        final ImageButton btnClearFilter = (ImageButton) findViewById(R.id.instrument_search_filter_clear);
        // Setting the text to empty also fires onTextChanged below, which hides this button and
        // filters with an empty pattern; the keyboard is then dismissed.
        btnClearFilter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                currentPattern = "";
                instrumentSearchText.setText(currentPattern);
                storeSearchPattern();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btnClearFilter.getWindowToken(), 0);
            }
        });

        // The watcher is attached before restoreSearchPattern, so the setText of the restored
        // pattern further down runs through it and applies the filter.
        instrumentSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
                if(TextUtils.isEmpty(charSequence)){
                    btnClearFilter.setVisibility(View.GONE);
                } else {
                    btnClearFilter.setVisibility(View.VISIBLE);
                }
                // Keeps only ASCII letters, digits and dots, e.g. "1a-B.c!" becomes "1aB.c"; the
                // filter and the stored value use this form, while the field keeps the raw text.
                currentPattern = charSequence.toString().replaceAll("[^a-zA-Z0-9.]","");
                adapter.getFilter().filter(currentPattern);
                storeSearchPattern();
            }

            @Override
            public void afterTextChanged( Editable editable ) {

            }
        });

        restoreSearchPattern();

        // Fires onTextChanged, which filters the still-empty adapter and stores the pattern again;
        // the pattern is applied again when setOptions delivers data.
        instrumentSearchText.setText(currentPattern);

        // Status labels are looked up by getView for each row.
        statusToLocalization.clear();
        statusToLocalization.put(Option.DENIED, getString(R.string.denied));
        statusToLocalization.put(Option.PENDING, getString(R.string.pending));
        statusToLocalization.put(Option.LOST, getString(R.string.lost));
        statusToLocalization.put(Option.DRAW, getString(R.string.draw));
        statusToLocalization.put(Option.WON, getString(R.string.won));

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask( this );
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the soft keyboard closed when the screen comes back, even if the search field
        // holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(instrumentSearchText.getWindowToken(), 0);

        // Registers a callback for repeated updates while the activity is in the foreground;
        // onPause passes null in its place.
        BTCOracleService.requestOptionsUpdates(new BTCOracleService.OptionsRepeatableFuture(){
            @Override
            public void onResult( final List<Option> result ) {
                // The result is handed to the adapter on the UI thread, where notifyDataSetChanged
                // and the list views must be touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setOptions(result);
                    }
                });
            }

            @Override
            public void onError( final Exception e ) {
                // Shows a localized error and logs the exception together with its message.
                AndroidUtil.showAlert( OptionsActivity.this, getString( R.string.options_error ) );
                Logger.error( e.getMessage(), e );
            }
        } );
    }

    @Override
    public void onPause() {
        super.onPause();
        BTCOracleService.requestOptionsUpdates(null);
    }

    private void storeSearchPattern(){
        // MODE_PRIVATE keeps the file to this app; commit writes synchronously, and this runs on
        // every text change.
        SharedPreferences settings = getSharedPreferences(FILTER_PATTERN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FILTER_PATTERN, currentPattern);
        editor.commit();
    }

    private void restoreSearchPattern(){
        SharedPreferences settings = getSharedPreferences(FILTER_PATTERN, Context.MODE_PRIVATE);
        // Defaults to an empty pattern, which every option contains, so nothing is filtered out.
        currentPattern = settings.getString(FILTER_PATTERN,"");
    }

    public void setOptions(Collection<Option> options) {
        // A null or empty result is ignored, so the last non-empty list stays on screen.
        if ( options != null && options.size() > 0 ) {
            adapter.setOptions(options);
            adapter.getFilter().filter(currentPattern);
        }
    }

    /**
     * The adapter holds the full latest list for the filter and the filtered list for display. Its
     * own monitor guards both.
     */
    class OptionsAdapter extends BaseAdapter implements Filterable {

        /**
         * unfilteredOptions is the full latest list that performFiltering reads; options is what
         * rows show, and publishResults replaces it.
         */
        private List<Option> unfilteredOptions = new ArrayList<>();
        private List<Option> options = new ArrayList<>();
        private Context context;
        private final int resourceId;
        private Filter filter;

        public OptionsAdapter( Context context, int resourceId ) {
            this.context = context;
            this.resourceId = resourceId;
        }

        /**
         * Both lists become new copies of the update; the caller then filters again, as the
         * activity's setOptions does.
         */
        public void setOptions( Collection<Option> updates ) {
            synchronized ( this ) {
                unfilteredOptions = new ArrayList<>( updates );
                options = new ArrayList<>(updates);
            }
            // Notifies outside the lock; until the filter publishes, the whole unfiltered list is
            // shown.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            synchronized ( this ) {
                return options.size();
            }
        }

        @Override
        public Option getItem( int position ) {
            synchronized ( this ) {
                return options.get( position );
            }
        }

        /**
         * The row position doubles as the id, so ids follow positions, not options.
         */
        @Override
        public long getItemId( int i ) {
            return i;
        }

        /**
         * Inflates a row and caches its child TextViews in a ViewHolder stored as the tag, so
         * recycled rows skip findViewById.
         */
        private View newView( ViewGroup parent ) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            final View newView = inflater.inflate( resourceId, parent, false );

            ViewHolder holder = new ViewHolder();

            holder.price = (TextView) newView.findViewById(R.id.price);
            holder.amount = (TextView) newView.findViewById(R.id.amount);
            holder.odd = (TextView) newView.findViewById(R.id.odd);
            holder.start = (TextView) newView.findViewById(R.id.start);
            holder.finish = (TextView) newView.findViewById(R.id.finish);
            holder.status = (TextView) newView.findViewById(R.id.status);
            holder.address = (TextView) newView.findViewById(R.id.address);
            newView.setTag( holder );

            return newView;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // A recycled convertView already carries the ViewHolder tag set in newView.
            View view = convertView;
            if ( view == null ) {
                view = newView( parent );
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            Option item = null;
            synchronized ( this ) {
                item =  options.get( position );
            }

            if ( item == null ) {
                view = null;
            } else {
                // Timestamps are in seconds and Date expects milliseconds, e.g. 1500000000 becomes
                // 1500000000000; with no begin time it shows as XXXX.
                Date begin = item.getBeginTimestamp() != null ? new Date(item.getBeginTimestamp().longValue() * 1000L) : null;
                String sBegin = begin != null ? DATE_FORMAT.format(begin) : "XXXX";

                Date end = new Date(item.getEndTimestamp().longValue() * 1000L);
                String sEnd = end != null ? DATE_FORMAT.format(end) : "XXXX";

                // stripTrailingZeros with toPlainString prints 1.2500 as 1.25 and 1000.00 as 1000
                // rather than 1E+3.
                holder.price.setText(item.getPricebegin().stripTrailingZeros().toPlainString());
                holder.amount.setText(item.getAmount() != null ? item.getAmount().stripTrailingZeros().toPlainString() : null);
                holder.odd.setText(item.getOdds().stripTrailingZeros().toPlainString());
                holder.start.setText(sBegin);
                holder.finish.setText(sEnd);
                holder.status.setText(statusToLocalization.get(item.getStatus()));
                holder.address.setText(item.getReturnAddress());

            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused; Filter calls performFiltering on a worker thread and
            // publishResults on the UI thread.
            if(filter == null) {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults res = new FilterResults();
                        // Locks the adapter so setOptions cannot swap unfilteredOptions during the
                        // loop.
                        synchronized (OptionsAdapter.this){
                            List<Option> filtered = new ArrayList<>();
                            String constr = constraint.toString();
                            for (Option option : unfilteredOptions) {
                                // Case-insensitive substring match on the option's toString or on
                                // its return address, e.g. pattern "ab" keeps an option whose
                                // address is "xAByz".
                                if (option.toString().toLowerCase().contains(constr.toLowerCase())
                                        ||option.getReturnAddress().toLowerCase().contains(constr.toLowerCase())) {
                                    filtered.add(option);
                                }
                            }
                            res.count = filtered.size();
                            res.values = filtered;
                            return res;
                        }
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        if (results.values == null){
                            options = new ArrayList<>();
                        } else {
                            options = (List<Option>) results.values;
                        }
                        // An empty result invalidates the data set instead of only signalling a
                        // change.
                        if (results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };
            }
            return filter;
        }
    }

    /**
     * Row views found once in newView and reused by getView through the view tag.
     */
    private class ViewHolder {
        public TextView price;
        public TextView amount;
        public TextView odd;
        public TextView start;
        public TextView finish;
        public TextView status;
        public TextView address;
    }

}
