/*
 * Extends OkHttp's Dns with a second lookup that also receives the OkHttp call. It returns the
 * address list paired with a DnsDetail and fails with UnknownHostException.
 */
package com.valdanor.pinduoduo.net;

import android.util.Pair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public interface DnsResolver extends Dns {

    /**
     * @param hostname Host name to query
     * @return Pair之first:DnsDetail,second:List<InetAddress>
     */
    Pair<DnsDetail, List<InetAddress>> lookup(String hostname, okhttp3.Call call) throws UnknownHostException;
}
