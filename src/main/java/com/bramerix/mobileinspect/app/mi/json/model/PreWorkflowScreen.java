/*
 * Describes one pre-workflow screen: its order, title, an identifier object and the list of
 * DynamicScreenField entries it contains. Every field carries @Expose and no SerializedName, so
 * JSON keys match the field names exactly, such as screen_order and dynamicScreenFields.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreenIdentifier;
import com.google.gson.annotations.Expose;

import java.util.List;

public class PreWorkflowScreen {

    @Expose
    private int id;


    @Expose
    private int screen_order;

    @Expose
    private String screen_title;

    @Expose
    private PreWorkflowScreenIdentifier screen_identifier;


    /**
     * The list is stored as given, keeping whatever order the JSON or caller supplied, and stays
     * null when never set.
     */
    @Expose
    private List<DynamicScreenField> dynamicScreenFields;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getScreen_order() {
        return screen_order;
    }

    public void setScreen_order(int screen_order) {
        this.screen_order = screen_order;
    }

    public String getScreen_title() {
        return screen_title;
    }

    public void setScreen_title(String screen_title) {
        this.screen_title = screen_title;
    }

    public PreWorkflowScreenIdentifier getScreen_identifier() {
        return screen_identifier;
    }

    public void setScreen_identifier(PreWorkflowScreenIdentifier screen_identifier) {
        this.screen_identifier = screen_identifier;
    }

    public List<DynamicScreenField> getDynamicScreenFields() {
        return dynamicScreenFields;
    }

    public void setDynamicScreenFields(List<DynamicScreenField> dynamicScreenFields) {
        this.dynamicScreenFields = dynamicScreenFields;
    }
}
