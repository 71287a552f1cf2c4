/*
 * Downloads one inspection record and its answers from the server for a cached record chosen in
 * the UI, stores them in the local database, and reports errors and progress back. onHandleIntent
 * takes the CacheRecord and a reply Messenger from the intent. getInspectionFromServer then parses
 * the JSON response into a Record and Answers rows and starts three follow-up jobs: a thread that
 * copies selected vehicle fields into RecordValue rows, an AsyncTask that fetches the workflow
 * structure, and a photo download for answers that name a photo. Errors go back through the
 * Messenger, and retrieval progress is sent as a broadcast intent. The error_messenger and
 * studio_msg fields are set for each intent before any reply is sent.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.dao.UserSettingDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.BitmapFetchUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InspectionService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(DealerService.class);

    /**
     * Operator name read from the current session at the start of getInspectionFromServer; it is
     * sent as operator_id and also stamped on the stored record.
     */
    String username = null;
    public InspectionService() {
		super(TAG);
    }
    
    /**
     * Bundle key under which the caller passes the Messenger that receives replies for this
     * request.
     */
    public static final String ERROR_MESSENGER = "error_messenger";
    /**
     * Bundle key of the error text in replies whose what is ERROR_SENT.
     */
    public static final String ERROR_MESSAGE = "error_message";
    public static final int ERROR_SENT = 1;
    Messenger error_messenger;


    public static final String STOP_STUDIO_REFRESH = "stop_studio_refresh";

    /**
     * Reply codes for sendProgressMessage, alongside ERROR_SENT = 1.
     */
    public static final int PROGRESS_START_SENT = 2;
    public static final int PROGRESS_FINISHED = 3;

    /**
     * One Message is obtained per intent and reused for every reply; its what and data are
     * overwritten before each send.
     */
    Message studio_msg;

	@Override
	protected void onHandleIntent(Intent intent) {
        try {
            // The intent must carry extras with a parcelable under "cache_record_selected"; only
            // IOException is caught here, so other failures propagate out of the handler.
            Bundle b = intent.getExtras();

            CacheRecord cache_rec = b.getParcelable("cache_record_selected");
            error_messenger = (Messenger) b.get(ERROR_MESSENGER);
            // A fresh Message is obtained before any reply can be sent.
            studio_msg = Message.obtain();

                getInspectionFromServer(cache_rec);

        } catch (IOException e) {
            // Any IOException from the request, such as a bad URL or a connection or read failure,
            // reaches the caller as the generic server error string.
            returnMsgToUI(getString(R.string.server_error));
        }
	}
    public static final String INSPECTION_ID = "inspection_id";

	/**
	 * Blocking fetch on the service's handler thread; it stores the record before the follow-up
	 * jobs start, so they and the answers written afterwards refer to a stored Record.
	 */
	public void getInspectionFromServer(CacheRecord cache_rec) throws IOException {

        username = Mi.Current.Username();
        AppUser appusr = AppUserDao.getSignedInUser();
        UserSettingDao.retrieveRecordInProgress(appusr.getId());
        String server_name = Mi.Current.Server();
        // An empty server setting falls back to a default host.
        if (server_name.equals(""))
            server_name = "auto.server.example";
        String server_url = "http://" + server_name + "//mobilerequest.do?method=retriveRecordAnswers" +
                "&inspection_id=" +cache_rec.getInspectionId() +"&operator_id=" +
                username +"&device_id=1" ;

        // Device language option
        String language = Locale.getDefault().getDisplayLanguage();
        // getDisplayLanguage names the language in the default locale's own language, so English
        // gives "English" and French gives "français"; any other language adds no device_lang
        // parameter.
        if(language != null){
            if(language.equals("English")) {
                server_url = server_url + "&device_lang=EN";
            }else if(language.equals("fran\u00e7ais")){
                server_url = server_url + "&device_lang=FR";
            }
        }

        URL url = new URL(server_url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", AppUtil.getUserAgent(this));
        urlConnection.setRequestProperty("Content-Type", "application/json");
        // With setDoOutput(true) and an output stream opened, HttpURLConnection sends the request
        // as a POST with an empty body, while all parameters stay in the query string.
        urlConnection.setDoOutput(true);
        LogUtil.LOGD(TAG, "Fetching from: " + url);
        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.flush();
        urlConnection.connect();
        // The base class helper checks the response before the body is read.
        throwIfErrors(urlConnection);
        try {
            InputStream input = urlConnection.getInputStream();
            String jsonString = readInputStream(input);

            JSONObject json = null;
            try {
                Gson gson = new Gson();
                JSONTokener tokener = new JSONTokener(jsonString);
                json = new JSONObject(tokener);
                json.names();
                // getString returns the nested vehicle object as JSON text for Gson, while
                // getJSONObject below gives the same object for direct field reads.
                String vehicleJson = json.getString("vehicle");

                // Presence check only: a missing "answers" key throws JSONException and goes to
                // the error branch before anything is stored.
                json.getString("answers");
                JSONObject jsonVehicle = json.getJSONObject("vehicle");

                // createDate holds epoch milliseconds as text; a non-numeric value throws
                // NumberFormatException, which this method does not catch.
                String inspectionDateMillis = jsonVehicle.getString("createDate");
                Date inspectionDate = new Date(Long.valueOf(inspectionDateMillis));

                new TypeToken<List<Answers>>() {
                }.getType();


                JSONArray jArray = json.getJSONArray("answers");
                Record rec = gson.fromJson(vehicleJson, Record.class);
                // An is_compete value of 1 sets the local status to 5, and any other value keeps
                // the status Gson mapped.
                int rec_status= jsonVehicle.getInt("is_compete");
                if(rec_status == 1)
                {
                    rec.setStatus(5); // Record already completed on the server
                }
                rec.setInspectionDate(inspectionDate);
                rec.setUserName(username);

                // The record is stored before the worker thread and the workflow fetch start,
                // because both use its ids and the thread later updates this same row.
                Database.create(rec);
                urlConnection.disconnect();

                // The thread adds record values and updates rec while the answer loop below runs
                // on this thread.
                Runnable r = new SetRecordValuesThread(rec,jsonVehicle);
                new Thread(r).start();

                // The workflow fetch runs asynchronously, and its result is neither awaited nor
                // reported here.
                fetchWorkflow(server_name,String.valueOf(rec.getStructureId()),rec.getInspectionId(),this);

                ArrayList<Answers> answerArray = new ArrayList<>();
                for(int i=0;i<jArray.length();i++)
                {
                    String answerString = jArray.getJSONObject(i).toString();
                    // Booleans are rewritten as digits before Gson maps them, e.g. {"done":true}
                    // becomes {"done":1}; JSONObject.toString writes no space after a colon, so
                    // these patterns match every boolean value.
                    String trueAsOne = answerString.replaceAll(":true", ":1");
                    String booleansAsDigits = trueAsOne.replaceAll(":false", ":0");
                    Answers answer = gson.fromJson(booleansAsDigits, Answers.class);
                    // Answers are linked to the record by inspection id, not by object reference.
                    answer.setInspectionId(rec.getInspectionId());
                    Database.create(answer);

                    // Only answers that name a photo are queued for image download.
                    if(answer.getPhotoName() != null) {
                        answerArray.add(answer);
                    }
                }
                // The broadcast status is 0 when photos were queued and 2 when none were, and
                // count is the number of photos queued.
                if(answerArray.size()>0) {
                    retrievePhotosForAnswers(answerArray);
                    notifyObserver(0, answerArray.size(), 0);
                }
                else {
                    notifyObserver(2,answerArray.size(),0);
                }

            } catch (JSONException je) {
                try {
                    // If the body parsed but a field was missing, the server's own "message" is
                    // shown. If the body was not valid JSON, json is still null and the generic
                    // error is used. If "message" is also missing, nothing reaches the UI.
                    String error_message = json != null ? json.getString("message") : getString(R.string.server_error);


                    returnMsgToUI(error_message);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                je.printStackTrace();
            }
        } catch (JsonSyntaxException jse) {
            LogUtil.LOGE(TAG, jse.getLocalizedMessage() + ":" +
                    jse.getCause());
        }
        urlConnection.disconnect();

	}


    /**
     * Hands the photo-bearing answers to BitmapFetchUtil; the completion callback is empty, so the
     * service neither waits for the download nor reports its result.
     */
    private void retrievePhotosForAnswers(ArrayList answers){
        BitmapFetchUtil.fetchRecordAnswerImages(answers,this,new BitmapFetchUtil.OnFetchCompleteListener(){

            @Override
            public void onFetchComplete(Void result) {

            }
        });
    }

    private void returnMsgToUI(String error_message) {
         sendMessage(error_message);
    }

    /**
     * Sends only a what code on the shared message and keeps any data set earlier; a
     * RemoteException is ignored.
     */
    private void sendProgressMessage(int msgNum){
        studio_msg.what = msgNum;
        try {
            error_messenger.send(studio_msg);
        } catch (RemoteException remote_e) {
        }
    }

    private void sendMessage(String error_message){

        Bundle errorBundle = new Bundle();
        errorBundle.putString(ERROR_MESSAGE, error_message);
        // The message's data is replaced and what is set to ERROR_SENT; if sending fails with
        // RemoteException, the error is dropped.
        studio_msg.setData(errorBundle);
        studio_msg.what = ERROR_SENT;

        try {
            error_messenger.send(studio_msg);
        } catch (RemoteException remote_e) {
        }
    }

    /**
     * Copies selected vehicle fields from the server JSON into RecordValue children of the record,
     * then saves the record. The map's keys are JSON field names taken from string resources, and
     * its values are field ids that must parse as integers.
     */
    public class SetRecordValuesThread implements Runnable{
        Record rec;
        JSONObject  vehicleJsonObj;

        public SetRecordValuesThread(Record rec,JSONObject vehicleJsonObj){
            this.rec = rec;
            this.vehicleJsonObj = vehicleJsonObj;
        }


        @Override
        public void run() {
            HashMap hm = new HashMap();
            hm.put(getResources().getString(R.string.record_field_vin), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_VIN);
            hm.put(getResources().getString(R.string.record_field_stockNumber), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_STOCK_NUMBER);
            hm.put(getResources().getString(R.string.record_field_year), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_YEAR);
            hm.put(getResources().getString(R.string.record_field_make), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_MAKE);
            hm.put(getResources().getString(R.string.record_field_model), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_MODEL);
            hm.put(getResources().getString(R.string.record_field_engine), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_ENGINE);
            hm.put(getResources().getString(R.string.record_field_transmission), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_TRANSMISSION);
            hm.put(getResources().getString(R.string.record_field_driveTrain), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_DRIVETRAIN);
            hm.put(getResources().getString(R.string.record_field_extColour), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_EXT_COLOR);
            hm.put(getResources().getString(R.string.record_field_intColour), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_INT_COLOR);
            hm.put(getResources().getString(R.string.record_field_cdemoBodyId), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_BODY_ID);
            hm.put(getResources().getString(R.string.record_field_cdemoBodyName), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_BODY);
            hm.put(getResources().getString(R.string.record_field_chromeStyleName), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_CHROME_STYLE_NAME);
            hm.put(getResources().getString(R.string.record_field_chromeStyleId), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_CHROMESTYLE_ID);
            hm.put(getResources().getString(R.string.record_field_trimLevel), VehicleMajorOptionService.VEHICLE_RECORD_FIELD_TRIM);

            // Starts from an empty foreign collection on Record's recordValues field; if creating
            // it fails, the collection stays null.
            ForeignCollection recordValuesCollection = null;
            try {
                recordValuesCollection = Database.getHelper().getDao(Record.class)
                        .getEmptyForeignCollection("recordValues");
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            Set set = hm.entrySet();
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                Map.Entry me = (Map.Entry) iterator.next();
                // Fields missing from the vehicle JSON get no RecordValue, and the HashMap visits
                // the fields in no defined order.
                if (vehicleJsonObj.has(me.getKey().toString())) {
                    try {
                        // If a field id does not parse or JSON cannot read the value as a string,
                        // only that field is skipped and the rest are still processed.
                        RecordValue recVal = RecordDao.createRecordValue(Integer.valueOf(me.getValue().toString()), rec ,vehicleJsonObj.getString(me.getKey().toString()));
                        recordValuesCollection.add(recVal);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The values are attached and the record is updated once, after every field has been
            // handled.
            rec.setRecordValues(recordValuesCollection);
            Database.update(rec);
        }
    }


    /**
     * Downloads the workflow structure for structureID on an AsyncTask and passes the raw body to
     * CdemoUtility.createPlist along with the inspection id. execute passes the arguments in the
     * order server, structure id, context, inspection id, and doInBackground unpacks them by index
     * in that order.
     */
    public void fetchWorkflow(String server_name,String structureID,String inspectionID,Context context){
        new AsyncTask<Object,Void,Void>(){
            @Override

            protected Void doInBackground(Object... params) {

                String server_name=(String) params[0];
                String structureID=(String) params[1];
                Context context = (Context) params[2];
                String inspectionID=(String) params[3];
                URL url = null;

                // Uses the same host as the record request; for structure id 7 the URL ends with
                // workflow_id=7.
                String server_url = "http://" + server_name + "//mobilerequest.do?method=retriveWorkflowById&workflow_id=" + structureID;

                try {
                    url = new URL(server_url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", AppUtil.getUserAgent(context));
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(true);
                    LogUtil.LOGD(TAG, "Fetching from: " + url);
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    out.flush();
                    InputStream ios = urlConnection.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(ios));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, so the body's line breaks are dropped
                    // before it is handed on.
                    while ((line = r.readLine()) != null) {
                        sb.append(line);
                    }


                    urlConnection.disconnect();
                    // The status check runs after the body is read and the connection closed, and
                    // any IOException in this block is only printed.
                    throwIfErrors(urlConnection);
                    CdemoUtility.createPlist(sb,context,inspectionID);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void results) {



            }



        }.execute(server_name,structureID,context,inspectionID);

    }

    /**
     * Sends a system-wide broadcast, not one through LocalBroadcastManager, with the
     * RETRIEVAL_PROGRESS_INDICATOR_CHANGED action; status, count and current_position travel as
     * extras.
     */
    private void notifyObserver(int status,int count,int currentPosition){
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putInt("status", status);
        b.putInt("count",count);
        b.putInt("current_position",currentPosition);
        intent.putExtras(b);
        intent.setAction("RETRIEVAL_PROGRESS_INDICATOR_CHANGED");
        sendBroadcast(intent);
    }
}
