/*
 * Keeps a table of make/model pairs. updateMakeModelData replaces the whole table from
 * pipe-separated strings, and the two static finders read back the distinct makes and the models
 * of one make. Query failures are rethrown as DatabaseHelper.DatabaseError, which callers need not
 * declare.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.DatabaseHelper;
import com.bramerix.mobileinspect.app.mi.database.model.MakeModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MakeModelDao {
    public void updateMakeModelData(String[] makeModelValuesList) {

        // Old rows are deleted first, so a null array leaves the table empty.
        Database.deleteAll(MakeModel.class);

        if (makeModelValuesList != null) {
            for (String makeModelVal : makeModelValuesList) {
                // split takes a regex, so the pipe is escaped. "A|B" gives make "A" and model "B",
                // and any parts after a second pipe are ignored. Each entry must contain a pipe,
                // or reading index 1 goes out of bounds.
                String[] splitVals = makeModelVal.split("\\|");

                String make = splitVals[0];
                String model = splitVals[1];
                MakeModel makeModel = new MakeModel(make, model);
                Database.create(makeModel);
            }
        }

    }

    public static List<String> findAllMakes() {
        try {
            Dao<MakeModel, String> makeDao = Database.getHelper().getDao(MakeModel.class);
            QueryBuilder<MakeModel, String> qb = makeDao.queryBuilder();

            // distinct with only the make column selected gives one row per make, and only make is
            // filled in on those objects.
            final List<MakeModel> allMakes = qb.distinct().selectColumns("make").query();
            List<String> makesList = new ArrayList<String>();
            if (allMakes != null && allMakes.size() > 0) {
                for (MakeModel mm : allMakes) {
                    makesList.add(mm.make);
                }
            }
            return makesList;
        } catch (SQLException e) {
            throw new DatabaseHelper.DatabaseError(0, e);
        }
    }

    public static List<String> findAllModelsForMake(String make) {
        try {
            Dao<MakeModel, String> makeDao = Database.getHelper().getDao(MakeModel.class);
            QueryBuilder<MakeModel, String> qb = makeDao.queryBuilder();

            // There is no distinct here, so a model stored in several rows is listed that many
            // times.
            final PreparedQuery<MakeModel> pq = qb.selectColumns("model").where().eq("make", make).prepare();
            final List<MakeModel> allModels = makeDao.query(pq);
            List<String> modelsList = new ArrayList<String>();
            if (allModels != null && allModels.size() > 0) {
                for (MakeModel mm : allModels) {
                    modelsList.add(mm.model);
                }
            }
            return modelsList;
        } catch (SQLException e) {
            throw new DatabaseHelper.DatabaseError(0, e);
        }
    }
}
