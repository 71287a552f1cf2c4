/*
 * Downloads records matching a search term and status for the current user, stores them in place
 * of the earlier records of that status, then fetches their front photos. onHandleIntent reads the
 * term, status and a Messenger, and getCacheRecordsFromServer builds the query, parses the JSON
 * list with Gson and passes it to addCacheRecords. Progress goes out through notifyObserver, whose
 * first argument is 0 at start, 1 while running and 2 when finished or failed. Photo download is
 * left to BitmapFetchUtil, whose completion callback sends the last finished broadcast.
 * currentProcessID is static and shared with BitmapFetchUtil through setProcessID.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PhotoPlaceHolder;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.CacheRecordDao;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.BitmapFetchUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheRecordService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(CacheRecordService.class);
    private String inspectionID;
    Messenger messenger;
    public static final String MESSENGER = "messenger";
    public static final int PROGRESS_START_SENT = 2;
    public static final int PROGRESS_FINISHED = 3;
    public static final String PROGRESS_BAR_DESC_CODE = "PROGRESS_BAR_DESC_CODE";
    /**
     * Static, so the id set by setProcessID is shared by every instance rather than tied to one
     * intent.
     */
    static int currentProcessID;
    /**
     * Set from Mi.Current at the start of each fetch and stamped onto every stored record.
     */
    private String userName = null;
    int photoBatchCount = 0;
    int lastArrayPlaceHolder = 0;
    /**
     * Holds the last photo batch queued by addCacheRecords, with its size in photoArraySize.
     */
    ArrayList<PhotoPlaceHolder> photosData = null;
    int photoArraySize = 0;
    int batchSizeCounter = 0;
    Message studio_msg;
    public static final String EXTRA_SEARCH_TERM = "com.bramerix.android.mi.extra.SEARCH_TERM";
    public static final String EXTRA_STATUS_PARAMETER = "com.bramerix.android.mi.extra.STATUS_PARAMETER";
    public static final String EXTRA_PROCESS_ID = "com.bramerix.android.mi.extra.PROCESS_ID";

    public CacheRecordService() {
        super(TAG);
    }

    public CacheRecordService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            // The intent must carry extras; a missing status reads as 0 through getInt.
            String search_term = intent.getExtras().getString(EXTRA_SEARCH_TERM);
            int statusparameter = intent.getExtras().getInt(EXTRA_STATUS_PARAMETER);
            this.messenger = (Messenger) intent.getExtras().get(MESSENGER);
            this.studio_msg = Message.obtain();
            getCacheRecordsFromServer(search_term, statusparameter);
        } catch (IOException e) {
            LogUtil.LOGE(TAG, e.toString());
            // An I/O failure still sends a finished broadcast with count 0, so listeners stop
            // waiting although nothing was stored.
            notifyObserver(2, 0, 0, 1);
        }
    }

    /**
     * Setting the id in both places keeps record fetching and photo fetching on the same process
     * id.
     */
    public static void setProcessID(int passed_processID) {
        currentProcessID = passed_processID;
        BitmapFetchUtil.setProcessID(passed_processID);
    }

    public void getCacheRecordsFromServer(String search_term, int status) throws IOException {
        String username = Mi.Current.Username();
        userName = username;
        String server_name = Mi.Current.Server();
        // Always asks for page 1 with page_size 100; no further pages are requested.
        String server_url = "http://" + server_name + "//mobilerequest.do?method=getMiStuff&operator_id=" + username + "&searchTerm=" + URLEncoder.encode(search_term, "UTF-8") + "&page=1&page_size=100&statusId="+status;
        // getDisplayLanguage names the language in the default locale, e.g. English or français;
        // any other language sends no device_lang.
        String language = Locale.getDefault().getDisplayLanguage();
        if(language != null){
            if(language.equals("English")){
                server_url += "&device_lang=EN";
            }
            else if (language.equals("fran\u00e7ais")){
                server_url += "&device_lang=FR";
            }
        }
        URL url = new URL(server_url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", AppUtil.getUserAgent(this));
        urlConnection.setRequestProperty("Content-Type","application/json" );
        // With doOutput set HttpURLConnection sends a POST, and the body stays empty since nothing
        // is written before the flush.
        urlConnection.setDoOutput(true);
        LogUtil.LOGD(TAG, "Fetching from: "+url);
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.flush();
        urlConnection.connect();
        // An IOException from here leaves this method and reaches onHandleIntent, which sends the
        // finished broadcast.
        throwIfErrors(urlConnection);
        try {
            Gson gson = new Gson();
            String json = readInputStream(urlConnection.getInputStream());
            Type collectionType = new TypeToken<List<CacheRecord>>(){}.getType();
            List<CacheRecord> cache_records = gson.fromJson(json, collectionType);
            // Gson returns null for an empty body; the empty list passed instead still clears the
            // stored records of this status.
            addCacheRecords(cache_records != null ? cache_records : new ArrayList<CacheRecord>(), status);
        }catch(JsonSyntaxException e){
            LogUtil.LOGE(TAG,e.getLocalizedMessage()+":"+e.getCause());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces every stored record of the given status and sends a start, one progress per record,
     * then either a photo-phase start or finished. E.g. three records, one with a front photo:
     * (0,3,0,1), (1,3,1,1), (1,3,2,1), (1,3,3,1), then (1,1,0,2) and the photo fetch.
     */
    private void addCacheRecords(List<CacheRecord> cache_records, int status) {
        CacheRecordDao.deleteSelectedStatusRecords(status);
        ArrayList<PhotoPlaceHolder> photoArray = new ArrayList<PhotoPlaceHolder>();
        notifyObserver(0, cache_records.size(), 0, 1);
        int position = 0;
        int currentProcessID = this.currentProcessID;
        for(CacheRecord rec:cache_records){
            rec.setStatus(status);
            rec.setUserName(userName);
            position++;
            // Create comes first so the record has a stored row before the update below.
            Database.create(rec);
            notifyObserver(1, cache_records.size(), position, 1);
            // Only records with a front photo name are queued for download, keyed by inspection id
            // and photo name.
            if (rec.getFrontPhotoName()!=null) {
                rec.setFrontPhotoName(rec.getFrontPhotoName());
                Database.update(rec);
                PhotoPlaceHolder photoObj = new PhotoPlaceHolder();
                photoObj.setInspectionID(rec.getInspectionId());
                photoObj.setPhotoName(rec.getFrontPhotoName());
                photoArray.add(photoObj);
            }
        }
        // With no photos the finished broadcast goes out now; otherwise it waits for
        // BitmapFetchUtil's callback.
        if (photoArray.size()>0){
            photosData = photoArray;
            photoArraySize = photoArray.size();
            notifyObserver(1, photoArraySize, 0, 2);
            retrievePhotos(photoArray);
        }
        else {
            notifyObserver(2, cache_records.size(), 0, 1);
        }
    }

    private void retrievePhotos(ArrayList<PhotoPlaceHolder> photosData){
        BitmapFetchUtil.fetchImages(photosData, getApplicationContext(), new BitmapFetchUtil.OnCachePhotoFetchCompleteListener(){
            @Override
            public void onFetchCacheRecsComplete(Integer result) {
                // The callback ignores the result value and always reports finished with count and
                // position 100.
                notifyObserver(2, 100, 100, 1);
            }
        });
    }

    private void notifyObserver(int status, int count, int currentPosition, int progressDescription_code){
        // Each call sends a local ACTION_NEW_CACHE_RECORD so in-process screens can reload, and a
        // global progress broadcast carrying status, count, current_position and the description
        // code, 1 for records and 2 for photos.
        Intent intentReload = new Intent("com.bramerix.android.mi.ACTION_NEW_CACHE_RECORD");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentReload);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putInt("status", status);
        b.putInt("count", count);
        b.putInt("current_position", currentPosition);
        b.putInt(PROGRESS_BAR_DESC_CODE, progressDescription_code);
        intent.putExtras(b);
        intent.setAction("com.bramerix.android.mi.ACTION_PROGRESS_INDICATOR_CHANGED");
        sendBroadcast(intent);
    }

    /**
     * Posts to url with the Apache client and returns the body read as ISO-8859-1, with a newline
     * after each line; any failure while requesting or reading yields an empty string.
     */
    public String getJSONFromUrl(String url) {

        // Making HTTP request
        InputStream is = null;
        String json = "";
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
        }catch (Exception e) {
        }

        // try parse the string to a JSON object
        try {
            JSONObject jObject = new JSONObject(json);
        } catch (JSONException e) {
        }

        // return JSON String
        return json;
    }

    /**
     * Reuses the one Message obtained per intent, changing only what; a RemoteException from a
     * receiver that is gone is ignored.
     */
    private void sendProgressMessage(int msgNum) {
        studio_msg.what = msgNum;
        try {
            messenger.send(studio_msg);
        } catch (RemoteException e) {
        }
    }

}
