/*
 * Serializable holder of four byte arrays, with the same fields and serialVersionUID as the other
 * KeyStore class.
 */
package com.zennolix.libs0.keys.entity;

import java.io.Serializable;

public class KeyStore implements Serializable {

    private static final long serialVersionUID = 43685291646669371L;

    public byte[] masterKeyHash;
    public byte[] databasePassword;
    public byte[] backupPassword;
    public byte[] repositoryPassword;

}
