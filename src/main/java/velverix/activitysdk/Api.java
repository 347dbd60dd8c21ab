package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.analytics.core.AnalyticsEngine;
import velverix.context.utility.AdUtils;
import velverix.context.utility.PrefStore;
import velverix.http.HttpRequest;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/**
 * The SDK's sensing service. While it runs, getInstance returns it, else an Api without an
 * engine; it sets up the analytics engine and registers the device with the server.
 */
public class Api extends Service {

    /**
     * When non-empty, getDeviceId returns this ahead of the stored id.
     */
    public static String deviceIdVal = null;
    /**
     * Set by onCreate and cleared by onDestroy; between those, getInstance returns the running
     * service.
     */
    private static Api instance = null;
    AnalyticsEngine analyticsEngine = null;

    public static Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is published before the engine is set up and before initialization starts, so
        // getInstance already returns this service during both.
        instance = this;
        analyticsEngine = AnalyticsEngine.initialize(this);
        new InitializeTask(this, this).execute();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a later getInstance no longer returns the destroyed service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind, so the service is only ever started.
        return null;
    }

    public AnalyticsEngine getAnalyticsEngine() {
        return analyticsEngine;
    }

    /**
     * The id set in this process, else the stored one, else "".
     */
    public static String getDeviceId(Context context) {
        // An empty in-process id falls through to the stored one, which is "" when absent.
        if (deviceIdVal != null && deviceIdVal.length() > 0) {
            return deviceIdVal;
        }
        return PrefStore.getString("sdkDeviceId", context);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isDeviceRegistered(Context context) {
        // This is false until the flag has been stored, because PrefStore gives false for an
        // absent key.
        return PrefStore.getBoolean("deviceFirstRegister", context);
    }

    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and each is matched on its full class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the package that installed the app as the installer variable, unless one is stored.
     */
    public static void setDefaultInstallRef(Context context) {
        String installer = ContextSdk.getInstaller(context);
        // A stored non-empty installer is kept as it is; the package manager is asked only when
        // none is stored.
        if (installer == null || installer.length() == 0) {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // The package manager gives null when no installer is recorded, and nothing is stored
            // then.
            if (installer != null) {
                ContextSdk.setInstaller(installer, context);
            }
        }
    }

    /**
     * Called once initialization has run: registers for push and syncs the rules.
     */
    void notifyInitialized() {
        GcmRegistrar registrar = GcmRegistrar.getInstance(this);
        // false asks for a normal, unforced registration; RegisterRetryTask later passes true.
        registrar.registerGcm(false);
        registrar.registerWhenReady();
    }

    /**
     * Sends, in the background, the current values of two custom variables under the category.
     */
    public void sendGenericData(final String key1, final String key2, final String category) {
        // The application context outlives the service, so the background work can keep using it.
        final Context context = getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    // The values are read when the task runs, not when it is queued.
                    data.put(key1, ContextSdk.getCustomVariable(key1, context));
                    data.put(key2, ContextSdk.getCustomVariable(key2, context));
                } catch (JSONException e) {
                    //ignored
                }
                // The reply is not used, and a failed send is not retried.
                callServer(context, "i/V1/genericData", idParams(context)
                        + "&category=" + category + "&data=" + AdUtils.urlEncode(data.toString()));
            }
        });
    }

    /**
     * The query parameters that identify the app and the device to the server.
     */
    public static String idParams(Context context) {
        ContextSdk sdk = new ContextSdk(context);
        // This is built anew on each call, so it reflects the ids stored at that moment. The
        // values are added as given.
        return "app_key=" + sdk.getAppKey() + "&app_id=" + sdk.getAppId() + "&api_key=" + sdk.getApiKey()
                + "&device_id=" + getDeviceId(context) + "&android_id=" + getAndroidId(context)
                + "&childAppId=" + ContextSdk.getChildId(context);
    }

    /**
     * Sends a GET to the server path with the query; gives the reply when its result is Success,
     * else null.
     */
    public static JSONObject callServer(Context context, String path, String query) {
        HttpRequest request = new HttpRequest(context);
        String response = request.fetchText("https://a.analytics.example/" + path + "?" + query, true);
        // Only a 200 status with a body longer than two characters is parsed, so "{}" or an empty
        // body gives null.
        if (request.getResponseCode() == 200 && response != null && response.length() > 2) {
            try {
                JSONObject reply = new JSONObject(response);
                // The match ignores case, and a missing result reads as "" and so gives null.
                if ("Success".equalsIgnoreCase(reply.optString("result"))) {
                    return reply;
                }
            } catch (JSONException e) {
                //ignored
            }
        }
        // Any other status, body, parse failure or result gives null, which callers treat as a
        // failed call.
        return null;
    }
}
