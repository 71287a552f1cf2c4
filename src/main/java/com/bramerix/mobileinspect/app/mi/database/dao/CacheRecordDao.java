/*
 * Stores, lists, searches and purges CacheRecord rows through the shared ORMLite helper. Records
 * are created one at a time, listed or searched by status with the newest first, and deleted by
 * status. Database errors are printed rather than thrown, and the two readers then return null
 * instead of an empty list.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class CacheRecordDao {

    /**
     * Create - add cacheRecord
     */
    public static void createCacheRecord(CacheRecord cacheRec){
        Dao<CacheRecord, String> cacheRecDao;
        try {
            cacheRecDao = Database.getHelper().getDao(CacheRecord.class);
            // A failure is only printed, so the caller cannot tell whether the record was stored.
            cacheRecDao.create(cacheRec);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read - Query all cacheRecords for user with given status
     *
     * @return List<CacheRecord>, or null on a database error
     */
    public static List<CacheRecord> findAllCacheRecordsByUser(String username, int status) {
        List<CacheRecord> cacheRecords = null;
        Dao<CacheRecord, String> cacheRecDao;
        try {
            cacheRecDao = Database.getHelper().getDao(CacheRecord.class);
            QueryBuilder<CacheRecord, String> queryBuilder = cacheRecDao.queryBuilder();
            // Three separate calls on one Where: the bare and() joins the status test before it to
            // the userName test after it, giving status AND userName.
            Where<CacheRecord, String> where = queryBuilder.where();
            where.eq("status", status);
            where.and();
            where.eq("userName", username);
            // createDate descending puts the newest records first.
            queryBuilder.orderBy("createDate", false);

            PreparedQuery<CacheRecord> preparedQuery = queryBuilder.prepare();
            cacheRecords = cacheRecDao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cacheRecords;
    }

    /**
     * Delete all cacheRecords with given status
     */
    public static void deleteSelectedStatusRecords(int status){
        Dao<CacheRecord, String> cacheRecDao;
        try {
            cacheRecDao = Database.getHelper().getDao(CacheRecord.class);

            DeleteBuilder<CacheRecord, String> db = cacheRecDao.deleteBuilder();

            // The match covers all users, so every record with this status is removed.
            db.where().eq("status", status);

            cacheRecDao.delete(db.prepare());

        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Matches search_criteria as a prefix of userName and inspectionType and as a substring of
     * title, vin and stockNumber, limited to the given status, with the newest first. Any % or _
     * inside search_criteria acts as a LIKE wildcard. It returns null on error.
     */
    public static List<CacheRecord> searchCacheRecords(String search_criteria, int status){
        List<CacheRecord> cacheRecords = null;
        Dao<CacheRecord, String> cacheRecDao;
        try {
            cacheRecDao = Database.getHelper().getDao(CacheRecord.class);
            QueryBuilder<CacheRecord, String> queryBuilder = cacheRecDao.queryBuilder();

            // Chained clauses group left to right, so the status test comes last to bind them all.
            queryBuilder.where().like("userName", search_criteria + "%").or()
                    .like("title", "%" + search_criteria + "%").or()
                    .like("vin", "%" + search_criteria + "%").or()
                    .like("inspectionType", search_criteria + "%").or()
                    .like("stockNumber", "%" + search_criteria + "%").and()
                    .eq("status", status);

            queryBuilder.orderBy("createDate", false);

            PreparedQuery<CacheRecord> preparedQuery = queryBuilder.prepare();
            cacheRecords = cacheRecDao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cacheRecords;
    }
}
