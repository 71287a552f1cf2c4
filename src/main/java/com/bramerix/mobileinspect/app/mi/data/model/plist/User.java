/*
 * Holds the user account details returned as a plist dictionary. The PListValue annotations pair
 * each field with its dictionary key, and PListObject marks the class as a dictionary type.
 * username carries no key mapping, so it has to be assigned separately.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.plist.PListObject;
import com.bramerix.mobileinspect.app.mi.util.plist.PListType;
import com.bramerix.mobileinspect.app.mi.util.plist.PListValue;

/**
 * Simple object holding the user account's information.
 */
@PListObject(PListType.DictType)
public class User
{
	
	/**
	 * Starts false, so the flag reads false unless it is assigned.
	 */
	@PListValue(key="success")
	public boolean sucess=false;
	
	@PListValue(key="message")
	public String message;
	
	@PListValue(key="fn")
	public String firstname;
	
	@PListValue(key="ln")
	public String lastname;
	
	@PListValue(key="email")
	public String email;
	
	@PListValue(key="role")
	public String role;
	
	/**
	 * Boxed Integer, so it stays null until assigned.
	 */
	@PListValue(key="companyid")
	public Integer company_id;
	
	@PListValue(key="companyName")
	public String company_name;
	
	@PListValue(key="country")
	public String country;
	
	@PListValue(key="photoQuality")
	public Double photo_quality;
	
	@PListValue(key="photoMandatory")
	public boolean photo_mandatory;
	
	public String username;

}
