package velverix.ruleengine.pushmanager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tries the forced rule sync again once the device may have its id. Its one-shot timer is
 * cancelled.
 */
class RegisterDelayTask extends TimerTask {
    private final GcmRegistrar registrar;
    private final Timer timer;

    RegisterDelayTask(GcmRegistrar registrar, Timer timer) {
        this.registrar = registrar;
        this.timer = timer;
    }

    @Override
    public void run() {
        // This ends the one-shot timer's thread, and the sync then runs on that thread.
        timer.cancel();
        registrar.registerWhenReady();
    }
}
