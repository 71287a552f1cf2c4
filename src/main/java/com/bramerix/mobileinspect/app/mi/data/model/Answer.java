/*
 * Holds one answer to an inspection question while it is being filled in: its stage, the question,
 * answer text, parent answer, severity, media file names and inspection id. toAnswers turns it
 * into an Answers database row, and save hands that row to Database.create. Both need stageContext
 * and question to be set first, because toAnswers reads from them without null checks.
 * resetEvalAnswers clears only the evaluation values, so the same object can be filled again for
 * the same question and stage.
 */
package com.bramerix.mobileinspect.app.mi.data.model;

import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;

public class Answer {
    private Stage stageContext;
    private Question question;
    private String answerString;
    private String parentAnswerString;
    private String severity;
    private String photoName;
    private String videoName;
    private String inspectionId;
    /**
     * The no-argument constructor sets this to false; nothing in this class reads it except
     * isSaved, and save does not change it.
     */
    private boolean saved;

    public Answer(){
        this.saved = false;
    }
    public Answer(Stage stageContext, Question question, String answerString,
                  String parentAnswerString, String severity, String photoName,
                  String videoName, String inspectionId, boolean saved){
        this.stageContext = stageContext;
        this.question = question;
        this.answerString = answerString;
        this.parentAnswerString = parentAnswerString;
        this.severity = severity;
        this.photoName = photoName;
        this.videoName = videoName;
        this.inspectionId = inspectionId;
        this.saved = saved;
    }

    /**
     * Throws if question or stageContext is null. When parentAnswerString is non-null,
     * question.getParent() must also be non-null.
     */
    public Answers toAnswers(){
        Answers answer = new Answers();
        answer.setInspectionId(inspectionId);
        answer.setQuestionId(question.getQuestionId());
        answer.setQuestionFormatID(question.getFormatId());
        answer.setStageId(stageContext.getStageId());
        if (parentAnswerString != null){ //second level answer: the full text is built from the parent question
            Question parentQuestion = question.getParent();
            answer.setParentQuestionId(parentQuestion.getQuestionId());

            // Example: parent text "Bumper", question "Scratch", answer "Front" and severity
            // "Minor" give "Bumper > Scratch > Front > Minor". A null or empty answer or severity
            // is left out, which gives just "Bumper > Scratch".
            String fullQuestionText = parentQuestion.getQuestionText() + " > " + question.getQuestionText();

            if (answerString!=null&&answerString.length()>0){
                fullQuestionText += " > " + answerString;
            }
            if (severity!=null&&severity.length()>0){
                fullQuestionText += " > " + severity;
            }

            answer.setQuestionFullText(fullQuestionText);
        }else{
            // Rows for top-level answers store 0 as the parent question id, so rows that have no
            // parent can be told apart.
            answer.setParentQuestionId(0);
            answer.setQuestionFullText(question.getQuestionText());
        }
        answer.setQuestionOrder(question.getOrder());
        answer.setStageOrder(stageContext.getStageOrder());
        // Stores 1 only for a non-empty photo name; both null and "" give 0. The video flag on the
        // next line follows the same rule.
        answer.setPhotoPoint((photoName!=null) && (photoName.length() > 0)?1:0);
        answer.setVideoPoint((videoName!=null && videoName.length() > 0)?1:0);
        answer.setStageText(stageContext.getStageLabel());
        answer.setPhotoName(photoName);
        answer.setVideoName(videoName);
        answer.setParentAnswer(parentAnswerString);
        answer.setSeverity(severity);
        answer.setAnswer(answerString);
        return answer;
    }

    /**
     * parentAnswerString is kept, so a later toAnswers still takes the second-level branch and
     * builds the joined text.
     */
    public void resetEvalAnswers(){
        severity = null;
        photoName = null;
        videoName = null;
        answerString = null;
    }

    public Stage getStageContext() {
        return stageContext;
    }

    public void setStageContext(Stage stageContext) {
        this.stageContext = stageContext;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public String getAnswerString() {
        return answerString;
    }

    public void setAnswerString(String answerString) {
        this.answerString = answerString;
    }

    public String getParentAnswerString() {
        return parentAnswerString;
    }

    public void setParentAnswerString(String parentAnswerString) {
        this.parentAnswerString = parentAnswerString;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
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

    public String getInspectionId() {
        return inspectionId;
    }

    public void setInspectionId(String inspectionId) {
        this.inspectionId = inspectionId;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Converts the answer at the moment of the call, so later changes to the object do not reach
     * the stored row.
     */
    public static void save(Answer answer){
        Database.create(answer.toAnswers());
    }
}
