/*
 * Every call asks the shared DatabaseHelper for the model's ORMLite DAO, keyed by Integer id, and
 * runs one operation on it. close drops the helper, and the next call opens a new one.
 */
package com.bramerix.mobileinspect.app.mi.database;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.util.WrappedCheckedException;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the app's database, opened on first use with the application's context. SQL
 * failures come out as WrappedCheckedException.
 */
public class Database {

    /**
     * Shared by all callers; getHelper and close are synchronized on the class, so two threads
     * never build two helpers.
     */
    private static DatabaseHelper helper;

    public static synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new DatabaseHelper(Mi.getContext());
        }
        return helper;
    }

    public static synchronized void close() {
        if (helper != null) {
            helper.close();
            // Cleared so that a later getHelper opens a fresh helper instead of returning the
            // closed one.
            helper = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Dao<T, Integer> dao(T entry) throws SQLException {
        // Picks the DAO by the entry's runtime class, so an instance of a subclass is written to
        // the subclass's table; the cast only restates that class as T.
        return getHelper().getDao((Class<T>) entry.getClass());
    }

    public static <T> void create(T entry) {
        try {
            dao(entry).create(entry);
        } catch (SQLException e) {
            throw new WrappedCheckedException(e);
        }
    }

    public static <T> void update(T entry) {
        try {
            dao(entry).update(entry);
        } catch (SQLException e) {
            throw new WrappedCheckedException(e);
        }
    }

    public static <T> void delete(T entry) {
        try {
            dao(entry).delete(entry);
        } catch (SQLException e) {
            throw new WrappedCheckedException(e);
        }
    }

    /** The row with this id, or null. */
    public static <T> T find(Class<T> type, int id) {
        try {
            Dao<T, Integer> dao = getHelper().getDao(type);
            return dao.queryForId(id);
        } catch (SQLException e) {
            throw new WrappedCheckedException(e);
        }
    }

    /** The rows whose column equals the value; empty when none does. */
    public static <T> List<T> findBy(Class<T> type, String column, Object value) {
        try {
            Dao<T, Integer> dao = getHelper().getDao(type);
            return dao.queryForEq(column, value);
        } catch (SQLException e) {
            throw new WrappedCheckedException(e);
        }
    }

    public static <T> List<T> getAll(Class<T> type) {
        try {
            Dao<T, Integer> dao = getHelper().getDao(type);
            return dao.queryForAll();
        } catch (SQLException e) {
            throw new WrappedCheckedException(e);
        }
    }

    public static <T> void deleteAll(Class<T> type) {
        // Empties the table through the helper, whose failures arrive as
        // DatabaseHelper.DatabaseError rather than WrappedCheckedException.
        getHelper().reset(type);
    }
}
