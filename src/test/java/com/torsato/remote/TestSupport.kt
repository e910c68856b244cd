package com.torsato.remote

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The stub cloud server of stubs/, started as a process of its own for this JVM's tests. */
object Stub {
    private val started = mutableMapOf<Int, String>()

    /** The base URL of a stub whose latest release has this version code. */
    fun url(latestCode: Int = 11): String = started.getOrPut(latestCode) {
        val p = ProcessBuilder("python3", "stubs/cloud_server.py", "--port", "0", "--latest-code", "$latestCode")
            .redirectError(File("target/stub-$latestCode.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    }

    /** Points the app at the stub (AppConfig.cloudBaseUrl). */
    fun use(latestCode: Int = 11): String = url(latestCode).also { System.setProperty("torsato.cloud.url", it) }

    /** Points the app at a port where nothing answers. */
    fun down() {
        System.setProperty("torsato.cloud.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
    }

    /** A call only a test makes (under /stub/): never one the app can make. */
    fun control(path: String, body: JSONObject) {
        val req = Request.Builder().url(url() + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(req).execute().use { check(it.isSuccessful) { it.body?.string().orEmpty() } }
    }
}

fun newEmail() = "u" + UUID.randomUUID().toString().take(8) + "@test.example"

/** Registers a fresh account on the stub and stores its session, as AuthActivity does. */
fun signIn(ctx: Context, email: String = newEmail(), password: String = "secret1"): JSONObject = runBlocking {
    val j = CloudApiClient("").register(email, password, "Тест").getOrThrow()
    UserSession.saveFromAuth(ctx, j.getString("session_token"), j.getJSONObject("user"))
    j
}

/** FileProvider keeps each authority's roots in a static cache, while Robolectric gives every test new folders. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Runs the main looper (and its delays) until the condition holds. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** This view and those below it that are of [cls], in layout order. */
fun <T : View> View.all(cls: Class<T>): List<T> =
    listOfNotNull(cls.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(cls) } } ?: emptyList())

/** Lays the list out on a phone-sized screen, so that its rows are bound. */
fun RecyclerView.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** Types into the latest dialog's field and presses its positive button. */
fun answerDialog(text: String) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.window!!.decorView.all(EditText::class.java).first().setText(text)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Asserts that this activity started [cls] and brings that one up with the intent it was given. */
fun <T : Activity> Activity.follow(cls: Class<T>): T {
    val intent: Intent = shadowOf(this).nextStartedActivity ?: error("nothing started from $this")
    assertEquals(cls.name, intent.component?.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The current RFC 6238 code for a base32 secret, as an authenticator app shows it. */
fun totpCode(secret: String): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    var bits = 0L
    var n = 0
    val key = java.io.ByteArrayOutputStream()
    for (c in secret.trimEnd('=')) {
        bits = (bits shl 5) or alphabet.indexOf(c).toLong()
        n += 5
        if (n >= 8) { key.write((bits shr (n - 8)).toInt() and 0xff); n -= 8 }
    }
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
    val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
    val o = h.last().toInt() and 0xf
    val v = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(v % 1_000_000)
}
