/*
 * Holds the server's initial refresh reply: a success flag, a message, two video-related strings,
 * a tire list, four tire size lists and a make/model list. The constructor reads each value from a
 * root key of the parsed plist and stores it through its setter, turning every array with
 * toStringArray. Fields are public as well as reachable through getters and setters, so code may
 * read or change them either way.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.plist.PListObject;
import com.bramerix.mobileinspect.app.mi.util.plist.PListType;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

@PListObject(PListType.DictType)

public class InitialRefresh {
	
	/**
	 * These keys are the exact root names read by the constructor. Field names use underscores,
	 * such as tire_size_one, while the keys are camelCase, such as tireSizeOne, so renaming a
	 * field does not change what is read.
	 */
	private static final String MESSAGE_KEY = "message";
	private static final String SUCCESS_KEY = "success";
	private static final String MAKEMODEL_LIST = "makemodelList";
	private static final String TIRE_SIZE_FOUR = "tireSizeFour";
	private static final String TIRE_SIZE_THREE ="tireSizeThree";
	private static final String TIRE_SIZE_TWO ="tireSizeTwo" ;
	private static final String TIRE_SIZE_ONE="tireSizeOne";
	private static final String TIRE_LIST ="tireList";
	private static final String YOUTUBE = "youtube";
	private static final String YOUTUBE_API_KEY="youtube_api_key";
	
	/**
	 * Starts false, but the constructor always replaces it with whatever getBooleanRootElement
	 * returns for "success".
	 */
	public boolean success = false;
	public String message;
	public String youtube_api_key;
	public String youtube;
	/**
	 * tire_list and the four tire_size arrays come from five separate keys; this class keeps no
	 * length or index link between them.
	 */
	public String[] tire_list; 
	public String[] tire_size_one;
	public String[] tire_size_two; 
	public String[] tire_size_three;
	public String[] tire_size_four; 
	public String[] makemodelList; 
	

	
	/**
	 * Each read is independent of the others, so the sequence can be reordered freely. How absent
	 * keys or arrays show up in the fields is decided by the parser's methods.
	 */
	public InitialRefresh(CdemoPlistParser plist){
		
		setSuccess(plist.getBooleanRootElement(SUCCESS_KEY));
		setMessage(plist.getStringRootElement(MESSAGE_KEY));
		setYoutube_api_key(plist.getStringRootElement(YOUTUBE_API_KEY));
		setYoutube(plist.getStringRootElement(YOUTUBE));
		// Every array follows the same two steps, fetch the root Array and then convert it with
		// toStringArray, so adding a list means adding a key constant, a field and one such pair.
		Array tireArray = plist.getArrayRootElement(TIRE_LIST);
	    setTire_list(plist.toStringArray(tireArray));
	    Array tireOne = plist.getArrayRootElement(TIRE_SIZE_ONE);
	    setTire_size_one(plist.toStringArray(tireOne));
	    Array tireTwo = plist.getArrayRootElement(TIRE_SIZE_TWO);
	    setTire_size_two(plist.toStringArray(tireTwo));
	    Array tireThree = plist.getArrayRootElement(TIRE_SIZE_THREE);
	    setTire_size_three(plist.toStringArray(tireThree));
	    Array tireFour = plist.getArrayRootElement(TIRE_SIZE_FOUR);
	    setTire_size_four(plist.toStringArray(tireFour));
	    // The make/model list uses the same key and field name, makemodelList.
	    Array makeModelArray = plist.getArrayRootElement(MAKEMODEL_LIST);
	    setMakemodelList(plist.toStringArray(makeModelArray));
	    

		
	}
	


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



	public String[] getTire_list() {
		return tire_list;
	}



	public void setTire_list(String[] tire_list) {
		this.tire_list = tire_list;
	}



	public String[] getTire_size_one() {
		return tire_size_one;
	}



	public void setTire_size_one(String[] tire_size_one) {
		this.tire_size_one = tire_size_one;
	}



	public String[] getTire_size_two() {
		return tire_size_two;
	}



	public void setTire_size_two(String[] tire_size_two) {
		this.tire_size_two = tire_size_two;
	}



	public String[] getTire_size_three() {
		return tire_size_three;
	}



	public void setTire_size_three(String[] tire_size_three) {
		this.tire_size_three = tire_size_three;
	}



	public String[] getTire_size_four() {
		return tire_size_four;
	}



	public void setTire_size_four(String[] tire_size_four) {
		this.tire_size_four = tire_size_four;
	}



	public String[] getMakemodelList() {
		return makemodelList;
	}



	public void setMakemodelList(String[] makemodelList) {
		this.makemodelList = makemodelList;
	}

}
