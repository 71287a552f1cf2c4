/*
 * Holds one inspection job as an ORMLite row that Gson also fills from JSON: customer contact
 * details, the vehicle's make, model, year, VIN and stock number, its category and type, and a
 * comment for the inspector. Identity rests on datafeedId alone, since equals and hashCode both
 * use it, matching its unique, non-null column. The object crosses Android component boundaries as
 * a Parcel, so writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. The customer fields and trim are not part of that stream, so they come back null after
 * unparceling.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * Model for Inspection. Implements Parcelable.
 * 
 */
public class Datafeed extends Entry implements Parcelable {

	/** Creation date column name */
	public static final String DATAFEED_CREATED_DATE = "createdDt";		
	/** User name column name */
	public static final String USER_NAME = "createdBy";

	/**
	 * Unique, non-null key that equals and hashCode rely on; the inherited id is a separate row
	 * key, written first to the parcel.
	 */
	@DatabaseField(columnName = "datafeedId", canBeNull = false, unique = true)
	public Integer datafeedId;

	@DatabaseField(columnName = "createdBy")
	public String createdBy;

	/**
	 * Kept as a String column, yet the JSON key Gson reads into it is createdDtLong.
	 */
	@DatabaseField(columnName = "createdDt")
    @SerializedName("createdDtLong")
	public String createdDt;

	@DatabaseField(columnName = "customerAddress")
	public String customerAddress;

	@DatabaseField(columnName = "customerCity")
	public String customerCity;

	@DatabaseField(columnName = "customerName")
	public String customerName;

	@DatabaseField(columnName = "customerPhone")
	public String customerPhone;

	@DatabaseField(columnName = "customerPhoneOther")
	public String customerPhoneOther;

	@DatabaseField
	public String catName;

    @DatabaseField
    public String trim;

	@DatabaseField
	public String typeName;

	@DatabaseField(columnName = "stockNumber")
	public String stockNumber;

	@DatabaseField
	public String status;

	@DatabaseField
	public String year;

	@DatabaseField
	public String model;

	@DatabaseField
	public String make;

	/**
	 * Stored under the comments column, with an empty-string default for rows inserted without it;
	 * the JSON key is comment_to_inspector.
	 */
	@DatabaseField(columnName = "comments", canBeNull = true, defaultValue = "")
	@SerializedName("comment_to_inspector")
	public String comment;

	@DatabaseField
	public String vin;

	@DatabaseField
	public Integer catId;

	@DatabaseField
	public Integer typeId;

    @DatabaseField
    public Integer dealer_id;


	public Integer getCatId() {
		return catId;
	}

	public void setCatId(Integer catId) {
		this.catId = catId;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}


	public String getStockNumber() {
		return stockNumber;
	}

	public void setStockNumber(String stockNumber) {
		this.stockNumber = stockNumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreatedDt() {
		return createdDt;
	}

	public void setCreatedDt(String createdDt) {
		this.createdDt = createdDt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Datafeed() {
		super();
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if ((o instanceof Datafeed)) {
			Datafeed that = (Datafeed) o;
			// The cast makes the call resolve to equals(Datafeed); passing o uncast would re-enter
			// this same method without end.
			result = this.equals(that);
		} else {
			result = false;
		}
		return result;
	}

	public boolean equals(Datafeed that) {
		boolean result;
		if (that == this) {
			result = true;
		} else {
			// Uses Integer.equals, so two rows with the same datafeedId are equal even when every
			// other field differs.
			result = this.datafeedId.equals(that.datafeedId);
		}
		return result;
	}

	public int hashCode() {
		Hasher hasher = new Hasher();
		hasher.hash(this.datafeedId);
		return hasher.getHashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in Datafeed(Parcel): id, datafeedId, eleven
		// strings from createdBy to vin, then three ints.
		dest.writeInt(id);
		// writeValue, unlike writeInt, can carry a null datafeedId; the constructor pairs it with
		// readValue.
		dest.writeValue(datafeedId);
		dest.writeString(createdBy);
		dest.writeString(createdDt);
		dest.writeString(catName);
		dest.writeString(typeName);
		dest.writeString(stockNumber);
		dest.writeString(status);
		dest.writeString(year);
		dest.writeString(model);
		dest.writeString(make);
		dest.writeString(comment);
		dest.writeString(vin);
		// writeInt cannot take null, so an unset dealer_id, catId or typeId is written as 0.
		dest.writeInt(dealer_id != null ? dealer_id : 0);
		dest.writeInt(catId != null ? catId : 0);
		dest.writeInt(typeId != null ? typeId : 0);

	}

	public Datafeed(Parcel source) {
		this.id = source.readInt();
		this.datafeedId = (Integer) source.readValue(Integer.class.getClassLoader());
		this.createdBy = source.readString();
		this.createdDt = source.readString();
		this.catName = source.readString();
		this.typeName = source.readString();
		this.stockNumber = source.readString();
		this.status = source.readString();
		this.year = source.readString();
		this.model = source.readString();
		this.make = source.readString();
		this.comment = source.readString();
		this.vin = source.readString();
		// Reads back the 0 written for a null dealer_id, so a value that was null before parceling
		// arrives as Integer 0; catId and typeId behave the same.
		this.dealer_id =source.readInt();
		this.catId = source.readInt();
		this.typeId = source.readInt();
	}

	/** Parcelable Interface Implementation **/
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		// Android reaches this through CREATOR to rebuild a Datafeed from a parcel; newArray
		// supplies typed arrays of them.
		public Datafeed createFromParcel(Parcel in) {
			return new Datafeed(in);
		}

		public Datafeed[] newArray(int size) {
			return new Datafeed[size];
		}
	};

}
