package com.zennolix.libs.app.sync;

/**
 * What a sync run may use: the repository password, or the reason there is none (app locked, or
 * encryption on without a stored password). An empty password means an unencrypted repository.
 */
public class SyncAccount {

    /**
     * LOCKED and NO_PASSWORD carry a null password, so isEncrypted is false for both; check the
     * flags before using the password.
     */
    public static final SyncAccount LOCKED = new SyncAccount(null, true, false);
    public static final SyncAccount NO_PASSWORD = new SyncAccount(null, false, true);

    private final String password;
    private final boolean authRequired;
    private final boolean passwordMissing;

    private SyncAccount(String password, boolean authRequired, boolean passwordMissing) {
        this.password = password;
        this.authRequired = authRequired;
        this.passwordMissing = passwordMissing;
    }

    public static SyncAccount of(String password) {
        return new SyncAccount(password, false, false);
    }

    public String getPassword() {
        return password;
    }

    public boolean isEncrypted() {
        // Both null and "" count as unencrypted.
        return password != null && password.length() > 0;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public boolean isPasswordMissing() {
        return passwordMissing;
    }
}
