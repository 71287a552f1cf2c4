/*
 * Persists a single description through ORMLite with value equality: equals(Object) filters by
 * type, null included, and defers to the typed overload, while hashCode hashes only the compared
 * description.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

public class TireSizePartTwo extends Entry {

    @DatabaseField
    public String description;

    /**
     * ORMLite needs this empty constructor to build instances before setting the field.
     */
    public TireSizePartTwo() {

    }

    public TireSizePartTwo(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TireSizePartTwo)) {
            return false;
        } else {
            TireSizePartTwo other = (TireSizePartTwo) o;
            return equals(other);
        }
    }

    public boolean equals(TireSizePartTwo other) {
        if (other == this) {
            return true;
        } else {
            // Needs a non-null description here; other.description may be null and then yields
            // false.
            return description.equals(other.description);
        }
    }

    @Override
    public int hashCode() {
        Hasher h = new Hasher();
        h.hash(description);
        return h.getHashCode();
    }

}
