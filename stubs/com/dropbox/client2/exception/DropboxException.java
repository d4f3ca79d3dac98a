// Stand-in of the Dropbox Core SDK v1 class com.dropbox.client2.exception.DropboxException: only the members this app calls.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
