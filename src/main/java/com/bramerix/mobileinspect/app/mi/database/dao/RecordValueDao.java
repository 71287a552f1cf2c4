/*
 * Reads record values and field ids for a record, and sets an inspection's status. Fields are
 * found by their field_title. Values are found by record id and, optionally, field id, through
 * either Database.findBy or an ORMLite query built on the helper's DAO.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordValueDao {

    /**
     * Returns the id of the first field titled field_name, or -1 when none matches. A negative
     * stored id is also reported as -1, so -1 always means there is no usable id.
     */
    public static int retrieveFieldIDFromFieldName(String field_name){
        List<RecordField> record_field_list = Database.findBy(RecordField.class, "field_title", field_name);
        if(record_field_list.size()>0){
            RecordField record_field = record_field_list.get(0);
            int id = record_field.getId();
            if(id>-1){
                return id;
            } else {
                return -1;
            }
        } else {
            return  -1;
        }
    }

    public static List<RecordValue> retrieveTitleRecordValues(int record_id){
        List<RecordValue> record_value_list = Database.findBy(RecordValue.class, "record_id", record_id);
        List<RecordValue> record_value_title_list = new ArrayList<RecordValue>();
        // Keeps only the values whose field has title_flag set, in the order findBy returned them.
        for(int i=0; i<record_value_list.size(); i++){
            RecordValue recval = record_value_list.get(i);
            if(recval.getRecord_field().title_flag) {
                record_value_title_list.add(recval);
            }
        }

        return record_value_title_list;
    }

    /**
     * Maps every value of the record, title or not, keyed by its field's field_order as a string.
     * A field_order of 3 with value "Red" becomes "3" -> "Red". When two values share an order,
     * only the later one is kept.
     */
    public static Map<String,String> retrieveTitleRecordValueHashMap(int record_id){
        List<RecordValue> record_value_list = Database.findBy(RecordValue.class, "record_id", record_id);
        Map<String, String> hash = new HashMap<String, String>();
        for(int i=0; i<record_value_list.size(); i++){
            RecordValue recval = record_value_list.get(i);
            int field_order = recval.getRecord_field().field_order;
            String field_order_string = Integer.toString(field_order);
            String record_value = recval.record_value;
            hash.put(field_order_string, record_value);
        }

        return hash;
    }

    /**
     * First value for this field and record, or null when none exists or the query fails.
     */
    public static RecordValue retrieveRecordValueFromFieldID(int field_id, int record_id){
        List<RecordValue> recList = null;

        try {

            Dao<RecordValue, String> recDao = Database.getHelper().getDao(RecordValue.class);
            QueryBuilder<RecordValue, String> queryBuilder =
                    recDao.queryBuilder();
            // Both conditions are ANDed, so a match must belong to this field and to this record.
            Where<RecordValue, String> where = queryBuilder.where();
            where.eq("record_field_id", field_id);
            where.and();
            where.eq("record_id", record_id);

            PreparedQuery<RecordValue> preparedQuery = queryBuilder.prepare();

            recList = recDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // recList stays null when the query threw, and that case also gives null.
        if(recList != null && recList.size()>0){
            return recList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Sets the status of every record with this inspection id. Unlike
     * RecordDao.updateInspectionStatus, status 1 does not touch finished_off_flag. An SQLException
     * is printed and swallowed.
     */
    public static void updateInspectionStatus(String inspectionId, int status) {
        try {
            Dao<Record, String> recordDao = Database.getHelper().getDao(Record.class);
            UpdateBuilder<Record, String> ub = recordDao.updateBuilder();
            ub.updateColumnValue("status", status);

            ub.where().eq("inspectionId", inspectionId);
            recordDao.update(ub.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

}
