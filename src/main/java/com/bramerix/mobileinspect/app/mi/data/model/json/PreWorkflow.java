package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * the wrapper class to hold data retrieved via JSON for the Pre-Workflow, consisting of a flow of screens.
 */
public class PreWorkflow implements Serializable {

    @SerializedName("inspection_id")
    public String inspectionId;
    @SerializedName("description")
    public String description;
    @SerializedName("id")
    public Integer preWorkflowId;
    @SerializedName("preWorkflowScreens")
    public Collection<PreWorkflowScreen> preWorkflowScreens;

    /**
     * sorts the screens by their order and links each screen to the following one
     * @return first element of the flow, or null if the collection has no elements
     * @see com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen
     */
    public PreWorkflowScreen firstScreen(){
        // Needs preWorkflowScreens to be non-null.
        PreWorkflowScreen first = null;
        if (preWorkflowScreens.size()>0) {
            // The TreeSet orders by screenOrder. Screens with equal screenOrder compare as equal,
            // so only one of them is kept. A null screenOrder throws.
            SortedSet<PreWorkflowScreen> sortedScreens = new TreeSet<>(preWorkflowScreens);
            PreWorkflowScreen current = sortedScreens.first();
            for(PreWorkflowScreen next : sortedScreens){
                // Skips linking the first screen to itself. The last screen's nextScreen is left
                // as it was.
                if (current != next) {
                    current.nextScreen = next;
                    current = next;
                }
            }
            // Replaces the collection with the sorted set, so later calls see the sorted and
            // deduplicated screens.
            preWorkflowScreens = sortedScreens;
            first = (PreWorkflowScreen) preWorkflowScreens.toArray()[0];
        }else{
            first = null;
        }
        return first;
    }
}
