/*
 * Holder for extra facts about one DNS lookup: an integer IP type, a marker string and a free-form
 * string map. toString prints all three, with nulls shown as null.
 */
package com.valdanor.pinduoduo.net;

import java.util.Map;

public class DnsDetail {
    public int ipType;

    public String ipTypeUniqueMark;

    // dns解析的一些额外信息
    public Map<String, String> extraInfo;

    @Override
    public String toString() {
        return "DnsDetail{" +
                "ipType=" + ipType +
                ", ipTypeUniqueMark='" + ipTypeUniqueMark + '\'' +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
