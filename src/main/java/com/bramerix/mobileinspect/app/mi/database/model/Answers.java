/*
 * Keeps one answer to an inspection question as a row in the answers table, and exposes most
 * fields to Gson, sometimes under JSON names that differ from the column names. Besides plain
 * accessors, it renders the answer as a single XML tag through CdemoUtility.createXMLTag, using
 * the short attribute keys declared as constants. Equality and hashing both rest on inspection id,
 * question id, stage id and answer text, so answers that differ only in photo, video, order or
 * severity data compare equal.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

@DatabaseTable(tableName = "answers")
public class Answers extends Entry implements Serializable {
	
	/**
	 * These three hold the same text as the columnName values declared below, so they can name
	 * columns in queries. ANSWER_TAG and ANSWER hold the same string.
	 */
	public static final String INSPECTION_ID = "inspectionId";
	public static final String QUESTION_ID = "questionId";
	public static final String PARENT_QUESTION_ID = "parentQuestionId";
	public static final String ANSWER_TAG = "answer";
	/**
	 * toXML writes these short codes, together with the qid, pqid, so and qo keys below, as
	 * attribute names in place of the column names.
	 */
	public static final String STAGE_TEXT_ATTR = "st";
	public static final String PARENT_ANSWER_KEY = "pa";
	public static final String PHOTO_NAME_ATTR = "pn";
    public static final String SEVERITY_ATTR= "ds";
	public static final String ANSWER = "answer";

    public static final String Q_ID_ATTR = "qid";
    public static final String PARENT_Q_ID_ATTR = "pqid";
    public static final String STAGE_ORDER_ATTR = "so";
    public static final String Q_ORDER_ATTR = "qo";
    public static final String Q_TYPE_ID_ATTR = "qtid";
	
	@Expose
	@DatabaseField(columnName="questionId")
	Integer questionId;
	@Expose
	@SerializedName("stage_id")
	@DatabaseField(columnName="stageId")
	Integer stageId;
	@Expose
	@DatabaseField(columnName="stageOrder")
	Integer stageOrder;
	@Expose
	@SerializedName("questionParentId")
	@DatabaseField(columnName="parentQuestionId")
	Integer parentQuestionId;
	@Expose
	@DatabaseField(columnName="questionOrder")
	Integer questionOrder;
	@Expose
	@DatabaseField(columnName="photoPoint")
	Integer photoPoint;
	/**
	 * The JSON name photoUploaded maps onto the photoSent column.
	 */
	@Expose
	@SerializedName("photoUploaded")
	@DatabaseField(columnName="photoSent")
	Integer photoSent;
	/**
	 * The video fields, like parentAnswer and severity below, carry no Expose mark, so a Gson
	 * instance built to require Expose leaves them out.
	 */
	@DatabaseField(columnName="videoPoint")
	Integer videoPoint;
	@DatabaseField(columnName="videoName")
	String videoName;
	@DatabaseField(columnName="videoSent")
	Integer videoSent;
	@Expose
	@DatabaseField(columnName="inspectionId")
	String inspectionId;
	@Expose
	@DatabaseField(columnName="stageText")
	String stageText;
	@Expose
	@DatabaseField(columnName="photoName")
	String photoName;
	/**
	 * JSON questionText is stored in the questionFullText column.
	 */
	@Expose
	@SerializedName("questionText")
	@DatabaseField(columnName="questionFullText")
	String questionFullText;
	@DatabaseField(columnName="parentAnswer")
	String parentAnswer;
	@DatabaseField
	String severity;
	@Expose
	@DatabaseField
	String answer;

    /**
     * Neither constructor assigns this, so it changes only through its setter or when ORMLite or
     * Gson fill it.
     */
    @Expose
    @SerializedName("questionFormatID")
    @DatabaseField(columnName="questionFormatID")
	Integer questionFormatID;

    public Integer getQuestionFormatID() {
        return questionFormatID;
    }

    public void setQuestionFormatID(Integer questionFormatID) {
        this.questionFormatID = questionFormatID;
    }

    /**
     * Starts the photo and video counters at 0 rather than null, so code that unboxes them works
     * on a fresh answer.
     */
    public Answers() {
		photoPoint = 0;
		photoSent = 0;
		videoPoint = 0;
		videoSent = 0;
	}
	
	/**
	 * Assigns each argument to the field of the same name, and nulls pass straight through. The
	 * zero defaults of the no-arg constructor therefore do not apply here.
	 */
	public Answers(
			Integer questionId,
			Integer questionTypeId,
			Integer stageId, 
			Integer stageOrder, 
			Integer parentQuestionId, 
			Integer questionOrder, 
			Integer photoPoint, 
			Integer photoSent, 
			Integer videoPoint, 
			String videoName,
			Integer videoSent,
			String inspectionId,
			String stageText, 
			String photoName, 
			String questionFullText, 
			String parentAnswer, 
			String severity, 
			String answer ) {
		this.questionId = questionId;
		this.stageId = stageId;
		this.stageOrder = stageOrder;
		this.parentQuestionId = parentQuestionId;
		this.questionOrder = questionOrder;
		this.photoPoint = photoPoint;
		this.photoSent = photoSent;
		this.videoPoint = videoPoint;
		this.videoName = videoName;
		this.videoSent = videoSent;
		this.inspectionId = inspectionId;
		this.stageText = stageText;
		this.photoName = photoName;
		this.questionFullText = questionFullText;
		this.parentAnswer = parentAnswer;
		this.severity = severity;
		this.answer = answer;

	}

	/**
	 * Builds one tag whose body is the answer text, or empty text when answer is null. Its
	 * attributes come from the map handed to CdemoUtility.createXMLTag.
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer("");
		String val = "";
		if(answer!=null) {
			val = answer;
		}
		String tag = ANSWER_TAG;
		HashMap<String , String> atrs = new HashMap<String, String>();
		
		// String concatenation turns these Integers into text: questionId 12 becomes "12", and a
		// null value becomes "null".
		atrs.put(Q_ID_ATTR, ""+questionId+"");
        // The comparison unboxes parentQuestionId, so it must be non-null. Only ids above zero add
        // a pqid attribute, and 0 or a negative id leaves it out.
        if(parentQuestionId>0)
		    atrs.put(PARENT_Q_ID_ATTR, ""+parentQuestionId+"");
		atrs.put(STAGE_ORDER_ATTR, ""+stageOrder+"");
		atrs.put(Q_ORDER_ATTR, ""+questionOrder+"");
		atrs.put(STAGE_TEXT_ATTR, stageText);
        if(parentAnswer!=null)
		    atrs.put(PARENT_ANSWER_KEY, parentAnswer);
		// Appends .jpg to the stored name, so IMG_4 is written as IMG_4.jpg. A null photo name,
		// parent answer or severity omits its attribute.
		if(photoName!=null)
			atrs.put(PHOTO_NAME_ATTR, photoName+".jpg");
		if(severity!=null)
			atrs.put(SEVERITY_ATTR, severity);

		xml.append(CdemoUtility.createXMLTag(tag, val, atrs));
		return xml.toString();
	}

	public Integer getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Integer questionId) {
		this.questionId = questionId;
	}

	public Integer getStageId() {
		return stageId;
	}

	public void setStageId(Integer stageId) {
		this.stageId = stageId;
	}

	public Integer getStageOrder() {
		return stageOrder;
	}

	public void setStageOrder(Integer stageOrder) {
		this.stageOrder = stageOrder;
	}

	public Integer getParentQuestionId() {
		return parentQuestionId;
	}

	public void setParentQuestionId(Integer parentQuestionId) {
		this.parentQuestionId = parentQuestionId;
	}

	public Integer getQuestionOrder() {
		return questionOrder;
	}

	public void setQuestionOrder(Integer questionOrder) {
		this.questionOrder = questionOrder;
	}

	public Integer getPhotoPoint() {
		return photoPoint;
	}

	public void setPhotoPoint(Integer photoPoint) {
		this.photoPoint = photoPoint;
	}

	public Integer getPhotoSent() {
		return photoSent;
	}

	public void setPhotoSent(Integer photoSent) {
		this.photoSent = photoSent;
	}

	public Integer getVideoPoint() {
		return videoPoint;
	}

	public void setVideoPoint(Integer videoPoint) {
		this.videoPoint = videoPoint;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public Integer getVideoSent() {
		return videoSent;
	}

	public void setVideoSent(Integer sent) {
		this.videoSent = sent;
	}

	public String getInspectionId() {
		return inspectionId;
	}

	public void setInspectionId(String inspectionId) {
		this.inspectionId = inspectionId;
	}

	public String getStageText() {
		return stageText;
	}

	public void setStageText(String stageText) {
		this.stageText = stageText;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public String getQuestionFullText() {
		return questionFullText;
	}

	public void setQuestionFullText(String questionFullText) {
		this.questionFullText = questionFullText;
	}

	public String getParentAnswer() {
		return parentAnswer;
	}

	public void setParentAnswer(String parentAnswer) {
		this.parentAnswer = parentAnswer;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
	
	/**
	 * instanceof rejects null and other types before the typed overload runs.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Answers) ? equals((Answers) obj) : false;
	}

	/**
	 * Objects.equals treats two nulls as equal on each of the four fields. The argument itself
	 * must not be null.
	 */
	public boolean equals(Answers that) {
		return that == this
				|| (Objects.equals(this.questionId, that.questionId) && Objects.equals(this.stageId, that.stageId)
						&& Objects.equals(this.answer, that.answer) && Objects.equals(this.inspectionId, that.inspectionId));
	}

	/**
	 * Hashes exactly the four fields equals compares, so equal answers give equal hash codes.
	 */
	@Override
	public int hashCode() {
		Hasher h = new Hasher();
		h.hash(inspectionId);
		h.hash(questionId);
		h.hash(stageId);
		h.hash(answer);
		return h.getHashCode();
	}
	

}
