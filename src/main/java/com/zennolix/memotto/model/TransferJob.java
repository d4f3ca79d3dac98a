/*
 * Records the state of one transfer: a status that starts as DOING and an integer progress that
 * starts at 0. Both are overwritten through setters, and toString prints them as
 * "[status=DOING,progress=0]".
 */
package com.zennolix.memotto.model;

public class TransferJob {


    public enum TransferStatus {
        DOING,
        DONE,
        ERR_SYNC_FAILED,
        ERR_SYNC_FAILED_INSUFFICIENT_STORAGE,
        ERR_LOCK_EXISTS,
        ERR_LOCK_FAILED,
        ERR_INVALID_METAINFO,
        ERR_INVALID_REPOSITORY_KEY,
        ERR_READ_REPOSITORY,
        ERR_WRITE_REPOSITORY,
        ERR
    }

    /**
     * Package-private, so classes in this package can also set these fields directly, without the
     * setters.
     */
    TransferStatus status=TransferStatus.DOING;
    int progress=0;

    public void setStatus(TransferStatus status) {
        this.status = status;
    }

    public TransferStatus getStatus() {
        return status;
    }
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("[status=");
        sb.append(getStatus());
        sb.append(",progress=");
        sb.append(getProgress());
        sb.append("]");
        return sb.toString();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
