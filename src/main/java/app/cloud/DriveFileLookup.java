/*
 * Each public operation wraps its Drive calls in an anonymous Task, and execute runs Task.work
 * against a Drive client built fresh for that call. run turns a thrown exception into the result
 * value, and deliver sorts that value: the NOT_FOUND sentinel or a 404 response goes to notFound,
 * any other exception to failed, and anything else to done. Tasks that do not override notFound
 * report a missing file through failed. The static appFolderId is shared by every call and is read
 * by createFile and overwriteFile, so rememberAppFolder must run before them. Content produced by
 * an upload callback is buffered fully in memory before the request is sent.
 */
package app.cloud;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.prefs.PrefsStore;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive (v3) file operations for the signed-in account (PrefsStore.getGoogleAccount()).
 * Called from the main thread, the work runs on a new thread and the callback is posted back to
 * the main thread; called from any other thread, the work and the callback run on that thread.
 */
public class DriveFileLookup {

    /**
     * Drive's folder type, used both as a query filter by findFolder and as the type given to
     * folders made by createFolder.
     */
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /**
     * Sentinel compared by identity in deliver; a bare Object can never equal a real file id or
     * metadata object, so it cannot be mistaken for a result.
     */
    private static final Object NOT_FOUND = new Object();

    /**
     * Null until rememberAppFolder is called; overwriteFile then fails, because findId passes the
     * null id to escape.
     */
    private static String appFolderId;

    // callbacks -----------------------------------------------

    public interface Callback {
        void onSuccess(String fileId);

        void failed(Exception e);
    }

    public interface DriveFileCallback {
        void onFileFound(String fileId);

        void failed(Exception e);

        void onNotFound();
    }

    public interface IdCallback {
        void onCreated(String id);

        void failed(Exception e);
    }

    /**
     * onWrite receives the in-memory buffer and returns the stream to close, which may wrap it;
     * the bytes are read only after that close.
     */
    public interface UploadCallback {
        OutputStream onWrite(OutputStream writer) throws IOException;

        void failed(Exception e);

        void onUploaded(String fileId);
    }

    public interface FileCallback {
        void onFile(File file);

        void failed(Exception e);

        void onNotFound();
    }

    public interface StringCallback {
        void onFound(String fileId);

        void failed(Exception e);

        void onNotFound();
    }

    /**
     * onRead receives the file's media stream and returns a stream that is closed afterwards;
     * onFinished then follows with no data.
     */
    public interface ReadCallback {
        InputStream onRead(InputStream reader) throws IOException;

        void onFinished();

        void failed(Exception e);

        void onNotFound();
    }

    /**
     * onNotFound fires when no file with the title exists in the folder; in that case nothing is
     * created and onWrite is never called.
     */
    public interface WriteCallback {
        OutputStream onWrite(OutputStream writer) throws IOException;

        void failed(Exception e);

        void onNotFound();

        void onWritten(String fileId);
    }

    public interface DoneCallback {
        void onDone();

        void failed(Exception e);
    }

    // operations ----------------------------------------------

    /**
     * The folder that createFile and overwriteFile write into.
     */
    public static void rememberAppFolder(String folderId) {
        appFolderId = folderId;
    }

    /**
     * The file is streamed from disk through FileContent rather than buffered; a null parentId
     * makes create leave the parents unset.
     */
    public static void upload(Context context, final java.io.File file, final String parentId, final String title,
                              final String mimeType, final Callback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                return create(drive, parentId, title, null, new FileContent(mimeType, file));
            }

            void done(Object result) {
                callback.onSuccess((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }
        });
    }

    /**
     * No type filter is applied, so a folder with the same name matches too.
     */
    public static void find(Context context, final String parentId, final String title, final DriveFileCallback callback) {
        find(context, parentId, title, null, callback);
    }

    public static void findFolder(Context context, final String parentId, final String title, final DriveFileCallback callback) {
        find(context, parentId, title, FOLDER_MIME, callback);
    }

    /**
     * When several files match, the id of the first one in the list response is reported.
     */
    private static void find(Context context, final String parentId, final String title, final String mimeType,
                             final DriveFileCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                return findId(drive, parentId, title, mimeType);
            }

            void done(Object result) {
                callback.onFileFound((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }

            void notFound(Exception cause) {
                callback.onNotFound();
            }
        });
    }

    /**
     * Passing null content makes create send a metadata-only request.
     */
    public static void createFolder(Context context, final String parentId, final String title, final IdCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                return create(drive, parentId, title, FOLDER_MIME, null);
            }

            void done(Object result) {
                callback.onCreated((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }
        });
    }

    /**
     * Creates a new file in the app folder with what the callback writes.
     */
    public static void createFile(Context context, final String title, final UploadCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                // appFolderId is read when the work runs, not when createFile is called.
                return create(drive, appFolderId, title, null, write(callback));
            }

            void done(Object result) {
                callback.onUploaded((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }
        });
    }

    /**
     * Replaces the content of the app folder's file with that title, or creates it.
     */
    public static void overwriteFile(Context context, final String title, final UploadCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                // Two requests: a list query, then either a create or an update; the callback
                // writes its content in both cases.
                Object id = findId(drive, appFolderId, title, null);
                AbstractInputStreamContent content = write(callback);
                if (id == NOT_FOUND) {
                    return create(drive, appFolderId, title, null, content);
                }
                // An empty File as metadata leaves name and parents as they are and replaces only
                // the content. UploadCallback has no not-found method, so a 404 here reaches
                // callback.failed through Task.notFound.
                return drive.files().update((String) id, new File(), content).setFields("id").execute().getId();
            }

            void done(Object result) {
                callback.onUploaded((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }
        });
    }

    /**
     * Confirms that the id names a live file; a trashed file counts as not found just like a
     * deleted one.
     */
    public static void getDriveFile(Context context, final String fileId, final DriveFileCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                File file = getMetadata(drive, fileId);
                // Turning null into NOT_FOUND is what routes the missing case to onNotFound
                // instead of done.
                return file == null ? NOT_FOUND : file.getId();
            }

            void done(Object result) {
                callback.onFileFound((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }

            void notFound(Exception cause) {
                callback.onNotFound();
            }
        });
    }

    /**
     * Only id, name, description and trashed are requested, so the other getters on the delivered
     * File return null.
     */
    public static void getFile(Context context, final String fileId, final FileCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                File file = getMetadata(drive, fileId);
                return file == null ? NOT_FOUND : file;
            }

            void done(Object result) {
                callback.onFile((File) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }

            void notFound(Exception cause) {
                callback.onNotFound();
            }
        });
    }

    public static void findFileByTitle(Context context, final String folderId, final String title, final StringCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                return findId(drive, folderId, title, null);
            }

            void done(Object result) {
                callback.onFound((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }

            void notFound(Exception cause) {
                callback.onNotFound();
            }
        });
    }

    /**
     * A 404 from the media request is routed by deliver to ReadTask.notFound and so to onNotFound.
     */
    public static void readFile(Context context, final String fileId, final ReadCallback callback) {
        execute(context, new ReadTask(callback) {
            Object work(Drive drive) throws Exception {
                return read(drive, fileId);
            }
        });
    }

    /**
     * Takes two requests: a title lookup, then the media download of the first match.
     */
    public static void downloadFile(Context context, final String folderId, final String name, final ReadCallback callback) {
        execute(context, new ReadTask(callback) {
            Object work(Drive drive) throws Exception {
                Object id = findId(drive, folderId, name, null);
                return id == NOT_FOUND ? NOT_FOUND : read(drive, (String) id);
            }
        });
    }

    /**
     * Replaces the content of an existing file found by title in the folder.
     */
    public static void uploadFile(Context context, final String folderId, final String title, final String mimeType,
                                  final WriteCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                // Returning the sentinel before onWrite means a missing file is reported without
                // the callback producing any content.
                Object id = findId(drive, folderId, title, null);
                if (id == NOT_FOUND) {
                    return NOT_FOUND;
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The returned stream is closed before toByteArray so that any wrapping stream has
                // flushed everything into the buffer.
                callback.onWrite(buffer).close();
                ByteArrayContent content = new ByteArrayContent(mimeType, buffer.toByteArray());
                // Only the content is replaced; the metadata, name included, stays as it is.
                return drive.files().update((String) id, new File(), content).setFields("id").execute().getId();
            }

            void done(Object result) {
                callback.onWritten((String) result);
            }

            void failed(Exception e) {
                callback.failed(e);
            }

            void notFound(Exception cause) {
                callback.onNotFound();
            }
        });
    }

    /**
     * Metadata-only update that sets the description and leaves the other fields unchanged; the
     * returned id is dropped and only onDone is called.
     */
    public static void updateFile(Context context, final String fileId, final String description, final DoneCallback callback) {
        execute(context, new Task() {
            Object work(Drive drive) throws Exception {
                return drive.files().update(fileId, new File().setDescription(description)).setFields("id").execute().getId();
            }

            void done(Object result) {
                callback.onDone();
            }

            void failed(Exception e) {
                callback.failed(e);
            }
        });
    }

    // internals -----------------------------------------------

    private abstract static class Task {
        /**
         * Does the Drive calls; returns NOT_FOUND when the file is missing.
         */
        abstract Object work(Drive drive) throws Exception;

        /**
         * Receives whatever work returned that is neither the sentinel nor an exception.
         */
        abstract void done(Object result);

        abstract void failed(Exception e);

        /**
         * For the sentinel the cause is a new FileNotFoundException, and for a 404 it is the
         * GoogleJsonResponseException itself.
         */
        void notFound(Exception cause) {
            failed(cause);
        }
    }

    /**
     * Shared callback routing for readFile and downloadFile; subclasses supply only work, which
     * calls read.
     */
    private abstract static class ReadTask extends Task {
        private final ReadCallback callback;

        ReadTask(ReadCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns the file id only so that deliver calls done; done ignores the value.
         */
        Object read(Drive drive, String fileId) throws IOException {
            InputStream in = drive.files().get(fileId).executeMediaAsInputStream();
            try {
                // If onRead throws, the finally block still closes the media stream and the
                // exception reaches run, which hands it to failed.
                callback.onRead(in).close();
            } finally {
                in.close();
            }
            return fileId;
        }

        void done(Object result) {
            callback.onFinished();
        }

        void failed(Exception e) {
            callback.failed(e);
        }

        void notFound(Exception cause) {
            callback.onNotFound();
        }
    }

    private static void execute(final Context context, final Task task) {
        // On a plain thread myLooper is null, which differs from the main looper, so that thread
        // also takes this synchronous path and deliver runs before execute returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            deliver(task, run(context, task));
            return;
        }
        // The Handler is bound to the main looper before the worker starts, so the posted delivery
        // always runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = DriveFileLookup.run(context, task);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(task, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the work's result, or the exception it threw.
     */
    private static Object run(Context context, Task task) {
        try {
            // getDrive sits inside the try, so failures while building the client are reported
            // through failed as well.
            return task.work(getDrive(context));
        } catch (Exception e) {
            // The exception is returned as a value, so deliver tells failure from success by
            // instanceof; work must therefore never return an Exception as a real result.
            return e;
        }
    }

    private static void deliver(Task task, Object result) {
        // The sentinel is checked first, and the 404 test must come before the general Exception
        // test because a GoogleJsonResponseException is itself an Exception. Example: reading a
        // deleted file id gives a 404, which ends in ReadCallback.onNotFound.
        if (result == NOT_FOUND) {
            task.notFound(new FileNotFoundException());
        } else if (result instanceof GoogleJsonResponseException
                && ((GoogleJsonResponseException) result).getStatusCode() == 404) {
            task.notFound((Exception) result);
        } else if (result instanceof Exception) {
            task.failed((Exception) result);
        } else {
            // A null result also lands here, as done(null).
            task.done(result);
        }
    }

    /**
     * Builds a new client and credential on every call; nothing is cached between operations.
     */
    private static Drive getDrive(Context context) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context.getApplicationContext(), Collections.singleton(DriveScopes.DRIVE));
        // The account name comes from PrefsStore, and the account type is Google's.
        credential.setSelectedAccount(new Account(new PrefsStore(context).getGoogleAccount(), "com.google"));
        // Setting "drive.root.url" points the client at another Drive server (one that takes no Google sign-in).
        String rootUrl = System.getProperty("drive.root.url");
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), rootUrl == null ? credential : null)
                .setApplicationName(context.getPackageName());
        return (rootUrl == null ? builder : builder.setRootUrl(rootUrl)).build();
    }

    /**
     * Example: parentId abc and title It's give the query 'abc' in parents and name = 'It\'s' and
     * trashed = false. Returns either an id String or NOT_FOUND.
     */
    private static Object findId(Drive drive, String parentId, String title, String mimeType) throws IOException {
        String q = "'" + escape(parentId) + "' in parents and name = '" + escape(title) + "' and trashed = false";
        if (mimeType != null) {
            q += " and mimeType = '" + mimeType + "'";
        }
        // Only ids are requested, and only the drive space is searched.
        FileList list = drive.files().list().setQ(q).setSpaces("drive").setFields("files(id)").execute();
        List<File> files = list.getFiles();
        return files == null || files.isEmpty() ? NOT_FOUND : files.get(0).getId();
    }

    /**
     * Returns null for a missing or trashed file.
     */
    private static File getMetadata(Drive drive, String fileId) throws IOException {
        File file;
        try {
            file = drive.files().get(fileId).setFields("id, name, description, trashed").execute();
        } catch (GoogleJsonResponseException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
        // Boolean.TRUE.equals treats a missing trashed value as not trashed.
        return Boolean.TRUE.equals(file.getTrashed()) ? null : file;
    }

    /**
     * With null content this is a metadata-only create, and only the new id is requested back.
     */
    private static String create(Drive drive, String parentId, String title, String mimeType,
                                 AbstractInputStreamContent content) throws IOException {
        File metadata = new File().setName(title).setMimeType(mimeType);
        if (parentId != null) {
            metadata.setParents(Collections.singletonList(parentId));
        }
        Drive.Files.Create request = content == null
                ? drive.files().create(metadata)
                : drive.files().create(metadata, content);
        return request.setFields("id").execute().getId();
    }

    /**
     * Closes what the callback returned (which may wrap the buffer) and takes the buffer's bytes.
     */
    private static AbstractInputStreamContent write(UploadCallback callback) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        callback.onWrite(buffer).close();
        // The content type is always application/octet-stream, whatever the callback wrote.
        return new ByteArrayContent("application/octet-stream", buffer.toByteArray());
    }

    /**
     * Backslashes are doubled first so the ones added for quotes are not doubled again. Example:
     * a'b\c becomes a'b\\c, then a\'b\\c.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
