/*
 * Describes one inspection type, which ORMLite stores in inspection_type and Gson reads from JSON,
 * with the server's id landing in typeId. It can also be passed between Android components as a
 * Parcel or through Java serialization. Equality and hashing use only type_code and description,
 * so typeId and the inherited id play no part in matching. writeToParcel and the Parcel
 * constructor share one field order: id, type_code, description, typeId.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** Inspection type model entry. */
@DatabaseTable(tableName = "inspection_type")
public class InspectionType extends Entry implements Serializable, Parcelable {

    /** Type id. */
    @SerializedName("id")
    @Expose
    @DatabaseField(columnName = "typeId")
    public int typeId;

    /** type code. */
    @SerializedName("typeCode") @Expose @DatabaseField
    public String type_code;

    /** Description. */
    @SerializedName("description") @Expose @DatabaseField
    public String description;


    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getType_code() {
        return type_code;
    }

    public void setType_code(String type_code) {
        this.type_code = type_code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		boolean result;
		if ((o instanceof InspectionType)) {
			InspectionType that = (InspectionType) o;
			// The cast picks equals(InspectionType); calling with the uncast o would recurse into
			// this method.
			result = this.equals(that);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Compares type code and description of both inspection types.
	 */
	public boolean equals(InspectionType that) {
		boolean result;
		if (that == this) {
			result = true;
		} else {
			// Entries with the same code and description but different typeId count as equal; this
			// instance's type_code and description must be non-null for the comparison to run.
			result = this.type_code.equals(that.type_code) &&
					this.description.equals(that.description);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		Hasher hasher = new Hasher();
		// Hashes the same two fields that equals compares, so entries that are equal also hash
		// alike.
		hasher.hash(this.type_code);
		hasher.hash(this.description);
		return hasher.getHashCode();
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.type_code);
        dest.writeString(this.description);
        dest.writeInt(this.typeId);
    }

    public InspectionType(Parcel source) {
        // Same order as writeToParcel
        this.id = source.readInt();
        this.type_code = source.readString();
        this.description = source.readString();
        this.typeId = source.readInt();
    }

    /**
     * Declaring the Parcel constructor removes Java's implicit no-argument one, so it is written
     * out here for ORMLite, which creates rows through a no-argument constructor.
     */
    public InspectionType() {

    }


    /** Parcelable Interface Implementation **/
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Android calls this through CREATOR when it unpacks an InspectionType from a parcel.
        public InspectionType createFromParcel(Parcel in) {
            return new InspectionType(in);
        }

        public InspectionType[] newArray(int size) {
            return new InspectionType[size];
        }
    };

}
