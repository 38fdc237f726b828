package com.valdanor.pinduoduo.basekit.http.dns;

public interface DnsDelegate {

    /**
     * 使用的ip类型，2 时同时请求 IPv6 地址
     */
    int getIpMode();

    /**
     * Combined with the current day number to order httpdns hosts.
     */
    String getSeed();
}
