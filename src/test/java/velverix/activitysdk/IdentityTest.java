package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
