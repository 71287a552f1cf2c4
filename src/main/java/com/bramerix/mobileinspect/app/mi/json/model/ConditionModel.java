/*
 * Carries one answered inspection question as a Gson-mapped bean: question ids and types, its
 * stage and ordering, question text, the answer and parent answer, and names and flags for
 * attached photo and video media. All state sits in private fields behind plain getters and
 * setters with no checks, so any value, including null strings and zero ids, is accepted.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

import com.google.gson.annotations.Expose;

public class ConditionModel {

    /**
     * id is a long while the question and stage ids are int, so only this field holds values past
     * the int range.
     */
    @Expose
    private long id;

    private String inspectionId;

    @Expose
    private int questionId;

    @Expose
    private int questionParentId;

    @Expose
    private int primaryQTypeId;

    @Expose
    private int secondaryQTypeId;

    /**
     * Unlike its camelCase neighbours, this name becomes the JSON key verbatim, stage_id, since no
     * SerializedName is given.
     */
    @Expose
    private int stage_id;

    @Expose
    private String stageText;

    /**
     * Stage order and question order are kept as separate ints; both stay 0 when absent from the
     * JSON.
     */
    @Expose
    private int stageOrder;

    @Expose
    private int questionOrder;

    @Expose
    private String questionText;

    private String questionTextShort;

    @Expose
    private String answer;

    @Expose
    private String parentAnswer;

    @Expose
    private String photoName;

    @Expose
    private String videoName;

    /**
     * Boolean flags default to false when the JSON omits them, so a missing photoUploaded reads as
     * not uploaded.
     */
    @Expose
    private boolean photoUploaded;

    @Expose
    private boolean photoPoint;

    @Expose
    private String severityDescriptor;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionParentId() {
        return questionParentId;
    }

    public void setQuestionParentId(int questionParentId) {
        this.questionParentId = questionParentId;
    }

    public int getPrimaryQTypeId() {
        return primaryQTypeId;
    }

    public void setPrimaryQTypeId(int primaryQTypeId) {
        this.primaryQTypeId = primaryQTypeId;
    }

    public int getSecondaryQTypeId() {
        return secondaryQTypeId;
    }

    public void setSecondaryQTypeId(int secondaryQTypeId) {
        this.secondaryQTypeId = secondaryQTypeId;
    }

    public int getStage_id() {
        return stage_id;
    }

    public void setStage_id(int stage_id) {
        this.stage_id = stage_id;
    }

    public String getStageText() {
        return stageText;
    }

    public void setStageText(String stageText) {
        this.stageText = stageText;
    }

    public int getStageOrder() {
        return stageOrder;
    }

    public void setStageOrder(int stageOrder) {
        this.stageOrder = stageOrder;
    }

    public int getQuestionOrder() {
        return questionOrder;
    }

    public void setQuestionOrder(int questionOrder) {
        this.questionOrder = questionOrder;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getQuestionTextShort() {
        return questionTextShort;
    }

    public void setQuestionTextShort(String questionTextShort) {
        this.questionTextShort = questionTextShort;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getParentAnswer() {
        return parentAnswer;
    }

    public void setParentAnswer(String parentAnswer) {
        this.parentAnswer = parentAnswer;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public boolean isPhotoUploaded() {
        return photoUploaded;
    }

    public void setPhotoUploaded(boolean photoUploaded) {
        this.photoUploaded = photoUploaded;
    }

    public boolean isPhotoPoint() {
        return photoPoint;
    }

    public void setPhotoPoint(boolean photoPoint) {
        this.photoPoint = photoPoint;
    }

    public String getSeverityDescriptor() {
        return severityDescriptor;
    }

    public void setSeverityDescriptor(String severityDescriptor) {
        this.severityDescriptor = severityDescriptor;
    }
}
