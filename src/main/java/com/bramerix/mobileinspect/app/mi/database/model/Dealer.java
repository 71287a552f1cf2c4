/*
 * Maps one dealer row in the dealers table and the matching JSON object, where Gson fills
 * dealer_id, dealer_code and dealer_name from party_id, party_code and party_name. Two dealers are
 * equal when their dealer_id values match, and hashCode hashes only that value, so the two stay
 * consistent.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Model for Dealers.
 */

@DatabaseTable(tableName = "dealers")
public class Dealer extends Entry {
    /**User Name column name*/
    public static final String USERNAME_FIELD = "username";
    /**
     * Used as the column name for dealer_id, so queries must filter on dealerId rather than on the
     * Java field name.
     */
    public static final String DEALER_ID_FIELD = "dealerId";
    /** listing flag*/
    public static final String LISTING_DEFAULTS_FLAG = "listing_defaults_flag";

    @DatabaseField(columnName = USERNAME_FIELD)
    public String username;

    @DatabaseField(columnName = DEALER_ID_FIELD)
    @SerializedName("party_id")
    @Expose
    public int dealer_id;

    @DatabaseField(columnName = LISTING_DEFAULTS_FLAG)
    @SerializedName("listing_defaults_flag")
    @Expose
    public int listing_defaults_flag;

    @DatabaseField(columnName = "dealer_code")
    @SerializedName("party_code")
    @Expose
    public String dealer_code;

    @DatabaseField(columnName = "dealerName")
    @SerializedName("party_name")
    @Expose
    public String dealer_name;

    public int getDealer_id() {
        return dealer_id;
    }

    public void setDealer_id(int dealer_id) {
        this.dealer_id = dealer_id;
    }

    public int getListing_defaults_flag() {
        return listing_defaults_flag;
    }

    public void setListing_defaults_flag(int listing_defaults_flag) {
        this.listing_defaults_flag = listing_defaults_flag;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if ((o instanceof Dealer)) {
            Dealer that = (Dealer) o;
            // The cast selects the equals(Dealer) overload; without it this method would call
            // itself.
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    public boolean equals(Dealer that) {
        boolean result;
        if (that == this) {
            result = true;
        } else {
            // dealer_id is a primitive int, so a dealer never given one compares as 0.
            result = (this.dealer_id == that.dealer_id);
        }
        return result;
    }

    public int hashCode() {
        Hasher hasher = new Hasher();
        hasher.hash(this.dealer_id);
        return hasher.getHashCode();
    }

}
