/*
 * Builds one inspection stage from a plist dictionary, reading its id, label and order and turning
 * each entry of its questions array into a Question. Every stage starts with the new status. The
 * static loadInspectedStages later recomputes the status of each stage in the data source's
 * structure. It counts stored answers whose question id matches one of the stage's questions, and
 * maps that count to new, in progress or done.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObject;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Stage implements Serializable
{

    /**
     * Status codes that loadInspectedStages derives from the match count; the constructor always
     * starts at STAGE_STATUS_NEW.
     */
    public static final int STAGE_STATUS_NEW = 0;
    public static final int STAGE_STATUS_IP = 1;
    public static final int STAGE_STATUS_DONE = 2;

    /**
     * Dictionary keys the constructor reads from each stage entry of the plist.
     */
    public static final String STAGE_ORDER_KEY = "so";
    public static final String STAGE_NAME_KEY = "sn";
    public static final String STAGE_ID_KEY = "sid";
    public static final String QUESTIONS_KEY = "questions";

    private static final long serialVersionUID = 6916686481609979115L;

    private List<Question> questionsArray;
    private String stageLabel;
    private int stageOrder;
    private int stageId;
    
    // The inspected status code
    private int inspectedStatusCode;

    public Stage(Dict dict)
    {
    	this.stageId = CdemoPlistParser.getIntegerElement(STAGE_ID_KEY, dict);
        this.stageLabel = CdemoPlistParser.getStringElement(STAGE_NAME_KEY, dict);
        this.stageOrder = CdemoPlistParser.getIntegerElement(STAGE_ORDER_KEY, dict);
        
        this.questionsArray = new ArrayList<Question>();
        
        // The questions array is handed straight to addQuestionsArray, which iterates it into
        // questionsArray.
        Array questions = CdemoPlistParser.getArrayElement(QUESTIONS_KEY, dict);
        addQuestionsArray(questions);
        
     // Set the start inspectedStatusCode
    	this.inspectedStatusCode = STAGE_STATUS_NEW; // start fresh 
    }
    
    /**
	 * Use previously inspected answers to set correct inspected status
	 * @param dataSource 
	 * 
	 */
	public static void loadInspectedStages(InspectionDataSource dataSource)
	{
		List<Answers> aAnswers = AnswersDao.answeredTopQsForInspection(dataSource.getInspectionId());
		// With no stored answers, it returns before any stage is touched, so each stage keeps its
		// current status.
		if (null == aAnswers || aAnswers.size() == 0) return;
		Structure structure = dataSource.getStructure();
		List<Stage> stages = structure.getStagesArray();
		int hits;
		for (Stage stage : stages) 
		{
			List<Question> questions = stage.getQuestionsArray();
			// hits counts answer matches for this stage only, so it restarts at zero for each
			// stage.
			hits = 0;
			for (Question question : questions) 
			{
				for (Answers answer : aAnswers) 
				{
					// Every answer is compared with every question, so two answers for the same
					// question add two hits.
					if (answer.getQuestionId().intValue() == question.getQuestionId())
					{
						hits++;
					}
				}
			}
			// For a stage of 4 questions: 0 hits gives new, 2 hits gives in progress, and 4 or
			// more gives done. A stage with no questions has 0 hits and stays new.
			if (hits == 0)
				stage.setInspectedStatusCode(STAGE_STATUS_NEW);
			else if (hits < questions.size())
				stage.setInspectedStatusCode(STAGE_STATUS_IP);
			else
				stage.setInspectedStatusCode(STAGE_STATUS_DONE);
		} // for (Stage stage : stages) 
	}

    private void addQuestionsArray (Array array)
    {
    	for (PListObject obj : array) 
		{
			// Each element must be a Dict; any other plist type makes the cast throw
			// ClassCastException.
			Question question = new Question((Dict)obj,null);
			this.questionsArray.add(question);
		}
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public int getStageOrder() {
        return stageOrder;
    }

    public void setStageOrder(int stageOrder) {
        this.stageOrder = stageOrder;
    }

    public List<Question> getQuestionsArray() {
        return questionsArray;
    }

    public void setQuestionsArray(List<Question> questionsArray) {
        this.questionsArray = questionsArray;
    }

	public int getInspectedStatusCode() {
		return inspectedStatusCode;
	}

	public void setInspectedStatusCode(int inspectedStatusCode) {
		this.inspectedStatusCode = inspectedStatusCode;
	}
}
