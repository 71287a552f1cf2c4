/*
 * Mutable holder that pairs a photo file name with an inspection id and a position; with no
 * constructor, the strings start null and the position starts at 0.
 */
package com.bramerix.mobileinspect.app.mi.data.model;

public class PhotoPlaceHolder {
    private String photoName;
    private String InspectionID;
    private int placeInArray;

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getInspectionID() {
        return InspectionID;
    }

    public void setInspectionID(String inspectionID) {
        InspectionID = inspectionID;
    }

    public int getPlaceInArray() {
        return placeInArray;
    }

    public void setPlaceInArray(int placeInArray) {
        this.placeInArray = placeInArray;
    }
}
