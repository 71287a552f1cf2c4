package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

/** Model for Make and Model. */
public class MakeModel extends Entry {

	/** Make column name. */
	public static final String MAKE_FILED = "make";
	/** Model column name. */
	public static final String MODEL_FILED = "model";

	/** Model make. */
	@DatabaseField
	public String make;

	/** Model model. */
	@DatabaseField
	public String model;

	/** Creates empty MakeModel instance. */
	public MakeModel() {

	}
	/** Creates make model instance with various paramaters.
	 *  @param make Make of the vehicle
	 *  @param model Model of the vehicle
	 */
	public MakeModel(final String make, final String model) {
		this.make = make;
		this.model = model;
	}

	@Override
	public boolean equals(final Object o) {
		boolean result;
		if ((o instanceof MakeModel)) {
			MakeModel that = (MakeModel) o;
			result = this.equals(that);
		} else {
			result = false;
		}
		return result;
	}

	/** Compares this object and passed one to determine if they are equal.
	 *  @param o Make Model to check
	 *  @return true if both contain same parameters, false otherwise.
	 */
	public boolean equals(final MakeModel o) {
		boolean result;
		if (o == this) {
			result = true;
		} else {
			// Equal when both make and model match. This side's make and model must be non-null.
			result = this.make.equals(o.make) && this.model.equals(o.model);
		}
		return result;
	}

	@Override
	public int hashCode() {
		Hasher hasher = new Hasher();
		// Hashes make and model in the same pairing that equals uses.
		hasher.hash(this.make);
		hasher.hash(this.model);
		return hasher.getHashCode();
	}

}
