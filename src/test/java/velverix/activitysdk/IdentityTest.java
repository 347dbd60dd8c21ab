/*
 * Checks the SDK's identity values under Robolectric. It confirms that the manifest's application
 * class is created and recorded, and that the app key, api key and app id come from the manifest.
 * It also checks how getDeviceId and getAndroidId pick their source. The class does not extend
 * ServerTestBase, so it resets Api.deviceIdVal itself.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.context.utility.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void hostCreatesContextApplicationAndSdkReadsManifestKeys() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ContextApplication);
        assertEquals(app, ContextApplication.appContext);
        ContextSdk sdk = new ContextSdk(app);
        assertEquals("demo-app-key", sdk.getAppKey());
        assertEquals("demo-api-key", sdk.getApiKey());
        assertEquals("demo-app-id", sdk.getAppId());
        assertEquals("SDK_v1.1.26.9", ContextSdk.getSdkVersion());
    }

    @Test
    public void deviceIdComesFromThisProcessElseStoreAndAndroidIdFromSettings() {
        Context app = RuntimeEnvironment.getApplication();
        ContextSdk sdk = new ContextSdk(app);
        // getDeviceId prefers Api.deviceIdVal, then the stored sdkDeviceId, then an empty string.
        // Clearing the field at the end keeps later tests in this process from seeing process-id.
        Api.deviceIdVal = null;
        assertEquals("", sdk.getDeviceId());
        PrefStore.putString("sdkDeviceId", "stored-id", app);
        assertEquals("stored-id", sdk.getDeviceId());
        Api.deviceIdVal = "process-id";
        assertEquals("process-id", sdk.getDeviceId());
        Api.deviceIdVal = null;

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", sdk.getAndroidId());
    }
}
