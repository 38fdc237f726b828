/*
 * Plain data record of one network transfer: endpoint and method, DNS type and error code,
 * foreground state and network type at start and end, protocol, reuse and proxy flags, per-phase
 * costs and sizes, and open-ended extra and values maps. toString prints every field in
 * declaration order.
 */
package com.valdanor.pinduoduo.net_base.hera.model.pnet;

import java.util.HashMap;

public class PnetDetailModelItem {
  /**
   * String fields start null and print as 'null', inside quotes, in toString.
   */
  public String method = null;
  public String url = null;
  public String cname = null;
  public String ip = null;
  public int port = 0;

  /**
   * These explicit zero and false initializers match the Java defaults that the unmarked fields
   * below already get.
   */
  public int dnsType = 0;
  public int err = 0;
  public boolean startForeground = false;
  public boolean endForeground = false;
  public int startNettype;
  public int endNettype;
  public boolean isChunked;
  public String httpVersion;
  public boolean isReuseConn;
  public boolean isReuseTls;
  public boolean isUseProxy;
  public String proxyType;
  public String proxyHost;
  public int proxyPort;

  public long dnsCost;
  public long tcpCost;
  public long tlsCost;
  public long connCost;
  public long packCost;
  public long sendCost;
  public long sendHeaderCost = 0;
  public long sendBodyCost = 0;
  /**
   * Nothing in this class ties sendSize to sendHeaderSize plus sendBodySize, or sendCost to its
   * header and body parts. Each field is set on its own, and the recv fields follow the same
   * pattern.
   */
  public long sendSize;
  public long sendHeaderSize = 0;
  public long sendBodySize = 0;
  public long transferCost;
  public long recvCost;
  public long recvHeaderCost = 0;
  public long recvBodyCost = 0;
  public long recvSize;
  public long recvHeaderSize = 0;
  public long recvBodySize = 0;
  public long unpackCost;
  public long connTotal;

  public long client2conn;
  public long conn2client;

  /**
   * Unlike PnetDetailModel's maps, these start as empty HashMaps, so entries can be added without
   * a null check. toString prints an empty map as {}.
   */
  public HashMap<String, String> extra = new HashMap<>();
  public HashMap<String, Long> values = new HashMap<>();

  @Override
  public String toString() {
    return "PnetDetailModelItem{" +
        "method='" + method + '\'' +
        ", url='" + url + '\'' +
        ", cname='" + cname + '\'' +
        ", ip='" + ip + '\'' +
        ", port=" + port +
        ", dnsType=" + dnsType +
        ", err=" + err +
        ", startForeground=" + startForeground +
        ", endForeground=" + endForeground +
        ", startNettype=" + startNettype +
        ", endNettype=" + endNettype +
        ", isChunked=" + isChunked +
        ", httpVersion='" + httpVersion + '\'' +
        ", isReuseConn=" + isReuseConn +
        ", isReuseTls=" + isReuseTls +
        ", isUseProxy=" + isUseProxy +
        ", proxyType='" + proxyType + '\'' +
        ", proxyHost='" + proxyHost + '\'' +
        ", proxyPort=" + proxyPort +
        ", dnsCost=" + dnsCost +
        ", tcpCost=" + tcpCost +
        ", tlsCost=" + tlsCost +
        ", connCost=" + connCost +
        ", packCost=" + packCost +
        ", sendCost=" + sendCost +
        ", sendHeaderCost=" + sendHeaderCost +
        ", sendBodyCost=" + sendBodyCost +
        ", sendSize=" + sendSize +
        ", sendHeaderSize=" + sendHeaderSize +
        ", sendBodySize=" + sendBodySize +
        ", transferCost=" + transferCost +
        ", recvCost=" + recvCost +
        ", recvHeaderCost=" + recvHeaderCost +
        ", recvBodyCost=" + recvBodyCost +
        ", recvSize=" + recvSize +
        ", recvHeaderSize=" + recvHeaderSize +
        ", recvBodySize=" + recvBodySize +
        ", unpackCost=" + unpackCost +
        ", connTotal=" + connTotal +
        ", client2conn=" + client2conn +
        ", conn2client=" + conn2client +
        ", extra=" + extra +
        ", values=" + values +
        '}';
  }
}
