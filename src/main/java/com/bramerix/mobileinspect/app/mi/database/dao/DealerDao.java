/*
 * Reads and deletes dealer rows by their username column.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

public class DealerDao {
    public static List<Dealer> findByUsername(String username) {

        List<Dealer> dealers = null;
        // A null username skips the lookup and yields null rather than an empty list.
        if (username != null) {
            dealers = Database.findBy(Dealer.class, "username", username);
        }

        return dealers;
    }

    /**
     * Removes every dealer row for this username in one DELETE. An SQLException is printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public static void deleteByUsername(String username) {
        try {
            Dao<Dealer, String> dealerDao = Database.getHelper().getDao(Dealer.class);
            DeleteBuilder<Dealer, String> db = dealerDao.deleteBuilder();
            db.where().eq("username", username);
            dealerDao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
