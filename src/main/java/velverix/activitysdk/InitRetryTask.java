package velverix.activitysdk;

import java.util.TimerTask;

/**
 * Runs the initialization again, which sends it or schedules the next retry.
 */
class InitRetryTask extends TimerTask {
    private final InitializeTask task;

    InitRetryTask(InitializeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.doInBackground();
    }
}
