/*
 * Stores a user's profile, role, company and photo settings as an app_users row, and many fields
 * also map to JSON through Gson names. It can be built from a plist User record, with fields that
 * record lacks set to fixed blanks and defaults. The user's UserSetting rows hang off it as an
 * ORMLite foreign collection, which getUserSettingForKey walks to find a value by property name.
 * Equality and hashing depend on username alone.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.data.model.plist.User;
import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "app_users")
public class AppUser extends Entry {
    // user permissions
    public static final String AMBASSADOR_ROLE = "Ambassador";
	
	public static final String USERNAME_FIELD = "username";
    public static final String APP_SETTING_FIELD = "";
    public static final String LISTING_DEFAULTS_FLAG = "listing_defaults_flag";
	
	@Expose
	@DatabaseField(columnName = USERNAME_FIELD)
	public String username;
	@DatabaseField
	public String password;
	@Expose
	@SerializedName("firstName")
	@DatabaseField
	public String firstname;
	@Expose
	@SerializedName("lastName")
	@DatabaseField
	public String lastname;
	@Expose
	@DatabaseField
	public String country;
	@Expose
	@DatabaseField
	public String role;
	@DatabaseField
	public int credit;
	@DatabaseField
	public Date credit_update_time;
	@DatabaseField
	public boolean allow_pass_all;
	@Expose
	@DatabaseField
	public boolean success;
	@Expose
	@DatabaseField
	public int expire_duration;
	@Expose
	@DatabaseField
	public int company_id;
	@Expose
	@SerializedName("companyName")
	@DatabaseField
	public String company_name;
	@Expose
	@DatabaseField
	public int dealer_id;
	@Expose
	@SerializedName("dealerName")
	@DatabaseField
	public String dealer_name;
	@Expose
	@DatabaseField
	public String email;
	@Expose
	@SerializedName("photoMandatory")
	@DatabaseField
	public boolean photo_mandatory;
	@Expose
	@SerializedName("photoQuality")
	@DatabaseField
	public double photo_quality;
	/**
	 * Like password, credit and allow_pass_all, these carry no Expose mark and are skipped by a
	 * Gson instance that requires it.
	 */
	@DatabaseField
	public String youtube_usernane;
	@DatabaseField
	public String youtube_password;
	@DatabaseField
	public boolean youtube_remember_Account;

	/**
	 * Indicates listing defaults flag
	 * */
    @Expose
    @SerializedName("listing_defaults_flag")
	@DatabaseField(columnName = LISTING_DEFAULTS_FLAG)
	public int listing_defaults_flag;

    /**
     * ORMLite fills this with the UserSetting rows whose foreign key points at this user. Either
     * constructor here leaves it null.
     */
    @ForeignCollectionField
    public ForeignCollection<UserSetting> userSettings;

	public int getListing_defaults_flag() {
		return listing_defaults_flag;
	}

	public void setListing_defaults_flag(int listing_defaults_flag) {
		this.listing_defaults_flag = listing_defaults_flag;
	}

	public int getExpire_duration() {
		return expire_duration;
	}

    public void setExpire_duration(int expire_duration) {
        this.expire_duration = expire_duration;
    }

    public ForeignCollection<UserSetting> getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(ForeignCollection<UserSetting> userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Returns the value of the first setting whose property name matches key ignoring case, so
     * "Theme" finds a row named "theme". It returns null when nothing matches or there is no
     * collection. The iterator is closed before the early return so its cursor is released, and
     * every row visited must have a non-null propertyName.
     */
    public String getUserSettingForKey(String key) {
        if(getUserSettings() != null && getUserSettings().size() > 0) {
            CloseableIterator<UserSetting> iterator = getUserSettings().closeableIterator();
            while (iterator.hasNext()) {
                UserSetting userSetting = iterator.next();
                if(userSetting.propertyName.equalsIgnoreCase(key)){
                    iterator.closeQuietly();
                    return userSetting.propertyValue;
                }
            }
        }
        return null;
    }

	public AppUser() {
	}
	
	/**
	 * Has no DatabaseField mark, so it is never stored and is false on every object loaded from
	 * the table.
	 */
	private boolean loggedIn;

	/**
	 * Copies identity, role, company and photo settings from the plist user. Password, YouTube
	 * credentials, dealer name and email start blank, credit and dealer id start at 0, and
	 * pass-all and YouTube remember are switched on.
	 */
	public AppUser(User user) {
		this.allow_pass_all = true;

		this.username = user.username;
		this.password = "";
		this.firstname = user.firstname;
		this.lastname = user.lastname;
		this.country = user.country;
		this.role = user.role;
		this.credit = 0;
		this.company_id = user.company_id;
		this.company_name = user.company_name;
		this.photo_mandatory = user.photo_mandatory;
		this.photo_quality = user.photo_quality;
		this.youtube_password = "";
		this.youtube_remember_Account = true;
		this.youtube_usernane = "";
		this.dealer_id = 0;
		this.dealer_name = "";
		this.email = "";
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof AppUser) ? equals((AppUser) object) : false;
	}

	/**
	 * Compares usernames only, so this user's username must be non-null.
	 */
	public boolean equals(AppUser that) {
		return that == this || this.username.equals(that.username);
	}

	@Override
	public int hashCode() {
		Hasher h = new Hasher();
		h.hash(username);
		return h.getHashCode();
	}
	/**
	 * Indicates if user has Ambassador role.
	 */
	public boolean isAmbassdor() {
		// A null role gives false, and the match against Ambassador is case-sensitive.
		return role != null ? role.equals(AMBASSADOR_ROLE) : false;
	}
}
