/*
 * Wraps another SSLSocketFactory. Every createSocket variant gets its socket from the delegate and
 * passes it through tlsOnly, which narrows the enabled protocols. The cipher suite lists pass
 * straight through from the delegate.
 */
package com.ralsadex.mibc.library.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Delegates to another factory and leaves only TLS protocols enabled on its sockets (no SSLv3).
 * Unless compatible, TLSv1 and TLSv1.1 are left out too.
 */
public class TlsOnlySocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    /**
     * When true, TLSv1 and TLSv1.1 stay enabled, for servers that lack newer versions.
     */
    private final boolean compatible;

    public TlsOnlySocketFactory(SSLSocketFactory delegate, boolean compatible) {
        this.delegate = delegate;
        this.compatible = compatible;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * A socket that is not an SSLSocket is returned untouched.
     */
    private Socket tlsOnly(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String p : ssl.getSupportedProtocols()) {
                // For example, with SSLv3, TLSv1, TLSv1.1 and TLSv1.2 supported, compatible false
                // keeps only TLSv1.2, while true keeps TLSv1, TLSv1.1 and TLSv1.2.
                if (p.startsWith("TLS") && (compatible || !(p.equals("TLSv1") || p.equals("TLSv1.1")))) {
                    protocols.add(p);
                }
            }
            // The list is built from supported protocols, not from enabled ones, so a TLS version
            // that is disabled by default can be turned on here.
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layers TLS over an already connected socket, for example one that goes through a
        // proxy tunnel.
        return tlsOnly(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tlsOnly(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tlsOnly(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tlsOnly(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tlsOnly(delegate.createSocket(address, port, localAddress, localPort));
    }
}
