/*
 * Fetches the inspection types available to the current operator and workflow category, stores
 * each one locally, and publishes the list by local broadcast. The request URL is built from
 * session values plus optional device and app details and sent as a plain GET. Gson maps the JSON
 * array into InspectionType objects. I/O and parse failures still produce a broadcast, with an
 * empty list.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class InspectionTypeService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(InspectionTypeService.class);

    public InspectionTypeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
              getInspectionTypeFromServer();

        } catch (IOException e) {
            // A network failure is reported as an empty list, and nothing is stored.
            notifyObserver(Collections.<InspectionType>emptyList());
        }
    }

    public void getInspectionTypeFromServer() throws IOException {
        String username = Mi.Current.Username();
        String server = Mi.Current.Server();
        if (server.equals(""))
            server = "auto.server.example";
        StringBuilder server_url = new StringBuilder();
        // cat_id comes from the category in the current pre-workflow data.
        server_url.append("http://" +server+	"/mobilerequest.do?method=getInspectionTypes"+
                        "&operator_id=" +username+"&cat_id="+
                Mi.Current.preWorkflowData().getCategory().cat_id);

        // Optional parameters are appended only when present: a dealer id or OS value below zero
        // means absent, and null device id, version, app name and device type are left out.
        if(Mi.Current.getDealer_id() > -1 )
            server_url.append("&party_id=" +Mi.Current.getDealer_id());

        if(AppUtil.getDeviceId(this) != null)
            server_url.append("&deviceId=" +AppUtil.getDeviceId(this));

        if(AppUtil.getVersionName(this) != null)
            server_url.append("&miapp_version=" +AppUtil.getVersionName(this));

        if(AppUtil.getAppName(this) != null)
            server_url.append("&miapp_name=" +AppUtil.getAppName(this));

        if(AppUtil.getDeviceType() != null)
            server_url.append("&device_type=" +AppUtil.getDeviceType());

        if(AppUtil.getOS(this) > -1)
            server_url.append("&miapp_os=" + AppUtil.getOS(this));

        // Device language option
        String language = Locale.getDefault().getDisplayLanguage();
        if(language != null){
            if(language.equals("English")) {
                server_url.append("&device_lang=EN");
            }else if(language.equals("fran\u00e7ais")){
                server_url.append("&device_lang=FR");
            }
        }

        HttpUriRequest request = new HttpGet(server_url.toString());
        HttpClient client = new DefaultHttpClient();
        HttpResponse httpresponse = client.execute(request);
        HttpEntity entity = httpresponse.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();
            try {
                // Only fields marked with @Expose are mapped from the response.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json = readInputStream(instream);
                Type collectionType = new TypeToken<ArrayList<InspectionType>>() {
                }.getType();
                ArrayList<InspectionType> inspection_types = gson.fromJson(json, collectionType);
                // An empty or "null" body makes Gson return null, which is handled as an empty
                // list.
                addInspectionTypes(inspection_types != null ? inspection_types : Collections.<InspectionType>emptyList());
                instream.close();

            } catch (JsonSyntaxException jse) {
                // Unparseable response: report an empty list
                LogUtil.LOGE(TAG, jse.getLocalizedMessage() + ":" +
                        jse.getCause());
                addInspectionTypes(Collections.<InspectionType>emptyList());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores each type and then broadcasts the whole list, even when it is empty.
     */
    private void addInspectionTypes(List<InspectionType> inspection_types) {
        for (InspectionType inspection_type : inspection_types)
            Database.create(inspection_type);
        notifyObserver(inspection_types);
    }

    private void notifyObserver(List<InspectionType> inspection_types) {
        // Sent through LocalBroadcastManager, so only receivers in this app's process get it; the
        // types travel as a Parcelable array under INSPECTION_TYPE_ARRAY.
        Intent intent = new Intent("com.bramerix.android.mi.ACTION_NEW_INSPECTION_TYPE");
        Bundle bundle = new Bundle();

        InspectionType[] inspectionTypeArray = inspection_types.toArray(new InspectionType[inspection_types.size()]);

        bundle.putParcelableArray("INSPECTION_TYPE_ARRAY", inspectionTypeArray);

        intent.putExtras(bundle);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopSelf();

    }

}
