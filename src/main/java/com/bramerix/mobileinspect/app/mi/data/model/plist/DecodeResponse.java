/*
 * Turns a parsed decode reply into a serializable object holding vehicle details and the option
 * lists offered for it. The parser constructor reads the scalar fields from root keys, converts
 * each plain-string option array with toStringArray, and builds the Body and ChromeStyle lists
 * through extractBodies and extractStyles. When exactly one style comes back it is also stored as
 * the selected style. inspectionType and datafeed are never read from the plist and change only
 * through their setters.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DecodeResponse implements Serializable{
	
	private static final long serialVersionUID = -6470948446989103774L;
	
	
	private static final String CAUSE_KEY="cause";
	public static final String MESSAGE_KEY = "message";
	public static final String SUCCESS_KEY = "success";
	private static final String STOCKNUMBER_KEY = "stockNumber";
	
	private static final String INSPECTION_ID_KEY = "inspectionId";
	private static final String MODEL_KEY = "model";
	private static final String MAKE_KEY = "make";
	private static final String YEAR_KEY = "year";
	private static final String COUNTRY_KEY = "country";
	private static final String VIN_KEY ="vin";
	private static final String BODIES_KEY = "bodies";
	private static final String EXT_COLOURS_KEY="extColours";
	private static final String INT_COLOURS_KEY = "intColours";
	private static final String ENGINES_KEY="engines";
	private static final String TRANSMISSIONS_KEY="transmissions";
	private static final String DRIVE_TRAINS_KEY="driveTrains";
	private static final String STYLES_KEY="styles";
	private static final String TRIM_KEY="trim";
	
	
	/**
	 * Each scalar field below holds whatever the parser returned for its root key; how a missing
	 * key shows up is decided by the parser, not here.
	 */
	private String message;
	private String vin;
	private String stockNumber;
	private String inspectionId;
	private String country;
	private String year;
	private String make;
	private String model;
	private String trimLevel;
	private String cause;
	
	private List<Body> bodies;
	/**
	 * Parallel to bodies: extractBodies appends each body's name at the same position as the body,
	 * so bodyNames.get(i) equals bodies.get(i).getBodyName(), and both lists are null together.
	 */
	private List<String> bodyNames;
	private String[] extColours;
	private String[] intColours;
	private String[] engines;
	private String[] transmissions;
	private String[] driveTrains;
	private List<ChromeStyle> styles;
	/**
	 * Set by the constructor only when styles has exactly one entry; otherwise it stays null until
	 * setSelectedStyle is called.
	 */
	private ChromeStyle selectedStyle;
	
	
	private Boolean success;
	
	private InspectionType inspectionType;
	private Datafeed datafeed;
	
		
	public DecodeResponse(){}
	
	
		
	
	/**
	 * Steps run top to bottom, and extractStyles must run before the single-style check at the
	 * end, because that check reads the styles field it fills.
	 */
	public DecodeResponse(CdemoPlistParser plist){
		
		setSuccess(plist.getBooleanRootElement(SUCCESS_KEY));
		setMessage(plist.getStringRootElement(MESSAGE_KEY));
		setVin(plist.getStringRootElement(VIN_KEY));
		setStockNumber(plist.getStringRootElement(STOCKNUMBER_KEY));
		setInspectionId(plist.getStringRootElement(INSPECTION_ID_KEY));
		setCountry(plist.getStringRootElement(COUNTRY_KEY));
		setYear(plist.getStringRootElement(YEAR_KEY));
		setMake(plist.getStringRootElement(MAKE_KEY));
		setModel(plist.getStringRootElement(MODEL_KEY));
		setTrimLevel(plist.getStringRootElement(TRIM_KEY));
		
		setCause(plist.getStringRootElement(CAUSE_KEY));
		
		// The five option lists all follow the same pattern: fetch the root array, turn it into
		// String[] with toStringArray, store it. They are independent, so their order does not
		// matter.
		Array extColoursArray = plist.getArrayRootElement(EXT_COLOURS_KEY);
		String[] extColoursStringArray = plist.toStringArray(extColoursArray);
		setExtColours(extColoursStringArray);
		
		Array intColoursArray = plist.getArrayRootElement(INT_COLOURS_KEY);
		String[] intColoursStringArray = plist.toStringArray(intColoursArray);
		setIntColours(intColoursStringArray);
		
		Array engineArray = plist.getArrayRootElement(ENGINES_KEY);
		String[] engineStringArray = plist.toStringArray(engineArray);
		setEngines(engineStringArray);
		
		Array transmissionArray = plist.getArrayRootElement(TRANSMISSIONS_KEY);
		String[] transmissionStringArray = plist.toStringArray(transmissionArray);
		setTransmissions(transmissionStringArray);
		
		Array driveTrainArray = plist.getArrayRootElement(DRIVE_TRAINS_KEY);
		String[] driveTrainStringArray = plist.toStringArray(driveTrainArray);
		setDriveTrains(driveTrainStringArray);
		
		// Unlike the string lists, bodies and styles hold dicts and go through helpers that build
		// model objects from each entry.
		Array bodiesArray = plist.getArrayRootElement(BODIES_KEY);
		extractBodies(bodiesArray);
		
		Array stylesArray = plist.getArrayRootElement(STYLES_KEY);
		extractStyles(stylesArray);
		
		// Example: a reply with one style dict gives a styles list of size 1, so that style is
		// preselected; with zero or several styles, or none at all, selectedStyle stays null.
		if(getStyles() != null && getStyles().size() ==1)
		{
			setSelectedStyle(getStyles().get(0));
		}
		
	}



	public Boolean getSuccess() {
		return success;
	}


	public void setSuccess(Boolean success) {
		this.success = success;
	}



	public String getMessage() {
		return message;
	}



	public void setMessage(String message) {
		this.message = message;
	}



	public String getVin() {
		return vin;
	}



	public void setVin(String vin) {
		this.vin = vin;
	}



	public String getStockNumber() {
		return stockNumber;
	}



	public void setStockNumber(String stockNumber) {
		this.stockNumber = stockNumber;
	}



	public String getInspectionId() {
		return inspectionId;
	}



	public void setInspectionId(String inspectionId) {
		this.inspectionId = inspectionId;
	}



	public String getCountry() {
		return country;
	}



	public void setCountry(String country) {
		this.country = country;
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



	public List<Body> getBodies() {
		return bodies;
	}



	public void setBodies(List<Body> bodies) {
		this.bodies = bodies;
	}
	
	
	
	

	public List<String> getBodyNames() {
		return bodyNames;
	}



	public void setBodyNames(List<String> bodyNames) {
		this.bodyNames = bodyNames;
	}



	public String[] getExtColours() {
		return extColours;
	}



	public void setExtColours(String[] extColours) {
		this.extColours = extColours;
	}



	public String[] getIntColours() {
		return intColours;
	}



	public void setIntColours(String[] intColours) {
		this.intColours = intColours;
	}



	public String[] getEngines() {
		return engines;
	}



	public void setEngines(String[] engines) {
		this.engines = engines;
	}



	public String[] getTransmissions() {
		return transmissions;
	}



	public void setTransmissions(String[] transmissions) {
		this.transmissions = transmissions;
	}



	public String[] getDriveTrains() {
		return driveTrains;
	}



	public void setDriveTrains(String[] driveTrains) {
		this.driveTrains = driveTrains;
	}



	public List<ChromeStyle> getStyles() {
		return styles;
	}



	public void setStyles(List<ChromeStyle> styles) {
		this.styles = styles;
	}



	public ChromeStyle getSelectedStyle() {
		return selectedStyle;
	}



	public void setSelectedStyle(ChromeStyle selectedStyle) {
		this.selectedStyle = selectedStyle;
	}



	public InspectionType getInspectionType() {
		return inspectionType;
	}



	public void setInspectionType(InspectionType inspectionType) {
		this.inspectionType = inspectionType;
	}



	public Datafeed getDatafeed() {
		return datafeed;
	}



	public void setDatafeed(Datafeed datafeed) {
		this.datafeed = datafeed;
	}



	/**
	 * @return the trimLevel
	 */
	public String getTrimLevel() {
		return trimLevel;
	}




	/**
	 * @param trimLevel the trimLevel to set
	 */
	public void setTrimLevel(String trimLevel) {
		this.trimLevel = trimLevel;
	}




	/**
	 * A null or empty array sets both bodies and bodyNames to null rather than to empty lists, so
	 * callers must check for null. Otherwise each entry is cast to Dict and kept only when its
	 * getType reports DICT, in array order.
	 */
	private void extractBodies(Array bodyArrays){
		if (bodyArrays !=null && bodyArrays.size() != 0)
		{
			// Built in local lists and assigned only after the loop, so the fields change in one
			// step once every entry has been read.
			ArrayList<Body> bodiesTemp = new ArrayList<Body>();
			ArrayList<String> bodyNamesTemp = new ArrayList<String>();
			for(int i=0; i<bodyArrays.size(); i++){
				Dict bodyDict = (Dict) bodyArrays.get(i);
					if(bodyDict.getType() == PListObjectType.DICT){
						Body body = new Body(bodyDict);
						bodiesTemp.add(body);
						bodyNamesTemp.add(body.getBodyName());
					}
			}
			
			bodies = bodiesTemp;
			bodyNames =bodyNamesTemp;
		}
		else
		{
			bodies = null;
			bodyNames = null;
		}
		
	}
	
	/**
	 * Mirrors extractBodies for styles: null or empty input leaves styles null, otherwise each
	 * entry whose getType is DICT becomes a ChromeStyle, keeping array order.
	 */
	private void extractStyles(Array styleArrays){
		if(styleArrays != null && styleArrays.size() !=0)
		{
			ArrayList<ChromeStyle> stylesTemp = new ArrayList<ChromeStyle>();
			
			for(int i =0; i<styleArrays.size(); i++){
				Dict styleDict = (Dict) styleArrays.get(i);
				if(styleDict.getType() == PListObjectType.DICT){
					ChromeStyle style = new ChromeStyle(styleDict);
					stylesTemp.add(style);
				}
				
			}
			
			styles = stylesTemp;
		}
		else
		{
			styles = null;
		}
		
	}
	
	/**
	 * Returns the style names in the same order as styles. When styles is null it returns an empty
	 * array, not null; two styles give an array of length 2 holding their getStyleName values.
	 */
	public String[] getStylesNames(){
		// Sizing the array from the null check keeps the loop below and the returned length in
		// step.
		String[] stylesArray = new String[styles ==null? 0:styles.size()];
		
			if (styles != null){
				for(int i=0; i<styles.size(); i++){
					ChromeStyle style = styles.get(i);
					stylesArray[i] = style.getStyleName();
				}
			}
		
		
		return stylesArray;
	}




	/**
	 * @return the cause
	 */
	public String getCause() {
		return cause;
	}




	/**
	 * @param cause the cause to set
	 */
	public void setCause(String cause) {
		this.cause = cause;
	}
	
}
