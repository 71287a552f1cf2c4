/*
 * Shows the signed-in account's dealers in a DealerFragment, and once one is picked, records it in
 * Mi.Current and opens CategoryActivity. DealerLoader fetches the dealers off the UI thread from
 * DealerDao by the account's user name and caches the list. Its DealerUpdateIntentReceiver reloads
 * the list whenever a local ACTION_NEW_DEALER broadcast arrives. The receiver is registered the
 * first time the loader starts and unregistered when the loader is reset.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.dao.DealerDao;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;

import java.util.List;

/**
 * DealerActivity manages the Dealer Fragment used to list
 * all the dealers associated to this login user account.
 * 
 */
public class DealerActivity extends BaseActivity implements DealerFragment.OnDealerSelectedListener
{
    /**
     * Local broadcast action. Sending it through LocalBroadcastManager makes a registered
     * DealerLoader reload, at once if it is started or on its next start otherwise.
     */
    public static final String ACTION_NEW_DEALER = "com.bramerix.android.mi.ACTION_NEW_DEALER";

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.makeLogTag(DealerActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back button setting
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Does activity contain fragment? If not, add list fragment.
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier DealerFragment, so a new one
        // is added only when the content container is empty.
        if (fm.findFragmentById(android.R.id.content) == null) {
            DealerFragment list = new DealerFragment();
            
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;
        switch (item.getItemId()) {
        	case android.R.id.home:
        		Bundle bundle = getIntent().getExtras();
                // Only the presence of the FromHomeFragment key matters, not its value. When it is
                // present, Up goes to HomeActivity through NavUtils.navigateUpTo, which also
                // finishes this activity.
                if (bundle != null && bundle.containsKey("FromHomeFragment")) {
                    Intent upIntent = new Intent(this, HomeActivity.class);
                    NavUtils.navigateUpTo(this, upIntent);
                    result = true;
                    break;
                }
                // otherwise falls through to the default handling
        		
        	default:
        	    result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDealerSelected(Dealer dealer)
    {
        // The chosen dealer is stored in the shared Mi.Current state before CategoryActivity
        // starts.
        Mi.Current.Dealer(dealer);
        
        Intent select_category = new Intent(this, CategoryActivity.class);
        startActivity(select_category);
    }
    
    public static class DealerUpdateIntentReceiver extends BroadcastReceiver
    {
        final DealerLoader m_loader;
        /**
         * Registers itself with the loader's context as soon as it is built. DealerLoader.onReset
         * unregisters it.
         */
        DealerUpdateIntentReceiver(DealerLoader loader)
        {
            m_loader = loader;
            
            IntentFilter filter = new IntentFilter(ACTION_NEW_DEALER);
            LocalBroadcastManager.getInstance(m_loader.getContext())
                                 .registerReceiver(this, filter);
        }
        
        @Override
        public void onReceive(Context contex, Intent intent)
        {
            // Tell the loader about the change.
            m_loader.onContentChanged();
        }
    }
    
    public static class DealerLoader extends AsyncTaskLoader<List<Dealer>>
    {
        List<Dealer>               m_dealers;
        DealerUpdateIntentReceiver m_dealer_observer;

        public DealerLoader(Context context)
        {
            super(context);
        }

        @Override
        public List<Dealer> loadInBackground()
        {
            return DealerDao.findByUsername(AccountUtil.getUserName(getContext()));
        }

        /* Runs on the UI thread */
        @Override
        public void deliverResult(List<Dealer> dealers)
        {
            // A result arriving after reset is passed to onReleaseResources. The list is then
            // cached in m_dealers and sent to the client only while the loader is started.
            if (isReset())
            {
                if (dealers != null)
                    onReleaseResources(dealers);
            }
            List<Dealer> old_data = dealers;
            m_dealers = dealers;

            if (isStarted())
            {
                super.deliverResult(dealers);
            }

            if (old_data != null)
                onReleaseResources(old_data);
        }

        @Override
        protected void onStartLoading()
        {
            // Cached dealers are delivered at once. A fresh load runs when nothing is cached or
            // when a broadcast flagged the content as changed while the loader was stopped.
            if (m_dealers != null)
                deliverResult(m_dealers);

            if (m_dealer_observer == null)
                m_dealer_observer = new DealerUpdateIntentReceiver(this);

            if (takeContentChanged() || m_dealers == null)
                forceLoad();
        }

        @Override
        protected void onStopLoading()
        {
            cancelLoad();
        }

        @Override
        public void onCanceled(List<Dealer> dealers)
        {
            super.onCanceled(dealers);
            onReleaseResources(dealers);
        }

        @Override
        protected void onReset()
        {
            super.onReset();
            // Cancels any running load, drops the cache and unregisters the receiver, so the next
            // start reloads the list and registers a new receiver.
            onStopLoading();
            if (m_dealers != null)
            {
                onReleaseResources(m_dealers);
                m_dealers = null;
            }

            if (m_dealer_observer != null)
            {
                LocalBroadcastManager.getInstance(getContext())
                                     .unregisterReceiver(m_dealer_observer);
                m_dealer_observer = null;
            }
        }

        protected void onReleaseResources(List<Dealer> dealers)
        {
            // does nothing in our application
        }
    } // DealerLoader
} // DealerActivity
