package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.CategoryDao;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspect.app.mi.service.InspectionTypeService;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;

import java.util.List;

/**
 * Hosts one CategoryFragment as its whole content. Picking a category that has children pushes the
 * next level onto the back stack. Picking a leaf either finishes with a result (clone flow) or
 * opens InspectionTypeActivity.
 */
public class CategoryActivity extends BaseActivity implements CategoryFragment.OnCategorySelectedListener 
{
	private static final String TAG = LogUtil.makeLogTag(CategoryActivity.class);	
	public static final String ACTION_NEW_CATEGORY = "com.bramerix.android.mi.ACTION_NEW_CATEGORY";	
	public static final String CALLED_FROM_CLONE = "called_from_clone";
    public static final String CLONE_CATEGORY_ID = "clone_category_id";
    static int clone_category_id;
    
    public static final String CLONE_PARENT_CATEGORY_ID = "clone_parent_category_id";
    static int parent_clone_category_id;
    
    public static final String CLONE_RETURNING_CATEGORY_ID = "clone_returning_category_id";
    
	/**
	 * This is static and is read by CategoryLoader.loadInBackground, so every instance shares one
	 * value. onCreate resets it so an earlier launch's flag does not carry over.
	 */
	private static boolean calledFromClone = false;
	ProgressDialog progressBar;
	
	Category m_current_category = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Reset before reading extras, because the static value outlives the previous activity
		// instance.
		calledFromClone=false;
		
		
		// when launched from the clone flow, read the clone parameters
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Missing keys give false and 0. A launch with extras but without clone keys therefore
			// behaves as a normal, non-clone launch.
			calledFromClone = extras.getBoolean(CALLED_FROM_CLONE);
            clone_category_id = extras.getInt(CLONE_CATEGORY_ID);
            parent_clone_category_id = extras.getInt(CLONE_PARENT_CATEGORY_ID);
		}
		
		Intent update_categories = new Intent(this, CategoryService.class);
		startService(update_categories);

		FragmentManager fm = getSupportFragmentManager();

		// Create the list fragment and add it as our sole content.
		if (fm.findFragmentById(android.R.id.content) == null)
		{
			CategoryFragment list = new CategoryFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}

	}

	@Override
	public void onCategorySelected(Category category) {
		
		// This must be set before the next fragment is created, since its CategoryLoader reads
		// m_current_category to pick the level to load.
		m_current_category = category;
		
		
		// check if the category row we pressed has more levels
		// An empty child list means this category is a leaf.
		boolean no_next_level = Database.findBy(Category.class, "parent_cat_id", m_current_category.cat_id).isEmpty();
		if(no_next_level)
		{
			Mi.Current.preWorkflowData().setCategory(category);
			if(calledFromClone)
			{
					
				// finish() stores the category again and returns its id as the activity result.
				this.finish();
			}
			else
			{
				
				// if not from the clone flow, then just launch the inspection type activity
				Intent get_inspection_type = new Intent(this, InspectionTypeActivity.class);
				startActivity(get_inspection_type);
			}
			
		}
		else
		{
			
			
			FragmentManager fm = getSupportFragmentManager();
	
			// replace the current list with the next category level
			if (fm.findFragmentById(android.R.id.content) != null) 
			{
				CategoryFragment sub_category_fragment = new CategoryFragment();
				FragmentTransaction transaction = fm.beginTransaction();
	
				// The new fragment's loader loads the children of m_current_category. The back
				// stack entry lets Back return to the previous level's list.
				transaction.replace(android.R.id.content, sub_category_fragment);
				transaction.addToBackStack(null);
	
				// Commit the transaction
				transaction.commit();
			}
		}
		
		
	}

    /**
     * Only in the clone flow with a selection is RESULT_OK set, carrying
     * CLONE_RETURNING_CATEGORY_ID. Otherwise the result is left as the caller would get it without
     * this override.
     */
    @Override
    public void finish() {

        if(calledFromClone && m_current_category != null)
        {
            Mi.Current.preWorkflowData().setCategory(m_current_category);
            Intent get_inspection_type = new Intent(this, InspectionTypeService.class);
            startService(get_inspection_type);
            Intent data = new Intent();
            data.putExtra(CLONE_RETURNING_CATEGORY_ID, m_current_category.getId());
            setResult(RESULT_OK, data);
        }

        super.finish();
    }

    // intent receiver for new category records coming from the category service
	public static class CategoryUpdateIntentReceiver extends BroadcastReceiver
	{

		final CategoryLoader m_loader;

		/**
		 * Registers itself on construction. CategoryLoader.onReset unregisters it, so each
		 * instance must be paired with a reset.
		 */
		CategoryUpdateIntentReceiver(CategoryLoader loader)
		{
			m_loader = loader;
			// intent filter for category updates
			IntentFilter filter = new IntentFilter(ACTION_NEW_CATEGORY);
			// register intent filter on local category loader context
			LocalBroadcastManager.getInstance(m_loader.getContext()).registerReceiver(this, filter);
		}

		/**
		 * Every ACTION_NEW_CATEGORY broadcast, with or without an error extra, marks the loader's
		 * content as changed. A started loader reloads at once; a stopped one reloads on its next
		 * start.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String error = intent.getStringExtra("error");
			// TODO update loader receiver to act on an error message and data status
			// successful bool

			m_loader.onContentChanged();
		}
	}
	
	
	/**
	 * Loads the category list for the level currently shown by the owning CategoryActivity.
	 */
	public static class CategoryLoader extends AsyncTaskLoader<List<Category>>
	{
		CategoryActivity m_activity = null;

		public CategoryLoader(CategoryActivity activity)
		{
			super(activity);
			m_activity = activity;
		}

		List<Category> m_categories;

		CategoryUpdateIntentReceiver m_category_observer;

		@Override
		public List<Category> loadInBackground() 
		{
			
			// get next category level or fetch base
			List<Category> catList;
			
			// With no selection this is the first level. Otherwise it loads the children one level
			// deeper; for example, a selected category at level 1 loads level 2 entries under it.
			if(m_activity.m_current_category == null)
			{
				
				// fresh load
				if(!calledFromClone)
				{
						// Level 0 is tried first. If the user has no level 0 categories, the list
						// starts at level 1.
						catList = CategoryDao.findCategoriesByUserID(Mi.Current.Username(), 0,null);
                        if(catList.size()<1){
                            catList = CategoryDao.findCategoriesByUserID(Mi.Current.Username(), 1,null);
                        }
				}
				else
				{
					// cloning
                    //find subcategories from that category parent id
                    catList = Database.findBy(Category.class,"parent_cat_id",parent_clone_category_id);

				}
		
			}
			else
			{
			
				int next_catetory_level = m_activity.m_current_category.level + 1;
				catList = CategoryDao.findCategoriesByUserID(Mi.Current.Username(), next_catetory_level, m_activity.m_current_category);
			
			}
		
			return catList;
		
		}

		/**
		 * The result is cached in m_categories so onStartLoading can redeliver it. It is handed to
		 * the LoaderManager only while the loader is started.
		 */
		@Override
		public void deliverResult(List<Category> categories) 
		{
			if (isReset()) 
			{
				if (categories != null) 
				{
					onReleaseResources(categories);
				}
			}
			List<Category> old_data = categories;
			m_categories = categories;

			if (isStarted()) 
			{
				super.deliverResult(categories);
			}

			// At this point we can release the resources associated with
			// the old data if needed; now that the new result is delivered
			// we know that it is no longer in use.
			if (old_data != null) 
			{
				onReleaseResources(old_data);
			}

		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() 
		{
			// The receiver is created once per loader lifetime and dropped in onReset.
			if (m_category_observer == null) 
			{
				m_category_observer = new CategoryUpdateIntentReceiver(CategoryLoader.this);
			}
			if (m_categories != null) 
			{
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(m_categories);
			}
			// A reload happens when a broadcast flagged a change, or when nothing is cached yet.
			if (takeContentChanged() || m_categories == null) 
			{
				// If the data has changed since the last time it was loaded
				// or is not currently available, start a load.
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() 
		{
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public void onCanceled(List<Category> categories) 
		{
			super.onCanceled(categories);
			// At this point we can release the resources associated with the
			// categories if needed.
			onReleaseResources(categories);
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() 
		{
			// Unregistering the receiver here stops later broadcasts from reaching a loader that
			// has been reset.
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// At this point we can release the resources associated with the
			// categories if needed.
			if (m_categories != null) 
			{
				onReleaseResources(m_categories);
				m_categories = null;
			}

			// The Loader is being reset, so we should stop monitoring for
			// changes.
			if (m_category_observer != null) 
			{
				LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(m_category_observer);
				m_category_observer = null;
			}
		}

		/**
		 * A no-op hook; the category lists hold nothing that needs releasing.
		 */
		protected void onReleaseResources(List<Category> categories) {
		}

	}
}
