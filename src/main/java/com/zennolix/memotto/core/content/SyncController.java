package com.zennolix.memotto.core.content;

import android.net.Uri;

import com.zennolix.memotto.storage.diary.DiaryEntry;

import java.util.ArrayList;

/**
 * Control and state interface for synchronisation, with pending ids exchanged as a list of
 * strings.
 */
public interface SyncController {
    public void start();
    public void stop();
    public void flush();
    public void reset();
    public ArrayList<String> getPending();
    public void setPending(ArrayList<String> ids);
    public String lookupValue(String key, int size);
    public DiaryEntry getSyncStatus();
    public String getMimeType(Uri uri);
}
