/*
 * Turns JSON text into model objects with Gson, one method per target type. Each method builds a
 * fresh Gson, parses the text, and replaces a null result with an Exception whose message is
 * "Invalid data received!". Callers therefore always get either a non-null object or an exception.
 * Malformed JSON makes Gson throw its own exception, which reaches the caller unchanged.
 */
package com.bramerix.mobileinspect.app.mi.json.util;

import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.json.model.InitialDataModel;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflow;
import com.bramerix.mobileinspect.app.mi.json.model.RecordAnswers;
import com.bramerix.mobileinspect.app.mi.json.model.RequestError;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Structure;
import com.bramerix.mobileinspect.app.mi.json.model.Vehicle;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class JsonUtil {

    //	get initial data model from json
    public InitialDataModel getInitalDataModelFromJson(String json) throws Exception {
        Gson gson = null;
        InitialDataModel modelObject = null;
        try {
            gson = new Gson();
            // fromJson returns null for null, empty or whitespace-only input and for the literal
            // null, which the check below turns into the generic exception.
            modelObject = gson.fromJson(json, InitialDataModel.class);
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            // Rethrows the same exception object, so the caller sees the original type and
            // message.
            throw e;
        }
    }

    //	get request error from json
    public RequestError getRequestErrorFromJson(String json) throws Exception {
        Gson gson = null;
        RequestError modelObject = null;
        try {
            gson = new Gson();
            modelObject = gson.fromJson(json, RequestError.class);
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            throw e;
        }
    }

    //	get Assignments from json
    public ArrayList<Datafeed> getDataFeedsFromJson(String json) throws Exception {
        Type listType = null;
        Gson gson = null;
        ArrayList<Datafeed> modelObject = null;
        try {
            gson = new Gson();
            // The TypeToken keeps the Datafeed element type that erasure would drop; passing
            // ArrayList.class alone would give a list of maps instead of Datafeed objects.
            listType = new TypeToken<ArrayList<Datafeed>>() {
            }.getType();
            modelObject = gson.fromJson(json, listType);
            // An empty JSON array gives an empty list, not null, so it passes this check.
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            throw e;
        }
    }

    //	get Vehicle items from json
    public ArrayList<Vehicle> getMiStuffFromJson(String json) throws Exception {
        Type listType = null;
        Gson gson = null;
        ArrayList<Vehicle> modelObject = null;
        try {
            gson = new Gson();
            listType = new TypeToken<ArrayList<Vehicle>>() {
            }.getType();
            // Each array element becomes a Vehicle with fields matched by key name; a top-level
            // JSON object instead of an array makes fromJson throw.
            modelObject = gson.fromJson(json, listType);
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            throw e;
        }
    }

    //	get workflow structure from json
    public Structure retriveWorkflowByIdFromJson(String json) throws Exception {
        Gson gson = null;
        Structure modelObject = null;
        try {
            gson = new Gson();
            // JSON keys with no matching field in the target class are skipped rather than
            // rejected, so extra server data does not cause a failure.
            modelObject = gson.fromJson(json, Structure.class);
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            throw e;
        }
    }

    //	get pre workflow structure from json
    public PreWorkflow getPreworkflow(String json) throws Exception {
        Gson gson = null;
        PreWorkflow modelObject = null;
        try {
            gson = new Gson();
            modelObject = gson.fromJson(json, PreWorkflow.class);
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            throw e;
        }
    }

    //	get record answers structure from json
    public RecordAnswers retriveRecordAnswers(String json) throws Exception {
        Gson gson = null;
        RecordAnswers modelObject = null;
        try {
            gson = new Gson();
            modelObject = gson.fromJson(json, RecordAnswers.class);
            if (modelObject == null) {
                throw new Exception("Invalid data received!");
            }
            return modelObject;
        } catch (Exception e) {
            throw e;
        }
    }


}
