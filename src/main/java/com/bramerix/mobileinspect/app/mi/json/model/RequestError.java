/*
 * Gson fills both fields from the JSON keys error and message.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.google.gson.annotations.Expose;

/**
 * The server's answer to a failed request: a non-zero error and its message.
 */
public class RequestError {

    @Expose
    private int error;

    @Expose
    private String message;
}
