/*
 * Runs on a background thread to report app metadata to the analytics server: the package name and
 * the current time-zone offset in seconds. It reads the last snapshot the server accepted from
 * PrefStore under "lastAppMetaDataSaved" and diffs it against the fresh snapshot with
 * GcmRegistrar.diffJson. When nothing differs it returns early. Otherwise it sends a GET request
 * with the JSON in "args" plus manifest keys and device identifiers. Only a 200 reply whose
 * "result" is "Success" stores the full new snapshot, so an unaccepted change is diffed and sent
 * again on the next run.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.TimeZone;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.AdUtils;
import velverix.context.utility.PrefStore;
import velverix.http.HttpRequest;

final class AppMetaDataTask extends AsyncTask {
    AppMetaDataTask()
    {
    }
    @Override
    protected Void doInBackground(Object[] param) {
        return sendMetaData(param);
    }

    protected Void sendMetaData(Object[] param) {
        // The first execute() argument must be a Context; GcmRegistrar.sendAppMetaData passes one.
        Context context = (Context)param[0];
        JSONObject metaDataToSend = new JSONObject();
        JSONObject newMetaData = new JSONObject();
        try {
            newMetaData.put("pkg", context.getPackageName());

            long now = System.currentTimeMillis();
            // getOffset(now) includes any daylight-saving shift at this instant, in milliseconds;
            // dividing by 1000 gives seconds, e.g. UTC+5:30 gives 19800000 ms and stores 19800.
            int tzoffset = TimeZone.getDefault().getOffset(now);
            newMetaData.put("_tz", tzoffset/1000);
        }
        catch(Exception e){}
        boolean needUpdate = false;
        String oldMetaStr = PrefStore.getString("lastAppMetaDataSaved", context);
        // With no stored snapshot, the full new snapshot is sent.
        if(oldMetaStr == null || oldMetaStr.length() <= 0)
        {
            metaDataToSend = newMetaData;
            needUpdate = true;
        }
        else
        {
            try {
                JSONObject oldMetaData = new JSONObject(oldMetaStr);
                if(oldMetaData == null || oldMetaData.length() <= 0)
                {
                    needUpdate = true;
                    metaDataToSend = newMetaData;
                }
                else
                {
                    // Now compare both
                    JSONObject diff = GcmRegistrar.diffJson(oldMetaData, newMetaData);
                    // diffJson returns only new or changed keys, e.g. old {"pkg":"a","_tz":3600}
                    // and new {"pkg":"a","_tz":7200} sends {"_tz":7200}. If parsing the stored
                    // string throws, needUpdate stays false and nothing is sent this run.
                    if (diff != null && diff.length() > 0) {
                        metaDataToSend = diff;
                        needUpdate = true;
                    }
                }
            }
            catch(Exception e){}
        }
        System.out.println("End data 4 : " + needUpdate);
        if(!needUpdate) {
            return null;
        }

        String link = "";
        String apiKey = "";
        String appKey = "";
        String appId = "";
        try {
            // If the manifest has no meta-data bundle, getString throws NullPointerException,
            // caught below, and the three keys stay empty strings. A single missing key yields
            // null, which concatenates as the text "null".
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle apiInfo = ai.metaData;
            appKey = apiInfo.getString("com.velverix.analytics.appkey");
            apiKey = apiInfo.getString("com.velverix.analytics.apikey");
            appId = apiInfo.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }
        catch(NullPointerException ne)
        {
            ne.printStackTrace();
        }

        // Each parameter starts with '&' so the whole string can be appended directly after the
        // args parameter.
        link += ("&app_key=" + appKey);
        link += ("&app_id=" + appId);
        link += ("&api_key=" + apiKey);
        link += ("&device_id=" + Api.getDeviceId(context));
        link += ("&android_id=" + Api.getAndroidId(context));
        link += ("&childAppId=" + ContextSdk.getChildId(context));
        final String serverUrl = "https://a.analytics.example/i/V1/updateAppMetaData";
        // Only the JSON payload is URL-encoded; the identifier values are appended as they are.
        String url = serverUrl + "?args=" + AdUtils.urlEncode(metaDataToSend.toString()) + link;
        HttpRequest httpHandler = new HttpRequest(context);
        String rspStr = httpHandler.fetchText(url, true);
        System.out.println("End data 5 : " + httpHandler.getResponseCode() + " , " + rspStr);
        if(httpHandler.getResponseCode() == 200 ) {
            // A length of more than 2 skips empty bodies and a bare "{}".
            if (rspStr != null && rspStr.length() > 2) {
                try {
                    JSONObject jObj = new JSONObject(rspStr);
                    String result = jObj.getString("result");
                    if (result != null && result.length() > 0) {
                        if(result.equalsIgnoreCase("Success")) {
                            // Stores newMetaData rather than the delta, so the next diff compares
                            // against the complete last accepted state.
                            PrefStore.putString("lastAppMetaDataSaved", newMetaData.toString(), context);
                        }
                    }
                }
                catch(Exception ex) {
                    //ignored
                }
            }
        }
        return null;
    }
}
