/*
 * Lets the user choose an inspection type for a new inspection, which may be a clone of an
 * existing record. onCreate looks up the record named by KEY_RECORD_ID; when one is found it marks
 * the activity as cloned and stores the record's category in Mi.Current.preWorkflowData().
 * fill_data starts InspectionTypeService and adds InspectionTypeFragment. InspectionTypeLoader
 * receives the types through ACTION_NEW_INSPECTION_TYPE broadcasts, which are kept in the static
 * m_inspection_types. Choosing a type stores it and starts PreWorkflowService. The
 * ACTION_PRE_WORKFLOW broadcast is handled only between onResume and onPause, and it opens either
 * NewInspectionActivity or DynamicInspectionActivity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflow;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspect.app.mi.service.InspectionTypeService;
import com.bramerix.mobileinspect.app.mi.service.PreWorkflowService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.util.Arrays;
import java.util.List;

public class InspectionTypeActivity extends BaseActivity
        implements InspectionTypeFragment.OnInspectionTypeSelectedListener {

    private static final String TAG = LogUtil.makeLogTag(CategoryActivity.class);

    public static final String ACTION_CATEGORIES_FILLED = "com.bramerix.android.mi.ACTION_CATEGORIES_FILLED";
    public static final String ACTION_NEW_INSPECTION_TYPE = "com.bramerix.android.mi.ACTION_NEW_INSPECTION_TYPE";
    /**
     * Handled by PreWorkflowReceiver, and only while the activity is resumed.
     */
    public static final String ACTION_PRE_WORKFLOW = "com.bramerix.android.mi.ACTION_PRE_WORKFLOW";

    public static final String PRE_WORKFLOW_EXTRA = "PRE_WORKFLOW_EXTRA";
    public static final String CALLED_FROM_CLONE = "CALLED_FROM_CLONE";
    public static final String CLONED_RECORD = "cloned_record";
    public static final String IS_CLONED = "is_cloned";

    // key of the InspectionType array sent with ACTION_NEW_INSPECTION_TYPE
    public static final String INSPECTION_TYPE_ARRAY = "INSPECTION_TYPE_ARRAY";
    /**
     * PreWorkflowReceiver compares this value with three screen ids to pick the next activity.
     */
    public static final String SCREEN_ID = "INSPECTION_ACTIVITY.SCREEN_ID";
    public static final String CURRENT_SCREEN = "INSPECTION_ACTIVITY.CURRENT_SCREEN";

    /**
     * Static, so the receiver and the loader share it without holding the activity. The receiver
     * writes it on each broadcast, loadInBackground returns it and onReset clears it.
     */
    static List<InspectionType> m_inspection_types = null;

    private BroadcastReceiver categoryReceiver;
    private BroadcastReceiver preWorkflowReceiver = new PreWorkflowReceiver();

    /**
     * Becomes true only when KEY_RECORD_ID matches a stored Record. It then makes the continue
     * menu and PreWorkflowReceiver carry the clone along.
     */
    boolean cloned = false;
    Record clone_vehicle = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // check if this new inspection is a result of cloning a vehicle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, and 0 passes the > -1 test, so a lookup
            // for id 0 still runs. Only a record that is actually found sets cloned.
            int clone_vehicle_id = extras.getInt("KEY_RECORD_ID");
            if (clone_vehicle_id > -1) {
                clone_vehicle = Database.find(Record.class, clone_vehicle_id);
            }
            if (clone_vehicle != null) {
                cloned = true;
                // find the category for this vehicle
                Category clone_category = findDatabaseCategory(clone_vehicle.getCatId());
                Mi.Current.preWorkflowData().setCategory(clone_category);
            }
        }

        fill_data();
    }

    /**
     * Returns the first Category whose id matches, or null when the query finds none.
     */
    private Category findDatabaseCategory(int category_id) {
        List<Category> catList = Database.findBy(Category.class, "id", category_id);
        if (catList.size() > 0) {
            return catList.get(0);
        }
        return null;
    }

    /**
     * The receiver registers itself in its constructor and unregisters after its first
     * ACTION_CATEGORIES_FILLED broadcast, so each call handles one refill.
     */
    private void registerCategoryReceiver(){
        new CategoryIntentReceiver(this);
    }

    /**
     * The fragment is added only when the content slot is empty. Calling this again, for example
     * from CategoryIntentReceiver or after recreation, restarts the service but does not stack a
     * second fragment.
     */
    private void fill_data() {
        Database.getHelper().reset(InspectionType.class);

        Intent get_inspection_type = new Intent(this, InspectionTypeService.class);
        startService(get_inspection_type);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        if (fragment == null) {
            InspectionTypeFragment list = new InspectionTypeFragment();
            // Add the fragment as the activity's content
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    /**
     * Starts CategoryService with CALLED_FROM_CLONE set to true.
     */
    private void populate_categories() {
        Intent update_categories_intent = new Intent(this, CategoryService.class);
        Bundle extras = new Bundle();
        extras.putBoolean(CALLED_FROM_CLONE, true);
        update_categories_intent.putExtras(extras);
        startService(update_categories_intent);
    }

    @Override
    public void onInspectionTypeSelected(InspectionType inspection_type) {
        // The selection is stored in the shared pre-workflow data before PreWorkflowService
        // starts. The result is handled by PreWorkflowReceiver when it arrives as
        // ACTION_PRE_WORKFLOW.
        Mi.Current.preWorkflowData().setInspectionType(inspection_type);

        //spawn service to arrange PreWorkflow check
        Intent preWorkflowService = new Intent(InspectionTypeActivity.this, PreWorkflowService.class);
        startService(preWorkflowService);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Continue starts PreWorkflowService only for clones; the item counts as handled
            // whether or not it is a clone.
            case R.id.menu_continue:

                // check if this vehicle was cloned
                if (cloned) {
                    // spawn service to get the Pre-Workflow for this Inspection-Type and Category.
                    Intent preWorkflowService = new Intent(this, PreWorkflowService.class);
                    startService(preWorkflowService);

                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means a broadcast sent while the activity
        // is paused is dropped, so navigation starts only from a visible activity.
        IntentFilter filter = new IntentFilter(ACTION_PRE_WORKFLOW);
        LocalBroadcastManager.getInstance(this).registerReceiver(preWorkflowReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(preWorkflowReceiver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class CategoryIntentReceiver extends BroadcastReceiver {

        CategoryIntentReceiver(Activity activity){
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_CATEGORIES_FILLED);

            LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            fill_data();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    /**
     * Reads the screen id, the current screen and the PreWorkflow, and serializes the PreWorkflow
     * through CdemoUtility. The screen id must be present, because equals is called on it.
     * "PushToVinStock" and "PushToStageList" open NewInspectionActivity. "PushToDynamicScreen"
     * first writes the dynamic fields and then opens DynamicInspectionActivity. Any other id
     * starts nothing.
     */
    public class PreWorkflowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String screenId = extras.getString(SCREEN_ID);
            PreWorkflowScreen currentScreen = (PreWorkflowScreen) extras.getSerializable(CURRENT_SCREEN);
            PreWorkflow pwf = (PreWorkflow) extras.getSerializable(PRE_WORKFLOW_EXTRA);
            CdemoUtility.serializeObject(pwf);
            if (screenId.equals("PushToVinStock") || screenId.equals("PushToStageList")) {
                Intent nextScreenIntent = new Intent(InspectionTypeActivity.this, NewInspectionActivity.class);
                // Clone extras are attached only when cloned, so the next screen can tell a cloned
                // inspection from a new one by IS_CLONED.
                if (cloned) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(IS_CLONED, true);
                    bundle.putParcelable(CLONED_RECORD, clone_vehicle);
                    nextScreenIntent.putExtras(bundle);
                }
                startActivity(nextScreenIntent);
            } else if (screenId.equals("PushToDynamicScreen")) {
                CdemoUtility.WriteDynamicFields(pwf);
                Intent dynamicScreenIntent = new Intent(InspectionTypeActivity.this, DynamicInspectionActivity.class);
                Bundle dynamic_extras = new Bundle();
                if (cloned) {
                    dynamic_extras.putBoolean(IS_CLONED, true);
                    dynamic_extras.putParcelable(CLONED_RECORD, clone_vehicle);
                }
                // Passes the PreWorkflow and the current screen to the dynamic screen, with a
                // fixed SCREEN_ID string.
                dynamic_extras.putSerializable(PRE_WORKFLOW_EXTRA, pwf);
                dynamic_extras.putString(SCREEN_ID, "fdas");
                dynamic_extras.putSerializable(CURRENT_SCREEN, currentScreen);
                dynamicScreenIntent.putExtras(dynamic_extras);
                startActivity(dynamicScreenIntent);
            }

        }
    }
    /**
     * Registers with the loader's context as soon as it is constructed, so it is live from
     * onStartLoading until onReset unregisters it. Each broadcast with extras replaces the shared
     * list with a fixed-size view of the received array. onContentChanged then starts a reload if
     * the loader is started, or sets a flag that onStartLoading checks.
     */
    public static class InspectionTypeUpdateIntentReceiver extends BroadcastReceiver {

        final InspectionTypeLoader m_loader;

        InspectionTypeUpdateIntentReceiver(InspectionTypeLoader loader){
            m_loader = loader;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEW_INSPECTION_TYPE);

            LocalBroadcastManager.getInstance(m_loader.getContext()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                InspectionType[] inspectionTypeArray =
                        (InspectionType[])bundle.getParcelableArray(INSPECTION_TYPE_ARRAY);
                m_inspection_types = Arrays.asList(inspectionTypeArray);
                m_loader.onContentChanged();
            }
        }
    }


    /**
     * Does no fetching itself: loadInBackground only returns whatever the receiver last stored, so
     * the list comes from the broadcasts.
     */
    public static class InspectionTypeLoader extends AsyncTaskLoader<List<InspectionType>> {

        InspectionTypeUpdateIntentReceiver m_inspection_type_observer;

        public InspectionTypeLoader(Context context){
            super(context);
        }

        @Override
        public List<InspectionType> loadInBackground(){
            return m_inspection_types;
        }

        /**
         * Stores the list in the shared field. The loader's callbacks receive it only when the
         * loader is started and the list is not null. onReleaseResources has an empty body, so the
         * release calls here have no effect.
         */
        @Override
        public void deliverResult(List<InspectionType> inspection_types){
            if(isReset() && inspection_types != null){
                onReleaseResources(inspection_types);
            }

            List<InspectionType> old_data = inspection_types;
            m_inspection_types = inspection_types;

            if(isStarted() && inspection_types != null){
                super.deliverResult(inspection_types);
            }

            if(old_data != null){
                onReleaseResources(old_data);
            }
        }

        /**
         * The observer is created once per loader lifetime. A cached list is delivered at once. A
         * load is forced when content changed or no list exists yet. On a first start with a null
         * list, the forced load returns null, nothing is delivered, and results appear only after
         * the receiver's broadcast triggers onContentChanged.
         */
        @Override
        protected void onStartLoading(){
            if(m_inspection_type_observer == null){
                m_inspection_type_observer = new InspectionTypeUpdateIntentReceiver(this);
            }

            if(m_inspection_types != null){
                deliverResult(m_inspection_types);
            }

            if(takeContentChanged() || m_inspection_types == null){
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading(){
            cancelLoad();
        }

        @Override
        public void onCanceled(List<InspectionType> inspection_types){

            super.onCanceled(inspection_types);

            onReleaseResources(inspection_types);
        }

        /**
         * Clears the shared list and unregisters the observer, then nulls it, so the next
         * onStartLoading registers a new one.
         */
        @Override
        protected void onReset(){

            super.onReset();

            onStopLoading();

            if(m_inspection_types != null){
                onReleaseResources(m_inspection_types);
                m_inspection_types = null;
            }

            if(m_inspection_type_observer != null){
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(m_inspection_type_observer);
                m_inspection_type_observer = null;
            }
        }



        protected void onReleaseResources(List<InspectionType> inspection_types){

        }
    }
}
