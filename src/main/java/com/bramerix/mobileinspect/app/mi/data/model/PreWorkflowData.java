/*
 * Collects the choices made before the main inspection starts: inspection id, dealer id and name,
 * inspection type, category and datafeed, plus further values in a map keyed by integer. The
 * six-argument constructor does not touch otherData, so it stays null until setOtherData is
 * called.
 */
package com.bramerix.mobileinspect.app.mi.data.model;

import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;

import java.util.Map;

/**
 * Used for managing the data that has been put in by user
 */
public class PreWorkflowData {
    private String inspectionId;
    /**
     * Boxed Integer, so it can be null when no dealer has been chosen yet. Unboxing it without a
     * check would throw.
     */
    private Integer dealerId;
    private String dealername;
    private InspectionType inspectionType;
    private Category category;
    private Datafeed datafeed;
    /**
     * The map is stored by reference through setOtherData, so later changes by the caller show up
     * here.
     */
    private Map<Integer,String> otherData;

    public PreWorkflowData(){

    }

    public PreWorkflowData(String inspectionId, Integer dealerId, String dealername, InspectionType inspectionType, Category category, Datafeed datafeed) {
        this.inspectionId = inspectionId;
        this.dealerId = dealerId;
        this.dealername = dealername;
        this.inspectionType = inspectionType;
        this.category = category;
        this.datafeed = datafeed;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public Integer getDealerId() {
        return dealerId;
    }

    public void setDealerId(Integer dealerId) {
        this.dealerId = dealerId;
    }

    public String getDealername() {
        return dealername;
    }

    public void setDealername(String dealername) {
        this.dealername = dealername;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Datafeed getDatafeed() {
        return datafeed;
    }

    public void setDatafeed(Datafeed datafeed) {
        this.datafeed = datafeed;
    }

    public Map<Integer, String> getOtherData() {
        return otherData;
    }

    public void setOtherData(Map<Integer, String> otherData) {
        this.otherData = otherData;
    }
}
