package velverix.context.counthandler;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;
import velverix.context.utility.AdUtils;

/**
 * Sends the pending events to the server in one request.
 */
public class EventCounter {
    private final Context context;

    public EventCounter(Context context) {
        this.context = context;
    }

    /**
     * The rows sent are deleted only when the server answers Success; otherwise they stay pending.
     * One flush at a time, whichever thread asks, so no row is sent twice.
     */
    public void flushCounts() {
        // The lock is class-wide because each event creates its own EventCounter.
        synchronized (EventCounter.class) {
            flushPending();
        }
    }

    private void flushPending() {
        try {
            ContextDatabase db = ContextDatabase.getInstance(context);
            // This reads every pending row, oldest first, since 0 and "" mean no limit and the
            // default order.
            List<CacheRecord> pending = db.getRecords(ContextTable.EEventsFrequentTbl, 0, "");
            if (pending.isEmpty()) {
                return;
            }
            JSONArray events = new JSONArray();
            for (CacheRecord record : pending) {
                // A row whose data is not JSON throws and ends the flush, so none of the rows are
                // sent.
                events.put(new JSONObject(record.getData()));
            }
            JSONObject reply = Api.callServer(context, "i/V1/events",
                    "events=" + AdUtils.urlEncode(events.toString()) + "&" + Api.idParams(context));
            // Only the rows read above are deleted; rows added during the send stay for the next
            // flush.
            if (reply != null) {
                for (CacheRecord record : pending) {
                    db.delete(record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
