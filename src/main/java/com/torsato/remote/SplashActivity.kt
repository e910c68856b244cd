/*
 * Runs a startup sequence behind a splash screen: a sync step, an update check, an optional APK
 * download and install, then routing to the main or login screen. onCreate launches runBootstrap
 * in the lifecycle scope, and each stage reports through setStep. When the installer is launched,
 * installStarted hands routing over to onResume, which runs when the user comes back from the
 * installer.
 */
package com.torsato.remote

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Set just before the installer is launched; runBootstrap and onResume both read it so that
     * only one of them opens the next screen.
     */
    private var installStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        findViewById<TextView>(R.id.splashVersion).text =
            "v4.0.0 \u00b7 code 11"

        lifecycleScope.launch {
            runBootstrap()
        }
    }

    private suspend fun runBootstrap() {
        val status = findViewById<TextView>(R.id.splashStatus)
        val progress = findViewById<ProgressBar>(R.id.splashProgress)

        setStep(status, progress, getString(R.string.splash_checking), 5)
        delay(200)

        setStep(status, progress, getString(R.string.splash_sync), 20)
        val sync = AppBootstrap.sync(this)
        val syncMsg = sync.message.ifBlank { getString(R.string.splash_sync_done) }
        setStep(status, progress, syncMsg, 45)

        val update = AppUpdateHelper.fetchUpdateInfo()
        // Install when the helper says the APK should be downloaded, or when sync asked for an APK
        // and the fetched info reports an available update.
        val shouldInstall = AppUpdateHelper.shouldDownloadApk(this, update) ||
            (sync.needsApk && update != null && update.updateAvailable)

        if (shouldInstall && update != null) {
            setStep(
                status,
                progress,
                getString(R.string.splash_download, update.latestVersionName),
                50
            )
            // Download progress fills the second half of the bar
            val apk = AppUpdateHelper.downloadApk(
                this,
                update.downloadUrl,
                update.latestVersionCode
            ) { pct ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // Maps download percent 0–100 onto the bar range 50–100, so 40% shows as 70.
                    progress.progress = 50 + (pct / 2)
                    status.text = getString(R.string.splash_download_progress, pct)
                }
            }
            // A null result skips the install and leaves installStarted false, so the next screen
            // opens below.
            if (apk != null) {
                setStep(status, progress, getString(R.string.splash_install), 98)
                delay(400)
                installStarted = true
                AppUpdateHelper.installApk(this, apk)
                delay(1500)
            }
        } else {
            setStep(status, progress, getString(R.string.splash_ready), 100)
            delay(350)
        }

        // Once the installer was launched, onResume moves on to the next screen
        if (!installStarted) {
            openNextScreen()
        }
    }

    private fun setStep(status: TextView, progress: ProgressBar, text: String, pct: Int) {
        status.text = text
        // Clamped so that out-of-range values such as 120 show as 100.
        progress.progress = pct.coerceIn(0, 100)
    }

    private fun openNextScreen() {
        val next = if (UserSession.isLoggedIn(this)) {
            MainActivity::class.java
        } else {
            AuthActivity::class.java
        }
        startActivity(Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Skipped once finish() has run, so a later resume does not open the next screen a second
        // time.
        if (installStarted && !isFinishing) {
            lifecycleScope.launch {
                delay(600)
                openNextScreen()
            }
        }
    }
}
