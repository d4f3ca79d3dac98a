/*
 * Exports diary entries from a time range as a ZIP archive in app-private storage and then uploads
 * it. onHandleIntent works out the range (the whole target year when both bounds are 0), opens the
 * archive, writes a fixed set of SVG icon assets, then one HTML file assembled from asset
 * templates filled by String.format (a header, one card per entry in time order, a footer), and
 * finally the photo files that the cards refer to. While writing cards, writeCard appends to
 * photoIds and photoNames in step, and that pairing is how the photos queued during HTML
 * generation are later written under the names the HTML uses. Progress and outcome go to
 * NotificationHelper as numeric status codes, and the upload callbacks delete the temporary
 * archive and stop the service.
 */
package com.zennolix.memotto.core.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import app.db.where.BooleanFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;
import app.cloud.DriveFileLookup;

import com.zennolix.memotto.storage.diary.DiaryEntry;
import com.zennolix.memotto.storage.diary.WeatherRecord;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.DisplayFormatter;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.content.NotificationHelper;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 日記をZIP形式に変換してアップロードするサービス
 * インテントサービスを使用
 */
public class ConvertService extends IntentService {
    /**
     * Parallel lists, filled per card: index i of photoIds belongs with the archive name at
     * index i of photoNames.
     */
    private List<String> photoIds;
    /**
     * Names carry no extension; each photo is stored as photos/<name>.jpg beside the HTML file.
     */
    private List<String> photoNames;
    private NotificationHelper notifier;
    /**
     * Only multi-photo cards advance it, so each photo carousel gets its own number in the begin
     * and end templates; it lives as long as the service instance.
     */
    private int cardIndex = 1;  // HTML出力中の複数写真カードの連番

    public ConvertService() {
        super("ConvertService");
    }


    private void deleteTempFile(final String archiveName) {
        // deleteFile removes the file from the same app files directory that openFileOutput wrote
        // it to.
        deleteFile(archiveName);
    }

    private void writeText(String text, ZipOutputStream outZipStream, ZipParameters parameters) throws IOException {
        // String.getBytes without arguments encodes with the platform default charset.
        copyStream(new ByteArrayInputStream(text.getBytes()), outZipStream, parameters);
    }

    private void uploadArchive(final String archiveName) {
        // Code 3 is sent before the upload starts; the callbacks then send 4 on success or 5 on
        // failure.
        notifier.updateConvertStatus(3, 0L, 0L);
        // The archive is read from the app files directory under the name it was written with; in
        // both outcomes the local copy is deleted and the service stops itself.
        DriveFileLookup.upload(this, new File(getFilesDir(), archiveName), "root", archiveName, "application/zip", new DriveFileLookup.Callback() {
            @Override
            public void onSuccess(String fileId) {
                deleteTempFile(archiveName);
                notifier.updateConvertStatus(4, 0L, 0L);
                stopSelf();
            }

            @Override
            public void failed(Exception e) {
                deleteTempFile(archiveName);
                notifier.updateConvertStatus(5, 0L, 0L);
                stopSelf();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and then filled by writeCard as cards are written.
        this.photoIds = new ArrayList<>();
        this.photoNames = new ArrayList<>();

        notifier = new NotificationHelper(this);
        // Runs as a foreground service with notification id 2 for the whole conversion.
        startForeground(2, notifier.createNotificationBuilder().build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConvertService", "onHandleIntent");
        // A null intent is skipped before any status is sent.
        if (null == intent) {
            return;
        }

        notifier.updateConvertStatus(1, 0L, 0L);

        // 日記をZIPファイルに変換する範囲を受け取る
        int targetYear = intent.getIntExtra("target_year", 0);
        // Without a range (0 to 0) the whole target year is converted.
        long rangeFrom = intent.getLongExtra("range_from", 0);
        long rangeTo = intent.getLongExtra("range_to", 0);
        if (rangeFrom == 0 && rangeTo == 0) {
            // For a year Y the range runs from local midnight on January 1 of Y to the same
            // instant of Y+1; if only one bound was passed, both are kept as given.
            Calendar year = new GregorianCalendar(targetYear, Calendar.JANUARY, 1);
            rangeFrom = year.getTimeInMillis();
            year.add(Calendar.YEAR, 1);
            rangeTo = year.getTimeInMillis();
        }

        final String archiveName;
        try {
            // zipファイル名(Memotto-yearとする)作成
            archiveName = buildZipName(targetYear);

            // zipファイル・ストリームの作成
            ZipOutputStream outZipStream = openOutput(archiveName);

            ZipParameters parameters = createZipParams();


            // アイコン書き込み
            writeIcons(outZipStream, parameters);

            // 日記変換・書き込み
            writeDiaryHtml(outZipStream, parameters, targetYear, rangeFrom, rangeTo);

            // writeDiaryHtml has already called finish, so this only flushes and closes the file
            // stream.
            outZipStream.flush();
            outZipStream.close();

            // Upload starts only after the stream is closed, so the file on disk is complete; any
            // of the caught exceptions stops the service without uploading.
            uploadArchive(archiveName);

        } catch (IOException e) {
            e.printStackTrace();
            this.stopSelf();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            this.stopSelf();
        } catch (ZipException e) {
            e.printStackTrace();
            this.stopSelf();
        }
    }


    /**
     * Convertサービスを実行するために必要なデータをインテントに格納する
     *
     * @param intent     インテント(他のデータが格納済みの可能性あり)
     * @param targetYear 対象年
     * @param rangeFrom  期間変換する場合に設定、開始時間
     * @param rangeTo    期間変換する場合に設定、終了時間
     */
    public static void putConversionExtras(Intent intent, int targetYear,
                                           long rangeFrom, long rangeTo) {
        // These keys must match the ones onHandleIntent reads; passing 0 for both range values
        // makes the service export the whole target year.
        intent.putExtra("target_year", targetYear);
        intent.putExtra("range_from", rangeFrom);
        intent.putExtra("range_to", rangeTo);
    }

    /**
     * Builds the tag for the middle weather slot: codes 1 and 2 get their own icons and every
     * other code falls back to the none icon.
     */
    private String conditionIconTag(int condition) {
        StringBuffer sb = new StringBuffer();
        // The src path is relative to the HTML file, which sits next to the icons folder inside
        // the archive.
        sb.append("<img src=\"icons/");

        switch (condition) {
            case 1:
                sb.append("ic_weather_nochi.svg");
                break;
            case 2:
                sb.append("ic_weather_tokidoki.svg");
                break;
            default:
                sb.append("ic_weather_none.svg");
                break;
        }
        sb.append("\">");
        return sb.toString();
    }


    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true as soon as any running service has this class's name; the Integer.MAX_VALUE
        // limit lets the list include every running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ConvertService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // アーカイブ名前規則
    private String buildZipName(final int year) {
        // A missing target year reads as 0, which gives "Memotto-0.zip".
        return "Memotto-" + year + ".zip";
    }

    // 出力ストリーム
    private ZipOutputStream openOutput(final String archiveName) throws FileNotFoundException {
        // MODE_PRIVATE replaces any existing file with this name, so rerunning a conversion for
        // the same year overwrites the earlier archive.
        FileOutputStream outStream = this.openFileOutput(archiveName, Context.MODE_PRIVATE);
        ZipModel model = new ZipModel();
        return new ZipOutputStream(outStream, model);
    }

    // 圧縮パラメータ
    private ZipParameters createZipParams() {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // Tells zip4j the entry data arrives through write calls rather than from a file, which is
        // why putNextEntry is later given a null file.
        parameters.setSourceExternalStream(true);
        return parameters;
    }

    // アイコン書き込み
    private void writeIcons(ZipOutputStream outZipStream, ZipParameters parameters) throws IOException, CloneNotSupportedException, ZipException {
        // These names must cover every icon file that conditionIconTag, weatherIconTag and
        // smileyIcon can produce, or the exported HTML points at missing files.
        writeAsset("icons/ic_location.svg", outZipStream, parameters);
        writeAsset("icons/ic_mini_picture.svg", outZipStream, parameters);
        writeAsset("icons/ic_mini_streamer.svg", outZipStream, parameters);
        writeAsset("icons/ic_mini_thermometer.svg", outZipStream, parameters);
        writeAsset("icons/ic_smiley_bad.svg", outZipStream, parameters);
        writeAsset("icons/ic_smiley_good.svg", outZipStream, parameters);
        writeAsset("icons/ic_smiley_normal.svg", outZipStream, parameters);
        writeAsset("icons/ic_smiley_very_bad.svg", outZipStream, parameters);
        writeAsset("icons/ic_smiley_very_good.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_ame.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_chigiregumo.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_hare.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_hare_n.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_kaminari.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_kiri.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_kosame.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_kosame_n.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_kumori.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_nochi.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_none.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_tokidoki.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_usugumori.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_usugumori_n.svg", outZipStream, parameters);
        writeAsset("icons/ic_weather_yuki.svg", outZipStream, parameters);
    }

    private void writeAsset(final String assetName, ZipOutputStream outZipStream, ZipParameters parameters) throws IOException, CloneNotSupportedException, ZipException {
        // Cloning keeps the entry name set below out of the caller's shared parameters, which are
        // reused for later entries.
        parameters = (ZipParameters) parameters.clone();
        parameters.setFileNameInZip("Memotto/" + assetName);
        outZipStream.putNextEntry(null, parameters);
        InputStream in = getAssets().open(assetName);
        this.copyStream(in, outZipStream, parameters);
        outZipStream.closeEntry();
    }

    /**
     * 日記取得・書き込み
     *
     * @param outZipStream zip出力ストリーム
     * @param parameters   圧縮設定類
     * @param targetYear   対象年
     * @param rangeFrom    対象開始日
     * @param rangeTo      対象終了日
     */
    private void writeDiaryHtml(ZipOutputStream outZipStream, ZipParameters parameters, final int targetYear, long rangeFrom, long rangeTo) throws IOException, CloneNotSupportedException, ZipException {
        final ContentResolver cr = this.getContentResolver();

        SelectionBuilder builder = new SelectionBuilder();
        // The same time column orders the results, so cards appear oldest first.
        builder.add(new RangeFilter("time", rangeFrom, rangeTo, true, false));
        builder.add(new BooleanFilter("deleted_flg", false));

        String selection = builder.toSql();
        String[] args = builder.getArgs();

        Cursor cursor = cr.query(MemottoProvider.Table.DIARY.contentUri,
                null, selection, args, "time");

        // Taken as the total for the progress updates sent inside the loop.
        final long NUM_ENTRIES = cursor.getCount();
        // With no matching entries no HTML is written, leaving an archive with only the icons.
        if (cursor.moveToFirst()) {
            String assetName;

            // zipファイル
            ZipParameters htmlParameters = (ZipParameters) parameters.clone();
            htmlParameters.setFileNameInZip("Memotto/" + targetYear + ".html");
            outZipStream.putNextEntry(null, htmlParameters);

            // 日記ヘッダ
            assetName = "convert_html_header_part.html";
            // The header template receives "ja" and the year as its two format arguments.
            writeText(loadTemplate(assetName, "ja", targetYear), outZipStream, htmlParameters);

            // 各日記情報
            int count = 0;

            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                DiaryEntry cursorEntry = DiaryEntry.fromContentValues(values);

                // 各日記カードを書き出す
                writeCard(cursorEntry, count, outZipStream, htmlParameters);

                // 進捗通知
                notifier.updateConvertStatus(2, count, NUM_ENTRIES);

                count++;
            } while (cursor.moveToNext());

            // 日記フッター
            assetName = "convert_html_footer_part.html";
            writeText(loadTemplate(assetName), outZipStream, htmlParameters);
            // The HTML entry must be closed before photo entries start, because the stream writes
            // one entry at a time.
            outZipStream.closeEntry();

            // 写真書き込み
            ContentRepository repository = new ContentRepository(this);
            // 画像ごとに処理実行
            for (int i = 0; i < photoIds.size(); i++) {
                String photoId = photoIds.get(i);
                String photoName = photoNames.get(i);
                ZipParameters photoParameters = (ZipParameters) parameters.clone();
                photoParameters.setFileNameInZip("Memotto/photos/" + photoName + ".jpg");
                outZipStream.putNextEntry(null, photoParameters);

                // Each photo is loaded fully into memory before it is copied into the archive.
                byte[] data = repository.loadPhotoData(photoId);
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                this.copyStream(in, outZipStream, photoParameters);
                outZipStream.closeEntry();
            }
        }
        // Ends the archive's entry writing, with or without entries; the outer method then
        // flushes and closes the stream.
        outZipStream.finish();
        // カーソル解放
        cursor.close();
    }

    /**
     * Lines are joined without newlines and then passed to String.format, so a literal % in a
     * template must be written %% and the arguments must match its format specifiers in order and
     * type.
     */
    private String loadTemplate(String assetName, Object... args) throws IOException {
        InputStream in = getAssets().open(assetName);
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));

        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }

        final String template = sb.toString();
        // Closing the reader also closes the asset stream beneath it.
        rd.close();
        return String.format(template, args);
    }

    private void writeCard(DiaryEntry cursorEntry, long photoPos, ZipOutputStream outZipStream, ZipParameters parameters) throws IOException {
        ContentRepository repository = new ContentRepository(this);
        DisplayFormatter formatter = new DisplayFormatter(this);

        List<String> weatherIds = new ArrayList<String>();
        // Weather records are looked up by the entry's record id; only the first one found is
        // used.
        repository.collectWeatherIds(weatherIds, cursorEntry.getRecordId());
        String weatherSummary = null;
        String windDirection = null;
        // An empty description means that, with no weather record, the body shows only the icon
        // line.
        String description = "";

        // 天気情報
        if (weatherIds.size() > 0) {

            // 日によって天気情報が複数あった場合、最初の天気のみ使用
            WeatherRecord weather = repository.getWeather(weatherIds.get(0));

            if (weather != null) {
                double temperature = weather.getTemp();
                double humidity = weather.getHumidity();
                double pressure = weather.getPressure();
                double windDirectionValue = weather.getWindDeg();
                double windSpeed = weather.getWindSpeed();

                weatherSummary = formatter.formatWeatherSummary(temperature, humidity, pressure);
                windDirection = formatter.formatWind(windDirectionValue, windSpeed);
                description = weather.getWeatherDesc();
            }
        }

        writeText(loadTemplate("convert_html_begin_card.html"), outZipStream, parameters);

        // 写真が日記に1枚のみの場合単写真、2枚以上なら連写真
        List<String> diaryPhotoIds = new ArrayList<String>();
        repository.collectPhotoNames(diaryPhotoIds, cursorEntry.getRecordId());
        // Collected ids are queued as the sources of the photo entries written after the HTML.
        this.photoIds.addAll(diaryPhotoIds);

        // For the entry at index 3 the prefix is its formatted date followed by "_3", and its
        // photos become that prefix plus "_0", "_1" and so on.
        String prefixName = buildPhotoFileName(cursorEntry.getTime(), photoPos);
        // With no photos no photo markup is written and both lists stay unchanged, keeping them
        // aligned.
        if (diaryPhotoIds.size() == 1) {
            String newName = indexedName(prefixName, 0);
            writeText(loadTemplate("convert_html_card_single_photo.html", newName), outZipStream, parameters);
            this.photoNames.add(newName);
        } else if (diaryPhotoIds.size() > 1) {
            // The same cardIndex goes to the begin and end templates so both refer to one
            // carousel; it is advanced only after the end template is written.
            writeText(loadTemplate("convert_html_card_begin_multi_photos.html", cardIndex), outZipStream, parameters);

            // 最初の写真のみ"active"にする
            String active = "active";

            for (int i = 0; i < diaryPhotoIds.size(); i++) {
                String indexedName = indexedName(prefixName, i);
                // Only the first item gets "active"; every later item receives an empty string in
                // that slot.
                writeText(loadTemplate("convert_html_card_multi_photos_item.html", indexedName, active), outZipStream, parameters);
                this.photoNames.add(indexedName);

                // 最初のボタンのみ有効
                active = "";
            }

            writeText(loadTemplate("convert_html_card_end_multi_photos.html", cardIndex), outZipStream, parameters);
            this.cardIndex++;
        }

        writeCardBody(outZipStream, parameters,
                description,
                cursorEntry.getWeather1(),
                cursorEntry.getWeather2(),
                cursorEntry.getWeather3(),
                cursorEntry.getMood(),
                cursorEntry.getTime(),
                cursorEntry.getBody());

        // 天気情報フッター
        if (weatherSummary != null) {
            // Summary and wind are set together from one weather record, so the wind value is
            // present whenever this footer is written.
            writeText(loadTemplate("convert_html_card_footer_weather.html", weatherSummary, windDirection), outZipStream, parameters);
        }

        // 場所情報フッター
        final String location = cursorEntry.getLocation();
        // A null or empty location leaves out the location footer.
        if (location != null && !location.isEmpty()) {
            writeText(loadTemplate("convert_html_card_footer_location.html", cursorEntry.getLocation()), outZipStream, parameters);
        }

        // Every card closes with this template, whatever optional sections it contained.
        writeText(loadTemplate("convert_html_end_card.html"), outZipStream, parameters);
    }

    private void writeCardBody(ZipOutputStream outZipStream, ZipParameters parameters, String weatherDescription, int weather1, int weather2, int weather3, int mood, long time, String diaryText) throws IOException {
        // 日記本体
        StringBuilder weatherBuilder = new StringBuilder();
        // The description comes first, then a space, then the icon line; with no weather record
        // the line starts with the space.
        weatherBuilder.append(weatherDescription);
        weatherBuilder.append(" ");
        weatherBuilder.append(buildWeatherLine(weather1, weather2, weather3, time));

        final String moodTag = smileyIcon(mood);
        DisplayFormatter formatter = new DisplayFormatter(this);

        // 日記の日時
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);

        // 月
        final String yearMonthText = formatter.monthYearLabel(start);
        // 日
        final int entryDayOfMonth = start.get(Calendar.DAY_OF_MONTH);
        // 曜日
        final String dayOfWeek = formatter.weekdayLabel(start);
        // 時間
        final DateFormat timeFormat = formatter.getTimeFormat();
        final String timeText = timeFormat.format(new Date(time));

        // 日記本文をHTML用にエスケープし、改行を"<br>"に変換
        String bodyText = TextUtils.htmlEncode(diaryText).replaceAll("\n", "<br>");

        // The template's format specifiers must take these in this order: year-month label, day
        // number (an int), weather HTML, mood icon file name, weekday, time text, body.
        writeText(loadTemplate("convert_html_card_body.html",
                yearMonthText,
                entryDayOfMonth,
                weatherBuilder.toString(),
                moodTag,
                dayOfWeek,
                timeText,
                bodyText), outZipStream, parameters);
    }


    /**
     * ストリームの内容をzip出力ストリームに書き込む
     */
    private void copyStream(InputStream fs, ZipOutputStream outZipStream, ZipParameters parameters) throws IOException {

        // Writes only the bytes actually read, so a short final read adds no padding.
        byte[] buf = new byte[4096];
        int readBytes;

        while ((readBytes = fs.read(buf)) != -1) {
            outZipStream.write(buf, 0, readBytes);
        }
        fs.close();
    }

    private String buildWeatherLine(int weather1, int weather2, int weather3, long time) {
        StringBuffer sb = new StringBuffer();

        // A code of 0 skips its slot: weather1 = 1, weather2 = 0, weather3 = 4 in the daytime
        // gives the hare icon, a space, then the ame icon.
        if (weather1 != 0) {
            sb.append(weatherIconTag(weather1, time));
            sb.append(" ");
        }
        if (weather2 != 0) {
            sb.append(conditionIconTag(weather2));
            sb.append(" ");
        }
        if (weather3 != 0) {
            sb.append(weatherIconTag(weather3, time));
        }
        return sb.toString();
    }

    private String weatherIconTag(int weatherCode, long time) {
        // 06:00～18:00以外は夜
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Uses the device time zone: 18:30 gives hour 18 and counts as night, 05:59 is night,
        // 06:00 is day.
        boolean isNight = hour < 6 || hour >= 18;

        StringBuffer sb = new StringBuffer();
        sb.append("<img src=\"icons/");

        // Only codes 1, 3 and 8 have night variants; unknown codes fall back to the none icon.
        switch (weatherCode) {
            case 1:
                if (isNight) {
                    sb.append("ic_weather_hare_n.svg");
                } else {
                    sb.append("ic_weather_hare.svg");
                }
                break;
            case 2:
                sb.append("ic_weather_kumori.svg");
                break;
            case 3:
                if (isNight) {
                    sb.append("ic_weather_kosame_n.svg");
                } else {
                    sb.append("ic_weather_kosame.svg");
                }
                break;
            case 4:
                sb.append("ic_weather_ame.svg");
                break;
            case 5:
                sb.append("ic_weather_kaminari.svg");
                break;
            case 6:
                sb.append("ic_weather_kiri.svg");
                break;
            case 7:
                sb.append("ic_weather_yuki.svg");
                break;
            case 8:
                if (isNight) {
                    sb.append("ic_weather_usugumori_n.svg");
                } else {
                    sb.append("ic_weather_usugumori.svg");
                }
                break;
            case 9:
                sb.append("ic_weather_chigiregumo.svg");
                break;
            default:
                sb.append("ic_weather_none.svg");
                break;
        }

        sb.append("\">");
        return sb.toString();
    }

    /**
     * 写真データの保存名を作成
     */
    private String buildPhotoFileName(final long time, final long photoPos) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        final int year = cal.get(Calendar.YEAR);
        // 月は0始まりのまま使用
        final int month = cal.get(Calendar.MONTH);
        final int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Month and day are zero-padded to two digits, so 7 becomes "07"; the trailing underscore
        // separates the date from the position appended next.
        final String formattedTime = String.format("%04d-%02d-%02d_", year, month, dayOfMonth);
        return formattedTime + String.valueOf(photoPos);
    }

    private String indexedName(final String prefix, final int index) {
        // Joins prefix and index with an underscore: index 2 adds "_2".
        return prefix + "_" + index;
    }


    /**
     * Returns just the icon file name, not a tag; codes 1 to 4 map to their own icons, and any
     * other code, 0 included, gets the very bad icon.
     */
    private String smileyIcon(int mood) {
        String moodTag;
        switch (mood) {
            case 1:
                moodTag = "ic_smiley_very_good.svg";
                break;
            case 2:
                moodTag = "ic_smiley_good.svg";
                break;
            case 3:
                moodTag = "ic_smiley_normal.svg";
                break;
            case 4:
                moodTag = "ic_smiley_bad.svg";
                break;
            default:
                moodTag = "ic_smiley_very_bad.svg";
        }
        return moodTag;
    }
}
