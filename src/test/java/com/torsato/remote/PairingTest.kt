package com.torsato.remote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun aScannedCodePairsAfterTheCameraIsAllowedAndSignInFollows() {
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        waitFor("the camera request") { shadowOf(pairing).lastRequestedPermission != null }
        val request = shadowOf(pairing).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        pairing.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Нужен доступ к камере для QR", pairing.text(R.id.scanStatus))

        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        fun scan(result: Int, contents: String?) {
            pairing.click(R.id.scanButton)
            val scanner = shadowOf(pairing).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scanner.component?.className)
            shadowOf(pairing).receiveResult(scanner, result, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
        scan(Activity.RESULT_CANCELED, null)
        assertEquals("Сканирование отменено", pairing.text(R.id.scanStatus))
        scan(Activity.RESULT_OK, "hello")
        assertEquals("Не распознан QR. Попробуй ближе / ярче экран.", pairing.text(R.id.scanStatus))
        scan(Activity.RESULT_OK, """{"api_url":"http://pc.example:7861","token":"tokL","pair_id":"pairL"}""")
        assertEquals("Локальный адрес ПК больше не поддерживается — нужен облачный QR", pairing.text(R.id.scanStatus))
        assertFalse(Prefs.isPaired(ctx) || pairing.isFinishing)
        scan(Activity.RESULT_OK, """{"api_url":"https://pc.example/api","token":"tok1","pair_id":"pair1"}""")
        assertEquals("Подключено!", toast())
        assertTrue(Prefs.isPaired(ctx))
        assertEquals("tok1", Prefs.getToken(ctx))
        assertTrue(pairing.isFinishing)
        pairing.follow(AuthActivity::class.java)
    }

    @Test
    fun aPairLinkOpensPairingAndPairsTheSameWay() {
        val localLink = Intent(Intent.ACTION_VIEW, Uri.parse("torsato://pair?p=pair3&t=tok3&u=http%3A%2F%2Fpc.example%3A7861"))
        val refused = Robolectric.buildActivity(PairingActivity::class.java, localLink).setup().get()
        assertEquals("Локальный адрес ПК больше не поддерживается — нужен облачный QR", refused.text(R.id.scanStatus))
        assertFalse(Prefs.isPaired(ctx) || refused.isFinishing)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("torsato://pair?p=pair2&t=tok2&u=https%3A%2F%2Fpc.example%2Fapi"))
        assertEquals(PairingActivity::class.java.name, ctx.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val pairing = Robolectric.buildActivity(PairingActivity::class.java, link).setup().get()
        assertTrue(pairing.isFinishing)
        assertEquals("pair2", Prefs.getPairId(ctx))
        assertEquals("https://pc.example/api", Prefs.getLegacyServerUrl(ctx))
        pairing.follow(AuthActivity::class.java)
    }

    @Test
    fun settingsShowTheServerTestTheConnectionAndRescan() {
        Stub.use()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(ctx, SettingsActivity::class.java)).setup().get()
        assertEquals(TorsatoApi.BASE_URL, settings.text(R.id.serverUrlDisplay))
        assertEquals("—", settings.text(R.id.tokenDisplay))
        settings.click(R.id.testButton)
        waitFor("the refusal") { settings.text(R.id.statusText) == "❌ Сначала войдите в аккаунт" }
        signIn(ctx)
        settings.click(R.id.testButton)
        waitFor("the health result") { settings.text(R.id.statusText) == "✅ cloud-stub 1.0" }
        assertEquals(UserSession.getPublicId(ctx), settings.text(R.id.tokenDisplay))

        settings.click(R.id.rescanButton)
        val rescan = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(PairingActivity::class.java.name, rescan.component?.className)
        shadowOf(settings).receiveResult(rescan, Activity.RESULT_OK, null)
        assertTrue(settings.isFinishing)
    }
}
