/*
 * Synchronizes the app's diary data, read through the content resolver, with a Dropbox-backed
 * repository and turns the outcome into a user message. runTask builds the synchronizer from the
 * app's storage and the repository and database keys. It registers an observer that forwards each
 * TransferJob's progress and reports the final status once progress reaches 100. A CryptoException
 * from sync bypasses that observer, so runTask maps the repository's last error code to a status
 * itself. showSyncResult is the one place where a status becomes a message.
 */
package com.zennolix.memotto.core.p.service;

import android.content.ContentResolver;

import app.helper.DropboxStorage;
import app.helper.KeyManager;
import app.helper.SettingsStore;
import common.lib.core.service.task.BackgroundTaskService;

import com.zennolix.memotto.drawable.MemottoAppBase;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.model.TransferJob;
import com.zennolix.memotto.core.model.CryptoException;
import com.zennolix.memotto.core.model.DropboxRepository;
import com.zennolix.memotto.core.model.RepositorySynchronizer;

import java.util.Observable;
import java.util.Observer;

public class DiarySyncTaskService extends BackgroundTaskService {

	public DiarySyncTaskService() {
	}

	@Override
	protected void runTask() {
		// Resets progress to 0 before any keys are read or the repository is built.
		updateProgress(0);
		MemottoAppBase app = (MemottoAppBase) getApplicationContext();
		DropboxStorage storage = app.getStorage();
		KeyManager km = app.createKeyManager();
		SettingsStore settings = new SettingsStore(this);
		byte[] rkey = km.getRepositoryPassword(settings);
		byte[] dkey = km.getDatabasePassword(settings);
		DropboxRepository rep = new DropboxRepository(storage);
		ContentResolver resolver = getContentResolver();
		RepositorySynchronizer synchronizer = new RepositorySynchronizer(
				resolver, rkey, dkey, rep);
		synchronizer.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				TransferJob job = (TransferJob) data;
				int percent = job.getProgress();
				updateProgress(percent);
				// The result is shown only on the update that reports 100 percent; earlier updates
				// just move the progress bar.
				if (percent == 100) {
					showSyncResult(job.getStatus());
				}

			}
		});
		// A CryptoException skips the observer path, so the result message comes from the
		// repository's last error code instead of a job status.
		try {
			synchronizer.sync(this);
		} catch (CryptoException ex) {
			// 507 signals that the remote storage quota is exceeded
			if (rep.getLastErrorCode() == 507) {
				showSyncResult(TransferJob.TransferStatus.ERR_SYNC_FAILED_INSUFFICIENT_STORAGE);
			} else {
				showSyncResult(TransferJob.TransferStatus.ERR_SYNC_FAILED);
			}
		}
	}

	public void showSyncResult(TransferJob.TransferStatus status) {
		// DONE is shown with level 1 and every error status with level 3. Statuses without their
		// own case, such as ERR_SYNC_FAILED, fall through to the generic sync error message.
		switch (status) {
		case DONE:
			showMessage(1, StringIds.cc_message_sync_finished);
			break;
		case ERR_LOCK_EXISTS:
			showMessage(3, StringIds.cc_message_sync_lock_exists);
			break;
		case ERR_LOCK_FAILED:
			showMessage(3, StringIds.cc_message_sync_lock_failed);
			break;
		case ERR_INVALID_METAINFO:
			showMessage(3, StringIds.cc_message_sync_invalid_metainfo);
			break;
		case ERR_INVALID_REPOSITORY_KEY:
			showMessage(3, StringIds.cc_message_sync_invalid_repository_key);
			break;
		case ERR_SYNC_FAILED_INSUFFICIENT_STORAGE:
			showMessage(3, StringIds.cc_message_sync_error_over_quota);
			break;
		default:
			showMessage(3, StringIds.cc_message_sync_error);
		}
	}

}
