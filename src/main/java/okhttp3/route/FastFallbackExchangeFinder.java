/*
 * Obtains a connection for a call by trying the call's current connection, then the pool, then
 * dialing a route itself. When more routes remain, a delayed task fires fastFallbackDelayMs after
 * a dial starts and dials the next route on the executor, so two dials race. The connectionWon
 * flag settles the race: whichever attempt sets it first wins, and the loser's socket is closed.
 * Background attempts report through asyncResults, either as a connected candidate or as a thrown
 * j. intercept drives findHealthyConnection, which calls findConnection repeatedly until a
 * candidate passes its health check; much of the shared state is read and written under the
 * connectionPool monitor.
 */
package okhttp3.route;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.valdanor.logger.Logger2;
import okhttp3.aa;
import okhttp3.ae;
import okhttp3.al;
import okhttp3.q;

final class FastFallbackExchangeFinder implements ExchangeFinder {
    private static final String TAG = "FastFallbackExchangeFinder";

    private final m transmitter;
    private final h connectionPool;
    private final okhttp3.a_2 address;
    private final q eventListener;
    private final okhttp3.f call;

    /**
     * The scheduled fallback task, or null when none is pending. Every exit of asyncFindConnection
     * and cancelAsyncConnects reset it to null, so a later dial can schedule a new fallback.
     */
    private d.a_2 delayedConnect = null;
    private k.a_2 routeSelection;

    private g connection;
    /**
     * A route to try before any other. findConnection consumes it and sets it back to null;
     * hasAlternatives and the coalescing step in findConnection set it.
     */
    private al nextRoute;
    /**
     * Guarded by connectionPool. findConnection clears it at the start of each attempt and
     * markFailed sets it.
     */
    private boolean failed;

    // async
    private final k routeSelector;
    /**
     * Background candidates that are still dialing. Entries are added before the dial and removed
     * in a finally block, so the list is empty only while no background dial runs.
     */
    private final List<g> asyncConnections;
    /**
     * Typed Object because it holds either a finished candidate or the j exception from a failed
     * background dial.
     */
    private final LinkedBlockingQueue<Object> asyncResults;
    private final ExecutorService executor;
    private final int fastFallbackDelayMs;

    /**
     * Decides the race by compareAndSet. findConnection resets it to false before each foreground
     * dial.
     */
    private final AtomicBoolean connectionWon;
    /**
     * Identifies this finder in log lines only. The shared generator hands out increasing ids
     * starting at 1000.
     */
    private final long callId;
    private static final AtomicLong callIdGenerator = new AtomicLong(1000);

    FastFallbackExchangeFinder(m transmitter, h connectionPool,
                       okhttp3.a_2 address, okhttp3.f call,
                       q eventListener) {
        this.transmitter = transmitter;
        this.connectionPool = connectionPool;
        this.address = address;
        this.call = call;
        this.eventListener = eventListener;

        this.routeSelector = new k(address, connectionPool.a, call, eventListener);

        this.asyncConnections = new CopyOnWriteArrayList<>();
        this.asyncResults = new LinkedBlockingQueue<>();
        this.executor = transmitter.a().J().a();
        this.callId = callIdGenerator.getAndIncrement();
        this.connectionWon = new AtomicBoolean(false);
        // A positive s() is used as the delay in milliseconds; zero or a negative value gives 250,
        // so s() = 0 waits 250 ms before the fallback dial.
        this.fastFallbackDelayMs = transmitter.a().s() > 0 ?
                transmitter.a().s() : 250;
    }

    @Override
    public okhttp3.a.c.c_2 intercept(ae request, aa.a_2 chain, boolean doExtensiveHealthChecks) {
        int connectTimeout = chain.c();
        int readTimeout = chain.d();
        int writeTimeout = chain.e();
        int pingIntervalMillis = request.n();
        boolean connectionRetryEnabled = request.H();

        // Any failure marks the finder failed so getFailed reports it. A j is rethrown as is and
        // an IOException is wrapped in a j.
        try {
            g resultConnection = findHealthyConnection(
                    connectTimeout,
                    readTimeout,
                    writeTimeout,
                    pingIntervalMillis,
                    connectionRetryEnabled,
                    doExtensiveHealthChecks);
            return resultConnection.a(request, chain);
        } catch (j e) {
            markFailed();
            throw e;
        } catch (IOException e) {
            markFailed();
            throw new j(e);
        }
    }

    /**
     * Finds a connection and returns it if it is healthy. If it is unhealthy the process is repeated
     * until a healthy connection is found.
     */
    private g findHealthyConnection(int connectTimeout, int readTimeout, int writeTimeout,
                                    int pingIntervalMillis, boolean connectionRetryEnabled, boolean doExtensiveHealthChecks)
            throws IOException {
        // Repeats until a candidate passes. In the ae.c() branch it also stops with "exhausted all
        // routes" when nothing is left to try.
        while (true) {
            final g candidate = findConnection(connectTimeout, readTimeout,
                    writeTimeout, pingIntervalMillis, connectionRetryEnabled);

            // If this is a brand new connection, we can skip the extensive health checks.
            synchronized (connectionPool) {
                // Checked under the pool lock: a candidate whose d_4 is 0 and whose f() is false
                // is returned without the slower check.
                if (candidate.d_4 == 0 && !candidate.f()) {
                    return candidate;
                }
            }

            // Otherwise do a potentially-slow check to confirm that the pooled connection is still good.
            if (ae.c()) {
                if (candidate.a(doExtensiveHealthChecks)) {
                    return candidate;
                }
                // The rejected candidate's a() is called before anything else is tried.
                candidate.a();
                if (nextRoute != null ||
                        (routeSelection != null && routeSelection.a()) ||
                        (routeSelector != null && routeSelector.a())) {
                    continue;
                }
                throw new IOException("exhausted all routes");
            } else {
                if (candidate.a(doExtensiveHealthChecks)) {
                    return candidate;
                }

                candidate.a();
            }
        }
    }

    /**
     * Returns a connection to host a new stream. This prefers the existing connection if it exists,
     * then the pool, finally building a new connection.
     */
    private g findConnection(int connectTimeout, int readTimeout, int writeTimeout,
                                      int pingIntervalMillis, boolean connectionRetryEnabled) throws IOException {
        boolean foundPooledConnection = false;
        g result = null;
        al localRoute = null;
        Socket toClose = null; // release unhealthy connection
        g releasedConnection = null;

        synchronized (connectionPool) {
            if (this.transmitter.m()) {
                throw new IOException("Canceled");
            }

            this.failed = false; // 重新申请连接

            // Attempt to use an already-allocated call connection.
            releasedConnection = this.transmitter.a;
            // If transmitter.a exists and its b flag is set, transmitter.g() supplies a socket,
            // which is closed only after the lock is released.
            toClose = this.transmitter.a != null &&
                    this.transmitter.a.b ?
                    this.transmitter.g() : null;

            // This is tested after the g() call above; whatever transmitter.a holds at that point
            // is reused, and releasedConnection is cleared so no release event fires.
            if (this.transmitter.a != null) {
                // the already-allocated connection is still usable.
                result = this.transmitter.a;
                releasedConnection = null;
            }

            if (result == null) {
                // attempt to get a connection from the pool
                if (this.connectionPool.a(this.address,
                        this.transmitter, null, false)
                ) {
                    // if found, we get result
                    foundPooledConnection = true;
                    result = this.transmitter.a;
                } else if (this.nextRoute != null) {
                    localRoute = this.nextRoute;
                    this.nextRoute = null;
                } else if (hasReusableConnection()) {
                    // use the route of the call's connection
                    localRoute = this.transmitter.a.b();
                } else {
                    localRoute = null;
                }
            }
        }

        // Runs outside the pool lock.
        okhttp3.a.c_2.a(toClose);

        // event listener
        if (releasedConnection != null) {
            eventListener.b(call, releasedConnection);
            ae.h()
                    .b(call, releasedConnection);
        }

        if (foundPooledConnection) {
            eventListener.a(call, result);
            ae.h()
                    .a(call, result);
        }
        if (result != null) {
            return result;
        }

        // A new selection is taken only when no route was chosen, the current selection is absent
        // or its a() is false, and no background attempt is running or waiting to be consumed.
        // Otherwise a running fallback's result is awaited instead.
        boolean newRouteSelection = false;
        if (localRoute == null &&
                (routeSelection == null || !routeSelection.a()) &&
                !hasAsyncConnections()) {
            if (routeSelector != null) {
                routeSelection = routeSelector.b();
            }
            newRouteSelection = true;
        }

        // Attempt to get a connection from the pool again, using the routes of the new selection
        List<al> routes = null;
        // Cancellation is rechecked because the lock was released in between. routes stays null
        // unless a new selection was taken, and the final coalescing lookup reuses it.
        synchronized (connectionPool) {
            if (this.transmitter.m()) {
                throw new IOException("Canceled");
            }
            if (newRouteSelection) {
                if (routeSelection != null) {
                    routes = routeSelection.d();
                }
                if (this.connectionPool.a(this.address,
                        this.transmitter, routes, false)) {
                    foundPooledConnection = true;
                    result = this.transmitter.a;
                }
            }
        }

        if (foundPooledConnection) {
            eventListener.a(this.call, result);
            ae.h().a(this.call, result);
            return result;
        }

        // 1) try to get async connection
        result = awaitAsyncConnection();

        // 2) otherwise build a new connection on this thread
        if (result == null) {
            synchronized (connectionPool) {
                // The connection field exposes the in-progress candidate to getConnection and
                // releaseConnection.
                if (localRoute == null && routeSelection != null) {
                    localRoute = routeSelection.c();
                }
                connection = result = new g(connectionPool, localRoute);
            }

            connectionWon.set(false);

            // schedule a fallback connect to the next route if this one is slow
            if (delayedConnect == null &&
                    routeSelection != null &&
                    routeSelection.a() &&
                    !canStartFallback()
            ) {
                delayedConnect = new d.a_2() {
                    @Override
                    protected void a() {
                        startAsyncConnect(connectTimeout, readTimeout,
                            writeTimeout, pingIntervalMillis, connectionRetryEnabled);
                    }
                };
                delayedConnect.a(fastFallbackDelayMs, TimeUnit.MILLISECONDS);
                delayedConnect.c();
            }

            // blocked :execute a connect
            try {
                // Blocking dial on this thread; the fallback may be running at the same time.
                result.a(connectTimeout,
                        readTimeout, writeTimeout,
                        pingIntervalMillis,
                        connectionRetryEnabled, this.call,
                        this.eventListener);

                // connect success
                if (connectionWon.compareAndSet(false, true)) {
                    // cancel async connects
                    cancelAsyncConnects();
                } else {
                    // async connection won
                    okhttp3.a.c_2.a(result.d());
                    result = pollAsyncConnection();
                    if (result == null) {
                        throw new IllegalStateException("hasFoundConnection but result is null");
                    }
                }
            } catch (Exception e) {
                // On failure, a background candidate already in asyncResults replaces the failed
                // one. The lookup does not wait, so a fallback that is still dialing is not used
                // and the exception propagates.
                g asyncConnection = pollAsyncConnection();
                if (asyncConnection == null) {
                    throw e;
                } else {
                    Logger2.info(TAG,
                        "callId:%d, findConnection lost the race, result:%s, asyncConnection:%s, e:%s", callId, result, asyncConnection, e);
                }
                result = asyncConnection;
            }
        }

        // The winning candidate's route, from b(), is passed to connectionPool.a.b before pooling.
        connectionPool.a.b(result.b());

        Socket coalescedSocket = null;
        // add this connection to connection pool, unless the pool now offers one for these routes
        synchronized (connectionPool) {
            // Cleared so getConnection returns null once the dial is settled.
            connection = null;
            if (connectionPool.a(address, transmitter,
                    routes, true)) {
                result.b = true;
                coalescedSocket = result.d();
                result = this.transmitter.a;

                nextRoute = result.b();
            } else {
                connectionPool.a(result);
                this.transmitter.a(result);
            }
        }

        okhttp3.a.c_2.a(coalescedSocket);
        eventListener.a(call, result);
        ae.h().a(call, result);
        return result;
    }
    
    /**
     * First a non-blocking poll, then a blocking take if a background dial is still running.
     * Interruption is logged and null is returned, so the caller dials on its own thread.
     */
    private g awaitAsyncConnection() {
        Object asyncResult;

        if (!asyncResults.isEmpty()) {
            asyncResult = asyncResults.poll();
            Logger2.info(TAG,
                    "callId:%d, poll asyncConnectResults, asyncResult:%s", callId, asyncResult);
            if (asyncResult instanceof j) {
                throw (j) asyncResult;
            } else if (asyncResult instanceof g) {
                return (g) asyncResult;
            }
        }

        // wait for a running async connect to finish
        if (!asyncConnections.isEmpty()) {
            try {
                asyncResult = asyncResults.take();
                Logger2.info(TAG,
                        "callId:%d, waitAsyncConnectionResult, asyncResult:%s", callId, asyncResult);
                if (asyncResult instanceof j) {
                    throw (j)asyncResult;
                } else if (asyncResult instanceof g) {
                    return (g)asyncResult;
                }
            } catch (InterruptedException e) {
                Logger2.error(TAG, "callId:%d, waitAsyncConnectionResult " +
                        "throw InterruptedException:%s", callId, e);
            }
        }

        return null;
    }

    /**
     * Never blocks. It scans for the first candidate, skips queued j entries, removes that
     * candidate and returns it, or returns null.
     */
    private g pollAsyncConnection() {
        if (asyncResults.isEmpty()) {
            return null;
        }

        for (Object object : asyncResults) {
            if (object instanceof g) {
                asyncResults.remove(object);
                return (g)object;
            }
        }

        return null;
    }

    private void startAsyncConnect(int connectTimeout, int readTimeout, int writeTimeout,
                                   int pingIntervalMillis, boolean connectionRetryEnabled) {
        executor.execute(() -> asyncFindConnection(connectTimeout, readTimeout,
                writeTimeout, pingIntervalMillis, connectionRetryEnabled));
    }

    /**
     * Each early return clears delayedConnect so a later dial can schedule a fallback again.
     */
    private void asyncFindConnection(int connectTimeout, int readTimeout, int writeTimeout,
                                     int pingIntervalMillis, boolean connectionRetryEnabled) {
        if (connectionWon.get()) { // a connection already won the race
            delayedConnect = null;
            return;
        }

        if (canStartFallback()) {
            delayedConnect = null;
            return;
        }

        al mRoute;
        // The route is taken under the pool lock, as the foreground's routeSelection.c() call is.
        synchronized (connectionPool) {
            if (routeSelection != null &&
                    routeSelection.a()) {
                mRoute = routeSelection.c();
            } else {
                delayedConnect = null;
                return;
            }
        }
        g asyncConnection = new g(connectionPool, mRoute);
        // Registering before the dial lets hasAsyncConnections and awaitAsyncConnection see a
        // pending attempt, and lets cancelAsyncConnects reach it.
        asyncConnections.add(asyncConnection);

        try {
            asyncConnection.a(
                    connectTimeout, readTimeout, writeTimeout,
                    pingIntervalMillis,
                    connectionRetryEnabled, call,
                    eventListener);
            // Offered before the race is checked. If this attempt loses, its socket is closed and
            // the entry is withdrawn.
            asyncResults.offer(asyncConnection);

            // connect success
            if (connectionWon.compareAndSet(false, true)) {
                // The background dial won, so releaseConnection calls c() on the foreground's
                // candidate.
                releaseConnection();
                Logger2.info(TAG,
                        "callId:%d, asyncFindConnection win the race, result:%s", callId, asyncConnection);
            } else {
                okhttp3.a.c_2.a(asyncConnection.d());
                asyncResults.remove(asyncConnection);
            }
        } catch (j e) {
            // The exception is queued only while nobody has won, so a foreground blocked in
            // awaitAsyncConnection rethrows it. After a win it is only logged.
            if (!connectionWon.get()) {
                Logger2.error(TAG,
                        "callId:%d, asyncFindConnection throw:%s, result:%s", callId, e, asyncConnection);
                asyncResults.offer(e);
            } else {
                Logger2.info(TAG,
                        " callId:%d, asyncFindConnection lost the race, e:%s, result:%s", callId, e, asyncConnection);
            }
        } finally {
            asyncConnections.remove(asyncConnection);
            delayedConnect = null;
        }
    }

    @Override
    public g getConnection() {
        // The caller must already hold the pool lock.
        assert(Thread.holdsLock(connectionPool));
        return this.connection;
    }

    @Override
    public void markFailed() {
        // Must be called without the pool lock, which it takes itself.
        assert(!Thread.holdsLock(connectionPool));
        synchronized (connectionPool) {
            failed = true;
        }
    }

    @Override
    public boolean getFailed() {
        synchronized (connectionPool) {
            return failed;
        }
    }

    /**
     * Returns true if there is still a route, a reusable connection or an async connect left to try.
     */
    @Override
    public boolean hasAlternatives() {
        synchronized (connectionPool) {
            if (nextRoute != null) {
                return true;
            }

            // Side effect: the reusable connection's route is stored in nextRoute, so the next
            // findConnection retries it first.
            if (hasReusableConnection()) {
                nextRoute = transmitter.a.b();
                return true;
            } else if (hasAsyncConnections()) {
                return true;
            }

            return ((routeSelection != null && routeSelection.a()) ||
                    (routeSelector != null && routeSelector.a()));
        }
    }

    public boolean hasAsyncConnections() {
        // True while a background dial runs or any result, j included, is still queued.
        return !(asyncConnections.isEmpty() && asyncResults.isEmpty());
    }

    public boolean canStartFallback() {
        // True when p() holds and the selection's route count is at least o(). For example, o() =
        // 2 with 3 routes gives true, which blocks scheduling and makes asyncFindConnection return
        // early.
        return transmitter.a().p() &&
                getRouteCount() >= transmitter.a().o();
    }

    @Override
    public int getRouteCount() {
        // 0 when no selection has been taken yet.
        return routeSelection != null ?
                routeSelection.b() : 0;
    }

    /**
     * transmitter.a must exist and have c equal to 0, and c_2.a must accept
     * transmitter.a.b().a().a() against address.a().
     */
    private boolean hasReusableConnection() {
        // the call's connection matches this address
        return transmitter.a != null &&
                transmitter.a.c == 0 &&
                okhttp3.a.c_2.a(transmitter.a.b().a().a(), address.a());
    }

    /**
     * Cancels the pending task with w_(), calls c() on every running background candidate and
     * clears the list. Results already in asyncResults stay queued.
     */
    public void cancelAsyncConnects() {
        d.a_2 task = delayedConnect;
        if (task != null) {
            task.w_();
            delayedConnect = null;
        }

        if (!asyncConnections.isEmpty()) {
            for (g connection : asyncConnections) {
                connection.c();
            }
            asyncConnections.clear();
        }
    }

    /**
     * Clears the field after calling c() so the losing candidate is not reached again.
     */
    private void releaseConnection() {
        g current = connection;
        if (current != null) {
            current.c();
            connection = null;
        }
    }
}
