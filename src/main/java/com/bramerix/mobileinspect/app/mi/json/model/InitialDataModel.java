/*
 * Carries an initial data response: a success flag and message, YouTube key and setting strings, a
 * list of tire strings, four lists of TireSize values and a list of make-model strings. Getters
 * hand back the stored list objects themselves, so changes made through a returned list show in
 * this object.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import java.util.List;

public class InitialDataModel {

    /**
     * success is primitive and reads false if never set, so a response lacking it looks like a
     * failure.
     */
    private boolean success;
    private String message;

    private String youtube_api_key;
    private String youtube;
    /**
     * Lists stay null, not empty, when never set, so readers must check before iterating.
     */
    private List<String> tireList;
    /**
     * The four size lists share the TireSize type and differ only by the field that holds them.
     */
    private List<TireSize> tireSizeOne;
    private List<TireSize> tireSizeTwo;
    private List<TireSize> tireSizeThree;
    private List<TireSize> tireSizeFour;
    private List<String> makemodelList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getYoutube_api_key() {
        return youtube_api_key;
    }

    public void setYoutube_api_key(String youtube_api_key) {
        this.youtube_api_key = youtube_api_key;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public List<String> getTireList() {
        return tireList;
    }

    public void setTireList(List<String> tireList) {
        this.tireList = tireList;
    }

    public List<TireSize> getTireSizeOne() {
        return tireSizeOne;
    }

    public void setTireSizeOne(List<TireSize> tireSizeOne) {
        this.tireSizeOne = tireSizeOne;
    }

    public List<TireSize> getTireSizeTwo() {
        return tireSizeTwo;
    }

    public void setTireSizeTwo(List<TireSize> tireSizeTwo) {
        this.tireSizeTwo = tireSizeTwo;
    }

    public List<TireSize> getTireSizeThree() {
        return tireSizeThree;
    }

    public void setTireSizeThree(List<TireSize> tireSizeThree) {
        this.tireSizeThree = tireSizeThree;
    }

    public List<TireSize> getTireSizeFour() {
        return tireSizeFour;
    }

    public void setTireSizeFour(List<TireSize> tireSizeFour) {
        this.tireSizeFour = tireSizeFour;
    }

    public List<String> getMakemodelList() {
        return makemodelList;
    }

    public void setMakemodelList(List<String> makemodelList) {
        this.makemodelList = makemodelList;
    }
}
