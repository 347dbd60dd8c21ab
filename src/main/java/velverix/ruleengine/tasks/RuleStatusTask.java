/*
 * Sends one campaign report for a list of rule ids on a background thread; when the server does
 * not answer Success, the same query is stored in the cached API calls table, tagged as a GET
 * request and as a campaign-report call.
 */
package velverix.ruleengine.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import velverix.activitysdk.Api;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;
import velverix.context.utility.AdUtils;
import velverix.model.ApiCallId;
import velverix.model.CampaignType;
import velverix.model.RequestType;

/**
 * Reports a campaign status for rules; a report that fails is cached for later.
 */
public class RuleStatusTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final ArrayList<String> ruleIds;
    private final CampaignType type;

    public RuleStatusTask(Context context, ArrayList<String> ruleIds, CampaignType type) {
        this.context = context;
        this.ruleIds = ruleIds;
        this.type = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The ids are joined with commas and encoded, so ["7","9"] becomes 7%2C9; status is the
        // type's string form and code its numeric value.
        String query = Api.idParams(context)
                + "&rule_ids=" + AdUtils.urlEncode(TextUtils.join(",", ruleIds))
                + "&status=" + type + "&code=" + type.getValue();
        if (Api.callServer(context, "i/V1/campaignReport", query) == null) {
            CacheRecord record = new CacheRecord();
            record.setTimestamp(System.currentTimeMillis() / 1000);
            record.setTableName(ContextTable.ECachedApiCallsTbl.toString());
            record.setRequestType(RequestType.GET_UrlType.getCode());
            record.setApiCallId(ApiCallId.CMP_REPORTAPI.getCode());
            // The full query string is stored as the data, so the cached row alone holds
            // everything the request carried.
            record.setData(query);
            ContextDatabase.getInstance(context).insert(record);
        }
        return null;
    }
}
