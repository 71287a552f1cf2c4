/*
 * Keeps a style's id and name as plain fields read once from a plist Dict, so the style can be
 * Serializable without holding on to the Dict; only the name can be changed afterwards.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import java.io.Serializable;

/**
 * One decoded vehicle style, read from an element of the styles array of a decode response.
 */
public class ChromeStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String STYLE_ID_KEY = "styleId";
	private static final String STYLE_NAME_KEY = "styleName";

	private Integer styleId;
	private String styleName;

	public ChromeStyle(Dict style) {
		// Both values come from CdemoPlistParser lookups, and the id is a boxed Integer, so it can
		// be null if the parser yields none.
		styleId = CdemoPlistParser.getIntegerElement(STYLE_ID_KEY, style);
		styleName = CdemoPlistParser.getStringElement(STYLE_NAME_KEY, style);
	}

	public Integer getStyleId() {
		return styleId;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}
}
