/*
 * Serializable bundle of one question with its first-level answer, its second-level answers, its
 * photo names and one video name, kept together so they can be passed around as a unit. The full
 * constructor assigns the given lists directly, so the caller and this object share them.
 */
package com.bramerix.mobileinspect.app.mi.data.model;

import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;

import java.io.Serializable;
import java.util.List;

public class AnswerViewData implements Serializable {
    /**
     * The fixed serialVersionUID lets serialized instances be read back as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 7494954751302283819L;

    private Question question;
    private String firstLevelAnswer;
    /**
     * Both lists stay null when the no-argument constructor is used. Callers must check for null
     * before iterating.
     */
    private List<String> secondLevelAnswers;
    private List<String> photoNames;
    private String videoName;

    public AnswerViewData(){

    }

    public AnswerViewData(Question question, String firstLevelAnswer, List<String> secondLevelAnswers, List<String> photoNames, String videoName) {
        this.question = question;
        this.firstLevelAnswer = firstLevelAnswer;
        this.secondLevelAnswers = secondLevelAnswers;
        this.photoNames = photoNames;
        this.videoName = videoName;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public String getFirstLevelAnswer() {
        return firstLevelAnswer;
    }

    public void setFirstLevelAnswer(String firstLevelAnswer) {
        this.firstLevelAnswer = firstLevelAnswer;
    }

    public List<String> getSecondLevelAnswers() {
        return secondLevelAnswers;
    }

    public void setSecondLevelAnswers(List<String> secondLevelAnswers) {
        this.secondLevelAnswers = secondLevelAnswers;
    }

    public List<String> getPhotoNames() {
        return photoNames;
    }

    public void setPhotoNames(List<String> photoNames) {
        this.photoNames = photoNames;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }
}
