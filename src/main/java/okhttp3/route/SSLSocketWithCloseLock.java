/*
 * Wraps an existing SSLSocket and forwards socket and TLS calls to it, logging most of them
 * through Logger2 with the wrapper's string form. Closing locks on the wrapped socket, so closes
 * that reach the same socket run one after another and each logs how long it waited for the lock
 * and how long the close took. When ae.e() is true, close also records the stack of each close
 * still in progress in a static map shared by all wrappers, and reports a second close of the same
 * wrapper that starts before the first has finished. The newer TLS methods check the Android SDK
 * level and return null or do nothing on older levels.
 */
package okhttp3.route;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.valdanor.logger.Logger2;
import okhttp3.ad;
import okhttp3.ae;

/**
 * Callers hold this object as their SSLSocket, and each overridden method passes the call to the
 * wrapped socket, so any behaviour not added here comes from the delegate.
 */
public class SSLSocketWithCloseLock extends SSLSocket {
  /**
   * Holds all real connection and TLS state, and is also the monitor both close paths lock on, so
   * closes through any wrapper of the same delegate wait for one another.
   */
  private SSLSocket delegate;
  // Sockets being closed, with the stack of the close call, to detect concurrent closes.
  private static Map<Socket, Exception> closeTraces = new ConcurrentHashMap<>();

  /**
   * The delegate must be non-null, since every overridden method dereferences it without a check.
   */
  public SSLSocketWithCloseLock(SSLSocket delegate) {
    this.delegate = delegate;
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public String[] getEnabledCipherSuites() {
    return delegate.getEnabledCipherSuites();
  }

  @Override
  public void setEnabledCipherSuites(String[] strings) {
    delegate.setEnabledCipherSuites(strings);
  }

  @Override
  public String[] getSupportedProtocols() {
    return delegate.getSupportedProtocols();
  }

  @Override
  public String[] getEnabledProtocols() {
    return delegate.getEnabledProtocols();
  }

  @Override
  public void setEnabledProtocols(String[] strings) {
    delegate.setEnabledProtocols(strings);
  }

  @Override
  public SSLSession getSession() {
    return delegate.getSession();
  }

  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
    // Log lines pass this wrapper, whose toString prefixes the delegate's own string with "orig:",
    // so each entry identifies the underlying socket.
    Logger2.info("SSLSocketWithCloseLock", "addHandshakeCompletedListener " + this);
    delegate.addHandshakeCompletedListener(handshakeCompletedListener);
  }

  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
    Logger2.info("SSLSocketWithCloseLock", "removeHandshakeCompletedListener " + this);
    delegate.removeHandshakeCompletedListener(handshakeCompletedListener);
  }

  @Override
  public void startHandshake() throws IOException {
    // Unlike most forwards here, the handshake and the cipher, protocol and session accessors
    // above pass through without a log line.
    delegate.startHandshake();
  }

  @Override
  public void setUseClientMode(boolean b) {
    Logger2.info("SSLSocketWithCloseLock", "setUseClientMode " + this);
    delegate.setUseClientMode(b);
  }

  @Override
  public boolean getUseClientMode() {
    Logger2.info("SSLSocketWithCloseLock", "getUseClientMode " + this);
    return delegate.getUseClientMode();
  }

  @Override
  public void setNeedClientAuth(boolean b) {
    Logger2.info("SSLSocketWithCloseLock", "setNeedClientAuth " + this);
    delegate.setNeedClientAuth(b);
  }

  @Override
  public boolean getNeedClientAuth() {
    Logger2.info("SSLSocketWithCloseLock", "getNeedClientAuth " + this);
    return delegate.getNeedClientAuth();
  }

  @Override
  public void setWantClientAuth(boolean b) {
    Logger2.info("SSLSocketWithCloseLock", "setWantClientAuth " + this);
    delegate.setWantClientAuth(b);
  }

  @Override
  public boolean getWantClientAuth() {
    Logger2.info("SSLSocketWithCloseLock", "getWantClientAuth " + this);
    return delegate.getWantClientAuth();
  }

  @Override
  public void setEnableSessionCreation(boolean b) {
    Logger2.info("SSLSocketWithCloseLock", "setEnableSessionCreation " + this);
    delegate.setEnableSessionCreation(b);
  }

  @Override
  public boolean getEnableSessionCreation() {
    Logger2.info("SSLSocketWithCloseLock", "getEnableSessionCreation " + this);
    return delegate.getEnableSessionCreation();
  }

  /**
   * Returns the {@link SSLSession} for the currently executing handshake, or {@code null}
   * below Android N.
   */
  @Override
  public SSLSession getHandshakeSession() {
    Logger2.info("SSLSocketWithCloseLock", "getHandshakeSession " + this);
    // Below level 24 the delegate is not asked at all and an error is logged, so callers must
    // handle a null session.
    if (Build.VERSION.SDK_INT >= 24) {
      return delegate.getHandshakeSession();
    } else {
      Logger2.error("SSLSocketWithCloseLock", "getHandshakeSession but SDK_INT:" + Build.VERSION.SDK_INT);
      return null;
    }
  }

  @Override
  public SSLParameters getSSLParameters() {
    Logger2.info("SSLSocketWithCloseLock", "getSSLParameters " + this);
    return delegate.getSSLParameters();
  }

  @Override
  public void setSSLParameters(SSLParameters p) {
    Logger2.info("SSLSocketWithCloseLock", "setSSLParameters " + this);
    delegate.setSSLParameters(p);
  }

  /**
   * Returns the protocol agreed upon by client and server, or {@code null} if no protocol was
   * agreed upon or if not running on Android Q or later.
   */
  @Override
  public String getApplicationProtocol() {
    Logger2.info("SSLSocketWithCloseLock", "getApplicationProtocol " + this);
    // The same level-29 check gates the three protocol-selection methods below; with SDK_INT 28,
    // for example, this returns null even after a handshake that agreed on a protocol, so callers
    // cannot tell that case from no protocol.
    if (Build.VERSION.SDK_INT >= 29) {
      return delegate.getApplicationProtocol();
    } else {
      Logger2.error("SSLSocketWithCloseLock", "getApplicationProtocol but SDK_INT:" + Build.VERSION.SDK_INT);
      return null;
    }
  }

  /**
   * Returns the application protocol value negotiated on the SSL socket once
   * the handshake has completed, or {@code null} if not running on Android Q or later.
   */
  @Override
  public String getHandshakeApplicationProtocol() {
    Logger2.info("SSLSocketWithCloseLock", "getHandshakeApplicationProtocol " + this);
    if (Build.VERSION.SDK_INT >= 29) {
      return delegate.getHandshakeApplicationProtocol();
    } else {
      Logger2.error("SSLSocketWithCloseLock", "getHandshakeApplicationProtocol but SDK_INT:" + Build.VERSION.SDK_INT);
      return null;
    }
  }

  /**
   * Sets a callback for the selection of application-layer protocols
   * during the handshake. Ignored below Android Q.
   */
  @Override
  public void setHandshakeApplicationProtocolSelector(BiFunction<SSLSocket, List<String>, String> selector) {
    Logger2.info("SSLSocketWithCloseLock", "setHandshakeApplicationProtocolSelector " + this);
    // Below level 29 the selector is dropped apart from the error log, and the getter below also
    // returns null there, so a set followed by a get does not give the selector back.
    if (Build.VERSION.SDK_INT >= 29) {
      delegate.setHandshakeApplicationProtocolSelector(selector);
    } else {
      Logger2.error("SSLSocketWithCloseLock", "setHandshakeApplicationProtocolSelector but SDK_INT:" + Build.VERSION.SDK_INT);
    }
  }

  /**
   * Gets the callback for the selection of application-layer protocols
   * during the handshake, or {@code null} below Android Q.
   */
  @Override
  public BiFunction<SSLSocket, List<String>, String> getHandshakeApplicationProtocolSelector() {
    Logger2.info("SSLSocketWithCloseLock", "getHandshakeApplicationProtocolSelector " + this);
    if (Build.VERSION.SDK_INT >= 29) {
      return delegate.getHandshakeApplicationProtocolSelector();
    }
    Logger2.error("SSLSocketWithCloseLock", "getHandshakeApplicationProtocolSelector but SDK_INT:" + Build.VERSION.SDK_INT);
    return null;
  }

  @Override
  public String toString() {
    // Every log message and the reported tags use this string, so changing it changes how a socket
    // is identified in both.
    return "orig:" + delegate.toString();
  }

  @Override
  public void connect(SocketAddress socketAddress) throws IOException {
    Logger2.info("SSLSocketWithCloseLock", "connect1 " + this);
    delegate.connect(socketAddress);
  }

  @Override
  public void connect(SocketAddress socketAddress, int i) throws IOException {
    Logger2.info("SSLSocketWithCloseLock", "connect2 " + this);
    delegate.connect(socketAddress, i);
  }

  @Override
  public void bind(SocketAddress socketAddress) throws IOException {
    Logger2.info("SSLSocketWithCloseLock", "bind " + this);
    delegate.bind(socketAddress);
  }

  @Override
  public InetAddress getInetAddress() {
    Logger2.info("SSLSocketWithCloseLock", "getInetAddress " + this);
    return delegate.getInetAddress();
  }

  @Override
  public InetAddress getLocalAddress() {
    Logger2.info("SSLSocketWithCloseLock", "getLocalAddress " + this);
    return delegate.getLocalAddress();
  }

  @Override
  public int getPort() {
    Logger2.info("SSLSocketWithCloseLock", "getPort " + this);
    return delegate.getPort();
  }

  @Override
  public int getLocalPort() {
    Logger2.info("SSLSocketWithCloseLock", "getLocalPort " + this);
    return delegate.getLocalPort();
  }

  @Override
  public SocketAddress getRemoteSocketAddress() {
    Logger2.info("SSLSocketWithCloseLock", "getRemoteSocketAddress " + this);
    return delegate.getRemoteSocketAddress();
  }

  @Override
  public SocketAddress getLocalSocketAddress() {
    Logger2.info("SSLSocketWithCloseLock", "getLocalSocketAddress " + this);
    return delegate.getLocalSocketAddress();
  }

  @Override
  public SocketChannel getChannel() {
    Logger2.info("SSLSocketWithCloseLock", "getChannel " + this);
    return delegate.getChannel();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // The delegate's streams are returned directly, so reads and writes never pass through this
    // wrapper and are neither logged nor locked here.
    return delegate.getInputStream();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return delegate.getOutputStream();
  }

  @Override
  public void setTcpNoDelay(boolean b) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setTcpNoDelay " + this);
    delegate.setTcpNoDelay(b);
  }

  @Override
  public boolean getTcpNoDelay() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getTcpNoDelay " + this);
    return delegate.getTcpNoDelay();
  }

  @Override
  public void setSoLinger(boolean b, int i) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setSoLinger " + this);
    delegate.setSoLinger(b, i);
  }

  @Override
  public int getSoLinger() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getSoLinger " + this);
    return delegate.getSoLinger();
  }

  @Override
  public void sendUrgentData(int i) throws IOException {
    Logger2.info("SSLSocketWithCloseLock", "sendUrgentData " + this);
    delegate.sendUrgentData(i);
  }

  @Override
  public void setOOBInline(boolean b) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setOOBInline " + this);
    delegate.setOOBInline(b);
  }

  @Override
  public boolean getOOBInline() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getOOBInline " + this);
    return delegate.getOOBInline();
  }

  /**
   * These synchronized accessors lock the wrapper itself, a different monitor from the delegate
   * lock that close takes, so they do not wait for a close in progress.
   */
  @Override
  public synchronized void setSoTimeout(int i) throws SocketException {
    delegate.setSoTimeout(i);
  }

  @Override
  public synchronized int getSoTimeout() throws SocketException {
    return delegate.getSoTimeout();
  }

  @Override
  public synchronized void setSendBufferSize(int i) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setSendBufferSize " + this);
    delegate.setSendBufferSize(i);
  }

  @Override
  public synchronized int getSendBufferSize() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getSendBufferSize " + this);
    return delegate.getSendBufferSize();
  }

  @Override
  public synchronized void setReceiveBufferSize(int i) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setReceiveBufferSize " + this);
    delegate.setReceiveBufferSize(i);
  }

  @Override
  public synchronized int getReceiveBufferSize() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getReceiveBufferSize " + this);
    return delegate.getReceiveBufferSize();
  }

  @Override
  public void setKeepAlive(boolean b) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setKeepAlive " + this);
    delegate.setKeepAlive(b);
  }

  @Override
  public boolean getKeepAlive() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getKeepAlive " + this);
    return delegate.getKeepAlive();
  }

  @Override
  public void setTrafficClass(int i) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setTrafficClass " + this);
    delegate.setTrafficClass(i);
  }

  @Override
  public int getTrafficClass() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getTrafficClass " + this);
    return delegate.getTrafficClass();
  }

  @Override
  public void setReuseAddress(boolean b) throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "setReuseAddress " + this);
    delegate.setReuseAddress(b);
  }

  @Override
  public boolean getReuseAddress() throws SocketException {
    Logger2.info("SSLSocketWithCloseLock", "getReuseAddress " + this);
    return delegate.getReuseAddress();
  }

  @Override
  public void shutdownInput() throws IOException {
    Logger2.info("SSLSocketWithCloseLock", "shutdownInput " + this);
    delegate.shutdownInput();
  }

  @Override
  public void shutdownOutput() throws IOException {
    Logger2.info("SSLSocketWithCloseLock", "shutdownOutput " + this);
    delegate.shutdownOutput();
  }

  @Override
  public boolean isConnected() {
    Logger2.info("SSLSocketWithCloseLock", "isConnected " + this);
    return delegate.isConnected();
  }

  @Override
  public boolean isBound() {
    Logger2.info("SSLSocketWithCloseLock", "isBound " + this);
    return delegate.isBound();
  }

  @Override
  public boolean isClosed() {
    // Reads the delegate's state, so this reports true after a close made through another wrapper
    // or on the delegate directly.
    return delegate.isClosed();
  }

  @Override
  public boolean isInputShutdown() {
    return delegate.isInputShutdown();
  }

  @Override
  public boolean isOutputShutdown() {
    return delegate.isOutputShutdown();
  }

  @Override
  public void setPerformancePreferences(int i, int i1, int i2) {
    Logger2.info("SSLSocketWithCloseLock", "setPerformancePreferences " + this);
    delegate.setPerformancePreferences(i, i1, i2);
  }

  @Override
  public void close() throws IOException {
    // ae.e() chooses the path: when true, overlapping closes are traced and reported; otherwise
    // the close is only serialized on the delegate and timed.
    if (ae.e()) {
      closeWithErrorReport();
    } else {
      // Time is read before and after taking the lock, so getLockCost is the wait for another
      // close holding it and closeCost is the delegate's own close; reads of 100, 130 and 145 ms
      // log getLockCost 30 and closeCost 15.
      long currentTimeMillis = System.currentTimeMillis();
      synchronized (delegate) {
        long currentTimeMillis1 = System.currentTimeMillis();
        delegate.close();
        Logger2.info("SSLSocketWithCloseLock", "SSLSocketWithCloseLock close:%s, getLockCost:%d, closeCost:%s",
            this, (currentTimeMillis1 - currentTimeMillis),
            (System.currentTimeMillis() - currentTimeMillis1));
      }
    }
  }

  /**
   * Closes the socket and reports a close that runs while another close of the same socket
   * is still in progress.
   */
  private void closeWithErrorReport() throws IOException {
    // Read before the map check, so getLockCost here also includes the trace lookup and any report
    // sent below.
    long currentTimeMillis = System.currentTimeMillis();
    boolean shouldRemoveExcWhenFinish = false;
    // Entries are keyed by this wrapper object, which keeps Socket's identity equality, so only
    // overlapping closes of this same wrapper are detected, not closes through other wrappers
    // around the same delegate.
    Exception exception = closeTraces.get(this);
    if (exception == null) {
      // Never thrown; it only captures the stack of the first close so an overlapping close can
      // report where that one came from.
      Exception ex = new Exception();
      closeTraces.put(this, ex);
      // Only the call that inserted the entry removes it, so an overlapping call leaves the first
      // caller's trace in place until the first call finishes.
      shouldRemoveExcWhenFinish = true;
    } else {
      String stackTrace = Log.getStackTraceString(new Exception());
      // Both traces are cut to at most 2048 characters; a 5000-character trace keeps its first
      // 2048, a 900-character one is kept whole.
      stackTrace = stackTrace.substring(0, Math.min(2048, stackTrace.length()));
      String exceptionStackTrace = Log.getStackTraceString(exception);
      exceptionStackTrace = exceptionStackTrace.substring(0, Math.min(2048, exceptionStackTrace.length()));
      Logger2.warn("SSLSocketWithCloseLock", "concurrent close(%s), stacktrace:%s, cacheEx:%s",
          this, stackTrace, exceptionStackTrace);
      Map<String, String> tags = new HashMap<String, String>();
      tags.put("sslSocketInfo", this.toString());
      tags.put("stackTrace", stackTrace);
      tags.put("cacheStackTrace", exceptionStackTrace);
      // After reporting the wrapper string and both stacks, an overlapping call does not return
      // early but goes on to close the delegate below.
      ad.a().a(43, tags);
    }


    // The first call and any overlapping call both close the delegate, in turn under its lock, so
    // the later close runs only after the earlier one has returned.
    synchronized (delegate) {
      long currentTimeMillis1 = System.currentTimeMillis();
      delegate.close();
      Logger2.info("SSLSocketWithCloseLock", "SSLSocketWithCloseLock closeWithErrorReport:%s, getLockCost:%d, closeCost:%s",
          this, (currentTimeMillis1 - currentTimeMillis),
          (System.currentTimeMillis() - currentTimeMillis1));

    }

    // Reached only if delegate.close() returns normally; if it throws, the entry stays and any
    // later close of this wrapper is reported as overlapping.
    if (shouldRemoveExcWhenFinish) {
      closeTraces.remove(this);
    }
  }
}
