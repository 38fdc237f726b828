/*
 * Contract that maps a host name to its addresses, or throws UnknownHostException.
 */
package com.valdanor.basiccomponent.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface DnsResolver {

  List<InetAddress> resolve(String host) throws UnknownHostException;

}
