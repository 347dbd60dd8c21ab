/*
 * Handles the intent raised when a user clicks or dismisses a campaign notification. The "For"
 * extra picks the path. A click reports the rule as clicked through a RuleStatusTask and then acts
 * on "RedirectFor". A delete reports the rule as deleted and does nothing else. Click redirects
 * either launch the host app, send a "com.velverix.CampaignEvent" broadcast for a microsite when
 * some receiver matches it, or open "ExtUrl" in a viewer; intents without "For" are ignored.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import velverix.model.CampaignType;
import velverix.ruleengine.tasks.RuleStatusTask;

public class CampaignActionHandler {
    public CampaignActionHandler() {
    }

    public void handleIntent(Context context, Intent receivedIntent)
    {
        String forNot = receivedIntent.getStringExtra("For");
        if(forNot == null || forNot.isEmpty())
            return;

        String rid = receivedIntent.getStringExtra("RuleId");
        if(forNot.equalsIgnoreCase("ClickHandle")){
            // The status task takes a list; this single-element list carries the one rule ID,
            // which is null if the "RuleId" extra is absent.
            ArrayList<String> ruleList = new ArrayList<String>();
            ruleList.add(rid);
            RuleStatusTask rcTask = new RuleStatusTask(context, ruleList, CampaignType.CmpTypeClicked);
            rcTask.execute();

            Intent i;

            String redirectFor = receivedIntent.getStringExtra("RedirectFor");
            String extUrl = receivedIntent.getStringExtra("ExtUrl");
            // With no redirect target, the host app's launch activity is opened. NEW_TASK is
            // required because the context need not be an activity.
            if(redirectFor == null || redirectFor.isEmpty()) {
                PackageManager pm = context.getPackageManager();
                i = pm.getLaunchIntentForPackage(context.getPackageName());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            else if(redirectFor.equalsIgnoreCase("expand"))
            {
                // Expanded notifications need no redirect
            }
            else if(redirectFor.equalsIgnoreCase("microsite"))
            {
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that were never
                // started or were force-stopped.
                Intent event = new Intent();
                event.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                event.setAction("com.velverix.CampaignEvent");
                event.putExtra("Clicked", "True");
                // Strips double quotes from the URL; extUrl must be non-null here or replaceAll
                // throws.
                event.putExtra("Exturl", extUrl.replaceAll("\\\"", ""));

                boolean isIntentSafe = false;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    // The broadcast is sent only if at least one receiver matches it; otherwise
                    // the host app is launched instead.
                    List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(event, 0);
                    if (receivers != null && receivers.size() > 0) {
                        isIntentSafe = true;
                    }
                } catch (Exception e) {

                }

                if (isIntentSafe) {
                    context.sendBroadcast(event);
                }
                else {
                    PackageManager pm = context.getPackageManager();
                    i = pm.getLaunchIntentForPackage(context.getPackageName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
            else if(redirectFor.equalsIgnoreCase("exturl"))
            {
                try {
                    i = null;
                    if (extUrl.startsWith("http://") || extUrl.startsWith("https://")) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else if (extUrl.startsWith("app://")) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    else {
                        extUrl = "http://" + extUrl;
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    if (i != null)
                        context.startActivity(i);
                    else {
                        Intent event = new Intent();
                        event.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        event.setAction("com.velverix.CampaignEvent");
                        event.putExtra("Clicked", "True");
                        event.putExtra("ExtUrl", extUrl.replaceAll("\\\"", ""));

                        boolean isIntentSafe = false;
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(event, 0);
                            if (receivers != null && receivers.size() > 0) {
                                isIntentSafe = true;
                            }
                        } catch (Exception e) {
                            //ignored
                        }

                        if (isIntentSafe) {
                            context.sendBroadcast(event);
                        }
                    }
                }
                catch(Exception ex)
                {
                    // Any failure, such as a null ExtUrl or no activity able to view the URL, is
                    // printed and the click is otherwise dropped.
                    ex.printStackTrace();
                }
            }
            else
            {
                // Unrecognised RedirectFor values fall back to opening the host app.
                PackageManager pm = context.getPackageManager();
                i = pm.getLaunchIntentForPackage(context.getPackageName());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

        }
        else if(forNot.equalsIgnoreCase("DeleteHandle")) {
            ArrayList<String> ruleList = new ArrayList<String>();
            ruleList.add(rid);
            // Deletion only reports the status; no UI is started.
            RuleStatusTask rcTask = new RuleStatusTask(context, ruleList, CampaignType.CmpTypeDeleted);
            rcTask.execute();

        }
    }
}
