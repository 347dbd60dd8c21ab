/*
 * Requests the campaign rules from the server with the intent's extras as query values and stores
 * the reply's rules text in the SDK preferences.
 */
package velverix.ruleengine.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.utility.AdUtils;
import velverix.context.utility.PrefStore;

/**
 * Fetches the campaign rules, one rule or all of them (extras RuleId, RuleAction and Forced), and
 * keeps the reply's rules.
 */
public class RuleSyncTask extends AsyncTask<Void, Void, Void> {
    private final Intent intent;
    private final Context context;

    public RuleSyncTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A missing extra is null, which urlEncode turns into "", so the query then carries, for
        // example, rule_id= with no value.
        String query = Api.idParams(context)
                + "&rule_id=" + AdUtils.urlEncode(intent.getStringExtra("RuleId"))
                + "&rule_action=" + AdUtils.urlEncode(intent.getStringExtra("RuleAction"))
                + "&forced=" + AdUtils.urlEncode(intent.getStringExtra("Forced"));
        JSONObject reply = Api.callServer(context, "i/V1/getallrules", query);
        if (reply != null) {
            // Only a Success reply replaces the stored rules; optString gives "" when the reply
            // has no rules key, and that "" then overwrites the earlier rules.
            PrefStore.putString("rules", reply.optString("rules"), context);
        }
        return null;
    }
}
