/*
 * Holds the tire size option rows for this part. updateTireSizeData replaces the whole table with
 * one row per input string, and getDescriptions turns the stored rows into a String array.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.TireSizePartOne;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class TireSizePartOneDao {
    public void updateTireSizeData(String[] tireSizeListValues) {

        // Existing rows are deleted first, so a null array leaves the table empty and repeated
        // calls do not add duplicate rows.
        Database.deleteAll(TireSizePartOne.class);

        if (tireSizeListValues != null) {
            for (String tireSizeValue : tireSizeListValues) {
                TireSizePartOne tireSize = new TireSizePartOne(tireSizeValue);
                Database.create(tireSize);
            }
        }

    }


    public static List<TireSizePartOne> getAll() {
        List<TireSizePartOne> ts = null;
        try {
            Dao<TireSizePartOne, String> tireSizePartOneDao = Database.getHelper().getDao(TireSizePartOne.class);
            // This returns null after an SQLException, which is only printed.
            ts = tireSizePartOneDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ts;
    }

    public static String[] getDescriptions() {
        List<TireSizePartOne> tires = getAll();
        String[] descriptions = null;

        // A null from getAll gives a null array, and an empty table gives a zero-length array. The
        // order follows queryForAll, so three rows fill indexes 0 to 2.
        if (tires != null) {
            descriptions = new String[tires.size()];
            for (int i = 0; i < tires.size(); i++) {
                descriptions[i] = tires.get(i).description;
            }
        }

        return descriptions;
    }
}
