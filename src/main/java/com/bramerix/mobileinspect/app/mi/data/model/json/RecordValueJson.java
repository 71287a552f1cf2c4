/*
 * JSON id/value pair for one record field, built from a RecordValue by taking its record field id
 * and value; both fields are marked @Expose.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.google.gson.annotations.Expose;

public class RecordValueJson {
    @Expose
    private int id;
    @Expose
    private String value;

    public RecordValueJson(){

    }

    public RecordValueJson(RecordValue recordValue){
        // Throws if getRecord_field() returns null.
        this.id = recordValue.getRecord_field().record_field_id;
        this.value = recordValue.getRecord_value();
    }
}
