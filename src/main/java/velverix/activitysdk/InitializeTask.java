/*
 * Registers the device with the analytics server on a background thread, then finishes on the main
 * thread. doInBackground sends the request only when a device id exists; otherwise it schedules
 * InitRetryTask. sendInitRequest fills the shared params builder and sets registered on a
 * "Success" reply. onInitFinished reads both fields: it caches a failed request for later replay
 * and, when asked, notifies the Api and sends metadata.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Timer;

import org.json.JSONObject;

import velverix.analytics.core.DeviceInfoCollector;
import velverix.http.HttpRequest;
import velverix.model.ApiCallId;
import velverix.model.RequestType;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;
import velverix.context.utility.PrefStore;
import velverix.ruleengine.pushmanager.GcmRegistrar;

class InitializeTask extends AsyncTask<Void, Void, Void> {

    /**
     * Filled only by sendInitRequest, so an empty builder tells onInitFinished that no request has
     * gone out yet.
     */
    StringBuilder params = new StringBuilder();  // contains all paramters of initialization

    private boolean registered = false;   // tells about initialization status

    /**
     * The (boolean, Context) constructor leaves api null; only the (Context, Api) constructor both
     * sets api and turns notification on.
     */
    private boolean notifyListener = true;   // tells whether to notify listener or not about the initialization status {registered successfully or not}.
    private Context context = null;   // context of app
    private Api api = null;

    public InitializeTask(boolean notifyListener,Context context){

        this.notifyListener = notifyListener;
        this.context = context;
    }

    public InitializeTask(Context context, Api api) {
        this.notifyListener = true;
        this.context = context;
        this.api = api;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The device id is required because it goes into the request as device_id.
        String deviceId = Api.getDeviceId(context);
        if(deviceId != null && deviceId.length() > 0) {
            sendInitRequest();  // send request for initialization
        } else {
            Timer timer = new Timer();  // wait for some time if deviceid is null
            // Without a device id no request is sent now; InitRetryTask sends it after 1000 ms and
            // then finishes the initialization.
            timer.schedule(new InitRetryTask(this, timer), 1000);
        }
        return null;
    }


    private void sendInitRequest() {   //  function to send initialization request

        String appKey = "";

        String apiKey = "";

        String appId = "";
        try{

            // The keys are read from the manifest meta-data. If meta-data is missing, the caught
            // NullPointerException leaves the remaining keys as empty strings. A key that is
            // absent from the Bundle comes back null and is appended as "null".
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Stays -1 when the package lookup fails, so the server receives inittime=-1.
        long packageFirstInstallTime = -1;
        try{
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            if(packInfo!=null){
                packageFirstInstallTime = packInfo.firstInstallTime;
            }
        }catch(Exception e){
            //ignore
        }

        // The values are joined as raw key=value pairs with "&" and appended straight after the
        // "?" of the URL, for example "app_key=k&app_id=a&api_key=p&...".
        params.append("app_key=" + appKey);
        params.append("&app_id=" + appId);
        params.append("&api_key=" + apiKey);
        params.append("&device_id=" + Api.getDeviceId(context));
        params.append("&android_id=" + Api.getAndroidId(context));
        // Seconds rather than milliseconds, the same unit cacheApiCall uses for its record
        // timestamp.
        params.append("&timestamp=" + System.currentTimeMillis() / 1000);
        params.append("&sdk_version=" + ContextSdk.getSdkVersion());
        params.append("&inittime=" + packageFirstInstallTime);
        params.append("&metrics=" + DeviceInfoCollector.getMetricsString(context));
        params.append("&childAppId=" + ContextSdk.getChildId(context));

        String url = "https://a.analytics.example/i/V1/initialize?";

        HttpRequest req = new HttpRequest(context);
        String response = req.fetchText(url + params, true);
        System.out.println("End data 0 : "+response+" , "+req.getResponseCode());
        // Registration needs HTTP 200, a body longer than two characters (so "{}" is rejected) and
        // a "result" of "Success" in any letter case. Any other reply leaves registered false, so
        // the parameters are cached.
        if (req.getResponseCode() == 200 && response != null && response.length() > 2) {
            try {
                JSONObject obj = new JSONObject(response);
                System.out.println("End data 0.0 : "+obj.toString());
                String result = obj.getString("result");
                System.out.println("End data 0.1 : "+result);
                if (result != null && result.length() > 0 && result.equalsIgnoreCase("Success")) {


                    registered = true;
                    // Persisted so that other code can see the device has registered at least
                    // once.
                    PrefStore.putBoolean("deviceFirstRegister", true, context);
                }
            } catch (Exception e) {
                System.out.println("End data 0.2 : "+e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        onInitFinished(result);
    }

    /**
     * Kept apart from onPostExecute so that the same completion steps can be run outside this
     * AsyncTask's own callback.
     */
    protected void onInitFinished(Void result) {
        if (params.length() == 0) {   // no request sent yet: InitRetryTask finishes it
            return;
        }
        if (!registered) {   // if initialization cannot be completed cache initialization parameters for later time.
            cacheApiCall(params.toString());
            System.out.println("End data 1");
        }

        if (notifyListener) {    //notify listener about the status of initialization process
            api.notifyInitialized();
            System.out.println("End data 2");

            GcmRegistrar.sendAppMetaData(context);

            GcmRegistrar.sendDeviceMetaData(context);
        }
    }

    /**
     * Saves the exact query string as a GET-type cached call tagged FRST_INITIALIZE_API, so the
     * initialization can be replayed later from the cached calls table.
     */
    private void cacheApiCall(String message) {
        ContextDatabase contextDB = ContextDatabase.getInstance(context);
        CacheRecord record = new CacheRecord();
        record.setTimestamp(System.currentTimeMillis() / 1000);
        record.setTableName(ContextTable.ECachedApiCallsTbl.toString());
        record.setRequestType(RequestType.GET_UrlType.getCode());
        record.setApiCallId(ApiCallId.FRST_INITIALIZE_API.getCode());
        record.setData(message);
        contextDB.insert(record);
    }
}
