/*
 * Holds the tire size option rows for this part. updateTireSizeData replaces the whole table with
 * one row per string, and getDescriptions turns the stored rows into a String array.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.TireSizePartFour;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class TireSizePartFourDao {
    public void updateTireSizeData(String[] tireSizeListValues) {

        // Existing rows are deleted first, so a null array leaves the table empty and repeated
        // calls do not pile up rows.
        Database.deleteAll(TireSizePartFour.class);

        if (tireSizeListValues != null) {
            for (String tireSizeValue : tireSizeListValues) {
                TireSizePartFour tireSize = new TireSizePartFour(tireSizeValue);
                Database.create(tireSize);
            }
        }

    }

    public static List<TireSizePartFour> getAll() {
        List<TireSizePartFour> ts = null;
        try {
            Dao<TireSizePartFour, String> tireSizePartFourDao = Database.getHelper().getDao(TireSizePartFour.class);
            // This returns null after an SQLException, which is only printed.
            ts = tireSizePartFourDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ts;
    }

    public static String[] getDescriptions() {
        List<TireSizePartFour> tires = getAll();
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
