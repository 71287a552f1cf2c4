package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObject;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One inspection question read from a dict. Its sub-questions are built recursively into a tree,
 * and each child keeps a reference to its parent.
 */
public class Question implements Serializable{

	
	private static final long serialVersionUID = 8864747241646979167L;
	
	public static final String Q_ID_KEY = "qid";
	public static final String FORMAT_KEY = "format";
	public static final String Q_TYPE_ID_KEY = "qtid";
	public static final String QUESTION_ORDER_KEY = "qo";
	public static final String EVAL_ID_KEY = "evaId";
	public static final String QUESTION_TEXT_KEY = "text";
	public static final String SHORT_LABEL_KEY = "sl";
	public static final String PHOTO_POINT_KEY = "pp";
	public static final String ANSWER_VALUES_KEY = "answerValues";
	public static final String SUB_QUESTION_KEY = "sq";
	/**
	 * The key string must match the response key exactly; it is spelled differently from the field
	 * name.
	 */
	public static final String PASSABLE_ANSWER_KEY = "passabeAnswer";
	public static final String PARENT_ANSWER_KEY = "pa";
	
	
	private int questionId;				//	qid			ID of question.
	private int formatId;				//	format		Indicates output format for filling in answer.
	private int order;					//	qo			Indicates order of question.
	private int evalId;					//	evaId		ID of evaluation applied to question.	
	private String questionText;		//	text		Question text.
	private String shortLabel;			//	sl	 		Short label to be used for js parts that display summary of answer to question.
	private boolean photoPoint;			//	pp			Indicates whether question requires taking a picture.
	@SuppressWarnings("rawtypes")
	private List<PListObject> answerValuesArray; //		answerValues	Array of possible answer values the inspector can select from for give Q.
	
	private String dependableAnswer;
	private String passableAnswer;
	private Evaluations evaluation;
	
	/**
	 * parent links upward and children link downward. Serializing any one question therefore
	 * follows references through the whole tree it belongs to.
	 */
	private Question parent;
	private List<Question> children;
	
	@SuppressWarnings("unchecked")
	public Question(Dict qDict, Question parent){
		
		this.parent = parent;
		
		questionId = CdemoPlistParser.getIntegerElement(Q_ID_KEY, qDict);
		formatId = CdemoPlistParser.getIntegerElement(FORMAT_KEY, qDict);
		order = CdemoPlistParser.getIntegerElement(QUESTION_ORDER_KEY, qDict);
		evalId = CdemoPlistParser.getIntegerElement(EVAL_ID_KEY, qDict);
		questionText = CdemoPlistParser.getStringElement(QUESTION_TEXT_KEY, qDict);
		shortLabel = CdemoPlistParser.getStringElement(SHORT_LABEL_KEY, qDict);
		photoPoint = CdemoPlistParser.getBooleanElement(PHOTO_POINT_KEY, qDict);
		
		answerValuesArray = CdemoPlistParser.getArrayElement(ANSWER_VALUES_KEY, qDict);
		
		// The pa key is stored as dependableAnswer.
		dependableAnswer = CdemoPlistParser.getStringElement(PARENT_ANSWER_KEY, qDict);
		passableAnswer =  CdemoPlistParser.getStringElement(PASSABLE_ANSWER_KEY, qDict);
		
		// add evaluation object
		if(evalId >0)
		{
			// The nested dict is read from the literal key "evaluation", and only when evalId is
			// positive. Otherwise evaluation stays null.
			Dict evalDict = CdemoPlistParser.getDictElement("evaluation", qDict);
			evaluation = new Evaluations(evalDict);
		}
		
		// children must exist before addChildren so that the recursion can append to it.
		// addChildren resets it to null when the sq array is null.
		children = new ArrayList<Question>();
		addChildren(CdemoPlistParser.getArrayElement(SUB_QUESTION_KEY, qDict));
		
		
		
	}
	
	@SuppressWarnings("unchecked")
	private void addChildren(Array subQuestionArray){
		
		if(subQuestionArray == null)
		{
			children = null;
		}
		else
		{
			for(int i=0; i<subQuestionArray.size(); i++){
				Dict subQuestionDict = (Dict) subQuestionArray.get(i);
				Question subQuestion = new Question(subQuestionDict, this);
				children.add(subQuestion);
				
			}
				
		}
		
	}
	/**
	 * @return the questionId
	 */
	public int getQuestionId() {
		return questionId;
	}
	/**
	 * @param questionId the questionId to set
	 */
	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}
	/**
	 * @return the formatId
	 */
	public int getFormatId() {
		return formatId;
	}
	/**
	 * @param formatId the formatId to set
	 */
	public void setFormatId(int formatId) {
		this.formatId = formatId;
	}
	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}
	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}
	/**
	 * @return the evalId
	 */
	public int getEvalId() {
		return evalId;
	}
	/**
	 * @param evalId the evalId to set
	 */
	public void setEvalId(int evalId) {
		this.evalId = evalId;
	}
	/**
	 * @return the questionText
	 */
	public String getQuestionText() {
		return questionText;
	}
	/**
	 * @param questionText the questionText to set
	 */
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}
	/**
	 * @return the shortLabel
	 */
	public String getShortLabel() {
		return shortLabel;
	}
	/**
	 * @param shortLabel the shortLabel to set
	 */
	public void setShortLabel(String shortLabel) {
		this.shortLabel = shortLabel;
	}
	/**
	 * @return the photoPoint
	 */
	public boolean isPhotoPoint() {
		return photoPoint;
	}
	/**
	 * @param photoPoint the photoPoint to set
	 */
	public void setPhotoPoint(boolean photoPoint) {
		this.photoPoint = photoPoint;
	}
	/**
	 * @return the answerValuesArray
	 */
	@SuppressWarnings("rawtypes")
	public List<PListObject> getAnswerValuesArray() {
		return answerValuesArray;
	}
	/**
	 * @param answerValuesArray the answerValuesArray to set
	 */
	@SuppressWarnings("rawtypes")
	public void setAnswerValuesArray(List<PListObject> answerValuesArray) {
		this.answerValuesArray = answerValuesArray;
	}
	/**
	 * @return the children
	 */
	public List<Question> getChildren() {
		return children;
	}
	/**
	 * @param children the children to set
	 */
	public void setChildren(List<Question> children) {
		this.children = children;
	}
	
	/**
	 * Every answer value must be a plist String, because any other type fails the cast. The result
	 * is never null: with no answer values it is an empty list.
	 */
	public List<String> getStringAnswerValueArray(){
		
		List<String> stringList = new ArrayList<String>();
		
		if (getAnswerValuesArray() != null)
		{
			for (PListObject object: getAnswerValuesArray()){
				
				stringList.add(((com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String)object).getValue());
				
			}
		}
		
		return stringList;
	}
	
	
	public String getDependableAnswer() {
		return dependableAnswer;
	}
	public void setDependableAnswer(String dependableAnswer) {
		this.dependableAnswer = dependableAnswer;
	}
	public Question getParent() {
		return parent;
	}
	public void setParent(Question parent) {
		this.parent = parent;
	}
	/**
	 * @return the evaluation
	 */
	public Evaluations getEvaluation() {
		return evaluation;
	}
	/**
	 * @return the passableAnswer
	 */
	public String getPassableAnswer() {
		return passableAnswer;
	}
	/**
	 * @param passableAnswer the passableAnswer to set
	 */
	public void setPassableAnswer(String passableAnswer) {
		this.passableAnswer = passableAnswer;
	}
	/**
	 * @param evaluation the evaluation to set
	 */
	public void setEvaluation(Evaluations evaluation) {
		this.evaluation = evaluation;
	}

	
	
	
}
