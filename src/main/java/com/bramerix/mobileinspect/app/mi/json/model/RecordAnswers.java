/*
 * Holds one Vehicle and a list of ConditionModel answers, both filled by Gson from the JSON.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A record retrieved from the server: its vehicle and the answers given for it.
 */
public class RecordAnswers {

    @Expose
    private Vehicle vehicle;

    @Expose
    private List<ConditionModel> answers;
}
