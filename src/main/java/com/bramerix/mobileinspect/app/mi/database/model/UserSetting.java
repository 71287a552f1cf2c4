/*
 * Keeps one named setting value tied to an AppUser row, read from JSON through Gson and from the
 * database through ORMLite. Only propertyName and propertyValue carry @Expose, so under an
 * expose-only Gson the user link never travels in JSON and must be set in code before saving or
 * comparing.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Objects;

public class UserSetting extends Entry {

    private static final String APP_USER_FIELD = "app_user";

    @Expose
    @SerializedName("name")
    @DatabaseField
    public String propertyName;
    /**
     * The value travels under the JSON key "property", while the name uses "name".
     */
    @Expose
    @SerializedName("property")
    @DatabaseField
    public String propertyValue;
    /**
     * As a foreign field, only the related row's id is stored in this table.
     */
    @DatabaseField(foreign = true)
    public AppUser appUser;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserSetting)) {
            return false;
        } else {
            UserSetting other = (UserSetting) o;
            return equals(other);
        }
    }

    /**
     * Compares appUser, name and value. appUser must be set on this side.
     */
    public boolean equals(UserSetting other) {
        if (other == this) {
            return true;
        } else {
            return appUser.equals(other.appUser) && Objects.equals(propertyName, other.propertyName)
                    && Objects.equals(propertyValue, other.propertyValue);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the fields equals compares.
        Hasher h = new Hasher();
        h.hash(appUser).hash(propertyName).hash(propertyValue);
        return h.getHashCode();
    }

}
