package com.torsato.remote

import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** Runs a call off the main thread while the main looper (and so Dispatchers.Main) keeps going. */
    private fun <T> settle(block: suspend () -> T): Result<T> {
        val call = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        waitFor("the call") { call.isCompleted }
        return runBlocking { call.await() }
    }

    private fun stream(body: String, code: Int = 200) = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1)
        .code(code).message("").body(body.toResponseBody()).build()

    @Test
    fun userSessionKeepsWhatAPartialReplyDoesNotCarry() {
        UserSession.setBiometric(ctx, true)
        UserSession.updateUsage(ctx, 40, "pro")
        UserSession.saveFromAuth(ctx, "tok", JSONObject().put("email", "a@b.c").put("public_id", "TS-1"))
        assertEquals("free", UserSession.getPlanId(ctx))
        assertTrue(UserSession.isBiometricEnabled(ctx))
        assertEquals(40, UserSession.getRemainingMonth(ctx))
        UserSession.updateUsage(ctx, null, " ")
        UserSession.updateUsage(ctx, -1, null)
        assertEquals(40, UserSession.getRemainingMonth(ctx))
        assertEquals("free", UserSession.getPlanId(ctx))
        UserSession.saveProfile(ctx, JSONObject().put("display_name", "Ира").put("plan_id", "plus"))
        assertEquals("tok", UserSession.getSessionToken(ctx))
        assertEquals("a@b.c", UserSession.getEmail(ctx))
        assertEquals("plus", UserSession.getPlanId(ctx))
        UserSession.setModelId(ctx, "deepseek-r1")
        UserSession.logout(ctx)
        assertFalse(UserSession.isLoggedIn(ctx))
        assertEquals("llama-3.3-70b", UserSession.getModelId(ctx))
        UserSession.saveFromAuth(ctx, "  ", JSONObject())
        assertFalse(UserSession.isLoggedIn(ctx))
    }

    @Test
    fun theAppLockStoresOnlyTheHashAndRefusesWithoutAPin() {
        assertFalse(AppLockHelper.verifyPin(ctx, ""))
        AppLockHelper.setPin(ctx, "1234")
        val stored = ctx.getSharedPreferences("torsato_app_lock", 0).getString("pin_hash", null)!!
        assertTrue(stored.matches(Regex("[0-9a-f]{64}")))
        assertTrue(AppLockHelper.verifyPin(ctx, "1234"))
        assertFalse(AppLockHelper.verifyPin(ctx, "12345"))
        AppLockHelper.clearPin(ctx)
        assertFalse(AppLockHelper.verifyPin(ctx, "1234"))
    }

    @Test
    fun failedCallsCarryTheServersDetailOrWhatCameBack() {
        Stub.use()
        val api = CloudApiClient("")
        assertEquals("нет", api.parseError("""{"detail":"нет"}"""))
        assertEquals("Bad Gateway", api.parseError("Bad Gateway"))
        assertEquals("Ошибка сервера", api.parseError(""))
        val email = newEmail()
        signIn(ctx, email)
        assertEquals("Email уже зарегистрирован", runBlocking { api.register(email, "secret1", "") }.exceptionOrNull()?.message)
        assertEquals("Войдите в аккаунт", runBlocking { api.me() }.exceptionOrNull()?.message)
        Stub.down()
        assertTrue(runBlocking { CloudApiClient("").health() }.exceptionOrNull()!!.message!!.startsWith("Failed to connect"))
    }

    @Test
    fun theChatStreamAddsDeltasLetsAFullTextWinAndFailsOnErrors() {
        val partials = mutableListOf<String>()
        val events = "event: x\ndata: {\"delta\":\"Hel\"}\n\ndata:\n\ndata: {\"delta\":\"lo\"}\n\ndata: {\"done\":true,\"text\":\"Hello!\",\"mode\":\"agent\"}\n\n"
        assertEquals(SseChatOutcome("Hello!", "agent"), settle { CloudSseReader.readChatStream(stream(events)) { partials += it } }.getOrThrow())
        assertEquals(listOf("Hel", "Hello"), partials)
        assertEquals(SseChatOutcome("…"), settle { CloudSseReader.readChatStream(stream("data: {\"done\":true}\n")) {} }.getOrThrow())
        val error = settle { CloudSseReader.readChatStream(stream("data: {\"delta\":\"a\"}\ndata: {\"error\":\"лимит\"}\n")) {} }
        assertEquals("лимит", error.exceptionOrNull()?.message)
        assertEquals("нет", settle { CloudSseReader.readChatStream(stream("""{"detail":"нет"}""", 429)) {} }.exceptionOrNull()?.message)
    }

    @Test
    fun chatHistoryKeepsTheNewest80AndExportsOnlyRealTurns() {
        ChatHistoryStore.save(ctx, (1..85).map { ChatMessage("Вы: $it", true) })
        val kept = ChatHistoryStore.load(ctx)
        assertEquals(80, kept.size)
        assertEquals("Вы: 6", kept.first().text)
        ChatHistoryStore.clear(ctx)
        assertEquals(emptyList<ChatMessage>(), ChatHistoryStore.load(ctx))
        ctx.getSharedPreferences("torsato_chat_history", 0).edit().putString("main", "{broken").commit()
        assertEquals(emptyList<ChatMessage>(), ChatHistoryStore.load(ctx))
        val turns = ChatHistoryStore.exportApiHistory(
            listOf(
                ChatMessage("Вы: привет", true),
                ChatMessage("Torsato: думает…", false),
                ChatMessage("Torsato: ", false),
                ChatMessage("Torsato: " + "я".repeat(5000), false),
            ),
        )
        assertEquals(listOf("user", "assistant"), turns.map { it.role })
        assertEquals("привет", turns[0].content)
        assertEquals(4000, turns[1].content.length)
    }

    @Test
    fun theBotsBubbleNamesItsSenderAndMarksThinking() {
        val adapter = ChatAdapter()
        adapter.updateLast("nothing to replace")
        assertEquals(0, adapter.itemCount)
        adapter.add(ChatMessage("Мудрец: hi", false))
        adapter.updateLast("Мудрец: думает…")
        val holder = adapter.onCreateViewHolder(FrameLayout(ctx), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("Мудрец · thinking", holder.label.text)
        assertEquals("думает…", holder.text.text)
        assertEquals(ContextCompat.getColor(ctx, R.color.sol_gold), holder.text.currentTextColor)
        adapter.add(ChatMessage("no colon here", false))
        adapter.onBindViewHolder(holder, 1)
        assertEquals("no colon here", holder.label.text)
        assertEquals(View.VISIBLE, holder.avatar.visibility)
    }

    @Test
    fun pairingCodesAreReadInEveryForm() {
        val json = """{"api_url":"https://pc.example","token":"t","pair_id":"p"}"""
        val expected = BootstrapConfig("https://pc.example", "t", "p", null)
        assertEquals(expected, DiscoveryService.parseQrText(json))
        assertEquals(expected, DiscoveryService.parseQrText("\uFEFF\"$json\""))
        assertEquals(expected, DiscoveryService.parseQrText(Uri.encode(json)))
        assertEquals(expected, DiscoveryService.parseQrText("QR: $json end"))
        assertEquals(expected, DiscoveryService.parseQrText("torsato://pair?p=p&t=t&u=https%3A%2F%2Fpc.example"))
        assertEquals(expected.copy(relayUrl = "https://relay.example"), DiscoveryService.parseQrText("https://pc.example/pair?pair_id=p&token=t&api_url=https://pc.example&relay_url=https://relay.example"))
        assertNull(DiscoveryService.parseQrText("https://pc.example/pair?p=p&t=t"))
        assertNull(DiscoveryService.parseDeepLink(Uri.parse("other://pair?p=p&t=t&u=x")))
    }

    @Test
    fun legacyLocalAddressesAreRefusedAndMigratedAway() {
        assertFalse(Prefs.isLegacyLocalUrl(" "))
        assertFalse(Prefs.isLegacyLocalUrl("http://api.remote-app.example"))
        assertFalse(Prefs.isLegacyLocalUrl("https://pc.example"))
        assertTrue(Prefs.isLegacyLocalUrl("https://pc.example:8780"))
        assertTrue(Prefs.isLegacyLocalUrl("http://pc.example"))
        Prefs.savePairing(ctx, "http://192.168.1.5:7861", "t", "p")
        assertFalse(Prefs.isPaired(ctx))
        (1..9).forEach { Prefs.savePairing(ctx, "https://pc$it.example/", "t", "p") }
        Prefs.savePairing(ctx, "https://pc9.example", "t", "p")
        assertEquals((9 downTo 2).map { "https://pc$it.example" }, Prefs.getUrlHistory(ctx))
        Prefs.migrateToCloudOnly(ctx)
        assertTrue(Prefs.isPaired(ctx))
        ctx.getSharedPreferences("torsato_remote", 0).edit().putString("server_url", "http://10.0.0.2:7861").commit()
        Prefs.migrateToCloudOnly(ctx)
        assertFalse(Prefs.isPaired(ctx))
        assertEquals("", Prefs.getToken(ctx))
        assertEquals(emptyList<String>(), Prefs.getUrlHistory(ctx))
    }

    @Test
    fun syncFallsBackToItsCacheOffline() {
        Stub.down()
        val none = runBlocking { AppBootstrap.sync(ctx) }
        assertFalse(none.ok)
        assertNull(AppBootstrap.cachedModelsJson())
        Stub.use()
        assertTrue(runBlocking { AppBootstrap.sync(ctx) }.ok)
        assertTrue(AppBootstrap.isUpToDate())
        Stub.down()
        val cached = runBlocking { AppBootstrap.sync(ctx) }
        assertEquals(AppBootstrap.SyncResult(true, false, "4.0.0", "https://app.example/download/app.apk", "Офлайн · данные из кэша"), cached)
        assertEquals(4, AppBootstrap.cachedModelsJson()!!.getJSONArray("models").length())
    }

    @Test
    fun anApkIsFetchedOnlyForANewerVersionNotAlreadyDownloaded() {
        val newer = AppUpdateHelper.UpdateInfo(true, "4.1.0", 12, "", "")
        assertFalse(AppUpdateHelper.shouldDownloadApk(ctx, null))
        assertFalse(AppUpdateHelper.shouldDownloadApk(ctx, newer.copy(updateAvailable = false)))
        assertFalse(AppUpdateHelper.shouldDownloadApk(ctx, newer.copy(latestVersionCode = 11)))
        assertTrue(AppUpdateHelper.shouldDownloadApk(ctx, newer))
        val apk = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Torsato-update.apk")
        apk.writeBytes(ByteArray(100_001))
        ctx.getSharedPreferences("torsato_update", 0).edit().putInt("last_apk_target_code", 12).commit()
        assertFalse(AppUpdateHelper.shouldDownloadApk(ctx, newer))
        assertTrue(AppUpdateHelper.shouldDownloadApk(ctx, newer.copy(latestVersionCode = 13)))
        apk.writeBytes(ByteArray(100_000))
        assertTrue(AppUpdateHelper.shouldDownloadApk(ctx, newer))
    }
}
