package com.zennolix.memotto.core.model;

import android.net.Uri;

import com.zennolix.memotto.app.model.entry.Memo;

import java.util.ArrayList;

/**
 * Host interface of the older diary editor: its tabs read the entry being edited (getDiary) and
 * add, rotate and remove its photos through it.
 */
public interface DiaryView {
    void showNoteTab();

    void refreshPages();

    int rotatePhoto(int photoId, int rotation);

    int addPhoto(Uri uri);

    ArrayList<Integer> getPhotoIds();

    Memo getDiary();

    void refreshWeather();

    void deletePhotos(ArrayList<Integer> ids);

    void locate();
}
