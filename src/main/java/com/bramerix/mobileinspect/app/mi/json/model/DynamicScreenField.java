/*
 * Describes one field of a pre-workflow screen as carried in JSON: its parent screen id, order and
 * title, answer format, pick list, mandatory and display flags, the table and column named for its
 * value, and a version. Each field is bound to an explicit key through SerializedName, snake_case
 * except fieldGroup. Being Serializable, the whole object can be written by Java serialization,
 * which requires any FieldGroup it holds to be Serializable too.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DynamicScreenField implements Serializable {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("pre_workflow_screen_id")
    private int pre_workflow_screen_id;

    @Expose
    @SerializedName("field_order")
    private int field_order;

    @Expose
    @SerializedName("field_title")
    private String field_title;

    /**
     * The nested group object arrives under the key fieldGroup, while group_id below holds a
     * separate numeric id.
     */
    @Expose
    @SerializedName("fieldGroup")
    private FieldGroup fieldGroup;

    @SerializedName("group_id")
    private int group_id;

    @Expose
    @SerializedName("answer_format_id")
    private int answer_format_id;

    /**
     * The pick list is held as one raw string, not as a list.
     */
    @Expose
    @SerializedName("pick_list")
    private String pick_list;

    /**
     * Primitive booleans default to false, so JSON without mandatory_flag yields a non-mandatory
     * field.
     */
    @Expose
    @SerializedName("mandatory_flag")
    private boolean mandatory_flag;

    /**
     * value_persist_table and value_persist_column are plain strings that this class only carries
     * and never checks.
     */
    @Expose
    @SerializedName("value_persist_table")
    private String value_persist_table;


    @Expose
    @SerializedName("value_persist_column")
    private String value_persist_column;

    @Expose
    @SerializedName("place_holder")
    private String place_holder;

    @Expose
    @SerializedName("title_flag")
    private boolean title_flag;

    /**
     * The two display flags are independent, so a field can show in the list view, the detail
     * view, both or neither.
     */
    @Expose
    @SerializedName("display_on_listview")
    private boolean display_on_listview;

    @Expose
    @SerializedName("display_on_detailview")
    private boolean display_on_detailview;

    /**
     * version is an int that stays 0 when its key is absent.
     */
    @Expose
    @SerializedName("version")
    private int version;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPre_workflow_screen_id() {
        return pre_workflow_screen_id;
    }

    public void setPre_workflow_screen_id(int pre_workflow_screen_id) {
        this.pre_workflow_screen_id = pre_workflow_screen_id;
    }

    public int getField_order() {
        return field_order;
    }

    public void setField_order(int field_order) {
        this.field_order = field_order;
    }

    public String getField_title() {
        return field_title;
    }

    public void setField_title(String field_title) {
        this.field_title = field_title;
    }

    public FieldGroup getFieldGroup() {
        return fieldGroup;
    }

    public void setFieldGroup(FieldGroup fieldGroup) {
        this.fieldGroup = fieldGroup;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getAnswer_format_id() {
        return answer_format_id;
    }

    public void setAnswer_format_id(int answer_format_id) {
        this.answer_format_id = answer_format_id;
    }

    public String getPick_list() {
        return pick_list;
    }

    public void setPick_list(String pick_list) {
        this.pick_list = pick_list;
    }

    public boolean isMandatory_flag() {
        return mandatory_flag;
    }

    public void setMandatory_flag(boolean mandatory_flag) {
        this.mandatory_flag = mandatory_flag;
    }

    public String getValue_persist_table() {
        return value_persist_table;
    }

    public void setValue_persist_table(String value_persist_table) {
        this.value_persist_table = value_persist_table;
    }

    public String getValue_persist_column() {
        return value_persist_column;
    }

    public void setValue_persist_column(String value_persist_column) {
        this.value_persist_column = value_persist_column;
    }

    public String getPlace_holder() {
        return place_holder;
    }

    public void setPlace_holder(String place_holder) {
        this.place_holder = place_holder;
    }

    public boolean isTitle_flag() {
        return title_flag;
    }

    public void setTitle_flag(boolean title_flag) {
        this.title_flag = title_flag;
    }

    public boolean isDisplay_on_listview() {
        return display_on_listview;
    }

    public void setDisplay_on_listview(boolean display_on_listview) {
        this.display_on_listview = display_on_listview;
    }

    public boolean isDisplay_on_detailview() {
        return display_on_detailview;
    }

    public void setDisplay_on_detailview(boolean display_on_detailview) {
        this.display_on_detailview = display_on_detailview;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
