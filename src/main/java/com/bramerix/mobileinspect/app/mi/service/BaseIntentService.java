/*
 * Gives subclasses static helpers for HttpURLConnection work: one reads a body as text and one
 * rejects non-2xx statuses. Both report trouble as IOException, and HandlerException is one.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.IntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Base of the app's IntentServices that call the server: reads a response body and turns an HTTP
 * error status into a HandlerException.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    /**
     * Reads the whole stream as text, lines joined by newlines, and closes it.
     */
    protected static String readInputStream(InputStream inputStream) throws IOException {
        // Decodes the bytes as UTF-8 whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with '\n', and readLine drops line
                // terminators, so "a\r\nb" becomes "a\nb\n"; an empty stream gives an empty
                // string.
                sb.append(line).append('\n');
            }
        } finally {
            // Closing the reader also closes inputStream, even when reading fails.
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Throws HandlerException on any status outside 2xx.
     */
    protected static void throwIfErrors(HttpURLConnection urlConnection) throws IOException {
        final int status = urlConnection.getResponseCode();
        // Accepts 200 to 299, so 204 passes while 304 and 404 throw; -1, which getResponseCode
        // returns for a response that is not valid HTTP, throws too.
        if (status < 200 || status >= 300) {
            throw new HandlerException("Error response " + status + " " + urlConnection.getResponseMessage()
                    + " from " + urlConnection.getURL());
        }
    }

    /**
     * An IOException, so a caller's IOException handling also catches it.
     */
    public static class HandlerException extends IOException {
        public HandlerException() {
        }

        public HandlerException(String message) {
            super(message);
        }

        public HandlerException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }
    }
}
