/*
 * Serialises resumable-upload part information to a compact text form and parses it back.
 * breakPointInfoToString writes a MultipartSignInfo as "{key=value,...,}", and
 * stringToBreakPointInfo reverses it. Both use joinIntSet and splitIntSet to encode the uploaded
 * part numbers as dash-separated integers. The key names must match on both sides, because the
 * parser ignores keys it does not know.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.MultipartSignInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 断点信息解析工具类
 */
public class BreakPointInfoParser {

    /**
     * int数组转换为String
     * @param intSet 待转换int数组
     * @return String
     */
    public static String joinIntSet(Set<Integer> intSet) {
        // A null or empty set gives an empty string. Otherwise each element is followed by a dash,
        // so {1, 2} becomes "1-2-", in the set's iteration order.
        if(intSet == null || intSet.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer i : intSet) {
            sb.append(i);
            sb.append("-");
        }
        return sb.toString();
    }

    /**
     * String转换为int数组
     * @param numsStr String
     * @return int数组
     */
    public static Set<Integer> splitIntSet(String numsStr) {
        // Returns a CopyOnWriteArraySet, which drops duplicates and keeps insertion order. A null
        // or empty string yields an empty set.
        Set<Integer> nums = new CopyOnWriteArraySet<>();
        if(TextUtils.isEmpty(numsStr)) {
            return nums;
        }
        // String.split drops trailing empty strings, so the final dash written by joinIntSet
        // leaves no empty piece: "1-2-" gives 1 and 2. A non-numeric piece makes Integer.parseInt
        // throw NumberFormatException.
        String[] strArr = numsStr.split("-");
        for(String str: strArr) {
            nums.add(Integer.parseInt(str));
        }

        return nums;
    }

    /**
     * 断点续传分片信息对象转换为String
     * @param partSignInfo 断点续传分片信息
     * @return String
     */
    public static String breakPointInfoToString(MultipartSignInfo partSignInfo) {
        if(partSignInfo == null) {
            return "{}";
        }
        // Every entry, the last included, is followed by a comma. The parser accepts this because
        // split discards the trailing empty piece. A null or empty upload host is written as an
        // empty value.
        String retStr = "{" +
                String.valueOf("is_parallel") + "=" + partSignInfo.getParallel() + "," +
                String.valueOf("part_num") + "=" + partSignInfo.getPartNum() + "," +
                String.valueOf("part_set") + "=" + joinIntSet(partSignInfo.getPartSet()) + "," +
                String.valueOf("sign_id") + "=" + partSignInfo.getSignId() + "," +
                String.valueOf("upload_host") + "=" + (TextUtils.isEmpty(partSignInfo.getUploadHost()) ? "" : partSignInfo.getUploadHost()) + "," +
                String.valueOf("file_size") + "=" + partSignInfo.getFileSize() + "," +
                String.valueOf("last_modified") + "=" + partSignInfo.getLastModified() + "," +
                String.valueOf("sign_time") + "=" + partSignInfo.getSignTime() + "," +
                "}";
        Logger2.info(
                "Galerie.Upload.BreakPointInfoParseUtil",
                "parse info2str end: " + retStr);
        return retStr;
    }

    /**
     * String转为断点续传分片对象
     * @param partSignInfoToString 待转换的String
     * @return 断点续传分片对象
     */
    public static MultipartSignInfo stringToBreakPointInfo(String partSignInfoToString) {
        // Inputs shorter than five characters, such as "{}", return null, and the input must not
        // be null. The first and last characters are taken to be the braces and are stripped
        // without checking.
        int dataLength = partSignInfoToString.length();
        if(dataLength < 5) {
            return null;
        }
        MultipartSignInfo partSignInfo = new MultipartSignInfo();
        String tempString = partSignInfoToString.substring(1, dataLength - 1);
        String[] objStr = tempString.split(",");

        for (String anObjStr : objStr) {
            // Only entries that split into exactly two pieces are applied. An empty value such as
            // "upload_host=" or "part_set=" yields one piece and leaves that field at its default.
            // A malformed number in a numeric field throws from the parse call.
            String[] objVal = anObjStr.split("=");
            if (objVal.length == 2) {
                switch (objVal[0]) {
                    case "is_parallel":
                        partSignInfo.setParallel(Boolean.parseBoolean(objVal[1]));
                        break;
                    case "part_num":
                        partSignInfo.setPartNum(Integer.parseInt(objVal[1]));
                        break;
                    case "part_set":
                        partSignInfo.setPartSet(splitIntSet(objVal[1]));
                        break;
                    case "sign_id":
                        partSignInfo.setSignId(objVal[1]);
                        break;
                    case "file_size":
                        partSignInfo.setFileSize(Long.parseLong(objVal[1]));
                        break;
                    case "last_modified":
                        partSignInfo.setLastModified(Long.parseLong(objVal[1]));
                        break;
                    case "sign_time":
                        partSignInfo.setSignTime(Long.parseLong(objVal[1]));
                        break;
                    case "upload_host":
                        partSignInfo.setUploadHost(objVal[1]);
                        break;
                    default:
                        break;
                }
            }
        }
        Logger2.info(
                "Galerie.Upload.BreakPointInfoParseUtil",
                "parse str2info end: " + partSignInfo.toString());
        return partSignInfo;
    }
}
