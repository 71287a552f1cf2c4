/*
 * Every node names its kind through getType, so callers can branch on it before casting.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

import java.io.Serializable;

/**
 * A node of a parsed plist. Serializable, since parsed questions travel inside intents.
 */
public interface PListObject extends Serializable {

	PListObjectType getType();
}
