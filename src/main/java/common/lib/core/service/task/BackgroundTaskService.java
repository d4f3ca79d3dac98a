package common.lib.core.service.task;

import android.content.Intent;

/**
 * An IntentTaskService whose task needs nothing from the start intent.
 */
public abstract class BackgroundTaskService extends IntentTaskService {

    public BackgroundTaskService() {
        super("BackgroundTaskService");
    }

    /**
     * Ignores the start intent, so every start runs the same task once more.
     */
    @Override
    protected void handleTask(Intent intent) {
        runTask();
    }

    protected abstract void runTask();
}
