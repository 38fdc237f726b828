/*
 * Chooses how a download connection is opened. CDN-type requests whose host is enabled for CDN go
 * through a lazily built CdnClient wrapped in CdnClientConnection, and every other request gets an
 * OkHttpConnection over one shared OkHttpClient. The factory is also the CdnClient's fetcher
 * provider, so CDN traffic is sent through CdnConnection on that same shared client. Both the
 * client and the connector are created on first use with double-checked locking on the class
 * object.
 */
package com.valdanor.basiccomponent.cdnconnect;

import android.content.Context;

import downloader.core.IrisLog;
import downloader.core.connection.DownloadConnection;
import downloader.core.connection.OkHttpConnection;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.network.CdnFetcher;
import com.valdanor.basiccomponent.cdn.network.CdnFetcherProvider;
import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.IrisUtils;
import com.valdanor.basiccomponent.net.DnsResolver;
import com.valdanor.basiccomponent.irisinterface.downloader.ConnectionType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class CdnConnectionFactory implements DownloadConnection.Factory, CdnFetcherProvider {

    /**
     * Process-wide client, volatile so that the double-checked initialization in buildClient
     * publishes a fully built instance to other threads.
     */
    private static volatile OkHttpClient sharedClient = null;
    /**
     * Per-factory connector, but it is guarded by the same class-level lock as sharedClient.
     */
    private volatile CdnClient cdnConnector;

    @Override
    public DownloadConnection openConnection(final String url, final int connectionType) throws IOException {
        IrisLog.info("Iris.ConnectionFactory", "url:" + url + " connectionType:" + connectionType);
        if (connectionType == ConnectionType.CDN.value) {
            final Context context = DownloadManager.getContext();
            // Falls back to plain OkHttp when no context is available or the URL's host is not
            // supported for CDN.
            if (context != null && DownloadManager.isHostSupportCDN(IrisUtils.getHostFromUrl(url))) {
                IrisLog.info("Iris.ConnectionFactory", "cover with cdn, url:" + url);
                if (cdnConnector == null) {
                    synchronized (CdnConnectionFactory.class) {
                        if (cdnConnector == null) {
                            // Passing this factory as the data fetcher routes the CDN client's
                            // requests back through getFetcher and so through the shared OkHttp
                            // client.
                            cdnConnector = new CdnClient.CdnClientBuilder().setDataFetcher(
                                    CdnConnectionFactory.this).setBusinessType("iris")
                                    .setContext(context).build();
                        }
                    }
                }
                return new CdnClientConnection(cdnConnector, url);
            } else {
                IrisLog.info("Iris.ConnectionFactory", "host not hit config.");
            }
        } else {
            IrisLog.info("Iris.ConnectionFactory", "use okhttp to connect.");
        }
        return new OkHttpConnection(buildClient(), url);
    }

    private static OkHttpClient buildClient() {
        if (sharedClient == null) {
            synchronized (CdnConnectionFactory.class) {
                if (sharedClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // HTTP DNS is installed only when the A/B flow-control check passes and
                    // DownloadManager supplies a resolver; otherwise the builder keeps OkHttp's
                    // system DNS. Because this runs once, the choice holds for the life of the
                    // shared client.
                    if (AbTestManager.getInstance().isFlowControl("ab_get_ip_by_http_dns_5490", true)) {
                        DnsResolver dnsResolver = DownloadManager.getDnsResolver();
                        if (dnsResolver != null) {
                            builder.dns(new HttpDnsAdapter(dnsResolver));
                        }
                    }
                    // Limiting protocols to HTTP/1.1 stops OkHttp from negotiating HTTP/2 on any
                    // connection of the shared client.
                    sharedClient = builder.protocols(Collections.singletonList(Protocol.HTTP_1_1)).build();
                }
            }
        }
        return sharedClient;
    }

    @Override
    public CdnFetcher getFetcher() {
        // Each fetcher is a new instance, so the Call it tracks for release is per fetcher, while
        // connections are pooled by the shared client.
        return new CdnConnection(buildClient());
    }

    /**
     * Bridges OkHttp's Dns interface to the app's DnsResolver, handing the resolver's address list
     * for a host straight back to OkHttp.
     */
    static class HttpDnsAdapter implements Dns {

        private final DnsResolver resolver;

        public HttpDnsAdapter(DnsResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public List<InetAddress> lookup(String s) throws UnknownHostException {
            return resolver.resolve(s);
        }
    }
}
