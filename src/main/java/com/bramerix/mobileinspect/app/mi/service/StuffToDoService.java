/*
 * Downloads the current user's data feeds from the inspection server, optionally filtered by a
 * search term, and replaces the stored Datafeed rows with them. onHandleIntent passes the term, or
 * null when it is empty, to getDatafeedFromServer. That method builds the GET URL, parses the JSON
 * array and rewrites the table. It then broadcasts ACTION_NEW_DATAFEED locally so in-process
 * listeners can reload; no result goes back to the caller.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A class that handles incoming intents and contains a utility method
 * that connects to the remote server and executes the GET requests.
 */
public class StuffToDoService extends BaseIntentService
{
	private static final String TAG = LogUtil.makeLogTag(StuffToDoService.class);

    public static final String EXTRA_SEARCH_TERM = "com.bramerix.android.mi.extra.SEARCH_TERM";
    
	public StuffToDoService() 
	{
		super(TAG);
	}

	public StuffToDoService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// An IOException from the request ends the work silently with no broadcast, since the
		// broadcast only follows a response that has an entity.
		try{
			String search_term = intent.getStringExtra(EXTRA_SEARCH_TERM);
			// Null and empty terms are both sent as null, so the request then carries no
			// searchTerm parameter.
			if(TextUtils.isEmpty(search_term))
				getDatafeedFromServer(null);
			else
				getDatafeedFromServer(search_term);
		}
		catch(IOException e)
		{
			
		}
	}
	

	
    /**
     * Method that handles sending the HTTP Requests and handling the response.
     */
    public void getDatafeedFromServer(String search_term) throws IOException
    {
    	String username = Mi.Current.Username();	    	
    	String server_name = Mi.Current.Server();
    	// An empty server name falls back to the production host.
    	if(server_name.equals(""))
    	{
    		server_name = "auto.inspect.example";
    	}
    	
    	String server_url = "http://" + server_name + "/mobilerequest.do?method=getDataFeeds&operator_id=" + username;
    	if(search_term != null)
    	{
    		server_url += "&searchTerm=" + URLEncoder.encode(search_term, "UTF-8");
    	}
    	// getDisplayLanguage gives the language name in the default locale's own language, so
    	// English and French devices match these names; any other language adds no device_lang
    	// parameter.
    	String language = Locale.getDefault().getDisplayLanguage();
    	if (language != null){
    		if(language.equals("English")){		    		
    			server_url +=  "&device_lang=EN" ;
    		}else if(language.equals("fran\u00e7ais")){		    		
    			server_url +=  "&device_lang=FR" ;
    		}
    	}
        new URL(server_url);
        HttpUriRequest request = new HttpGet(server_url);
        	
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        HttpEntity httpEntity = response.getEntity();
        
        
        // Everything below, including the broadcast in finally, runs only when the response has an
        // entity.
        if (httpEntity != null) 
        {
	        InputStream instream = httpEntity.getContent();
        	
	    	try 
			{
	        	new Gson();
	        	
	        	String json = readInputStream(instream);
	        	
	        	
	        	new TypeToken<List<Datafeed>>(){}.getType();
	                        	
	
	    		// The reply is parsed as a JSON array before the old rows are deleted, so a reply
	    		// that is not an array throws JSONException and leaves the stored feeds in place.
	    		JSONArray finalResult = new JSONArray(new JSONTokener(json));
	        	Database.deleteAll( Datafeed.class );
	    		
	    		// A field is copied only when its key is present and not JSON null, since isNull
	    		// is true for missing keys too. A wrong type, such as text in catId, throws
	    		// JSONException and stops the loop, keeping only the rows created so far.
	    		for(int i=0; i<finalResult.length(); i++){
		    		
	    			Datafeed newFeed = new Datafeed();
	    			
	    			JSONObject tempJsonObj = (JSONObject) finalResult.get(i);
	    				
	    			if(!tempJsonObj.isNull("comment_to_inspector")){
	    				newFeed.comment = tempJsonObj.getString("comment_to_inspector");
	    			}
	    			
	    			if(!tempJsonObj.isNull("model")){
	    				newFeed.model = tempJsonObj.getString("model");
	    			}
	    			
	    			if(!tempJsonObj.isNull("make")){
	    				newFeed.make = tempJsonObj.getString("make");
	    			}	
	    			
	    			if(!tempJsonObj.isNull("party_id")){
	    				newFeed.dealer_id = tempJsonObj.getInt("party_id");
	    			}
	    			
	    			if(!tempJsonObj.isNull("stockNumber")){
	    				newFeed.stockNumber = tempJsonObj.getString("stockNumber");
	    			}	
	    			
	    			if(!tempJsonObj.isNull("vin")){
	    				newFeed.vin = tempJsonObj.getString("vin");
	    			}
	    			
	    			if(!tempJsonObj.isNull("year")){
	    				newFeed.year = tempJsonObj.getString("year");
	    			}
	    			
	    			if(!tempJsonObj.isNull("status")){
	    				newFeed.status = tempJsonObj.getString("status");
	    			}
					
	    			if(!tempJsonObj.isNull("createdDtLong")){
	    				newFeed.createdDt = tempJsonObj.getString("createdDtLong");
	    			}
	    			
	    			if(!tempJsonObj.isNull("catId")){
	    				newFeed.catId = tempJsonObj.getInt("catId");
	    			}
	    			
	    			if(!tempJsonObj.isNull("catName")){
	    				newFeed.catName = tempJsonObj.getString("catName");
	    			}
	    			
	    			if(!tempJsonObj.isNull("typeName")){
	    				newFeed.typeName = tempJsonObj.getString("typeName");
	    			}
	    			
	    			if(!tempJsonObj.isNull("typeId")){
	    				newFeed.typeId = tempJsonObj.getInt("typeId");
	    			}
	    			
	    			if(!tempJsonObj.isNull("id")){
	    				newFeed.datafeedId = tempJsonObj.getInt("id");;
	    			}
	    			
	    			// Rows are tagged with the user from Mi.Current, not the account name used by
	    			// addDataFeeds.
	    			newFeed.createdBy = Mi.Current.Username();
	    			
     				Database.create(newFeed);
	    		}


	    		try {
	    			Object json_resp = new JSONTokener(json).nextValue();
	    			JSONObject respObject = (JSONObject)json_resp;
	    			
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	    		
			}catch (JsonSyntaxException e) {
				LogUtil.LOGE(TAG, e.getLocalizedMessage() + ":" + e.getCause());
				
				//Just add blank result
				addDataFeeds(Collections.<Datafeed>emptyList(), search_term);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.toString();
			}
			finally
			{
				// Listeners are notified whatever the outcome, including after a parse failure.
				notifyObserver();
			}
        }
    }
    
    /**
     * Creates each row tagged with the account user name. With a search term a broadcast follows
     * every row; without one none is sent here, and a null list adds nothing.
     */
    private void addDataFeeds(List<Datafeed> datafeeds, String search_term)
    {
    	if( datafeeds != null)
    	{
    		for(Datafeed datafeed :  datafeeds)
    		{
            	datafeed.createdBy = AccountUtil.getUserName(this);
            	Database.create(datafeed);
            	//Notify observers that there is a new datafeed
            	if(search_term != null)
            	{
            		notifyObserver();
            	}
            }
    	}
    }
    
    /**
     * A local broadcast reaches only receivers registered in this app process.
     */
    private void notifyObserver()
    {
		Intent intent = new Intent("com.bramerix.android.mi.ACTION_NEW_DATAFEED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
