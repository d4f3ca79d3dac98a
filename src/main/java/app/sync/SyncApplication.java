/*
 * Declares what the sync code needs from the host application: loading database libraries,
 * starting the sync service, message listeners, the lock controller, linking from an Activity,
 * folder selection, KeyManager access and the DropboxStorage instance.
 */
package app.sync;

import android.app.Activity;

import app.helper.DropboxStorage;
import app.helper.KeyManager;
import app.messaging.MessageIntents;
import com.zennolix.libs0.lock.view.LockController;

public interface SyncApplication {
	void loadDatabaseLibs();
	void startSyncService();
	void redeliverLastMessage();
	Class<?> getMainActivityClass();
	void addListener(MessageIntents.Listener listener);
	void removeListener(MessageIntents.Listener listener);
	LockController getLockController();
	void link(Activity activity);
	void selectFolder(String key);
	void changeKeyManager(KeyManager keyManager);
	void setKeyManager(KeyManager keyManager);
	KeyManager getKeyManager();
	KeyManager createKeyManager();
	DropboxStorage getStorage();
}
