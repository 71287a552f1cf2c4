package com.bramerix.mobileinspect.app.mi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.dao.CacheRecordDao;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspector.R;

import java.util.List;

/**
 * Hosts StudioFragment. It is added only when no fragment occupies the content view, so a restored
 * fragment is kept after recreation.
 */
public class StudioActivity extends BaseActivity {

	/**
	 * Sent through LocalBroadcastManager; each RecordsLoader's receiver turns it into a content
	 * change.
	 */
	public static final String ACTION_NEW_CACHE_RECORD = "com.bramerix.android.mi.ACTION_NEW_CACHE_RECORD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SimpleTracker.getTracker().setContext(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			StudioFragment list = new StudioFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}

		overridePendingTransition(R.anim.animation_enter,
				R.anim.animation_leave);
	}

	protected void onReleaseResources(List<CacheRecord> cache_records) {
		// For a simple List, there is nothing to do. For something like a Cursor, we
		// would close it here.
	}

	@Override
	protected void onStart() {
		super.onStart();
		SimpleTracker.getTracker().trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SimpleTracker.getTracker().trackActivityStop(this);
	}

	/**
	 * A custom Loader that loads the cache records.
	 */
	public static class RecordsLoader extends
			AsyncTaskLoader<List<CacheRecord>> {
		/**
		 * Passed unchanged to both DAO queries as a status filter.
		 */
		private int cache_record_status;
		private String search_criteria = null;

		/**
		 * Construct a new Loader for the given context and search criteria.
		 * 
		 * @param search_criteria the string to search for (to check if their titles contain
		 * the search criteria or not). It can be null to show all records of 
		 * Current user only.
		 */
		public RecordsLoader(Context context, int status, String search_criteria) {
			super(context);

			cache_record_status = status;
			this.search_criteria = search_criteria;
		}

		/**
		 * This is where the bulk of our work is done. This function is called in a
		 * background thread and should generate a new set of data to be published by
		 * the loader.
		 */
		@Override
		public List<CacheRecord> loadInBackground() {
			// Retrieve the current user's cache records, or those matching the search criteria.
			String currentUser = Mi.Current.Username().toString();
			List<CacheRecord> search_cache_records;
			// A null criteria lists only the current user's records. A search string goes to
			// searchCacheRecords, which is not given the user name.
			if (search_criteria == null) {
				search_cache_records = CacheRecordDao.findAllCacheRecordsByUser(currentUser, cache_record_status);
			} else {
				search_cache_records = CacheRecordDao.searchCacheRecords(search_criteria, cache_record_status);
			}

			return search_cache_records;
		}

		private List<CacheRecord> addPhotosToRecordsList(List<CacheRecord> search_cache_records) {
			return search_cache_records;
		}

		/**
		 * Called when there is new data to deliver to the client. The super class will
		 * take care of delivering it; the implementation here just adds a little more
		 * logic.
		 */
		@Override
		public void deliverResult(List<CacheRecord> cache_records) {
			if (isReset()) {
			}
			// A null result is neither delivered nor cached, so the previous list stays in
			// m_cache_records.
			if (cache_records != null) {
				m_cache_records = cache_records;

				if (isStarted()) {
					// If the Loader is currently started, we can immediately
					// deliver its results.
					super.deliverResult(cache_records);
				}
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			// A cached list is redelivered at once, before any reload starts.
			if (m_cache_records != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(m_cache_records);
			}

			// Start watching for new cache records.
			if (m_cache_records_observer == null) {
				// Created only once per loader, because the constructor registers it as a
				// receiver.
				m_cache_records_observer = new CacheRecordsUpdateIntentReceiver(this);
			}

			// Reloads only when a broadcast flagged a change or nothing has been loaded yet.
			if (takeContentChanged() || m_cache_records == null) {
				// If the data has changed since the last time it was loaded
				// or is not currently available, start a load.
				forceLoad();
			}
		}
		
		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible
			cancelLoad();
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public void onCanceled(List<CacheRecord> cache_records) {
			super.onCanceled(cache_records);
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// Drop the loaded cache records.
			if (m_cache_records != null) {
				m_cache_records = null; 
			}
		}

		/**
		 * The last non-null list delivered; it is cleared on reset.
		 */
		List<CacheRecord> m_cache_records;
		CacheRecordsUpdateIntentReceiver m_cache_records_observer;
	}

	/**
	 * Helper class to look for new cache records
	 * so that the loader can be updated.
	 */
	public static class CacheRecordsUpdateIntentReceiver extends BroadcastReceiver {
		final RecordsLoader m_loader;
		
		CacheRecordsUpdateIntentReceiver(RecordsLoader loader) {
			m_loader = loader;
			
			// Set up the filters for new CacheRecord notifications.
			IntentFilter filter = new IntentFilter(ACTION_NEW_CACHE_RECORD);
			
			// Registration happens in the constructor, so every instance starts listening right
			// away.
			LocalBroadcastManager.getInstance(m_loader.getContext()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Tell the loader about the change.
			m_loader.onContentChanged();
		}
	}

}
