/*
 * Holds one body entry as an id and a name, serializable so it can travel with a decoded response.
 * It is filled either from the top level of a parsed plist or from one Dict inside a plist array,
 * which is how DecodeResponse.extractBodies builds one Body per entry under "bodies".
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import java.io.Serializable;

public class Body implements Serializable {
	
	
	private static final long serialVersionUID = 4092521458016163653L;
	
	private static final String BODY_ID_KEY ="bodyId";
	private static final String BODY_NAME_KEY="bodyName";
	
	private Integer bodyId;
	private String bodyName;
	
	
	public Body(){}
	
	public Body(Integer bodyId, String bodyName){
		this.bodyId = bodyId;
		this.bodyName = bodyName;
	}
	
	/**
	 * Reads both values from the root of the parsed document, not from a nested dict, so it suits
	 * a reply whose root is a single body.
	 */
	public Body(CdemoPlistParser plist){
		bodyId = plist.getIntegerRootElement(BODY_ID_KEY);
		
		
		
		bodyName = plist.getStringRootElement(BODY_NAME_KEY);
		
	}
	
	public Body(Dict body){
		bodyId = CdemoPlistParser.getIntegerElement(BODY_ID_KEY, body);
		bodyName = CdemoPlistParser.getStringElement(BODY_NAME_KEY, body);
	}
	
	
	public Integer getBodyId() {
		return bodyId;
	}
	public void setBodyId(Integer bodyId) {
		this.bodyId = bodyId;
	}
	public String getBodyName() {
		return bodyName;
	}
	public void setBodyName(String bodyName) {
		this.bodyName = bodyName;
	}
	
	

}
