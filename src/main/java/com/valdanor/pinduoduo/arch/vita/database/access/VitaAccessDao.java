/*
 * Declares the query and insert operations on access records, which are keyed by component id and
 * version, including bulk variants.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import java.util.List;

public interface VitaAccessDao {
    
    List<VitaAccessInfo> loadAll();

    void insert(VitaAccessInfo info);

    void insertAll(List<VitaAccessInfo> infos);

    List<VitaAccessInfo> getByCompId(String compId);

    VitaAccessInfo getByCompIdVersion(String compId, String version);
}
