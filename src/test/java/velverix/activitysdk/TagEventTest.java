/*
 * Follows tagEvent to the server on two paths. With the Api service running, the event is sent
 * right away. Without it, the event waits as a row in the frequent-events table until a device id
 * exists and a later event carries both. pending counts those rows, and each test ends by waiting
 * for the count to reach zero.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.ServerTestBase;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;

@RunWith(RobolectricTestRunner.class)
public class TagEventTest extends ServerTestBase {

    @Test
    public void eventThroughTheEngineReachesTheServer() throws Exception {
        registerDevice("dev-events");
        Robolectric.buildService(Api.class).create();

        ContextSdk.tagEvent("purchase", Collections.singletonMap("item", "book"));

        await(() -> !list("dev-events", "events").isEmpty());
        Map<String, Object> event = list("dev-events", "events").get(0);
        assertEquals("purchase", event.get("key"));
        // A single tagEvent is reported with count 1, stored on the server as a Long, so the
        // expected value must be 1L to be equal.
        assertEquals(1L, event.get("count"));
        assertEquals("book", ((Map<?, ?>) event.get("segmentation")).get("item"));
        await(() -> pending() == 0);
    }

    @Test
    public void withoutServiceEventWaitsForDeviceIdThenIsSentWithTheNext() throws Exception {
        ContextSdk.tagEvent("before-id", null);  // no device id: TagEventTask keeps it pending
        await(() -> pending() == 1);

        registerDevice("dev-late-events");
        ContextSdk.tagEvent("after-id", null);   // device id: EventTracker sends both
        await(() -> list("dev-late-events", "events").size() == 2);
        List<Map<String, Object>> events = list("dev-late-events", "events");
        // Order is kept: the event held before the id is sent ahead of the new one.
        assertEquals("before-id", events.get(0).get("key"));
        assertEquals("after-id", events.get(1).get("key"));
        await(() -> pending() == 0);
    }

    private int pending() {
        return ContextDatabase.getInstance(app).getRecords(ContextTable.EEventsFrequentTbl, 0, "").size();
    }
}
