/*
 * Checks the public ContextSdk calls: device id storage and registration, typed custom variables
 * and the named profile fields, the current-context snapshot built from cached database rows,
 * session calls, the sensing check and the store-page shortcut. Each test starts from the process
 * state that ServerTestBase resets. Tests that involve the server wait on it through await rather
 * than asserting at once.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.ServerTestBase;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;
import velverix.context.utility.PrefStore;
import velverix.ruleengine.pushmanager.GcmRegistrar;

@RunWith(RobolectricTestRunner.class)
public class ContextSdkTest extends ServerTestBase {

    @Test
    public void setDeviceIdStoresAndRegistersOnlyANewId() throws Exception {
        registerDevice("dev-a");
        assertEquals("dev-a", PrefStore.getString("sdkDeviceId", app));

        // None of these replaces the stored id. A change of letter case only, null and the empty
        // string all leave both the stored preference and Api.deviceIdVal at the first id.
        ContextSdk.setDeviceId(app, "DEV-A");
        ContextSdk.setDeviceId(app, null);
        ContextSdk.setDeviceId(app, "");
        assertEquals("dev-a", PrefStore.getString("sdkDeviceId", app));
        assertEquals("dev-a", Api.deviceIdVal);
    }

    @Test
    public void customVariablesKeepTheirTypeAndAChangeIsSentToTheServer() throws Exception {
        registerDevice("dev-vars");
        // With the service running, the variable changes below are expected to reach the server's
        // deviceMeta and its generic list.
        Robolectric.buildService(Api.class).create();

        // Setting a key again replaces both its value and its type: level returns the Integer 3
        // first, then the String gold.
        ContextSdk.setCustomVariable("level", 3, app);
        assertEquals(3, ContextSdk.getCustomVariable("level", app));
        ContextSdk.setCustomVariable("level", "gold", app);
        assertEquals("gold", ContextSdk.getCustomVariable("level", app));
        ContextSdk.setCustomVariable("ratio", 1.5f, app);
        ContextSdk.setCustomVariable("visits", 12L, app);
        ContextSdk.setCustomVariable("vip", true, app);
        // Each getter returns the boxed type that was set, so 1.5f compares equal only as a Float
        // and 12L only as a Long; a Double or an Integer would fail assertEquals.
        assertEquals(1.5f, ContextSdk.getCustomVariable("ratio", app));
        assertEquals(12L, ContextSdk.getCustomVariable("visits", app));
        assertEquals(true, ContextSdk.getCustomVariable("vip", app));
        ContextSdk.removeCustomVariable("vip", app);
        assertNull(ContextSdk.getCustomVariable("vip", app));

        // These setters are read back through their own getters. setSmallIcon is visible only as
        // the custom variable notificationSmallIcon.
        ContextSdk.setAlias("ann", app);
        ContextSdk.setChildId("child-1", app);
        ContextSdk.setReferrer("ref-1", app);
        ContextSdk.setInstaller("store-1", app);
        ContextSdk.setSmallIcon("ic_push", app);
        assertEquals("ann", ContextSdk.getAlias(app));
        assertEquals("child-1", ContextSdk.getChildId(app));
        assertEquals("ref-1", ContextSdk.getReferrer(app));
        assertEquals("store-1", ContextSdk.getInstaller(app));
        assertEquals("ic_push", ContextSdk.getCustomVariable("notificationSmallIcon", app));

        // On the server the alias appears among the custom variables under the key _alias, next to
        // the last value of level.
        await(() -> {
            Map<?, ?> custom = (Map<?, ?>) ((Map<?, ?>) device("dev-vars").get("deviceMeta")).get("custom");
            return custom != null && "gold".equals(custom.get("level")) && "ann".equals(custom.get("_alias"));
        });
        // A variable change also produces a generic record whose category is variables.
        await(() -> !list("dev-vars", "generic").isEmpty());
        assertEquals("variables", list("dev-vars", "generic").get(0).get("category"));
    }

    @Test
    public void currentContextGathersCachedRowsVariablesAndMetrics() {
        ContextDatabase db = ContextDatabase.getInstance(app);
        // Of the two location rows, the one with time 20, inserted second, supplies every location
        // field asserted below.
        insert(db, ContextTable.ELocationCachedTbl, 10, "{\"type\":\"walk\",\"conf\":\"60\",\"provider\":\"gps\"}");
        insert(db, ContextTable.ELocationCachedTbl, 20, "{\"type\":\"drive\",\"conf\":\"90\",\"provider\":\"net\"}");
        // For events the first row is used: getEventData returns the row with time 30, as the
        // assert on first shows.
        insert(db, ContextTable.EEventsFrequentTbl, 30, "{\"key\":\"first\"}");
        insert(db, ContextTable.EEventsFrequentTbl, 40, "{\"key\":\"second\"}");
        insert(db, ContextTable.EGeoFrequentTbl, 50, "{\"city\":\"Oslo\"}");
        insert(db, ContextTable.EUserProfileTbl, 60, "{\"age\":30}");
        ContextSdk.setCustomVariable("color", "blue", app);

        // No server or service is involved here: the snapshot comes from the database rows, the
        // stored variables and the device metrics.
        ContextData data = new ContextSdk(app).getCurrentContext();
        assertEquals(20, data.getLocationTime());
        assertEquals("drive", data.getLocationType());
        assertEquals("90", data.getLocationConfidence());
        assertEquals("net", data.getLocationProvider());
        assertEquals("{\"key\":\"first\"}", data.getEventData());
        assertEquals("blue", data.getVariablesData().get("color"));
        assertEquals("Android", data.getDeviceMetricsData().optString("_os"));
        assertEquals("Oslo", data.getGeoMetricsData().optString("city"));
        assertEquals(30, data.getProfileData().optInt("age"));
    }

    /**
     * Builds a row the way the SDK's cache stores it: the table is named by the enum's string
     * form, and the payload is the raw JSON text.
     */
    private static void insert(ContextDatabase db, ContextTable table, long time, String json) {
        CacheRecord record = new CacheRecord();
        record.setTimestamp(time);
        record.setTableName(table.toString());
        record.setData(json);
        db.insert(record);
    }

    @Test
    public void sessionsTrackNothingFromApi14On() {
        Api.deviceIdVal = "dev-sessions";  // without one, Api's retry would run in a later test
        Robolectric.buildService(Api.class).create();
        // get() returns the activity without running its lifecycle. openSession and closeSession
        // are then expected to write no event row.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ContextSdk.openSession(activity);
        ContextSdk.closeSession(activity);
        assertTrue(ContextDatabase.getInstance(app).getRecords(ContextTable.EEventsFrequentTbl, 0, "").isEmpty());
    }

    @Test
    public void sensingWhileApiRunsAsAService() {
        assertFalse(ContextSdk.isVelverixSensing(app));
        // isVelverixSensing is false while no services run. It becomes true once the
        // ActivityManager shadow lists a service whose component is Api.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Api.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(ContextSdk.isVelverixSensing(app));
    }

    @Test
    public void playServiceUpdateOpensStorePageAndClearsReportedError() {
        // The flag is set first so the test shows that openPlayServiceUpdate clears it, as well as
        // starting a view intent for the store page.
        GcmRegistrar.errorReported = true;
        ContextSdk.openPlayServiceUpdate(app);
        assertFalse(GcmRegistrar.errorReported);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.google.android.gms", started.getDataString());
    }
}
