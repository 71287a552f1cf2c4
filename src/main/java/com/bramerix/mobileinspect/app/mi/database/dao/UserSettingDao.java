/*
 * Looks up the UserSetting row that marks record retrieval as in progress for one user. It builds
 * an ORMLite query that matches the appUser_id column against the given id and propertyName
 * against a fixed key.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.UserSetting;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class UserSettingDao {
    public static UserSetting retrieveRecordInProgress(int userID){
        List<UserSetting> inProgressSettings=null;
        try {
            final  Dao<UserSetting, String> dao = Database.getHelper().getDao(UserSetting.class);
            QueryBuilder<UserSetting, String> query = dao.queryBuilder();
            final Where<UserSetting, String> w = query.where();
            w.eq("appUser_id",userID);
            w.and();
            w.eq("propertyName", "retrieve.record.status.in-progress");
            final PreparedQuery<UserSetting> preparedQuery = query.prepare();
             inProgressSettings = dao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();

        }
        // The result is null when the query threw (the stack trace is printed and the exception
        // swallowed) or when no row matched. When several rows match, the first in query order
        // wins.
        return inProgressSettings != null && !inProgressSettings.isEmpty() ? inProgressSettings.get(0) : null;
    }
}
