package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AnalyticsServer;
import velverix.activitysdk.Api;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/** Runs the stand-in server for a test class, and waits for the SDK's background work. */
public abstract class ServerTestBase {
    protected static AnalyticsServer server;
    protected Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AnalyticsServer("[{\"id\":\"r1\",\"type\":\"direct\"}]").start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetProcessState() {
        app = RuntimeEnvironment.getApplication();
        Api.deviceIdVal = null;
        GcmRegistrar.errorReported = false;
    }

    /** What the server holds for the device under the manifest's app key. */
    protected static Map<String, Object> device(String deviceId) {
        return server.device("demo-app-key", deviceId);
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> list(String deviceId, String name) {
        return (List<Map<String, Object>>) device(deviceId).get(name);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
