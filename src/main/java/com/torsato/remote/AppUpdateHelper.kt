/*
 * Checks a server for a newer build, saves its APK in the app's external Downloads folder and
 * passes it to the system installer. fetchUpdateInfo turns the server reply into UpdateInfo on the
 * IO dispatcher. checkAndPrompt then shows a toast or a dialog whose positive button runs
 * downloadApk and then installApk. One SharedPreferences key stores the version code of the last
 * completed download. downloadApk writes it and shouldDownloadApk reads it, together with the
 * fixed file path from apkDest.
 */
package com.torsato.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateHelper {
    private const val PREFS = "torsato_update"
    private const val KEY_LAST_APK_CODE = "last_apk_target_code"
    private const val APK_NAME = "Torsato-update.apk"

    data class UpdateInfo(
        val updateAvailable: Boolean,
        val latestVersionName: String,
        val latestVersionCode: Int,
        val downloadUrl: String,
        val changelog: String,
    )

    /**
     * One client is shared by all downloads. OkHttp's read timeout limits the wait for each read,
     * not the whole transfer, so a large APK can take longer than 300 seconds in total.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    suspend fun fetchUpdateInfo(): UpdateInfo? = withContext(Dispatchers.IO) {
        /**
         * Any exception thrown while building the result becomes null. A failed checkUpdate also
         * returns null early, so callers cannot tell the two cases apart. Missing fields fall back
         * to false, "?", 0 or the given defaults.
         */
        runCatching {
            val api = CloudApiClient("")
            val o = api.checkUpdate(BuildConfig.VERSION_CODE).getOrNull() ?: return@withContext null
            UpdateInfo(
                updateAvailable = o.optBoolean("update_available"),
                latestVersionName = o.optString("latest_version_name", "?"),
                latestVersionCode = o.optInt("latest_version_code", 0),
                downloadUrl = o.optString("download_url", "https://downloads.example/download/app.apk"),
                changelog = o.optString("changelog", ""),
            )
        }.getOrNull()
    }

    /** APK нужен, когда версия на сервере новее и файла ещё нет, он слишком мал или был другой версией. */
    fun shouldDownloadApk(context: Context, info: UpdateInfo?): Boolean {
        if (info == null || !info.updateAvailable) return false
        // A server that sets update_available but reports a code no higher than the installed
        // VERSION_CODE still gets no download.
        if (info.latestVersionCode <= BuildConfig.VERSION_CODE) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getInt(KEY_LAST_APK_CODE, 0)
        val f = apkDest(context)
        // Example: the saved code is 41 and the server offers 42, so the result is true. With the
        // saved code at 42, a file of 100,000 bytes or less still forces a new download.
        return last != info.latestVersionCode || !f.isFile || f.length() <= 100_000L
    }

    suspend fun downloadApk(
        context: Context,
        url: String,
        targetCode: Int,
        onProgress: (percent: Int) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        runCatching {
            val dest = apkDest(context)
            dest.parentFile?.mkdirs()
            // The old file is removed before the request is sent, so a failed download leaves no
            // file or only a partial one.
            if (dest.isFile) dest.delete()
            val req = Request.Builder().url(url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val body = resp.body ?: return@runCatching null
                // contentLength is -1 when the length is unknown. The floor of 1 avoids dividing
                // by zero, and progress is then clamped to 100 after the first chunk. With
                // 5,000,000 total bytes and 2,500,000 done, it reports 50.
                val total = body.contentLength().coerceAtLeast(1L)
                body.byteStream().use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(((done * 100) / total).toInt().coerceIn(0, 100))
                        }
                    }
                }
                // The code is saved only after the stream is fully copied, so shouldDownloadApk
                // treats the file as current only after a complete download.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_LAST_APK_CODE, targetCode).apply()
            }
            dest
        }.getOrNull()
    }

    fun installApk(activity: Activity, file: File) {
        // The authority is the package name plus ".fileprovider". This call is outside the try
        // below, so its exceptions reach the caller.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no activity can handle the intent, startActivity throws, and the exception is shown
        // as a toast instead.
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, "Разрешите установку из этого источника", Toast.LENGTH_LONG).show()
        }
    }

    private fun apkDest(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)

    suspend fun checkAndPrompt(activity: Activity) {
        val info = fetchUpdateInfo()
        // Toasts and dialogs must be created on the main thread, while the fetch above ran on IO.
        withContext(Dispatchers.Main) {
            if (info == null) {
                Toast.makeText(activity, "Не удалось проверить обновления", Toast.LENGTH_SHORT).show()
                return@withContext
            }
            if (!info.updateAvailable) {
                Toast.makeText(activity, "Актуальная версия v4.0.0", Toast.LENGTH_SHORT).show()
                return@withContext
            }
            AlertDialog.Builder(activity)
                .setTitle("Обновление Torsato")
                .setMessage("Доступна версия ${info.latestVersionName}.\n\n${info.changelog}")
                .setPositiveButton("Скачать") { _, _ ->
                    (activity as? AppCompatActivity)?.lifecycleScope?.launch {
                        val file = downloadApk(activity, info.downloadUrl, info.latestVersionCode) { }
                        if (file != null) installApk(activity, file)
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }
}
