package common.lib.core.service.task;

import android.content.Intent;

import app.messaging.MessageIntents;

import com.zennolix.libs.app.BaseIntentService;
import com.zennolix.libs0.keys.entity.LabeledCount;

/**
 * Runs one task per start intent on the IntentService worker thread and reports its progress and
 * messages as LabeledCount broadcasts (code: progress, count: level, label: text).
 */
public abstract class IntentTaskService extends BaseIntentService {

    public IntentTaskService(String name) {
        super(name);
    }

    /**
     * Runs on the worker thread, so handleTask may block; later starts wait in the queue until it
     * returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        handleTask(intent);
    }

    protected abstract void handleTask(Intent intent);

    /** Level 0 marks a progress report; the label is not shown for it. */
    protected void updateProgress(int progress) {
        broadcast(new LabeledCount(progress, 0, ""));
    }

    /** Level 1 is an information, 2 a warning, 3 an error; code 100 ends any progress indicator. */
    protected void showMessage(int level, int resId) {
        broadcast(new LabeledCount(100, level, getString(resId)));
    }

    /**
     * Progress and messages go out the same way; a listener tells them apart by level, 0 being
     * progress.
     */
    private void broadcast(LabeledCount message) {
        sendBroadcast(MessageIntents.createIntent(message));
    }
}
