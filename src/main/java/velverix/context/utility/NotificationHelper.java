/*
 * Posts a campaign notification built from the push's JSON text and wires two broadcasts to
 * CampaignReceiver: a tap carries the rule id, redirect target and external URL, and a dismissal
 * carries the rule id.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.ruleengine.pushmanager.CampaignReceiver;

/**
 * Shows a campaign's notification; its tap and its dismissal go to the campaign receiver.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "velverix_campaigns";

    /**
     * content is the push's JSON object: title, message, redirectFor and extUrl.
     */
    public void showNotification(Context context, String ruleId, String content, String tag, int id) {
        try {
            // Content that is not valid JSON throws here, and the catch at the end drops the
            // notification, printing only a stack trace.
            JSONObject json = new JSONObject(content);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 a notification needs a channel; creating one again with the same id
                // keeps the existing channel, so repeating this on each call is allowed.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Campaigns", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            int icon = 0;
            // A non-String variable leaves icon at 0, and getIdentifier gives 0 when no drawable
            // has that name; both cases fall back to the app's own icon.
            Object iconName = ContextSdk.getCustomVariable("notificationSmallIcon", context);
            if (iconName instanceof String) {
                icon = context.getResources().getIdentifier((String) iconName, "drawable", context.getPackageName());
            }
            if (icon == 0) {
                icon = context.getApplicationInfo().icon;
            }

            Intent click = new Intent(context, CampaignReceiver.class).setAction("ClickHandle")
                    .putExtra("For", "ClickHandle").putExtra("RuleId", ruleId)
                    .putExtra("RedirectFor", json.optString("redirectFor"))
                    .putExtra("ExtUrl", json.optString("extUrl"));
            Intent delete = new Intent(context, CampaignReceiver.class).setAction("DeleteHandle")
                    .putExtra("For", "DeleteHandle").putExtra("RuleId", ruleId);
            // FLAG_UPDATE_CURRENT lets a later notification with the same id replace the extras of
            // the earlier pending intent; the two intents differ in action, so they stay separate
            // despite sharing the request code.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            builder.setSmallIcon(icon)
                    .setContentTitle(json.optString("title"))
                    .setContentText(json.optString("message"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getBroadcast(context, id, click, flags))
                    .setDeleteIntent(PendingIntent.getBroadcast(context, id, delete, flags));
            manager.notify(tag, id, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
