/*
 * Wraps an SQLite database from IrisDbHelper in insert, delete, update and query calls that do not
 * throw. Each caught failure is reported through CmtReporter with the operation name and a stack
 * trace, then answered with -1 or null. The constructor opens the database once; if that fails,
 * dbHelper stays null and every call returns its failure value without touching the database. All
 * four operations are synchronized on the instance, so calls through one object run one at a time.
 */
package com.valdanor.basiccomponent.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import downloader.core.IrisLog;

import com.valdanor.basiccomponent.download.CmtReporter;

import java.util.HashMap;
import java.util.Map;

class SqliteStorage {

    /**
     * Null when the constructor failed to open the database; checked at the start of every
     * operation.
     */
    private IrisDbHelper dbHelper;

    /**
     * 会调用getReadableDatabase连接数据库
     */
    public SqliteStorage(Context context) {
        try {
            IrisDbHelper helper = IrisDbHelper.getInstance(context);
            helper.getReadableDatabase();
            // Assigned only after the open succeeds, so a failed open leaves the helper unset.
            dbHelper = helper;
        } catch (Throwable e) {
            reportError("create", Log.getStackTraceString(e));
        }
    }

    public synchronized long insert(String table, ContentValues values) {
        if (dbHelper == null) {
            IrisLog.info("Iris.SQLiteImp", "database not been created correctly");
            return -1;
        }
        try {
            // SQLiteDatabase.insert returns the new row id or -1 on error, so -1 from this method
            // means either a failed insert or a caught exception.
            long rowId = dbHelper.getWritableDatabase().insert(table, null, values);
            IrisLog.info("Iris.SQLiteImp", "insert table:"+table+" id:"+values.get("iris_id")+
                " result:"+rowId);
            return rowId;
        } catch (Exception e) {
            reportError("insert", Log.getStackTraceString(e));
        }
        return -1;
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        if (dbHelper == null) {
            IrisLog.info("Iris.SQLiteImp", "database not been created correctly");
            return -1;
        }
        // A null selection deletes every row of the table; for example, an empty WhereBuilder
        // gives "" and so clears the table.
        if (TextUtils.isEmpty(whereClause)) {
            whereClause = null;
        }
        try {
            int result = dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
            IrisLog.info("Iris.SQLiteImp", "delete table:"+table+" selection:"+whereClause+" result:"+result);
            return result;
        } catch (Throwable e) {
            reportError("delete", Log.getStackTraceString(e));
        }
        return -1;
    }

    public synchronized int update(String table, String whereClause, String[] whereArgs, ContentValues values) {
        if (dbHelper == null) {
            IrisLog.info("Iris.SQLiteImp", "database not been created correctly");
            return -1;
        }
        // As in delete, an empty clause becomes null, so the update applies to every row.
        if (TextUtils.isEmpty(whereClause)) {
            whereClause = null;
        }

        try {
            int result = dbHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
            IrisLog.debug("Iris.SQLiteImp", "update table:"+table+" selection:"+whereClause+" result:"+result+" ContentValue:"+values.toString());
            return result;
        } catch (Exception e) {
            reportError("update", Log.getStackTraceString(e));
        }
        return -1;
    }

    public synchronized Cursor query(String table, String[] columns, String whereClause, String[] whereArgs) {

        if (dbHelper == null) {
            IrisLog.info("Iris.SQLiteImp", "database not been created correctly");
            return null;
        }
        if (TextUtils.isEmpty(whereClause)) {
            whereClause = null;
        }

        try {
            // The caller owns the returned cursor and must close it; getCount in the log line runs
            // the query now, so its failures land in the catch below.
            Cursor cursor = dbHelper.getReadableDatabase().query(table, columns, whereClause, whereArgs, null, null, null);
            IrisLog.info("Iris.SQLiteImp", "select "+table+" where "+whereClause+" result count:"+cursor.getCount());
            return cursor;
        } catch (Exception e) {
            reportError("query", Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Sends the operation name and stack trace to CmtReporter with the fixed code 6, then logs
     * them.
     */
    private void reportError(String operation, String msg) {
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("operation", operation);
        CmtReporter.reportToMarmot(6, msg, valueMap);
        IrisLog.info("Iris.SQLiteImp", "SQLite Error:"+operation+" msg:"+msg);
    }

    /**
     * Builds a clause as column="value". Successive calls are joined with AND, so
     * addEquals("a","1") followed by addNotEquals("b","2") gives a="1" AND b!="2".
     */
    static class WhereBuilder {

        private final StringBuilder buffer = new StringBuilder();

        /**
         * Private, so instances come only from newWhereBuilder.
         */
        private WhereBuilder() {
        }

        public WhereBuilder addEquals(String columnName, String value) {
            if (buffer.length() > 0) buffer.append(" AND ");
            buffer.append(columnName).append("=\"").append(value).append("\"");
            return this;
        }

        public WhereBuilder addNotEquals(String columnName, String value) {
            if (buffer.length() > 0) buffer.append(" AND ");
            buffer.append(columnName).append("!=\"").append(value).append("\"");
            return this;
        }

        /**
         * Returns "" when nothing was added; the SqliteStorage methods turn that into a null
         * selection that matches all rows.
         */
        public String build(){
            return buffer.toString();
        }

    }

    public static WhereBuilder newWhereBuilder(){
        return new WhereBuilder();
    }


}
