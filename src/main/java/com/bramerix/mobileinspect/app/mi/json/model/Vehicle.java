/*
 * Holds one vehicle record as plain fields with getters and setters, filled by Gson when
 * JsonUtil.getMiStuffFromJson turns a JSON array into a list of these objects. Each field name is
 * the JSON key it is read from, because the plain Gson used there applies no naming policy, so the
 * mix of camelCase and snake_case names must stay exactly as written. Keys missing from the JSON
 * leave numbers at 0, booleans false and references null. The class holds no logic and does no
 * validation, so any value may be absent and callers must check for null or zero themselves.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Gson creates instances through the implicit no-argument constructor and then sets fields
 * directly by reflection, so the setters are not called during parsing.
 */
public class Vehicle {

    @Expose
    private long id;

    @Expose
    private int structureId;

    /**
     * Read from the key is_compete exactly as spelled; being an int, it needs a JSON number, and a
     * true or false value makes Gson throw for the whole list.
     */
    @Expose
    private int is_compete;

    @Expose
    private String createBy;

    /**
     * Converted by Gson's built-in Date handling, so the server's date text must be in a form that
     * handling accepts or the whole parse fails.
     */
    @Expose
    private Date createDate;

    @Expose
    private String inspectionId;

    @Expose
    private String vin;

    @Expose
    private int cdemoBodyId;

    @Expose
    private int inspectionTypeId;

    @Expose
    private int vehicleCategoryId;

    @Expose
    private String cdemoBodyName;

    @Expose
    private String stockNumber;

    @Expose
    private int chromeStyleId;

    @Expose
    private String chromeStyleName;

    /**
     * Kept as text, so a JSON number or a string both arrive as a String and no numeric range is
     * checked here.
     */
    @Expose
    private String year;

    @Expose
    private String make;

    @Expose
    private String model;

    @Expose
    private String series;

    @Expose
    private String trimLevel;

    @Expose
    private String engine;

    @Expose
    private String extColour;

    @Expose
    private String intColour;

    /**
     * Stays false when the key is absent, so a missing value and an explicit false look the same.
     */
    @Expose
    private boolean decoded;

    @Expose
    private String transmission;

    @Expose
    private String driveTrain;

    @Expose
    private String deviceId;

    @Expose
    private String inspectionType;

    @Expose
    private String vehicleCategory;

    /**
     * An int like the other ids; a missing key gives 0.
     */
    @Expose
    private int dealerId;

    @Expose
    private String dealerName;

    @Expose
    private int datafeedId;

    /**
     * Latitude and longitude stay as strings, so any numeric parsing and range checking falls to
     * whoever reads them.
     */
    @Expose
    private String latitude;

    @Expose
    private String longitude;

    @Expose
    private String frontPhotoName;

    @Expose
    private String title;

    /**
     * The snake_case names here and below are the literal JSON keys; renaming a field silently
     * stops it from being filled.
     */
    @Expose
    private String video_id;

    @Expose
    private String videoUrl;

    @Expose
    private String device_type;

    @Expose
    private String miapp_name;

    @Expose
    private String miapp_version;

    @Expose
    private String miapp_os;

    @Expose
    private String miapp_build;

    @Expose
    private String original_inspection_id;

    @Expose
    private String locale;

    /**
     * An int set from the JSON, or 0 when the key is absent.
     */
    @Expose
    private int record_status_on_device;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStructureId() {
        return structureId;
    }

    public void setStructureId(int structureId) {
        this.structureId = structureId;
    }

    public int getIs_compete() {
        return is_compete;
    }

    public void setIs_compete(int is_compete) {
        this.is_compete = is_compete;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public int getCdemoBodyId() {
        return cdemoBodyId;
    }

    public void setCdemoBodyId(int cdemoBodyId) {
        this.cdemoBodyId = cdemoBodyId;
    }

    public int getInspectionTypeId() {
        return inspectionTypeId;
    }

    public void setInspectionTypeId(int inspectionTypeId) {
        this.inspectionTypeId = inspectionTypeId;
    }

    public int getVehicleCategoryId() {
        return vehicleCategoryId;
    }

    public void setVehicleCategoryId(int vehicleCategoryId) {
        this.vehicleCategoryId = vehicleCategoryId;
    }

    public String getCdemoBodyName() {
        return cdemoBodyName;
    }

    public void setCdemoBodyName(String cdemoBodyName) {
        this.cdemoBodyName = cdemoBodyName;
    }

    public String getStockNumber() {
        return stockNumber;
    }

    public void setStockNumber(String stockNumber) {
        this.stockNumber = stockNumber;
    }

    public int getChromeStyleId() {
        return chromeStyleId;
    }

    public void setChromeStyleId(int chromeStyleId) {
        this.chromeStyleId = chromeStyleId;
    }

    public String getChromeStyleName() {
        return chromeStyleName;
    }

    public void setChromeStyleName(String chromeStyleName) {
        this.chromeStyleName = chromeStyleName;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getTrimLevel() {
        return trimLevel;
    }

    public void setTrimLevel(String trimLevel) {
        this.trimLevel = trimLevel;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getExtColour() {
        return extColour;
    }

    public void setExtColour(String extColour) {
        this.extColour = extColour;
    }

    public String getIntColour() {
        return intColour;
    }

    public void setIntColour(String intColour) {
        this.intColour = intColour;
    }

    public boolean isDecoded() {
        return decoded;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    public String getTransmission() {
        return transmission;
    }

    public void setTransmission(String transmission) {
        this.transmission = transmission;
    }

    public String getDriveTrain() {
        return driveTrain;
    }

    public void setDriveTrain(String driveTrain) {
        this.driveTrain = driveTrain;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(String inspectionType) {
        this.inspectionType = inspectionType;
    }

    public String getVehicleCategory() {
        return vehicleCategory;
    }

    public void setVehicleCategory(String vehicleCategory) {
        this.vehicleCategory = vehicleCategory;
    }

    public int getDealerId() {
        return dealerId;
    }

    public void setDealerId(int dealerId) {
        this.dealerId = dealerId;
    }

    public String getDealerName() {
        return dealerName;
    }

    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

    public int getDatafeedId() {
        return datafeedId;
    }

    public void setDatafeedId(int datafeedId) {
        this.datafeedId = datafeedId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getFrontPhotoName() {
        return frontPhotoName;
    }

    public void setFrontPhotoName(String frontPhotoName) {
        this.frontPhotoName = frontPhotoName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getMiapp_name() {
        return miapp_name;
    }

    public void setMiapp_name(String miapp_name) {
        this.miapp_name = miapp_name;
    }

    public String getMiapp_version() {
        return miapp_version;
    }

    public void setMiapp_version(String miapp_version) {
        this.miapp_version = miapp_version;
    }

    public String getMiapp_os() {
        return miapp_os;
    }

    public void setMiapp_os(String miapp_os) {
        this.miapp_os = miapp_os;
    }

    public String getMiapp_build() {
        return miapp_build;
    }

    public void setMiapp_build(String miapp_build) {
        this.miapp_build = miapp_build;
    }

    public String getOriginal_inspection_id() {
        return original_inspection_id;
    }

    public void setOriginal_inspection_id(String original_inspection_id) {
        this.original_inspection_id = original_inspection_id;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public int getRecord_status_on_device() {
        return record_status_on_device;
    }

    public void setRecord_status_on_device(int record_status_on_device) {
        this.record_status_on_device = record_status_on_device;
    }
}
