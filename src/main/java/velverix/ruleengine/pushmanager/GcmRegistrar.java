/*
 * Coordinates push registration and the metadata uploads for the SDK. A single shared instance
 * holds the most recent Context passed to getInstance. registerGcm checks Google Play services,
 * then starts a GcmRegisterTask when no token is stored for the current app version or when
 * forced. The static helpers start the metadata tasks only for registered devices, and diffJson
 * computes the delta those tasks upload. registerWhenReady schedules a RegisterDelayTask while no
 * device ID exists, and otherwise forces a rule sync.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Iterator;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.utility.PrefStore;
import velverix.ruleengine.tasks.RuleSyncTask;

public class GcmRegistrar {
    /**
     * Overwritten on every getInstance call, so it always holds the latest caller's context.
     */
    Context context = null;
    private static GcmRegistrar instance = null;

    public static boolean errorReported = false;
    public static String senderId = "YOUR_GCM_SENDER_ID";

    public static boolean refreshing = false;
    private GcmRegistrar()
    {

    }
    /**
     * Creates the instance on first use and reuses it afterwards; each call replaces the stored
     * context, which GcmRegisterTask then uses.
     */
    public static GcmRegistrar getInstance(Context con)
    {
        if(instance == null)
        {
            instance = new GcmRegistrar();
        }
        instance.context = con;
        return instance;
    }

    public void setRefreshing(boolean ref)
    {
        refreshing = ref;
    }

    public void registerGcm(boolean isforced) {
        if (checkPlayServices()) {
            String gcmRegId = getStoredRegistrationId(context);
            // getStoredRegistrationId returns "" when no token is stored or the app version
            // changed; either case, or isforced, starts a new registration.
            if (gcmRegId.isEmpty() || isforced) {
                GcmRegisterTask registerTask = new GcmRegisterTask(this);
                registerTask.execute();
            }
        }
    }

    /**
     * Returns the entries of neww that are new or changed relative to old; keys present only in
     * old are ignored, and nested objects recurse. For example, old {"a":1,"b":{"c":"x","d":"y"}}
     * and new {"a":1,"b":{"c":"z","d":"y"},"e":true} yield {"b":{"c":"z"},"e":true}. A null or
     * empty old returns neww itself.
     */
    public static JSONObject diffJson(JSONObject old, JSONObject neww)
    {
        JSONObject deltaJson = new JSONObject();
        try {
            if (old == null || old.length() == 0) {
                //Old object is null. Everything is new
                return neww;
            }
            // Now both are valid object
            Iterator<String> keys = neww.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (old.has(key)) {
                    //If both json has same key; check their values
                    Object newObj = neww.get(key);
                    try {
                        // Value types are matched by exact class, so a value of any class not
                        // listed below never enters the delta.
                        if (String.class == newObj.getClass()) {
                            String newVal = (String) newObj;
                            String oldVal = old.getString(key);
                            if (!newVal.equals(oldVal)) {
                                deltaJson.put(key, neww.get(key));
                            }
                        } else if (Long.class == newObj.getClass()) {
                            Long newVal = (Long) newObj;
                            // getLong coerces numbers and numeric strings, so a stored Integer 5
                            // equals a new Long 5. A non-numeric old value throws JSONException,
                            // and the catch below records the key as changed.
                            long oldVal = old.getLong(key);
                            if (newVal != oldVal) {
                                deltaJson.put(key, neww.get(key));
                            }
                        } else if (Integer.class == newObj.getClass()) {
                            Integer newVal = (Integer) newObj;
                            int oldVal = old.getInt(key);
                            if (newVal != oldVal) {
                                deltaJson.put(key, neww.get(key));
                            }
                        } else if (Float.class == newObj.getClass()) {
                            Float newVal = (Float) newObj;
                            double oldVal = old.getDouble(key);
                            if (newVal != oldVal) {
                                deltaJson.put(key, neww.get(key));
                            }

                        } else if (Double.class == newObj.getClass()) {
                            Double newVal = (Double) newObj;
                            double oldVal = old.getDouble(key);
                            if (newVal != oldVal) {
                                deltaJson.put(key, neww.get(key));
                            }
                        } else if (Boolean.class == newObj.getClass()) {
                            Boolean newVal = (Boolean) newObj;
                            boolean oldVal = old.getBoolean(key);
                            // getBoolean also accepts the strings "true" and "false" in any case.
                            if (newVal != oldVal) {
                                deltaJson.put(key, neww.get(key));
                            }
                        } else if (JSONArray.class == newObj.getClass()) {
                            // Arrays are not diffed; only checks that the old value is an array
                            try {
                                // An array-valued key is never added to the delta, whether or not
                                // its elements changed.
                                old.getJSONArray(key);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (JSONObject.class == newObj.getClass()) {
                            try {
                                JSONObject newJson = (JSONObject) newObj;
                                JSONObject oldJson = old.getJSONObject(key);
                                if ((newJson == null) || (oldJson == null)) {
                                    continue;
                                }
                                // The recursion returns only changed inner keys, so an unchanged
                                // nested object adds nothing to the delta.
                                JSONObject deltaObj = diffJson(oldJson, newJson);
                                if (deltaObj != null && deltaObj.length() > 0) {
                                    deltaJson.put(key, deltaObj);
                                }
                            } catch (Exception ex) {
                                deltaJson.put(key, newObj);   // the old value is no object
                            }
                        }
                    } catch (JSONException typeChanged) {
                        // The old value is of another type, so the key has changed
                        deltaJson.put(key, newObj);
                    }
                } else {
                    //This key is not present in old json; Hence this key is new
                    deltaJson.put(key, neww.get(key));
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return deltaJson;
    }

    /**
     * Only a device already registered through Api gets an upload; the task itself decides whether
     * anything has changed.
     */
    public static void sendAppMetaData(Context context) {
        boolean registered = Api.isDeviceRegistered(context);
        boolean send = false;
        System.out.println("End data 3 : " + send + "," + registered);
        if (registered) {
            send = true;
        }
        if (send) {
            // The context becomes the task's first parameter, which AppMetaDataTask reads as
            // param[0].
            new AppMetaDataTask().execute(context);
        }
    }

    public static void sendDeviceMetaData(Context context) {

        boolean registered = Api.isDeviceRegistered(context);
        boolean send = false;
        if (registered) {
            send = true;
        }
        System.out.println("End data 6 : " + send + "," + registered);
        if (send) {
            new DeviceMetaDataTask().execute(context);
        }
    }

    public void registerWhenReady() {
        String devId = Api.getDeviceId(context);
        if(devId == null || devId.length() <= 0)
        {
            //Device id not available. User was not registered. Async task maynot be completed.
            Timer timer = new Timer();
            // 2000 ms; the timer is handed to RegisterDelayTask along with this registrar.
            timer.schedule(new RegisterDelayTask(this, timer), 2000);
        }
        else
        {
            forceRuleSync();
        }
    }

    /**
     * Uses the same extras as PushMessageHandler, but with empty rule fields and "Forced" set to
     * "true"; any exception from building or starting the task is swallowed.
     */
    final void forceRuleSync()
    {
        try {
            Intent intent = new Intent();
            intent.putExtra("RuleId", "");
            intent.putExtra("RuleAction", "");
            intent.putExtra("Forced", "true");
            RuleSyncTask syncTask = new RuleSyncTask(intent, context);
            syncTask.execute();
        }
        catch(Exception e)
        {
        }
    }
    public void onRegistered()
    {
    }


    /**
     * Returns true only when Play services report SUCCESS. Four user-resolvable codes are mapped
     * to an error name and broadcast as "com.velverix.ErrorEvent" with EventType "PlayService".
     * Once errorReported is set, later broadcasts are suppressed.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                boolean reportErr = false;
                String errStr = "";
                if (resultCode == ConnectionResult.SERVICE_MISSING) {
                    reportErr = true;
                    errStr = "InstallRequired";
                } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    reportErr = true;
                    errStr = "UpdateRequired";
                } else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
                    reportErr = true;
                    errStr = "EnableRequired";
                } else if (resultCode == ConnectionResult.SERVICE_INVALID) {
                    reportErr = true;
                    errStr = "ReInstallRequired";
                }

                if (reportErr) {
                    if(errorReported)
                        return false;

                    errorReported = true;
                    Intent event = new Intent();
                    event.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    event.setAction("com.velverix.ErrorEvent");
                    event.putExtra("EventType", "PlayService");
                    event.putExtra("EventVal", errStr);
                    context.sendBroadcast(event);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    static int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private String getStoredRegistrationId(Context context) {
        // Reads preferences through this.context but compares against the argument's version code;
        // registerGcm passes the registrar's own context, so both match.
        String gcmid = PrefStore.getString("lastGCMRegisterId", this.context);
        if(gcmid.isEmpty()) {
            return "";
        }
        int lastGcmApp = PrefStore.getInt("lastGCMAppVersion", this.context);
        // A token saved under a different app version counts as absent, which forces a new
        // registration.
        if(lastGcmApp != GcmRegistrar.getVersionCode(context))
            return "";

        return gcmid;
    }

}
