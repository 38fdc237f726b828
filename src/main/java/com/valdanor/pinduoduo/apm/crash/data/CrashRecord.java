/*
 * Carries one crash report's file path and text as a Parcelable, along with channel, device id, a
 * process-type value and upload settings. create fills it from the platform info and the crash
 * callback. The Parcel constructor reads fields back in the same order writeToParcel writes them.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.util.UploadThrottle;

/**
 * Parcelable summary of one crash. reportImmediately is held as an int so it can be written with
 * writeInt.
 */
public class CrashRecord implements Parcelable {

    int reportImmediately;
    int maxUploadCount;
    long uploadInterval;
    String filePath;
    String exceptionInfo;
    String channel;
    String userId;
    String md5;

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~Constructor~~~~~~~~~~~~~~~~~~~~~~
    public CrashRecord(String filePath, String exceptionInfo, String channel, String userId, String md5, boolean reportImmediately, int maxUploadCount,
        long uploadInterval) {
        // Stored as 1 or 0, and isReportImmediately treats only 1 as true.
        this.reportImmediately = reportImmediately ? 1 : 0;
        this.maxUploadCount = maxUploadCount;
        this.uploadInterval = uploadInterval;
        this.filePath = filePath;
        this.exceptionInfo = exceptionInfo;
        this.channel = channel;
        this.userId = userId;
        this.md5 = md5;
    }

    /**
     * Reads must match writeToParcel field for field, in order and type; adding a field means
     * changing both, or every later value is read from the wrong position.
     */
    protected CrashRecord(Parcel in) {
        reportImmediately = in.readInt();
        maxUploadCount = in.readInt();
        uploadInterval = in.readLong();
        filePath = in.readString();
        exceptionInfo = in.readString();
        channel = in.readString();
        userId = in.readString();
        md5 = in.readString();
    }

    /**
     * Used by Parcel to rebuild records on the receiving side; newArray only allocates the array.
     */
    public static final Creator<CrashRecord> CREATOR = new Creator<CrashRecord>() {
        @Override
        public CrashRecord createFromParcel(Parcel in) {
            return new CrashRecord(in);
        }

        @Override
        public CrashRecord[] newArray(int size) {
            return new CrashRecord[size];
        }
    };


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~Getter~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    public String getFilePath() {
        return filePath;
    }

    /**
     * Any value other than 1, including one from a bad parcel, reads as false.
     */
    public boolean isReportImmediately() {
        return reportImmediately == 1 ? true: false;
    }

    public long getUploadInterval() {
        return uploadInterval;
    }

    public int getMaxUploadCount() {
        return maxUploadCount;
    }


    /**
     * userId is filled from the device id, the field named md5 from UploadThrottle.getProcessType
     * for the current process name, and reportImmediately from whether the platform has reporting
     * enabled. The retry count and time limit come from the crash callback.
     */
    public static CrashRecord create(String filePath, String exceptionInfo) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        com.valdanor.pinduoduo.apm.callback.CrashPlugin crashCallback = CrashPlugin.getInstance().getCallback();
        String processName = AppUtils.getProcessName(PapmCore.getInstance().getApplication());
        String md5 = UploadThrottle.getProcessType(processName);
        return new CrashRecord(filePath, exceptionInfo, logger.getChannelName(), DeviceInfo.getInstance().getDeviceId(),
            md5, logger.isReportEnabled(), crashCallback.getRetryCount(1), crashCallback.getTimeLimit(1));
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The int, int, long and five-string order here is what the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reportImmediately);
        dest.writeInt(maxUploadCount);
        dest.writeLong(uploadInterval);
        dest.writeString(filePath);
        dest.writeString(exceptionInfo);
        dest.writeString(channel);
        dest.writeString(userId);
        dest.writeString(md5);
    }
}
