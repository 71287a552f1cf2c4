/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the entered year, make,
 * model and series from extras and builds a decodeVin XML request that reuses the failed decode's
 * VIN. It posts that through NetworkUtility, parses the plist reply into a DecodeResponse and
 * copies the known vehicle details onto it. Whatever happens, a result Bundle goes back through
 * the ResultReceiver from the extras.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.NetworkUtility;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Manual year/make/model decode after a failed VIN decode: sends the entered vehicle with the VIN
 * of Mi.Current.DecodeResponse() as a decodeVin request, and answers the receiver with the decode
 * (a new inspection id, bodies and option lists) carrying the entered year, make, model and series.
 */
public class MakeModelService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(MakeModelService.class);

    public static final String EXTRA_STATUS_RECEIVER = "com.bramerix.android.mi.extra.STATUS_RECEIVER";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String ERROR = "error";
    public static final String DECODED_RESPONSE = "DECODED_RESPONSE";
    public static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";

    public MakeModelService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // May be absent, in which case the work still runs but nobody receives the outcome.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        String year = intent.getStringExtra("MAKE_MODEL_YEAR");
        String make = intent.getStringExtra("MAKE_MODEL_MAKE");
        String model = intent.getStringExtra("MAKE_MODEL_MODEL");
        String series = intent.getStringExtra("MAKE_MODEL_SERIES");
        // Must be set before the intent is sent, because its VIN, stock number and datafeed feed
        // both the request and the answer.
        DecodeResponse failed = Mi.Current.DecodeResponse();
        Bundle bundle = new Bundle();
        try {
            // Tags go out as one XML string in this order: operator, opcode, VIN, the no-decode
            // flag "1", year, make, model, series under trim, the user's country as locale, agent
            // and device id.
            StringBuilder xml = new StringBuilder();
            xml.append(CdemoUtility.createXmlTag(MiConstant.OPERATOR_TAG, Mi.Current.Username()));
            xml.append(CdemoUtility.createXmlTag(MiConstant.OPCODE_TAG, "decodeVin"));
            xml.append(CdemoUtility.createXmlTag(MiConstant.VIN_TAG, failed.getVin()));
            xml.append(CdemoUtility.createXmlTag(MiConstant.NO_DECODE_TAG, "1"));
            xml.append(CdemoUtility.createXmlTag(MiConstant.YEAR_TAG, year));
            xml.append(CdemoUtility.createXmlTag(MiConstant.MAKE_TAG, make));
            xml.append(CdemoUtility.createXmlTag(MiConstant.MODEL_TAG, model));
            xml.append(CdemoUtility.createXmlTag("trim", series));
            xml.append(CdemoUtility.createXmlTag(MiConstant.LOCAL_TAG, AppUserDao.getSignedInUser().country));
            xml.append(CdemoUtility.createXmlTag(MiConstant.AGENT_TAG, MiConstant.AGENT));
            xml.append(CdemoUtility.createXmlTag(MiConstant.DEVICE_ID_TAG, AppUtil.getDeviceId(this)));
            HttpResponse response = new NetworkUtility(this).requestData(MiConstant.XML_PARAMETER, xml.toString());
            // Only 200 is accepted here, which is stricter than throwIfErrors; any other status
            // ends in the catch below.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new HandlerException("Error response " + response.getStatusLine());
            }
            DecodeResponse decodeResponse = new DecodeResponse(new CdemoPlistParser(NetworkUtility.getResponseBody(response)));

            // The values carried over from the failed decode and the entered values overwrite
            // whatever the reply held for these fields, so the caller gets back what was typed.
            decodeResponse.setVin(failed.getVin());
            decodeResponse.setStockNumber(failed.getStockNumber());
            decodeResponse.setDatafeed(failed.getDatafeed());
            decodeResponse.setInspectionType(Mi.Current.preWorkflowData().getInspectionType());
            decodeResponse.setCountry(AppUserDao.getSignedInUser().country);
            decodeResponse.setYear(year);
            decodeResponse.setMake(make);
            decodeResponse.setModel(model);
            decodeResponse.setTrimLevel(series);
            // STATUS is true exactly when the server issued an inspection id. Without one, the
            // message also goes to ERROR: no id with message M gives STATUS false, MESSAGE M and
            // ERROR M.
            bundle.putBoolean(STATUS, decodeResponse.getInspectionId() != null);
            bundle.putString(MESSAGE, decodeResponse.getMessage());
            bundle.putSerializable(DECODED_RESPONSE, decodeResponse);
            if (decodeResponse.getInspectionId() == null) {
                bundle.putString(ERROR, decodeResponse.getMessage());
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.toString());
            bundle.putString(ERROR, SERVER_ERROR);
        } finally {
            if (receiver != null) {
                // Always RESULT_OK; receivers tell success from failure by STATUS and ERROR, not
                // by the result code.
                receiver.send(Activity.RESULT_OK, bundle);
            }
        }
    }
}
