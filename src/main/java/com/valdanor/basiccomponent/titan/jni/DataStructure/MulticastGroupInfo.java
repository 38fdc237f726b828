/*
 * Identifies a multicast group by bizType and groupId, with a needSync flag, and passes it across
 * a Parcel. The Parcel constructor and writeToParcel share the fixed order bizType, groupId,
 * needSync. equals and hashCode use all three fields.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class MulticastGroupInfo implements Parcelable {
    public int bizType = -1;
    public String groupId;
    public boolean needSync; //是否需要从Titan同步消息。

    public MulticastGroupInfo(int bizType, String groupId, boolean needSync) {
        this.bizType = bizType;
        this.groupId = groupId;
        this.needSync = needSync;
    }

    protected MulticastGroupInfo(Parcel in) {
        bizType = in.readInt();
        groupId = in.readString();
        // needSync travels as an int, and only the value 1 reads back as true; writeToParcel
        // writes 1 or 0 to match.
        needSync = in.readInt() == 1;
    }

    public static final Creator<MulticastGroupInfo> CREATOR = new Creator<MulticastGroupInfo>() {
        @Override
        public MulticastGroupInfo createFromParcel(Parcel in) {
            return new MulticastGroupInfo(in);
        }

        @Override
        public MulticastGroupInfo[] newArray(int size) {
            return new MulticastGroupInfo[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Using instanceof lets a subclass instance count as equal when the three fields match.
        if (!(obj instanceof MulticastGroupInfo))
            return false;
        MulticastGroupInfo rhs = (MulticastGroupInfo) obj;
        if (bizType != rhs.bizType)
            return false;
        if (needSync != rhs.needSync)
            return false;
        return (groupId != null ? groupId.equals(rhs.groupId) : rhs.groupId == null);
    }

    @Override
    public int hashCode() {
        int result;
        // Example: bizType 2, groupId null and needSync true give 2, then 31 * 2 + 0 = 62, then 31
        // * 62 + 1 = 1923.
        result = bizType;
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (needSync ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MulticastGroupInfo{" +
                "bizType=" + bizType +
                ", groupId='" + groupId + '\'' +
                ", needSync=" + needSync +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bizType);
        dest.writeString(groupId);
        dest.writeInt(needSync ? 1 : 0);
    }
}
