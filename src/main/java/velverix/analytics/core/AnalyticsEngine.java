package velverix.analytics.core;

import android.content.Context;

import java.util.Map;

/**
 * The shared engine that Api hands out; it records events and activities through EventTracker.
 */
public class AnalyticsEngine {
    private static AnalyticsEngine engine = null;
    private final Context context;

    private AnalyticsEngine(Context context) {
        this.context = context;
    }

    /**
     * Sets up the shared engine for the application and returns it.
     */
    public static synchronized AnalyticsEngine initialize(Context context) {
        Context appContext = context.getApplicationContext();
        // The engine is rebuilt when the application context changes, so it never holds a stale
        // one.
        if (engine == null || engine.context != appContext) {
            engine = new AnalyticsEngine(appContext);
        }
        return engine;
    }

    public void tagEvent(String title, Map attributes) {
        // Each call records a count of 1 and a sum of 1.0. Activities are events with no
        // attributes.
        EventTracker.getInstance(context).trackEvent(title, attributes, 1, 1.0);
    }

    public void trackActivity(String name) {
        EventTracker.getInstance(context).trackEvent(name, null, 1, 1.0);
    }
}
