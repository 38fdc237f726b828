/*
 * Carries six boolean flags describing a process and writes them to or reads them from a Parcel,
 * one byte each, in a fixed order. Only the support and main flags can be read from outside.
 */
package com.valdanor.almighty.core.state;

import android.os.Parcel;

import cc.suitalk.ipcinvoker.f.f;

/**
 * 进程状态
 */
public class ProcessState implements f {

    private boolean traceEnabled;
    private boolean pluginsLoaded;
    private boolean forceUpdate;
    private boolean supportProcess;
    private boolean reportEnabled;
    private boolean mainProcess;

    public boolean isSupportProcess() {
        return supportProcess;
    }

    public boolean isMainProcess() {
        return mainProcess;
    }

    @Override
    public void writeToParcel(Parcel parcel) {
        // Order must match readFromParcel exactly, so adding or moving a flag means changing both
        // methods together.
        parcel.writeByte(traceEnabled ? (byte) 1 : (byte) 0);
        parcel.writeByte(pluginsLoaded ? (byte) 1 : (byte) 0);
        parcel.writeByte(forceUpdate ? (byte) 1 : (byte) 0);
        parcel.writeByte(supportProcess ? (byte) 1 : (byte) 0);
        parcel.writeByte(reportEnabled ? (byte) 1 : (byte) 0);
        parcel.writeByte(mainProcess ? (byte) 1 : (byte) 0);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Any nonzero byte reads as true, so the 1 written for true round-trips.
        traceEnabled = parcel.readByte() != 0;
        pluginsLoaded = parcel.readByte() != 0;
        forceUpdate = parcel.readByte() != 0;
        supportProcess = parcel.readByte() != 0;
        reportEnabled = parcel.readByte() != 0;
        mainProcess = parcel.readByte() != 0;
    }
}
