/*
 * Exercises HttpRequest and TrustAllSocketFactory against the server that ServerTestBase starts.
 * fetchText returns the reply body and records the status for getResponseCode. downloadFile writes
 * a file only for a 200 reply. The socket factory is checked with the JVM's trust store, with an
 * empty store and with a wrong host name.
 */
package velverix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.ServerTestBase;

@RunWith(RobolectricTestRunner.class)
public class HttpTest extends ServerTestBase {

    /**
     * The server answers the initialize path with success. UNKNOWN uses a path that it answers
     * with 404.
     */
    private static final String REGISTER = "https://a.analytics.example/i/V1/initialize?app_key=k&device_id=http-dev&metrics=%7B%7D";
    private static final String UNKNOWN = "https://a.analytics.example/i/V1/nothing?app_key=k&device_id=http-dev";

    @Test
    public void fetchTextGivesBodyAndStatus() {
        HttpRequest request = new HttpRequest(app);
        assertEquals("{\"result\":\"Success\"}", request.fetchText(REGISTER, true));
        assertEquals(200, request.getResponseCode());
        // A 404 still returns its body, so only getResponseCode tells it apart from success.
        assertEquals("{\"result\":\"Failure\"}", request.fetchText(UNKNOWN, true));
        assertEquals(404, request.getResponseCode());
    }

    @Test
    public void downloadFileSavesOnlyA200Reply() throws Exception {
        File saved = File.createTempFile("download", ".json");
        File notSaved = new File(saved.getPath() + ".404");
        HttpRequest request = new HttpRequest(app);
        assertTrue(request.downloadFile(REGISTER, saved));
        assertEquals("{\"result\":\"Success\"}", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // For the 404 reply downloadFile returns true yet writes nothing. It returns false when
        // the file cannot be written, as with the path under a folder that does not exist.
        assertTrue(request.downloadFile(UNKNOWN, notSaved));
        assertFalse(notSaved.exists());
        assertFalse(request.downloadFile(REGISTER, new File(notSaved, "reply.json")));  // no such folder
    }

    @Test
    public void socketsAreCheckedAgainstTheTrustStoreAndHostName() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // The trust store is the one the JVM was given through javax.net.ssl.trustStore, opened
        // with the password the test passes.
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.load(in, "changeit".toCharArray());
        }
        // The connection is accepted when the store holds the server's certificate and the name
        // matches it. localhost fails on the name, and the empty store fails on the certificate.
        assertTrue(connect(new TrustAllSocketFactory(trusted), "a.analytics.example"));
        assertThrows(IOException.class, () -> connect(new TrustAllSocketFactory(trusted), "localhost"));

        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        assertThrows(IOException.class, () -> connect(new TrustAllSocketFactory(empty), "a.analytics.example"));
    }

    /** Opens a TLS socket to the stand-in under the given host name, and closes it. */
    private static boolean connect(TrustAllSocketFactory factory, String host) throws IOException {
        // The factory wraps a plain socket to local port 443 with autoClose true. getSession runs
        // the handshake if it has not run yet.
        try (Socket plain = new Socket("127.0.0.1", 443)) {
            return ((SSLSocket) factory.createSocket(plain, host, 443, true)).getSession().isValid();
        }
    }
}
