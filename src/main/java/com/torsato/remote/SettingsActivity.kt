/*
 * Settings screen that shows the fixed server address and the current account, and offers a button
 * to rerun pairing and one to test the connection. Pairing runs as a separate activity through
 * scanLauncher, and this screen closes when pairing returns RESULT_OK. The test button runs in
 * lifecycleScope, reads the session token, refreshes the labels and then shows the health call's
 * outcome in the status text.
 */
package com.torsato.remote

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Impostazioni del client: mostra il server fisso e la sessione account,
 * permette di ripetere l'abbinamento e di verificare la connessione.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires; any other result code keeps this screen open.
     */
    private val scanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.settings)

        val urlText = findViewById<TextView>(R.id.serverUrlDisplay)
        val tokenText = findViewById<TextView>(R.id.tokenDisplay)
        val status = findViewById<TextView>(R.id.statusText)
        refreshLabels(urlText, tokenText)

        findViewById<Button>(R.id.rescanButton).setOnClickListener {
            scanLauncher.launch(Intent(this, PairingActivity::class.java))
        }
        findViewById<Button>(R.id.testButton).setOnClickListener {
            status.text = "Проверка…"
            lifecycleScope.launch {
                val session = UserSession.getSessionToken(this@SettingsActivity)
                // A blank token ends the check here, before any network call is made.
                if (session.isBlank()) {
                    status.text = "❌ Сначала войдите в аккаунт"
                    return@launch
                }
                // Labels are refreshed again so they match the session state at test time, not
                // only at creation.
                refreshLabels(urlText, tokenText)
                val r = CloudApiClient(session).health()
                // The first lambda formats the success value after a check mark; the second shows
                // the failure's message.
                status.text = r.fold(
                    { "✅ $it" },
                    { "❌ ${it.message}" }
                )
            }
        }
    }

    fun refreshLabels(urlText: TextView, tokenText: TextView) {
        // L'URL è fisso e mostrato solo a scopo informativo.
        urlText.text = TorsatoApi.BASE_URL
        // The public id is shown only for a logged-in user; otherwise a dash is shown.
        tokenText.text = if (UserSession.isLoggedIn(this)) UserSession.getPublicId(this) else "—"
    }

    /**
     * The up arrow simply finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
