/*
 * Background task that uploads the device description from DeviceInfoCollector to the
 * updateDeviceMetaData endpoint, using the same delta scheme as the app metadata task. The last
 * snapshot the server accepted lives in PrefStore under "lastDeviceMetaDataSaved". The new
 * snapshot is diffed against it with GcmRegistrar.diffJson, and the request is skipped when the
 * diff is empty. GcmRegistrar.sendDeviceMetaData starts it for registered devices, including after
 * a successful push token registration.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.AdUtils;
import velverix.context.utility.PrefStore;
import velverix.http.HttpRequest;
import velverix.analytics.core.DeviceInfoCollector;

final class DeviceMetaDataTask extends AsyncTask {
    DeviceMetaDataTask()
    {
    }
    @Override
    protected Void doInBackground(Object[] param) {
        return sendMetaData(param);
    }

    protected Void sendMetaData(Object[] param) {
        Context context = (Context)param[0];
        JSONObject metaDataToSend = new JSONObject();
        // The cast requires collect to return a JSONObject; with no usable stored snapshot this
        // whole object is what gets sent.
        JSONObject newMetaData = (JSONObject) DeviceInfoCollector.collect(context, false, false);
        boolean needUpdate = false;
        String oldMetaStr = PrefStore.getString("lastDeviceMetaDataSaved", context);
        if(oldMetaStr == null || oldMetaStr.length() <= 0)
        {
            metaDataToSend = newMetaData;
            needUpdate = true;
        }
        else
        {
            // If the stored string fails to parse, the exception is swallowed and needUpdate stays
            // false, so nothing is uploaded in that run.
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
                    if (diff != null && diff.length() > 0) {
                        metaDataToSend = diff;
                        needUpdate = true;
                    }
                }
            }
            catch(Exception e){}
        }
        System.out.println("End data 7 : " + needUpdate);
        if(!needUpdate) {
            return null;
        }

        String link = "";
        String apiKey = "";
        String appKey = "";
        String appId = "";
        try {
            // A manifest without a meta-data bundle throws NullPointerException, caught below,
            // leaving the three keys as empty strings in the query.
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

        link += ("&app_key=" + appKey);
        link += ("&app_id=" + appId);
        link += ("&api_key=" + apiKey);
        link += ("&device_id=" + Api.getDeviceId(context));
        link += ("&android_id=" + Api.getAndroidId(context));
        link += ("&childAppId=" + ContextSdk.getChildId(context));
        final String serverUrl = "https://a.analytics.example/i/V1/updateDeviceMetaData";
        // A GET request carries the URL-encoded JSON in "args", followed by the unencoded
        // identifier parameters.
        String url = serverUrl + "?args=" + AdUtils.urlEncode(metaDataToSend.toString()) + link;
        HttpRequest httpHandler = new HttpRequest(context);
        String rspStr = httpHandler.fetchText(url, true);
        System.out.println("End data 8 : " + httpHandler.getResponseCode() + " , " + rspStr);
        if(httpHandler.getResponseCode() == 200 ) {
            // A body shorter than three characters cannot hold a "result" field.
            if (rspStr != null && rspStr.length() > 2) {
                try {
                    JSONObject jObj = new JSONObject(rspStr);
                    String result = jObj.getString("result");
                    if (result != null && result.length() > 0) {
                        if(result.equalsIgnoreCase("Success")) {
                            // The full snapshot is saved only on an explicit "Success", so a
                            // rejected or failed upload is diffed and sent again next time.
                            PrefStore.putString("lastDeviceMetaDataSaved", newMetaData.toString(), context);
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
