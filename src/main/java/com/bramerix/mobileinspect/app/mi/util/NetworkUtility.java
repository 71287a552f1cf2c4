/*
 * Both request methods build an HttpPost against the current server from Mi.Current and run it
 * through execute. execute copies the status line and buffers the whole body, so callers can read
 * it after the client is gone and more than once. Response headers are not copied.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts requests to the server named in the settings and hands back its answer as a
 * BasicHttpResponse whose body is already read.
 */
public class NetworkUtility {

    private final Context context;

    public NetworkUtility(Context context) {
        this.context = context;
    }

    /**
     * Posts one form parameter, such as the XML request, to the server's tablet request handler.
     */
    public HttpResponse requestData(String parameter, String value) throws IOException {
        HttpPost post = new HttpPost("http://" + Mi.Current.Server() + "/tabletRequest");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(parameter, value));
        // Form-encodes the single pair in UTF-8, so XML markup travels escaped inside a
        // URL-encoded form body.
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return execute(post);
    }

    /**
     * Sends one inspection photo as a JPEG in a multipart form.
     */
    public HttpResponse requestMultipartImage(String photoName, String inspectionId, Bitmap bitmap,
                                              Activity activity, int questionId) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bitmap is re-encoded as JPEG at quality 90, fully in memory, whatever its source
        // format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpPost post = new HttpPost("http://" + Mi.Current.Server() + "/mobilerequest.do?method=uploadPhoto");
        // Sends three text fields and the image as the part "photo", with photoName as its file
        // name.
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody(MiConstant.INSPECTION_ID_TAG, inspectionId)
                .addTextBody(MiConstant.Q_ID_ATTR, String.valueOf(questionId))
                .addTextBody(MiConstant.PHOTO_NAME_ATTR, photoName)
                .addBinaryBody("photo", jpeg.toByteArray(), ContentType.create("image/jpeg"), photoName)
                .build());
        return execute(post);
    }

    public static InputStream getResponseBody(HttpResponse response) throws IOException {
        // Null when the response had no body.
        return response.getEntity() == null ? null : response.getEntity().getContent();
    }

    private HttpResponse execute(HttpPost post) throws IOException {
        // A new client is made for each request, so no connection or cookie state carries over
        // between calls.
        HttpResponse response = new DefaultHttpClient().execute(post);
        BasicHttpResponse answer = new BasicHttpResponse(response.getStatusLine());
        if (response.getEntity() != null) {
            // BufferedHttpEntity reads a streamed body fully into memory here, before this method
            // returns.
            answer.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return answer;
    }
}
