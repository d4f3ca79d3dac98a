/*
 * Checked exception that wraps the cause of a failed CryptoStore operation.
 */
package com.zennolix.memotto.core.model;

public class CryptoException extends Exception {
    public CryptoException(Throwable th) {
        super(th);
    }
}
