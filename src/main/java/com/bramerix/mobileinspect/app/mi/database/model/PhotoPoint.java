package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** Model for Photo points. */
@DatabaseTable(tableName = "photo_point")
public class PhotoPoint extends Entry implements Serializable {

    /**
     * Keeps serialized PhotoPoint instances readable as long as this value stays the same.
     */
    private static final long serialVersionUID = -7390278612238690738L;

    /** Photo name. */
    @DatabaseField
    private String photoName;

    /** Photo descriptor. */
    @DatabaseField
    private String descriptor;

    /** If the photo is sent. */
    @DatabaseField
    private boolean sent;

    /** ID of the question. */
    private int questionID;

    /** Id of the answer. */
    private int answerID;

    public int getAnswerID() {
        return answerID;
    }

    public void setAnswerID(int answerID) {
        this.answerID = answerID;
    }

    /** Creates empty PhotoPoint instance. */
    public PhotoPoint() {
    }

    /** Creates photo point with various parameters.
     *  @param pk Primary key of the photo point
     *  @param photoName Name of the photo
     *  @param descriptor Descriptor of the photo
     *  @param sent Is photo sent
     */
    public PhotoPoint(final int pk, final String photoName,
                      final String descriptor, final boolean sent) {
        this.photoName = photoName;
        this.descriptor = descriptor;
        this.sent = sent;
        this.id = pk;
    }

    /** Gets name of the photo point.
     *  @return Photo name
     */
    public String getPhotoName() {
        return this.photoName;
    }

    /** Sets the name of the photo point.
     *  @param photoName Value to set
     */
    public void setPhotoName(final String photoName) {
        this.photoName = photoName;
    }

    /** Gets descriptor value of the photo point.
     *  @return Photo descriptor
     */
    public String getDescriptor() {
        return this.descriptor;
    }

    /** Sets the descriptor value of the photo point.
     *  @param descriptor Value to set
     */
    public void setDescriptor(final String descriptor) {
        this.descriptor = descriptor;
    }

    /** Checks if the photo point is sent.
     *  @return true if it is, false otherwise
     */
    public boolean isSent() {
        return this.sent;
    }

    /** Sets the value of sent field.
     *  @param sent Value to set
     */
    public void setSent(final boolean sent) {
        this.sent = sent;
    }

    /** Gets the question ID.
     *  @return ID of the question
     */
    public int getQuestionID() {
        return this.questionID;
    }

    /** Sets the question id for the photo point.
     *  @param questionID Value to set
     */
    public void setQuestionID(final int questionID) {
        this.questionID = questionID;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result;
        if ((o instanceof PhotoPoint)) {
            PhotoPoint that = (PhotoPoint) o;
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    /**  Compares two photo points to see if they are same.
     *   @param o The photo point to check
     *   @return true if both have same name, false otherwise
     */
    public boolean equals(final PhotoPoint o) {
        boolean result;
        if (o == this) {
            result = true;
        } else {
            // Null-safe. Two photo points with null names are equal, and a null name never equals
            // a non-null one. Descriptor, sent and id are ignored.
            result = this.photoName == null ? o.photoName == null : this.photoName.equals(o.photoName);
        }
        return result;
    }

    @Override
    public int hashCode() {
        Hasher hasher = new Hasher();
        // Hashes only photoName, matching equals.
        hasher.hash(this.photoName);
        return hasher.getHashCode();
    }

}
