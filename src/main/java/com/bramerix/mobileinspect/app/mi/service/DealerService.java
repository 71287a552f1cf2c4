/*
 * Fetches the store list for the current operator with a GET request, optionally filtered by a
 * search term, and replaces that user's locally stored dealers with the result. onHandleIntent
 * passes the term to getDealersFromServer, or null when the term is empty. getDealersFromServer
 * parses the JSON reply with Gson and hands the list to addDealers. Observers learn of changes
 * through a local ACTION_NEW_DEALER broadcast. An IOException is caught silently, so a failed
 * request sends no broadcast.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.DealerDao;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads dealers from the server. It either loads all dealers or a list
 * filtered by a search term specified in the intent.
 */
public class DealerService extends BaseIntentService
{
    private static final String TAG = LogUtil.makeLogTag(DealerService.class);

    public static final String EXTRA_SEARCH_TERM = "com.bramerix.android.mi.extra.SEARCH_TERM";
    

    public DealerService()
    {
        super(TAG);
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			String searchTerm = intent.getStringExtra(EXTRA_SEARCH_TERM);
			// Both a null and an empty term mean no filter, so the request lists all stores.
			if (TextUtils.isEmpty(searchTerm))
			{
				getDealersFromServer(null);
			}
			else
			{
				getDealersFromServer(searchTerm);
			}
		}
		catch (IOException e)
		{
		}
	}

    public void getDealersFromServer(String searchTerm) throws IOException
    {
    	String username = Mi.Current.Username();
		String server = Mi.Current.Server();
		if (server.equals(""))
		{
			server = "app-server.example";
		}

		String serverUrl = "http://" + server + "/mobilerequest.do?method=getStoreList&operator_id=" + username;

		if (searchTerm != null)
		{
			// The term is URL-encoded as UTF-8, so a term of A&B is sent as searchTerm=A%26B.
			serverUrl += "&searchTerm=" + URLEncoder.encode(searchTerm, "UTF-8");
		}

		// fails with MalformedURLException on an invalid address
		new URL(serverUrl);
		HttpUriRequest request = new HttpGet(serverUrl);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		HttpEntity responseEntity = response.getEntity();

		// A reply with no entity leaves the stored dealers untouched and sends no broadcast.
		if (responseEntity != null)
		{
			InputStream instream = responseEntity.getContent();

			try
			{
				Gson gson = new Gson();
				String json = readInputStream(instream);

				Type collectionType = new TypeToken<List<Dealer>>()
				{
				}.getType();

				List<Dealer> dealers = gson.fromJson(json, collectionType);
				addDealers(dealers, searchTerm);

			}
			catch (JsonSyntaxException e)
			{
				// Malformed JSON still clears this user's dealers, because an empty list is stored
				// in their place, and the finally block still broadcasts.
				LogUtil.LOGE(TAG, e.getLocalizedMessage() + ":" + e.getCause());
				addDealers(Collections.<Dealer> emptyList(), searchTerm);
			}
			finally
			{
				notifyObserver();
			}
		}
    }

	private void addDealers(List<Dealer> dealers, String searchTerm)
	{
		// Existing dealers for this user are deleted first, even when Gson returns a null list,
		// for example for an empty body, so the user is left with no dealers.
		DealerDao.deleteByUsername(AccountUtil.getUserName(this));
		if (dealers != null)
			{
				// while searching, observers are notified after each stored dealer
				for (Dealer dealer : dealers)
				{
					// Each dealer is tagged with the account user name, so deleteByUsername can
					// remove it on the next load.
					dealer.username = AccountUtil.getUserName(this);
					Database.create(dealer);
					if (searchTerm != null)
					{
						notifyObserver();
					}
				}
			}
	}

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app process.
     */
    private void notifyObserver()
    {
        Intent intent = new Intent("com.bramerix.android.mi.ACTION_NEW_DEALER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
