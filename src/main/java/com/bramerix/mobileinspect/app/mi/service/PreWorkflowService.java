/*
 * onHandleIntent calls getPreWorkflowFromServer. That method builds a GET URL from Mi.Current and
 * the shared PreWorkflowData, checks the answer with the inherited throwIfErrors, and parses the
 * JSON with Gson. It then writes the returned inspection id back into that same PreWorkflowData
 * and broadcasts the workflow inside this process. The inspection type must already be set on
 * PreWorkflowData before the service starts; the category is optional.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflow;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Loads the pre-workflow (its screens) of the chosen inspection type and category, keeps its
 * inspection id in Mi.Current.preWorkflowData() and sends ACTION_PRE_WORKFLOW with the workflow,
 * its first screen and that screen's identifier.
 */
public class PreWorkflowService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(PreWorkflowService.class);

    public PreWorkflowService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            getPreWorkflowFromServer();
        } catch (Exception e) {
            // Any failure, from the network or from the JSON, is only logged, so no broadcast is
            // sent and listeners hear nothing.
            LogUtil.LOGE(TAG, e.toString());
        }
    }

    public void getPreWorkflowFromServer() throws IOException {
        PreWorkflowData pwfData = Mi.Current.preWorkflowData();
        // Only the user name is URL-encoded. For user "a b" and type 3 the query begins
        // operator_id=a+b&inspection_type_id=3.
        StringBuilder server_url = new StringBuilder("http://" + Mi.Current.Server()
                + "/mobilerequest.do?method=getPreWorkflow&operator_id="
                + URLEncoder.encode(Mi.Current.Username(), "UTF-8")
                + "&inspection_type_id=" + pwfData.getInspectionType().typeId);
        if (pwfData.getCategory() != null)
            server_url.append("&cat_id=" + pwfData.getCategory().cat_id);
        // getDisplayLanguage names the language in the default locale's own language, so English
        // and French devices match these two strings. Any other language sends no device_lang at
        // all.
        String language = Locale.getDefault().getDisplayLanguage();
        if (language.equals("English")) {
            server_url.append("&device_lang=EN");
        } else if (language.equals("fran\u00e7ais")) {
            server_url.append("&device_lang=FR");
        }

        URL url = new URL(server_url.toString());
        LogUtil.LOGD(TAG, "Fetching from: " + url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            throwIfErrors(urlConnection);
            String json = readInputStream(urlConnection.getInputStream());
            PreWorkflow pwf = new Gson().fromJson(json, PreWorkflow.class);
            // Written before the broadcast, so a receiver that reads Mi.Current.preWorkflowData()
            // already sees the new inspection id.
            pwfData.setInspectionId(pwf.inspectionId);
            notifyObserver(pwf, pwf.firstScreen());
        } finally {
            // Runs even when throwIfErrors or the parsing throws.
            urlConnection.disconnect();
        }
    }

    private void notifyObserver(PreWorkflow pwf, PreWorkflowScreen first) {
        Intent intent = new Intent("com.bramerix.android.mi.ACTION_PRE_WORKFLOW");
        Bundle extras = new Bundle();
        extras.putString("INSPECTION_ACTIVITY.SCREEN_ID", first.screenIdentifier.identifier);
        extras.putSerializable("INSPECTION_ACTIVITY.CURRENT_SCREEN", first);
        extras.putSerializable("PRE_WORKFLOW_EXTRA", pwf);
        intent.putExtras(extras);
        // LocalBroadcastManager delivers only to receivers registered with it in this process. The
        // workflow and its screen travel as Serializable extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
