/*
 * Submits a new inspection record to the server and, if the server's answer parses into stages,
 * stores that record locally. Each intent loads the decode response and pre-workflow data into
 * fields and then calls submit. submit builds a Record and its JSON record values, puts them
 * URL-encoded into the query string of a request to either a clone-from-existing method or a plain
 * submit method, and writes the response body to a plist file. buildBodyRequest must run before
 * setRecordValues, because it fills otherDataKeys and jsonRecordValues, which setRecordValues
 * reuses. Success or failure goes back through an optional ResultReceiver, as a bundle that
 * carries an ERROR entry only on failure.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;
import com.bramerix.mobileinspect.app.mi.data.model.json.DynamicRecord;
import com.bramerix.mobileinspect.app.mi.data.model.json.RecordValueJson;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.InspectionTypeDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class DynamicInspectionService extends BaseIntentService
{
    private static final String TAG = LogUtil.makeLogTag(DynamicInspectionService.class);
    public static final String EXTRA_STATUS_RECEIVER = "com.bramerix.android.mi.extra.STATUS_RECEIVER";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String AGENT_TAG = "agent";
    public static final String OPERATOR_TAG = "operatorId";
    public static final String DEALER_ID_TAG = "dealerId";
    public static final String DEVICE_ID_TAG = "deviceid";
    public static final String OPCODE_TAG = "opcode";
    public static final String VEHICLE_TAG = "vehicle";
    public static final String ERROR = "error";
    public static final String CONTINUE_INSPECTION = "continueInspection";
    public static final String TRYOUT_OVER_MSG = "try_out_over";
    public static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";
    public static final String DECODE_ERROR = "Error in decoding vehicle!";
    public static final String CHROME_SINGLE_MSG = "singleStyle";
    public static final String CHROME_MULTI_MSG = "multStyle";
    public static final String CHROME_FAILOVER_MSG = "failover";

    /**
     * Status given to every record this service builds.
     */
    private static final int STATUS_IN_PROGRESS = 0;

    /**
     * Both fields are reloaded on each intent, before submit reads them.
     */
    private DecodeResponse decodeResponse;
    private PreWorkflowData pwfData;
    public static final String TEMP_DECODED_RESPONSE = "TEMP_DECODED_RESPONSE";


    public DynamicInspectionService()
    {
        super(TAG);

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // submit reads decodeResponse for the plist parser's inspection id, and buildBodyRequest
        // and createPlist read pwfData, so both must be set first.
        decodeResponse = Mi.Current.DecodeResponse();

        pwfData = Mi.Current.preWorkflowData();
        submit(intent);
    }


    private void submit(Intent intent)
    {

        Bundle result = new Bundle();

        String server_name = Mi.Current.Server();
        // An empty configured server name falls back to the default host.
        if (server_name.equals(""))
            server_name = "inspect-server.example";

        ResultReceiver receiver = intent.getParcelableExtra(
                EXTRA_STATUS_RECEIVER);

        // Clone mode depends only on whether the CLONE_RECORD extra is present. The flag is reset
        // here because the field outlives a single intent.
        clonedRecord = intent.getParcelableExtra("CLONE_RECORD");
        cloned = false;
        if (clonedRecord != null)
        {
            cloned = true;
        }
        // Builds the record together with jsonRecordValues and otherDataKeys, which are used below
        // and in setRecordValues.
        Record rec = buildBodyRequest();
        String inspectionID = generateInspectionID();
        try {

            // Gson serializes only fields with the Expose annotation, so the JSON sent holds just
            // those fields of the record and its values.
            DynamicRecord dynRec = new DynamicRecord(rec);
            dynRec.setRecordValues(jsonRecordValues);

            URL url;
            if (cloned) {
                // The JSON is URL-encoded as UTF-8 into the json parameter. The source inspection
                // id is appended without encoding.
                url = new URL("http://" + server_name + "/mobilerequest.do?method=submitNewDynamicFieldsRecordFromExistingRecord&json=" +
                        URLEncoder.encode(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(dynRec), "UTF8") +
                        "&sourceInspectionId=" + clonedRecord.getInspectionId());
                String testCloned = "https://" + server_name + "/mobilerequest.do?method=submitNewDynamicFieldsRecordFromExistingRecord&json=" +
                        (new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(dynRec)) +
                        "&sourceInspectionId=" + clonedRecord.getInspectionId();
            }
            else {
                url = new URL("http://" + server_name + "/mobilerequest.do?method=submitPreworkflowData&json=" +
                        URLEncoder.encode(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(dynRec), "UTF8"));
                String testCloned = "https://" + server_name + "/mobilerequest.do?method=submitPreworkflowData&json=" +
                        (new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(dynRec));
            }

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", AppUtil.getUserAgent(this));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);

            LogUtil.LOGD(TAG, "Fetching from: " + url);

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.flush();

            // Lines are joined without separators, so a body of "a" and "b" on two lines becomes
            // "ab" in the plist file.
            InputStream ios = urlConnection.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(ios));
            StringBuilder response = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                response.append(line);
            }
            urlConnection.disconnect();
            //Throw exception if the call fails
            throwIfErrors(urlConnection);

            File file = createPlist(urlConnection, response);
            // The parser gets the decode response's inspection id, while the file is named after
            // the pre-workflow inspection id.
            InspectionDataSource inspectionDataSource = new InspectionDataSource(file.getAbsolutePath(), decodeResponse.getInspectionId());
            inspectionDataSource.getAllStages();

            // The record is saved locally only when the response yields at least one stage. A
            // response with no stages is reported as SERVER_ERROR.
            if ((inspectionDataSource.getAllStages() != null) && (inspectionDataSource.getAllStages().size() > 0)) {
                // create runs first so the record exists in the database before setRecordValues
                // attaches values and calls update.
                Database.create(rec);
                setRecordValues(rec);
            } else {

                result.putString(ERROR, SERVER_ERROR);
            }

        } catch (MalformedURLException e) {
            // URL is invalid
            result.putString(ERROR, SERVER_ERROR);
        } catch (JsonSyntaxException jse) {
            // All three caught failures report the same SERVER_ERROR message; only this one is
            // also logged.
            LogUtil.LOGE(TAG, jse.getLocalizedMessage() + ":" + jse.getCause());
            result.putString(ERROR, SERVER_ERROR);

            //Something went wrong while reading and writing
        } catch (IOException e) {
            result.putString(ERROR, SERVER_ERROR);

        } finally {
            // Runs once the submission succeeded; answers and pictures are copied from
            // the source inspection id to the new record's id.
            if (cloned && !result.containsKey(ERROR)) {
                // Copying happens only when no ERROR entry was set. Answers take the source id
                // first, and pictures take the new id first.
                AnswersDao.cloneAnswersByInspectionID(clonedRecord.getInspectionId(), rec.getInspectionId(), getApplicationContext());
                CdemoUtility.clonePictures(rec.getInspectionId(), clonedRecord.getInspectionId(), getApplicationContext());
            }
            // RESULT_OK is sent in every case, so receivers must check the bundle for ERROR. With
            // no receiver extra, nothing is reported.
            if (receiver != null)
                receiver.send(Activity.RESULT_OK, result);


        }

    }

    /**
     * This is a non-static inner class, so each instance holds a reference to the service.
     */
    public final class SessionIdentifierGenerator {

        private SecureRandom random = new SecureRandom();

        public String nextSessionId() {

            // Eight random bits give a value from 0 to 255, which is written in base 32 as one or
            // two digits; for example, 200 = 6*32+8 becomes "68".
            return new BigInteger(8, random).toString(32);

        }
    }

    private String generateInspectionID() {
        Calendar c = Calendar.getInstance();
        // Uses the default Date text, so the result contains spaces and colons, followed by the
        // short random suffix.
        String dateString = c.getTime().toString();
        SessionIdentifierGenerator sessonIDGen = new SessionIdentifierGenerator();
        String randomID = sessonIDGen.nextSessionId();

        return dateString + randomID;
    }

    /**
     * Shared state: buildBodyRequest sets these and setRecordValues reads otherDataKeys.
     */
    Set otherDataKeys;
    Record clonedRecord = null;
    boolean cloned = false;

    private Record buildBodyRequest() {

        Record rec = new Record();
        rec.setUserName(Mi.Current.Username());
        rec.setInspectionDate(new Date());
        // The pre-workflow inspection id also names the plist file and is the target id for cloned
        // answers and pictures.
        rec.setInspectionId(pwfData.getInspectionId());
        rec.setStructureId(0);
        rec.setStatus(STATUS_IN_PROGRESS);
        rec.setTypeId(pwfData.getInspectionType().getTypeId());
        // The type name is looked up only for non-negative ids. An unknown type leaves the name
        // unset, and a negative id sets it to empty.
        if (rec.getTypeId() > -1) {
            InspectionType inspType = InspectionTypeDao.getInspectionTypeByTypeID(rec.getTypeId());
            if (inspType != null) {
                rec.setTypeName(inspType.getDescription());
            }
        } else {
            rec.setTypeName("");
        }

        rec.setCombinedVideoName("");
        rec.setYoutubeUrl("");
        rec.setFacebookUrl("");

        // Dealer precedence is the current dealer when its id is above 0, then the pre-workflow
        // dealer, then the clone source, which must then be non-null.
        if (Mi.Current.Dealer().getId() > 0) {
            Dealer currentDealer = Mi.Current.Dealer();
            rec.setDealerId(currentDealer.dealer_id);
            rec.setDealerName(currentDealer.dealer_name);
        } else if (pwfData.getDealerId() != null) {
            rec.setDealerId(pwfData.getDealerId());
            rec.setDealerName(pwfData.getDealername());
        } else {
            rec.setDealerId(clonedRecord.getDealerId());
            rec.setDealerName(clonedRecord.getDealerName());
        }

        rec.setCatId(pwfData.getCategory().cat_id);
        rec.setCatName(pwfData.getCategory().description);
        rec.setGeoLocation("");
        rec.setDatafeedId(0);
        rec.setLatitude("");
        rec.setLongitude("");

        // The device type is a fixed string, whatever the actual device.
        rec.setDevice_type("iPhone");
        rec.setDeviceId(AppUtil.getDeviceId(this));
        rec.setMiapp_name(AppUtil.getAppName(this));
        rec.setMiapp_os(AppUtil.getUserAgent(this));

        rec.setMiapp_version(AppUtil.getVersionName(this));
        // Concatenating with "" turns the numeric build number into a string.
        rec.setMiapp_build(AppUtil.getBuildNumber(this) + "");

        // A fresh list on each build keeps values from an earlier intent out of this request.
        jsonRecordValues = new ArrayList<>();

        otherDataKeys = pwfData.getOtherData().keySet();
        Iterator iterator = otherDataKeys.iterator();
        while (iterator.hasNext()) {
            // Keys of otherData are cast to Integer; a key of any other type throws
            // ClassCastException here.
            Integer recId = (Integer) iterator.next();
            String value = pwfData.getOtherData().get(recId);
            // setRecordValues calls this again for the same keys once the record has been created.
            RecordValue recVal = RecordDao.createRecordValueById(recId, rec, value);
            jsonRecordValues.add(new RecordValueJson(recVal));


        }


        return rec;

    }

    Collection<RecordValueJson> jsonRecordValues;
    ForeignCollection<RecordValue> recordValues;
    /**
     * Set anew on each setRecordValues call; if getting the collection fails, the loop uses
     * whatever it held before, which is null on the first call.
     */
    ForeignCollection recordValuesCollection = null;


    private void setRecordValues(Record record) {


        try {

            // Asks the Record DAO for an empty foreign collection of the "recordValues" field,
            // which the loop below fills.
            recordValuesCollection = Database.getHelper().getDao(Record.class).getEmptyForeignCollection("recordValues");
        } catch (SQLException e1)

        {
            e1.printStackTrace();
        }

		/* For setting the record values the list only take collection so we are looping through
           the tree and adding that to the collection*/
        Iterator iterator = otherDataKeys.iterator();
        while (iterator.hasNext()) {
            Integer recId = (Integer) iterator.next();
            String value = pwfData.getOtherData().get(recId);
            RecordValue recVal = RecordDao.createRecordValueById(recId, record, value);
            recordValuesCollection.add(recVal);

        }

        // The update persists the record after its values have been created and added.
        Database.update(record);

    }

    private File createPlist(HttpURLConnection urlConnection, StringBuilder response) throws IOException
    {
        String packageName = getBaseContext().getPackageName();
        File path = Environment.getExternalStorageDirectory();
        // Plists go under the app's folder on external storage, in a plists subfolder.
        File dir = new File(path.getAbsolutePath() + "/Android/data/" + packageName + "/plists");
        // The return value of mkdirs is ignored; a folder that already exists is fine.
        dir.mkdirs();
        File file = new File(dir + File.separator + pwfData.getInspectionId() + ".plist");
        // A second response for the same inspection id replaces the first.
        FileWriter fileWriter = new FileWriter(file);
        try {
            fileWriter.write(response.toString());
        } finally {
            // Closing in finally releases the writer even if the write throws; the IOException
            // still reaches submit's catch.
            fileWriter.close();
        }
        return file;
    }


}
