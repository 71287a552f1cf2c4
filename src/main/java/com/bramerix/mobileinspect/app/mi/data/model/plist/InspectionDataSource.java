/*
 * Wraps the Structure built from a file path and answers stage-progress questions for one
 * inspection. Every stage query reads structure.getStagesArray() again, so replacing the structure
 * through setStructure changes later answers, while setPath alone does not rebuild it.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import java.io.Serializable;
import java.util.List;

public class InspectionDataSource implements Serializable{

	
	private static final long serialVersionUID = 8629076255729521464L;
	
	
	private Structure structure;
	private String path;
	private String inspectionId;
	
	
	public InspectionDataSource(String path, String inspectionId) {
		this.path = path;
		this.inspectionId = inspectionId;
		this.structure = new Structure(path);
	}

	
	/**
	 * index must lie in 0 to size minus 1; List.get throws IndexOutOfBoundsException otherwise.
	 */
	public Stage getStageForIndex(int index){
		
		List<Stage> stages = structure.getStagesArray();
		
		return stages.get(index);
		
		
	}
	
	public List<Stage> getAllStages(){
		
		return structure.getStagesArray();
		
		
	}
	
	/**
	 * Scans forward from currentIndex, including it, and returns the first stage whose status is
	 * not STAGE_STATUS_DONE, or -1. Example: statuses done, done, pending from index 0 give 2; a
	 * currentIndex at or past the end gives -1 because the loop never runs.
	 */
	public int getNextUnfinishedStageIndex(int currentIndex){
		
		List<Stage> stages = structure.getStagesArray();
		boolean isUnfinished = false;
		int index = currentIndex;
		
		Stage nextStage;
		
		while(index < stages.size()){
			nextStage= stages.get(index);
			
			// status code 2 marks a completed stage
			if(nextStage.getInspectedStatusCode() != Stage.STAGE_STATUS_DONE){
				isUnfinished = true;
			}
			else
			{
				isUnfinished = false;
			}
			
			if (isUnfinished){
				break;
			}
			else{
				index++;
			}
		}
		
		if(!isUnfinished){
			index = -1;
		}
		
		return index;
		
	}
	
	/**
	 * True only when every stage is done; an empty stage list also gives true, since the loop
	 * never clears alldone.
	 */
	public boolean canFinishOff(){
		
		boolean alldone = true;
		
		List<Stage> stages = structure.getStagesArray();
		
		for(Stage aStage: stages){
			if(aStage.getInspectedStatusCode() != Stage.STAGE_STATUS_DONE){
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
