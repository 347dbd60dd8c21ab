/*
 * Records one custom event on a background thread. ContextSdk.tagEvent starts it when the
 * analytics engine is missing and no device id exists yet.
 */
package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import velverix.analytics.core.AnalyticsEngine;
import velverix.analytics.core.EventTracker;

final class TagEventTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        return this.sendEvent(params);
    }


    /**
     * Expects the array in the order (Context, title, attribute map), exactly as tagEvent passes
     * it. The engine is initialized before the tracker instance is fetched.
     */
    protected Void sendEvent(Object[] params) {
        Context context = (Context) params[0];
        String eventTitle = (String) params[1];
        Map attributes = (Map) params[2];
        AnalyticsEngine.initialize(context);
        EventTracker tracker = EventTracker.getInstance(context);
        tracker.trackEvent(eventTitle, attributes, 1, 1.0);

        return null;
    }

}
