/*
 * Maps one make string to the table named tires, set explicitly instead of derived from the class
 * name. Equality and hashing both rest on make alone, with equals(Object) filtering by type before
 * the typed overload runs.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tires")
public class Tires extends Entry {

    @DatabaseField
    public String make;

    public Tires() {

    }

    public Tires(String make) {
        this.make = make;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tires)) {
            return false;
        } else {
            Tires other = (Tires) o;
            return equals(other);
        }
    }

    public boolean equals(Tires other) {
        if (other == this) {
            return true;
        } else {
            // make must be non-null on this side, or this throws.
            return make.equals(other.make);
        }
    }

    @Override
    public int hashCode() {
        Hasher h = new Hasher();
        h.hash(make);
        return h.getHashCode();
    }

}
