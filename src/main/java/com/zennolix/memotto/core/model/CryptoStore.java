package com.zennolix.memotto.core.model;

import android.content.Context;

import com.zennolix.memotto.model.SyncSnapshot;

/**
 * Storage of encrypted records and key material; every operation may fail with CryptoException.
 */
public interface CryptoStore {
    SyncSnapshot readKeyBlob(Context context, byte[] data, int i) throws CryptoException;

    EncryptedRecord loadRecord(Context context, String str) throws CryptoException;

    boolean saveRecord(Context context, EncryptedRecord encryptedRecord) throws CryptoException;

    boolean storeKey(Context context, byte[] data, SyncSnapshot syncSnapshot) throws CryptoException;

    boolean deleteRecord(Context context, String str) throws CryptoException;

    boolean hasRecord(Context context, String str) throws CryptoException;

    void unlock() throws CryptoException;
}
