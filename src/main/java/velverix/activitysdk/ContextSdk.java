package velverix.activitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

import velverix.analytics.core.AnalyticsEngine;
import velverix.analytics.core.DeviceInfoCollector;
import velverix.analytics.core.EventTracker;
import velverix.model.DataCategory;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;
import velverix.context.utility.PrefStore;
import velverix.ruleengine.pushmanager.GcmRegistrar;

/**
 * Sdk to be used by External application managers to manage the sdk on application side.
 */
public class ContextSdk {

    /**
     * Application context is not required; every instance method reads package metadata or
     * preferences through this field, so a null here makes those methods fail or return their
     * empty defaults.
     */
    Context context = null;


    public ContextSdk(Context context) {
        this.context = context;
    }

    /**
     * Method to check if the sensing service is currently running
     * @param context
     * @return true if the service is running.
     */
    public static boolean isVelverixSensing(Context context) {
        try {
            // Any failure while checking service state is reported as not sensing rather than
            // thrown to the caller.
            if (Api.isServiceRunning(Api.class.getName(), context)) {
                return true;
            }
        } catch (Exception e) {
            //Ignored
        }

        return false;
    }

    /**
     * Method to open the Google play services page in the market.
     * @param context -the context object.
     */
    public static void openPlayServiceUpdate(Context context) {
        // Cleared before opening the store page so a later play services error can be reported
        // again.
        GcmRegistrar.errorReported = false;
        try{
            // NEW_TASK is needed because the context may not be an Activity; starting an activity
            // from a non-Activity context without it throws.
            if (context != null) context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.gms")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Method to return the current SDK version.
     * @return -the current SDK version string.
     */
    public static String getSdkVersion()
    {
        return "SDK_v1.1.26.9";
    }

    /**
     * Method to set the device Id to be used in the sdk.
     * @param context -The context in which the sdk is initialized.
     * @param deviceIdVal  -the value of the deviceId. A null or empty value is ignored.
     */
    public static void setDeviceId(Context context,String deviceIdVal){

        // Null or empty ids are ignored entirely, leaving the stored id and the in-memory id
        // unchanged.
        if(deviceIdVal!=null&&deviceIdVal.length()>0){

            String existingDeviceID = PrefStore.getString("sdkDeviceId", context);
            boolean isNewDeviceID = true;
            if(existingDeviceID!=null&&existingDeviceID.length()>0){
                // Comparison ignores case, so "ABC" and "abc" count as the same id and trigger no
                // re-registration.
                if(deviceIdVal.equalsIgnoreCase(existingDeviceID)){
                    isNewDeviceID = false; //no need to save as the new device id is same as the stored old device id.
                }
            }

            if(isNewDeviceID){
                // Memory, preferences and install referrer are updated before the init call, so
                // the request built by InitializeTask sends the new id.
                Api.deviceIdVal = deviceIdVal;
                PrefStore.putString("sdkDeviceId", deviceIdVal, context);
                Api.setDefaultInstallRef(context);

                //send api call to the server
                new InitializeTask(false, context).execute();
            }

        }




    }

    /**
     * Method to return the deviceId used by the sdk.
     * @return - the device id string
     */
    public String getDeviceId(){

        String deviceID = "";
        try {
            deviceID = Api.getDeviceId(context);
        } catch (Exception e) {
            //ignored
        }
        return deviceID;

    }

    /**
     * Method to return the android Id used by the sdk.
     * @return - the android id string.
     */
    public String getAndroidId() {
        String androidID = "";
        try {
            androidID = Api.getAndroidId(context);
        } catch (Exception e) {
            //ignored
        }

        return androidID;
    }

    /**
     * Method to return the appKey being used in the sdk.
     * @return the appkey string.
     */
    public String getAppKey(){
        String appKey = "";
        try {
            // Missing metadata makes bundle null and the lookup throws NullPointerException, which
            // is caught, so the result stays "". A present bundle without the key returns null
            // instead.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return appKey;

    }

    /**
     * Method to return the api Key being used in the sdk.
     * @return the apikey string.
     */
    public String getApiKey(){
        String apiKey = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apiKey = bundle.getString("com.velverix.analytics.apikey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return apiKey;
    }

    /**
     * Method to return the application Id used in the sdk.
     * @return app id string.
     */
    public String getAppId(){
        String appId = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return appId;
    }

    /**
     * Method to return the data object containing the current set of user data context info and variable data.
     * @return data instance of type ContextData containing the current context data and custom variable data.
     */
    public ContextData getCurrentContext() {
        ContextData data = new ContextData();

        try {
            /*getData cached location.*/
            ContextDatabase cdb = ContextDatabase.getInstance(context);
            // Every cached location row overwrites the previous fields, so the last row that
            // parses fully wins; a row missing one key leaves fields set from earlier lines of
            // that row.
            List<CacheRecord> listCache = cdb.getRecords(ContextTable.ELocationCachedTbl, 0, "");

            for (CacheRecord cache : listCache) {
                try {
                    JSONObject location = new JSONObject(cache.getData());
                    data.setLocationTime(cache.getTime());
                    data.setLocationType(location.getString("type"));
                    data.setLocationConfidence(location.getString("conf"));
                    data.setLocationProvider(location.getString("provider"));
                } catch (Exception e) {
                    //ignore
                }

            }

            List<CacheRecord> listEventCache = cdb.getRecords(ContextTable.EEventsFrequentTbl, 0, "");
            if(listEventCache!=null&&listEventCache.size()>0){
                try {
                    for (CacheRecord cache : listEventCache) {
                        data.setEventData(cache.getData());
                        break; //only the first record is used
                    }
                }catch(Exception e){
                    //ignore
                }
            }

            SharedPreferences settings = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            // All custom variables are exposed, including internal keys such as _alias, _childId,
            // _ref, _installer and notificationSmallIcon.
            data.setVariablesData(settings.getAll());

            data.setDeviceMetricsData(DeviceInfoCollector.getDeviceMetrics(context));

            List<CacheRecord> listGeoCache = cdb.getRecords(ContextTable.EGeoFrequentTbl, 0, "");
            if(listGeoCache!=null&&listGeoCache.size()>0){
                try {
                    CacheRecord cache = listGeoCache.get(0); //only the first record is used
                    data.setGeoMetricsData(new JSONObject(cache.getData()));
                }catch(Exception e){
                    //ignore
                }
            }



            // Unlike the other tables, a parse failure here is not caught locally and aborts the
            // outer try, but every field set before it is kept in the returned data.
            List<CacheRecord> listProfileCache = cdb.getRecords(ContextTable.EUserProfileTbl, 0, "");
            if(listProfileCache!=null&&listProfileCache.size()>0){
                CacheRecord cache = listProfileCache.get(0); //only the first record is used
                data.setProfileData(new JSONObject(cache.getData()));
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Method to be called when the activity resumes.
     *
     * @param a -instance of the new or resumed activity.
     */
    public static void openSession(Activity a) {
        // Tracking only runs below API 14; on newer versions these calls do nothing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                AnalyticsEngine engine = Api.getInstance().getAnalyticsEngine();
                engine.trackActivity(a.getClass().getName());
            } catch (Exception e) {
                //ignored
            }

        }
    }

    /**
     * Method to be called when the current activity is paused.
     *
     * @param a -The instance of the current activity.
     */
    public static void closeSession(Activity a) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                AnalyticsEngine engine = Api.getInstance().getAnalyticsEngine();
                engine.trackActivity(a.getClass().getName());
            } catch (Exception e) {
                //ignored
            }
        }
    }

    /**
     * Method to set the alias for users.
     * @param alias -the string value of the alias.
     * @param context -the context from where the call is initiated.
     */
    public static void setAlias(String alias,Context context){
        try{
            setCustomVariable("_alias", alias, context);
        }catch(Exception e){
            //ignored
        }
    }

    /**
     * Method to get the alias for users currently stored.
     * @param context -the context from where the method is invoked.
     * @return  the alias value string.
     */
    public static String getAlias(Context context){
        String alias = "";
        try{
            // A stored value of another type makes the cast throw, which is swallowed and leaves
            // "".
            alias = (String)getCustomVariable("_alias", context);
            if(alias==null){
                alias = "";
            }
        }catch(Exception e){
            //ignored
        }

        return alias;
    }

    /**
     * Method to set the childApp Id.
     * @param childId - the string value representing the childId.
     * @param context -the context from where this call is made.
     */
    public static void setChildId(String childId,Context context){
        try{
            setCustomVariable("_childId", childId, context);
        }catch(Exception e){
            //ignored
        }
    }

    /**
     * Method to get the current set childId.
     * @param context - the context in which the function is called.
     * @return the childId property currently set. An empty string is returned in case of absence of a set property.
     */
    public static String getChildId(Context context){
        String childId = "";
        try{
            childId = (String)getCustomVariable("_childId", context);
            if(childId==null){
                childId = "";
            }
        }catch(Exception e){
            //ignored
        }

        return childId;
    }

    /**
     * Method to set the referrer of the user.
     * @param ref -the referrer sting value.
     * @param context -the context in which the method is called.
     */
    public static void setReferrer(String ref,Context context){
        try{
            setCustomVariable("_ref", ref, context);
        }catch(Exception e){
            //ignored
        }

    }

    /**
     * Method to get the set referrer to the user.
     * @param context -the context from where the method is invoked.
     * @return the referrer id if present,else a null value is returned.
     */
    public static String getReferrer(Context context){
        String ref = "";
        try{
            // Unlike getAlias, a missing key returns null here, not "".
            ref = (String)getCustomVariable("_ref", context);
        }catch(Exception e){
            //ignored
        }

        return ref;
    }

    /**
     * Method to set the corresponding iser installer.
     * @param installer - the value of the isntaler.
     * @param context - the context in which the method is called
     */
    public static void setInstaller(String installer,Context context){
        try{
            setCustomVariable("_installer", installer, context);
        }catch(Exception e){
            //ignored
        }

    }

    /**
     * Method to get the current installer if set.else null will be returned.
     * @param context
     * @return the installer value.
     */
    public static String getInstaller(Context context){
        String installer = "";
        try{
            // Returns null when no installer is stored, matching the doc comment.
            installer = (String)getCustomVariable("_installer", context);
        }catch(Exception e){
            //ignored
        }

        return installer;
    }

    /**
     * Method to set custom integer variables
     *
     * @param key
     * @param value
     * @param context
     */
    public static void setCustomVariable(String key, Integer value, Context context) {
        try {
            storeCustomVariable(key, value, context);
        } catch (Exception e) {
            //ignored
        }

    }

    /**
     * Method to set custom float variable.
     * @param key
     * @param value
     * @param context
     */
    public static void setCustomVariable(String key, Float value, Context context) {
        try {
            storeCustomVariable(key, value, context);
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Method to set custom Long variable.
     * @param key
     * @param value
     * @param context
     */
    public static void setCustomVariable(String key, Long value, Context context) {
        try {
            storeCustomVariable(key, value, context);
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Method to set custom String variables.
     * @param key
     * @param value
     * @param context
     */
    public static void setCustomVariable(String key, String value, Context context) {

        try {
            storeCustomVariable(key, value, context);
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Method to set custom boolean values.
     * @param key
     * @param value
     * @param context
     */
    public static void setCustomVariable(String key, Boolean value, Context context) {
        try {
            storeCustomVariable(key, value, context);
        } catch (Exception e) {
            //ignored
        }
    }


    /**
     * Method to store custom variables and metadata to the preference store.
     *
     * @param key
     * @param value
     * @param context
     */
    private static void storeCustomVariable(String key, Object value, Context context) {

        // The same "AnalyticsCustomData" file is read by getCurrentContext and getCustomVariable.
        SharedPreferences settings = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
        Editor edit = settings.edit();

        boolean readyToSave = false;
        boolean newKey = false;
        // A key is always rewritten; when the stored type differs, the old entry is removed first
        // so the put replaces it with the new type.
        if (settings.contains(key)) {
            try {
                Set<? extends Entry<String, ?>> entries = settings.getAll().entrySet();
                for (Entry<String, ?> entry : entries) {
                    if (entry.getKey().equals(key)) {
                        // A null value throws here; the catch leaves readyToSave false, so nothing
                        // is saved for an existing key.
                        boolean typeSame = value.getClass().getName().equals(entry.getValue().getClass().getName());
                        if (typeSame) {
                            readyToSave = true;
                            break;
                        } else {
                            edit.remove(key);
                            readyToSave = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                //ignored
            }

        } else {
            newKey = true;
        }
        //put the custom values depending on the type of values
        if (newKey || readyToSave) {
            try {
                // A null value for a new key throws here, which is caught, so nothing is committed
                // or sent.
                Class<?> type = value.getClass();
                // Types other than these five are not put, but commit still runs and applies any
                // pending remove, so a key changed to an unsupported type is deleted.
                if (type.getName().equals(String.class.getName())) {
                    edit.putString(key, (String) value);
                } else if (type.getName().equals(Integer.class.getName())) {
                    edit.putInt(key, (Integer) value);

                } else if (type.getName().equals(Float.class.getName())) {

                    edit.putFloat(key, (Float) value);

                } else if (type.getName().equals(Long.class.getName())) {
                    edit.putLong(key, (Long) value);

                } else if (type.getName().equals(Boolean.class.getName())) {
                    edit.putBoolean(key, (Boolean) value);
                }

                // commit writes synchronously so the device metadata sent next reads the updated
                // value.
                edit.commit();
                GcmRegistrar.sendDeviceMetaData(context);
            } catch (Exception e) {
                //ignored
            }

        }

        try {

            // Runs even when nothing was saved, so every set call notifies the variables category.
            Api.getInstance().sendGenericData("votingmgr_already_voted", "votingmgr_voting_type", DataCategory.VARIABLES.toString());
        } catch (NullPointerException e) {

        } catch (Exception e) {

        }

    }

    /**
     * Method to get the custom variable already stored.
     * @param key  -the key of the variable.
     * @param context -the current context.
     * @return null if not found else the appropriate variable is returned.
     */
    public static Object getCustomVariable(String key, Context context) {

        try {
            SharedPreferences settings = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            if (settings.contains(key)) {
                Set<? extends Entry<String, ?>> entries = settings.getAll().entrySet();
                for (Entry<String, ?> entry : entries) {
                    if (entry.getKey().equals(key)) {
                        //get the value out of the set.
                        try {
                            String type = entry.getValue().getClass().getName();
                            if (type.equals(String.class.getName())) {
                                return (String) entry.getValue();
                            } else if (type.equals(Integer.class.getName())) {
                                return (Integer) entry.getValue();

                            } else if (type.equals(Float.class.getName())) {
                                return (Float) entry.getValue();

                            } else if (type.equals(Long.class.getName())) {
                                return (Long) entry.getValue();

                            } else if (type.equals(Double.class.getName())) {
                                // Double is returned for completeness, although
                                // storeCustomVariable never writes one.
                                return (Double) entry.getValue();

                            } else if (type.equals(Boolean.class.getName())) {
                                return (Boolean) entry.getValue();
                            }
                        } catch (Exception e) {
                            return null;
                        }

                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Method to be used to remove a variable from the preference list.
     * @param key -the key of the variable.
     * @param context -the current context.
     */
    public static void removeCustomVariable(String key, Context context) {

        try {
            SharedPreferences settings = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            if (settings.contains(key)) {
                Editor editor = settings.edit();
                editor.remove(key);
                // apply writes asynchronously, unlike the commit used when storing.
                editor.apply();
                GcmRegistrar.sendDeviceMetaData(context);
            }
        } catch (Exception e) {
            //ignored
        }

        try {

            Api.getInstance().sendGenericData("votingmgr_already_voted", "votingmgr_voting_type", DataCategory.VARIABLES.toString());
        } catch (NullPointerException e) {

        } catch (Exception e) {

        }

    }

    /**
     * Method to log custom events to the server.
     * @param eventTitle -A appropriate title for the event.
     * @param attributes -a key value pair of attributes.
     */
    public static void tagEvent(String eventTitle, Map attributes) {
        try {
            AnalyticsEngine engine = Api.getInstance().getAnalyticsEngine();
            if (engine != null) {
                engine.tagEvent(eventTitle, attributes);
            } else {
                Context context = ContextApplication.appContext;
                String deviceId = Api.getDeviceId(context);
                if (deviceId != null && deviceId.length() > 0) {
                    AnalyticsEngine.initialize(context);
                    EventTracker tracker = EventTracker.getInstance(context);
                    // Count 1 and sum 1.0 are passed for each event, as in TagEventTask.
                    tracker.trackEvent(eventTitle, attributes, 1, 1.0);
                } else {
                    //no device id yet, so the event is sent from a background task
                    TagEventTask tagEventTask = new TagEventTask();
                    tagEventTask.execute(context, eventTitle, attributes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method used to set the notification small icon for push notification.
     * @param notSmallIcon -the string value of the android resource stored in res/drawable folder.
     * @param context - the context in which the method is invoked.
     */
    public static void setSmallIcon(String notSmallIcon, Context context){
        try{
            // Stored as an ordinary string custom variable, so it also appears in
            // getCurrentContext and triggers the metadata send.
            setCustomVariable("notificationSmallIcon", notSmallIcon, context);
        }catch(Exception e){
            //ignored
        }

    }

}
