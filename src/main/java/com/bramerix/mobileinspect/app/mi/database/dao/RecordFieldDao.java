/*
 * Stores record fields so that each one keeps the id it was given instead of an id the database
 * generates. saveOrUpdate inserts and falls back to an update.
 * createDynamicRecordFieldWithPassedID returns an existing field, or inserts one and then rewrites
 * its generated id to the passed one.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.util.WrappedCheckedException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class RecordFieldDao {
    public static RecordField findById(int id){
        return Database.find(RecordField.class, id);
    }

    /**
     * Inserts the field under its id, or under a generated one when the id is 0, which rf then
     * keeps; a field whose id is taken is updated instead.
     */
    public static void saveOrUpdate(RecordField rf){
        try {
            // The id is read before create because create puts the generated id into rf. Restoring
            // it lets the update below write the fields under the passed id.
            int passedID = rf.getId();
            Database.create(rf);
            if (passedID != 0) rf.setId(passedID);
            Database.update(rf);
        } catch (WrappedCheckedException e) {
            Database.update(rf);
        }
    }

    public static RecordField retrieveFieldFromFieldName(String field_name){
        List<RecordField> record_field_list = Database.findBy(RecordField.class, "field_title", field_name);
        if(record_field_list.size()>0)
            return record_field_list.get(0);
        else
            return null;
    }

    public static RecordField createDynamicRecordFieldWithPassedID(RecordField newRecordField){
        // The existing-field check matches the record_field_id column against the passed id, and a
        // match is returned unchanged.
        List<RecordField> recordFields = Database.findBy(RecordField.class, "record_field_id", newRecordField.getId());
        RecordField newField;
        if(recordFields.size()>0){
            newField = recordFields.get(0);
        } else {
            // The id is saved before create, which replaces getId() with the generated id.
            int recordFieldId = newRecordField.getId();

            Database.create(newRecordField);
            RecordField insertedRecordField = Database.find(RecordField.class, newRecordField.getId());

            // move the generated id back to the id that was passed in
            int newID = insertedRecordField.getId();
            try {
                Dao<RecordField, String> rfDao = Database.getHelper().getDao(RecordField.class);
                UpdateBuilder<RecordField, String> updateBuilder = rfDao.updateBuilder();
                // This rewrites the id column in place. With a passed id of 57 and a generated id
                // of 12, row 12 becomes row 57, which is then read back.
                updateBuilder.updateColumnValue("id", recordFieldId);
                updateBuilder.where().eq("id", newID);
                updateBuilder.update();

                newField = Database.find(RecordField.class, recordFieldId);
            } catch (SQLException e) {
                e.printStackTrace();
                // If the rewrite fails, the method returns null, while the row under the generated
                // id remains.
                newField = null;
            }
        }
        return newField;
    }
}
