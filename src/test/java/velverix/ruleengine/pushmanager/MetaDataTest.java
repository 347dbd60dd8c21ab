/*
 * Covers how GcmRegistrar sends app and device metadata to the server, and the diffJson comparison
 * behind partial updates. Each send is checked both on the server record and on the snapshot saved
 * in preferences. lastAppMetaDataSaved and lastDeviceMetaDataSaved stay empty while the device is
 * unregistered or refused, and fill once the server accepts. A later app-metadata send carries
 * only the keys whose values differ from the saved snapshot.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.ServerTestBase;
import velverix.activitysdk.Api;
import velverix.context.utility.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class MetaDataTest extends ServerTestBase {

    @Test
    public void appMetaDataIsSentWholeThenOnlyWhatChanged() throws Exception {
        GcmRegistrar.sendAppMetaData(app);  // not registered: nothing is sent or saved
        drainSerialTasks();
        assertEquals("", PrefStore.getString("lastAppMetaDataSaved", app));

        registerDevice("dev-app-meta");
        GcmRegistrar.sendAppMetaData(app);
        await(() -> !PrefStore.getString("lastAppMetaDataSaved", app).isEmpty());
        Map<String, Object> appMeta = (Map<String, Object>) device("dev-app-meta").get("appMeta");
        assertEquals(app.getPackageName(), appMeta.get("pkg"));
        assertTrue(appMeta.containsKey("_tz"));

        JSONObject saved = new JSONObject(PrefStore.getString("lastAppMetaDataSaved", app));
        // appMeta is the server's own map, cleared while holding the server's monitor. The next
        // send fills that same object, which is why the later asserts can read it directly.
        synchronized (server) {
            appMeta.clear();
        }
        // Altering only _tz in the saved snapshot makes it the single value that differs from the
        // current metadata. The next send should therefore carry _tz and leave pkg out.
        PrefStore.putString("lastAppMetaDataSaved", saved.put("_tz", 123456).toString(), app);
        GcmRegistrar.sendAppMetaData(app);
        await(() -> !((Map<?, ?>) device("dev-app-meta").get("appMeta")).isEmpty());
        assertFalse(appMeta.containsKey("pkg"));
        assertTrue(appMeta.containsKey("_tz"));
    }

    @Test
    public void deviceMetaDataSendsTheSnapshotAndIsSavedOnlyOnSuccess() throws Exception {
        Api.deviceIdVal = "dev-unknown-to-server";
        // With deviceFirstRegister set and an id the server never registered, the send fails and
        // no snapshot is saved.
        PrefStore.putBoolean("deviceFirstRegister", true, app);
        GcmRegistrar.sendDeviceMetaData(app);  // the server refuses an unknown device
        drainSerialTasks();
        assertEquals("", PrefStore.getString("lastDeviceMetaDataSaved", app));

        registerDevice("dev-device-meta");
        // The stored registration token is reported to the server as _push_token.
        PrefStore.putString("lastGCMRegisterId", "token-1", app);
        GcmRegistrar.sendDeviceMetaData(app);
        await(() -> !PrefStore.getString("lastDeviceMetaDataSaved", app).isEmpty());
        Map<?, ?> deviceMeta = (Map<?, ?>) device("dev-device-meta").get("deviceMeta");
        assertEquals("Android", deviceMeta.get("_os"));
        assertEquals("token-1", deviceMeta.get("_push_token"));
    }

    @Test
    public void diffJsonReportsNewAndChangedValuesByTypeAndNesting() throws Exception {
        JSONObject neww = new JSONObject("{\"s\":\"a\",\"i\":1,\"l\":10000000000,\"d\":1.5,\"b\":true,"
                + "\"arr\":[1],\"obj\":{\"x\":1,\"y\":2},\"added\":\"n\"}");
        // An empty or null old object makes diffJson return the new object itself, not a copy,
        // which assertSame checks.
        assertSame(neww, GcmRegistrar.diffJson(new JSONObject(), neww));
        assertSame(neww, GcmRegistrar.diffJson(null, neww));

        JSONObject same = new JSONObject("{\"s\":\"a\",\"i\":1,\"l\":10000000000,\"d\":1.5,\"b\":true,"
                + "\"arr\":[2],\"obj\":{\"x\":1,\"y\":2},\"gone\":1}");
        // Against equal values the diff holds only added, the key absent from the old object. arr
        // is left out even though its element differs, and gone, which exists only in the old
        // object, is not reported.
        assertEquals("{\"added\":\"n\"}", GcmRegistrar.diffJson(same, neww).toString());

        JSONObject changed = new JSONObject("{\"s\":\"b\",\"i\":2,\"l\":10000000001,\"d\":2.5,\"b\":false,"
                + "\"arr\":[1],\"obj\":{\"x\":1,\"y\":3},\"added\":\"n\"}");
        // Each changed scalar comes back with its new value, and obj is diffed one level down to
        // its changed key y. arr and added match and drop out, leaving six keys: s, i, l, d, b and
        // obj.
        JSONObject diff = GcmRegistrar.diffJson(changed, neww);
        assertEquals("a", diff.getString("s"));
        assertEquals(1, diff.getInt("i"));
        assertEquals(10000000000L, diff.getLong("l"));
        assertEquals(1.5, diff.getDouble("d"), 0);
        assertTrue(diff.getBoolean("b"));
        assertEquals("{\"y\":2}", diff.getJSONObject("obj").toString());
        assertFalse(diff.has("arr"));
        assertFalse(diff.has("added"));
        assertEquals(6, diff.length());
    }
}
