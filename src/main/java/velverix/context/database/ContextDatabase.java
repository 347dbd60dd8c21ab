/*
 * Stores SDK records in SQLite, one table per ContextTable constant, through one shared helper per
 * application context; callers insert, read in order and delete CacheRecords, and a record's table
 * name is mapped to its table by ContextTable.valueOf.
 */
package velverix.context.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's cache: one table for each ContextTable, all of the same columns.
 */
public class ContextDatabase extends SQLiteOpenHelper {

    private static ContextDatabase instance = null;
    private final Context appContext;

    private ContextDatabase(Context appContext) {
        super(appContext, "velverix_context.db", null, 1);
        this.appContext = appContext;
    }

    /**
     * One helper for the application; a new application context gets its own.
     */
    public static synchronized ContextDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so a different application context replaces the
        // shared helper instead of reusing it.
        if (instance == null || instance.appContext != appContext) {
            instance = new ContextDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (ContextTable table : ContextTable.values()) {
            // The enum constant's name is the table name; every table gets the same five columns,
            // in the order getRecords relies on when it reads columns 0 to 4.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " timestamp INTEGER, requestType INTEGER, apiCallId INTEGER, data TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds the record to the table that its table name gives.
     */
    public long insert(CacheRecord record) {
        ContentValues values = new ContentValues();
        values.put("timestamp", record.getTime());
        values.put("requestType", record.getRequestType());
        values.put("apiCallId", record.getApiCallId());
        values.put("data", record.getData());
        // valueOf throws IllegalArgumentException for a name that is no ContextTable constant and
        // NullPointerException for a null name; the result is the new row id, or -1 when SQLite
        // fails to insert.
        return getWritableDatabase().insert(ContextTable.valueOf(record.getTableName()).toString(), null, values);
    }

    /**
     * The table's rows, oldest first unless orderBy names another order; a limit of 0 means all.
     */
    public List<CacheRecord> getRecords(ContextTable table, int limit, String orderBy) {
        List<CacheRecord> records = new ArrayList<CacheRecord>();
        // A null or empty orderBy gives "_id ASC", oldest insertion first; a limit of 3 becomes
        // "3", while 0 or a negative limit passes null, which returns every row.
        Cursor cursor = getReadableDatabase().query(table.toString(), null, null, null, null, null,
                orderBy == null || orderBy.isEmpty() ? "_id ASC" : orderBy,
                limit > 0 ? String.valueOf(limit) : null);
        try {
            while (cursor.moveToNext()) {
                CacheRecord record = new CacheRecord();
                record.setId(cursor.getLong(0));
                record.setTimestamp(cursor.getLong(1));
                record.setTableName(table.toString());
                record.setRequestType(cursor.getInt(2));
                record.setApiCallId(cursor.getInt(3));
                record.setData(cursor.getString(4));
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public void delete(CacheRecord record) {
        // A row that is already gone matches nothing, and the call changes nothing.
        getWritableDatabase().delete(ContextTable.valueOf(record.getTableName()).toString(), "_id = ?", new String[]{String.valueOf(record.getId())});
    }
}
