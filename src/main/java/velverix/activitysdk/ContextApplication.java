package velverix.activitysdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The Application that a host app names in its manifest: keeps the application context and
 * starts the SDK's sensing service.
 */
public class ContextApplication extends Application {

    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service starts, so code that the service runs can read it.
        appContext = getApplicationContext();
        startService(new Intent(this, Api.class));
    }
}
