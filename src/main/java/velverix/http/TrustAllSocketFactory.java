/*
 * Provides an SSL socket factory for Apache HttpClient whose sockets come from its own TLS
 * context. That context uses trust managers built from the given trust store and no client keys.
 * Layered sockets are checked against the requested host name before they are returned.
 */
package velverix.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/*
 * SSL socket factory whose trust manager checks certificates against the given trust store
 * (or the platform default when none is given).
 */
public class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * Created when the field is initialised, before the constructor body runs; an unsupported
     * "TLS" protocol throws NoSuchAlgorithmException from the constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    private final StubCertificate certificate;
    private final X509Certificate[] certificates;

    public TrustAllSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        certificate = new StubCertificate();
        certificates = new X509Certificate[]{certificate};

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        // Null key managers mean no client certificate is offered; a null SecureRandom makes the
        // context use its default source.
        sslContext.init(null, trustManagers, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The host name is checked against the server certificate; a mismatch makes verify throw,
        // so no socket is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same TLS context.
        return sslContext.getSocketFactory().createSocket();
    }
}
