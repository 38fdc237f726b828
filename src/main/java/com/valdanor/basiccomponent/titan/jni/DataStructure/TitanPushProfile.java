/*
 * Describes one processed push batch as public fields mapped by Gson: a command and error code,
 * counts, per-group detail items, metadata strings and a map from an integer key to a
 * TitanPushBizList. Fields absent from the JSON keep their Java defaults, so the counts read 0 and
 * groupDetailList, bizMap and the strings stay null. toString nests the toString of each group
 * item and biz list, and through them TitanPushBizInfo, which prints only whether each payload
 * exists.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class TitanPushProfile {

    /**
     * Neither enum is read or written by anything in this class, since cmd and err are stored as
     * plain ints; each constant's ordinal() follows declaration order, starting at 0.
     */
    public enum ETitanPushProfileCmdType {
        kPpctUnknown,
        kPpctNtfData,
        kPpctSyncResp,
        kPpctNtfLite,
        kPpctNotify,
        kPpctInnerNtf;
    }

    public enum ETitanPushProfileErrCode {
        kPpecOk,
        kPpecPbFail,
        kPpecDuplicate,
        kPpecSkip,
        kPpecDupAndSkip,
        kPpecErrTarget,
        kPpecEmpty,
        kPpecUncompressFail,
        kPpecDecodeFail,
        kPpecAppConfirmFail,
        kPpecBuf2RespError,
        kPpecBodyPbFail,
        kPpecSubPbFail;
    }

    @SerializedName("cmd")
    public int                              cmd;
    @SerializedName("err")
    public int                              err;
    @SerializedName("raw_size")
    public int                              rawSize;
    @SerializedName("msg_count")
    public int                              msgCount;
    @SerializedName("uid_count")
    public int                              uidCount;
    @SerializedName("titanid_count")
    public int                              titanIdCount;
    @SerializedName("group_detail_list")
    public ArrayList<TitanPushGroupDetailItem> groupDetailList;
    @SerializedName("biz_type")
    public int                              bizType;
    @SerializedName("meta_info")
    public String                           metaInfo;
    @SerializedName("ack_meta_info")
    public String                           ackMetaInfo;
    /**
     * Gson turns the JSON object's string keys into Integer keys, so a key that is not an integer
     * number makes parsing of the whole profile fail.
     */
    @SerializedName("biz_map")
    public HashMap<Integer, TitanPushBizList>    bizMap;
    @SerializedName("cost_time")
    public long                             costTime;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TitanPushProfile{");
        sb.append("cmd=").append(cmd);
        sb.append(", err=").append(err);
        sb.append(", rawSize=").append(rawSize);
        sb.append(", msgCount=").append(msgCount);
        sb.append(", uidCount=").append(uidCount);
        sb.append(", titanIdCount=").append(titanIdCount);
        // ArrayList.toString renders each item through TitanPushGroupDetailItem.toString; a null
        // list appends the text null.
        sb.append(", groupDetailList=").append(groupDetailList);
        sb.append(", bizType=").append(bizType);
        sb.append(", metaInfo='").append(metaInfo).append('\'');
        sb.append(", ackMetaInfo='").append(ackMetaInfo).append('\'');
        // HashMap iteration order is not fixed, so the entries of bizMap may appear in a different
        // order between runs.
        sb.append(", bizMap=").append(bizMap);
        sb.append(", costTime=").append(costTime);
        sb.append('}');
        return sb.toString();
    }

    /**
     * One entry of groupDetailList, filled only through Gson field mapping; it has no constructor
     * or parcel code of its own.
     */
    public static class TitanPushGroupDetailItem {
        @SerializedName("push_type")
        public int                   pushType;
        @SerializedName("group")
        public int                   group;
        @SerializedName("force_update")
        public boolean               forceUpdate;
        @SerializedName("msg_count")
        public int                   msgCount;
        @SerializedName("local_offset")
        public long                  localOffset;
        @SerializedName("min_offset")
        public long                  minOffset;
        @SerializedName("duplicate_count")
        public int                   duplicateCount;
        @SerializedName("skip_count")
        public int                   skipCount;
        @SerializedName("expire_count")
        public int                   expireCount;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("TitanPushGroupDetailItem{");
            sb.append("pushType=").append(pushType);
            sb.append(", group=").append(group);
            sb.append(", forceUpdate=").append(forceUpdate);
            sb.append(", msgCount=").append(msgCount);
            sb.append(", localOffset=").append(localOffset);
            sb.append(", minOffset=").append(minOffset);
            sb.append(", duplicateCount=").append(duplicateCount);
            sb.append(", skipCount=").append(skipCount);
            sb.append(", expireCount=").append(expireCount);
            sb.append('}');
            return sb.toString();
        }
    }
}
