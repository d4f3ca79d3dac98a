// Stand-in of the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxServerException: only the members this app calls.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public static final int _404_NOT_FOUND = 404;

    /** HTTP status of the failed request. */
    public int error;

    public DropboxServerException(int error) {
        super("server error " + error);
        this.error = error;
    }
}
