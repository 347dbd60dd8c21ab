package velverix.activitysdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the initialization again, which sends it or schedules the next retry, and finishes it
 * once sent. Its one-shot timer is cancelled.
 */
class InitRetryTask extends TimerTask {
    private final InitializeTask task;
    private final Timer timer;

    InitRetryTask(InitializeTask task, Timer timer) {
        this.task = task;
        this.timer = timer;
    }

    @Override
    public void run() {
        // This ends the one-shot timer's thread, and the retry below still runs on that thread.
        timer.cancel();
        task.onInitFinished(task.doInBackground());
    }
}
