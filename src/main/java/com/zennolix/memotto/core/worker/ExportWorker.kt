/*
 * Exports every diary entry whose deleted flag is false into one compressed, encrypted JSON
 * document at a caller-chosen Uri, as WorkManager background work. enqueueExport stores the
 * destination Uri in the input data and schedules the worker as unique work. doWork then moves
 * itself to the foreground with a cancellable notification and opens the destination. Rows flow
 * from a provider cursor through writeDiary and writePhotos into a single JsonWriter, whose output
 * is gzipped and then encrypted. Progress updates reuse the foreground notification id, so each
 * one replaces the last.
 */
package com.zennolix.memotto.core.worker

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri
import android.util.Base64
import android.util.JsonWriter
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.cloud.AesCipher
import app.db.where.BooleanFilter
import app.db.where.SelectionBuilder
import com.zennolix.libs0.storage.io.StorageUtils
import com.zennolix.memotto.core.content.ContentRepository
import com.zennolix.memotto.core.content.MemottoProvider
import com.zennolix.memotto.storage.diary.DiaryEntry
import com.zennolix.memotto.storage.diary.WeatherRecord
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ExportWorker(
        val context: Context,
        workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    /**
     * Created once per worker and shared by the foreground, progress, completion and failure
     * paths.
     */
    private val notifier: WorkNotifier = WorkNotifier(applicationContext)

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                val outputUri = Uri.parse(inputData.getString(KEY_OUTPUT))
                showForeground()
                export(outputUri)
                Result.success() // 成功

            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the work, for example from the notification's cancel
                // action, ends the coroutine as cancelled rather than being reported as a failure.
                throw ce

            } catch (e: Exception) {
                // Any other error from parsing, opening, querying or writing lands here.
                notifier.cancel()
                Result.failure() // 失敗
            }
        }
    }

    private suspend fun showForeground() {
        var notification = notifier.createNotification()
        notification = configureNotification(notification)
        // Must run before export so the work is promoted to the foreground before the long write
        // starts.
        setForeground(ForegroundInfo(51, notification.build()))
    }

    private suspend fun showProgress(progress: Int) {
        var notification = notifier.createProgressNotification(progress)
        notification = configureNotification(notification)
        // Same id as showForeground, so the progress notification replaces the initial one instead
        // of adding a second.
        setForeground(ForegroundInfo(51, notification.build()))
    }

    private fun configureNotification(notification: NotificationCompat.Builder): NotificationCompat.Builder {
        // The PendingIntent cancels this work by its id, which reaches doWork as a
        // CancellationException.
        val cancelIntent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        val cancelLabel = context.getString(android.R.string.cancel)
        notification.addAction(android.R.drawable.ic_delete, cancelLabel, cancelIntent)

        notification.setOngoing(true) // スワイプで通知が消えなくなる
        return notification
    }

    // ---------------------------------------------------------------------------------------------

    private suspend fun export(dstUri: Uri) {
        // The root object holds "size" and, unless the query returned no cursor, the "diaries"
        // array.
        val writer = createJsonWriter(openEncryptedStream(dstUri))
        writer.beginObject()

        writeAllDiaries(writer)

        writer.endObject()
        writer.flush()
        // Closing the writer closes the whole stream chain, so the gzip trailer and the cipher's
        // final block are written only here.
        writer.close()
    }


    private fun openEncryptedStream(dstUri: Uri): OutputStream {
       val stream = context.contentResolver.openOutputStream(dstUri, "w")
        ?: throw RuntimeException("Cannot write open: $dstUri")
        val ks = StorageUtils.hashIterated(StorageUtils.md5Bytes("ynm"), 1234)
        val key = AesCipher.createCipher(ks, Cipher.ENCRYPT_MODE)
        // Order matters: GZIP wraps the cipher stream, so JSON bytes are compressed first and the
        // compressed bytes are encrypted on their way to the destination.
        return GZIPOutputStream(CipherOutputStream(stream, key))
    }

    private fun createJsonWriter(stream: OutputStream): JsonWriter {
        // Uses the platform default charset for the JSON text.
        return JsonWriter(BufferedWriter(OutputStreamWriter(stream)))
    }

    private suspend fun writeAllDiaries(writer: JsonWriter) {
        // fetch all diary
        val contentResolver = context.contentResolver
        val query = SelectionBuilder()
        query.add(BooleanFilter("deleted_flg", false))
        // Rows are ordered by the time column, so diaries appear in the export in time order.
        val cursor = contentResolver.query(MemottoProvider.Table.DIARY.contentUri, null, query.toSql(), query.args, "time")

        if (cursor == null) {
            // With no cursor, the output has a size of 0 and no diaries key at all.
            writer.name("size").value(0L)
            notifier.complete()
            return
        }

        writer.name("size").value(cursor.count)
        writer.name("diaries")
        writer.beginArray()

        // An empty result still writes an empty diaries array after size 0.
        if (!cursor.moveToFirst()) {
            cursor.close()
            writer.endArray()
            notifier.complete()
            return
        }

        var prevProgress = 0
        var currProgress = 0
        var count = 0
        do {
            ++count
            // Integer percent of rows done. With 3 rows it goes 33, 66, 100. With 1000 rows it
            // changes only every 10 rows, so the notification is rebuilt at most 100 times.
            currProgress = (count * 100) / cursor.count
            if (prevProgress != currProgress) {
                showProgress(currProgress)
                prevProgress = currProgress
            }

            val values = ContentValues()
            // Copies the current row into ContentValues so DiaryEntry can be built from column
            // names.
            DatabaseUtils.cursorRowToContentValues(cursor, values)
            val diary = DiaryEntry.fromContentValues(values)
            writeDiary(writer, diary)

        } while (cursor.moveToNext())

        cursor.close()
        writer.endArray()
        notifier.complete()
    }

    // ---------------------------------------------------------------------------------------------

    private fun writeDiary(writer: JsonWriter, diary: DiaryEntry) {
        writer.beginObject()
        // - diary fields
        writer.name("id").value(diary.recordId)
        writer.name("time").value(diary.time)
        // Only w1 and w3 pass through the code mapping; w2 is written as stored.
        writer.name("w1").value(toExportWeatherCode(diary.weather1))
        writer.name("w2").value(diary.weather2)
        writer.name("w3").value(toExportWeatherCode(diary.weather3))
        writer.name("mood").value(diary.mood)
        writer.name("body").value(diary.body)
        // Optional fields are left out: the location when null or empty, and each coordinate or
        // temperature when it is NaN.
        if (!diary.location.isNullOrEmpty()) writer.name("location").value(diary.location)
        if (!diary.latitude.isNaN()) writer.name("lat").value(diary.latitude)
        if (!diary.longitude.isNaN()) writer.name("lon").value(diary.longitude)
        if (!diary.altitude.isNaN()) writer.name("alt").value(diary.altitude)
        if (!diary.temperature.isNaN()) writer.name("temp").value(diary.temperature)

        // - weather fields
        val repository = ContentRepository(context)
        val weatherIds = ArrayList<String>()
        // Only the first collected weather id is used, and its record is skipped when weatherMain
        // is null or empty.
        repository.collectWeatherIds(weatherIds, diary.recordId)
        if (weatherIds.size > 0) {
            val weather = repository.getWeather(weatherIds.get(0))
            if (weather != null && !weather.weatherMain.isNullOrEmpty()) {
                // The weather object is written as a JSON string value, not as a nested object, so
                // a reader must parse it a second time.
                writer.name("weather").value(weatherToJson(weather).toString())
            }
        }

        // The photo keys "size" and "photos" go inside this diary's object.
        writePhotos(writer, diary.recordId)

        writer.endObject()
    }

    // ---------------------------------------------------------------------------------------------

    private fun writePhotos(writer: JsonWriter, diaryId: String) {
        // fetch photos
        val repository = ContentRepository(context)
        val photoIds = ArrayList<String>()
        // A fresh repository is created for each diary. Every collected photo name is fetched with
        // getPhoto and loadPhotoData.
        repository.collectPhotoNames(photoIds, diaryId)

        writer.name("size").value(photoIds.size)
        writer.name("photos")
        writer.beginArray()

        for (photoId in photoIds) {
            writer.beginObject()
            val entry = repository.getPhoto(photoId)
            writer.name("id").value(entry.recordId)
            writer.name("time").value(entry.time)
            if (entry.make.isNotEmpty()) writer.name("make").value(entry.make)
            if (entry.model.isNotEmpty()) writer.name("model").value(entry.model)
            writer.name("orientation").value(entry.orientation)
            if (!entry.latitude.isNaN()) writer.name("lat").value(entry.latitude)
            if (!entry.longitude.isNaN()) writer.name("lon").value(entry.longitude)
            if (!entry.altitude.isNaN()) writer.name("alt").value(entry.altitude)
            if (entry.comment.isNotEmpty()) writer.name("comment").value(entry.comment)

            // write photo
            writer.name("binaries")
            writer.beginArray()
            // 画像データは文字列としてストアされる
            val binaries = repository.loadPhotoData(photoId)
            val inputStream = ByteArrayInputStream(binaries)
            // Photo bytes are written as a list of Base64 strings, each covering at most 512
            // bytes. A 1300-byte image gives chunks of 512, 512 and 276 bytes, encoded as 684, 684
            // and 368 characters.
            val buffer = ByteArray(512)
            var size = inputStream.read(buffer)
            while (size != -1) {
                // NO_WRAP keeps line breaks out of each string. Because 512 is not a multiple of
                // 3, full chunks end in padding, so each string must be decoded separately and the
                // bytes joined afterwards.
                writer.value(Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP))
                size = inputStream.read(buffer)
            }
            inputStream.close()
            writer.endArray()

            writer.endObject()
        }

        writer.endArray()
    }


    /**
     * Copies all eight weather fields under short keys. org.json drops a key whose value is null.
     */
    private fun weatherToJson(weather: WeatherRecord): JSONObject {
        val json = JSONObject()
        json.put("main", weather.weatherMain)
        json.put("desc", weather.weatherDesc)
        json.put("icon", weather.weatherIcon)
        json.put("temp", weather.temp)
        json.put("pressure", weather.pressure)
        json.put("humidity", weather.humidity)
        json.put("windDeg", weather.windDeg)
        json.put("windSpeed", weather.windSpeed)
        return json
    }

    // converts a stored w1/w3 code to the code written to the export
    private fun toExportWeatherCode(value: Int): Int {
        // Stored values 1 to 9 are renumbered, for example 2 becomes 4 and 8 becomes 2. Any other
        // value, including 0 or a negative number, exports as 0.
        return when (value) {
            1 -> 1
            2 -> 4
            3 -> 5
            4 -> 6
            5 -> 7
            6 -> 8
            7 -> 9
            8 -> 2
            9 -> 3
            else -> 0
        }
    }

    companion object {
        private const val KEY_OUTPUT = "uri"

        /**
         * The work runs only while the battery and storage are not low.
         */
        fun enqueueExport(context: Context, uri: Uri) {
            val data = Data.Builder().putString(KEY_OUTPUT, uri.toString()).build()
            val cond = Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .build()
            val request = OneTimeWorkRequestBuilder<ExportWorker>()
                    .setInputData(data)
                    .setConstraints(cond)
                    .build()

            val name = "export"
            // REPLACE cancels any export still pending or running under the same name and starts
            // this request instead, so only one export writes at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
            WorkNotifier(context).dismiss()
        }
    }
}
