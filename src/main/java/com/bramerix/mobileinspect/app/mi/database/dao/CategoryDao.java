/*
 * Runs category queries and deletes scoped to one username, using the ORMLite DAO that
 * Database.getHelper() supplies. The finder filters by user and level, and also by parent when a
 * parent is given. The delete removes every category row of the user. SQLExceptions are printed
 * and not rethrown.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class CategoryDao {
    /**
     * The conditions are joined with AND in the order they are added. A null parentCategory drops
     * the parent filter, so every category of that level for the user is returned, for example all
     * level-2 categories. The result is null if the query throws.
     */
    public static List<Category> findCategoriesByUserID(String user, int level, Category parentCategory) {
        List<Category> catList = null;
        try {
            Dao<Category, String> categoryDao = Database.getHelper().getDao(Category.class);
            QueryBuilder<Category, String> queryBuilder = categoryDao.queryBuilder();
            Where<Category, String> where = queryBuilder.where();
            where.eq("username", user);
            where.and();
            where.eq("level", level);
            if (parentCategory != null) {
                where.and();
                where.eq("parent_cat_id", parentCategory.cat_id);
            }
            PreparedQuery<Category> preparedQuery = queryBuilder.prepare();
            catList = categoryDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return catList;
    }

    public static int deleteCategoriesByUserID(String user) {
        try {
            Dao<Category, String> categoryDao = Database.getHelper().getDao(Category.class);
            DeleteBuilder<Category, String> db = categoryDao.deleteBuilder();
            db.where().eq("username", user);
            categoryDao.delete(db.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The row count from delete is not passed on, so the result is 0 whether or not rows were
        // removed.
        return 0;
    }
}
