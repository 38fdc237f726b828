/*
 * Utility methods for the Titan push and network layer. They turn the strings handed up from JNI
 * into Java objects: a ";;;;"/"::::" header format, and JSON push profiles or push lists whose
 * payloads are Base64. TitanPushProfileHelper and PushResponseItem are the Gson target shapes for
 * that JSON, and both push converters run the same loop that decodes each item's list into
 * TitanPushBizInfo objects keyed by biz type. The rest are standalone helpers. They map exceptions
 * to error codes, parse numbers leniently, remove duplicates from collections, detect debug builds
 * once through a cached static, mask tokens for logs, match API paths against "{0}" patterns, read
 * error_code from response bodies and fold connection statuses.
 */
package com.valdanor.basiccomponent.titan.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.jni.DataStructure.OriginTitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryMessage;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Titan 工具类
 *
 */
public class TitanUtil {

    private static final String TAG = "TitanUtil";

    /**
     * Cache for isDebugBuild. Null means not yet resolved; once true or false is stored, it is
     * never recomputed.
     */
    private static Boolean isDebug = null;
    private static Pattern NUMBER_PATTERN = Pattern.compile("[+,-]?\\d\\d*");

    /**
     * The instanceof checks run in this order, so an exception that is an instance of more than
     * one listed class gets the first match. Anything else, including a null ex, is logged with
     * its stack trace and mapped to TITAN_UNRECONGNIZED_EXCEPTION.
     */
    public static int titanApiExceptionToErrorCode(TitanApiException ex) {
        if (ex instanceof InvalidParamException) {
            return TitanApiErrorCode.TITAN_INVALID_REQ_PARAM.getValue();
        } else if (ex instanceof TitanServiceNotReadyException) {
            return TitanApiErrorCode.TITAN_SERVICE_NOT_READY.getValue();
        } else if (ex instanceof TitanServiceRemoteExeption) {
            return  TitanApiErrorCode.TITAN_SERVICE_REMOTE_EXCEPTION.getValue();
        } else if (ex instanceof TitanHasNotInitException) {
            return TitanApiErrorCode.TITAN_API_TITAN_HAS_NOT_INIT.getValue();
        }
        Logger2.error(TAG, "unrecongnized TitanApiException ex:%s", ex ==null? "null": Log.getStackTraceString(ex));
        return TitanApiErrorCode.TITAN_UNRECONGNIZED_EXCEPTION.getValue();
    }

    /**
     * 解析整数，为空或解析失败时返回默认值
     */
    public static int parseInt(String src, int defaultValue) {
        int ret = defaultValue;
        if (!TextUtils.isEmpty(src)) {
            try {
                // Integer.parseInt accepts a leading sign but no spaces: "+5" gives 5, while " 5"
                // or "12a" print a stack trace and leave the default.
                ret = Integer.parseInt(src);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Same rules as parseInt, over the long range.
     */
    private static long parseLong(String src, long defaultValue) {
        long ret = defaultValue;
        if (!TextUtils.isEmpty(src)) {
            try {
                ret = Long.parseLong(src);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 对两个集合进行去重
     */
    public static <E> void removeDuplicate(Collection<E> list, Collection<E> duplicatedList) {
        // Only duplicatedList is modified. Each of its elements found in list by equals is removed
        // through duplicatedList's own iterator, so it must support Iterator.remove. Example: list
        // [1,2] and duplicatedList [2,3,2] leave duplicatedList as [3].
        if (list == null || duplicatedList == null) {
            return;
        }
        E element;
        Iterator<E> iterator = duplicatedList.iterator();
        while (iterator.hasNext()) {
            element = iterator.next();
            if (list.contains(element)) {
                iterator.remove();
            }
        }
    }

    /**
     * 对集合进行去重，直接修改传入的 list 并返回它
     */
    public static <E> List<E> removeDuplicate(List<E> list) {
        if (list == null) {
            return null;
        }
        // LinkedHashSet keeps the first occurrence of each element in its original order, so
        // [3,1,3,2,1] becomes [3,1,2]. The list is cleared and refilled in place, so it must be
        // mutable.
        Set<E> removeDupSet = new LinkedHashSet<>();
        removeDupSet.addAll(list);
        list.clear();
        list.addAll(removeDupSet);
        return list;
    }

    public static boolean isDebugBuild(Context context) {
        // Resolved on the first call by reading the static DEBUG field of "<package
        // name>.BuildConfig" through reflection. A null context or any Throwable (missing class or
        // field) caches false, and that false sticks even if a later call passes a valid context.
        if (isDebug == null) {
            try {
                if (context != null) {
                    final Class clazz = Class.forName(context.getPackageName() + ".BuildConfig");
                    final Field field = clazz.getField("DEBUG");
                    field.setAccessible(true);
                    isDebug = field.getBoolean(null);
                } else {
                    isDebug = false;
                }
            } catch (Throwable e) {
                isDebug = false;
            }
        }
        return (isDebug == null) ? false : isDebug.booleanValue();
    }


    /**
     * 将 Jni 层传过来的序列化的 Header Str 转化为 map 集合
     */
    public static HashMap<String, String> convertJniSerializeHeaderStrToMap(String headerStr) {
        HashMap<String, String> resultMap = new HashMap<>();
        if (!TextUtils.isEmpty(headerStr)) {
            // Entries are separated by ";;;;" and key from value by "::::", so "a::::1;;;;b::::2"
            // gives {a=1, b=2}. An entry with no separator, more than one, or an empty value
            // ("k::::" splits to one element) is logged and skipped. A repeated key keeps the last
            // value, and empty input gives an empty map, never null.
            String[] headerKvs = headerStr.split(";;;;");
            for (String header : headerKvs) {
                String[] elements = header.split("::::");
                if(elements != null && elements.length == 2){
                    resultMap.put(elements[0], elements[1]);
                } else {
                    Logger2.warn(TAG, " header split error, headerStr:%s", headerStr);
                }
            }
        } else {
            Logger2.info(TAG, "headerStr is empty");
        }
        return resultMap;
    }

    private class HttpError {
        /**
         * Gson target for checkBizError. The ints default to 0, so a body without error_code reads
         * as no error.
         */
        public int error_code = 0;
        public String error_msg;
        public int error_sec = 0;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("HttpError{");
            sb.append("error_code=").append(error_code);
            sb.append(", error_msg='").append(error_msg).append('\'');
            sb.append(", error_sec=").append(error_sec);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Gson shape of the JNI profile JSON, with the JSON keys in the annotations.
     * convertJniSerializePushProfileStrToPushProfile copies it into TitanPushProfile, decoding the
     * two Base64 strings and turning bizMap from a list into a map.
     */
    public static class TitanPushProfileHelper {
        @SerializedName(value = "ack_meta_info")
        public String ackMetaInfo; // Base64 编码

        @SerializedName(value = "group_detail_list")
        public ArrayList<TitanPushProfile.TitanPushGroupDetailItem> groupDetailList;

        @SerializedName(value = "biz_map")
        public ArrayList<PushResponseItem> bizMap;

        @SerializedName(value = "metainfo")
        public String metaInfo; // Base64 编码

        @SerializedName(value = "biz_type")
        public int bizType;

        @SerializedName(value = "cmd")
        public int cmd;

        @SerializedName(value = "err")
        public int err;

        @SerializedName(value = "msg_count")
        public int msgCount;

        @SerializedName(value = "raw_size")
        public int rawSize;

        @SerializedName(value = "titanid_count")
        public int titanIdCount;

        @SerializedName(value = "uid_count")
        public int uidCount;

        @SerializedName(value = "cost_time")
        public long costTime;
    }

    /**
     * 转换为 PushProfile，解析中途出错时返回已填充的部分结果
     */
    public static TitanPushProfile convertJniSerializePushProfileStrToPushProfile(String profileStr){
        if(TextUtils.isEmpty(profileStr)){
            return null;
        }
        TitanPushProfile titanPushProfile = null;
        try {
            TitanPushProfileHelper profileHelper = JsonFormatUtils.fromJson(profileStr, TitanPushProfileHelper.class);
            if(profileHelper != null){
                // The profile is created before any decoding, so a later exception (for example
                // invalid Base64 in metaInfo) is caught and the caller gets the fields copied up
                // to that point. costTime is assigned last, so it is only set when every earlier
                // step succeeded.
                titanPushProfile = new TitanPushProfile();
                titanPushProfile.cmd = profileHelper.cmd;
                titanPushProfile.err = profileHelper.err;
                titanPushProfile.rawSize = profileHelper.rawSize;
                titanPushProfile.msgCount = profileHelper.msgCount;
                titanPushProfile.uidCount = profileHelper.uidCount;
                titanPushProfile.titanIdCount = profileHelper.titanIdCount;
                titanPushProfile.groupDetailList = profileHelper.groupDetailList;
                titanPushProfile.bizType = profileHelper.bizType;
                if(!TextUtils.isEmpty(profileHelper.metaInfo)){
                    // Decoded bytes become a String in the platform default charset, which is
                    // UTF-8 on Android.
                    titanPushProfile.metaInfo = new String(Base64.decode(profileHelper.metaInfo, Base64.NO_WRAP));
                }
                if(!TextUtils.isEmpty(profileHelper.ackMetaInfo)){
                    titanPushProfile.ackMetaInfo = new String(Base64.decode(profileHelper.ackMetaInfo, Base64.NO_WRAP));
                }

                // 将 profileHelper.bizMap 转化为 哈希表
                if(profileHelper.bizMap != null && !profileHelper.bizMap.isEmpty()){
                    HashMap<Integer, TitanPushBizList> bizMap = new HashMap<>();
                    for(PushResponseItem item : profileHelper.bizMap){
                        // Items with a null list are dropped, so their biz type is absent from the
                        // map. Two items with the same biz_type collapse to the later one.
                        if(item == null || item.list == null){
                            continue;
                        }
                        ArrayList<TitanPushBizInfo> bizInfos =  new ArrayList<>();
                        for(OriginTitanPushBizInfo bizInfo : item.list){
                            if(bizInfo == null){
                                continue;
                            }
                            // The length passed on is that of the decoded bytes, not of the Base64
                            // text: a 4-character payload decoding to 2 bytes gives 2. A null
                            // payload makes Base64.decode throw, which the outer catch turns into
                            // the partial result.
                            byte[] payload = Base64.decode(bizInfo.getPayload() /*payloadBase64 */,Base64.NO_WRAP);
                            TitanPushBizInfo titanPushBizInfo = new TitanPushBizInfo(
                                    bizInfo.getMsgId(),
                                    payload == null? 0: payload.length,
                                    payload,
                                    bizInfo.getOffset(),
                                    bizInfo.getSubType(),
                                    bizInfo.getTimestamp());
                            bizInfos.add(titanPushBizInfo);
                        }
                        bizMap.put(item.bizType, new TitanPushBizList(bizInfos));
                    }
                    titanPushProfile.bizMap = bizMap;
                }
                titanPushProfile.costTime = profileHelper.costTime;
            } else {
                Logger2.warn(TAG, "profileHelper is null");
            }
        } catch (Exception e) {
            Logger2.error(TAG, "convertJniSerializePushProfileStrToPushProfile e:%s", e.toString());
        }
        return titanPushProfile;
    }


    /**
     * 将 Jni 层传过来的 json 数组（元素含 biz_type 与 list）转化为 bizType 到 TitanPushBizList 的映射，
     * list 中每项的 payload 为 Base64 编码
     */
    public static HashMap<Integer, TitanPushBizList> convertJniSerializePushToPushResp
    (String jsonStr){
        // Unlike the profile converter, any exception here (bad JSON, bad Base64, a null payload)
        // discards all work and returns null. A JSON array "[]" gives an empty map, and the JSON
        // literal null is logged and gives null.
        if(TextUtils.isEmpty(jsonStr)){
            return null;
        }
        try {
            Gson gson = new Gson();
            // The anonymous TypeToken keeps the PushResponseItem element type. A plain
            // ArrayList.class would lose it to erasure, and Gson would then build generic map
            // elements instead.
            ArrayList<PushResponseItem> itemArrayList = gson.fromJson(jsonStr, new TypeToken<ArrayList<PushResponseItem>>() {}.getType());

            if(itemArrayList == null){
                Logger2.error(TAG, "json decode error, jsonStr:%s", jsonStr);
                return null;
            }

            HashMap<Integer, TitanPushBizList> bizMap = new HashMap<>();
            for(PushResponseItem item : itemArrayList){
                if(item == null || item.list == null){
                    continue;
                }
                ArrayList<TitanPushBizInfo> bizInfos =  new ArrayList<>();
                for(OriginTitanPushBizInfo bizInfo : item.list){
                    if(bizInfo == null){
                        continue;
                    }
                    byte[] payload = Base64.decode(bizInfo.getPayload() /*payloadBase64 */,Base64.NO_WRAP);
                    TitanPushBizInfo titanPushBizInfo = new TitanPushBizInfo(
                            bizInfo.getMsgId(),
                            payload == null? 0: payload.length,
                            payload,
                            bizInfo.getOffset(),
                            bizInfo.getSubType(),
                            bizInfo.getTimestamp());
                    bizInfos.add(titanPushBizInfo);
                }
                // As in the profile converter, a later item with the same biz_type replaces the
                // earlier list.
                bizMap.put(item.bizType, new TitanPushBizList(bizInfos));
            }
            return bizMap;
        } catch (Exception e) {
            Logger2.error(TAG, "convertJniSerializePushToPushResp e:%s", e.toString());
        }
        return null;
    }

    /**
     * 用于 json 反序列化
     */
    public static class PushResponseItem {
        /**
         * Key of the maps built by both converters; a missing biz_type deserializes as 0.
         */
        @SerializedName(value = "biz_type")
        public int bizType;
        @SerializedName(value = "list")
        public ArrayList<OriginTitanPushBizInfo> list;
    }

    /**
     * Text form of a push. Payload bytes are decoded in the platform default charset, a null
     * payload becomes "", and a null info gives null.
     */
    public static TitanPushMessage TitanPushBizInfo2PushMessage(int bizType, TitanPushBizInfo titanPushBizInfo){
        if(titanPushBizInfo == null){
            return null;
        }
        byte[] payload = titanPushBizInfo.getPayload();
        return new TitanPushMessage(
                bizType,
                titanPushBizInfo.getSubType(),
                titanPushBizInfo.getMsgId(),
                payload == null? "" : new String(payload));
    }

    /**
     * Binary counterpart of the text conversion; the payload array, null included, is passed
     * through unchanged.
     */
    public static TitanPushBinaryMessage TitanPushBizInfo2PushBinaryMessage(int bizType, TitanPushBizInfo titanPushBizInfo){
        if(titanPushBizInfo == null){
            return null;
        }
        return new TitanPushBinaryMessage(
                bizType,
                titanPushBizInfo.getSubType(),
                titanPushBizInfo.getMsgId(),
                titanPushBizInfo.getPayload());
    }


    /**
     * 判断 api 是否和pattern list 匹配，pattern list 支持通配符模式，其中通配符为"{0}"
     */
    public static boolean isApiMatch(String api, List<String> patterns){
        if(TextUtils.isEmpty(api)){
            return false;
        }

        if(patterns == null || patterns.isEmpty()){
            return false;
        }

        // Exact membership is tried first. Only patterns containing "{0}" then go through the
        // prefix check and regex compilation.
        if(patterns.contains(api)){
            return true;
        }

        for(String pattern: patterns){
            if(!pattern.contains("{0}")){
                continue;
            }

            // 先匹配通配符之前的前缀
            int longestPrefix = pattern.indexOf('{');
            if(longestPrefix == -1){
                Logger2.error(TAG, "parse pattern error\uff0c pattern:%s", pattern);
                continue;
            }

            if(!api.startsWith(pattern.substring(0, longestPrefix))){
                continue;
            }

            // 将 "{0}" 替换为通配符 "([^/]+?)"
            pattern = pattern.replace("{0}", "([^/]+?)");
            pattern = "^" + pattern + "$";
            if(Pattern.compile(pattern).matcher(api).matches()){
                return true;
            }
        }

        return false;
    }

    /**
     * 检查响应 body 是否有错误码
     */
    public static int checkBizError(long taskId, String result) {
        // A JSON object body with a nonzero error_code returns that code and logs body and taskId,
        // e.g. {"error_code":40001} gives 40001. Empty input, a zero or missing code, or a body
        // Gson rejects with JsonSyntaxException all give 0.
        HttpError httpError = null;
        try {
            if(TextUtils.isEmpty(result)){
                return 0;
            }
            httpError = new Gson().fromJson(result, HttpError.class);

        } catch (JsonSyntaxException jpe) {
        }
        if (httpError != null && httpError.error_code != 0) {
            Logger2.info(TAG, "checkBizError json:%s, httpError:%s, taskId:%d", result, httpError.toString(), taskId);
            return httpError.error_code;
        }

        return 0;
    }

    /**
     * 对 token 进行脱敏，用于打印
     */
    public static String transformAccessTokenToPrint(String access_token) {
        if (TextUtils.isEmpty(access_token)) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            // The first and last thirds (rounded down) are kept and the middle is replaced by its
            // length. A 7-char token keeps 2+2 chars around "**3**", while 1- or 2-char tokens
            // keep nothing and print "**1**" or "**2**".
            int firstPartLen = access_token.length() / 3;
            int starLen = access_token.length() - firstPartLen * 2;
            if(starLen <= 0){
                Logger2.error(TAG, "transformAccessTokenToPrint starLen:%d", starLen);
                return "error";
            }
            if (firstPartLen > 0) {
                sb.append(access_token.substring(0, firstPartLen));
            }

            sb.append("**" + (access_token.length() - firstPartLen * 2) + "**");

            sb.append(access_token.substring(access_token.length() - firstPartLen, access_token.length()));
            return sb.toString();
        }
    }

    /**
     * 状态 -1、0、2、3、5、6 统一归为 6，其余状态原样返回
     */
    public static int parseConnectStatus(int connectStatus){
        // Values not listed, such as 1 or 7, pass through unchanged, as 4 does.
        if (connectStatus == -1
                || connectStatus == 0
                || connectStatus == 2
                || connectStatus == 3
                || connectStatus == 5
                || connectStatus == 6){
            connectStatus = 6;
        } else if(connectStatus == 4){
            connectStatus = 4;
        }

        return connectStatus;
    }
}
