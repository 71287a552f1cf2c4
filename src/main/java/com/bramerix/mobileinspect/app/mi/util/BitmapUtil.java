/*
 * fetchImage starts an AsyncTask. doInBackground opens the URL and decodes the stream on a worker
 * thread, and onPostExecute hands a decoded bitmap to the listener on the UI thread. The class
 * holds only static members and has a private constructor.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL off the UI thread and hands the bitmap to a listener on the UI thread.
 */
public class BitmapUtil {
    private static final String TAG = LogUtil.makeLogTag(BitmapUtil.class);

    public interface OnFetchCompleteListener {
        void onFetchComplete(Object cookie, Bitmap result);
    }

    /**
     * Downloads and decodes the image at url; the listener is called only when a bitmap was read.
     * The cookie passed to the listener is null.
     */
    public static void fetchImage(final Context context, final String url, final OnFetchCompleteListener listener) {
        // AsyncTask has to be created and executed on the UI thread for onPostExecute to run
        // there.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        // decodeStream returns null for data that is not an image, and that then
                        // reaches onPostExecute the same way as a failure.
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, "Could not fetch " + url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    listener.onFetchComplete(null, result);
                }
            }
        }.execute();
    }

    private BitmapUtil() {
    }
}
