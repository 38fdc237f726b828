/*
 * Carries one push item (message id, payload bytes with their declared length, offset, sub type
 * and timestamp). Gson can fill it through the @SerializedName keys, and Android can pass it
 * through a Parcel. writeToParcel and the Parcel constructor must handle the six fields in the
 * same order, so adding or moving a field means changing both together.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TitanPushBizInfo implements Parcelable {
    @SerializedName("msgid")
    String msgId;
    @SerializedName("payload")
    byte[] payload;
    @SerializedName("payloadLength")
    int payloadLength;
    @SerializedName("offset")
    long offset = 0;
    @SerializedName("sub_type")
    int subType = 0;
    @SerializedName("timestamp")
    long timestamp = 0;

    /**
     * Stores the arguments as given. Nothing checks that payloadLength equals payload.length, yet
     * the Parcel round trip depends on it, because readByteArray rejects a stored array whose
     * length differs from the buffer it fills.
     */
    public TitanPushBizInfo(String msgId, int payloadLength, byte [] payload, long offset, int subType, long timestamp) {
        this.msgId = msgId;
        this.payloadLength = payloadLength;
        this.payload = payload;
        this.offset = offset;
        this.subType = subType;
        this.timestamp = timestamp;
    }

    public String getMsgId() {
        return msgId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getOffset() {
        return offset;
    }

    public int getSubType() {
        return subType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TitanPushBizInfo{");
        sb.append("msgId='").append(msgId).append('\'');
        sb.append("paloadLength='").append(payloadLength).append('\'');
        // Only whether a payload exists is printed, never its bytes, so logging this object does
        // not dump the payload.
        sb.append(", payload='").append(payload != null).append('\'');
        sb.append(", offset=").append(offset);
        sb.append(", subType=").append(subType);
        sb.append(", timestamp=").append(timestamp);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(msgId);
        parcel.writeInt(payloadLength);
        // writeByteArray stores the array's own length before its bytes, or a null marker,
        // separately from the payloadLength written above.
        parcel.writeByteArray(payload);
        parcel.writeLong(offset);
        parcel.writeInt(subType);
        parcel.writeLong(timestamp);
    }

    public static final Creator<TitanPushBizInfo> CREATOR = new Creator<TitanPushBizInfo>() {
        @Override
        public TitanPushBizInfo createFromParcel(Parcel parcel) {
            return new TitanPushBizInfo(parcel);
        }

        @Override
        public TitanPushBizInfo[] newArray(int size) {
            return new TitanPushBizInfo[size];
        }
    };

    public TitanPushBizInfo(Parcel parcel) {
        msgId = parcel.readString();
        payloadLength = parcel.readInt();
        // Example: a payloadLength of 3 with a 3-byte payload allocates byte[3], and readByteArray
        // copies into it; a written length of 3 with a 2-byte payload would make that read throw.
        if (payloadLength > 0) {
            payload = new byte[payloadLength];
            parcel.readByteArray(payload);
        } else {
            // A zero or negative length reads back as length 0 with a null payload. The written
            // array is still consumed so that the following fields stay aligned.
            parcel.createByteArray();
            payloadLength = 0;
            payload = null;
        }
        offset = parcel.readLong();
        subType = parcel.readInt();
        timestamp = parcel.readLong();
    }
}
