// Stand-in of the Dropbox Core SDK v1 class com.dropbox.client2.android.AndroidAuthSession: only the members this app calls.
// There is no web sign-in here: the session is linked exactly when a stored token was set on it.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String token) {
        this.oauth2AccessToken = token;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        this.accessTokenPair = pair;
    }

    /** No authentication activity exists in the stand-in, so an authentication never just finished. */
    public boolean authenticationSuccessful() {
        return false;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful()) {
            throw new IllegalStateException("no authentication in progress");
        }
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public void unlink() {
        oauth2AccessToken = null;
        accessTokenPair = null;
    }

    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }
}
