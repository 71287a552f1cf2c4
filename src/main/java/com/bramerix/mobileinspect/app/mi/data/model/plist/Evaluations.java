/*
 * Holds one evaluation read from a plist Dict: an id, a description, a severity descriptor string
 * and a photo-point flag. The descriptor string is stored whole and split on demand by
 * descriptorArray, which descriptorList wraps in a list; Question builds one of these from its
 * "evaluation" dict when its evaluation id is above zero.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Evaluations implements Serializable{
	
	private static final long serialVersionUID = 770974057951777757L;
	
	public static final String EVALUATION_ID_KEY = "id";
	public static final String EVALUATION_DESC_KEY = "description";
	public static final String EVALUATION_SEVERITY_KEY = "severityDescriptors";
	public static final String PHOTO_POINT_KEY ="pp";
	
	
	int evalId;
	String description;
	String descriptors;
	boolean photoPoint;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Evaluations(Dict evaDict){
		evalId = CdemoPlistParser.getIntegerElement(EVALUATION_ID_KEY, evaDict);
		description = CdemoPlistParser.getStringElement(EVALUATION_DESC_KEY, evaDict);
		descriptors = CdemoPlistParser.getStringElement(EVALUATION_SEVERITY_KEY, evaDict);
		photoPoint = CdemoPlistParser.getBooleanElement(PHOTO_POINT_KEY, evaDict);
		
	}

	/**
	 * @return the evalId
	 */
	public int getEvalId() {
		return evalId;
	}

	/**
	 * @param evalId the evalId to set
	 */
	public void setEvalId(int evalId) {
		this.evalId = evalId;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the descriptors
	 */
	public String getDescriptors() {
		return descriptors;
	}

	/**
	 * @param descriptors the descriptors to set
	 */
	public void setDescriptors(String descriptors) {
		this.descriptors = descriptors;
	}

	/**
	 * @return the photoPoint
	 */
	public boolean isPhotoPoint() {
		return photoPoint;
	}

	/**
	 * @param photoPoint the photoPoint to set
	 */
	public void setPhotoPoint(boolean photoPoint) {
		this.photoPoint = photoPoint;
	}
	
	
	public String[] descriptorArray(){
		// The Java literal is the two-character regex \\, which matches one literal backslash, so
		// a descriptor string a\b\c splits into a, b and c.
		String separator = "\\\\";
		
		// descriptors must not be null here. String.split also drops trailing empty pieces, so
		// a\b\ gives two elements, not three.
		return descriptors.split(separator);
		
		
	}
	
	/**
	 * Copies the split pieces into a new ArrayList in the same order, so the caller can add or
	 * remove items without affecting descriptors; each call splits again.
	 */
	public List<String> descriptorList(){
		
		List<String> descriptorList;
		descriptorList = new ArrayList<String>();
		
		String[] descriptorArray = descriptorArray();
		
		for(int i=0; i<descriptorArray.length; i++)
		{
			descriptorList.add(descriptorArray[i]);
		}
		
		return descriptorList;
		
	}

}
