/*
 * JSON payload for one stored answer, built from an Answers row by copying its ids, orders, texts
 * and media names. Every field is marked @Expose. Fields without @SerializedName are written under
 * their Java names. The full question text and the photo and video point flags are not copied.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnswerForSubmit implements Serializable {
    @Expose
    Integer questionId;
    @Expose
    @SerializedName("stage_id")
    Integer stageId;
    @Expose
    Integer stageOrder;
    @Expose
    @SerializedName("questionParentId")
    Integer parentQuestionId;
    @Expose
    Integer questionOrder;
    @Expose
    @SerializedName("videoName")
    String videoName;
    @Expose
    String stageText;
    @Expose
    String photoName;
    @Expose
    String parentAnswer;
    /**
     * The severity travels under the key severityDescriptor.
     */
    @Expose
    @SerializedName("severityDescriptor")
    String severity;
    @Expose
    String answer;

    /**
     * Copies the row's boxed values as they are, so a null in the row stays null in the payload.
     */
    public AnswerForSubmit(Answers storedAnswer){
        this.questionId = storedAnswer.getQuestionId();
        this.stageId = storedAnswer.getStageId();
        this.stageOrder = storedAnswer.getStageOrder();
        this.parentQuestionId = storedAnswer.getParentQuestionId();
        this.questionOrder = storedAnswer.getQuestionOrder();
        this.videoName = storedAnswer.getVideoName();
        this.stageText = storedAnswer.getStageText();
        this.photoName = storedAnswer.getPhotoName();
        this.parentAnswer = storedAnswer.getParentAnswer();
        this.severity = storedAnswer.getSeverity();
        this.answer = storedAnswer.getAnswer();
    }
}
