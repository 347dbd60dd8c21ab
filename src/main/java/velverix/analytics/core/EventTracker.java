package velverix.analytics.core;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import org.json.JSONObject;

import velverix.context.counthandler.EventCounter;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;

/**
 * Keeps each event as a pending row and has EventCounter send the pending rows.
 */
public class EventTracker {
    private static EventTracker instance = null;
    Context context = null;

    private EventTracker() {
    }

    /**
     * Each call replaces the shared context with the caller's, as GcmRegistrar does.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }
        instance.context = context;
        return instance;
    }

    public void trackEvent(String key, Map segmentation, int count, double sum) {
        try {
            JSONObject event = new JSONObject();
            event.put("key", key);
            event.put("count", count);
            event.put("sum", sum);
            // Without segmentation the key is left out rather than set to null.
            if (segmentation != null) {
                event.put("segmentation", new JSONObject(segmentation));
            }
            CacheRecord record = new CacheRecord();
            // The timestamp is stored in seconds, not milliseconds.
            record.setTimestamp(System.currentTimeMillis() / 1000);
            record.setTableName(ContextTable.EEventsFrequentTbl.toString());
            record.setData(event.toString());
            ContextDatabase.getInstance(context).insert(record);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The context is captured now, because a later getInstance call may replace the shared one
        // before the task runs.
        final Context sendContext = context;
        // Sent off the caller's thread; EventCounter lets one flush run at a time.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                new EventCounter(sendContext).flushCounts();
            }
        });
    }
}
