/*
 * Serializable result of one damage entry: the chosen severity, the photo file name and a flag
 * that marks the entry as canceled.
 */
package com.bramerix.mobileinspect.app.mi.data.model;

import java.io.Serializable;

public class DamageAnswer implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = 7595979102780766952L;

    private String severity;
    private String photoName;
    /**
     * The no-argument constructor leaves this false and both strings null.
     */
    private boolean canceled;

    public DamageAnswer(){}

    public DamageAnswer(String severity, String photoName, boolean canceled){
        this.severity = severity;
        this.photoName = photoName;
        this.canceled = canceled;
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

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
