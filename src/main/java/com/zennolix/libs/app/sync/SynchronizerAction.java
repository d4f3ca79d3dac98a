/*
 * Runs one Google Drive sync as a set of action methods that a SyncContext step machine calls in
 * turn. Each action starts an asynchronous DriveFileLookup call, and its callback moves the
 * machine on through found, notFound, notify* or error events. The Drive folder id and meta file
 * id are cached in fields and in PrefsStore, while a State object holds the repo id, revisions,
 * lock data and changesets. execute must run first, since it sets the listener that every later
 * result and progress report goes through; subclasses supply the repo name and folder title.
 */
package com.zennolix.libs.app.sync;

import android.content.Context;
import android.util.Log;

import common.lib.app.cloud.Connectivity;
import app.cloud.DriveFileLookup;
import app.prefs.PrefsStore;

import com.google.api.services.drive.model.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each public method is one step of the sync; it ends by raising exactly one event on steps,
 * either right away or from a Drive callback.
 */
public abstract class SynchronizerAction
        implements State.RepoEventListener {
    /**
     * Receives the numeric outcome codes, changeset progress and the count of local changes;
     * reportResult gets 0 at start, negative codes for refusals and failures, 2 after the lock is
     * released and 5 at the end.
     */
    interface ExecuteListener {
        void reportResult(int syncResult);

        void reportProgress(int progress);

        void reportRemaining(int remaining);
    }

    private Context context;
    private SyncAccount account;
    private PrefsStore settings;
    private ExecuteListener listener;
    private State repository;

    /**
     * Stays null until loaded from settings or set by a folder search or create; findMetaByTitle,
     * updateByRemoteChangeset and updateMeta raise an error instead of calling Drive while it is
     * null.
     */
    private String appFolderId = null;
    /**
     * Null until loaded from settings or found or created; the lock steps and findMetaById depend
     * on it.
     */
    private String metaFileId = null;

    /**
     * Built with this object, so each event it receives picks which action method on this class
     * runs next.
     */
    private SyncContext steps;

    /**
     * getRepoName runs here inside the superclass constructor, so a subclass body has not run yet
     * when it is called and its fields are not yet set.
     */
    public SynchronizerAction(Context context, SyncAccount account) {
        this.context = context;
        this.account = account;
        settings = new PrefsStore(context);
        repository = new State(getRepoName());
        // Device id and last-sync info are loaded into the repository before any step can run, so
        // the first meta read compares against stored values.
        setupDeviceId(repository);
        setupLastSyncInfo(repository);

        appFolderId = settings.getAppFolderFileId();
        metaFileId = settings.getMetaFileId();

        // Created last because the step machine calls back into this object, and the fields above
        // must already be set.
        steps = new SyncContext(this);
        steps.setDebugFlag(true);
    }

    /**
     * Creates the folder under the Drive root, then keeps the new id in three places: the field,
     * DriveFileLookup's remembered folder and PrefsStore for later runs.
     */
    public void createAppFolder() {
        Log.d("SynchronizerAction", "createAppFolder");
        DriveFileLookup.createFolder(context, "root", getAppFolderTitle(),
                new DriveFileLookup.IdCallback() {
                    public void onCreated(String id) {
                        appFolderId = id;
                        DriveFileLookup.rememberAppFolder(appFolderId);
                        settings.setAppFolderFileId(appFolderId);
                        steps.notifyCreated();
                    }

                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }
                }
        );
    }

    /**
     * The upload's onWrite first runs onRepositoryChanged, which resets the last-sync revision to
     * 0 and persists it, so a fresh meta file is written from revision 0 with the account
     * password.
     */
    public void createMeta() {
        Log.d("SynchronizerAction", "createMeta");
        DriveFileLookup.createFile(context, "meta",
                new DriveFileLookup.UploadCallback() {
                    @Override
                    public OutputStream onWrite(OutputStream writer)
                            throws IOException {
                        onRepositoryChanged();
                        repository.writeMetaInfo(writer, account.getPassword());
                        return writer;
                    }

                    @Override
                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    // The new meta id is saved to settings so the next run can go to findMetaById
                    // without a title search.
                    @Override
                    public void onUploaded(String fileId) {
                        metaFileId = fileId;
                        settings.setMetaFileId(metaFileId);
                        steps.notifyCreated();
                    }

                });
    }

    /**
     * With no cached id, no Drive call is made and the step machine gets the same notFound event
     * as a remote miss.
     */
    public void findAppFolderById() {
        Log.d("SynchronizerAction", "findAppFolderById");
        if (appFolderId != null) {
            DriveFileLookup.getDriveFile(context, appFolderId,
                    new DriveFileLookup.DriveFileCallback() {
                        public void onFileFound(String fileId) {
                            // A found folder is only re-remembered; its id is already in the field
                            // and in settings.
                            DriveFileLookup.rememberAppFolder(appFolderId);
                            steps.found();
                        }

                        public void failed(Exception ex) {
                            steps.notifyError();
                            Log.d("SynchronizerAction", "failed: " + ex);
                        }

                        public void onNotFound() {
                            steps.notFound();
                        }
                    }
            );
        } else {
            steps.notFound();
        }
    }

    /**
     * Looks for the folder by title under the Drive root; a hit replaces the cached id in the
     * field and in settings.
     */
    public void findAppFolderByTitle() {
        Log.d("SynchronizerAction", "findAppFolderByTitle");
        DriveFileLookup.findFolder(context, "root", getAppFolderTitle(),
                new DriveFileLookup.DriveFileCallback() {
                    public void onFileFound(String fileId) {
                        appFolderId = fileId;
                        DriveFileLookup.rememberAppFolder(appFolderId);
                        settings.setAppFolderFileId(appFolderId);
                        steps.found();
                    }

                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    public void onNotFound() {
                        steps.notFound();
                    }
                }
        );
    }

    /**
     * Only the existence of the meta file counts here; the returned File is not read.
     */
    public void findMetaById() {
        Log.d("SynchronizerAction", "findMetaById");
        if (metaFileId != null) {
            DriveFileLookup.getFile(context, metaFileId,
                    new DriveFileLookup.FileCallback() {
                        @Override
                        public void onFile(com.google.api.services.drive.model.File file) {
                            steps.found();
                        }

                        public void failed(Exception ex) {
                            steps.notifyError();
                            Log.d("SynchronizerAction", "failed: " + ex);
                        }

                        public void onNotFound() {
                            steps.notFound();
                        }
                    }
            );
        } else {
            steps.notFound();
        }
    }

    /**
     * Searches for "meta" inside the app folder, so the folder has to be known first.
     */
    public void findMetaByTitle() {
        Log.d("SynchronizerAction", "findMetaByTitle");
        if (appFolderId == null) {
            Log.d("SynchronizerAction", "mAppFolderFileId must not be null");
            steps.notifyError();
            return;
        }

        DriveFileLookup.findFileByTitle(context, appFolderId, "meta",
                new DriveFileLookup.StringCallback() {
                    @Override
                    public void onFound(String fileId) {
                        metaFileId = fileId;
                        settings.setMetaFileId(metaFileId);
                        steps.found();
                    }

                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    public void onNotFound() {
                        steps.notFound();
                    }
                }
        );
    }

    /**
     * Reports 5 before notifySynced, so the listener sees the result before the machine moves on.
     */
    public void finishSync() {
        Log.d("SynchronizerAction", "finishSync");
        listener.reportResult(5);
        steps.notifySynced();
    }

    /**
     * hasPendingEntries picks the path: with pending entries notifyMaked leads to an upload,
     * otherwise skipUploading bypasses it.
     */
    public void makeLocalChangeset() {
        Log.d("SynchronizerAction", "makeLocalChangeset");
        // The local rows are collected into the repository through this object's applyTo.
        repository.applyChanges(this);
        // The count of local changes is reported whether or not there is anything to upload,
        // before the next step runs (it may run to the end of the sync inside this call).
        listener.reportRemaining(repository.getAppliedCount());
        if (repository.hasPendingEntries()) {
            steps.notifyMaked();
        } else {
            Log.d("SynchronizerAction", "skip uploading");
            steps.skipUploading();
        }
    }

    /**
     * Only reports -6; no event is raised on steps here.
     */
    public void onFoundOtherLock() {
        Log.d("SynchronizerAction", "onFoundOtherLock");
        listener.reportResult(-6);
    }

    public void onSyncError() {
        Log.d("SynchronizerAction", "onSyncError");
        // A failed Drive step ends the run, so the service may start the next one.
        listener.reportResult(-5);
    }

    public void onInvalidPasswordSpecified() {
        Log.d("SynchronizerAction", "onInvalidPasswordSpecified");
        listener.reportResult(-10);
    }

    /**
     * Sets the revision to 0 before storeRepoId so the reset revision is what gets persisted along
     * with the adopted repo id, then calls onReset.
     */
    public void onRepositoryChanged() {
        Log.d("SynchronizerAction", "onRepositoryChanged");
        repository.setLastSyncRev(0);
        storeRepoId(repository);
        onReset();
    }

    /**
     * onRead only parses the meta into the repository; every decision waits until onFinished, once
     * the whole file is read.
     */
    public void readMeta() {
        Log.d("SynchronizerAction", "readMeta");
        DriveFileLookup.readFile(context, metaFileId,
                new DriveFileLookup.ReadCallback() {
                    @Override
                    public InputStream onRead(InputStream reader)
                            throws IOException {
                        repository.readMetaInfo(reader);
                        return reader;
                    }

                    @Override
                    public void onFinished() {
                        // The password is checked before the repo comparison, so a wrong password
                        // stops the sync even for a known repo.
                        if (!repository.checkPassword(account.getPassword())) {
                            steps.notifyInvalidPassword();
                        } else {
                            // The same repo, or a first sync, reads the remote data; another repo
                            // raises notifyRepositoryChanged, which restarts from revision 0.
                            if (repository.isSameRepo()
                                    || repository.isFirstSync()) {
                                steps.notifyReadingDone();
                            } else {
                                steps.notifyRepositoryChanged();
                            }
                        }
                    }

                    @Override
                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    @Override
                    public void onNotFound() {
                        steps.notFound();
                    }


                }
        );
    }

    /**
     * The lock state lives in the meta file's Drive description rather than in its content.
     */
    public void readMetaProp() {
        Log.d("SynchronizerAction", "readMetaProp");

        readMetaDescription();
    }

    /**
     * Downloads the changeset that currentChangeset names from the app folder, applies it, and
     * loops through updateNext until nextChangeset reports none left.
     */
    public void updateByRemoteChangeset() {
        Log.d("SynchronizerAction", "updateByRemoteChangeset");
        if (appFolderId == null) {
            Log.d("SynchronizerAction", "mAppFolderFileId must not be null");
            steps.notifyError();
            return;
        }
        DriveFileLookup.downloadFile(context, appFolderId,
                repository.currentChangeset(),
                new DriveFileLookup.ReadCallback() {
                    @Override
                    public InputStream onRead(final InputStream reader) throws IOException {
                        // copy the download into a local file before opening it as a zip
                        OutputStream writer = context.openFileOutput("changeset.zip", Context.MODE_PRIVATE);
                        byte[] buffer = new byte[4096];
                        int size = 0;
                        while ((size = reader.read(buffer)) != -1) {
                            writer.write(buffer, 0, size);
                        }
                        writer.close();
                        java.io.File temp = new java.io.File(context.getFilesDir(), "changeset.zip");
                        try {
                            ZipFile input = new ZipFile(temp);
                            // The password is set only when the archive says it is encrypted, so
                            // plain archives open without one.
                            if (input.isEncrypted()) {
                                input.setPassword(account.getPassword());
                            }
                            repository.readChangesets(input, SynchronizerAction.this);
                            // Revision and repo id are persisted after each applied changeset, so
                            // a run cut short keeps the changesets already applied.
                            repository.incrementRev();
                            storeRepoId(repository);
                        } catch (ZipException e) {
                            // zip4j failures are rethrown unchecked, because onRead only declares
                            // IOException.
                            throw new RuntimeException(e);
                        }
                        // Only reached on success; an exception above leaves changeset.zip in
                        // place until the next download overwrites it.
                        temp.delete();
                        return reader;
                    }

                    @Override
                    public void onFinished() {
                        // Progress is reported after each changeset; after the last one the list
                        // is cleared before notifyUpdated.
                        boolean more = repository.nextChangeset();
                        listener.reportProgress(repository.getProgress());
                        if (more) {
                            steps.updateNext();
                        } else {
                            repository.clearChangesets();
                            steps.notifyUpdated();
                        }
                    }

                    @Override
                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    @Override
                    public void onNotFound() {
                        steps.notifyError();
                    }
                }
        );
    }

    /**
     * Overwrites "meta" in the app folder with JSON; onWrite persists the repo id first, so the
     * stored and uploaded values match.
     */
    public void updateMeta() {
        Log.d("SynchronizerAction", "updateMeta");
        if (appFolderId == null) {
            Log.d("SynchronizerAction", "mAppFolderFileId must not be null");
            steps.notifyError();
            return;
        }

        DriveFileLookup.uploadFile(context, appFolderId, "meta", "application/json",
                new DriveFileLookup.WriteCallback() {
                    @Override
                    public OutputStream onWrite(OutputStream writer) throws IOException {
                        Log.d("SynchronizerAction", "updateMeta.write");
                        storeRepoId(repository);
                        repository.writeMetaInfo(writer, account.getPassword());
                        return writer;
                    }

                    @Override
                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    @Override
                    public void onNotFound() {
                        steps.notifyError();
                    }

                    @Override
                    public void onWritten(String fileId) {
                        Log.d("SynchronizerAction", "updateMeta.finished");
                        steps.notifyUpdated();
                    }
                }
        );
    }

    /**
     * Takes the lock by putting this device's JSON into the meta file's description.
     */
    public void updateMetaLocked() {
        Log.d("SynchronizerAction", "updateMetaLocked");
        updateMetaDescription(repository.toDeviceJson(),
                new DriveFileLookup.DoneCallback() {
                    public void onDone() {
                        steps.notifyLocked();
                    }

                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }
                }
        );
    }

    /**
     * An empty description is what readMetaDescription treats as no lock at all.
     */
    public void updateMetaUnlocked() {
        Log.d("SynchronizerAction", "updateMetaUnlocked");
        updateMetaDescription("",
                new DriveFileLookup.DoneCallback() {
                    public void onDone() {
                        // Result 2 is reported once the lock is released, before finishSync
                        // reports 5.
                        listener.reportResult(2);
                        steps.notifyUnlocked();
                    }

                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                }
        );
    }

    /**
     * Uploads the next changeset as a zip streamed straight into the Drive upload, so no local
     * temp file is used.
     */
    public void uploadLocalChangeset() {
        Log.d("SynchronizerAction", "uploadLocalChangeset");
        String id = repository.nextChangesetName();
        DriveFileLookup.overwriteFile(context, id,
                new DriveFileLookup.UploadCallback() {
                    @Override
                    public OutputStream onWrite(OutputStream writer) {
                        ZipModel config = new ZipModel();
                        ZipParameters writerParams = new ZipParameters();
                        writerParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                        writerParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                        // Entries come from streams the repository writes, not from files on disk,
                        // so zip4j is told the source is external.
                        writerParams.setSourceExternalStream(true);
                        // Encryption settings and the password are applied only when the account
                        // is marked encrypted; otherwise entries are just deflated.
                        if (account.isEncrypted()) {
                            writerParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                            writerParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                            writerParams.setEncryptFiles(true);
                            writerParams.setPassword(account.getPassword());
                        }
                        // The zip stream wraps Drive's writer and is returned, so whatever closes
                        // the returned stream also finishes the zip.
                        ZipOutputStream input = new ZipOutputStream(writer, config);
                        repository.writeChangeset(input, writerParams, SynchronizerAction.this);
                        return input;
                    }

                    @Override
                    public void failed(Exception ex) {
                        steps.notifyError();
                        Log.d("SynchronizerAction", "failed: " + ex);
                    }

                    @Override
                    public void onUploaded(String id) {
                        onFinished();
                        // The revision goes up only after Drive confirms the upload, so a failed
                        // upload leaves it unchanged.
                        repository.incrementRev();
                        steps.notifyUploaded();
                    }
                }
        );
    }

    /**
     * Progress is reported before the branch; beginChangesets returning false skips the download
     * loop entirely.
     */
    public void checkRemoteChangeset() {
        Log.d("SynchronizerAction", "checkRemoteChangeset");
        listener.reportProgress(repository.getProgress());
        if (repository.beginChangesets()) {
            steps.startUpdating();
        } else {
            steps.skipUpdating();
        }
    }

    /**
     * A stored device id wins over the repository's; with an empty stored id, the repository's own
     * id is saved, so later runs reuse it.
     */
    private void setupDeviceId(State repository) {
        Log.i("SynchronizerAction", "setupDeviceId");
        String deviceId = settings.getSyncDevUuid();
        if (!deviceId.isEmpty()) {
            Log.i("SynchronizerAction", "setDeviceId:" + deviceId);
            repository.setDeviceId(deviceId);
        } else {
            deviceId = repository.getDeviceId();
            settings.setSyncDevUuid(deviceId);
            Log.i("SynchronizerAction", "storeDeviceId:" + deviceId);
        }
    }

    /**
     * The remote repo id is adopted before the current repo id and revision are persisted.
     */
    private void storeRepoId(State repository) {
        // Called when the repo changes, after each downloaded changeset and before each meta
        // upload, so settings track the repository's last-sync repo and revision.
        Log.i("SynchronizerAction", "storeRepoId");
        repository.commitRemoteRepo();
        String repoId = repository.getLastSyncRepoId();
        int revNo = repository.getLastSyncRev();
        settings.setSyncRepoUuid(repoId);
        settings.setSyncRepoRev(revNo);
        Log.i("SynchronizerAction", "storeRepoId/RevNo:" + repoId + ":" + revNo);
    }

    /**
     * The listener must be set before anything else, since every report in this class goes through
     * it, including those raised later by Drive callbacks.
     */
    public void execute(ExecuteListener reporter) {
        Log.d("SynchronizerAction", "execute");
        listener = reporter;

        // Reports 0, then runs the guards in a fixed order, each reporting its own code and
        // returning: -9 when auth is needed, -1 when the password is missing, -2 when offline, -3
        // when off Wi-Fi with Wi-Fi-only on, -4 with no Google account.
        listener.reportResult(0);

        boolean authRequired = account.isAuthRequired();
        if (authRequired) {
            Log.d("SynchronizerAction", "auth required");
            listener.reportResult(-9);
            return;
        }

        boolean passwordMissing = account.isPasswordMissing();
        if (passwordMissing) {
            Log.d("SynchronizerAction", "password not specified");
            listener.reportResult(-1);
            return;
        }

        boolean connected = Connectivity.isConnected(context);
        if (!connected) {
            Log.d("SynchronizerAction", "not Connected");
            listener.reportResult(-2);
            return;
        }

        boolean wifiConnected = Connectivity.isWifiConnected(context);
        // Being off Wi-Fi blocks the sync only when the Wi-Fi-only setting is on; any other
        // connection is enough otherwise.
        if (!wifiConnected && settings.isSyncOnlyWifi()) {
            Log.d("SynchronizerAction", "not WiFi Connected");
            listener.reportResult(-3);
            return;
        }

        String email = settings.getGoogleAccount();
        if (email.isEmpty()) {
            Log.d("SynchronizerAction", "not logged in");
            listener.reportResult(-4);
            return;
        }

        // Only after every guard passes is the step machine entered and started; from here on
        // control moves through its callbacks.
        steps.enter();
        steps.start();
    }

    /**
     * The revision is applied only together with a non-empty stored repo id; otherwise the
     * repository keeps its own defaults for both.
     */
    private void setupLastSyncInfo(State repository) {
        Log.i("SynchronizerAction", "setupLastSyncInfo");
        String repoId = settings.getSyncRepoUuid();
        int revNo = settings.getSyncRepoRev();
        if (!repoId.isEmpty()) {
            Log.i("SynchronizerAction", "setLastSyncRepoId:" + repoId + ":" + revNo);
            repository.setLastSyncRepoId(repoId);
            repository.setLastSyncRev(revNo);
        }
    }

    /**
     * With no meta id, the callback's own failed handler runs with a null exception, so the caller
     * raises notifyError and logs "failed: null".
     */
    private void updateMetaDescription(String description, DriveFileLookup.DoneCallback callback) {
        Log.d("SynchronizerAction", "updateMetaDescription");
        if (metaFileId == null) {
            Log.d("SynchronizerAction", "mMetaFileId must not be null");
            callback.failed(null);
        } else {
            DriveFileLookup.updateFile(context, metaFileId, description, callback);
        }
    }

    /**
     * Reads the meta file's Drive description: null or empty means no lock; otherwise readLock
     * parses it and isLocked picks the lock event.
     */
    private void readMetaDescription() {
        Log.d("SynchronizerAction", "readMetaDescription");
        if (metaFileId == null) {
            Log.d("SynchronizerAction", "mMetaFileId must not be null");
            steps.notifyError();
        } else {
            DriveFileLookup.getFile(context, metaFileId,
                    new DriveFileLookup.FileCallback() {
                        @Override
                        public void onFile(com.google.api.services.drive.model.File file) {
                            String descr = file.getDescription();
                            if (descr == null || descr.length() == 0) {
                                steps.notFoundAnyLock();
                            } else {
                                repository.readLock(descr);
                                // When isLocked is false after reading the description, the lock
                                // is treated as another device's; when it is true, it is treated
                                // as this device's own.
                                if (!repository.isLocked()) {
                                    steps.foundOthersLock();
                                } else {
                                    steps.foundMyLock();
                                }
                            }
                        }

                        @Override
                        public void failed(Exception ex) {
                            steps.notifyError();
                            Log.d("SynchronizerAction", "failed: " + ex);
                        }

                        @Override
                        public void onNotFound() {
                            steps.notifyError();
                        }
                    }
            );
        }
    }

    /**
     * Called once from the constructor to name the State, before any subclass fields are set.
     */
    protected abstract String getRepoName();

    /**
     * Title of the folder created or searched for directly under the Drive root.
     */
    protected abstract String getAppFolderTitle();
}
