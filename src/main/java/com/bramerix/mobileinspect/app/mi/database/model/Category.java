/*
 * Stores one node of a category tree as a category row, tied to its parent through parent_cat_id
 * and tagged with a level and an owning username. The nested Json class mirrors a nested JSON form
 * in which each node lists its children. Equality and hashing use cat_id alone.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "category")
public class Category extends Entry implements Serializable {

	public static final String CAT_USER_NAME = "username";
	public static final String CAT_ID_FIELD = "catId";
	public static final String PARENT_CAT_ID_FIELD = "parent_cat_id";
	public static final String LEVEL_FIELD = "level";

	@DatabaseField
	public String username;
	@DatabaseField(columnName = CAT_ID_FIELD)
	public int cat_id;
	@DatabaseField(columnName = PARENT_CAT_ID_FIELD)
	public int parent_cat_id;
	@DatabaseField(columnName = LEVEL_FIELD)
	public int level;
	@SerializedName("description")
	@DatabaseField
	public String description;
	@DatabaseField
	public String icon_url;

	public int getCat_id() {
		return cat_id;
	}

	public void setCat_id(int cat_id) {
		this.cat_id = cat_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof Category) ? equals((Category) object) : false;
	}

	public boolean equals(Category that) {
		// Only cat_id is compared, so rows for different usernames with the same cat_id count as
		// equal. The argument must not be null.
		return that == this || that.cat_id == this.cat_id;
	}

	@Override
	public int hashCode() {
		Hasher h = new Hasher();
		h.hash(cat_id);
		return h.getHashCode();
	}

	/**
	 * Gson target for one category, where children nests the same type to any depth. Its id field
	 * is separate from catId and has no matching column in Category.
	 */
	public static class Json {

		@SerializedName("catId")
		public int cat_id;
		@SerializedName("id")
		public int id;
		@SerializedName("parentCatId")
		public int parent_cat_id;
		@SerializedName("level")
		public int level;
		@SerializedName("description")
		public String description;
		@SerializedName("iconUrl")
		public String icon_url;
		@SerializedName("children")
		public List<Json> children;
	}
}
