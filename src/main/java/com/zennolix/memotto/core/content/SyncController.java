package com.zennolix.memotto.core.content;

import android.net.Uri;

import com.zennolix.memotto.storage.diary.DiaryEntry;

import java.util.ArrayList;

/**
 * Host interface of the diary editor: its tabs read the entry being edited (getDiary) and
 * add, rotate and remove its photos through it, with photo ids exchanged as strings.
 */
public interface SyncController {
    public void showNoteTab();
    public void refreshWeather();
    public void locate();
    public void refreshPages();
    public ArrayList<String> getPhotoIds();
    public void deletePhotos(ArrayList<String> ids);
    public String rotatePhoto(String photoId, int rotation);
    public DiaryEntry getDiary();
    public String addPhoto(Uri uri);
}
