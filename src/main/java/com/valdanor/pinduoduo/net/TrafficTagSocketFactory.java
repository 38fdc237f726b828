/*
 * Wraps the platform's default SocketFactory. Each overload creates the socket through the
 * delegate and then sets the calling thread's TrafficStats tag to the thread's id. The tag stays
 * on the thread after the call returns.
 */
package com.valdanor.pinduoduo.net;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class TrafficTagSocketFactory extends SocketFactory {
    /**
     * Package-visible and non-final, so code in this package can replace the delegate.
     */
    SocketFactory delegate = SocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException {
        Socket s = delegate.createSocket();
        // The tag is set only after the delegate succeeds, so if creation throws, the thread's
        // previous tag stays. A thread id of 42 gives tag 42, and the int cast keeps only the low
        // 32 bits of larger ids.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return s;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Tags the thread the same way once the delegate has returned the connected socket.
        Socket s = delegate.createSocket(host, port);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return s;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Socket s = delegate.createSocket(host, port, localHost, localPort);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = delegate.createSocket(host, port);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket s = delegate.createSocket(address, port, localAddress, localPort);
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        return s;
    }
}
