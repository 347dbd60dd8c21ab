package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Tries the forced rule sync again once the device may have its id.
 */
class RegisterDelayTask extends TimerTask {
    private final GcmRegistrar registrar;

    RegisterDelayTask(GcmRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void run() {
        registrar.registerWhenReady();
    }
}
