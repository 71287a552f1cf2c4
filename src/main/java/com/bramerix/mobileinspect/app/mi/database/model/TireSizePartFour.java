package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

/** Tire size part four model entry. */
public class TireSizePartFour extends Entry {

    /** Tire size part four text. */
    @DatabaseField
    public String description;

    /** Creates empty TireSizePartFour instance. */
    public TireSizePartFour() {
    }

    /** Creates TireSizePartFour instance with various params.
     *  @param description Description text
     */
    public TireSizePartFour(final String description) {
        // Equality and hashing rest on this description.
        this.description = description;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        boolean result;
        if ((o instanceof TireSizePartFour)) {
            TireSizePartFour that = (TireSizePartFour) o;
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    /** Compares descriptions of both entries. */
    public boolean equals(final TireSizePartFour that) {
        boolean result;
        if (that == this) {
            result = true;
        } else {
            // This side's description must be non-null, or this throws.
            result = this.description.equals(that.description);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        Hasher hasher = new Hasher();
        // Hashes only description, matching equals.
        hasher.hash(this.description);
        return hasher.getHashCode();
    }

}
