/*
 * Builds a table for each ORMLite model the first time the database file is opened, then seeds the
 * fixed vehicle record fields. onUpgrade runs when DATABASE_VERSION is above the stored version
 * and rebuilds everything from scratch, so stored rows are lost. Failures surface as the unchecked
 * DatabaseError, whose code is 0 except during an upgrade, where it is the old version.
 */
package com.bramerix.mobileinspect.app.mi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppSetting;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.MakeModel;
import com.bramerix.mobileinspect.app.mi.database.model.PhotoPoint;
import com.bramerix.mobileinspect.app.mi.database.model.QrResults;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.database.model.TireSizePartFour;
import com.bramerix.mobileinspect.app.mi.database.model.TireSizePartOne;
import com.bramerix.mobileinspect.app.mi.database.model.TireSizePartThree;
import com.bramerix.mobileinspect.app.mi.database.model.TireSizePartTwo;
import com.bramerix.mobileinspect.app.mi.database.model.Tires;
import com.bramerix.mobileinspect.app.mi.database.model.UserSetting;
import com.bramerix.mobileinspect.app.mi.database.model.YoutubeApiAccount;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspector.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's SQLite database and keeps one table for each stored model.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "mi.db";
    /**
     * Raising this makes the next open run onUpgrade, which drops and recreates every table in
     * TABLES and discards their rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A model missing from this list gets no table on create and is not dropped on upgrade.
     */
    private static final Class<?>[] TABLES = {Answers.class, AppSetting.class, AppUser.class,
            CacheRecord.class, Category.class, Datafeed.class, Dealer.class, InspectionType.class,
            MakeModel.class, PhotoPoint.class, QrResults.class, Record.class, RecordField.class,
            RecordValue.class, TireSizePartOne.class, TireSizePartTwo.class,
            TireSizePartThree.class, TireSizePartFour.class, Tires.class, UserSetting.class,
            YoutubeApiAccount.class};

    /**
     * The vehicle's record fields, stored under ids 1 to 15 in this order (the ids
     * VehicleMajorOptionService gives them). Year, make and model make the
     * title; VIN and stock number show in the records list. A label is a string resource or, where
     * there is none, the title itself.
     */
    private static final Object[] VEHICLE_FIELDS = {"VIN", R.string.record_field_stockNumber_display_label,
            R.string.record_field_year_display_label, R.string.record_field_make_display_label,
            R.string.record_field_model_display_label, R.string.record_field_engine_display_label,
            R.string.record_field_transmission_display_label, R.string.record_field_driveTrain_display_label,
            R.string.record_field_intColour_display_label, R.string.record_field_extColour_display_label,
            "Body Id", R.string.record_field_cdemoBodyName_display_label,
            R.string.record_field_chromeStyleName_display_label, "Style Id", R.string.record_field_trim_display_label};

    /**
     * Kept only to resolve string-resource labels while seeding in onCreate.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Tables come first because the seeding below writes to the RecordField table.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
            Dao<RecordField, Integer> fields = getDao(RecordField.class);
            for (int order = 1; order <= VEHICLE_FIELDS.length; order++) {
                Object label = VEHICLE_FIELDS[order - 1];
                // An Integer entry is a resource id, resolved in the current locale; every other
                // entry must be a String, or the cast throws.
                String title = label instanceof Integer ? context.getString((Integer) label) : (String) label;
                // The flags follow from position alone: orders 3 to 5 set the first flag, and
                // orders 1 and 2 set the second. For example, order 1 gives (1, "VIN", false,
                // true, true, 1), and order 4, the make label, gives (4, make label, true, false,
                // true, 1).
                RecordField field = new RecordField(order, title, order >= 3 && order <= 5, order <= 2, true, 1);
                // Because Entry allows inserting generated ids, an id set before create is kept,
                // so the rows get ids 1 to 15 equal to their order, as does record_field_id.
                field.setId(order);
                field.record_field_id = order;
                fields.create(field);
            }
        } catch (SQLException e) {
            throw new DatabaseError(0, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table that does not exist yet does not stop
                // the loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new DatabaseError(oldVersion, e);
        }
        // Recreates the now empty schema and seeds the fields again with the same fixed ids.
        onCreate(db, connectionSource);
    }

    /** Empties the table of the given model. */
    public void reset(Class<?> table) {
        try {
            // Deletes every row but keeps the table and its columns; callers reach this through
            // Database.deleteAll.
            TableUtils.clearTable(getConnectionSource(), table);
        } catch (SQLException e) {
            throw new DatabaseError(0, e);
        }
    }

    /** An unchecked database failure, with a code telling where it came from. */
    public static class DatabaseError extends RuntimeException {

        public DatabaseError(int code, Throwable cause) {
            super("Database error " + code, cause);
        }
    }
}
