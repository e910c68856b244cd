/*
 * Pairs the app with a server, either from a scanned QR code or from a deep-link intent. Both
 * paths parse the text into a BootstrapConfig through DiscoveryService and store it with
 * Prefs.savePairing. On success they set RESULT_OK, open AuthActivity when no user is logged in,
 * and finish. Scanning always goes through the camera permission check first. The permission and
 * scanner launchers are registered as fields so they exist before the activity starts.
 */
package com.torsato.remote

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class PairingActivity : AppCompatActivity() {

    /**
     * Null contents means the user left the scanner without reading a code, so the status reflects
     * that and nothing is parsed.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        if (result.contents == null) {
            setStatus("Сканирование отменено")
            return@registerForActivityResult
        }
        applyPayload(result.contents)
    }

    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchScanner()
            } else {
                setStatus("Нужен доступ к камере для QR")
                Toast.makeText(this, "Разреши камеру в настройках Android", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)

        findViewById<TextView>(R.id.pairHint).text =
            "1. На ПК запусти RUN_WEB.bat\n" +
                "2. Открой в браузере телефона адрес …/pair\n" +
                "   или QR из окна CMD\n" +
                "3. Нажми кнопку ниже и наведи камеру"

        findViewById<MaterialButton>(R.id.scanButton).setOnClickListener { ensureCameraAndScan() }
        findViewById<MaterialButton>(R.id.rescanLaterButton).setOnClickListener { finish() }

        // Runs before the auto-scan check. If a link pairs here, Prefs.isPaired is already true on
        // the next line, because apply updates the in-memory prefs at once, so the camera is not
        // started.
        handleDeepLink(intent)
        // The scan starts automatically only on first creation, not when the activity is recreated
        // from saved state, so a rotation does not relaunch the scanner.
        if (savedInstanceState == null && !Prefs.isPaired(this)) {
            window.decorView.postDelayed({ ensureCameraAndScan() }, 400)
        }
    }

    /**
     * When the running activity is handed a new intent, it gets the same link handling as in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    private fun ensureCameraAndScan() {
        when {
            // The system permission dialog appears only when the camera permission is missing.
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> launchScanner()
            else -> cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchScanner() {
        setStatus(getString(R.string.scan_hint_status))
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("QR Torsato — CMD или страница /pair")
            setBeepEnabled(true)
            setBarcodeImageEnabled(true)
            setOrientationLocked(false)
            // Uses the library's own capture screen.
            setCaptureActivity(CaptureActivity::class.java)
        }
        scanner.launch(opts)
    }

    private fun applyPayload(raw: String) {
        val cfg = DiscoveryService.parseQrText(raw)
        // Null means the scanned text is not a recognised pairing payload, so nothing is saved and
        // the user can scan again.
        if (cfg == null) {
            setStatus("Не распознан QR. Попробуй ближе / ярче экран.")
            Toast.makeText(this, "Неверный QR — нужен код с ПК (RUN_WEB.bat)", Toast.LENGTH_LONG).show()
            return
        }
        // On refusal, savePairing has already set the status, so the screen stays open for another
        // scan.
        if (!savePairing(cfg)) return
        Toast.makeText(this, "Подключено!", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        // A user without a session is sent to sign in before this screen closes.
        if (!UserSession.isLoggedIn(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
        }
        finish()
    }

    private fun handleDeepLink(intent: Intent?) {
        // Intents without data, or with data that does not parse, are ignored silently, so a plain
        // launch just shows the scan screen. Unlike the QR path, a failed link shows no toast.
        val uri = intent?.data ?: return
        val cfg = DiscoveryService.parseDeepLink(uri) ?: return
        if (!savePairing(cfg)) return
        setResult(RESULT_OK)
        if (!UserSession.isLoggedIn(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
        }
        finish()
    }

    /** A local address isn't saved (Prefs.savePairing), and the status says why. */
    private fun savePairing(cfg: BootstrapConfig): Boolean =
        Prefs.savePairing(this, cfg.apiUrl, cfg.token, cfg.pairId, cfg.relayUrl.orEmpty()).also { saved ->
            if (!saved) setStatus("Локальный адрес ПК больше не поддерживается — нужен облачный QR")
        }

    private fun setStatus(text: String) {
        findViewById<TextView>(R.id.scanStatus).text = text
    }
}
