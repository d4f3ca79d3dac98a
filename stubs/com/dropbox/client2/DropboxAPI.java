// Stand-in of the Dropbox Core SDK v1 class com.dropbox.client2.DropboxAPI: only the members this app calls.
// Files are kept in the local folder named by the system property "dropbox.stub.dir" (a path "/a/b.txt" is the
// file a/b.txt under it). Without that property every call fails with a DropboxException, as if offline.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T> {
    public static final String ROOT_PROPERTY = "dropbox.stub.dir";

    public static class Entry {
        public boolean isDeleted;
    }

    public static class Account {
        public String displayName;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    private File root() throws DropboxException {
        String dir = System.getProperty(ROOT_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            throw new DropboxException("system property " + ROOT_PROPERTY + " is not set");
        }
        return new File(dir);
    }

    private File file(String path) throws DropboxException {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(root(), path);
    }

    /**
     * Only existence is checked here: fileLimit, hash, list and rev are ignored, while the SDK
     * sends them with the request, and the returned entry has isDeleted false.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        if (!file(path).exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
        }
        return new Entry();
    }

    public Account accountInfo() throws DropboxException {
        Account account = new Account();
        // The SDK gives the account holder's display name; this stub gives the name of the local
        // folder.
        account.displayName = root().getName();
        return account;
    }

    public Entry putFileOverwrite(String path, InputStream is, long length, Object listener) throws DropboxException {
        File target = file(path);
        target.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(target)) {
            copy(is, os);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new Entry();
    }

    public void getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
        File source = file(path);
        if (!source.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
        }
        try (InputStream is = new FileInputStream(source)) {
            copy(is, os);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    public void delete(String path) throws DropboxException {
        File target = file(path);
        if (!target.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
        }
        if (!target.delete()) {
            throw new DropboxException("cannot delete " + path);
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) >= 0) {
            os.write(buffer, 0, n);
        }
    }
}
