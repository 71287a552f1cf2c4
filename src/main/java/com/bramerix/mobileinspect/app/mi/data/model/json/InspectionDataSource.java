/*
 * Wraps the inspection structure with its storage path and inspection id, and answers questions
 * about its stage list. Lookup by index, the search for the next stage not marked done, and the
 * finish check all read structure.getStagesArray(). structure must be set before any of them is
 * called.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Structure;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the inspection structure with all its stages
 */
public class InspectionDataSource implements Serializable {
    private static final long serialVersionUID = 8629076255729521464L;
    private Structure structure;
    private String path;
    private String inspectionId;


    /**
     * Throws if index is outside the stage list.
     */
    public Stage getStageForIndex(int index){
        List<Stage> stages = structure.getStagesArray();
        return stages.get(index);
    }
    public List<Stage> getAllStages(){
        return structure.getStagesArray();
    }
    /**
     * Example: statuses [done, done, open] starting at 0. The loop stops after index 2 has already
     * been incremented to 3, so subtracting 1 gives 2. A start at or past the end returns -1.
     */
    public int getNextUnfinishedStageIndex (int startIndex){
        int nextIndex = -1;
        boolean found = false;
        List<Stage> stages = structure.getStagesArray();
        int currentIndex = startIndex;
        while ((!found)&&(currentIndex<stages.size())){
            Stage nextStage = stages.get(currentIndex);
            if (nextStage.getInspectedStatusCode()!=Stage.STAGE_STATUS_DONE) found = true;
            currentIndex++;
        }
        if (!found){
            nextIndex = -1;
        }else{
            nextIndex = currentIndex-1;
        }
        return nextIndex;
    }

    /**
     * Returns true for an empty stage list, because the loop never finds a stage that is not done.
     */
    public boolean canFinishOff(){
        boolean alldone = true;
        List<Stage> stages = structure.getStagesArray();
        for (Stage aStage : stages){
            if (aStage.getInspectedStatusCode()!=Stage.STAGE_STATUS_DONE){
                alldone = false;
                break;
            }
        }
        return alldone;
    }

    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
