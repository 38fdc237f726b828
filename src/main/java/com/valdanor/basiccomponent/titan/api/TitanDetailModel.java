/*
 * Carries a send timestamp, a response timestamp and whether the request was sent, and can be
 * written to and read from a Parcel so it can travel inside TitanApiResponse.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class TitanDetailModel implements Parcelable {

    long LL_send_ts = 0;
    long LL_resp_ts = 0;
    /**
     * Defaults to true, but both constructors overwrite all three fields.
     */
    boolean hasSend = true;

    @Override
    public int describeContents() {
        return 0;
    }

    public TitanDetailModel(long LL_send_ts, long LL_resp_ts, boolean hasSend) {
        this.LL_send_ts = LL_send_ts;
        this.LL_resp_ts = LL_resp_ts;
        this.hasSend = hasSend;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.LL_send_ts);
        dest.writeLong(LL_resp_ts);
        // The boolean is stored as an int, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeInt(hasSend ? 1 : 0);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected TitanDetailModel(Parcel in) {
        this.LL_send_ts = in.readLong();
        this.LL_resp_ts = in.readLong();
        this.hasSend = in.readInt() == 1;
    }

    public static final Parcelable.Creator<TitanDetailModel> CREATOR = new Parcelable.Creator<TitanDetailModel>() {
        @Override
        public TitanDetailModel createFromParcel(Parcel source) {
            return new TitanDetailModel(source);
        }

        @Override
        public TitanDetailModel[] newArray(int size) {
            return new TitanDetailModel[size];
        }
    };

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TitanDetailModel{");
        sb.append("LL_send_ts=").append(LL_send_ts);
        sb.append(", LL_resp_ts=").append(LL_resp_ts);
        sb.append(", hasSend=").append(hasSend);
        sb.append('}');
        return sb.toString();
    }

}
