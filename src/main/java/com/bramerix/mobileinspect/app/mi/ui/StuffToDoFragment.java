/*
 * Shows the records from a Datafeed loader as a searchable list and opens a detail screen for the
 * row tapped. Loader 0 supplies the records, and onLoadFinished hands them to DataFeedAdapter. The
 * adapter keeps a full copy in datafeeds and a possibly narrower set as its shown rows. Typing in
 * the action-bar search view runs DatafeedFilter, which matches against the full copy and swaps
 * the shown rows. The refresh menu item posts a delayed message to the handler, which starts
 * StuffToDoService and restarts the loader.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.service.StuffToDoService;
import com.bramerix.mobileinspector.R;

import java.util.ArrayList;
import java.util.List;

public class StuffToDoFragment extends BaseListFragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<List<Datafeed>> {

    /**
     * Extra key under which the tapped record is passed as a Parcelable; StuffToDoFragmentDetails
     * reads the record back with the same key.
     */
    public static final String CACHE_RECORD_SELECTED = "cache_record_selected";
    /**
     * Static, so it is shared by every instance. setData and setFilterData add rows through this
     * field, so it must point at the adapter being filled. onActivityCreated reassigns it each
     * time.
     */
    private static DataFeedAdapter m_adapter;
    /**
     * Milliseconds the handler waits before acting on a refresh, so that taps arriving within it
     * collapse into one.
     */
    private static final int AUTO_COMPLETE_DELAY = 500;
    private static final int MESSAGE_TEXT_CHANGED = 0;
    private static final int MESSAGE_REFRESH = 1;
    /**
     * Last list delivered by the loader, kept alongside the adapter's own copies.
     */
    List datafeedList;


    /**
     * Bound to the looper of the thread that constructs the fragment. Both message kinds end by
     * restarting loader 0, whose onLoadFinished refills the adapter.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_TEXT_CHANGED) {

                String obj = (String) msg.obj;

                // restartLoader drops the current loader's data and builds a fresh loader through
                // onCreateLoader.
                getLoaderManager().restartLoader(0, null, StuffToDoFragment.this);

            } else if (msg.what == MESSAGE_REFRESH && getActivity() != null) {
                // startService returns at once, and the restart below does not wait for the
                // service to finish. A refresh whose screen has gone meanwhile is dropped.
                Intent retrieve_feed = new Intent(getActivity(), StuffToDoService.class);
                getActivity().startService(retrieve_feed);
                getLoaderManager().restartLoader(0, null, StuffToDoFragment.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Built on the action bar's themed context so the field matches the action bar's look
        // rather than the activity's.
        SearchView search_view = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        search_view.setOnQueryTextListener(this);
        // The collapse flag shows only the search icon until it is tapped, and then expands it
        // into the SearchView.
        menu.add("Search").setIcon(android.R.drawable.ic_menu_search).setActionView(search_view)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        inflater.inflate(R.menu.dealer, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_value;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Clearing both pending messages first means a burst of refresh taps yields a
                // single refresh, 500 ms after the last tap.
                handler.removeMessages(MESSAGE_TEXT_CHANGED);
                handler.removeMessages(MESSAGE_REFRESH);
                Message msg = Message.obtain(handler, MESSAGE_REFRESH);
                handler.sendMessageDelayed(msg, AUTO_COMPLETE_DELAY);
                // The list stays hidden behind the progress indicator until onLoadFinished calls
                // setListShown(true).
                setListShown(false);
                return_value = true;
                break;

            default:
                // Every other item, including those inflated from R.menu.dealer, goes to the
                // superclass.
                return_value = super.onOptionsItemSelected(item);
                break;

        }
        return return_value;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText(getString(R.string.nothing_to_do));


        // Without this, onCreateOptionsMenu is never called, and neither the search view nor the
        // refresh item appears.
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        m_adapter = new DataFeedAdapter(getActivity());
        setListAdapter(m_adapter);

        setListShown(true);


        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        Intent stuffActivityIntent = new Intent(getActivity(), StuffToDoActivityDetails.class);
        // position indexes the rows shown, which the search may have filtered.
        Datafeed record_selected = m_adapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putParcelable(StuffToDoFragment.CACHE_RECORD_SELECTED, record_selected);
        stuffActivityIntent.putExtras(bundle);
        startActivity(stuffActivityIntent);
    }

    public Loader<List<Datafeed>> onCreateLoader(int id, Bundle args) {
        // id and args are ignored; this fragment only ever uses loader id 0, with no arguments.
        return new StuffToDoActivity.DatafeedLoader(getActivity());
    }

    public void onLoadFinished(Loader<List<Datafeed>> listLoader, List<Datafeed> data) {
        m_adapter.setData(data);
        m_adapter.setData(data);
        datafeedList = data;
        // The list fades in only when the fragment is resumed. Otherwise, for example when data
        // arrives during creation, it appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    public void onLoaderReset(Loader<List<Datafeed>> listLoader) {
        // Passing null empties both the shown rows and the full copy, so the adapter no longer
        // holds the loader's old list.
        m_adapter.setData(null);

    }

    /**
     * Each of these returns false, so SearchView keeps its default behaviour; a text change
     * filters the rows shown.
     */
    public boolean onClose() {
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        // Filtering runs asynchronously, so the rows change only later, when publishResults runs.
        m_adapter.getFilter().filter(newText);
        return false;
    }

    /**
     * Holds two lists: ArrayAdapter's own items, which are the rows shown and may be filtered, and
     * datafeeds, which is every record last loaded.
     */
    public static class DataFeedAdapter extends ArrayAdapter<Datafeed> implements Filterable {
        private final LayoutInflater m_inflator;
        private DatafeedFilter datafeedFilter;
        /**
         * Only setData changes this list, so a search always runs over every loaded record and
         * never over the rows left by an earlier search.
         */
        private List<Datafeed> datafeeds;

        public DataFeedAdapter(Context context) {
            // The layout given here is not used for rows, because getView inflates its own.
            super(context, android.R.layout.simple_list_item_2);

            m_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            datafeeds = new ArrayList<Datafeed>();
        }

        /**
         * Replaces both the shown rows and the full copy with the same records, in the same order.
         */
        public void setData(List<Datafeed> data) {
            clear();
            datafeeds.clear();
            if (data != null) {
                for (Datafeed datafeed : data) {
                    m_adapter.add(datafeed);
                }


                for (Datafeed datafeed : data) {
                    datafeeds.add(datafeed);
                }
            }
        }

        /**
         * Replaces only the shown rows and leaves datafeeds intact, so clearing the search can
         * bring back every record.
         */
        public void setFilterData(List<Datafeed> data) {
            clear();
            if (data != null) {
                for (Datafeed datafeed : data) {
                    m_adapter.add(datafeed);
                }
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row view is reused as is; a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                view = m_inflator.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = convertView;
            }

            TextView model_text = null;
            TextView store_text = null;
            model_text = (TextView) view.findViewById(android.R.id.text1);
            store_text = (TextView) view.findViewById(android.R.id.text2);

            model_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            model_text.setTypeface(null, Typeface.BOLD);
            // Styling and the GONE below are applied on every call because a recycled view may
            // still carry the state set for an earlier row that had a stock number.
            store_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            //hide stock number field
            store_text.setVisibility(View.GONE);


            Datafeed item = getItem(position);

            String model = item.model;
            String year = item.year;
            String make = item.make;
            // Year, make and model joined by single spaces; for example year "2010", make "A" and
            // model "B" give "2010 A B".
            String combine = year + " " + make + " " + model;

            String stockNumber = item.stockNumber;
            model_text.setText(combine);


            //show stock number only when it is present
            if (!TextUtils.isEmpty(stockNumber)) {
                // Shown as the label, a space, then the stock number, and made visible only on
                // this branch.
                store_text.setText(getContext().getString(R.string.description_store_code) + " " + stockNumber);
                store_text.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // Built once per adapter and reused for every later search.
            if (datafeedFilter == null) {
                datafeedFilter = new DatafeedFilter();
            }

            return datafeedFilter;
        }


        private class DatafeedFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // A null or empty query returns the full list, which restores every row when the
                // search text is cleared.
                if (constraint != null && constraint.length() != 0) {
                    List<Datafeed> nDatafeedList = new ArrayList<Datafeed>();
                    nDatafeedList.clear();
                for (Datafeed datafeed : datafeeds) {

                    // Case-insensitive substring match on model only. For example, query "bc"
                    // becomes "BC" and matches model "ABC", while "bd" does not.
                    if (datafeed.model.toUpperCase().contains(constraint.toString().toUpperCase())) {
                        nDatafeedList.add(datafeed);
                    }


                }

                results.values = nDatafeedList;
                results.count = nDatafeedList.size();
            } else {
                results.values = datafeeds;
                results.count = datafeeds.size();
            }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // When nothing matches, or the full list is itself empty, the current rows are
                // left as they are and the list is only invalidated.
                if (results.count == 0) {
                    notifyDataSetInvalidated();
                } else {
                    // Swaps the shown rows for the matches. notifyDataSetChanged then redraws the
                    // list.
                    setFilterData((List<Datafeed>) results.values);
                    notifyDataSetChanged();
                }

            }


        }
    }
}
