/*
 * JSON form of a Record for submission. The constructor copies category, dealer, inspection and
 * type ids, device fields and app name, OS, version and build from the Record, and sends the
 * record's user name as operator_id. recordValues is not filled by the constructor and must be set
 * through setRecordValues before the record is serialized, or it stays null. The public ints start
 * at 0 until the constructor assigns them from the Record.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

public class DynamicRecord{
    @Expose
    @SerializedName("cat_id")
    public int cat_id;
    @Expose
    @SerializedName("dealer_id")
    public int dealer_id;
    @Expose
    @SerializedName("inspection_id")
    public String inspection_id;
    @Expose
    @SerializedName("inspection_type_id")
    public int inspection_type_id;
    @Expose
    @SerializedName("device_type")
    private String device_type;
    @Expose
    @SerializedName("deviceId")
    private String deviceId;
    @Expose
    @SerializedName("miapp_name")
    private String miapp_name;
    @Expose
    @SerializedName("miapp_os")
    private String miapp_os;
    @Expose
    @SerializedName("miapp_version")
    private String miapp_version;
    @Expose
    @SerializedName("miapp_build")
    private String miapp_build;
    /**
     * Holds the user name taken from the Record, not a separate operator id field.
     */
    @Expose
    @SerializedName("operator_id")
    private String operator_id;
    /**
     * Written under the key "fields" as a list of id/value pairs built by RecordValueJson.
     */
    @Expose
    @SerializedName("fields")
    @ForeignCollectionField
    public Collection<RecordValueJson> recordValues;


    /**
     * Throws if r is null. recordValues is left unset here.
     */
    public DynamicRecord(Record r){
        this.cat_id = r.getCatId();
        this.dealer_id = r.getDealerId();
        this.inspection_id = r.getInspectionId();
        this.inspection_type_id = r.getTypeId();
        this.device_type = r.getDevice_type();
        this.deviceId = r.getDeviceId();
        this.miapp_name = r.getMiapp_name();
        this.miapp_os = r.getMiapp_os();
        this.miapp_version = r.getMiapp_version();
        this.miapp_build = r.getMiapp_build();
        // The Record's user name becomes the operator_id value in the payload.
        this.operator_id = r.getUserName();
    }

    public int getCat_id() {
        return cat_id;
    }

    public void setCat_id(int cat_id) {
        this.cat_id = cat_id;
    }

    public int getDealer_id() {
        return dealer_id;
    }

    public void setDealer_id(int dealer_id) {
        this.dealer_id = dealer_id;
    }

    public String getInspection_id() {
        return inspection_id;
    }

    public void setInspection_id(String inspection_id) {
        this.inspection_id = inspection_id;
    }

    public int getInspection_type_id() {
        return inspection_type_id;
    }

    public void setInspection_type_id(int inspection_type_id) {
        this.inspection_type_id = inspection_type_id;
    }

    public Collection<RecordValueJson> getRecordValues() {
        return recordValues;
    }

    /**
     * Stores the collection by reference, so values added by the caller afterwards are included
     * when the object is serialized.
     */
    public void setRecordValues(Collection<RecordValueJson> recordValues) {
        this.recordValues = recordValues;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMiapp_name() {
        return miapp_name;
    }

    public void setMiapp_name(String miapp_name) {
        this.miapp_name = miapp_name;
    }

    public String getMiapp_os() {
        return miapp_os;
    }

    public void setMiapp_os(String miapp_os) {
        this.miapp_os = miapp_os;
    }

    public String getMiapp_version() {
        return miapp_version;
    }

    public void setMiapp_version(String miapp_version) {
        this.miapp_version = miapp_version;
    }

    public String getMiapp_build() {
        return miapp_build;
    }

    public void setMiapp_build(String miapp_build) {
        this.miapp_build = miapp_build;
    }

    public String getOperator_id() {
        return operator_id;
    }

    public void setOperator_id(String operator_id) {
        this.operator_id = operator_id;
    }
}
