/*
 * Runs the SDK end to end under Robolectric against a local AnalyticsServer seeded with one rule.
 * It starts the Api service, registers a device id, sets a custom variable, tags an event and
 * delivers a rule-update push. It then polls the server until that device shows an event, two
 * syncs and a custom block in its deviceMeta. Last, it prints the SDK's current context and the
 * server's whole store, so its result is read from the output rather than asserted.
 */
package velverix;

import static velverix.ServerTestBase.await;

import android.app.Application;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AnalyticsServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.ruleengine.pushmanager.SdkGcmListenerService;

/**
 * The SDK as a host app uses it, against the stand-in analytics server:
 * {@code mvn -B test -Dtest=Example}. The plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The JSON string is the rule list the server hands out. start() returns the server, so it
        // can be assigned in one step, and the finally block stops it even when an await times
        // out.
        AnalyticsServer server = new AnalyticsServer("[{\"id\":\"welcome\",\"type\":\"direct\"}]").start();
        try {
            // Robolectric has created ContextApplication, which the manifest names.
            Application app = RuntimeEnvironment.getApplication();
            // With the Api service running, tagEvent goes through its engine instead of being held
            // as a pending row, as TagEventTest shows for both paths.
            Robolectric.buildService(Api.class).create();

            ContextSdk.setDeviceId(app, "example-device");
            await(() -> Api.isDeviceRegistered(app));  // a variable set from now on reaches the server
            ContextSdk.setCustomVariable("plan", "gold", app);
            ContextSdk.tagEvent("purchase", Collections.singletonMap("item", "book"));

            Intent push = new Intent(app, SdkGcmListenerService.class)
                    .putExtra("from", "1111").putExtra("message", "#getallrules#update#welcome");
            // startCommand hands the intent to the service the way a delivered message arrives.
            // The message asks for an update of the rule named welcome, which adds a sync on the
            // server.
            Robolectric.buildService(SdkGcmListenerService.class, push).create().startCommand(0, 1);

            String appKey = new ContextSdk(app).getAppKey();
            // All three traces are needed because the event, the syncs and the custom variable
            // reach the server at different times. device stays null until the server has seen
            // this id.
            await(() -> {
                Map<String, Object> device = server.device(appKey, "example-device");
                return device != null && !((List<?>) device.get("events")).isEmpty()
                        && ((List<?>) device.get("syncs")).size() == 2
                        && ((Map<?, ?>) device.get("deviceMeta")).containsKey("custom");
            });

            // getCurrentContext reads what the SDK holds locally, which is separate from the
            // server's copy printed after it.
            ContextData now = new ContextSdk(app).getCurrentContext();
            System.out.println("getCurrentContext:");
            System.out.println("  event:    " + now.getEventData());
            System.out.println("  variables: " + now.getVariablesData());
            System.out.println("  device:   " + now.getDeviceMetricsData());
            System.out.println("The server holds: " + server.dump());
        } finally {
            server.stop();
        }
    }
}
