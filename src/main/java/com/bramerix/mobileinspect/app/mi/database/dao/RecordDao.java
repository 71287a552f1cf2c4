/*
 * Builds record values and reads and updates inspection records by user or by inspection id.
 * Lookups either go through the shared Database finders or build ORMLite queries on the DAO from
 * Database.getHelper(). findByUsernameLastFirst and getByInspectionId print an SQLException and
 * return null. The status update also sets the finished flag when the status is 1.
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
import java.util.List;

public class RecordDao {
    /**
     * Resolves the field through Database.find by id and wraps it together with the record and the
     * value. This method itself issues no create call.
     */
    public static RecordValue createRecordValue(int recordFieldId, Record record, String value) {
        RecordField rf = Database.find(RecordField.class, recordFieldId);
        return new RecordValue(record, rf, value);
    }

    public static RecordValue createRecordValueById(int recordFieldId, Record record, String value) {
        // Unlike createRecordValue, this matches the field on its record_field_id column and takes
        // the first match.
        RecordField rf = Database.findBy(RecordField.class, "record_field_id", recordFieldId).get(0);
        return new RecordValue(record, rf, value);
    }

    public static List<Record> findByUsername(String username) {
        List<Record> records = null;
        // A null username yields null, not an empty list.
        if (username != null) {
            records = Database.findBy(Record.class, "userName", username);
        }
        return records;
    }

    public static List<Record> findByUsernameLastFirst(String username) {
        List<Record> recList = null;
        try {
            Dao<Record, String> recDao = Database.getHelper().getDao(Record.class);
            QueryBuilder<Record, String> queryBuilder = recDao.queryBuilder();
            // false means descending, so the most recent inspectionDate comes first.
            queryBuilder.orderBy("inspectionDate", false);
            queryBuilder.where().eq("userName", username);
            PreparedQuery<Record> preparedQuery = queryBuilder.prepare();
            recList = recDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return recList;
    }

    public static Record findByInspectionId(String inspectionId) {
        Record record = null;
        if (inspectionId != null) {
            List<Record> records = Database.findBy(Record.class, "inspectionId", inspectionId);
            if (records != null && records.size() > 0)
                record = records.get(0);
        }
        return record;
    }

    public static boolean checkIfRecordExistforUser(String inspectionID, String username) {
        List<Record> recList = null;
        try {
            Dao<Record, String> recDao = Database.getHelper().getDao(Record.class);
            QueryBuilder<Record, String> queryBuilder = recDao.queryBuilder();
            // The result is true only when a record has both this inspection id and this username,
            // because the two conditions are ANDed.
            Where<Record, String> where = queryBuilder.where();
            where.eq("inspectionId", inspectionID);
            where.and();
            where.eq("userName", username);

            PreparedQuery<Record> preparedQuery = queryBuilder.prepare();
            recList = recDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (!recList.isEmpty());
    }

    public static void updateInspectionStatus(String inspectionId, int status) {
        try {
            Dao<Record, String> recordDao = Database.getHelper().getDao(Record.class);
            UpdateBuilder<Record, String> ub = recordDao.updateBuilder();
            // Statuses other than 1 change only the status column and leave finished_off_flag as
            // it is stored.
            ub.updateColumnValue("status", status);
            // status 1 also marks the inspection as finished
            if (status == 1) {
                ub.updateColumnValue("finished_off_flag", true);
            }
            // This matches every record with this inspection id, so all of them get the new
            // status.
            ub.where().eq("inspectionId", inspectionId);
            recordDao.update(ub.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    public static Record getByInspectionId(String inspectionId) {
        Record record = null;
        try {
            Dao<Record, String> recordDao = Database.getHelper().getDao(Record.class);
            QueryBuilder<Record, String> qb = recordDao.queryBuilder();
            qb.where().eq("inspectionId", inspectionId);
            PreparedQuery<Record> pq = qb.prepare();
            // Gives the same record as findByInspectionId, but is built on the query builder. It
            // is null when nothing matches or the query throws.
            record = recordDao.queryForFirst(pq);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return record;
    }
}
