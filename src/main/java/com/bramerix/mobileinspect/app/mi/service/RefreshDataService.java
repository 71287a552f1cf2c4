/*
 * onHandleIntent posts an XML request built from the signed-in user and this device, then parses
 * the plist answer into an InitialRefresh. Only when that reports success are its lists written
 * into the local database, through one DAO after another. Bundle.EMPTY serves as the success
 * marker: any failure swaps in a fresh Bundle that holds the message, and the result code is
 * chosen by comparing identity with EMPTY.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InitialRefresh;
import com.bramerix.mobileinspect.app.mi.database.dao.AppSettingDao;
import com.bramerix.mobileinspect.app.mi.database.dao.MakeModelDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartFourDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartOneDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartThreeDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartTwoDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TiresDao;
import com.bramerix.mobileinspect.app.mi.database.dao.YoutubeApiAccountDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppSetting;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.NetworkUtility;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Refreshes the data the app keeps after sign-in or from Settings: the initial refresh
 * (opcode retrieve_ir) gives tire makes, the four tire size lists, the make/model list, the
 * YouTube key and URL, which are stored through their DAOs. The result goes to the receiver
 * in "SSO.STATUS_RECEIVER", when one is given: RESULT_OK, or RESULT_CANCELED with the error.
 */
public class RefreshDataService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(RefreshDataService.class);

    /**
     * Key of the optional ResultReceiver. Without it the refresh still runs, but no one is told
     * the outcome.
     */
    public static final String EXTRA_STATUS_RECEIVER = "SSO.STATUS_RECEIVER";
    /**
     * Key of the error text in the result Bundle; it is present only with RESULT_CANCELED.
     */
    public static final String EXTRA_ERR_MSG = "com.bramerix.android.mi.extra.ERR_MSG";

    public RefreshDataService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        // Stays the shared EMPTY instance only on success. The check below compares by identity,
        // so any new Bundle means failure.
        Bundle result = Bundle.EMPTY;
        try {
            InitialRefresh refresh = retrieveInitialRefresh();
            if (refresh.isSuccess()) {
                store(refresh);
            } else {
                // The server answered but declined, so its message is passed on and nothing is
                // stored.
                result = new Bundle();
                result.putString(EXTRA_ERR_MSG, refresh.getMessage());
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.toString());
            result = new Bundle();
            result.putString(EXTRA_ERR_MSG, e.toString());
        }
        if (receiver != null) {
            receiver.send(result == Bundle.EMPTY ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Writes the user, opcode, agent and device id tags one after another with no wrapping root,
     * posts them as one form field, and parses the body. Any status other than 200 throws
     * HandlerException, which onHandleIntent reports as RESULT_CANCELED.
     */
    private InitialRefresh retrieveInitialRefresh() throws Exception {
        StringBuilder xml = new StringBuilder();
        xml.append(CdemoUtility.createXmlTag(MiConstant.OPERATOR_TAG, Mi.Current.Username()));
        xml.append(CdemoUtility.createXmlTag(MiConstant.OPCODE_TAG, MiConstant.DATA_FEED));
        xml.append(CdemoUtility.createXmlTag(MiConstant.AGENT_TAG, MiConstant.AGENT));
        xml.append(CdemoUtility.createXmlTag(MiConstant.DEVICE_ID_TAG, AppUtil.getDeviceId(this)));
        HttpResponse response = new NetworkUtility(this).requestData(MiConstant.XML_PARAMETER, xml.toString());
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HandlerException("Error response " + response.getStatusLine());
        }
        return new InitialRefresh(new CdemoPlistParser(NetworkUtility.getResponseBody(response)));
    }

    /**
     * The DAO updates run in turn and nothing here joins them in one transaction. If one throws,
     * the earlier ones stay written and the exception is reported.
     */
    private void store(InitialRefresh refresh) {
        new TiresDao().updateTireData(refresh.getTire_list());
        new TireSizePartOneDao().updateTireSizeData(refresh.getTire_size_one());
        new TireSizePartTwoDao().updateTireSizeData(refresh.getTire_size_two());
        new TireSizePartThreeDao().updateTireSizeData(refresh.getTire_size_three());
        new TireSizePartFourDao().updateTireSizeData(refresh.getTire_size_four());
        new MakeModelDao().updateMakeModelData(refresh.getMakemodelList());
        new YoutubeApiAccountDao().replace(refresh.getYoutube_api_key());
        // Starts from AppSetting.getDefaultSettings(), not from what is stored, and replaces the
        // stored settings with it. youtubeUrl is taken from the answer only when that value is
        // non-null.
        AppSetting settings = AppSetting.getDefaultSettings();
        if (refresh.getYoutube() != null) {
            settings.youtubeUrl = refresh.getYoutube();
        }
        new AppSettingDao().replace(settings);
    }
}
