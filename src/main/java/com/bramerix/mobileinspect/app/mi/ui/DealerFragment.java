/*
 * Shows a searchable list of dealers and lets the user pick one. A loader fills DealerAdapter,
 * which keeps a full copy of the last load, while the visible rows are whatever the adapter's
 * filter last published. Typing in the action-bar SearchView runs that filter. The refresh menu
 * item posts a delayed message that starts DealerService and restarts the loader. Tapping a row
 * either hands the dealer to the host activity through OnDealerSelectedListener or opens
 * ListingDefault, depending on the SSO setting, the dealer's listing-defaults flag and a PassFlag
 * intent extra.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.service.DealerService;
import com.bramerix.mobileinspector.R;

import java.util.ArrayList;
import java.util.List;

public class DealerFragment extends BaseListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<List<Dealer>> {

    private static final int RESULT_OK = 0;

    /**
     * Implemented by the host activity to receive the tapped dealer; if the activity does not
     * implement it, a tap on the callback path has no effect.
     */
    public interface OnDealerSelectedListener {
        public void onDealerSelected(Dealer dealer);
    }

    private static final String YOUR_AUTHENTICATION_ENDPOINT = "1";
    /**
     * Delay in milliseconds before a posted handler message runs.
     */
    private static final int AUTO_COMPLETE_DELAY = 500;

    /**
     * MESSAGE_TEXT_CHANGED only restarts the loader, while MESSAGE_REFRESH also starts
     * DealerService first.
     */
    private static final int MESSAGE_TEXT_CHANGED = 0;
    private static final int MESSAGE_REFRESH = 1;

    private SearchView m_search_view;

    /**
     * DealerAdapter.setData and setFilterData add rows through this static field rather than
     * through their own instance, so it must point at the adapter currently attached to the list.
     */
    private static DealerAdapter m_adapter;
    /**
     * Id of the last tapped dealer, also copied into Mi.Current.
     */
    int dealerId;
    /**
     * Latest loader result; the SSO branch of onListItemClick ignores taps while this is still
     * null, that is, before the first load finishes.
     */
    List dealerList;

    /**
     * Runs posted messages on the looper of the thread that created the fragment, so loader
     * restarts happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_TEXT_CHANGED) {
                String query = (String) msg.obj;
                getLoaderManager().restartLoader(0, null, DealerFragment.this);
            } else if (msg.what == MESSAGE_REFRESH) {
                // The loader is restarted right after the service is started, without waiting for
                // it, so the list shows whatever the loader reads at that moment.
                Intent retrieve_dealers = new Intent(getActivity(), DealerService.class);
                getActivity().startService(retrieve_dealers);
                getLoaderManager().restartLoader(0, null, DealerFragment.this);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_dealer_available));
        setHasOptionsMenu(true);

        // The static field is set before the adapter is attached, because setData and
        // setFilterData add rows through it.
        m_adapter = new DealerAdapter(getActivity());
        setListAdapter(m_adapter);
        setListShown(true);

        // initLoader reuses loader 0 if it already exists, and onResume restarts it, so the list
        // reloads every time the fragment returns to the foreground.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add("Search");
        item.setIcon(android.R.drawable.ic_menu_search);
        // Collapsing the action view calls MySearchView.onActionViewCollapsed, which clears the
        // query and so restores the full list.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        m_search_view = new MySearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        m_search_view.setOnQueryTextListener(this);
        m_search_view.setOnCloseListener(this);
        item.setActionView(m_search_view);
        // The dealer menu resource supplies the menu_refresh item handled below.
        inflater.inflate(R.menu.dealer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Pending messages are dropped first, so several taps within 500 ms end in a
                // single refresh.
                handler.removeMessages(MESSAGE_TEXT_CHANGED);
                handler.removeMessages(MESSAGE_REFRESH);

                Message msg = Message.obtain(handler, MESSAGE_REFRESH);
                handler.sendMessageDelayed(msg, AUTO_COMPLETE_DELAY);

                // The list stays hidden until onLoadFinished shows it again.
                setListShown(false);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onQueryTextChange(final String new_text) {
        // Filter runs asynchronously, and its results replace the visible rows in publishResults;
        // the full copy held by the adapter is left as it is.
        m_adapter.getFilter().filter(new_text);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting needs no action of its own, because every text change is already filtered.
        return true;
    }

    @Override
    public boolean onClose() {
        // Setting an empty query fires onQueryTextChange with no text, which brings back all
        // dealers; returning true keeps SearchView's own close handling from running.
        if (!TextUtils.isEmpty(m_search_view.getQuery())) {
            m_search_view.setQuery(null, true);
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // With SSO on, flag 0 always opens ListingDefault, and flag 1 opens it only when PassFlag
        // is true, otherwise handing the dealer to the activity; any other flag value does
        // nothing.
        if(MiConstant.isSsoEnabled()){
            if(dealerList!=null){
            // The visible list may be filtered, so take the dealer from the list view.
            Dealer dealer = (Dealer) listView.getItemAtPosition(position);
            Integer dealerFlag = dealer.getListing_defaults_flag();
            dealerId = dealer.dealer_id;
            // The chosen id is stored globally before either path runs, so ListingDefault and the
            // listener both see it.
            Mi.Current.setDealer_id(dealerId);
            Bundle bundle = this.getActivity().getIntent().getExtras();
            Boolean passFlag = false;
            // PassFlag stays false when the intent has no extras or lacks the key.
            if(bundle!=null) {passFlag = bundle.getBoolean("PassFlag");}
            switch(dealerFlag){
                case 0:
                    Intent listing_defaults = new Intent(getActivity(), ListingDefault.class);
                    Bundle client_bundle = new Bundle();
                    // The dealer id travels as a string, for example id 42 becomes "42".
                    client_bundle.putString("clientId", Integer.toString(dealerId));
                    listing_defaults.putExtras(client_bundle);
                    startActivity(listing_defaults);

                    break;
                case 1:

                    if(!passFlag){
                        Activity activity = getActivity();
                        if (activity instanceof OnDealerSelectedListener) {
                            Dealer selected = (Dealer) listView.getItemAtPosition(position);
                            OnDealerSelectedListener callback = (OnDealerSelectedListener) activity;
                            callback.onDealerSelected(selected);
                        }
                    }
                    else{
                        Intent listing_default = new Intent(getActivity(), ListingDefault.class);
                        Bundle bundle_client = new Bundle();
                        bundle_client.putString("clientId", Integer.toString(dealerId));
                        listing_default.putExtras(bundle_client);
                        startActivity(listing_default);
                    }
                    break;

            }
        }
        }
        else{
        // With SSO off, every tap goes to the listener when the activity implements it.
        Activity activity = getActivity();
        if (activity instanceof OnDealerSelectedListener) {
            Dealer selected = (Dealer) listView.getItemAtPosition(position);
            OnDealerSelectedListener callback = (OnDealerSelectedListener) activity;
            callback.onDealerSelected(selected);
        }
       }
    }

    @Override
    public Loader<List<Dealer>> onCreateLoader(int i, Bundle bundle) {
        // A single loader id, 0, is shared by initLoader and every restartLoader call, so each
        // restart replaces this loader's data.
        return new DealerActivity.DealerLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Dealer>> listLoader, List<Dealer> dealers) {
        m_adapter.setData(null);
        m_adapter.setData(dealers);
        m_adapter.setData(dealers);
        // Kept so the SSO tap branch knows data has arrived.
        dealerList = dealers;
        // The list is shown with animation only while the fragment is resumed; otherwise it
        // appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Dealer>> listLoader) {
        // setData(null) clears only the visible rows; the adapter's full copy keeps the previous
        // load.
        m_adapter.setData(null);
    }

    /**
     * SearchView that shows the dealer prompt as its hint and empties its text when collapsed.
     */
    public static class MySearchView extends SearchView {

        public MySearchView(Context context) {
            super(context);
            setQueryHint(context.getString(R.string.search_dealer_prompt));
        }

        @Override
        public void onActionViewCollapsed() {
            // Clearing without submitting still fires onQueryTextChange with an empty string, so
            // the full list is back before the view collapses.
            setQuery("", false);
            super.onActionViewCollapsed();
        }
    }

    /**
     * Holds two lists: the ArrayAdapter rows that are displayed, and dealers, the full result of
     * the last load that the filter searches.
     */
    public static class DealerAdapter extends ArrayAdapter<Dealer> implements Filterable {

        private final LayoutInflater m_inflator;
        private DealerFilter dealerFilter;
        /**
         * Only setData writes this list, so each filter pass searches the whole last load and not
         * the rows left by an earlier filter.
         */
        private List<Dealer> dealers;

        public DealerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            m_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dealers = new ArrayList<Dealer>();
        }

        /**
         * A null argument clears the displayed rows but leaves the full copy untouched.
         */
        public void setData(List<Dealer> data) {
            clear();
            if (data != null) {
                for (Dealer dealer : data) {
                    m_adapter.add(dealer);
                }
                dealers.clear();
                dealers.addAll(data);
            }
        }

        /**
         * Replaces only the displayed rows, so the full copy survives filtering.
         */
        public void setFilterData(List<Dealer> data) {
            clear();
            if (data != null) {
                for (Dealer dealer : data) {
                    m_adapter.add(dealer);
                }
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = m_inflator.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            }

            TextView dealer_name_text = (TextView) view.findViewById(android.R.id.text1);
            TextView dealer_code_text = (TextView) view.findViewById(android.R.id.text2);
            // The code line is reset to hidden on every bind because row views are recycled; a row
            // reused from a dealer with a code would otherwise keep showing it.
            dealer_code_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            dealer_code_text.setVisibility(View.GONE);

            Dealer item = getItem(i);
            String dealer_name = item.dealer_name;
            String dealer_code = item.dealer_code;
            dealer_name_text.setText(dealer_name);

            // For a dealer code "A12" the second line reads the store-code label, a space, then
            // "A12".
            if (!TextUtils.isEmpty(dealer_code)) {
                dealer_code_text.setText(getContext().getString(R.string.description_store_code) + " " + dealer_code);
                dealer_code_text.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created lazily on first use and reused afterwards.
            if (dealerFilter == null) {
                dealerFilter = new DealerFilter();
            }
            return dealerFilter;
        }

        private class DealerFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Names match as case-insensitive substrings and codes as case-sensitive
                // substrings, so "ab" matches the name "Abbott Motors" but not the code "XAB9"; a
                // null or empty constraint returns every dealer.
                if (constraint != null && constraint.length() != 0) {
                    List<Dealer> nDealerList = new ArrayList<Dealer>();
                    nDealerList.clear();
                    for (Dealer dealer : dealers) {
                        if (dealer.dealer_name.toUpperCase().contains(constraint.toString().toUpperCase()) || (dealer.dealer_code.contains(constraint.toString()))) {
                            nDealerList.add(dealer);
                        }
                    }
                    results.values = nDealerList;
                    results.count = nDealerList.size();

                } else {
                    // This is the adapter's own full list, which setFilterData then copies back
                    // into the displayed rows.
                    results.values = dealers;
                    results.count = dealers.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread, so replacing the rows and notifying the list
                // can touch views directly.
                setFilterData((List<Dealer>) results.values);
                notifyDataSetChanged();
            }
        }
    }
}
