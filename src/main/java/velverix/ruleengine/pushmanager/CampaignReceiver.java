package velverix.ruleengine.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the taps and dismissals of the SDK's notifications.
 */
public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new handler is made for each broadcast, so no state carries over between taps and
        // dismissals.
        new CampaignActionHandler().handleIntent(context, intent);
    }
}
