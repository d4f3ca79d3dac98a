/*
 * Contract for a store that keeps encrypted sync snapshots and their EncryptedRecord, with an
 * owner-named lock. Snapshot reads take a key and revision, and writes take a key. Every operation
 * can throw CryptoException.
 */
package com.zennolix.memotto.core.model;

import android.content.Context;

import com.zennolix.memotto.model.SyncSnapshot;

public interface CryptoStore {
    SyncSnapshot readSnapshot(Context context, byte[] key, int revision) throws CryptoException;

    EncryptedRecord loadInfo(Context context, String keyCheck) throws CryptoException;

    boolean saveInfo(Context context, EncryptedRecord info) throws CryptoException;

    boolean writeSnapshot(Context context, byte[] key, SyncSnapshot snapshot) throws CryptoException;

    boolean lock(Context context, String owner) throws CryptoException;

    boolean isLockedByOther(Context context, String owner) throws CryptoException;

    void unlock() throws CryptoException;
}
