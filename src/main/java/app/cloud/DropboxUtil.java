/*
 * Wraps Dropbox v2 client calls. createClient builds a DbxClientV2 whose HTTP goes through
 * LocalDropboxRequestor. The async methods run an account lookup or a first-line file read on an
 * AsyncTask, then report through a callback on the main thread. readFirstLine and downloadFile
 * block until the download finishes, and the read task calls readFirstLine from doInBackground. A
 * null access token makes the async methods return without ever calling the callback.
 */
package app.cloud;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import dropboxstub.LocalDropboxRequestor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DropboxUtil {
    public interface AccountCallback {
        void onAccount(FullAccount account);
        void onError(Exception error);
    }

    public interface ReadCallback {
        void onResult(String data);
        void onError(Exception error);
    }

    /**
     * Calls getCurrentAccount in doInBackground and hands the outcome to onPostExecute on the main
     * thread. The error field carries any exception between the two.
     */
    static class FetchAccountTask extends AsyncTask<Void, Void, FullAccount> {
        private DbxClientV2 client;
        private AccountCallback callback;
        private Exception error;

        FetchAccountTask(DbxClientV2 client, AccountCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        protected FullAccount doInBackground(Void... params) {
            try {
                return client.users().getCurrentAccount();
            } catch (DbxException e) {
                e.printStackTrace();
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(FullAccount account) {
            super.onPostExecute(account);
            // A null account with no exception still reaches onError, with a null argument, so
            // implementations must accept a null error.
            if (account == null || error != null) {
                callback.onError(error);
            } else {
                callback.onAccount(account);
            }
        }
    }

    /**
     * Same flow as FetchAccountTask, but calls readFirstLine on path.
     */
    static class ReadFileTask extends AsyncTask<Void, Void, String> {
        private DbxClientV2 client;
        private String path;
        private ReadCallback callback;
        private Exception error;

        ReadFileTask(DbxClientV2 client, String path, ReadCallback callback) {
            this.client = client;
            this.path = path;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return readFirstLine(client, path);
            } catch (DbxException e) {
                e.printStackTrace();
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // readFirstLine returns null for an empty file, and that arrives here as
            // onError(null), not onResult.
            if (result == null || error != null) {
                callback.onError(error);
            } else {
                callback.onResult(result);
            }
        }
    }

    /**
     * accessToken is passed straight to the client without any check.
     */
    public static DbxClientV2 createClient(String accessToken) {
        // Dropbox's servers can't be reached here: the client talks to the local stand-in.
        final DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/memotto").withUserLocale("en_US")
                .withHttpRequestor(new LocalDropboxRequestor()).build();
        return new DbxClientV2(config, accessToken);
    }

    public static void fetchAccount(String accessToken, AccountCallback callback) {
        if (accessToken == null) {
            return;
        }

        // AsyncTask requires execute to be called from the main thread, and each task instance can
        // run only once.
        new FetchAccountTask(createClient(accessToken), callback).execute();
    }

    public static void readFirstLineAsync(String accessToken, String path, ReadCallback callback) {
        if (accessToken == null) {
            return;
        }

        new ReadFileTask(createClient(accessToken), path, callback).execute();
    }

    /**
     * Buffers the whole download in memory, then returns the text before the first line break,
     * decoded with the platform default charset. For example, content "abc\ndef" yields "abc".
     * IOException is wrapped as RuntimeException, while DbxException passes to the caller.
     */
    public static String readFirstLine(DbxClientV2 client, String path) throws DbxException {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
            client.files().download(path).download(ostream);

            ByteArrayInputStream istream = new ByteArrayInputStream(ostream.toByteArray());
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));
            String result = br.readLine();
            br.close();

            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams the download straight into outFile, creating or truncating it. The stream is closed
     * in finally whether or not the download succeeds, and a failure to close is also rethrown
     * unchecked.
     */
    public static void downloadFile(DbxClientV2 client, String path, File outFile) throws DbxException {
        OutputStream ostream = null;
        try {
            ostream = new FileOutputStream(outFile);
            client.files().download(path).download(ostream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
