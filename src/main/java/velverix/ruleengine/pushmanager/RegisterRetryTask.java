package velverix.ruleengine.pushmanager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers for push again, forced, after a failed registration. Its one-shot timer is cancelled.
 */
class RegisterRetryTask extends TimerTask {
    private final GcmRegisterTask task;
    private final Timer timer;

    RegisterRetryTask(GcmRegisterTask task, Timer timer) {
        this.task = task;
        this.timer = timer;
    }

    @Override
    public void run() {
        timer.cancel();
        // true forces registration, unlike the first attempt from Api, which passes false.
        task.owner.registerGcm(true);
    }
}
