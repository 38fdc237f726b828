/*
 * An InetSocketAddress that also carries the DnsDetail of its lookup. Equality and hashing are
 * inherited, so the detail never affects them.
 */
package com.valdanor.pinduoduo.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DnsSocketAddress extends InetSocketAddress {
    /**
     * dns解析细节
     */
    public DnsDetail dnsDetail;

    /**
     * @param addr 解析的IP地址
     * @param port port
     * @param dnsDetail 记录dns解析的一些额外信息
     */
    public DnsSocketAddress(InetAddress addr, int port, DnsDetail dnsDetail) {
        super(addr, port);
        this.dnsDetail = dnsDetail;
    }

    @Override
    public String toString() {
        String superStr = super.toString();
        // Appends the detail's text after the parent's text. A missing detail prints as null.
        return new StringBuffer("")
                .append(superStr == null ? "" : superStr)
                .append(" ,dnsDetail=")
                .append(dnsDetail).toString();
    }
}
