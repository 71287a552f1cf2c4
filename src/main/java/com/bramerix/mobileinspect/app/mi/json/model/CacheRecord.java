/*
 * Maps one row of cache_records, a flat copy of a server listing with no foreign link to the
 * records table. ORMLite stores the columns, and the same class crosses Android components as a
 * single JSON string in a Parcel.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A record found on the server for the Studio, kept on the device with the status it was listed
 * under and the user who listed it. createDate is the creation time in milliseconds.
 */
@DatabaseTable(tableName = "cache_records")
public class CacheRecord implements Parcelable {

    /** The device's row id; an id coming with the JSON is replaced on create. */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String inspectionId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String vin;
    @DatabaseField
    public String stockNumber;
    @DatabaseField
    public String inspectionType;
    @DatabaseField
    public String dealerName;
    @DatabaseField
    public String createBy;
    @DatabaseField
    public String createDate;
    @DatabaseField
    private String frontPhotoName;
    @DatabaseField
    private int status;
    @DatabaseField
    private String userName;

    private transient Bitmap frontPhoto;

    public String getInspectionId() {
        return inspectionId;
    }

    public String getTitle() {
        return title;
    }

    public String getStockNumber() {
        return stockNumber;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public String getDealerName() {
        return dealerName;
    }

    public String getCreateBy() {
        return createBy;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getFrontPhotoName() {
        return frontPhotoName;
    }

    public void setFrontPhotoName(String frontPhotoName) {
        this.frontPhotoName = frontPhotoName;
    }

    public void setFrontPhoto(Bitmap frontPhoto) {
        this.frontPhoto = frontPhoto;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Crosses a parcel as JSON, without the photo. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A plain Gson writes every non-transient field, so the row id, status and userName travel
        // too.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<CacheRecord> CREATOR = new Parcelable.Creator<CacheRecord>() {
        public CacheRecord createFromParcel(Parcel in) {
            // Restores those fields from the string, with frontPhoto left null.
            return new Gson().fromJson(in.readString(), CacheRecord.class);
        }

        public CacheRecord[] newArray(int size) {
            return new CacheRecord[size];
        }
    };
}
