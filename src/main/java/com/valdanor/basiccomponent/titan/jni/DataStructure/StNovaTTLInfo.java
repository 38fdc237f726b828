package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How long resolved addresses stay valid, in seconds: in the foreground, in the background, and
 * at most.
 */
public class StNovaTTLInfo implements Parcelable {
    public int fg;
    public int bg;
    public int max;

    public StNovaTTLInfo(int fg, int bg, int max) {
        this.fg = fg;
        this.bg = bg;
        this.max = max;
    }

    protected StNovaTTLInfo(Parcel in) {
        fg = in.readInt();
        bg = in.readInt();
        max = in.readInt();
    }

    public static final Creator<StNovaTTLInfo> CREATOR = new Creator<StNovaTTLInfo>() {
        @Override
        public StNovaTTLInfo createFromParcel(Parcel in) {
            return new StNovaTTLInfo(in);
        }

        @Override
        public StNovaTTLInfo[] newArray(int size) {
            return new StNovaTTLInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fg);
        dest.writeInt(bg);
        dest.writeInt(max);
    }

    @Override
    public String toString() {
        return "StNovaTTLInfo{fg=" + fg + ", bg=" + bg + ", max=" + max + '}';
    }
}
