/*
 * Fetches the datafeeds that one user created, newest first, through ORMLite's query builder.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class DatafeedDao {
    public static List<Datafeed> findByUsername(String username) {
        List<Datafeed> datafeeds = null;
        try {
            Dao<Datafeed, String> datafeedDao = Database.getHelper().getDao(Datafeed.class);
            QueryBuilder<Datafeed, String> queryBuilder =
                    datafeedDao.queryBuilder();
            // orderBy with false sorts createdDt in descending order, so the latest datafeed comes
            // first in the list.
            queryBuilder.orderBy("createdDt", false);
            queryBuilder.where().eq("createdBy", username);
            PreparedQuery<Datafeed> preparedQuery = queryBuilder.prepare();
            datafeeds = datafeedDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // This is null when the query throws an SQLException, which is only printed, and an empty
        // list when the user has no datafeeds.
        return datafeeds;
    }

}
