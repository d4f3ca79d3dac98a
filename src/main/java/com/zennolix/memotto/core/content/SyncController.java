package com.zennolix.memotto.core.content;

import android.net.Uri;

import com.zennolix.memotto.storage.diary.DiaryEntry;

import java.util.ArrayList;

/**
 * Host interface of the diary editor: its tabs read the entry being edited (getSyncStatus) and
 * add, rotate and remove its photos through it, with photo ids exchanged as strings.
 */
public interface SyncController {
    public void start();
    public void stop();
    public void flush();
    public void reset();
    public ArrayList<String> getPhotoIds();
    public void deletePhotos(ArrayList<String> ids);
    public String rotatePhoto(String photoId, int rotation);
    public DiaryEntry getSyncStatus();
    public String addPhoto(Uri uri);
}
