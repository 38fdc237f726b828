/*
 * Stores string values in SQLite tables, one table per bucket name, keyed by key0 with four
 * optional extra key columns. set creates the bucket's table through StorageDbHelper and then
 * upserts every item in one transaction. get returns key0-to-value pairs as a JSON object,
 * filtered by the caller's condition. One instance exists per StorageDbHelper, and it holds that
 * helper's writable database for its whole life.
 */
package com.melnodex.tuanzhang.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.melnodex.tuanzhang.request.JSApiStorageGetRequest;
import com.melnodex.tuanzhang.request.JSApiStorageSetRequest;
import com.melnodex.tuanzhang.response.JSApiStorageGetResponse;
import com.melnodex.tuanzhang.response.JSApiStorageSetResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 采用自定义多层 key 的存储形式，其中 key 最多 5 个层级：
 * key0（必填）  key1（可选）  key2（可选）  key3（可选）  key4（可选）
 *
 * 存储库：也就是"表"，在SQL数据库中通过库名（bucket）来标识一个完整的库（表）
 * 在对应的存储库中新增或更新 key-value，其中的 key 可以是多层的 key
 *
 * 读取时可以按照一定的条件取出 key0-value 形式的数据
 */
public class KeyValueStorage {

    private static final String TAG = "a";

    /**
     * Cache of instances keyed by helper. It is read and written only inside the synchronized
     * getInstance.
     */
    private static Map<StorageDbHelper, KeyValueStorage> instances = new HashMap<>();

    private final StorageDbHelper dbHelper;

    private final SQLiteDatabase database;

    /**
     * Opens, or creates, the writable database at construction, so the first use of each helper
     * does disk work here.
     */
    public KeyValueStorage(StorageDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.database = dbHelper.getWritableDatabase();
    }

    public static synchronized KeyValueStorage getInstance(StorageDbHelper dbHelper) {
        if (instances.get(dbHelper) == null) {
            instances.put(dbHelper, new KeyValueStorage(dbHelper));
        }
        return instances.get(dbHelper);
    }

    public JSApiStorageSetResponse set(JSApiStorageSetRequest request) {
        JSApiStorageSetResponse response = new JSApiStorageSetResponse();

        // Null input gives null, not an empty response, so callers treat null as failure.
        if (request == null || request.getBucket() == null || request.getData() == null) return null;

        String bucket = request.getBucket();
        // The bucket is joined straight into the SQL text as a table name, so names holding a
        // semicolon or a space are turned away here, before any statement is built.
        if (bucket == null || bucket.contains(";") || bucket.contains(" ")) return null;

        // dbHelper, create table if not exist
        dbHelper.createTable(database, bucket);

        try {
            // Every item is written in one transaction. Each early return null below skips
            // setTransactionSuccessful, so endTransaction in finally rolls back every item already
            // written in this call.
            database.beginTransaction();

            for (JSApiStorageSetRequest.JSApiStorageSetRequestDataItem item : request.getData()) {
                // When exists fails, it logs and returns false, so that item falls through to
                // insert.
                if (exists(bucket, item.getKey0())) {
                    if (!update(bucket, item)) return null;
                } else {
                    if (!insert(bucket, item)) return null;
                }
            }

            database.setTransactionSuccessful();
        } catch (Throwable t) {
            Logger2.error(TAG, "addOrUpdate failed: req[%s], %s", request, t.getMessage());
            return null;
        } finally {
            database.endTransaction();
        }

        return response;
    }

    /**
     * Overwrites value and any non-empty key1..key4 on the row matched by key0. Empty extra keys
     * are left out, so the stored ones stay as they were. Example: key0 "a", key1 "x", value "v"
     * builds "update t set value=? ,key1=? where key0=?;" with args [v, x, a].
     */
    private boolean update(String bucket, JSApiStorageSetRequest.JSApiStorageSetRequestDataItem item) {
        StringBuilder conditions = new StringBuilder("");
        List<String> args = new ArrayList<>();
        args.add(item.getValue());
        if (!TextUtils.isEmpty(item.getKey1())) { conditions.append(",key1=?"); args.add(item.getKey1()); }
        if (!TextUtils.isEmpty(item.getKey2())) { conditions.append(",key2=?"); args.add(item.getKey2()); }
        if (!TextUtils.isEmpty(item.getKey3())) { conditions.append(",key3=?"); args.add(item.getKey3()); }
        if (!TextUtils.isEmpty(item.getKey4())) { conditions.append(",key4=?"); args.add(item.getKey4()); }
        // key0 is added last because its placeholder comes last, in the where clause, and
        // arguments bind in order.
        args.add(item.getKey0());

        String sql = "update " + bucket + " set value=? " + conditions.toString() + " where key0=?;";

        SQLiteStatement statement = database.compileStatement(sql);
        statement.bindAllArgsAsStrings(args.toArray(new String[0]));
        try {
            int rowsAffected = statement.executeUpdateDelete();
            // No matching row counts as failure, which makes set roll back.
            return rowsAffected > 0;
        } catch (Throwable t) {
            Logger2.error(TAG, "update failed: %s", t.getMessage());
            return false;
        } finally {
            statement.close();
        }
    }

    /**
     * Inserts a new row. Only key0, value and the non-empty extra keys get columns, and the rest
     * stay null. Example: key0 "a", key2 "y", value "v" gives columns (key0,key2,value),
     * placeholders (?,?,?) and args [a, y, v].
     */
    private boolean insert(String bucket, JSApiStorageSetRequest.JSApiStorageSetRequestDataItem item) {
        StringBuilder conditions = new StringBuilder(" (key0");
        StringBuilder placeholders = new StringBuilder("(?");
        List<String> args = new ArrayList<>();
        args.add(item.getKey0());
        if (!TextUtils.isEmpty(item.getKey1())) { conditions.append(",key1"); placeholders.append(",?"); args.add(item.getKey1()); }
        if (!TextUtils.isEmpty(item.getKey2())) { conditions.append(",key2"); placeholders.append(",?"); args.add(item.getKey2()); }
        if (!TextUtils.isEmpty(item.getKey3())) { conditions.append(",key3"); placeholders.append(",?"); args.add(item.getKey3()); }
        if (!TextUtils.isEmpty(item.getKey4())) { conditions.append(",key4"); placeholders.append(",?"); args.add(item.getKey4()); }
        conditions.append(",value) ");
        placeholders.append(",?);");
        args.add(item.getValue());


        String sql = "insert into " + bucket + conditions.toString() + " values " + placeholders.toString();
        SQLiteStatement statement = database.compileStatement(sql);
        statement.bindAllArgsAsStrings(args.toArray(new String[0]));
        try {
            long id = statement.executeInsert();
            // executeInsert returns -1 when no row was written, for example on a duplicate key0.
            return id!=-1;
        } catch (Throwable t) {
            Logger2.error(TAG, "insert failed: %s", t.getMessage());
            return false;
        } finally {
            statement.close();
        }
    }

    /**
     * Returns true when a row with this key0 is already in the bucket. Any error is logged and
     * read as absent.
     */
    private boolean exists(String bucket, String key) {
        Cursor cursor = null;
        try {
            String sql = "select key0 from " + bucket + " where key0=?;";
            cursor = database.rawQuery(sql, new String[]{key});
            return cursor.getCount() > 0;
        } catch (Throwable t) {
            Logger2.error(TAG, "isExist failed: %s", t.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    Logger2.error(TAG, "cursor.close() failed: %s", t.getMessage());
                }
            }
        }

        return false;
    }

    public JSApiStorageGetResponse get(JSApiStorageGetRequest request) {
        JSApiStorageGetResponse response = new JSApiStorageGetResponse();

        // Unlike set, bad input here gives back a response object, with no data and no message.
        if (request == null || request.getBucket() == null) return response;

        String bucket = request.getBucket();
        if (bucket == null || bucket.contains(";") || bucket.contains(" ")) {
            response.setMsg("invalid condition");
            return response;
        }

        // dbHelper, create table if not exist
        dbHelper.createTable(database, bucket);

        JsonObject list = new JsonObject();
        response.setData(list);

        // The condition is raw SQL placed after the table name, such as "where key1='x'" or "order
        // by key0". Only a semicolon is rejected.
        String opt = request.getCondition();
        if (opt == null) opt = "";
        if (opt.contains(";")) {
            response.setMsg("invalid condition");
            return response;
        }

        String sql = "select key0, value from " + bucket + " " + opt + ";";

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{});

            while (cursor.moveToNext()) {
                String key0 = cursor.getString(cursor.getColumnIndex("key0"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                // Results are keyed by key0. key0 is the table's primary key, so each row gets its
                // own entry.
                list.add(key0, new JsonPrimitive(value));
            }

        } catch (Throwable t) {
            // If the query fails, the error is only logged, and the caller gets whatever rows were
            // added before the failure, with no message.
            Logger2.error(TAG, "select failed: sql[%s], %s", sql, t);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    Logger2.error(TAG, "cursor.close() failed: sql[%s], %s", sql, t);
                }
            }
        }

        return response;
    }
}
