/*
 * Requests a decode for one ChromeStyle passed in the intent. It posts an XML body holding the
 * current VIN and that style's id to the server's tabletRequest endpoint, and returns the parsed
 * DecodeResponse through a ResultReceiver. handleChromeStyle reads the style and receiver, calls
 * buildRequestBody, sends the form-encoded POST and parses the plist reply into a Bundle. The VIN
 * is read from Mi.Current.DecodeResponse(), so an earlier decode must already be stored there. Any
 * outcome reached inside the try block ends in one send from the finally block.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.ChromeStyle;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;
import com.bramerix.mobileinspect.app.mi.util.plist2.exceptions.PlistParsingException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ChromeStyleService extends BaseIntentService
{
	private static final String TAG = LogUtil.makeLogTag(ChromeStyleService.class);

	public static final String MESSAGE = "message";
	public static final String STATUS = "status";
	public static final String DECODE_ERROR = "Error in decoding vehicle!";
	public static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";
	public static final String ERROR = "error";

	/**
	 * Intent extra key for the Serializable ChromeStyle. buildRequestBody runs before the try
	 * block, so if this extra is missing its exception escapes and the receiver gets no reply.
	 */
	public static final String SELECTED_CHROME_STYLE = "SELECTED_CHROME_STYLE";

	public static final String EXTRA_STATUS_RECEIVER = "com.bramerix.android.mi.extra.STATUS_RECEIVER";
	public static final String TEMP_DECODED_RESPONSE = "TEMP_DECODED_RESPONSE";
	public static final String DEVICE_ID_TAG = "deviceid";
	public static final String OPERATOR_TAG = "operatorId";
	public static final String OPCODE_TAG = "opcode";
	public static final String VIN_TAG = "vin";
	public static final String STYLE_ID_TAG = "styleId";
	public static final String LOCAL_TAG = "local";
	public static final String AGENT_TAG = "agent";
	public static final String DECODE_VIN = "decodeVin";

	private DecodeResponse receivedDecodeResponse;

	public ChromeStyleService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		handleChromeStyle(intent);
	}

	private void handleChromeStyle(Intent intent)
	{
		Bundle bundle = new Bundle();
		String response = "";
		String server = Mi.Current.Server();

		// An empty server setting is replaced with a fixed host, which is also stored through
		// AppUtil.setServerPreference before the request is built.
		if (server.equals(""))
		{
			server = "app-server.example";
			AppUtil.setServerPreference(this, server);
		}

		ChromeStyle chromeStyle = (ChromeStyle) intent.getSerializableExtra(SELECTED_CHROME_STYLE);
		ResultReceiver status_receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);

		String xml = buildRequestBody(chromeStyle);
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		// The XML body goes out as the single form field named XML.
		urlParameters.add(new BasicNameValuePair("XML", xml));

		try
		{
			UrlEncodedFormEntity my_urlEncodedFormEntity = new UrlEncodedFormEntity(urlParameters);
			URL url;

			String urlString = "http://" + server + "/tabletRequest";
			LogUtil.LOGD(TAG, urlString);
			url = new URL(urlString);
			/**
			 * We are declaring HttpURLConnection instance here
			 */
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// Output must be enabled before getOutputStream is called, or the POST body cannot be
			// written.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);

			OutputStream os = connection.getOutputStream();
			my_urlEncodedFormEntity.writeTo(os);
			os.flush();
			// if the server is error less and all ok then the response code
			// would be 200.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			// Lines are joined without their terminators, so the plist parser gets the reply as
			// one string.
			while ((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
			response = new String(builder);

			connection.disconnect();

			// Only a 200 reply is parsed. A code of 400 or above makes getInputStream throw first,
			// so that case ends as SERVER_ERROR instead of DECODE_ERROR.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				CdemoPlistParser cdemoPListParser = new CdemoPlistParser(new ByteArrayInputStream(response.getBytes()));
				DecodeResponse decodeResponse = new DecodeResponse(cdemoPListParser);
				if (decodeResponse != null)
				{
					// A null success flag is treated as false. The parsed response is passed on
					// with no local fields added.
					Boolean status = false;
					if (decodeResponse.getSuccess() != null)
						status = decodeResponse.getSuccess();
					bundle.putBoolean(STATUS, status);
					bundle.putString(MESSAGE, decodeResponse.getMessage());
					bundle.putSerializable(TEMP_DECODED_RESPONSE, decodeResponse);
				}
				else
				{
					bundle.putString(ERROR, DECODE_ERROR);
				}

			}
			else
			{
				bundle.putString(ERROR, DECODE_ERROR);
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			bundle.putString(ERROR, SERVER_ERROR);
		}
		catch (ProtocolException e)
		{
			e.printStackTrace();
			bundle.putString(ERROR, SERVER_ERROR);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			bundle.putString(ERROR, SERVER_ERROR);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			bundle.putString(ERROR, SERVER_ERROR);
		}
		catch (PlistParsingException e)
		{
			e.printStackTrace();
			bundle.putString(ERROR, SERVER_ERROR);
		}
		catch (Exception e)
		{
			// The final catch-all turns any other exception in the try block, such as a runtime
			// error while parsing, into SERVER_ERROR. The finally block then still sends a bundle.
			e.printStackTrace();
			bundle.putString(ERROR, SERVER_ERROR);
		}
		finally
		{
			// The result code is always RESULT_OK, so the receiver must check ERROR and STATUS to
			// learn the outcome.
			if (status_receiver != null)
			{
				status_receiver.send(Activity.RESULT_OK, bundle);
			}
		}
	}

	/**
	 * Function for building the request body.
	 */
	private String buildRequestBody(ChromeStyle style)
	{
		// Builds flat XML elements with no root, in this order: operator, opcode, the VIN of the
		// stored decode, style id, agent, country and language.
		StringBuilder xml;

		String operatorId = Mi.Current.Username();
		AppUser signedInUser = AppUserDao.getSignedInUser();
		// Only the exact display names English and français map to EN and FR. Any other display
		// language leaves my_language null.
		String langu = Locale.getDefault().getDisplayLanguage();
		String my_language = null;
		if (langu != null)
		{
			if (langu.equals("English"))
				my_language = "EN";
			else if (langu.equals("fran\u00e7ais"))
				my_language = "FR";
		}

		xml = new StringBuilder();
		xml.append(CdemoUtility.createXmlTag(OPERATOR_TAG, operatorId));
		xml.append(CdemoUtility.createXmlTag(OPCODE_TAG, DECODE_VIN));
		xml.append(CdemoUtility.createXmlTag(VIN_TAG, Mi.Current.DecodeResponse().getVin()));
		// getStyleId() is converted with toString, so a null style id throws here.
		xml.append(CdemoUtility.createXmlTag(STYLE_ID_TAG, style.getStyleId().toString()));
		xml.append(CdemoUtility.createXmlTag(AGENT_TAG, "iphone"));
		xml.append(CdemoUtility.createXmlTag(LOCAL_TAG, signedInUser.country));
		xml.append(CdemoUtility.createXmlTag("device_lang", my_language));

		return xml.toString();
	}

}
