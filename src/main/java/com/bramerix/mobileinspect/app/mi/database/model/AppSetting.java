/*
 * Keeps app-wide settings as an ORMLite row: server name, video URL, camera switches, version
 * strings and video options. A static factory supplies the default set. Equality and hashing use
 * only serverName, youtubeUrl, useCamera, useCameraRoll, dbVersion and videoDefination, so
 * videoResolution, currCatsVer and rememberLastVinStock affect neither.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

public class AppSetting extends Entry {

	@DatabaseField(columnName="serverName")
	public String serverName;

	@DatabaseField(columnName="youtubeUrl")
	public String youtubeUrl;
	@DatabaseField(columnName="useCamera")
	public Integer useCamera;
	@DatabaseField(columnName="useCameraRoll")
	public Integer useCameraRoll;
	@DatabaseField(columnName="dbVersion")
	public String dbVersion;

	@DatabaseField(columnName="videoDefination")
	public Integer videoDefination;
	/**
	 * No columnName is given here, so ORMLite uses the field name as the column name.
	 */
	@DatabaseField
	public Integer videoResolution;

	@DatabaseField
	public Integer currCatsVer;

	/**
	 * If set this forces stock pre-filling with last used value.
	 */
	@DatabaseField
	public Integer rememberLastVinStock;
	
	public AppSetting() {
	}
	
	/**
	 * The int parameters are autoboxed into the Integer fields, so settings built here never hold
	 * null in those fields.
	 */
	public AppSetting(
			String serverName,
			String youtubeUrl,
			int useCamera,
			int useCameraRoll,
			String dbVersion,
			int videoDefination,
			int videoResolution,
			int currCatsVer,
			int rememberLast) {
		this.serverName = serverName;
		this.youtubeUrl = youtubeUrl;
		this.useCamera = useCamera;
		this.useCameraRoll = useCameraRoll;
		this.dbVersion = dbVersion;
		this.videoDefination = videoDefination;
		this.videoResolution = videoResolution;
		this.currCatsVer = currCatsVer;
		this.rememberLastVinStock = rememberLast;
	}

	/**
	 * Default values for AppSettings.
	 *
	 * @return AppSetting object with default values
	 */
	public static AppSetting getDefaultSettings() {
		// Each default goes to the constructor in parameter order. Reordering these arguments
		// would silently swap same-typed values such as the int settings.
		String serverName = "server.example";
		String youtubeUrl = "http://www.youtube.com/v/8fpu9QKfit4";
		int useCamera = 1;
		int useCameraRoll = 0;
		String dBversion = "3.2";
		int videoDefination = 0;
		int videoResolution = 1;
		int currCatsVer = 2;
		int rememberLastVin = 0;
		return new AppSetting(serverName, youtubeUrl, useCamera, useCameraRoll, dBversion , videoDefination, videoResolution, currCatsVer, rememberLastVin );

	}
	
	@Override
	public boolean equals(Object object) {
		return (object instanceof AppSetting) ? equals((AppSetting) object) : false;
	}
	
	/**
	 * Calls equals on each of this object's six compared fields, so all of them must be non-null
	 * on this side. The Integer ones always are when built by the constructor.
	 */
	public boolean equals(AppSetting that) {
		return that == this || (this.serverName.equals(that.serverName) && this.youtubeUrl.equals(that.youtubeUrl)
				&& this.useCamera.equals(that.useCamera) && this.useCameraRoll.equals(that.useCameraRoll)
				&& this.dbVersion.equals(that.dbVersion) && this.videoDefination.equals(that.videoDefination));
	}

	@Override
	public int hashCode() {
		Hasher h = new Hasher();
		h.hash(serverName);
		h.hash(youtubeUrl);
		h.hash(useCamera);
		h.hash(useCameraRoll);
		h.hash(dbVersion);
		h.hash(videoDefination);
		return h.getHashCode();
	}
	
}
