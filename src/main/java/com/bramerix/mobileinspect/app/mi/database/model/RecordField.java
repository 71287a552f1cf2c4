/*
 * Describes one field of a dynamically defined record screen as a row in record_fields. Each row
 * holds the field's title, group, display order, list and detail visibility, mandatory and title
 * flags, placeholder, pick list, answer format and version. Instances are built from a
 * DynamicScreenField, from a few display settings passed directly, or empty by ORMLite. hashCode
 * uses only the inherited id, which the DynamicScreenField constructor sets to that field's id.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.json.model.DynamicScreenField;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Model for single field entry in Datafeed
 *
 */

@DatabaseTable(tableName = "record_fields")
public class RecordField extends Entry {

    /**
     * Column-name constants for queries; RECORD_FIELD_ID and TITLE_FLAG match columns of this
     * class, which ORMLite names after the fields.
     */
    public static final String RECORD_FIELD_ID = "record_field_id";
    public static final String RECORD_FIELD = "record_field";
    public static final String RECORD_ID = "record_id";
    public static final String TITLE_FLAG = "title_flag";

    @DatabaseField
    public int record_field_id;

    @DatabaseField
    public String value_persist_column;

    @DatabaseField
    public String value_persist_table;

    @DatabaseField
    public String field_title;

    @DatabaseField
    public String group_title;

    @DatabaseField
    public int group_id;

    @DatabaseField
    public int field_order;

    @DatabaseField
    public boolean mandatory_flag;

    @DatabaseField
    public boolean display_on_list_view;

    @DatabaseField
    public boolean display_on_detail_view;

    @DatabaseField
    public boolean title_flag;

    @DatabaseField
    public String place_holder;

    @DatabaseField
    public String pick_list;

    @DatabaseField
    public int answer_format_id;

    @DatabaseField
    public int version;

    public RecordField(DynamicScreenField dField) {
         // Both id and record_field_id take dField's id, so the primary key and record_field_id
         // stay equal, and a lookup by either column finds the same row.
         this.id = dField.getId();
        this.record_field_id = dField.getId();
        this.answer_format_id = dField.getAnswer_format_id();
        this.display_on_detail_view = dField.isDisplay_on_detailview();
        this.display_on_list_view = dField.isDisplay_on_listview();
        this.field_order = dField.getField_order();
        this.field_title = dField.getField_title();
        this.group_id = dField.getGroup_id();
        // A field with no group leaves group_title null instead of dereferencing a missing group.
        if(dField.getFieldGroup() != null){
            this.group_title = dField.getFieldGroup().getTitle();
        }
        this.mandatory_flag = dField.isMandatory_flag();
        this.pick_list = dField.getPick_list();
        this.place_holder = dField.getPlace_holder();
        this.title_flag = dField.isTitle_flag();
        this.value_persist_column = dField.getValue_persist_column();
        this.value_persist_table = dField.getValue_persist_table();
        this.version = dField.getVersion();
    }

    /**
     * Builds a field from display settings only; id, record_field_id, group, format, pick list and
     * persistence columns keep their defaults of 0, null or false.
     */
    public RecordField(int field_order, String field_title, boolean title_flag, boolean display_on_list_view, boolean display_on_detail_view, int version) {
        this.field_order = field_order;
        this.field_title = field_title;
        this.title_flag = title_flag;
        this.display_on_list_view = display_on_list_view;
        this.display_on_detail_view = display_on_detail_view;
        this.version = version;
    }

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public RecordField(){

    }


    @Override
    public boolean equals(Object o) {
        boolean result;
        if ((o instanceof RecordField)) {
            RecordField that = (RecordField) o;
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only id feeds the hash, so two fields with the same id hash alike whatever their other
     * settings.
     */
    public int hashCode() {
        Hasher hasher = new Hasher();
        hasher.hash(this.id);
        return hasher.getHashCode();
    }

}
