/*
 * Interprets the "message" payload of a push. Marker strings select a rule sync.
 * "#CAMPAIGNUPDATE", compared ignoring case, syncs with no rule. The prefixes
 * "#getallrules#update#", "#getallrules#delete#", "#ATRISK#" and "#FUNNEL#" take the rest of the
 * message as the rule ID, with a matching action. Pending event counts are flushed before each
 * sync. Any other message is parsed as JSON, and one whose "pushtype" is "direct" shows its
 * "content" object as a notification.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import velverix.context.counthandler.EventCounter;
import velverix.context.utility.NotificationHelper;
import velverix.ruleengine.tasks.RuleSyncTask;

public class PushMessageHandler {

    public PushMessageHandler() {
    }

    public void handleMessage(String msg, Context context)
    {
        if(msg == null || msg.isEmpty())
            return;

        String RuleId = "";
        String RuleAction = "";
        String CMP_UPDATESTR = "#CAMPAIGNUPDATE";
        String ATRISK_UPDATESTR = "#ATRISK#";
        String FUNNEL_UPDATESTR = "#FUNNEL#";
        String UPDATE_RULE = "#getallrules#update#";
        String DELETE_RULE = "#getallrules#delete#";
        boolean process = false;
        if(msg.equalsIgnoreCase(CMP_UPDATESTR)) {
            process = true;
        }
        else if(msg.startsWith(UPDATE_RULE)) {
            // For example, "#getallrules#update#42" gives RuleId "42" and RuleAction "updated";
            // these prefix checks are case-sensitive, unlike the campaign marker.
            RuleId = msg.substring(UPDATE_RULE.length());
            RuleAction = "updated";
            process = true;
        }
        else if(msg.startsWith(DELETE_RULE)) {
            RuleId = msg.substring(DELETE_RULE.length());
            RuleAction = "deleted";
            process = true;
        }
        else if(msg.startsWith(ATRISK_UPDATESTR))
        {
            RuleId = msg.substring(ATRISK_UPDATESTR.length());
            RuleAction = "atrisk";
            process = true;
        }
        else if(msg.startsWith(FUNNEL_UPDATESTR))
        {
            RuleId = msg.substring(FUNNEL_UPDATESTR.length());
            RuleAction = "funnel";
            process = true;
        }
        if(process)
        {
            EventCounter counter = new EventCounter(context);
            counter.flushCounts();
            Intent intent = new Intent();
            intent.putExtra("RuleId", RuleId);
            intent.putExtra("RuleAction", RuleAction);
            // "false" marks a push-driven sync; GcmRegistrar.forceRuleSync sends "true".
            intent.putExtra("Forced", "false");
            RuleSyncTask syncTask = new RuleSyncTask(intent, context);
            syncTask.execute();
        }
        else {
            try {
                // Non-JSON text, a missing "pushtype" or a missing "content" object throws here,
                // and the message is silently dropped.
                JSONObject jo = new JSONObject(msg);
                String pushtype = jo.getString("pushtype");
                if (pushtype.equalsIgnoreCase("direct")) {
                    NotificationHelper helper = new NotificationHelper();
                    helper.showNotification(context, "", jo.getJSONObject("content").toString(), "", 0);
                }
            } catch (Exception ee) {
            }
        }
    }
}
