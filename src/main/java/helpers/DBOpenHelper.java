/*
 * Defines and manages a local SQLite database of seven tables: key-value settings, cities, tasks,
 * places of receipt, and per-task activity, location and accelerometer records. The column-name
 * constants feed the CREATE strings. onCreate runs those strings in order on a fresh database, and
 * onUpgrade reruns them after dropping every table. Each static helper builds a new helper, opens
 * a writable connection, runs one SQL string and closes it, so no connection is shared between
 * calls. Settings are read and written by parameter name through readParameter and writeParameter,
 * which build SQL text with quotes doubled by escape.
 */
package helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Callers build their own SQL from the public constants. Changing a constant's value without
 * raising DATABASE_VERSION leaves existing databases with the old column name, so queries using
 * the new name fail there.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dpm.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened, and onUpgrade here drops all stored data.
     */
    private static final int DATABASE_VERSION = 22;

    public static final String TABLE_SETTINGS = "Settings";
    public static final String TABLE_SETTINGS_ID = "SettingsID";
    /**
     * Column names are used exactly as these strings spell them, so hand-written SQL must match
     * this text.
     */
    public static final String TABLE_SETTINGS_PARAMETER = "Parammeter";
    public static final String TABLE_SETTINGS_VALUE = "Value";

    public static final String TABLE_CITIES = "Cities";
    public static final String TABLE_CITIES_CITY = "City";
    public static final String TABLE_CITIES_CODE = "ID";

    public static final String TABLE_TASKS = "Tasks";
    public static final String TABLE_TASKS_ID = "TaskID";
    public static final String TABLE_TASKS_NUMBER = "Number";
    public static final String TABLE_TASKS_DATE = "DateOfDoc";
    public static final String TABLE_TASKS_START_DATE = "StartDate";
    public static final String TABLE_TASKS_END_DATE = "EndDate";
    public static final String TABLE_TASKS_WHAT = "What";
    public static final String TABLE_TASKS_HOW = "How";
    public static final String TABLE_TASKS_COUNT = "Count";
    public static final String TABLE_TASKS_PRICE = "Price";
    public static final String TABLE_TASKS_STATUS = "Status";
    public static final String TABLE_TASKS_CITY = "City";
    public static final String TABLE_TASKS_COMMENT = "Comment";
    public static final String TABLE_TASKS_NOTIFY_DAY = "NotifyDay";
    public static final String TABLE_TASKS_NOTIFY_BEFORE_BEGIN = "NotifyBeforeBegin";
    public static final String TABLE_TASKS_NOTIFY_BEFORE_END = "NotifyBeforeEnd";
    /**
     * Tasks and PlacesOfRecipient store latitude under the column name Attitude, while Locations
     * uses Latitude, so a query must use the constant of the table it targets.
     */
    public static final String TABLE_TASKS_LATITUDE = "Attitude";
    public static final String TABLE_TASKS_LONGITUDE = "Longitude";
    public static final String TABLE_TASKS_ADDRESS = "Address";

    public static final String TABLE_PLACES_OF_RECEIPT = "PlacesOfRecipient";
    public static final String TABLE_PLACES_OF_RECEIPT_ID = "PlacesOfRecipientID";
    public static final String TABLE_PLACES_OF_RECEIPT_TASK_NUMBER = "PlacesOfRecipientTaskNumber";
    public static final String TABLE_PLACES_OF_RECEIPT_NUMBER = "DocNumber";
    public static final String TABLE_PLACES_OF_RECEIPT_DATE = "DateOfDoc";
    public static final String TABLE_PLACES_OF_RECEIPT_WHAT = "WhatReceipt";
    public static final String TABLE_PLACES_OF_RECEIPT_COUNT = "Count";
    public static final String TABLE_PLACES_OF_RECEIPT_RECEIVED_COUNT = "ReceivedCount";
    public static final String TABLE_PLACES_OF_RECEIPT_STOCK = "Stock";
    public static final String TABLE_PLACES_OF_RECEIPT_ADDRESS = "Address";
    public static final String TABLE_PLACES_OF_RECEIPT_LONGITUDE = "Longitude";
    public static final String TABLE_PLACES_OF_RECEIPT_LATITUDE = "Attitude";

    public static final String TABLE_USER_ACTIVITY = "UserActivity";
    public static final String TABLE_USER_ACTIVITY_ID = "UserActivityID";
    public static final String TABLE_USER_ACTIVITY_TASK_NUMBER = "TaskNumber";
    public static final String TABLE_USER_ACTIVITY_DATE = "TimeAndDateStamp";
    public static final String TABLE_USER_ACTIVITY_VALUE = "ActivityValue";
    public static final String TABLE_USER_ACTIVITY_CONFIDENCE = "ValueOfConfidence";

    public static final String TABLE_USER_LOCATIONS = "Locations";
    public static final String TABLE_USER_LOCATIONS_ID = "LocationsID";
    public static final String TABLE_USER_LOCATIONS_TASK_NUMBER = "TaskNumber";
    public static final String TABLE_USER_LOCATIONS_DATE = "TimeAndDateStamp";
    public static final String TABLE_USER_LOCATIONS_LATITUDE = "Latitude";
    /**
     * The longitude column of Locations is named Logitude, unlike the Longitude column in Tasks
     * and PlacesOfRecipient.
     */
    public static final String TABLE_USER_LOCATIONS_LONGITUDE = "Logitude";

    public static final String TABLE_ACCELEROMETER = "Accelerometer";
    public static final String TABLE_ACCELEROMETER_ID = "AccelerometerID";
    public static final String TABLE_ACCELEROMETER_TASK_NUMBER = "TaskNumber";
    public static final String TABLE_ACCELEROMETER_DATE = "TimeAndDateStamp";
    public static final String TABLE_ACCELEROMETER_X = "x";
    public static final String TABLE_ACCELEROMETER_Y = "y";
    public static final String TABLE_ACCELEROMETER_Z = "z";

    /**
     * These names appear in none of the CREATE statements below, so they are not columns of any
     * table defined here.
     */
    public static final String IS_LOGIN = "IS_LOGIN";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String MIDDLE_NAME = "MIDDLE_NAME";
    public static final String IIN = "IIN";
    public static final String PHONE = "PHONE";
    public static final String CHECKED = "CHECKED";
    public static final String CARD_ACCOUNT = "CARD_ACCOUNT";
    public static final String CITY = "CITY";
    public static final String ADDRESS = "ADDRESS";
    public static final String BIK = "BIK";
    public static final String CHECK_CODE = "CHECK_CODE";

    /**
     * The parameter column has no unique constraint, so keeping one row per name depends on
     * writeParameter inserting only when readParameter returns null.
     */
    private static final String CREATE_TABLE_SETTINGS = "CREATE TABLE "+ DBOpenHelper.TABLE_SETTINGS + " (\n"
			+ " "+ DBOpenHelper.TABLE_SETTINGS_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
			+ " "+ DBOpenHelper.TABLE_SETTINGS_PARAMETER+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_SETTINGS_VALUE+" TEXT);";

    /**
     * Cities has no primary key and no uniqueness constraint on its text ID column, so the same
     * code can be stored more than once.
     */
    private static final String CREATE_TABLE_CITIES = "CREATE TABLE "+ DBOpenHelper.TABLE_CITIES + " (" + DBOpenHelper.TABLE_CITIES_CODE
            +" TEXT,\n" +" "+ DBOpenHelper.TABLE_CITIES_CITY+" TEXT);";

    /**
     * Only the three notify columns are INTEGER; dates, counts, prices and coordinates are TEXT,
     * so those values are stored and read back as strings.
     */
    private static final String CREATE_TABLE_TASKS = "CREATE TABLE "+ DBOpenHelper.TABLE_TASKS + " (\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_NUMBER+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_DATE+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_START_DATE+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_END_DATE+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_WHAT+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_HOW+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_COUNT+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_PRICE+" TEXT,\n" 
			+ " "+ DBOpenHelper.TABLE_TASKS_STATUS+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_CITY+" TEXT,\n" 
			+ " "+ DBOpenHelper.TABLE_TASKS_COMMENT+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_NOTIFY_DAY+" INTEGER,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_NOTIFY_BEFORE_BEGIN+" INTEGER,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_NOTIFY_BEFORE_END+" INTEGER,\n"
			
			+ " "+ DBOpenHelper.TABLE_TASKS_LATITUDE+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_LONGITUDE+" TEXT,\n"
			+ " "+ DBOpenHelper.TABLE_TASKS_ADDRESS+" TEXT);";

    /**
     * None of these tables declares a foreign key, so deleting rows from one table never removes
     * rows in another.
     */
    private static final String CREATE_TABLE_PLACES_OF_RECEIPT = "CREATE TABLE "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT + " (\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_TASK_NUMBER+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_NUMBER+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_DATE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_WHAT+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_COUNT+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_RECEIVED_COUNT+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_STOCK+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_ADDRESS+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_LONGITUDE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_PLACES_OF_RECEIPT_LATITUDE+" TEXT);";

    /**
     * The three sensor tables share one shape: an autoincrement key, TaskNumber and
     * TimeAndDateStamp, then their readings, all stored as TEXT.
     */
    private static final String CREATE_TABLE_USER_ACTIVITY = "CREATE TABLE "+ DBOpenHelper.TABLE_USER_ACTIVITY + " (\n"
            + " "+ DBOpenHelper.TABLE_USER_ACTIVITY_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
            + " "+ DBOpenHelper.TABLE_USER_ACTIVITY_TASK_NUMBER+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_USER_ACTIVITY_DATE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_USER_ACTIVITY_VALUE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_USER_ACTIVITY_CONFIDENCE+" TEXT);";

    private static final String CREATE_TABLE_USER_LOCATIONS = "CREATE TABLE "+ DBOpenHelper.TABLE_USER_LOCATIONS + " (\n"
            + " "+ DBOpenHelper.TABLE_USER_LOCATIONS_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
            + " "+ DBOpenHelper.TABLE_USER_LOCATIONS_TASK_NUMBER+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_USER_LOCATIONS_DATE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_USER_LOCATIONS_LATITUDE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_USER_LOCATIONS_LONGITUDE+" TEXT);";

    private static final String CREATE_TABLE_ACCELEROMETER = "CREATE TABLE "+ DBOpenHelper.TABLE_ACCELEROMETER + " (\n"
            + " "+ DBOpenHelper.TABLE_ACCELEROMETER_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
            + " "+ DBOpenHelper.TABLE_ACCELEROMETER_TASK_NUMBER+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_ACCELEROMETER_DATE+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_ACCELEROMETER_X+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_ACCELEROMETER_Y+" TEXT,\n"
            + " "+ DBOpenHelper.TABLE_ACCELEROMETER_Z+" TEXT);";

    /**
     * Constructing the helper does not open the file; the database is created or upgraded only
     * when getWritableDatabase or getReadableDatabase is first called.
     */
    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when dpm.db does not exist yet. SQLiteOpenHelper wraps this call in a
        // transaction, so a failing statement leaves no partial schema.
        db.execSQL(CREATE_TABLE_SETTINGS);
        db.execSQL(CREATE_TABLE_CITIES);
        db.execSQL(CREATE_TABLE_TASKS);
        db.execSQL(CREATE_TABLE_PLACES_OF_RECEIPT);
        db.execSQL(CREATE_TABLE_USER_ACTIVITY);
        db.execSQL(CREATE_TABLE_USER_LOCATIONS);
        db.execSQL(CREATE_TABLE_ACCELEROMETER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change takes this same path, whatever the old number: all seven tables are
        // dropped and rebuilt empty, so no rows survive an upgrade.
        Log.w(DBOpenHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS keeps a table that is not present from making the drop fail.
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_CITIES);
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_TASKS);
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_PLACES_OF_RECEIPT);
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_USER_ACTIVITY);
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_USER_LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS "+DBOpenHelper.TABLE_ACCELEROMETER);
        // Rebuilding through onCreate keeps the upgraded schema identical to that of a fresh
        // install.
        onCreate(db);
    }

    /**
     * Empties every table but keeps the definitions. Each delete opens its own connection and
     * commits separately, so a failure partway leaves the earlier tables already emptied.
     * AUTOINCREMENT keys keep counting from their old highest values afterwards, because delete
     * does not reset sqlite_sequence.
     */
    public static void clearData(Context context){
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_SETTINGS);
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_CITIES);
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_TASKS);
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_PLACES_OF_RECEIPT);
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_USER_ACTIVITY);
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_USER_LOCATIONS);
        DBOpenHelper.query(context, "delete from "+DBOpenHelper.TABLE_ACCELEROMETER);
    }

    /**
     * Runs one SQL statement that returns no rows on a fresh connection and closes it straight
     * after. execSQL accepts a single statement only, and it throws SQLException to the caller on
     * invalid SQL.
     */
    public static void query(Context context, String query){
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(query);
        db.close();
    }

    /**
     * Returns column 0 of the first row and ignores any further rows. Example: readParameter for a
     * name never written gets an empty cursor, so moveToFirst is false and the method returns
     * null.
     */
    public static String selectString(Context context, String query){
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        String res = null;
        if (cursor.moveToFirst())
            res = cursor.getString(0);
        cursor.close();
        db.close();
        return res;
    }

    /**
     * Follows the same flow as selectString but reads column 0 with getInt. The result is boxed so
     * that an empty result can come back as null instead of 0.
     */
    public static Integer selectInteger(Context context, String query){
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        Integer res = null;
        if (cursor.moveToFirst())
            res = cursor.getInt(0);
        cursor.close();
        db.close();
        return res;
    }

    // Doubles single quotes so the value stays one SQL string literal
    private static String escape(String value){
        // String.valueOf turns a null argument into the text null, which is then matched or stored
        // as those four characters. Example: it's becomes it''s, which SQL reads back as it's.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the Value of the first Settings row whose Parammeter equals the given name, or null
     * when no such row exists.
     */
    public static String readParameter(Context context, String parameterName){
        return DBOpenHelper.selectString(context, "select "+DBOpenHelper.TABLE_SETTINGS_VALUE+
                " from "+DBOpenHelper.TABLE_SETTINGS+" where "+ DBOpenHelper.TABLE_SETTINGS_PARAMETER +" = '"+escape(parameterName)+"'");
    }

    /**
     * Works as a two-step upsert: it inserts a row holding only the name when the read finds
     * nothing, then updates that row's Value. Example: writing PHONE=123 the first time inserts
     * (PHONE, NULL) and then sets 123; writing 456 later skips the insert and overwrites. The
     * read, insert and update run on three separate connections with no transaction around them.
     */
    public static void writeParameter(Context context, String parameterName, String parameterValue){
        if (DBOpenHelper.readParameter(context, parameterName) == null){
            DBOpenHelper.query(context, "insert into "+DBOpenHelper.TABLE_SETTINGS+"("+ DBOpenHelper.TABLE_SETTINGS_PARAMETER +")" +
                    " values ('"+escape(parameterName)+"')");
        }
        DBOpenHelper.query(context, "update "+DBOpenHelper.TABLE_SETTINGS+" set "+DBOpenHelper.TABLE_SETTINGS_VALUE+" = '"+escape(parameterValue)+"'" +
                " where "+ DBOpenHelper.TABLE_SETTINGS_PARAMETER +" = '"+escape(parameterName)+"'");
    }

    /**
     * Runs one statement on its own connection, exactly as query does.
     */
    public static void dbUpdate (Context context, String query){
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL(query);
        db.close();
    }
}
