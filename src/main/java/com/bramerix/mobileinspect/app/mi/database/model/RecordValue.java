/*
 * Stores the value one record holds for one field, linking a Record and a RecordField in
 * record_values. ORMLite saves both links as foreign ids. record_field is auto-refreshed on load,
 * so its settings are filled in, while record holds only its id until it is refreshed. compareTo
 * orders values by ascending primary key, so sorting a list puts them in id order.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Model for single field and its value entry in Datafeed
 *
 */

@DatabaseTable(tableName = "record_values")
public class RecordValue extends Entry implements Comparable {

    /**
     * Column names for queries; ORMLite names a foreign column after its field plus an _id suffix,
     * which gives record_id and record_field_id.
     */
    public static final String RECORD_ID = "record_id";

    public static final String RECORD_FIELD_ID = "record_field_id";

    public static final String RECORD_VALUE = "record_value";

    @DatabaseField(foreign = true)
    public Record record;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public RecordField record_field;

    @DatabaseField
    public String record_value;

    public RecordValue(){

    }

    public RecordValue(Record record, RecordField record_field, String record_value){
        this.record = record;
        this.record_field = record_field;
        this.record_value = record_value;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public RecordField getRecord_field() {
        return record_field;
    }

    public void setRecord_field(RecordField record_field) {
        this.record_field = record_field;
    }

    public String getRecord_value() {
        return record_value;
    }

    public void setRecord_value(String record_value) {
        this.record_value = record_value;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if ((o instanceof RecordValue)) {
            RecordValue that = (RecordValue) o;
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    public boolean equals(RecordValue that){
        boolean result;
        if(that == this){
            result = true;
        }else{
            // Compares the linked objects with ==, so two values are equal only when they point to
            // the same Record and RecordField instances, not merely to rows with the same ids.
            result = (this.record == that.record) && (this.record_field == that.record_field);
        }

        return result;
    }


    public int hashCode() {
        Hasher hasher = new Hasher();
        hasher.hash(this.record);
        hasher.hash(this.record_field);
        return hasher.getHashCode();
    }

    public int compareTo(Object another){
        // Both ids widen to double before Double.compare; for ids 3 and 10 it returns a negative
        // number, which places 3 first. An argument that is not a RecordValue fails at the cast
        // with a ClassCastException.
        Double primaryKey = (double)this.getId();
        Double that = (double)((RecordValue)another).getId();
        return Double.compare(primaryKey, that);
    }

}
