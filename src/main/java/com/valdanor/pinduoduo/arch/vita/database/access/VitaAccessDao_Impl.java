/*
 * Reads and writes rows of the VitaAccessInfo table through the db handle passed in. Both insert
 * methods use one adapter built in the constructor, which binds the four fields and turns
 * accessHistory into a string with StringListConverter, and each runs inside a transaction.
 * Queries bind their arguments, look up each column by name in the cursor, convert access_history
 * back into a list and build VitaAccessInfo objects. In finally the cursor is closed and
 * _statement.a() is called.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import android.database.Cursor;

import androidx.j.c_2;
import androidx.j.f;
import androidx.j.i;

import com.valdanor.pinduoduo.arch.vita.database.StringListConverter;

import java.util.ArrayList;
import java.util.List;

public class VitaAccessDao_Impl implements VitaAccessDao {
  private final f db;

  private final c_2 insertionAdapterOfVitaAccessInfo;

  private final StringListConverter stringListConverter = new StringListConverter();

  public VitaAccessDao_Impl(f db) {
    this.db = db;
    // INSERT OR REPLACE means a row with an existing comp_id and version pair is overwritten
    // rather than rejected.
    this.insertionAdapterOfVitaAccessInfo = new c_2<VitaAccessInfo>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `VitaAccessInfo`(`comp_id`,`version`,`access_count`,`access_history`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(androidx.k.a.f statement, VitaAccessInfo value) {
        // Parameters are 1-based in the order of the column list: 1 comp_id, 2 version, 3
        // access_count, 4 access_history; for a null value the one-argument form is used instead
        // of binding a string.
        if (value.compId == null) {
          statement.a(1);
        } else {
          statement.a(1, value.compId);
        }
        if (value.version == null) {
          statement.a(2);
        } else {
          statement.a(2, value.version);
        }
        statement.a(3, value.accessCount);
        final String _tmp;
        // The history is stored as the single string made by listToString; readers turn it back
        // with stringToList, so the two must stay in step.
        _tmp = stringListConverter.listToString(value.accessHistory);
        if (_tmp == null) {
          statement.a(4);
        } else {
          statement.a(4, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(VitaAccessInfo info) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction still runs in
    // finally.
    db.beginTransaction();
    try {
      insertionAdapterOfVitaAccessInfo.insert(info);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<VitaAccessInfo> infos) {
    db.beginTransaction();
    try {
      // All rows of the list share one transaction, so an exception on any row skips
      // setTransactionSuccessful for the whole batch.
      insertionAdapterOfVitaAccessInfo.insert(infos);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<VitaAccessInfo> loadAll() {
    final String _sql = "SELECT * FROM VitaAccessInfo";
    // The count passed with the SQL matches its ? placeholders: 0 here, and 1 and 2 in the queries
    // below.
    final i _statement = i.a(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, so the column order of
      // SELECT * does not matter; getColumnIndexOrThrow throws if a column is missing.
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
      final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
      // Sized from getCount; an empty table gives an empty list, never null.
      final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VitaAccessInfo _item;
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpAccessCount;
        _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
        final List<String> _tmpAccessHistory;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
        // access_history is NOT NULL in the schema, so each stored row gives stringToList a
        // string.
        _tmpAccessHistory = stringListConverter.stringToList(_tmp);
        _item = new VitaAccessInfo(_tmpCompId,_tmpVersion,_tmpAccessCount,_tmpAccessHistory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public List<VitaAccessInfo> getByCompId(String compId) {
    // LIKE rather than = means % and _ in compId act as wildcards, and SQLite's LIKE ignores ASCII
    // case by default, so "a_b" also matches "axb" and "A_B".
    final String _sql = "SELECT * From VitaAccessInfo where comp_id LIKE ?";
    final i _statement = i.a(_sql, 1);
    int _argIndex = 1;
    if (compId == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, compId);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
      final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
      final List<VitaAccessInfo> _result = new ArrayList<VitaAccessInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VitaAccessInfo _item;
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpAccessCount;
        _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
        final List<String> _tmpAccessHistory;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
        _tmpAccessHistory = stringListConverter.stringToList(_tmp);
        _item = new VitaAccessInfo(_tmpCompId,_tmpVersion,_tmpAccessCount,_tmpAccessHistory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public VitaAccessInfo getByCompIdVersion(String compId, String version) {
    // Both arguments use LIKE; if several rows match, only the first row the cursor returns is
    // used and the rest are ignored.
    final String _sql = "SELECT * From VitaAccessInfo where comp_id LIKE ? AND version LIKE ?";
    final i _statement = i.a(_sql, 2);
    int _argIndex = 1;
    if (compId == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, compId);
    }
    _argIndex = 2;
    if (version == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, version);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfCompId = _cursor.getColumnIndexOrThrow("comp_id");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfAccessCount = _cursor.getColumnIndexOrThrow("access_count");
      final int _cursorIndexOfAccessHistory = _cursor.getColumnIndexOrThrow("access_history");
      final VitaAccessInfo _result;
      if(_cursor.moveToFirst()) {
        final String _tmpCompId;
        _tmpCompId = _cursor.getString(_cursorIndexOfCompId);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpAccessCount;
        _tmpAccessCount = _cursor.getLong(_cursorIndexOfAccessCount);
        final List<String> _tmpAccessHistory;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAccessHistory);
        _tmpAccessHistory = stringListConverter.stringToList(_tmp);
        _result = new VitaAccessInfo(_tmpCompId,_tmpVersion,_tmpAccessCount,_tmpAccessHistory);
      } else {
        // No match gives null, not an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }
}
