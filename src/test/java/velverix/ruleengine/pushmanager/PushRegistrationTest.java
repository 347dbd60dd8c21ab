package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.ServerTestBase;
import velverix.context.utility.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends ServerTestBase {

    private String token() {
        return PrefStore.getString("lastGCMRegisterId", app);
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    @Test
    public void missingPlayServicesIsBroadcastOnceAndNothingRegisters() throws Exception {
        GcmRegistrar registrar = GcmRegistrar.getInstance(app);
        registrar.registerGcm(false);
        registrar.registerGcm(true);
        drainSerialTasks();

        List<Intent> errors = shadowOf(app).getBroadcastIntents();
        errors.removeIf(i -> !"com.velverix.ErrorEvent".equals(i.getAction()));
        assertEquals(1, errors.size());
        assertEquals("PlayService", errors.get(0).getStringExtra("EventType"));
        assertEquals("InstallRequired", errors.get(0).getStringExtra("EventVal"));
        assertEquals("", token());
    }

    @Test
    public void tokenIsKeptForTheAppVersionAndRenewedWhenStaleForcedOrRefreshed() throws Exception {
        installPlayServices();
        registerDevice("dev-push");
        GcmRegistrar.senderId = "1111";
        GcmRegistrar registrar = GcmRegistrar.getInstance(app);
        registrar.registerGcm(false);
        await(() -> !token().isEmpty());
        String first = token();
        await(() -> first.equals(((java.util.Map<?, ?>) device("dev-push").get("deviceMeta")).get("_push_token")));

        GcmRegistrar.senderId = "2222";
        registrar.registerGcm(false);  // stored token, same app version: kept
        drainSerialTasks();
        assertEquals(first, token());

        PrefStore.putInt("lastGCMAppVersion", GcmRegistrar.getVersionCode(app) + 1, app);
        registrar.registerGcm(false);  // stored under another app version: renewed
        await(() -> !first.equals(token()));
        String second = token();

        GcmRegistrar.senderId = "3333";
        registrar.registerGcm(true);
        await(() -> !second.equals(token()));
        String third = token();

        GcmRegistrar.senderId = "4444";
        Robolectric.buildService(SdkGcmIDListenerService.class).create().startCommand(0, 1);
        await(() -> !third.equals(token()));
    }

    @Test
    public void failedRegistrationKeepsNoTokenAndTheRetryRegistersForced() throws Exception {
        installPlayServices();
        GcmRegistrar.senderId = "YOUR_GCM_SENDER_ID";
        GcmRegistrar registrar = GcmRegistrar.getInstance(app);
        GcmRegisterTask task = new GcmRegisterTask(registrar);
        assertTrue(task.registerInBackground(null).startsWith("Error :"));
        assertEquals("", token());

        GcmRegistrar.senderId = "5555";
        new RegisterRetryTask(task, new Timer()).run();
        await(() -> !token().isEmpty());
        assertNotEquals("", token());
    }
}
