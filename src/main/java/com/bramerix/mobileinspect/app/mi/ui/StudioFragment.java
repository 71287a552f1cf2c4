/*
 * Shows a list of cached inspection records filtered by a status of 0 or 1, chosen from the action
 * bar and saved in shared preferences between pauses. A loader with id 0 builds a
 * StudioActivity.RecordsLoader from the current status and passes its result to
 * CacheRecordsAdapter, and changing the status restarts that loader. Reload and search start
 * CacheRecordService with a search term and the status. The service then sends broadcasts on
 * ACTION_PROGRESS_INDICATOR_CHANGED, which drive one progress dialog that callServiceReload has
 * already shown. Tapping a row opens StudioActivityDetails with the record passed as a Parcelable.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspect.app.mi.service.CacheRecordService;
import com.bramerix.mobileinspect.app.mi.util.BitmapUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The fragment is its own search-query listener and loader callback, so the status field feeds
 * into both the loader and the service intent.
 */
public class StudioFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, LoaderManager.LoaderCallbacks<List<CacheRecord>> {
    /**
     * Created in onActivityCreated. CacheRecordsAdapter.setData clears and fills this field rather
     * than the adapter it is called on, so both must be the same instance.
     */
    private CacheRecordsAdapter m_adapter;
    private static final int AUTO_COMPLETE_DELAY = 10;
    private static final int MESSAGE_TEXT_CHANGED = 0;
    private SearchView m_search_view;
    private ListView record_list;
    private ImageView in_progress_selected_indicator;
    private ImageView avail_selected_indicator;
    private AdapterView.OnItemClickListener listListener;
    Bitmap frontPhotoBitmap;
    /**
     * Bundle key that onCreateLoader reads for the search text. Every initLoader and restartLoader
     * call in this class passes null args, so loaders are built with a null search.
     */
    private final String SEARCH_STRING = "search_string";
    /**
     * 0 selects the in-progress filter and 1 the available filter, matching the two menu items. It
     * stays 0 until onActivityCreated reads the saved value.
     */
    private int status = 0;
    public static final String CACHE_RECORD_SELECTED = "cache_record_selected";
    public static final String PROGRSS_STATUS = "com.bramerix.android.mi.PROGRESS_STATUS";
    /**
     * The only action the progress receiver is registered for.
     */
    public static final String ACTION_PROGRESS_INDICATOR_CHANGED = "com.bramerix.android.mi.ACTION_PROGRESS_INDICATOR_CHANGED";
    String query_search_text;
    private ProgressDialog progDialogue;
    private SharedPreferences mPrefs;
    ImageView refresh_instructions;
    /**
     * Controls whether the refresh instructions image is shown. A null list in setData leaves it
     * at its previous value.
     */
    boolean noData = true;
    
    /**
     * These are assigned in onCreateOptionsMenu, and the search callbacks toggle them. Because
     * they are static, every instance of the fragment shares them, so the menu must be built
     * before any search callback runs.
     */
    static MenuItem item_reload;
    static MenuItem item_available;
    static MenuItem item_in_progress;
    static MenuItem search_button;

    /**
     * Receives messages from the service through the Messenger put into the intent by
     * callServiceReload. Only PROGRESS_FINISHED is matched, and every other code is ignored.
     */
    private Handler handler = new Handler() {
        ProgressDialog progDialogue;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CacheRecordService.PROGRESS_FINISHED:
                    if (progDialogue != null && progDialogue.isShowing()) {
                        
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Listens for progress updates broadcast while cache records are retrieved.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both arguments are checked before the extras are read. A broadcast with no extras
            // changes nothing.
            if (context != null && intent != null) {
                Bundle b = intent.getExtras();
                if (b != null){
                    // The service drives the dialog through "status": 0 creates and shows it, 1
                    // updates title, max and position, and 2 dismisses it; 1 and 2 need a dialog
                    // this fragment made. Other values are ignored.
                    int status = b.getInt("status");
                    int count = b.getInt("count");
                    int position = b.getInt("current_position");
                    int progress_description_code = b.getInt("PROGRESS_BAR_DESC_CODE");
                    // Resolved before the activity check. getProgressDescString returns null when
                    // the fragment is detached.
                    String progress_description = getProgressDescString(progress_description_code);
                    
                    // The dialog needs an activity context, so broadcasts that arrive while the
                    // fragment is detached are dropped.
                    Context actContext = getActivity();
                    if (actContext != null) {
                        if (status == 0) {
                            // The dialog field is reused, so the same dialog opened by
                            // showProgressDialogue is the one updated and later dismissed here.
                            if (progDialogue == null) {
                                progDialogue = new ProgressDialog(actContext);
                            }
                            progDialogue.setTitle(progress_description);
                            progDialogue.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progDialogue.setProgress(position);
                            progDialogue.setMax(count);
                            progDialogue.show();
                        } else if (status == 1 && progDialogue != null) {
                            progDialogue.setMax(count);
                            progDialogue.setTitle(progress_description);
                            progDialogue.setProgress(position);
                        }
                        else if (status == 2 && progDialogue != null) {
                            progDialogue.dismiss();
                        }
                    }
                }
            }
        }
    };

      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IntentFilter filter = new IntentFilter(ACTION_PROGRESS_INDICATOR_CHANGED);
        // Registered on the application context, so progress broadcasts are received independently
        // of this activity's context; onDestroy unregisters it.
        getActivity().getApplicationContext().registerReceiver(progressReceiver, filter);
        
        // Starts empty, so pressing the search button before typing submits an empty search term.
        query_search_text = "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver lives on the application context, which outlives this fragment, so it has
        // to be removed here to stop callbacks into a destroyed fragment.
        getActivity().getApplicationContext().unregisterReceiver(progressReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.studio_list_fragment_layout, null);
        refresh_instructions = (ImageView)view.findViewById(R.id.refresh_instructions);
        
        // getDisplayLanguage names the language in the default locale's own language, so only an
        // English locale matches "English". For example, a French locale yields "français" and
        // gets the _fr image, as does every other language.
        String language = Locale.getDefault().getDisplayLanguage();
        if (language != null){
            if (language.equals("English")){
                refresh_instructions.setBackgroundResource(R.drawable.mi_studio_refresh);
            }
            else{
                refresh_instructions.setBackgroundResource(R.drawable.mi_studio_refresh_fr);
            }
            
        }
        
        record_list = (ListView) view.findViewById(R.id.record_list);
        
        in_progress_selected_indicator = (ImageView) view.findViewById(R.id.in_progress_selected_indicator);
        avail_selected_indicator = (ImageView) view.findViewById(R.id.avail_selected_indicator);
        // Both indicators start hidden. onActivityCreated calls setIndicator once the saved status
        // is known.
        avail_selected_indicator.setVisibility(View.INVISIBLE);
        in_progress_selected_indicator.setVisibility(View.INVISIBLE);
        setListenters();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The file and the key share the name "status_pref". With nothing saved the default is 1,
        // so the first launch selects the filter whose indicator is avail_selected_indicator.
        mPrefs = getActivity().getSharedPreferences("status_pref", Context.MODE_PRIVATE);
        if (mPrefs != null) {
            status = mPrefs.getInt("status_pref", 1);
            setIndicator();
        } 
        // Without this call onCreateOptionsMenu is never called, and the static menu item fields
        // stay unset.
        setHasOptionsMenu(true);
        m_adapter = new CacheRecordsAdapter(getActivity());
        record_list.setAdapter(m_adapter);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    private void setIndicator() {
        // Each case shows exactly one indicator. Any status other than 0 or 1 leaves both as they
        // were.
        switch (status) {
        
            case 0:
                avail_selected_indicator.setVisibility(View.INVISIBLE);
                in_progress_selected_indicator.setVisibility(View.VISIBLE);
                break;
                
            case 1:
                avail_selected_indicator.setVisibility(View.VISIBLE);
                in_progress_selected_indicator.setVisibility(View.INVISIBLE);
                break;            
        }
    }

    private void reload() {
        // Discards the current loader and builds a new RecordsLoader, which reads the current
        // status.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is added in code before the studio menu is inflated, so it is placed
        // ahead of the inflated items.
        MenuItem item = menu.add("Search");
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While the search view is open, the other actions are hidden and the search
                // button is shown so the typed text can be submitted.
                search_button.setVisible(true);
                item_reload.setVisible(false);
                item_available.setVisible(false);
                item_in_progress.setVisible(false); 
                return true;
            }
 
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing reverses the expand step and brings the menu back to its normal set
                // of actions.
                item_reload.setVisible(true);
                item_available.setVisible(true);
                item_in_progress.setVisible(true);
                search_button.setVisible(false);
                return true;
            }
        });

        Drawable searchDrawable = getActivity().getResources().getDrawable(android.R.drawable.ic_menu_search);
        item.setIcon(searchDrawable);
        item.setVisible(true);
        // The collapse flag makes the item expand into the SearchView and collapse again, and
        // collapsing calls MySearchView.onActionViewCollapsed.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Built on the action bar's themed context so the view matches the action bar style.
        m_search_view = new MySearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
        m_search_view.setOnQueryTextListener(this);
        item.setActionView(m_search_view);

        inflater.inflate(R.menu.studio, menu);
        item_reload = menu.findItem(R.id.menu_reload);
        
        item_available = menu.findItem(R.id.menu_available);
        item_in_progress = menu.findItem(R.id.menu_in_progress);
        search_button = menu.findItem(R.id.menu_search_button);
        
        // Hidden until the search item expands.
        search_button.setVisible(false);

        menu.findItem(R.id.menu_available).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.findItem(R.id.menu_in_progress).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case except default counts as handled.
        boolean handled = true;
        
        switch (item.getItemId()) {
        
            case R.id.menu_search_button:
                // Submits whatever text onQueryTextChange last stored.
                callServiceReload(query_search_text);
                break;
                
            case R.id.menu_reload:
                // An empty search term asks the service for all records with the current status.
                callServiceReload("");
                break;
                
            case R.id.menu_in_progress:
                // The new status is stored on Mi.Current and in the field. The loader is then
                // restarted so a new RecordsLoader is built with it.
                Mi.Current.set_cache_rec_status(0);
                status = 0;
                getLoaderManager().restartLoader(0, null, this);
                setIndicator();
                break;
                
            case R.id.menu_available:
                Mi.Current.set_cache_rec_status(1);
                status = 1;
                item.setChecked(true);
                setIndicator();
                getLoaderManager().restartLoader(0, null, this);
                break;
                
            default:
        
            // Items this fragment does not recognise are passed to the superclass to decide.
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private void callServiceReload(String searchString) {
        Bundle b = new Bundle();
        // nextInt(10000) gives an id from 0 to 9999. It is handed to the service through a static
        // setter before the service is started.
        int randomProcessID = new Random().nextInt(10000);
        
        // The dialog is shown before the service starts, so the first broadcast with status 0 or 1
        // updates this same dialog.
        showProgressDialogue();
        Intent retrieve_cache_records = new Intent(getActivity(), CacheRecordService.class);
        CacheRecordService.setProcessID(randomProcessID);
        
        // The Messenger wraps this fragment's handler so the service can post messages back to it.
        retrieve_cache_records.putExtra("messenger", new Messenger(handler));
        retrieve_cache_records.putExtras(b);
        retrieve_cache_records.putExtra("com.bramerix.android.mi.extra.SEARCH_TERM", searchString);
        // The status is sent so the service fetches records for the filter currently selected.
        retrieve_cache_records.putExtra("com.bramerix.android.mi.extra.STATUS_PARAMETER", status);
        getActivity().startService(retrieve_cache_records);
    }


    private void showProgressDialogue() {
        // Reuses the dialog across reloads so that the receiver and this method always work on the
        // same object.
        if (progDialogue == null) {
            progDialogue = new ProgressDialog(getActivity());
        }

        progDialogue.setTitle("Initiating Record Retrieval...");
        progDialogue.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDialogue.setProgress(0);
        // A max of 100 with progress 0 is shown until the first broadcast from the service sets
        // the real count.
        progDialogue.setMax(100);
        progDialogue.show();
    }

    private boolean isMyServiceRunning() {
        // Looks through every running service and compares class names against a fixed fully
        // qualified name, returning true on the first match.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.bramerix.android.app.mi.service.CacheRecordService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showDownloadProgress() {
    }

    @Override
    public boolean onQueryTextChange(String search_text) {
        // Any text change hides the other actions. Returning false lets the SearchView do its
        // default handling.
        item_reload.setVisible(false);
        item_available.setVisible(false);
        item_in_progress.setVisible(false);
        // Saves the text so the separate search button can submit it later.
        query_search_text = search_text;
        return false;
    }

    // Loader methods
    @Override
    public Loader<List<CacheRecord>> onCreateLoader(int id, Bundle args) {
        // Ids 0 and 1 build the same kind of loader from the current status. Any other id returns
        // null.
        StudioActivity.RecordsLoader loader = null;
        if (id == 0) {
            String search_args = null;
            if (args != null) {
                search_args = args.getString(SEARCH_STRING);
            }
            loader = new StudioActivity.RecordsLoader(getActivity(), status, search_args);
        } else if (id == 1) {
            String search_args = null;
            if (args != null) {
                // obtain text to search for
                search_args = args.getString(SEARCH_STRING);
            }

            loader = new StudioActivity.RecordsLoader(getActivity(), status, search_args);
        }

        return loader;

    }

    @Override
    public void onLoadFinished(Loader<List<CacheRecord>> listLoader, List<CacheRecord> cache_records) {
       
           // Each finished load replaces the whole list. An empty list makes the refresh
           // instructions appear.
           m_adapter.setData(cache_records);
        if (isResumed()) {
        }
    }

    @Override
    public void onLoaderReset(Loader<List<CacheRecord>> listLoader) {
        // setData(null) empties the list but keeps noData as it was.
        m_adapter.setData(null);
    }

    private Drawable retrievePhoto(String photoURL, String inspectionID, CacheRecord currentItem) {
        Drawable photo;
        String photoName = CdemoUtility.retrieveConcatinatedPhotoNameFromURL(photoURL);
        // The small copy of the photo is looked up by adding "sm_" in front of the name taken from
        // the URL, under the inspection id.
        File photoFile = CdemoUtility.retrievePhotoFile("sm_" + photoName, inspectionID, getActivity(), 2);
        if (photoFile != null) {
            Bitmap filePhoto = CdemoUtility.retrieveBitmap(photoFile);
            // The decoded bitmap is stored on the record as well as shown.
            currentItem.setFrontPhoto(filePhoto);
            photo = new BitmapDrawable(getResources(), filePhoto);
        } else {
            // Used when no local file is found.
            photo = getActivity().getResources().getDrawable(R.drawable.no_photo);
        }

        return photo;
    }

    /**
     * Opens StudioActivityDetails for the tapped record.
     */
    private void setListenters() {
        record_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent studioActivityIntent = new Intent(getActivity(), StudioActivityDetails.class);
                // Returns the adapter's CacheRecord at the tapped position.
                CacheRecord record_selected = (CacheRecord) record_list.getItemAtPosition(position);
                Bundle b = new Bundle();
                // The record goes as a Parcelable under CACHE_RECORD_SELECTED, which the details
                // screen reads.
                b.putParcelable(CACHE_RECORD_SELECTED, record_selected);
                studioActivityIntent.putExtras(b);
                startActivity(studioActivityIntent);
            }
        });

    }

    /**
     * Returns the largest whole unit of time since createdDate. Integer division truncates each
     * count. For example, 90,000,000 ms gives 1 day, so "1d". 5,400,000 ms gives 0 days and 1
     * hour, so "1h". Anything under a minute, or a date in the future, gives "".
     */
    private String daysCounter(long createdDate) {
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        long difference = currentTime - createdDate;

        // 24*60*60*1000 is 86,400,000, which fits in an int, so the divisor does not overflow
        // before the long division.
        long diffDays = difference / (24 * 60 * 60 * 1000);
        long diffHours = difference / (60 * 60 * 1000);
        long diffMinutes = difference / (60 * 1000);

        return diffDays > 0 ? String.valueOf(diffDays) + "d" : diffHours > 0 ? String.valueOf(diffHours) + "h" : diffMinutes > 0 ? String.valueOf(diffMinutes) + "m" : "";
    }

    public class CacheRecordsAdapter extends ArrayAdapter<CacheRecord> implements BitmapUtil.OnFetchCompleteListener {
        private final LayoutInflater m_inflator;
        /**
         * Holds the photo view of whichever row getView bound most recently. onFetchComplete draws
         * onto that view.
         */
        ImageView imageview_frontphoto = null;
        List<CacheRecord> data;

        public CacheRecordsAdapter(Context context) {
            super(context, R.layout.fragment_studio_list);
            m_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<CacheRecord> data) {
            // Clearing first makes each load replace the list rather than add to it.
            m_adapter.clear();
            if (data != null) {
                // add the cache records to the list adapter
                if (data.size() > 0){
                    noData = false;
                    for (CacheRecord cacheRec : data) {
                        m_adapter.add(cacheRec);
                    }   
                }
                else{
                    noData = true;
                }
            }
                // Runs for null data too, and in that case the visibility follows the previous
                // noData value.
                if (noData){
                    refresh_instructions.setVisibility(View.VISIBLE);
                }
                else{
                    refresh_instructions.setVisibility(View.GONE);
                }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every view in it is rebound on each call.
            View view = convertView;

            if (view == null) {
                view = m_inflator.inflate(R.layout.fragment_studio_list, parent, false);
            }

            TextView textView_title = (TextView) view.findViewById(R.id.textView_title);
            TextView textView_by = (TextView) view.findViewById(R.id.textView_by);
            TextView textView_vin = (TextView) view.findViewById(R.id.textView_vin);
            TextView textView_stock_no = (TextView) view.findViewById(R.id.textView_stock_no);
            TextView textView_loc = (TextView) view.findViewById(R.id.textView_loc);
            TextView textView_type = (TextView) view.findViewById(R.id.textView_type);
            TextView textView_num_days = (TextView) view.findViewById(R.id.textView_num_days);
            imageview_frontphoto = (ImageView) view.findViewById(R.id.imageview_frontphoto);
            textView_vin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            CacheRecord item = getItem(position);

            String title = item.title;
            String created_by = item.createBy;
            String vin = item.vin;
            String location = item.dealerName;
            String stock_no = item.stockNumber;
            String type = item.inspectionType;
            String createDate = item.createDate;
            // createDate must be a decimal string of milliseconds, or Long.valueOf throws
            // NumberFormatException.
            String time_between = daysCounter(Long.valueOf(createDate));

            // The photo is read from disk and decoded on every bind, each time a row is shown.
            if (item.getFrontPhotoName() != null) {
                Drawable recordPhoto = retrievePhoto(item.getFrontPhotoName(), item.getInspectionId(), item);
                if (recordPhoto != null) {
                    imageview_frontphoto.setImageDrawable(recordPhoto);
                }
            } else {
                imageview_frontphoto.setImageDrawable(getResources().getDrawable(R.drawable.no_photo));
            }
            // Labels come from resources and are joined directly to the values with no separator.
            String created_by_lbl = getActivity().getResources().getString(R.string.lbl_by);
            String lbl_VIN = getActivity().getResources().getString(R.string.lbl_VIN);
            String lbl_Stock_No = getActivity().getResources().getString(R.string.lbl_Stock_No);
            String lbl_Loc = getActivity().getResources().getString(R.string.lbl_Loc);
            String lbl_type = getActivity().getResources().getString(R.string.lbl_type);

            textView_title.setText(title);
            textView_by.setText(created_by_lbl + "" + created_by);
            textView_vin.setText(lbl_VIN + "" + vin);
            textView_stock_no.setText(lbl_Stock_No + "" + stock_no);
            textView_loc.setText(lbl_Loc + "" + location);
            textView_type.setText(lbl_type + "" + type);
            textView_num_days.setText(String.valueOf(time_between));
            return view;
        }

        @Override
        public void onFetchComplete(Object cookie, Bitmap result) {
            // Wraps the fetched bitmap with the activity's resources and places it in the last
            // bound row's photo view.
            BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), result);
            imageview_frontphoto.setImageDrawable(drawable);
        }
    }

    public static class MySearchView extends SearchView {

        public MySearchView(Context context) {
            super(context);
            // The hint is set once, from resources, when the view is created.
            setQueryHint(context.getString(R.string.hint_search_records));
        }

        // Clears the search text when the action view collapses
        @Override
        public void onActionViewCollapsed() {

            // Passing false clears the text without submitting it, so collapsing never starts a
            // reload.
            setQuery("", false);
        }

    }


    @Override
    public boolean onClose() {
        // Brings the normal actions back and hides the search button. Returning false lets the
        // SearchView run its default close handling.
        item_reload.setVisible(true);
        item_available.setVisible(true);
        item_in_progress.setVisible(true);
        search_button.setVisible(false);
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
         // Submitting runs the same service reload as the search button, using the submitted text.
         // Returning false keeps the SearchView's default submit behaviour.
         callServiceReload(query);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Persist the selected status (available / in progress)
        SharedPreferences.Editor ed = mPrefs.edit();
        // commit writes synchronously. mPrefs is set in onActivityCreated, so this needs that
        // method to have run first.
        ed.putInt("status_pref", status);
        ed.commit();
    }

    /**
     * Code 2 maps to the downloading-images text. Every other code, including 1, maps to the
     * downloading-data text. Returns null when the fragment is detached.
     */
    private String getProgressDescString(int progressCode) {
        String description = null;
        if (getActivity()!= null){
            switch (progressCode) {
                case 1:
                    description = getActivity().getString(R.string.progress_bar_downloading_data);
                    break;
                case 2:
                    description = getActivity().getString(R.string.progress_bar_downloading_images);
                    break;
                default:
                    description = getActivity().getString(R.string.progress_bar_downloading_data);
                    break;
            }
        }
        return description;
    }
    
    private void deleteCachePhotoFiles(){
        // <external storage>/Android/data/<package>/photos
        String packageName = getActivity().getPackageName();
        File externalPath = Environment.getExternalStorageDirectory();
        File photoDir = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/photos");
        // Works two levels deep: each entry under photos is listed as a directory and its files
        // are deleted, while the directories themselves are kept.
        if (photoDir.isDirectory()){
            String[] children = photoDir.list();
            for(int i = 0; i < children.length; i++){
                File childDir = new File(photoDir + "/" + children[i]);
                String[] photoFiles = childDir.list();
                for(int j = 0; j < photoFiles.length; j++){
                    File file = new File(childDir,photoFiles[j]);
                    file.delete();
                }  
            }
        }
    }
   
}
