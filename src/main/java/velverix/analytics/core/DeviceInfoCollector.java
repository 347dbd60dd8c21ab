/*
 * Builds one JSON snapshot of the device (OS, model, screen size, locale, app version, push token
 * and the AnalyticsCustomData preferences) and returns it as an object or as text; the two helpers
 * at the end fix the two output forms.
 */
package velverix.analytics.core;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import velverix.context.utility.AdUtils;
import velverix.context.utility.PrefStore;

/**
 * Takes the device snapshot that goes to the server with initialization and as device metadata.
 */
public class DeviceInfoCollector {

    /**
     * The snapshot as a JSONObject, or as its text when asText, URL-encoded when encoded.
     */
    public static Object collect(Context context, boolean asText, boolean encoded) {
        // Each put sits in one of two try blocks, so a failure stops only the rest of its block:
        // if getPackageInfo throws, the keys before it remain and the push token and custom block
        // are still added.
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("_os", "Android");
            metrics.put("_os_version", Build.VERSION.RELEASE);
            metrics.put("_device", Build.MODEL);
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            metrics.put("_resolution", display.widthPixels + "x" + display.heightPixels);
            metrics.put("_locale", Locale.getDefault().toString());
            metrics.put("_app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            //ignored
        }
        try {
            metrics.put("_push_token", PrefStore.getString("lastGCMRegisterId", context));
            JSONObject custom = new JSONObject();
            // Every entry of that preferences file is copied as is into the custom object, keyed
            // by its preference name.
            for (Map.Entry<String, ?> entry : context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE).getAll().entrySet()) {
                custom.put(entry.getKey(), entry.getValue());
            }
            metrics.put("custom", custom);
        } catch (Exception e) {
            //ignored
        }
        if (!asText) {
            return metrics;
        }
        // For example, with asText and encoded both true, {"_os":"Android"} becomes
        // %7B%22_os%22%3A%22Android%22%7D.
        return encoded ? AdUtils.urlEncode(metrics.toString()) : metrics.toString();
    }

    public static JSONObject getDeviceMetrics(Context context) {
        return (JSONObject) collect(context, false, false);
    }

    public static String getMetricsString(Context context) {
        return (String) collect(context, true, true);
    }
}
