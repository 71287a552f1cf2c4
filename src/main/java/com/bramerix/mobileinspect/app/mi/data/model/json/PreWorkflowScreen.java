/*
 * One screen of a pre-workflow read from JSON, with its title, order, identifiers and dynamic
 * fields. compareTo orders screens by screenOrder, which lets PreWorkflow sort them in a TreeSet
 * and fill nextScreen to chain them.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.bramerix.mobileinspect.app.mi.json.model.DynamicScreenField;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

/**
 * sub data object for retrieving pre-workflow details. One preworkflow has one or more preworkflowscreens
 * @see com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflow
 */
public class PreWorkflowScreen implements Comparable, Serializable {


    @SerializedName("id")
    public Integer preWorkflowScreenId;
    @SerializedName("pre_workflow_id")
    public Integer preWorkflowId;
    @SerializedName("screen_title")
    public String screenTitle;
    @SerializedName("screen_order")
    public Integer screenOrder;
    @SerializedName("screen_identifier")
    public PreWorkflowScreenIdentifier screenIdentifier;
    @SerializedName("next_screen_identifier")
    public PreWorkflowScreenIdentifier nextScreenIdentifier;
    @SerializedName("dynamicScreenFields")
    public Collection<DynamicScreenField> dynamicScreenFields;
    /**
     * Filled in by PreWorkflow.firstScreen, which links each screen to the next one in sorted
     * order. The last screen keeps whatever value it had.
     */
    @SerializedName("nextScreen")
    public PreWorkflowScreen nextScreen;

    /**
     * A null screenOrder, or an argument that is not a PreWorkflowScreen, throws. Two screens with
     * the same order compare as equal, so a TreeSet keeps only one of them.
     */
    @Override
    public int compareTo(Object another) {
        return this.screenOrder.compareTo(((PreWorkflowScreen)another).screenOrder);
    }
}
