/*
 * Hosts StuffToDoFragment and defines the loader for the current user's datafeeds. DatafeedLoader
 * queries DatafeedDao in the background and caches the last list. On start it creates a
 * DatafeedUpdateIntentReceiver, and each local ACTION_NEW_DATAFEED broadcast marks the loader's
 * content as changed. onReset cancels loading, drops the cache and unregisters the receiver.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.database.dao.DatafeedDao;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;

import java.util.List;

public class StuffToDoActivity extends BaseActivity {

	/**
	 * Must be sent through LocalBroadcastManager, because the receiver is registered only there.
	 */
	public static final String ACTION_NEW_DATAFEED = "com.bramerix.android.mi.ACTION_NEW_DATAFEED";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		FragmentManager fm = getSupportFragmentManager();
		// After recreation, the fragment manager has already restored the fragment, so a second
		// one is added only when the content view is empty.
		if (fm.findFragmentById(android.R.id.content) == null) {
			StuffToDoFragment list = new StuffToDoFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}
	public static class DatafeedUpdateIntentReceiver extends BroadcastReceiver {

		final DatafeedLoader m_loader;

		/**
		 * Registers itself in the constructor using the loader's context, so creating one is
		 * enough; the loader unregisters it in onReset.
		 */
		DatafeedUpdateIntentReceiver(DatafeedLoader loader) {
			super();
			m_loader = loader;
			IntentFilter filter = new IntentFilter(ACTION_NEW_DATAFEED);
			LocalBroadcastManager.getInstance(m_loader.getContext())
					.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// onContentChanged forces a load if the loader is started, otherwise it records the
			// change for takeContentChanged in onStartLoading.
			m_loader.onContentChanged();
		}
	}

	public static class DatafeedLoader extends
			AsyncTaskLoader<List<Datafeed>> {
		List<Datafeed> m_datafeed;
		DatafeedUpdateIntentReceiver m_datafeed_observer;

		public DatafeedLoader(Context context) {
			super(context);
		}

		@Override
		public List<Datafeed> loadInBackground() {
			// Runs off the UI thread; returns the datafeeds stored for the account's user name.
			return DatafeedDao.findByUsername(AccountUtil
					.getUserName(getContext()));
		}

		@Override
		public void deliverResult(
				List<Datafeed> datafeeds) {
			if (isReset()) {
				if (datafeeds != null) {
					onReleaseResources(datafeeds);
				}
			}

			List<Datafeed> old_data = datafeeds;
			m_datafeed = datafeeds;

			// Results reach the callbacks only while started; otherwise they are only cached for
			// the next onStartLoading.
			if (isStarted()) {
				super.deliverResult(datafeeds);
			}

			if (old_data != null) {
				onReleaseResources(old_data);
			}
		}

		@Override
		protected void onStartLoading() {
			// Cached data is delivered at once; a reload still follows if the content changed or
			// nothing is cached.
			if (m_datafeed != null) {
				deliverResult(m_datafeed);
			}

			// The observer is created once and kept until onReset clears it.
			if (m_datafeed_observer == null) {
				m_datafeed_observer = new DatafeedUpdateIntentReceiver(
						this);
			}

			if (takeContentChanged() || m_datafeed == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		public void onCanceled(
				List<Datafeed> datafeeds) {
			super.onCanceled(datafeeds);
			
			onReleaseResources(datafeeds);
		}

		@Override
		protected void onReset() {
			super.onReset();

			onStopLoading();

			if (m_datafeed != null) {
				onReleaseResources(m_datafeed);
				m_datafeed = null;
			}

			if (m_datafeed_observer != null) {
				LocalBroadcastManager
						.getInstance(getContext())
						.unregisterReceiver(m_datafeed_observer);
				m_datafeed_observer = null;
			}
		}

		/**
		 * Hook for freeing data tied to a list; it does nothing for these plain lists.
		 */
		protected void onReleaseResources(
				List<Datafeed> datafeeds) {
		}
	}

		

}
