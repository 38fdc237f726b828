/*
 * Defines the schema of three SQLite tables (UriInfo, VitaAccessInfo, VitaVersionInfo) and hands
 * out one DAO per table, each created on first use. createOpenHelper builds a callback whose hooks
 * create, drop and check these tables, then turns the configuration into the helper that opens the
 * database. validateMigration compares each expected table description with the one read from the
 * database and throws IllegalStateException on the first mismatch. The DAO getters all lock on
 * this instance and use volatile fields, so each DAO is built at most once. clearAllTables empties
 * all three tables in one transaction.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import androidx.j.h;

import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao;
import com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessDao_Impl;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDao_Impl;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class VitaDatabase_Impl extends VitaDatabase {
  /**
   * Set on the first uriDao() call; volatile so a thread that reads it as non-null also sees a
   * fully built object.
   */
  private volatile UriDao _uriDao;

  private volatile VitaAccessDao _vitaAccessDao;

  private volatile VitaVersionDao _vitaVersionDao;

  @Override
  protected androidx.k.a.c_2 createOpenHelper(androidx.j.a_2 configuration) {
    // The callback's hooks hold every schema statement; the two string arguments after the
    // callback are passed through unchanged.
    final h _openCallback = new h(configuration, new h.a_2(4) {
      @Override
      public void createAllTables(androidx.k.a.b_2 _db) {
        // Rows are keyed by the triple uri, comp_id, version, so the same uri can appear once per
        // component version; relative_path, absolute_path and md5 may be NULL.
        _db.c("CREATE TABLE IF NOT EXISTS `UriInfo` (`uri` TEXT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `relative_path` TEXT, `absolute_path` TEXT, `length` INTEGER NOT NULL, `md5` TEXT, PRIMARY KEY(`uri`, `comp_id`, `version`))");
        // One row per comp_id and version pair; access_history is TEXT because the DAO stores the
        // history list as a single string.
        _db.c("CREATE TABLE IF NOT EXISTS `VitaAccessInfo` (`comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `access_count` INTEGER NOT NULL, `access_history` TEXT NOT NULL, PRIMARY KEY(`comp_id`, `version`))");
        // The autoincrement id is the only key, so the same comp_id and version pair may appear in
        // many rows.
        _db.c("CREATE TABLE IF NOT EXISTS `VitaVersionInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `comp_id` TEXT NOT NULL, `version` TEXT NOT NULL, `time` INTEGER NOT NULL, `operator` TEXT NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same hash string that is passed after the callback below; INSERT OR REPLACE
        // keeps a single row with id 42 even if this runs again.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"17f1d6df84885437a313558b4b20e39f\")");
      }

      @Override
      public void dropAllTables(androidx.k.a.b_2 _db) {
        // Only the three data tables are dropped; room_master_table is left in place.
        _db.c("DROP TABLE IF EXISTS `UriInfo`");
        _db.c("DROP TABLE IF EXISTS `VitaAccessInfo`");
        _db.c("DROP TABLE IF EXISTS `VitaVersionInfo`");
      }

      @Override
      protected void onCreate(androidx.k.a.b_2 _db) {
        // mCallbacks may be null when none were registered; otherwise each one is called in list
        // order with the new database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.k.a.b_2 _db) {
        // The handle is stored before the invalidation tracker is set up and before the callbacks
        // run, so both can use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void validateMigration(androidx.k.a.b_2 _db) {
        // Each column entry holds its name, type, a flag matching NOT NULL, and its primary-key
        // position: uri 1, comp_id 2, version 3, the order of PRIMARY KEY(uri, comp_id, version);
        // non-key columns use 0.
        final HashMap<String, androidx.j.b.a_2.a_3> _columnsUriInfo = new HashMap<String, androidx.j.b.a_2.a_3>(7);
        _columnsUriInfo.put("uri", new androidx.j.b.a_2.a_3("uri", "TEXT", true, 1));
        _columnsUriInfo.put("comp_id", new androidx.j.b.a_2.a_3("comp_id", "TEXT", true, 2));
        _columnsUriInfo.put("version", new androidx.j.b.a_2.a_3("version", "TEXT", true, 3));
        _columnsUriInfo.put("relative_path", new androidx.j.b.a_2.a_3("relative_path", "TEXT", false, 0));
        _columnsUriInfo.put("absolute_path", new androidx.j.b.a_2.a_3("absolute_path", "TEXT", false, 0));
        _columnsUriInfo.put("length", new androidx.j.b.a_2.a_3("length", "INTEGER", true, 0));
        _columnsUriInfo.put("md5", new androidx.j.b.a_2.a_3("md5", "TEXT", false, 0));
        // Both sets are empty because the CREATE statement declares no foreign keys or indices.
        final HashSet<androidx.j.b.a_2.b_2> _foreignKeysUriInfo = new HashSet<androidx.j.b.a_2.b_2>(0);
        final HashSet<androidx.j.b.a_2.d_2> _indicesUriInfo = new HashSet<androidx.j.b.a_2.d_2>(0);
        final androidx.j.b.a_2 _infoUriInfo = new androidx.j.b.a_2("UriInfo", _columnsUriInfo, _foreignKeysUriInfo, _indicesUriInfo);
        // Reads the table's actual description from the open database; on any difference the
        // exception carries both descriptions so the gap can be seen.
        final androidx.j.b.a_2 _existingUriInfo = androidx.j.b.a_2.a(_db, "UriInfo");
        if (! _infoUriInfo.equals(_existingUriInfo)) {
          throw new IllegalStateException("Migration didn't properly handle UriInfo(com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo).\n"
                  + " Expected:\n" + _infoUriInfo + "\n"
                  + " Found:\n" + _existingUriInfo);
        }
        final HashMap<String, androidx.j.b.a_2.a_3> _columnsVitaAccessInfo = new HashMap<String, androidx.j.b.a_2.a_3>(4);
        _columnsVitaAccessInfo.put("comp_id", new androidx.j.b.a_2.a_3("comp_id", "TEXT", true, 1));
        _columnsVitaAccessInfo.put("version", new androidx.j.b.a_2.a_3("version", "TEXT", true, 2));
        _columnsVitaAccessInfo.put("access_count", new androidx.j.b.a_2.a_3("access_count", "INTEGER", true, 0));
        _columnsVitaAccessInfo.put("access_history", new androidx.j.b.a_2.a_3("access_history", "TEXT", true, 0));
        final HashSet<androidx.j.b.a_2.b_2> _foreignKeysVitaAccessInfo = new HashSet<androidx.j.b.a_2.b_2>(0);
        final HashSet<androidx.j.b.a_2.d_2> _indicesVitaAccessInfo = new HashSet<androidx.j.b.a_2.d_2>(0);
        final androidx.j.b.a_2 _infoVitaAccessInfo = new androidx.j.b.a_2("VitaAccessInfo", _columnsVitaAccessInfo, _foreignKeysVitaAccessInfo, _indicesVitaAccessInfo);
        final androidx.j.b.a_2 _existingVitaAccessInfo = androidx.j.b.a_2.a(_db, "VitaAccessInfo");
        if (! _infoVitaAccessInfo.equals(_existingVitaAccessInfo)) {
          throw new IllegalStateException("Migration didn't properly handle VitaAccessInfo(com.valdanor.pinduoduo.arch.vita.database.access.VitaAccessInfo).\n"
                  + " Expected:\n" + _infoVitaAccessInfo + "\n"
                  + " Found:\n" + _existingVitaAccessInfo);
        }
        final HashMap<String, androidx.j.b.a_2.a_3> _columnsVitaVersionInfo = new HashMap<String, androidx.j.b.a_2.a_3>(5);
        // id is the only key column here, so it alone has position 1.
        _columnsVitaVersionInfo.put("id", new androidx.j.b.a_2.a_3("id", "INTEGER", true, 1));
        _columnsVitaVersionInfo.put("comp_id", new androidx.j.b.a_2.a_3("comp_id", "TEXT", true, 0));
        _columnsVitaVersionInfo.put("version", new androidx.j.b.a_2.a_3("version", "TEXT", true, 0));
        _columnsVitaVersionInfo.put("time", new androidx.j.b.a_2.a_3("time", "INTEGER", true, 0));
        _columnsVitaVersionInfo.put("operator", new androidx.j.b.a_2.a_3("operator", "TEXT", true, 0));
        final HashSet<androidx.j.b.a_2.b_2> _foreignKeysVitaVersionInfo = new HashSet<androidx.j.b.a_2.b_2>(0);
        final HashSet<androidx.j.b.a_2.d_2> _indicesVitaVersionInfo = new HashSet<androidx.j.b.a_2.d_2>(0);
        final androidx.j.b.a_2 _infoVitaVersionInfo = new androidx.j.b.a_2("VitaVersionInfo", _columnsVitaVersionInfo, _foreignKeysVitaVersionInfo, _indicesVitaVersionInfo);
        final androidx.j.b.a_2 _existingVitaVersionInfo = androidx.j.b.a_2.a(_db, "VitaVersionInfo");
        if (! _infoVitaVersionInfo.equals(_existingVitaVersionInfo)) {
          throw new IllegalStateException("Migration didn't properly handle VitaVersionInfo(com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo).\n"
                  + " Expected:\n" + _infoVitaVersionInfo + "\n"
                  + " Found:\n" + _existingVitaVersionInfo);
        }
      }
    }, "17f1d6df84885437a313558b4b20e39f", "35487fb4bd08cdf78302b2059dd5c287");
    // Chains configuration.b, configuration.c and the callback into one settings object;
    // configuration.a.a receives it, and its result is returned.
    final androidx.k.a.c_2.b_2 _sqliteConfig = androidx.k.a.c_2.b_2.a(configuration.b).a(configuration.c).a(_openCallback).a();
    final androidx.k.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.j.d_2 createInvalidationTracker() {
    // Lists the same three tables created above; a table added to the schema but not here would
    // not be passed to the tracker.
    return new androidx.j.d_2(this, "UriInfo","VitaAccessInfo","VitaVersionInfo");
  }

  @Override
  public void clearAllTables() {
    // The deletes, checkpoint and VACUUM below are blocking work, so the calling thread is checked
    // first.
    super.assertNotMainThread();
    final androidx.k.a.b_2 _db = super.getOpenHelper().a();
    try {
      // The three deletes share one transaction; if any of them throws, setTransactionSuccessful
      // is skipped for all of them.
      super.beginTransaction();
      _db.c("DELETE FROM `UriInfo`");
      _db.c("DELETE FROM `VitaAccessInfo`");
      _db.c("DELETE FROM `VitaVersionInfo`");
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even on failure; the checkpoint and VACUUM come after it because
      // SQLite does not allow VACUUM inside a transaction.
      super.endTransaction();
      _db.b("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM, which rebuilds the file to reclaim the space freed by the deletes, runs only when
      // _db.d() is false.
      if (!_db.d()) {
        _db.c("VACUUM");
      }
    }
  }

  @Override
  protected UriDao uriDao() {
    // The unlocked read covers the common case; the second check inside the lock stops two threads
    // from each building a DAO.
    if (_uriDao != null) {
      return _uriDao;
    } else {
      synchronized(this) {
        if(_uriDao == null) {
          _uriDao = new UriDao_Impl(this);
        }
        return _uriDao;
      }
    }
  }

  @Override
  protected VitaAccessDao accessDao() {
    if (_vitaAccessDao != null) {
      return _vitaAccessDao;
    } else {
      synchronized(this) {
        if(_vitaAccessDao == null) {
          _vitaAccessDao = new VitaAccessDao_Impl(this);
        }
        return _vitaAccessDao;
      }
    }
  }

  @Override
  protected VitaVersionDao versionDao() {
    if (_vitaVersionDao != null) {
      return _vitaVersionDao;
    } else {
      synchronized(this) {
        if(_vitaVersionDao == null) {
          _vitaVersionDao = new VitaVersionDao_Impl(this);
        }
        return _vitaVersionDao;
      }
    }
  }
}
