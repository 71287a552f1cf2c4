package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Model for QR results. */
@DatabaseTable(tableName = "qr_results")
public class QrResults {
	/** Creation date of the QR results. */
	@DatabaseField(columnName = "createdDate")
	String createdDate;

	/** Content of the QR results (URL or other). */
	@DatabaseField(columnName = "content")
	String content;

	/** If result is URL. */
	@DatabaseField(columnName = "is_url")
	Integer isUrl;


	@Override
	public boolean equals(final Object o) {
		boolean result;
		if ((o instanceof QrResults)) {
			QrResults that = (QrResults) o;
			result = this.equals(that);
		} else {
			result = false;
		}
		return result;
	}

	/** Compares two QR results to see if they are same.
	 *  @param o QR result to be checked
	 *  @return true if content of current result and passed in one are same, false otherwise
	 */
	public boolean equals(final QrResults o) {
		boolean result;
		if (o == this) {
			result = true;
		} else {
			// Equality uses content alone. This side's content must be non-null, or this throws.
			result = this.content.equals(o.content);
		}
		return result;
	}

	@Override
	public int hashCode() {
		Hasher hasher = new Hasher();
		hasher.hash(this.content);
		return hasher.getHashCode();
	}

}
