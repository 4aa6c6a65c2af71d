/*
 * The factory passes every call to an SSLSocketFactory taken from the builder's SSLContext, so
 * each socket it makes uses that context's trust managers. Callers must run loadCertificate before
 * they hand the builder to the constructor: the context is set only there, and a builder without
 * it makes the constructor throw a NullPointerException. A second loadCertificate call replaces
 * the context with one that trusts only the newer certificate.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets that trust the CA certificate loaded by the builder (and no other).
 */
public class SslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public SslSocketFactory(SslSocketFactoryBuilder builder) {
        // The delegate is taken once, so a later loadCertificate on the same builder does not
        // change a factory that is already built.
        this.delegate = builder.context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    public static class SslSocketFactoryBuilder {
        private SSLContext context;

        /**
         * Reads one X.509 certificate (PEM or DER) and closes the stream.
         */
        public SslSocketFactoryBuilder loadCertificate(InputStream input) throws GeneralSecurityException, IOException {
            // The try-with-resources closes the caller's stream even when parsing or key store
            // setup throws.
            try (InputStream in = input) {
                Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null gives an empty key store, and setCertificateEntry throws on a
                // key store that was never loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers come from a store that holds only this entry, so a server
                // chain must lead to this CA.
                trustManagerFactory.init(keyStore);
                context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // leaves the default source in place.
                context.init(null, trustManagerFactory.getTrustManagers(), null);
            }
            return this;
        }
    }
}
