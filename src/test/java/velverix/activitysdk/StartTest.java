package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
import velverix.model.ApiCallId;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    @Test
    public void apiRegistersDeviceThenSendsMetadataAndSyncsRules() throws Exception {
        // The id is set before the service is created, so its first initialize call carries this
        // id.
        Api.deviceIdVal = "start-device";
        Intent started = shadowOf(app).getNextStartedService();  // by ContextApplication.onCreate
        assertEquals(Api.class.getName(), started.getComponent().getClassName());
        Api api = Robolectric.buildService(Api.class, started).create().get();
        assertEquals(api, Api.getInstance());

        // Registration, a rule sync, device metadata with "_os" and app metadata with "pkg" must
        // all arrive.
        await(() -> device("start-device") != null && !list("start-device", "syncs").isEmpty()
                && ((Map<?, ?>) device("start-device").get("deviceMeta")).containsKey("_os")
                && ((Map<?, ?>) device("start-device").get("appMeta")).containsKey("pkg"));
        assertTrue(Api.isDeviceRegistered(app));
        // The first sync after start is forced.
        assertEquals("true", list("start-device", "syncs").get(0).get("forced"));
    }

    @Test
    public void withoutDeviceIdNothingIsCachedUntilTheRetryRegistersTheDevice() throws Exception {
        // There is no device id yet. Nothing is sent and nothing is cached.
        Robolectric.buildService(Api.class).create();
        drainSerialTasks();  // InitializeTask has finished, with no device id yet
        ContextDatabase db = ContextDatabase.getInstance(app);
        assertTrue(db.getRecords(ContextTable.ECachedApiCallsTbl, 0, "").isEmpty());

        // Once the id appears, the retry registers the device. No initialize call is ever cached,
        // because nothing failed.
        Api.deviceIdVal = "late-device";
        await(() -> device("late-device") != null && PrefStore.getBoolean("deviceFirstRegister", app)
                && ((Map<?, ?>) device("late-device").get("appMeta")).containsKey("pkg"));
        assertTrue(db.getRecords(ContextTable.ECachedApiCallsTbl, 0, "").isEmpty());
    }

    @Test
    public void initializeIsCachedWhenTheServerCannotBeReached() throws Exception {
        // With the server down, the initialize call is cached. The finally block restarts the
        // server, because later tests in the class share it.
        server.stop();
        try {
            Api.deviceIdVal = "offline-device";
            Robolectric.buildService(Api.class).create();
            ContextDatabase db = ContextDatabase.getInstance(app);
            await(() -> !db.getRecords(ContextTable.ECachedApiCallsTbl, 0, "").isEmpty());
            CacheRecord cached = db.getRecords(ContextTable.ECachedApiCallsTbl, 0, "").get(0);
            assertEquals(ApiCallId.FRST_INITIALIZE_API.getCode(), cached.getApiCallId());
            // The cached row holds the whole query, with the device id between '&' separators.
            assertTrue(cached.getData().contains("&device_id=offline-device&"));
            assertFalse(Api.isDeviceRegistered(app));
        } finally {
            server.start();
        }
    }
}
