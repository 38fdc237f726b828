/*
 * Wraps a list of TitanPushBizInfo so it can be mapped by Gson under push_biz_infos_list and
 * passed through a Parcel as a single object.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TitanPushBizList implements Parcelable {
    @SerializedName("push_biz_infos_list")
    ArrayList<TitanPushBizInfo> pushBizInfosList;

    public TitanPushBizList(ArrayList<TitanPushBizInfo> pushBizInfosList) {
        this.pushBizInfosList = pushBizInfosList;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect this object.
     */
    public ArrayList<TitanPushBizInfo> getPushBizInfosList() {
        return pushBizInfosList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TitanPushBizList{");
        sb.append("pushBizInfosList=").append(pushBizInfosList);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeTypedList writes the element count and then each element through its own
        // writeToParcel, so the read side must use TitanPushBizInfo.CREATOR; a null list is
        // written as a marker and reads back as null.
        parcel.writeTypedList(pushBizInfosList);
    }

    public static final Creator<TitanPushBizList> CREATOR = new Creator<TitanPushBizList>() {
        @Override
        public TitanPushBizList createFromParcel(Parcel parcel) {
            return new TitanPushBizList(parcel);
        }

        @Override
        public TitanPushBizList[] newArray(int size) {
            return new TitanPushBizList[size];
        }
    };

    public TitanPushBizList(Parcel parcel) {
        pushBizInfosList = parcel.createTypedArrayList(TitanPushBizInfo.CREATOR);
    }
}
