/*
 * Serializable holder of four byte arrays; serialVersionUID must stay fixed so that stored
 * instances still deserialize.
 */
package com.zennolix.libs.keys.entity;

import java.io.Serializable;

public class KeyStore implements Serializable {

    private static final long serialVersionUID = 43685291646669371L;

    public byte[] masterKeyHash;
    public byte[] databasePassword;
    public byte[] backupPassword;
    public byte[] repositoryPassword;

}
