/*
 * Obtains a GCM token on a background thread for the shared GcmRegistrar's context and stores it
 * with the current app version code. GcmRegistrar.getStoredRegistrationId later uses that pair to
 * decide whether registering again is needed. Back on the main thread, a failed attempt schedules
 * a RegisterRetryTask five minutes later, and a success triggers the device metadata upload.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Timer;

import velverix.context.utility.PrefStore;

class GcmRegisterTask extends AsyncTask {
    /**
     * The registrar that started this task; its context is used for preferences and the token
     * request.
     */
    final GcmRegistrar owner;
    GcmRegisterTask(GcmRegistrar registrar) {
        owner = registrar;
    }
    @Override
    protected String doInBackground(Object[] param) {
        // execute() hands an Object[], which is no String[]; the parameters are never read.
        return registerInBackground(null);
    }

    @Override
    protected void onPostExecute(Object msg) {
        onRegisterResult((String)msg);
    }

    protected String registerInBackground(String[] param) {
        String msg = "";
        try {
            // A sender ID stored under "gcmsenderid" takes precedence over the static
            // GcmRegistrar.senderId.
            String gcmsenderId = PrefStore.getString("gcmsenderid", owner.context);
            if(gcmsenderId == null || gcmsenderId.length() <= 0)
            {
                gcmsenderId = GcmRegistrar.senderId;
            }
            InstanceID instanceID = InstanceID.getInstance(owner.context);
            // getToken blocks on the network, which is why it runs from doInBackground.
            String token = instanceID.getToken(gcmsenderId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // A null or empty token still produces a message without "Error :", so
            // onRegisterResult takes the success path, but nothing is saved.
            msg = "Device registered, registration ID=" + token;
            if(token != null && !token.isEmpty())
            {
                // Persist the regID - no need to register again.
                saveRegistration(owner.context, token);
            }

        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        catch (Exception e){
            msg = "Error :" + e.getMessage();
        }
        return msg;
    }

    protected void onRegisterResult(String msg) {
        // Failure is recognised only by the "Error :" prefix set in the catch blocks above.
        if(msg.contains("Error :"))
        {
            Timer timer = new Timer();
            // 300000 ms is five minutes; the timer itself is handed to the retry task together
            // with this task.
            timer.schedule(new RegisterRetryTask(this, timer), 300000);
        }
        else
        {
            GcmRegistrar.sendDeviceMetaData(owner.context);
        }
    }

    private void saveRegistration(Context context, String gcmId) {
        int appVersion = GcmRegistrar.getVersionCode(context);
        // The version code is stored with the token so that, after an app update, the stored token
        // counts as absent.
        PrefStore.putString("lastGCMRegisterId", gcmId, owner.context);
        PrefStore.putInt("lastGCMAppVersion", appVersion, owner.context);
    }
}
