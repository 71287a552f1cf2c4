/*
 * Keeps tire rows built from strings. updateTireData replaces the table with one row per string,
 * and getAll and getAllTireMakes read those rows back.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Tires;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class TiresDao {
    public void updateTireData(String[] tiresListString) {
        // Deleting first means a null array leaves the table empty.
        Database.deleteAll(Tires.class);
        if (tiresListString != null) {
            for (String tireString : tiresListString) {
                Tires tire = new Tires(tireString);
                Database.create(tire);
            }
        }
    }

    public static List<Tires> getAll() {
        List<Tires> tires = null;
        try {
            Dao<Tires, String> tiresDao = Database.getHelper().getDao(Tires.class);
            tires = tiresDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return tires;
    }

    public static String[] getAllTireMakes() {

        String[] tireMakes = null;
        try {
            // getAll catches its own SQLException, so the catch below covers only this getDao
            // call. A failed getAll still yields a null array.
            Database.getHelper().getDao(Tires.class);
            List<Tires> tires = getAll();
            if (tires != null) {
                tireMakes = new String[tires.size()];
                for (int i = 0; i < tires.size(); i++) {
                    // There is one entry per row, in queryForAll order, so a make shared by
                    // several rows is repeated.
                    tireMakes[i] = tires.get(i).make;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tireMakes;
    }
}
