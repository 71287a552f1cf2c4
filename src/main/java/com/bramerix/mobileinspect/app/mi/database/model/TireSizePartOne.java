package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

/** Tire size part one model entry. */
public class TireSizePartOne extends Entry {

    /** Tire size part text. */
    @DatabaseField
    public String description;

    /** Creates empty TireSizePartOne instance. */
    public TireSizePartOne() {
    }

    /** Creates TireSizePartOne instance with various params.
     *  @param description Description text
     */
    public TireSizePartOne(final String description) {
        // Equality and hashing rest on this description.
        this.description = description;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        boolean result;
        if ((o instanceof TireSizePartOne)) {
            TireSizePartOne that = (TireSizePartOne) o;
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    /** Compares descriptions of both entries. */
    public boolean equals(final TireSizePartOne that) {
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
