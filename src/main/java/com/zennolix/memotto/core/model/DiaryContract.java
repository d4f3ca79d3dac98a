/*
 * Holds the content URIs for every table exposed by the diary's content provider, all built from
 * one authority name. Each nested class groups one table's item URI and its directory URI, which
 * differ only by a trailing slash. Every URI field stays null until setAuthority runs, so
 * setAuthority must be called before any code reads these fields.
 */
package com.zennolix.memotto.core.model;

import android.net.Uri;
import android.provider.BaseColumns;

public class DiaryContract {
    /**
     * Holds the name from the last setAuthority call; null until that call.
     */
    public static String authority;

    /**
     * Each nested class gets the standard _ID and _COUNT column names through BaseColumns,
     * alongside its table's URIs.
     */
    public static class WeatherColumns implements BaseColumns {
        public static Uri weatherDirUri;
        public static Uri weatherUri;
    }

    public static class ThumbnailColumns implements BaseColumns {
        public static Uri thumbnailDirUri;
        public static Uri thumbnailUri;
    }

    public static class PhotoDiaryColumns implements BaseColumns {
        public static Uri photoDiaryDirUri;
        public static Uri photoDiaryImageDirUri;
        public static Uri photoDiaryImageUri;
        public static Uri photoDiaryUri;
    }

    public static class PhotoColumns implements BaseColumns {
        public static Uri photoDirUri;
        public static Uri photoImageDirUri;
        public static Uri photoImageUri;
        public static Uri photoUri;
    }

    public static class RegistryColumns implements BaseColumns {
        public static Uri registryDirUri;
        public static Uri registryUri;
    }

    public static class DiaryColumns implements BaseColumns {
        public static Uri diaryDirUri;
        public static Uri diaryUri;
    }

    public static void setAuthority(String name) {
        authority = name;
        DiaryColumns.diaryUri = Uri.parse("content://" + authority + "/diary");
        DiaryColumns.diaryDirUri = Uri.parse("content://" + authority + "/diary/");
        RegistryColumns.registryUri = Uri.parse("content://" + authority + "/registry");
        RegistryColumns.registryDirUri = Uri.parse("content://" + authority + "/registry/");
        PhotoColumns.photoUri = Uri.parse("content://" + authority + "/photo");
        PhotoColumns.photoDirUri = Uri.parse("content://" + authority + "/photo/");
        PhotoColumns.photoImageUri = Uri.parse("content://" + authority + "/photoimage");
        PhotoColumns.photoImageDirUri = Uri.parse("content://" + authority + "/photoimage/");
        PhotoDiaryColumns.photoDiaryUri = Uri.parse("content://" + authority + "/photodiary");
        PhotoDiaryColumns.photoDiaryDirUri = Uri.parse("content://" + authority + "/photodiary/");
        PhotoDiaryColumns.photoDiaryImageUri = Uri.parse("content://" + authority + "/photodidaryimage");
        PhotoDiaryColumns.photoDiaryImageDirUri = Uri.parse("content://" + authority + "/photodiaryimage/");
        ThumbnailColumns.thumbnailUri = Uri.parse("content://" + authority + "/thumbnail");
        ThumbnailColumns.thumbnailDirUri = Uri.parse("content://" + authority + "/thumbnail/");
        WeatherColumns.weatherUri = Uri.parse("content://" + authority + "/owmweather");
        WeatherColumns.weatherDirUri = Uri.parse("content://" + authority + "/owmweather/");
    }
}
