/*
 * Packs four int settings, fgTime, bgTime, failCount and banInterval, into a Parcel and back. The
 * Parcel constructor reads them in the same order writeToParcel writes them, because Parcel values
 * carry no names. No equals or hashCode is defined, so two instances with the same values compare
 * unequal.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class StBannerConfig implements Parcelable {
    int fgTime;
    int bgTime;
    int failCount;
    int banInterval;

    public StBannerConfig(int fgTime, int bgTime, int failCount, int banInterval) {
        this.fgTime = fgTime;
        this.bgTime = bgTime;
        this.failCount = failCount;
        this.banInterval = banInterval;
    }

    /**
     * Reordering these reads without changing writeToParcel would silently swap values: all four
     * are ints, so no type check would catch it.
     */
    protected StBannerConfig(Parcel in) {
        fgTime = in.readInt();
        bgTime = in.readInt();
        failCount = in.readInt();
        banInterval = in.readInt();
    }

    public static final Creator<StBannerConfig> CREATOR = new Creator<StBannerConfig>() {
        @Override
        public StBannerConfig createFromParcel(Parcel in) {
            return new StBannerConfig(in);
        }

        @Override
        public StBannerConfig[] newArray(int size) {
            return new StBannerConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fgTime);
        dest.writeInt(bgTime);
        dest.writeInt(failCount);
        dest.writeInt(banInterval);
    }

    @Override
    public String toString() {
        return "StBannerConfig{" +
                "fgTime=" + fgTime +
                ", bgTime=" + bgTime +
                ", failCount=" + failCount +
                ", banInterval=" + banInterval +
                '}';
    }
}
