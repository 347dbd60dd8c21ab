/*
 * Drives SdkGcmListenerService with push intents and checks what follows. Command messages flush
 * cached events and sync rules on the server, and a direct JSON push posts a notification. Tapping
 * or dismissing that notification reports a status and opens whatever the redirect asks for. The
 * helpers push, notifications and showAndAct deliver a message, read posted notifications from the
 * NotificationManager shadow, and act on the one just shown. Failed campaign reports land in the
 * cached-API-calls table, and a forced rule sync waits until a device id is registered.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.ServerTestBase;
import velverix.activitysdk.Api;
import velverix.context.database.CacheRecord;
import velverix.context.database.ContextDatabase;
import velverix.context.database.ContextTable;
import velverix.context.utility.PrefStore;
import velverix.model.ApiCallId;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends ServerTestBase {

    /**
     * Each call builds a fresh service instance and delivers the message through startCommand.
     */
    private void push(String message) {
        Intent intent = new Intent(app, SdkGcmListenerService.class).putExtra("from", "1111").putExtra("message", message);
        Robolectric.buildService(SdkGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void commandsFlushEventsAndSyncRulesWithTheirRuleIdAndAction() throws Exception {
        registerDevice("dev-cmd");
        // A cached event row in the frequent-events table, which the commands below are expected
        // to send to the server.
        CacheRecord event = new CacheRecord();
        event.setTableName(ContextTable.EEventsFrequentTbl.toString());
        event.setData("{\"key\":\"waiting\",\"count\":1,\"sum\":1}");
        ContextDatabase.getInstance(app).insert(event);

        // Of these seven messages, five are expected to yield a sync. The upper-case GETALLRULES
        // and plain hello yield none, as the wait for exactly five syncs and the later recount
        // show.
        for (String command : Arrays.asList("#getallrules#update#42", "#getallrules#delete#7", "#ATRISK#5",
                "#FUNNEL#9", "#campaignupdate", "#GETALLRULES#update#1", "hello")) {
            push(command);
        }
        await(() -> list("dev-cmd", "syncs").size() == 5);
        // Each row pairs a rule id with its action. update maps to updated and delete to deleted,
        // ATRISK and FUNNEL map to their lower-case names, and campaignupdate syncs with an empty
        // id and action.
        String[][] expected = {{"42", "updated"}, {"7", "deleted"}, {"5", "atrisk"}, {"9", "funnel"}, {"", ""}};
        for (int i = 0; i < expected.length; i++) {
            Map<String, Object> sync = list("dev-cmd", "syncs").get(i);
            assertEquals(expected[i][0], sync.get("rule_id"));
            assertEquals(expected[i][1], sync.get("rule_action"));
            assertEquals("false", sync.get("forced"));
        }
        assertEquals("waiting", list("dev-cmd", "events").get(0).get("key"));
        // The sync saves the rule list exactly as the server sent it.
        assertEquals("[{\"id\":\"r1\",\"type\":\"direct\"}]", PrefStore.getString("rules", app));
        // Draining and counting again shows that the ignored messages add no late sixth sync, and
        // that no command posts a notification.
        drainSerialTasks();
        assertEquals(5, list("dev-cmd", "syncs").size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void onlyADirectPushShowsANotification() {
        // Only pushtype direct posts a notification; another type, or text that is not JSON, posts
        // none.
        push("{\"pushtype\":\"other\",\"content\":{\"title\":\"No\"}}");
        push("not json");
        assertTrue(notifications().isEmpty());
        push("{\"pushtype\":\"direct\",\"content\":{\"title\":\"Sale\",\"message\":\"Half price\"}}");
        assertEquals(1, notifications().size());
        assertEquals("Sale", shadowOf(notifications().get(0)).getContentTitle());
        assertEquals("Half price", shadowOf(notifications().get(0)).getContentText());
    }

    /** Shows a direct push for the redirect, then taps or dismisses it as the user does. */
    private void showAndAct(String redirectFor, String extUrl, boolean tap) throws Exception {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With earlier notifications cancelled, get(0) below is the one this push posts.
        push("{\"pushtype\":\"direct\",\"content\":{\"title\":\"T\",\"message\":\"M\",\"redirectFor\":\""
                + redirectFor + "\",\"extUrl\":\"" + extUrl + "\"}}");
        // A tap sends contentIntent and a dismissal sends deleteIntent. The drain afterwards lets
        // the status report and any started activity appear.
        Notification shown = notifications().get(0);
        (tap ? shown.contentIntent : shown.deleteIntent).send();
        drainSerialTasks();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapReportsClickedAndFollowsTheRedirectAndDismissalReportsDeleted() throws Exception {
        registerDevice("dev-tap");
        // Registers a launcher activity, so a tap with no redirect has a main activity to open.
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // With no redirect, the launcher opens and the server receives a clicked status with code
        // 300.
        showAndAct("", "", true);
        assertEquals(launcher, nextActivity().getComponent());
        Map<String, Object> status = list("dev-tap", "statuses").get(0);
        assertEquals("clicked", status.get("status"));
        assertEquals("300", status.get("code"));

        // The expand redirect starts no activity.
        showAndAct("expand", "", true);
        assertNull(nextActivity());

        showAndAct("exturl", "example.com/offer", true);
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/offer", view.getDataString());

        // With no app receiver for com.velverix.CampaignEvent, a microsite redirect falls back to
        // the launcher. Once a receiver resolves, the URL, given here with escaped quotes, is
        // broadcast to it with the quotes removed, and no activity starts.
        showAndAct("microsite", "https://example.com/site", true);
        assertEquals(launcher, nextActivity().getComponent());
        ResolveInfo hostReceiver = new ResolveInfo();
        hostReceiver.activityInfo = new ActivityInfo();
        hostReceiver.activityInfo.packageName = app.getPackageName();
        hostReceiver.activityInfo.name = "HostCampaignReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.velverix.CampaignEvent"), hostReceiver);
        showAndAct("microsite", "\\\"https://example.com/site\\\"", true);
        assertNull(nextActivity());
        Intent microsite = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.velverix.CampaignEvent".equals(i.getAction())).findFirst().get();
        assertEquals("https://example.com/site", microsite.getStringExtra("Exturl"));

        // Five taps came before, so the dismissal is the sixth status, reported as deleted with
        // code 400.
        showAndAct("", "", false);
        await(() -> list("dev-tap", "statuses").size() == 6);
        assertEquals("deleted", list("dev-tap", "statuses").get(5).get("status"));
        assertEquals("400", list("dev-tap", "statuses").get(5).get("code"));
    }

    @Test
    public void failedCampaignReportIsCached() throws Exception {
        // The id is set without registering, so the report fails on the server. It is cached with
        // its API call id and its query instead.
        Api.deviceIdVal = "dev-not-registered";
        // DeleteHandle reports rule r9 as deleted with code 400, the same status a dismissal
        // sends.
        new CampaignActionHandler().handleIntent(app, new Intent().putExtra("For", "DeleteHandle").putExtra("RuleId", "r9"));
        drainSerialTasks();
        List<CacheRecord> cached = ContextDatabase.getInstance(app).getRecords(ContextTable.ECachedApiCallsTbl, 0, "");
        assertEquals(1, cached.size());
        assertEquals(ApiCallId.CMP_REPORTAPI.getCode(), cached.get(0).getApiCallId());
        assertTrue(cached.get(0).getData().contains("rule_ids=r9&status=deleted&code=400"));
    }

    @Test
    public void forcedRuleSyncWaitsForTheDeviceId() throws Exception {
        // Registration is requested before any id exists. Once registerDevice sets one, the first
        // sync is forced and carries no rule id.
        GcmRegistrar.getInstance(app).registerWhenReady();
        registerDevice("dev-forced");
        await(() -> !list("dev-forced", "syncs").isEmpty());
        Map<String, Object> sync = list("dev-forced", "syncs").get(0);
        assertEquals("", sync.get("rule_id"));
        assertEquals("true", sync.get("forced"));
    }
}
