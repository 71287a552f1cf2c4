/*
 * Id and identifier string naming a pre-workflow screen, used for both the current and the next
 * screen reference.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * subdata object for PREworkflowScreen
 */
public class PreWorkflowScreenIdentifier implements Serializable {

    @SerializedName("id")
    public Integer preWorkflowScreenId;
    @SerializedName("identifier")
    public String identifier;
}
