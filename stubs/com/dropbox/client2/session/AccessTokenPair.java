// Stand-in of the Dropbox Core SDK v1 class com.dropbox.client2.session.AccessTokenPair: only the members this app calls.
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
