package okhttp3.route;

import okhttp3.aa;
import okhttp3.ae;

/**
 * Finds a connection and creates the codec that carries a request over it.
 */
public interface ExchangeFinder {
  g getConnection();
  okhttp3.a.c.c_2 intercept(ae request, aa.a_2 chain, boolean doExtensiveHealthChecks);

  /** Records that the current connection attempt failed. */
  void markFailed();
  /**
   * Reads the flag set by markFailed; it is cleared when another connection is sought.
   */
  boolean getFailed();

  boolean hasAlternatives();
  int getRouteCount();
}
