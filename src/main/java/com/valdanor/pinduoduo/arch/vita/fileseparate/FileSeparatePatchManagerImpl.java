/*
 * Keeps a list of registered file-separate patch handlers and answers which handler claims a
 * component id; the first registered handler whose isFileSeparatePatch returns true wins.
 */
package com.valdanor.pinduoduo.arch.vita.fileseparate;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileSeparatePatchManagerImpl implements IFileSeparatePatchManager {

    /**
     * Copy-on-write so lookups can iterate while another thread registers a handler; null handlers
     * are dropped on add.
     */
    private final List<IFileSeparatePatch> fileSeparatePatchs = new CopyOnWriteArrayList<>();

    @Override
    public void addFileSeparatePatch(IFileSeparatePatch fileSeparatePatch) {
        if (fileSeparatePatch != null) {
            this.fileSeparatePatchs.add(fileSeparatePatch);
        }
    }

    @Override
    public IFileSeparatePatch getFileSeparatePatch(String compId) {
        // Null or empty ids never reach the handlers and yield no match.
        if (TextUtils.isEmpty(compId)) return null;
        for (IFileSeparatePatch p : fileSeparatePatchs) {
            if(p.isFileSeparatePatch(compId)) return p;
        }
        return null;
    }

    @Override
    public boolean isFileSeparatePatchCompId(String compId) {
        if (TextUtils.isEmpty(compId)) return false;
        for (IFileSeparatePatch p : fileSeparatePatchs) {
            if(p.isFileSeparatePatch(compId)) return true;
        }
        return false;
    }
}
