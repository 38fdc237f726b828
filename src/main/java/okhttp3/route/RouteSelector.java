package okhttp3.route;

import android.util.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.valdanor.pinduoduo.net.DnsDetail;
import com.valdanor.pinduoduo.net.DnsResolver;
import com.valdanor.pinduoduo.net.DnsSocketAddress;
import okhttp3.Address;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Route;
import okhttp3.a.Util;
import okhttp3.ad;
import okhttp3.ae;
import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * Selects routes to connect to an origin server. Each connection requires a
 * choice of proxy server and IP address.
 */
final class RouteSelector {
  private final Address address;
  private final RouteDatabase routeDatabase;
  private final Call call;
  private final EventListener eventListener;

  /* The proxies to try and the socket addresses of the current one. */
  private List<Proxy> proxies = Collections.emptyList();
  private List<InetSocketAddress> inetSocketAddresses = Collections.emptyList();
  private int nextProxyIndex;

  /** Postponed routes, tried only once no other route is left. */
  private final List<Route> h = new ArrayList<>();

  /**
   * Proxy selection runs here, once, so the proxy list is fixed for this selector's lifetime. DNS
   * lookups happen later, one proxy at a time, from next().
   */
  RouteSelector(Address address, RouteDatabase routeDatabase, Call call, EventListener eventListener) {
    this.address = address;
    this.routeDatabase = routeDatabase;
    this.call = call;
    this.eventListener = eventListener;
    resetNextProxy(address.url(), address.proxy());
  }

  /**
   * Returns true if there's another set of routes to attempt. Every address has at least one route.
   */
  public boolean hasNext() {
    // Postponed routes keep this true after every proxy is used up, so they get one final
    // selection.
    return hasNextProxy() || !h.isEmpty();
  }

  /**
   * Each call consumes proxies until one yields a route the database does not postpone, and
   * returns that proxy's routes. A proxy whose routes are all postponed is consumed without a
   * selection, and its routes are parked in h. Only when no proxy is left are the parked routes
   * returned, and h is emptied then, so no route is handed out twice.
   */
  public Selection next() throws IOException {
    // Compute the next set of routes to attempt.
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    List<Route> routes = new ArrayList<>();
    while (hasNextProxy()) {
      // Postpone the failed routes.
      Proxy proxy = nextProxy();
      for (int i = 0, size = inetSocketAddresses.size(); i < size; i++) {
        Route route = new Route(address, proxy, inetSocketAddresses.get(i));
        if (routeDatabase.shouldPostpone(route)) {
          h.add(route);
        } else {
          routes.add(route);
        }
      }

      // A proxy whose lookup returned no addresses adds nothing, so the loop moves on to the next
      // proxy.
      if (!routes.isEmpty()) {
        break;
      }
    }

    // This is reached only with every proxy consumed, so after h is cleared hasNext() is false. If
    // nothing was postponed either, the Selection returned is empty.
    if (routes.isEmpty()) {
      // We've exhausted all Proxies so fallback to the failed routes.
      routes.addAll(h);
      h.clear();
    }

    return new Selection(routes);
  }

  /**
   * Prepares the proxy servers to try.
   */
  private void resetNextProxy(HttpUrl url, Proxy proxy) {
    eventListener.proxySelectStart(call, url);
    ae.h().a(call, url);

    // ProxySelector.select() 可能引起异常
    if (proxy != null) {
      // If the user specifies a proxy, try that and only that.
      proxies = Collections.singletonList(proxy);
    } else {
      List<Proxy> proxiesOrNull = null;
      try {

        // Try each of the ProxySelector choices until one connection succeeds.
        proxiesOrNull = address.proxySelector().select(url.uri());
      } catch (IllegalArgumentException e) {
        // Any IllegalArgumentException leaves proxiesOrNull null and falls back to NO_PROXY below.
        // Only a message containing "port out of range:" builds the tag map.
        if (e.getMessage() != null && e.getMessage().contains("port out of range:")) {
          // 上报异常
          Map<String, String> tags = new HashMap<String, String>();
          tags.put("exception", "IllegalArgumentException");
          tags.put("errorMsg", e.getMessage());
          ad.a().a(44, tags);
        }
      }

      // A null or empty selector result becomes a direct connection. So proxies is never empty,
      // and a new selector always has a first selection.
      if (proxiesOrNull != null && !proxiesOrNull.isEmpty()) {
        proxies = Util.immutableList(proxiesOrNull);
      } else {
        proxies = Util.immutableList(Proxy.NO_PROXY);
      }
    }
    nextProxyIndex = 0;

    eventListener.proxySelectEnd(call, url, proxies);
    ae.h().a(call, url, proxies);
  }

  private boolean hasNextProxy() {
    return nextProxyIndex < proxies.size();
  }

  /**
   * Returns the next proxy to try. May be PROXY.NO_PROXY but never null.
   */
  private Proxy nextProxy() throws IOException {
    if (!hasNextProxy()) {
      throw new SocketException("No route to " + address.url().host()
          + "; exhausted proxy configurations: " + proxies);
    }
    // The index advances before resolving, so if resolution throws, the next call moves on to the
    // following proxy.
    Proxy result = proxies.get(nextProxyIndex++);
    resetNextInetSocketAddress(result);
    return result;
  }

  /**
   * Prepares the socket addresses to attempt for the current proxy or host.
   */
  private void resetNextInetSocketAddress(Proxy proxy) throws IOException {
    // Clear the addresses. Necessary if the DNS lookup below throws!
    inetSocketAddresses = new ArrayList<>();

    String socketHost;
    int socketPort;
    // Direct and SOCKS connections target the origin host and port; HTTP proxies target the
    // proxy's own address.
    if (proxy.type() == Proxy.Type.DIRECT || proxy.type() == Proxy.Type.SOCKS) {
      socketHost = address.url().host();
      socketPort = address.url().port();
    } else {
      SocketAddress proxyAddress = proxy.address();
      if (!(proxyAddress instanceof InetSocketAddress)) {
        throw new IllegalArgumentException(
            "Proxy.address() is not an " + "InetSocketAddress: " + proxyAddress.getClass());
      }
      InetSocketAddress proxySocketAddress = (InetSocketAddress) proxyAddress;
      socketHost = getHostString(proxySocketAddress);
      socketPort = proxySocketAddress.getPort();
    }

    // Ports 1 through 65535 are accepted; 0 and 65536 are rejected.
    if (socketPort < 1 || socketPort > 65535) {
      throw new SocketException(
          "No route to " + socketHost + ":" + socketPort + "; port is out of range");
    }

    if (proxy.type() == Proxy.Type.SOCKS) {
      // The SOCKS proxy resolves the name, so no local DNS lookup is made.
      inetSocketAddresses.add(InetSocketAddress.createUnresolved(socketHost, socketPort));
    } else {
      eventListener.dnsStart(call, socketHost);
      ae.h().a(call, socketHost);

      Dns dns = address.dns();

      DnsDetail dnsDetail = null;

      List<InetAddress> addresses;
      boolean isDnsResolver = dns instanceof DnsResolver;
      if(isDnsResolver) {
        Pair<DnsDetail, List<InetAddress>> dnsResolverResult = ((DnsResolver)dns).lookup(socketHost, call);
        // On a null result the plain lookup is used. dnsDetail then stays null, but addresses are
        // still wrapped as DnsSocketAddress below because isDnsResolver is still true.
        if(dnsResolverResult != null) {
          dnsDetail = dnsResolverResult.first;
          addresses = dnsResolverResult.second;
        } else {
          addresses = address.dns().lookup(socketHost);
        }
      } else {
        addresses = address.dns().lookup(socketHost);
      }

      eventListener.dnsEnd(call, socketHost, addresses);
      ae.h().a(call, socketHost, addresses);

      for (int i = 0, size = addresses.size(); i < size; i++) {
        InetAddress inetAddress = addresses.get(i);
        InetSocketAddress socketAddress;
        if(isDnsResolver) {
          socketAddress = new DnsSocketAddress(inetAddress, socketPort, dnsDetail);
        } else {
          socketAddress = new InetSocketAddress(inetAddress, socketPort);
        }
        inetSocketAddresses.add(socketAddress);
      }
    }
  }

  /**
   * Returns the name unchanged when the address was never resolved.
   */
  static String getHostString(InetSocketAddress socketAddress) {
    InetAddress address = socketAddress.getAddress();
    if (address == null) {
      // The InetSocketAddress was specified by hostname, not IP address. Keep it as is.
      return socketAddress.getHostName();
    } else {
      // The InetSocketAddress has a specific address: we should only hit that IP address. Some
      // servers host multiple domains on the same IP address. Keep the IP address as is.
      return SensitiveApiGuard.getHostAddress(address);
    }
  }


  // Route 的 Selection
  public static final class Selection {
    /**
     * Routes in the order next() added them. b is the index of the next route to return, from 0 up
     * to routes.size().
     */
    private final List<Route> routes;
    private int b = 0;

    Selection(List<Route> routes) {
      this.routes = routes;
    }

    public boolean hasNext() {
      return b < routes.size();
    }

    /**
     * The number of routes already returned by next().
     */
    public int b() {
      return b;
    }

    public Route next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      return routes.get(b++);
    }

    /**
     * A copy, so callers cannot change the list this Selection iterates.
     */
    public List<Route> d() {
      return new ArrayList<>(routes);
    }
  }
}
