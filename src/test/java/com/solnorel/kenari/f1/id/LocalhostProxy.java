package com.solnorel.kenari.f1.id;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Sends the requests for the tracks' http://localhost addresses to a test server on 127.0.0.1,
 * as its http proxy, and puts the default selector back afterwards.
 */
final class LocalhostProxy {
    private static ProxySelector saved;

    private LocalhostProxy() {
    }

    static void route(final HttpServer server) {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(final URI uri) {
                return Collections.singletonList("localhost".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(final URI uri, final SocketAddress address, final IOException e) {
            }
        });
    }

    static void restore() {
        ProxySelector.setDefault(saved);
    }
}
