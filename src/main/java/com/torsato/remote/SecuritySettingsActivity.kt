/*
 * Builds the security settings screen, tying each control either to local session storage or to a
 * cloud API call. The biometric switch reads and writes UserSession and then sends the new state
 * to the server. The phone and TOTP buttons each build a new CloudApiClient from the current
 * session token inside lifecycleScope, then show the outcome in a status text or a toast. The app
 * PIN buttons hand off to AppLockDialog and AppLockHelper and make no network call. All wiring
 * happens once, in onCreate.
 */
package com.torsato.remote

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class SecuritySettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.security_settings)

        val bioSwitch = findViewById<MaterialSwitch>(R.id.biometricSwitch)
        // The stored value is set before the listener is attached, so restoring the switch state
        // does not run the listener or send anything to the server.
        bioSwitch.isChecked = UserSession.isBiometricEnabled(this)
        bioSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked && !BiometricHelper.canUseBiometric(this)) {
                // Setting isChecked here runs this listener again with checked false, so that
                // second pass saves false locally and sends false to the server.
                bioSwitch.isChecked = false
                Toast.makeText(this, R.string.biometric_unavailable, Toast.LENGTH_SHORT).show()
                return@setOnCheckedChangeListener
            }
            // The local setting is saved first and does not wait for the server call, so the
            // switch and local state change even if that request fails.
            UserSession.setBiometric(this, checked)
            // The coroutine is tied to the activity lifecycle and is cancelled if the screen is
            // destroyed mid-request.
            lifecycleScope.launch {
                CloudApiClient(UserSession.getSessionToken(this@SecuritySettingsActivity))
                    .setBiometric(checked)
            }
        }

        findViewById<MaterialButton>(R.id.phoneVerifyButton).setOnClickListener {
            lifecycleScope.launch {
                // The token is read at click time, so each request uses whatever session is
                // current when the button is pressed.
                val api = CloudApiClient(UserSession.getSessionToken(this@SecuritySettingsActivity))
                api.sendPhoneCode().onSuccess { json ->
                    val dev = json.optString("dev_code")
                    findViewById<TextView>(R.id.securityStatus).text =
                        "Код отправлен. Dev: $dev"
                }.onFailure { ex ->
                    findViewById<TextView>(R.id.securityStatus).text = ex.message
                }
            }
        }

        findViewById<MaterialButton>(R.id.confirmPhoneButton).setOnClickListener {
            // The code is read on the main thread before launching, and becomes an empty string
            // when the field has no text.
            val code = findViewById<TextInputEditText>(R.id.phoneCodeEdit).text?.toString().orEmpty()
            lifecycleScope.launch {
                CloudApiClient(UserSession.getSessionToken(this@SecuritySettingsActivity))
                    .verifyPhone(code)
                    .onSuccess {
                        Toast.makeText(this@SecuritySettingsActivity, "Телефон подтверждён", Toast.LENGTH_SHORT).show()
                    }
                    .onFailure { ex ->
                        Toast.makeText(this@SecuritySettingsActivity, ex.message, Toast.LENGTH_LONG).show()
                    }
            }
        }

        findViewById<MaterialButton>(R.id.totpSetupButton).setOnClickListener {
            lifecycleScope.launch {
                // On success the secret from the response is written into totpSecretText.
                CloudApiClient(UserSession.getSessionToken(this@SecuritySettingsActivity))
                    .setupTotp()
                    .onSuccess { json ->
                        findViewById<TextView>(R.id.totpSecretText).text =
                            "Secret: ${json.optString("secret")}\n\nДобавьте в Google Authenticator"
                    }
                    .onFailure { ex ->
                        Toast.makeText(this@SecuritySettingsActivity, ex.message, Toast.LENGTH_LONG).show()
                    }
            }
        }

        findViewById<MaterialButton>(R.id.confirmTotpButton).setOnClickListener {
            // Read the same way as the phone code, so an empty field sends an empty string.
            val code = findViewById<TextInputEditText>(R.id.totpCodeEdit).text?.toString().orEmpty()
            lifecycleScope.launch {
                CloudApiClient(UserSession.getSessionToken(this@SecuritySettingsActivity))
                    .confirmTotp(code)
                    .onSuccess {
                        Toast.makeText(this@SecuritySettingsActivity, "2FA включена", Toast.LENGTH_SHORT).show()
                    }
                    .onFailure { ex ->
                        Toast.makeText(this@SecuritySettingsActivity, ex.message, Toast.LENGTH_LONG).show()
                    }
            }
        }

        findViewById<MaterialButton>(R.id.setAppPinButton).setOnClickListener {
            // The toast is in the callback given to showSetPin, so it appears only when the dialog
            // invokes that callback.
            AppLockDialog.showSetPin(this) {
                Toast.makeText(this, R.string.app_lock_saved, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<MaterialButton>(R.id.clearAppPinButton).setOnClickListener {
            // The PIN is cleared at once, with no confirmation step.
            AppLockHelper.clearPin(this)
            Toast.makeText(this, R.string.app_lock_cleared, Toast.LENGTH_SHORT).show()
        }

        // ifBlank shows the placeholder when the stored phone is empty or only whitespace. The
        // hint is set once in onCreate and does not refresh after verification.
        findViewById<TextView>(R.id.phoneHintText).text =
            "Телефон в профиле: ${UserSession.getPhone(this).ifBlank { "не указан" }}"
    }

    /**
     * Up navigation just finishes this activity, and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
