/*
 * Carries only the group's title, read by Gson from the JSON key title.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The group a dynamic screen field is shown under.
 */
public class FieldGroup implements Serializable {

    @Expose
    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }
}
