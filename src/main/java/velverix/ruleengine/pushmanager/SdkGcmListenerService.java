/*
 * Passes the "message" string of each incoming GCM push to a new PushMessageHandler with the
 * application context; a push without that key gives null, which the handler ignores.
 */
package velverix.ruleengine.pushmanager;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class SdkGcmListenerService extends GcmListenerService {

    public SdkGcmListenerService() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String msg = data.getString("message");
        PushMessageHandler handler = new PushMessageHandler();
        handler.handleMessage(msg, this.getApplicationContext());
    }
}
