package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AnalyticsServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/** Runs the stand-in server for a test class, and waits for the SDK's background work. */
public abstract class ServerTestBase {
    protected static AnalyticsServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One direct rule, "r1". PushMessageTest expects exactly this list to be stored as
        // "rules".
        server = new AnalyticsServer("[{\"id\":\"r1\",\"type\":\"direct\"}]").start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetProcessState() {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values from one test to the next, so the device id and the
        // reported-error flag are cleared before each test.
        Api.deviceIdVal = null;
        GcmRegistrar.errorReported = false;
        Api.getInstance().onDestroy(); // a service left from an earlier test's application
    }

    /** Lets the SDK's background work end before the next test: a task's result may start another. */
    @After
    public void finishBackgroundWork() throws Exception {
        // Three rounds cover a chain of up to three tasks, each started from the result of the one
        // before.
        for (int round = 0; round < 3; round++) {
            drainSerialTasks();
        }
    }

    /** Sets the device id as a host does, and waits until the server has registered it. */
    protected void registerDevice(String deviceId) throws Exception {
        ContextSdk.setDeviceId(app, deviceId);
        await(() -> Api.isDeviceRegistered(app) && device(deviceId) != null);
    }

    /** What the server holds for the device under the manifest's app key. */
    protected static Map<String, Object> device(String deviceId) {
        // "demo-app-key" is the key the manifest gives. IdentityTest checks it.
        return server.device("demo-app-key", deviceId);
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> list(String deviceId, String name) {
        return (List<Map<String, Object>>) device(deviceId).get(name);
    }

    /** Delivers what the main looper holds, then waits until the AsyncTasks started so far have run. */
    public static void drainSerialTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // a broadcast posted there may start a task
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this runnable ends only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle(); // and what those tasks posted back
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20000 ms, or 20 s. The condition is checked again every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        // The looper is idled first, so a condition already met by posted work passes without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
