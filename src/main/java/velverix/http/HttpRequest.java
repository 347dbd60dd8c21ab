/*
 * Performs blocking HTTP GET requests with Apache HttpClient. One method saves a response body to
 * a file and another returns it as a single string. Each call builds its own client with HTTP/1.1,
 * the configured timeouts and a scheme registry mapping http to port 80 and https to port 443.
 * fetchText stores the status code in a field that getResponseCode reads, so read it only after
 * the fetch returns; downloadFile leaves that field alone. Failures are caught inside each method
 * and reported through its return value instead of being thrown.
 */
package velverix.http;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import velverix.context.utility.StreamUtils;

public class HttpRequest {
    /** Debug variables **/
    private static String TAG = "HttpRequestHandler";
    /**
     * The flag is static, so every instance shares it; setDebugEnabled only assigns it.
     */
    public static boolean debugEnabled = false;
    public static void setDebugEnabled(boolean debugEnabled) {
        HttpRequest.debugEnabled = debugEnabled;
    }

    /** Request variables **/
    private HttpPost postRequest = null;
    private HttpGet getRequest = null;
    /**
     * Only fetchText writes this field. It stays 0 until the first status arrives, and it keeps
     * the previous value when a later fetch fails before getting one.
     */
    private int statusCode = 0;

    /** Settings **/
    private int socketTimeout = 30000;
    /**
     * Both timeouts are in milliseconds, so each is 30 seconds. connectTimeout limits opening the
     * connection and socketTimeout limits each wait for data.
     */
    private int connectTimeout = 30000;

    /** System variables **/
    private Context context = null;


    ///*** Constructor ***///
    public HttpRequest(Context pContext){
        context = pContext;
    }


    ///*** Return variables ***///
    public int getResponseCode() {
        return statusCode;
    }

    /**
     * Returns true whenever the request completes without an exception, whatever the status, and
     * false on any exception, writing the file included. The body is written to the file only on
     * status 200.
     */
    public boolean downloadFile(String url, File fileToSave){
        try{
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // Default factory: verifies the certificate chain and the host name
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            schemeRegistry.register(new Scheme("https", sf, 443));
            // Each call builds a new connection manager and client, so requests share no
            // connections.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            HttpClient client = new DefaultHttpClient(cm, params);

            HttpGet request = new HttpGet(url);
            // Turns off the Expect: 100-continue handshake for this request.
            request.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpResponse response = client.execute(request);
            if(response.getStatusLine().getStatusCode() == 200) {
                HttpEntity incomingEntity = response.getEntity();
                InputStream iStream = incomingEntity.getContent();
                saveStream(iStream,fileToSave);
            }
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Closes both streams after copying, also when it fails. A failure is thrown on, so
     * downloadFile returns false.
     */
    private void saveStream(InputStream source, File fileToSave) throws IOException {
        // Declared outside the try so the finally block can reach it; it stays null if opening the
        // file throws.
        FileOutputStream output = null;
        try{
            output = new FileOutputStream(fileToSave);
            StreamUtils.copy(source, output);
        }finally{
            StreamUtils.closeQuietly(source);
            StreamUtils.closeQuietly(output);
        }
    }

    ///*** Executing Calls **///
    public String fetchText(String url, boolean https){
        BufferedReader reader = null;

        StringBuffer sb = new StringBuffer("");
        // The body is read fully before this is assigned, so a failure before that point makes
        // fetchText return an empty string.
        String response="";
        try{
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // Default factory: verifies the certificate chain and the host name
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            schemeRegistry.register(new Scheme("https", sf, 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            HttpClient client = new DefaultHttpClient(cm, params);

            getRequest = new HttpGet(url);
            getRequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpResponse r = client.execute(getRequest);
            // The status is recorded before the body is read, so getResponseCode still reports it
            // when reading the body then fails.
            statusCode = r.getStatusLine().getStatusCode();
            // No charset is passed, so the body is decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(r.getEntity().getContent()));
            String line = "";
            // readLine drops line endings, so each line is terminated again with the system
            // separator before it is collected.
            String lineEnd = System.getProperty("line.separator");
            while (( line = reader.readLine()) != null){ sb.append( line + lineEnd); }
            response = sb.toString();
            // Removes every \n. Where the separator is \n, lines come back joined with nothing
            // between them, so "a\nb\n" becomes "ab"; a \r\n separator would leave its \r behind.
            if(response.contains("\n")){
                response = response.replaceAll("\n","");
            }
            return response;
        }catch (Exception e){ return response; }
        finally{ if (reader != null){ try { reader.close(); } catch (IOException e) {}} }
    }
}
