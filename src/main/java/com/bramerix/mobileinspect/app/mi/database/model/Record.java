/*
 * Maps one row of the records table and, through recordValues, the RecordValue rows that belong to
 * it. The vehicle columns are plain properties set by callers. The display helpers instead read
 * the loaded record values and use each value's RecordField for order, title and visibility flags.
 * A Record crosses Android components as one JSON string in a Parcel, so the display helpers need
 * a record read from the database or one given setRecordValues.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * An inspection record. The exposed fields are the vehicle as the server sends and receives it;
 * status, dates and the values of the record's fields stay on the device.
 */
@DatabaseTable(tableName = "records")
public class Record extends Entry implements Parcelable {

    @Expose @DatabaseField
    private String inspectionId;
    /**
     * The JSON key is createBy, while the ORMLite column keeps the field name userName.
     */
    @Expose @SerializedName("createBy") @DatabaseField
    private String userName;
    @DatabaseField
    private Date inspectionDate;
    /** 0 in progress, 1 finished, 2 answers sent, 3 some photos sent, 4 all sent, 5 retrieved. */
    @DatabaseField
    public int status;
    @DatabaseField
    private boolean finished_off_flag;
    @Expose @DatabaseField
    private int structureId;
    /**
     * Here and in the next three fields the JSON keys differ from the field names:
     * inspectionTypeId, inspectionType, vehicleCategoryId and vehicleCategory.
     */
    @Expose @SerializedName("inspectionTypeId") @DatabaseField
    public int typeId;
    @Expose @SerializedName("inspectionType") @DatabaseField
    public String typeName;
    /**
     * Boxed like dealerId, cdemoBodyId and chromeStyleId, so it can be null; it is then stored as
     * NULL and left out of Gson output, which skips nulls by default.
     */
    @Expose @SerializedName("vehicleCategoryId") @DatabaseField
    public Integer catId;
    @Expose @SerializedName("vehicleCategory") @DatabaseField
    private String catName;
    @Expose @DatabaseField
    private Integer dealerId;
    @Expose @DatabaseField
    private String dealerName;
    @Expose @DatabaseField
    private int datafeedId;
    @Expose @DatabaseField
    private String vin;
    @Expose @DatabaseField
    private String stockNumber;
    @Expose @DatabaseField
    private String year;
    @Expose @DatabaseField
    private String make;
    @Expose @DatabaseField
    private String model;
    @Expose @DatabaseField
    private String trimLevel;
    @Expose @DatabaseField
    private String engine;
    @Expose @DatabaseField
    private String transmission;
    @Expose @DatabaseField
    private String driveTrain;
    @Expose @DatabaseField
    private String intColour;
    @Expose @DatabaseField
    private String extColour;
    @Expose @DatabaseField
    private Integer cdemoBodyId;
    @Expose @DatabaseField
    private Integer chromeStyleId;
    @Expose @DatabaseField
    private String chromeStyleName;
    @Expose @DatabaseField
    private boolean decoded;
    @Expose @DatabaseField
    private String combinedVideoName;
    @Expose @DatabaseField
    private String youtubeUrl;
    @Expose @DatabaseField
    private String facebookUrl;
    @Expose @DatabaseField
    private String geoLocation;
    @Expose @DatabaseField
    private String latitude;
    @Expose @DatabaseField
    private String longitude;
    @Expose @DatabaseField
    private String locale;
    /**
     * Names such as device_lang and miapp_build are used as written because both the ORMLite
     * column names and the JSON keys come from them, so renaming one changes both.
     */
    @Expose @DatabaseField
    private String device_lang;
    @Expose @DatabaseField
    private String device_type;
    @Expose @DatabaseField
    private String deviceId;
    @Expose @DatabaseField
    private String miapp_name;
    @Expose @DatabaseField
    private String miapp_os;
    @Expose @DatabaseField
    private String miapp_version;
    @Expose @DatabaseField
    private String miapp_build;

    /**
     * Loaded with the record; "recordValues" is the name the DAO's getEmptyForeignCollection takes.
     * Transient: a copy of the record made through JSON or a parcel leaves the values behind.
     */
    @ForeignCollectionField(eager = true)
    private transient ForeignCollection<RecordValue> recordValues;

    /** The values of the record's title fields (year, make and model), in field order. */
    public String toTitle(Context context) {
        StringBuilder title = new StringBuilder();
        // Copied into a List because Collections.sort needs one and a ForeignCollection is only a
        // Collection; this also leaves the loaded collection's order alone. A null recordValues
        // throws here.
        List<RecordValue> values = new ArrayList<RecordValue>(recordValues);
        // Ascending field_order, so the title parts follow field order rather than load order.
        Collections.sort(values, (a, b) -> a.record_field.field_order - b.record_field.field_order);
        for (RecordValue value : values) {
            if (value.record_field.title_flag) {
                // The separator is added before every part except the first, so there is no
                // leading or trailing space. Year 2015 (order 3), Ford (4) and Focus (5) give
                // "2015 Ford Focus"; with no title fields the result is empty.
                title.append(title.length() > 0 ? " " : "").append(value.record_value);
            }
        }
        return title.toString();
    }

    public String toStatusString(Context context) {
        // status indexes the record_status array directly, so it must lie within the array's
        // bounds; for example, status 1 returns the array's second entry.
        return context.getResources().getStringArray(R.array.record_status)[status];
    }

    /** Field title to value, for the fields shown in the records list. */
    public TreeMap<String, String> getSortedListRecordValues(Context context) {
        // Keyed by field_title, so entries come out in alphabetical title order rather than field
        // order, and of two fields with the same title only the later value is kept.
        TreeMap<String, String> values = new TreeMap<String, String>();
        for (RecordValue value : recordValues) {
            if (value.record_field.display_on_list_view) {
                values.put(value.record_field.field_title, value.record_value);
            }
        }
        return values;
    }

    /** Field title to value, for the fields shown in the record's details. */
    public TreeMap<String, String> getSortedDetailRecordValues(Context context) {
        // Same rules as the list map, filtered by display_on_detail_view instead; one field can
        // appear in both maps.
        TreeMap<String, String> values = new TreeMap<String, String>();
        for (RecordValue value : recordValues) {
            if (value.record_field.display_on_detail_view) {
                values.put(value.record_field.field_title, value.record_value);
            }
        }
        return values;
    }

    public String getInspectionId() { return inspectionId; }
    public void setInspectionId(String inspectionId) { this.inspectionId = inspectionId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public Date getInspectionDate() { return inspectionDate; }
    public void setInspectionDate(Date inspectionDate) { this.inspectionDate = inspectionDate; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getStructureId() { return structureId; }
    public void setStructureId(int structureId) { this.structureId = structureId; }
    public int getTypeId() { return typeId; }
    public void setTypeId(int typeId) { this.typeId = typeId; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public Integer getCatId() { return catId; }
    public void setCatId(Integer catId) { this.catId = catId; }
    public String getCatName() { return catName; }
    public void setCatName(String catName) { this.catName = catName; }
    public Integer getDealerId() { return dealerId; }
    public void setDealerId(Integer dealerId) { this.dealerId = dealerId; }
    public String getDealerName() { return dealerName; }
    public void setDealerName(String dealerName) { this.dealerName = dealerName; }
    public void setDatafeedId(int datafeedId) { this.datafeedId = datafeedId; }
    public String getVin() { return vin; }
    public void setVin(String vin) { this.vin = vin; }
    public String getStockNumber() { return stockNumber; }
    public void setStockNumber(String stockNumber) { this.stockNumber = stockNumber; }
    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
    public String getMake() { return make; }
    public void setMake(String make) { this.make = make; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getTrimLevel() { return trimLevel; }
    public void setTrimLevel(String trimLevel) { this.trimLevel = trimLevel; }
    public String getEngine() { return engine; }
    public void setEngine(String engine) { this.engine = engine; }
    public String getTransmission() { return transmission; }
    public void setTransmission(String transmission) { this.transmission = transmission; }
    public String getDriveTrain() { return driveTrain; }
    public void setDriveTrain(String driveTrain) { this.driveTrain = driveTrain; }
    public String getIntColour() { return intColour; }
    public void setIntColour(String intColour) { this.intColour = intColour; }
    public String getExtColour() { return extColour; }
    public void setExtColour(String extColour) { this.extColour = extColour; }
    public Integer getCdemoBodyId() { return cdemoBodyId; }
    public void setCdemoBodyId(Integer cdemoBodyId) { this.cdemoBodyId = cdemoBodyId; }
    public Integer getChromeStyleId() { return chromeStyleId; }
    public void setChromeStyleId(Integer chromeStyleId) { this.chromeStyleId = chromeStyleId; }
    public String getChromeStyleName() { return chromeStyleName; }
    public void setChromeStyleName(String chromeStyleName) { this.chromeStyleName = chromeStyleName; }
    public void setDecoded(boolean decoded) { this.decoded = decoded; }
    public void setCombinedVideoName(String combinedVideoName) { this.combinedVideoName = combinedVideoName; }
    public String getYoutubeUrl() { return youtubeUrl; }
    public void setYoutubeUrl(String youtubeUrl) { this.youtubeUrl = youtubeUrl; }
    public void setFacebookUrl(String facebookUrl) { this.facebookUrl = facebookUrl; }
    public void setGeoLocation(String geoLocation) { this.geoLocation = geoLocation; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public void setLocale(String locale) { this.locale = locale; }
    public void setDevice_lang(String device_lang) { this.device_lang = device_lang; }
    public String getDevice_type() { return device_type; }
    public void setDevice_type(String device_type) { this.device_type = device_type; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getMiapp_name() { return miapp_name; }
    public void setMiapp_name(String miapp_name) { this.miapp_name = miapp_name; }
    public String getMiapp_os() { return miapp_os; }
    public void setMiapp_os(String miapp_os) { this.miapp_os = miapp_os; }
    public String getMiapp_version() { return miapp_version; }
    public void setMiapp_version(String miapp_version) { this.miapp_version = miapp_version; }
    public String getMiapp_build() { return miapp_build; }
    public void setMiapp_build(String miapp_build) { this.miapp_build = miapp_build; }
    /**
     * Lets a caller attach values to a record that has none, such as a parcelled copy, before
     * using the display helpers.
     */
    public void setRecordValues(ForeignCollection<RecordValue> recordValues) { this.recordValues = recordValues; }

    @Override
    public int describeContents() {
        // Zero: the parcel holds only a string, with no file descriptors.
        return 0;
    }

    /** The record's fields and id cross a parcel as JSON. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A plain Gson does not filter on @Expose, so local-only fields such as status and
        // inspectionDate travel too, while the transient recordValues is skipped.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
        public Record createFromParcel(Parcel in) {
            // Rebuilds every field from the one string; recordValues stays null on the copy.
            return new Gson().fromJson(in.readString(), Record.class);
        }

        public Record[] newArray(int size) {
            return new Record[size];
        }
    };
}
