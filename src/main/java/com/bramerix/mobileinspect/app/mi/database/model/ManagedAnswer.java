package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

import java.sql.Date;

/** Managed answer model entry. */
public class ManagedAnswer extends Entry {

    /** Question id. */
    @DatabaseField(columnName="questionId")
    public Integer questionId;

    /** Parent question id. */
    @DatabaseField(columnName="parentQuestionId")
    public Integer parentQuestionId;

    /** Full text of the question. */
    @DatabaseField(columnName="questionFullText")
    public String questionFullText;

    /** Order of the question. */
    @DatabaseField(columnName="questionOrder")
    public Integer questionOrder;

    /** Stage id. */
    @DatabaseField(columnName="stageId")
    public Integer stageId;

    /** Order of the stage. */
    @DatabaseField(columnName="stageOrder")
    public Integer stageOrder;

    /** Stage text. */
    @DatabaseField(columnName="stageText")
    public String stageText;

    /** Answer to the question. */
    @DatabaseField
    public String answer;

    /** Severity level. */
    @DatabaseField
    public String severity;

    /** Name of the photo if present. */
    @DatabaseField(columnName="photoName")
    public String photoName;

    /** Name of the video if present. */
    @DatabaseField(columnName="videoName")
    public String videoName;

    /** Photo point. */
    @DatabaseField(columnName="photoPoint")
    public Integer photoPoint;

    /** Video point. */
    @DatabaseField(columnName="videoPoint")
    public Integer videoPoint;

    /** Photo sent flag. */
    @DatabaseField(columnName="photoSent")
    public Integer photoSent;

    /** Parent answer if present. */
    @DatabaseField(columnName="parentAnswer")
    public String parentAnswer;

    /** Id of the inspection that this managed answer is part of. */
    @DatabaseField(columnName="inspectionId")
    public String inspectionId;

    /** Last modified date. */
    @DatabaseField
    public Date lastModifiedDate;

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        boolean result;
        if ((o instanceof ManagedAnswer)) {
            ManagedAnswer that = (ManagedAnswer) o;
            result = this.equals(that);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Checks that current managed answer and the one passed in are equal.
     * @param that Managed answer to check
     * @return true if equal, false otherwise.
     */
    public boolean equals(final ManagedAnswer that) {
        boolean result;
        if (that == this) {
            result = true;
        } else {
            // Identity is the question and stage pair only. Answers from different inspections
            // with the same questionId and stageId compare equal. This side's questionId and
            // stageId must be non-null.
            result = this.questionId.equals(that.questionId)
                    && this.stageId.equals(that.stageId);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        Hasher hasher = new Hasher();
        // Hashes the same pair that equals compares.
        hasher.hash(this.questionId);
        hasher.hash(this.stageId);
        return hasher.getHashCode();
    }

}
