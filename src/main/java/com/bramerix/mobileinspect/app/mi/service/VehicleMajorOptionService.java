/*
 * Submits a newly decoded vehicle to the inspection server and saves it on the device once the
 * server returns a usable workflow. buildBodyRequest merges the intent's chosen body, colours,
 * engine, transmission and drivetrain with the shared decode response, the signed-in user and
 * device details into a Record. submit puts that Record as JSON into the query string of a GET
 * request and writes the response to a plist file named after the inspection id. Only when that
 * plist yields stages does it store the Record and one RecordValue per vehicle field. When a clone
 * record id is passed and the cloned record has an inspection id, a different server method is
 * called, and answers, pictures and videos are copied from the source inspection; the caller
 * learns the outcome through a ResultReceiver bundle.
 */
package com.bramerix.mobileinspect.app.mi.service;

import static com.bramerix.mobileinspect.app.mi.database.Database.create;
import static com.bramerix.mobileinspect.app.mi.util.LogUtil.LOGD;
import static com.bramerix.mobileinspect.app.mi.util.LogUtil.LOGE;
import static com.bramerix.mobileinspect.app.mi.util.LogUtil.makeLogTag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Body;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VehicleMajorOptionService extends BaseIntentService {
	private static final String TAG = makeLogTag(VehicleMajorOptionService.class);
	public static final String DECODE_ERROR = "Error in decoding vehicle!";
	public static final String AGENT_TAG = "agent";
	public static final String DEALER_ID_TAG = "dealerId";
	public static final String OPCODE_TAG = "opcode";
	public static final String OPERATOR_TAG = "operatorId";
	public static final String DEVICE_ID_TAG = "deviceid";
	public static final String VEHICLE_TAG = "vehicle";
	public static final String CHROME_SINGLE_MSG = "singleStyle";
	public static final String CHROME_MULTI_MSG = "multStyle";
	public static final String CHROME_FAILOVER_MSG = "failover";
	public static final String TRYOUT_OVER_MSG = "try_out_over";
	private static final String TRYOUT_OVER_MSG_NEW = "Sorry, your tryout limit is over, please create your account at www.vendor.example.";
	public static final String CONTINUE_INSPECTION = "continueInspection";
	public static final String TEMP_DECODED_RESPONSE = "TEMP_DECODED_RESPONSE";
	/**
	 * Intent extra key for the caller's ResultReceiver; without it submit still does all its work
	 * but nobody is told the outcome.
	 */
	public static final String EXTRA_STATUS_RECEIVER = "com.bramerix.android.mi.extra.STATUS_RECEIVER";
	/**
	 * STATUS, MESSAGE and ERROR are result bundle keys; the presence of ERROR marks a failed run,
	 * and the finally block in submit checks it before doing any cloning.
	 */
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String ERROR = "error";
	/**
	 * Taken from Mi.Current at the start of every intent and read throughout submit and
	 * buildBodyRequest for the inspection id, bodies, selected style and vehicle identifiers, so
	 * it must be filled before the service is started.
	 */
	private DecodeResponse decodeResponse;
	/**
	 * cloned and the two clone fields below are reset in onHandleIntent for each intent, so values
	 * from an earlier request cannot carry over.
	 */
	private boolean cloned = false;
	private int clone_record_id = -1;
	private String clone_inspection_id = null;
	private static final int STATUS_IN_PROGRESS = 0;

	// Record field ids of the stored vehicle values
	public static final Integer VEHICLE_RECORD_FIELD_VIN = 1;
	public static final Integer VEHICLE_RECORD_FIELD_STOCK_NUMBER = 2;
	public static final Integer VEHICLE_RECORD_FIELD_YEAR = 3;
	public static final Integer VEHICLE_RECORD_FIELD_MAKE = 4;
	public static final Integer VEHICLE_RECORD_FIELD_MODEL = 5;
	public static final Integer VEHICLE_RECORD_FIELD_ENGINE = 6;
	public static final Integer VEHICLE_RECORD_FIELD_TRANSMISSION = 7;
	public static final Integer VEHICLE_RECORD_FIELD_DRIVETRAIN = 8;
	public static final Integer VEHICLE_RECORD_FIELD_INT_COLOR = 9;
	public static final Integer VEHICLE_RECORD_FIELD_EXT_COLOR = 10;
	public static final Integer VEHICLE_RECORD_FIELD_BODY_ID = 11;
	public static final Integer VEHICLE_RECORD_FIELD_BODY = 12;
	public static final Integer VEHICLE_RECORD_FIELD_CHROME_STYLE_NAME = 13;
	public static final Integer VEHICLE_RECORD_FIELD_CHROMESTYLE_ID = 14;
	public static final Integer VEHICLE_RECORD_FIELD_TRIM = 15;
	/**
	 * Not final: submit replaces it with the localized server_error string on every run, so error
	 * bundles follow the device language.
	 */
	public static String SERVER_ERROR = "Failed to connect to server. Please check your network connection";

	/**
	 * Written by buildBodyRequest and stored later as the BODY record value, which is why submit
	 * builds the request before saving any values.
	 */
	private String bodyName;

	public VehicleMajorOptionService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		decodeResponse = Mi.Current.DecodeResponse();
		this.clone_record_id = intent.getIntExtra("CLONE_RECORD_ID", -1);
		this.cloned = false;
		this.clone_inspection_id = null;
		// Any extra of 0 or more counts as a clone here, because the default is -1.
		if (clone_record_id > -1) {
			this.cloned = true;
		}
		submit(intent);
	}

	private void submit(Intent intent) {
		Bundle result = new Bundle();

		// Refreshed before any failure can occur, so every error path below reports the localized
		// text.
		SERVER_ERROR = getString(R.string.server_error);

		String year = intent.getStringExtra("MAKE_MODEL_YEAR");
        String make = intent.getStringExtra("MAKE_MODEL_MAKE");
        String model = intent.getStringExtra("MAKE_MODEL_MODEL");
        String trim = intent.getStringExtra("MAKE_MODEL_SERIES");
        
		String server = Mi.Current.Server();

		// An empty configured server falls back to the built-in default host.
		if (server.equals("")) {
			server = "auto.vendor.example";
		}
		
		

		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);


		// Built outside the try, so an exception here, such as a CURRENT_BODY with no matching
		// body name, escapes before the finally block and the receiver gets no result.
		Record submitedRecord = buildBodyRequest(intent);
		try {

			String urlString = "http://" + server
					+ "/mobilerequest.do?method=getWorkflowForPushToVinStock";
			// getDisplayLanguage names the language in the default locale's own language, so a
			// French locale yields "français"; any language other than English or French adds no
			// device_lang parameter.
			String language = Locale.getDefault().getDisplayLanguage();
			if (language != null) {
				if (language.equals("English")) {
					urlString = urlString + "&device_lang=EN";
				} else if (language.equals("fran\u00e7ais")) {
					urlString = urlString + "&device_lang=FR";
				}
			}
			// Only Record fields marked with @Expose are serialized, so a new field reaches the
			// server only if it carries that annotation.
			Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation().create();

			urlString = urlString + "&json="
			+ URLEncoder.encode(gson.toJson(submitedRecord), "UTF8") ;
			
			// The endpoint switches only when the cloned record exists and has an inspection id.
			// Otherwise the normal workflow request is sent and clone_inspection_id stays null, so
			// the finally block copies nothing even though cloned is true.
			if (cloned) {
			    Record clonedRecord = Mi.Current.ClonedRecord();
			    if(clonedRecord!=null){
			        clone_inspection_id = clonedRecord.getInspectionId();
			        if (clone_inspection_id != null) {
                    urlString = "http://" + server
                                   + "/mobilerequest.do?method=submitNewRecordFromExistingRecordV2";
                    if (language != null) {
                           if (language.equals("English")) {
                                urlString = urlString + "&device_lang=EN";
                          } else if (language.equals("fran\u00e7ais")) {
                                urlString = urlString + "&device_lang=FR";
                          }
                    }

                    // The record JSON is URL-encoded, while the source inspection id is appended
                    // as it is.
                    urlString = urlString + "&json="
                                   + URLEncoder.encode(gson.toJson(submitedRecord), "UTF8")
                                   + "&sourceInspectionId=" + clone_inspection_id;

                    String test_string = "http://"
                                   + server
                                   + "/mobilerequest.do?method=submitNewRecordFromExistingRecordV2"
                                   + "&json="
                                   + gson.toJson(submitedRecord)
                                   + "&sourceInspectionId=" + clone_inspection_id;
			        }
			    }
            }              		       

			URL url = new URL(urlString);

			HttpURLConnection urlConnection = (HttpURLConnection) url
			.openConnection();
			urlConnection.setRequestProperty("User-Agent",
					AppUtil.getUserAgent(this));
			urlConnection.setRequestProperty("Content-Type",
			"application/json");
			urlConnection.setRequestMethod("GET");

			urlConnection.setDoOutput(true);

			LOGD(TAG, "Fetching from: " + url);

			// Nothing is written to the body; the data travels in the URL
			OutputStream outputStream = new BufferedOutputStream(
					urlConnection.getOutputStream());
			outputStream.flush();

			// Read the response
			InputStream in = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = reader.readLine()) != null)
				responseStrBuilder.append(inputStr);

			urlConnection.disconnect();
			// Called only after the whole body has been read and the connection disconnected, so
			// it works on response state that has already been fetched.
			throwIfErrors(urlConnection);
			// The raw response is written to disk first because InspectionDataSource parses the
			// plist from a file path.
			File plistFile = createPlist(urlConnection, responseStrBuilder);
			InspectionDataSource inspectionDataSource = new InspectionDataSource(
					plistFile.getAbsolutePath(),
					decodeResponse.getInspectionId());
			// A response without stages is treated as a failure: the raw response text goes into
			// MESSAGE and nothing is stored locally.
			if (inspectionDataSource.getAllStages() == null
					|| inspectionDataSource.getAllStages().size() <= 0) {
				result.putString(ERROR, SERVER_ERROR);
				result.putString(MESSAGE,
						responseStrBuilder.toString());
				return;
			}
 
			// The record is created before its values because each RecordValue refers to it.
			create(submitedRecord);

			createRecordValue(VEHICLE_RECORD_FIELD_VIN, submitedRecord, submitedRecord.getVin());
			createRecordValue(VEHICLE_RECORD_FIELD_STOCK_NUMBER, submitedRecord, submitedRecord.getStockNumber());
			createRecordValue(VEHICLE_RECORD_FIELD_MAKE, submitedRecord, submitedRecord.getMake());
			createRecordValue(VEHICLE_RECORD_FIELD_MODEL, submitedRecord, submitedRecord.getModel());
			createRecordValue(VEHICLE_RECORD_FIELD_YEAR, submitedRecord, submitedRecord.getYear());
			// String concatenation turns a null body id into "null". The style id was already
			// defaulted to 0, so it becomes "0" rather than "null".
			createRecordValue(VEHICLE_RECORD_FIELD_BODY_ID, submitedRecord, ""+
			submitedRecord.getCdemoBodyId());
			createRecordValue(
					VEHICLE_RECORD_FIELD_CHROME_STYLE_NAME,
					submitedRecord,
					submitedRecord.getChromeStyleName());
			createRecordValue(
					VEHICLE_RECORD_FIELD_CHROMESTYLE_ID,
					submitedRecord,
					""+submitedRecord.getChromeStyleId());
			createRecordValue(
					VEHICLE_RECORD_FIELD_ENGINE,
					submitedRecord,
					submitedRecord.getEngine());
			createRecordValue(
					VEHICLE_RECORD_FIELD_TRANSMISSION,
					submitedRecord,
					submitedRecord.getTransmission());
			createRecordValue(
					VEHICLE_RECORD_FIELD_DRIVETRAIN,
					submitedRecord, submitedRecord
					.getDriveTrain());
			createRecordValue(
					VEHICLE_RECORD_FIELD_EXT_COLOR, submitedRecord,
					submitedRecord.getExtColour());
			createRecordValue(
					VEHICLE_RECORD_FIELD_INT_COLOR, submitedRecord,
					submitedRecord.getIntColour());
			// bodyName is the name of the body that buildBodyRequest matched from the intent.
			createRecordValue(
					VEHICLE_RECORD_FIELD_BODY, submitedRecord, bodyName);
			createRecordValue(
					VEHICLE_RECORD_FIELD_TRIM, submitedRecord,
					submitedRecord.getTrimLevel());

			getResources()
			.getString(
					R.string.vechicle_submitted);

		} catch (MalformedURLException e) {
			result.putString(ERROR, SERVER_ERROR);
			result.putString(MESSAGE, e.toString());
			return;
		} catch (JsonSyntaxException e) {
			LOGE(TAG, e.getLocalizedMessage() + ":" + e.getCause());
			result.putString(ERROR, SERVER_ERROR);
			result.putString(MESSAGE, e.toString());
			return;
		} catch (IOException e) {
			result.putString(ERROR, SERVER_ERROR);
			result.putString(MESSAGE, e.toString());
			return;
		} finally {
			// Copying runs only after a clone request that succeeded. Any path that put ERROR into
			// the bundle, including the empty-stages return, skips it; answers, pictures and
			// videos move from the source inspection to the new one.
			if (cloned && clone_inspection_id != null && !result.containsKey(ERROR)) {
				AnswersDao.cloneAnswersByInspectionID(
						clone_inspection_id,
						decodeResponse.getInspectionId(),
						getApplicationContext());
				
				CdemoUtility.clonePictures(decodeResponse
						.getInspectionId(), clone_inspection_id,getApplicationContext());
				CdemoUtility.cloneVideos(decodeResponse
						.getInspectionId(), clone_inspection_id,getApplicationContext());
			}
			// The result code is always RESULT_OK, so the receiver must check for the ERROR key to
			// tell success from failure.
			if (receiver != null) {
				receiver.send(Activity.RESULT_OK, result);
			}
		}

	}


	/**
	 * Looks up the RecordField by its fixed id (1 to 15 above) and stores one value linked to the
	 * record; those field rows must already exist in the database.
	 */
	private void createRecordValue(int recordFieldId, Record record,
			String value) {
		RecordField recordField = Database.find(RecordField.class, recordFieldId);

		create(new RecordValue(record, recordField, value));
	}




	/**
	 * Assembles the Record sent to the server and saved locally. It reads the decode response, the
	 * signed-in user, the current dealer and pre-workflow data, and the CURRENT_* intent extras;
	 * as a side effect it sets bodyName.
	 */
	private Record buildBodyRequest(Intent i){
		boolean createnewInspection = true;
		// Unlike onHandleIntent, this uses a default of 0 and a threshold above 0, so an extra of
		// exactly 0 leaves createnewInspection true.
		if (i.getIntExtra("CLONE_RECORD_ID", 0) > 0) {
			createnewInspection = false;
		}
		String userName = Mi.Current.Username();
		AppUser appUser = AppUserDao.getSignedInUser();

		ArrayList<Body> bodies = (ArrayList<Body>) decodeResponse.getBodies();

		String currentBodyText = i.getStringExtra("CURRENT_BODY");
		List<String> body_names = decodeResponse.getBodyNames();
		int body_index = -1;
		// Linear search that keeps the first body name equal to the CURRENT_BODY extra; names and
		// bodies are matched by index.
		for(int ix=0; ix < body_names.size(); ix++){
			String name = body_names.get(ix);
			if (name.equals(currentBodyText)) {
				body_index = ix;
				break;
			}
		}
		// If no name matched, body_index is still -1 and this get throws, so CURRENT_BODY must be
		// one of the decode response's body names.
		Body body = bodies.get(body_index);
		bodyName = body.getBodyName();
		InspectionType type = decodeResponse.getInspectionType();
		int datafeedId = 0;
        if(decodeResponse.getDatafeed() != null)
            datafeedId = decodeResponse.getDatafeed().datafeedId;
		int dealerId = appUser.dealer_id;
		String dealerName = appUser.dealer_name;
		// For ambassador users the dealer comes from the current dealer selection rather than from
		// the user's own account.
		if(appUser.isAmbassdor()){
			dealerId = Mi.Current.Dealer().dealer_id;
			dealerName = Mi.Current.Dealer().dealer_name;
		}

		if(dealerName==null) dealerName="";
		String vin = decodeResponse.getVin();
		String stockNumber = decodeResponse.getStockNumber();
		String make = decodeResponse.getMake();
		String model = decodeResponse.getModel();
		String year = decodeResponse.getYear();
		String chrome_style_name = null;
		Integer chrome_style_id = null;

		if (decodeResponse.getSelectedStyle() != null) {
			chrome_style_name = decodeResponse.getSelectedStyle().getStyleName();
			chrome_style_id = decodeResponse.getSelectedStyle().getStyleId();
		}

		Integer bodyId = body.getBodyId();
        // Requires pre-workflow data with a category to be present, or this line throws.
        Integer cat_id = Mi.Current.preWorkflowData().getCategory().cat_id;
        String trim_level = decodeResponse.getTrimLevel();
        String combined_video_name = "";
        String youtube_url = "";
        String facebook_url = "";


		String  int_color =i.getStringExtra("CURRENT_INT_COLOR"),
				ext_color =i.getStringExtra("CURRENT_EXT_COLOR"),
				engine =i.getStringExtra("CURRENT_ENGINE"),
				transmission =i.getStringExtra("CURRENT_TRANSMISSION"),
				drivetrain =i.getStringExtra("CURRENT_DRIVETRAIN"),
				inspectionTypeDesc = type.description;

		// Only the identifying fields are defaulted to empty strings; engine, transmission,
		// drivetrain and colours come straight from the intent and may be null.
		if (vin == null ){ 
			vin="";
		}
		if (stockNumber == null ){ 
			stockNumber="";
		}
		if (make == null ){ 
			make="";
		}
		if (model == null ){ 
			model="";
		}
		if (year == null ){ 
			year="";
		}
		if (chrome_style_id == null )
			chrome_style_id=0;

		String device_type = AppUtil.getDeviceType(this);
		String deviceID = AppUtil.getDeviceId(this);
		String miapp_name = AppUtil.getAppName(this);

		String miapp_os = AppUtil.getDeviceOS();
		String miapp_version = AppUtil.getVersionName(this);
		String miapp_build = ""+AppUtil.getBuildNumber(this);

		// A selected style with id 4512 gives decoded true; with no selected style the id was
		// defaulted to 0, so decoded is false.
		boolean decoded = chrome_style_id > 0;
		
		Record record = new Record();
		record.setUserName(userName);
        record.setInspectionDate(new Date());
        record.setInspectionId(decodeResponse.getInspectionId());
        record.setStructureId(0);
        record.setStatus(STATUS_IN_PROGRESS);
        record.setTypeId(type.typeId);
        record.setTypeName(type.getDescription());

        record.setCombinedVideoName(combined_video_name);
        record.setYoutubeUrl(youtube_url);
        record.setFacebookUrl(facebook_url);
        
        record.setDealerId(dealerId);
        record.setDealerName(dealerName);
        record.setCatId(cat_id);
        record.setDatafeedId(datafeedId);
        record.setLocale("US");

        record.setDecoded(decoded);
        
        record.setVin(vin);
        record.setStockNumber(stockNumber);
        
        record.setMake(make);
        record.setModel(model);
        record.setYear(year);
        
        record.setEngine(engine);
        record.setTransmission(transmission);
        record.setDriveTrain(drivetrain);
        record.setIntColour(int_color);
        record.setExtColour(ext_color);
        record.setCdemoBodyId(bodyId);
        record.setChromeStyleName(chrome_style_name);
        record.setChromeStyleId(chrome_style_id);
        record.setLatitude("");
        record.setLongitude("");
        record.setDevice_type(device_type);
        record.setDeviceId(deviceID);
        record.setMiapp_name(miapp_name);
        record.setMiapp_os(miapp_os);
        record.setMiapp_version(miapp_version);
        record.setMiapp_build(miapp_build);
        record.setDecoded(decoded);
        record.setTrimLevel(trim_level);
        
		// getLanguage returns the ISO code, so a French locale is stored as "FR". The URL above
		// uses the display name instead, so both can agree only for English and French.
		String language = Locale.getDefault().getLanguage();
		if (language != null) {
			record.setDevice_lang(language.toUpperCase());
		}else{
			record.setDevice_lang("EN");
		}

		return record;
	}

	/**
	 * Saves the response text as <external
	 * storage>/Android/data/<package>/plists/<inspectionId>.plist. It creates the directory if
	 * needed and overwrites any earlier file for the same inspection; the writer is closed even
	 * when the write fails.
	 */
	private File createPlist(HttpURLConnection urlConnection,
			StringBuilder responseStrBuilder) throws IOException {

		String packageName = getBaseContext().getPackageName();
		File external = Environment.getExternalStorageDirectory();
		File savDir = new File(external.getAbsolutePath()
				+ "/Android/data/" + packageName
				+ "/plists");
		savDir.mkdirs();
		File plistFile = new File(savDir + File.separator
				+ decodeResponse.getInspectionId() + ".plist");
		FileWriter wr = new FileWriter(plistFile);
		try {
			wr.write(responseStrBuilder.toString());
		} finally {
			wr.close();
		}
		return plistFile;

	}

	/**
	 * Sends two broadcasts under the same action: a local one with no extras, then a global one
	 * that carries the progress value under STATUS and the message under DIALOGUE_MESSAGE.
	 */
	private void notifyObserver(String dialogue_message, int prog) {

		Intent intentReload = new Intent("ACTION_SUBMIT_PROGRESS");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentReload);

		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt(STATUS, prog);
		b.putString("DIALOGUE_MESSAGE", dialogue_message);
		intent.putExtras(b);
		intent.setAction("ACTION_SUBMIT_PROGRESS");
		sendBroadcast(intent);
	}
}
