/*
 * Stores string key-value pairs in a SQLite table, behind a process-wide singleton helper and a
 * static in-memory cache. CreateSqliteCenter must run before getValue or setValue because it
 * creates the cache map. The constructor creates the table with CREATE TABLE IF NOT EXISTS instead
 * of relying on onCreate. getValue checks the cache, then the table, and on a miss writes the
 * default. setValue writes through replace and updates the cache only on success. Each database
 * operation opens and closes the database itself.
 */
package com.melnelia.ane.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SqliteCenter extends SQLiteOpenHelper {
    private static SqliteCenter mSqliteCenter;
    /**
     * Projection holding only the value column; getValueFromDB passes it to every lookup.
     */
    private String[] mSqlValueString = {SqliteDefine.kCustomTableColValueName};

    /**
     * Static, so it is shared by the singleton. getValue, setValue and getValueFromDB all fill it.
     */
    private static Map<String, String> mStringCache;

    /**
     * initTable runs inside the constructor, so the table exists before CreateSqliteCenter returns
     * the instance.
     */
    private SqliteCenter(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        initTable();
    }

    /**
     * The context from the first call creates the singleton; later contexts are ignored.
     */
    public static SqliteCenter CreateSqliteCenter(Context context) {
        if(mSqliteCenter == null) {
            mSqliteCenter = new SqliteCenter(context, SqliteDefine.kCustomDatabaseName, null, 1);
        }
        if(mStringCache == null)
            mStringCache = new HashMap<>();
        return mSqliteCenter;
    }

    /**
     * Worked example: key "a" is absent from both cache and table, so getValueFromDB returns
     * kErrorResult. setValue("a", "x") then stores "x" and getValue returns it; the next call hits
     * the cache. A stored value that is literally kErrorResult is treated as missing and
     * overwritten with the default.
     */
    public String getValue(String lKey, String defualtValue) {
        try {
            if (mStringCache.containsKey(lKey)) {
                return mStringCache.get(lKey);
            } else {
                String lValue = getValueFromDB( lKey);
                // TextUtils.equals accepts null, so a null column value is cached and returned as
                // null.
                if (!TextUtils.equals(lValue,SqliteDefine.kErrorResult)) {
                    mStringCache.put(lKey, lValue);
                    return lValue;
                }
                else {
                    // If the write fails, the default is still returned but not cached, so the
                    // next call queries the table again.
                    if (setValue(lKey, defualtValue)) {
                        mStringCache.put(lKey, defualtValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on a miss, or when an exception such as a null cache is caught above.
        return defualtValue;
    }

    /**
     * A failed write leaves the cache untouched, so setValue only caches values the table
     * accepted.
     */
    public boolean setValue(String lKey, String lValue) {
        if(replaceValueToDB(lKey,lValue)) {
            if (mStringCache.containsKey(lKey)) {
                mStringCache.remove(lKey);
            }
            mStringCache.put(lKey, lValue);
            return true;
        }
        return false;
    }

    /**
     * dict_key is the primary key, so replaceOrThrow overwrites an existing row with the same key.
     * Any exception yields false, and the database is closed in finally either way.
     */
    private boolean replaceValueToDB(String dictKey, String dictValue) {
        SQLiteDatabase writeableSqLiteDatabase = null;
        try {
            writeableSqLiteDatabase = getWritableDatabase();
            ContentValues newVlaue = new ContentValues();
            newVlaue.put(SqliteDefine.kCustomTableColKeyName,dictKey);
            newVlaue.put(SqliteDefine.kCustomTableColValueName,dictValue);
            writeableSqLiteDatabase.replaceOrThrow(SqliteDefine.kCustomTableName,null,newVlaue);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (writeableSqLiteDatabase != null) {
                writeableSqLiteDatabase.close();
            }
        }
        return true;
    }

    public void queryAll() {
        SQLiteDatabase readableSqLiteDatabase = null;
        try {
            readableSqLiteDatabase = getReadableDatabase();
            Cursor cursor = readableSqLiteDatabase.query(
                    SqliteDefine.kCustomTableName,
                    new String[]{SqliteDefine.kCustomTableColKeyName,SqliteDefine.kCustomTableColValueName},
                    null,null,null,null,null
            );
            while (cursor.moveToNext()) {
                int lValueIndex = cursor.getColumnIndexOrThrow(SqliteDefine.kCustomTableColValueName);
                int lKeyIndex = cursor.getColumnIndexOrThrow(SqliteDefine.kCustomTableColKeyName);
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (readableSqLiteDatabase != null) {
                readableSqLiteDatabase.close();
            }
        }
    }

    /**
     * Returns the value of the first matching row and caches it. kErrorResult is returned when no
     * row matches or the query throws.
     */
    private String getValueFromDB(String dictKey) {
        SQLiteDatabase readableSqLiteDatabase = null;
        try {
            String dbInfo = SqliteDefine.kErrorResult;
            readableSqLiteDatabase = getReadableDatabase();
            Cursor cursor = readableSqLiteDatabase.query(
                    SqliteDefine.kCustomTableName,
                    mSqlValueString,
                    String.format("%s = ?", SqliteDefine.kCustomTableColKeyName),
                    new String[]{dictKey},
                    null,null,null
            );

            while (cursor.moveToNext()) {
                int lValueIndex = cursor.getColumnIndexOrThrow(SqliteDefine.kCustomTableColValueName);
                if (lValueIndex >= 0) {
                    dbInfo = cursor.getString(lValueIndex);
                    mStringCache.put(dictKey, dbInfo);
                    break;
                }
                else {
                    continue;
                }
            }
            cursor.close();
            return dbInfo;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (readableSqLiteDatabase != null) {
                readableSqLiteDatabase.close();
            }
        }
        return SqliteDefine.kErrorResult;
    }

    /**
     * IF NOT EXISTS makes repeated construction harmless; an existing table and its rows are kept.
     */
    private void initTable() {
        SQLiteDatabase writeableSqLiteDatabase = null;
        try {
            writeableSqLiteDatabase = getWritableDatabase();
            writeableSqLiteDatabase.execSQL(SqliteDefine.kTableInitSql);
            writeableSqLiteDatabase.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (writeableSqLiteDatabase != null) {
                writeableSqLiteDatabase.close();
            }
        }
    }

    /**
     * Left empty because initTable creates the table.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * CreateSqliteCenter always passes version 1, so this is not triggered from the shown code.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public static class SqliteDefine {

        public static final String kCustomDatabaseName = "guard_db";
        public static final String kCustomTableName = "guards";
        public static final String kCustomTableColKeyName = "dict_key";
        public static final String kCustomTableColValueName = "dict_value";
        /**
         * Expands to CREATE TABLE if not exists guards(dict_key varchar(20) PRIMARY KEY,
         * dict_value varchar(8192)). SQLite does not enforce these varchar lengths.
         */
        public static final String kTableInitSql = String.format("CREATE TABLE if not exists %s(%s %s, %s %s)", kCustomTableName, kCustomTableColKeyName,"varchar(20) PRIMARY KEY",kCustomTableColValueName,"varchar(8192)");
        /**
         * Sentinel that getValueFromDB returns to mean "no value", compared by getValue with
         * TextUtils.equals.
         */
        public static final String kErrorResult = "ErrorInfo";
    }
}
