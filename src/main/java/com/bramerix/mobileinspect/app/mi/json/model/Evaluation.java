/*
 * Holds one evaluation definition: id, method, description, severity descriptors, and photo-point
 * and chargeable flags, behind plain getters and setters with no validation. With no Gson
 * annotations, a default Gson mapping matches JSON keys to these exact field names, including the
 * spelling chargableFlag.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

public class Evaluation {

    private int id;
    private String evaluationMethod;
    private String description;
    /**
     * All severity descriptors share one string rather than a list.
     */
    private String severityDescriptors;
    /**
     * Both flags are primitive and read false until set.
     */
    private boolean photoPointFlag;
    private boolean chargableFlag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEvaluationMethod() {
        return evaluationMethod;
    }

    public void setEvaluationMethod(String evaluationMethod) {
        this.evaluationMethod = evaluationMethod;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSeverityDescriptors() {
        return severityDescriptors;
    }

    public void setSeverityDescriptors(String severityDescriptors) {
        this.severityDescriptors = severityDescriptors;
    }

    public boolean isPhotoPointFlag() {
        return photoPointFlag;
    }

    public void setPhotoPointFlag(boolean photoPointFlag) {
        this.photoPointFlag = photoPointFlag;
    }

    public boolean isChargableFlag() {
        return chargableFlag;
    }

    public void setChargableFlag(boolean chargableFlag) {
        this.chargableFlag = chargableFlag;
    }
}
