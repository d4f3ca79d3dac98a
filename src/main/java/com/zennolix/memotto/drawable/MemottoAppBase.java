/*
 * Application base that sets up encryption keys, the screen lock, sync, notifications and image
 * loading, and exposes them to the rest of the app. onCreate creates the notification channels,
 * then runs initSecurity (receivers, default key, lock timer, key store), then registerProviders
 * and createStorage, which subclasses may override, and finally the image loader. findKey checks
 * the current KeyManager against the master key hash in the stored KeyStore. getDatabasePassword
 * uses a matching key to decrypt the stored database password, which both cipher getters build on.
 * Sync starts only when a key matches and storage is linked.
 */
package com.zennolix.memotto.drawable;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import app.prefs.PrefsStore;
import app.sync.SyncApplication;
import app.db.where.BooleanFilter;
import app.db.where.SelectionBuilder;
import app.helper.CipherFactory;
import app.helper.DropboxStorage;
import app.helper.KeyManager;
import app.helper.SettingsStore;
import app.messaging.MessageIntents;

import com.zennolix.libs.app.BaseApplication;
import com.zennolix.libs.app.BaseSettingsActivity;
import com.zennolix.libs0.keys.entity.KeyStore;
import com.zennolix.libs0.lock.view.CCBlindActivity;
import com.zennolix.libs0.lock.view.LockController;
import com.zennolix.libs0.lock.view.LockTimer;
import com.zennolix.libs0.lock.vc.NoLockController;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.content.NotificationHelper;
import com.zennolix.memotto.core.model.DiaryContract;
import com.zennolix.memotto.core.model.DiaryProvider;
import com.zennolix.memotto.core.p.service.DiarySyncTaskService;
import com.zennolix.memotto.core.vc.list.MainActivity;
import com.zennolix.memotto.core.service.MigrationService;
import com.zennolix.memotto.core.service.SyncJobService;
import com.zennolix.memotto.core.service.SyncService;
import com.zennolix.memotto.app.ui.picker.ImageLoaderConfig;
import com.zennolix.memotto.storage.StorageSettings;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import net.sqlcipher.database.SQLiteDatabase;

public class MemottoAppBase extends BaseApplication
        implements SyncApplication {

    /**
     * Replaced by initSecurity, unlock, findKey and changeKeyManager; read through getKeyManager,
     * which loads the database libraries first.
     */
    private KeyManager keyManager;
    /**
     * Created in registerReceivers during onCreate, so openActivity, the listener methods and
     * redeliverLastMessage depend on onCreate having run.
     */
    private MessageIntents notifier;

    /**
     * Set by link; moved to the back when the screen turns off while a custom key is in use.
     */
    private Activity activity;
    /**
     * Written under this object's lock by setActive.
     */
    private boolean active;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver progressReceiver;
    private Uri uri;
    /**
     * Holds the timer from the last scheduleSync until cancelScheduledSync clears it.
     */
    private Timer syncTimer;
    private DropboxStorage storage;
    private LockController lockController;
    /**
     * Used by getLockController whenever the current key is not a custom key.
     */
    private LockController noLockController = new NoLockController();

    /**
     * Service that startSyncService starts once a key matches and storage is linked.
     */
    private Class<?> serviceClass = DiarySyncTaskService.class;

    /**
     * Both preference stores are given the same file name, so they read and write the same
     * preferences.
     */
    public MemottoAppBase() {
        super();

        PrefsStore.setPrefsName("preferences");
        BaseSettingsActivity.setPrefsName("preferences");

        // From API 26 a single job class is registered; older versions register the migration and
        // sync services instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addJobClass(SyncJobService.class);
        } else {
            addServiceClass(MigrationService.class);
            addServiceClass(SyncService.class);
        }
    }

    /**
     * Notification channel APIs exist only from API 26, so older versions return without doing
     * anything. Otherwise it creates group "group_app" and, inside it, channel "channel" with
     * private lock-screen visibility.
     */
    private void createNotificationChannels() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannelGroup appGroup = new NotificationChannelGroup("group_app",
                getString(StringIds.notification_group_app));
        notificationMgr.createNotificationChannelGroup(appGroup);

        NotificationChannel channelNews = new NotificationChannel("channel",
                getString(StringIds.notification_channel_news),
                NotificationManager.IMPORTANCE_DEFAULT);
        channelNews.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channelNews.setGroup(appGroup.getId());
        notificationMgr.createNotificationChannel(channelNews);
    }

    /**
     * Receivers are registered first, then the default key is installed and the stored locale is
     * applied again. Next the lock timer is created from the stored setting, and last a key store
     * is created if none exists.
     */
    private void initSecurity() {
        // Any Throwable from loading this class is ignored, so startup continues.
        try { Class.forName("android.os.AsyncTask"); } catch (Throwable e){}
        registerReceivers();

        KeyManager keyManager = KeyManager.createDefault();
        this.setKeyManager(keyManager);

        SettingsStore settings = new SettingsStore(this);
        settings.setLocale(settings.getLocale());
        // The lock timer shows CCBlindActivity; getLockController returns it only while a custom
        // key is in use.
        LockController first = new LockTimer(this, CCBlindActivity.class, settings.getLockTimer());
        this.setLockController(first);

        KeyStore store = settings.getKeyStore();
        // Only when no key store is saved is a new one filled from the default key. Later launches
        // keep the existing master key hash and encrypted database password.
        if (store == null) {
            store = new KeyStore();
            keyManager.fillStore(store);
            settings.setKeyStore(store);
        }
    }

    private void releaseResources() {
        unregisterReceivers();
    }

    private void registerReceivers() {
        // BroadcastReceiver
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(Intent.ACTION_USER_PRESENT)){
                }else if(action.equals(Intent.ACTION_SCREEN_ON)){
                }else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                    // With the default key nothing happens; with a custom key the linked
                    // activity's task goes to the background.
                    if (getKeyManager().isCustomKey() && activity != null) {
                        activity.moveTaskToBack(true);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);

        notifier = new MessageIntents();
        notifier.register(this);

        final NotificationHelper notificationHelper = new NotificationHelper(this);

        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as 0, also from a broadcast with no extras at all.
                Bundle b = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                // For example, a broadcast carrying only status=2 gives status 2, progress 0 and
                // remaining 0.
                int status = b.getInt("status");
                int progress = b.getInt("progress");
                int remaining = b.getInt("remaining");

                notificationHelper.updateSyncStatus(status, progress, remaining);
            }
        };
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("SYNC_PROGRESS_ACTION");
        // Not exported: only the app's own sync services send this action.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(progressReceiver, progressFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(progressReceiver, progressFilter);
        }
    }

    /**
     * Undoes registerReceivers; unregisterReceiver throws if a receiver was never registered, so
     * registerReceivers must have run first.
     */
    private void unregisterReceivers() {
        unregisterReceiver(screenReceiver);
        notifier.unregister(this);
        unregisterReceiver(progressReceiver);
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);

        // MultiDex is installed after the base context is attached, because installing it needs
        // that context.
        MultiDex.install(this);
    }

    /**
     * Authority and provider URIs use the same string and must stay equal.
     */
    protected void registerProviders() {
        DiaryContract.setAuthority("com.zennolix.memotto.provider");
        DiaryProvider.addUris("com.zennolix.memotto.provider");
    }

    /**
     * Tries only the current key and never restores one from the access token.
     */
    public boolean canUnlock() {
        return unlock(false);
    }

    /**
     * Also tries the key encoded in the access token when the current key does not match.
     */
    public boolean isSyncAvailable() {
        return unlock(true);
    }

    /**
     * Returns true and stores the key when findKey finds one that matches the stored master key
     * hash; otherwise it returns false and leaves the current key in place.
     */
    private boolean unlock(boolean restore) {
        KeyManager keyManager = findKey(restore);
        if (keyManager == null) {
            return false;
        }
        setKeyManager(keyManager);
        return true;
    }

    public boolean isSyncRunning() {
        return isSyncing();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns false while the key does not match. A native link error during the query is printed
     * and also reported as false.
     */
    public boolean hasDiaries() {
        if (!canUnlock()) {
            return false;
        }
        try {
            String[] projection = new String[] { "_id" };
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(MemottoProvider.Table.DIARY.contentUri, projection, null, null, null);
            boolean hasDiary = cursor.getCount() > 0;
            cursor.close();
            return hasDiary;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts rows whose deleted_flg and marked are both false; unlike hasDiaries it neither checks
     * the key nor catches errors.
     */
    public boolean hasUnmarkedEntries() {
        String[] projection = new String[] { "_id" };
        ContentResolver cr = getContentResolver();
        SelectionBuilder selection = new SelectionBuilder();
        selection.add(new BooleanFilter("deleted_flg", false));
        selection.add(new BooleanFilter("marked", false));
        String sel =  selection.toSql();
        String[] selArgs = selection.getArgs();
        String sortOrder = "time desc";
        Cursor cursor = cr.query(DiaryContract.DiaryColumns.diaryUri, projection, sel, selArgs, sortOrder);
        boolean hasDiary = cursor.getCount() > 0;
        cursor.close();
        return hasDiary;
    }

    /**
     * Cancelling first restarts the delay. For example, calls at 0 s and 3 s start one sync at 8
     * s, on the timer's own thread.
     */
    public void scheduleSync() {
        cancelScheduledSync();

        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startSyncService();
            }
        }, 5000L); // start the sync service after 5 seconds
    }

    /**
     * Does nothing when no timer exists. Otherwise cancel stops pending tasks, purge drops them,
     * and clearing the field lets the next scheduleSync create a new timer.
     */
    public void cancelScheduledSync() {
        if (syncTimer == null) {
            return;
        }
        syncTimer.cancel();
        syncTimer.purge();
        syncTimer = null;
    }

    /**
     * If the current key matches the stored master key hash, it is returned without being stored
     * again. With restore, the access token is decoded as a key and installed only if that key
     * matches. In every other case the result is null.
     */
    public KeyManager findKey(boolean restore) {
        KeyManager keyManager = getKeyManager();
        KeyStore store = new SettingsStore(this).getKeyStore();
        if (!keyManager.isDifferent(store.masterKeyHash)) {
            return keyManager;
        }
        if (restore) {
            String key = getAccessToken();
            if (key != null) {
                keyManager = KeyManager.fromEncodedKey(key);
                if (!keyManager.isDifferent(store.masterKeyHash)) {
                    setKeyManager(keyManager);
                    return keyManager;
                }
            }
        }
        return null;
    }

    @Override
    public KeyManager createKeyManager() {
        return findKey(false);
    }

    public void setActive(boolean active) {
        synchronized(this) {
            this.active = active;
        }
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public void setKeyManager(KeyManager value) {
        keyManager = value;
    }

    public void setLockController(LockController controller)
    {
        lockController = controller;
    }

    protected DropboxStorage createStorage() {
        return new DropboxStorage(this, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    }

    @Override
    public DropboxStorage getStorage() {
        return this.storage;
    }

    @Override
    public LockController getLockController() {
        if (getKeyManager().isCustomKey()) {
            return lockController;
        }

        return noLockController;
    }

    @Override
    public void changeKeyManager(KeyManager l) {
        KeyManager keys = getKeyManager();
        SettingsStore settings = new SettingsStore(this);
        KeyStore store = settings.getKeyStore();
        keys.reencrypt(store, l);
        settings.setKeyStore(store);
        setKeyManager(l);
    }

    public void setStorage(DropboxStorage value) {
        this.storage = value;
    }

    public void openActivity(Class<?> clazz) {
        notifier.open(this, clazz);
    }

    @Override
    public void link(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void removeListener(MessageIntents.Listener l) {
        notifier.removeListener(l);
    }

    @Override
    public void addListener(MessageIntents.Listener l) {
        notifier.addListener(l);
    }

    public void openActivityWithExtras(Class<?> clazz, String action, Bundle extras) {
        notifier.openWithExtras(this, clazz, action, extras);
    }

    /**
     * Same key material as getEncryptCipher, but the cipher is in decrypt mode.
     */
    public Cipher getDecryptCipher() {
        byte[] key = getDatabasePassword();
        if (key == null) {
            return null;
        }

        return CipherFactory.createCipher(key, Cipher.DECRYPT_MODE);
    }

    @Override
    public KeyManager getKeyManager() {
        loadDatabaseLibs();

        return keyManager;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        createNotificationChannels();
        initSecurity();
        registerProviders();

        // The storage comes from createStorage, so a subclass override decides which instance is
        // stored.
        setStorage(createStorage());

        ImageLoaderConfig libraryConfig = new ImageLoaderConfig();
        libraryConfig.initImageLoader(getApplicationContext());
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

        // Releasing resources unregisters both receivers and the message intents registered in
        // onCreate.
        releaseResources();

        ImageLoader.getInstance().destroy();
    }

    @Override
    public void onTrimMemory(int level) {
        // The image loader's memory cache is cleared at every trim level.
        super.onTrimMemory(level);
        ImageLoader.getInstance().clearMemoryCache();
    }

    public Cipher getEncryptCipher() {
        byte[] key = getDatabasePassword();
        if (key == null) {
            return null;
        }

        return CipherFactory.createCipher(key, Cipher.ENCRYPT_MODE);
    }

    /**
     * Returns null when there is no key or the key does not match the stored master key hash.
     * Otherwise it decrypts the stored database password, which both cipher getters use.
     */
    public byte[] getDatabasePassword() {
        KeyManager keyManager = getKeyManager();
        if (keyManager == null) {
            return null;
        }

        KeyStore store = new SettingsStore(this).getKeyStore();
        if (keyManager.isDifferent(store.masterKeyHash)) {
            return null;
        }

        return keyManager.decrypt(store.databasePassword);
    }

    @Override
    public Class<?> getMainActivityClass() {
        return new StorageSettings(this).isSwitchToOldData() ? MainActivity.class : com.zennolix.memotto.core.vc.list.MainActivity.class;
    }

    @Override
    public void redeliverLastMessage() {
        notifier.redeliverLastMessage();
    }

    @Override
    public void startSyncService() {
        if (createKeyManager() == null) {
            return;
        }

        if (!getStorage().isLinked()) {
            return;
        }

        startService(new Intent(this, serviceClass));
    }

    @Override
    public void loadDatabaseLibs() {
        SQLiteDatabase.loadLibs(this);
    }
}
