/*
 * Reacts to a GCM token refresh by forcing a new registration, which saves the new token and then
 * starts the device metadata upload. The context comes from ContextApplication.appContext, falling
 * back to Api's application context. Without either, the refresh is ignored, and any exception is
 * swallowed.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;

public class SdkGcmIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        try {

            Context context = ContextApplication.appContext;
            if (context == null) {
                context = Api.getInstance().getApplicationContext();
            }
            if (context != null) {
                GcmRegistrar.getInstance(context).registerGcm(true);
            }
        } catch (Exception ignored) {
        }
    }
}
