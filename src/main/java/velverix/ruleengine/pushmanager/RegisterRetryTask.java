package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

/**
 * Registers for push again, forced, after a failed registration.
 */
class RegisterRetryTask extends TimerTask {
    private final GcmRegisterTask task;

    RegisterRetryTask(GcmRegisterTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.registerGcm(true);
    }
}
