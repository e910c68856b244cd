/*
 * Runs the sign-in screen: a stored session skips straight to MainActivity; otherwise the user can
 * log in with email, password and an optional one-time code, register, or use Google sign-in. Each
 * path starts a coroutine on lifecycleScope that calls CloudApiClient. On success, the session
 * token and user object go to UserSession, then MainActivity opens and this screen finishes. On
 * failure, the error message goes to the status view. A connection failure and a request for a
 * TOTP code get their own handling.
 */
package com.torsato.remote

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class AuthActivity : AppCompatActivity() {

    private lateinit var googleClient: GoogleSignInClient
    /**
     * Once set to true by toggleRegister, nothing in this class sets it back, so later register
     * taps always submit.
     */
    private var registerMode = false

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires.
     */
    private val googleLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val account = GoogleSignInHelper.parseResult(result.data)
        if (account == null) {
            setStatus("Google вход отменён")
            return@registerForActivityResult
        }
        // An account without an email ends the callback here, with no request and no status
        // change.
        val email = account.email ?: return@registerForActivityResult
        val googleId = account.id ?: email
        syncGoogle(email, googleId, account.displayName ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so a logged-in user never inflates this layout and
        // googleClient stays unset, which is fine because no button can be tapped.
        if (UserSession.isLoggedIn(this)) {
            openMain(); return
        }
        setContentView(R.layout.activity_auth)
        googleClient = GoogleSignInHelper.buildClient(this, getString(R.string.google_web_client_id))

        findViewById<TextView>(R.id.versionText).text =
            "v4.0.0 · https://api.cloud-remote.example"
        findViewById<MaterialButton>(R.id.loginButton).setOnClickListener { doLogin() }
        findViewById<MaterialButton>(R.id.registerButton).setOnClickListener {
            // First tap reveals the name field, second tap submits the registration
            if (!registerMode) toggleRegister() else doRegister()
        }
        findViewById<MaterialButton>(R.id.googleButton).setOnClickListener {
            googleLauncher.launch(googleClient.signInIntent)
        }
        setStatus(getString(R.string.auth_cloud_hint))
    }

    private fun toggleRegister() {
        registerMode = true
        findViewById<View>(R.id.nameInputLayout).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.registerButton).text = getString(R.string.create_account)
    }

    private fun doLogin() {
        // Email and code are trimmed, but the password is not, so surrounding spaces count as part
        // of it.
        val email = findViewById<TextInputEditText>(R.id.emailInput).text?.toString()?.trim().orEmpty()
        val pass = findViewById<TextInputEditText>(R.id.passwordInput).text?.toString().orEmpty()
        val totp = findViewById<TextInputEditText>(R.id.totpInput).text?.toString()?.trim().orEmpty()
        // The code may be empty here and is still sent; the code field is only shown after the
        // server asks for one.
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Email и пароль", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            setStatus("Подключение к Torsato Cloud…")
            CloudApiClient("").login(email, pass, totp).fold({ j ->
                UserSession.saveFromAuth(this@AuthActivity, j.getString("session_token"), j.getJSONObject("user"))
                openMain()
            }, { e ->
                val msg = e.message ?: "Ошибка"
                when {
                    // Case-insensitive substring match on the exception text; once the code field
                    // is visible, the next login tap sends the entered code.
                    msg.contains("totp_required", true) -> {
                        findViewById<View>(R.id.totpInputLayout).visibility = View.VISIBLE
                        setStatus("Введите код Google Authenticator")
                    }
                    // A network failure is recognised only by this substring of the message, not
                    // by exception type.
                    msg.contains("Failed to connect", true) -> {
                        setStatus("Нет связи с https://api.cloud-remote.example. Проверьте интернет.")
                    }
                    else -> setStatus(msg)
                }
            })
        }
    }

    private fun doRegister() {
        val email = findViewById<TextInputEditText>(R.id.emailInput).text?.toString()?.trim().orEmpty()
        val pass = findViewById<TextInputEditText>(R.id.passwordInput).text?.toString().orEmpty()
        val name = findViewById<TextInputEditText>(R.id.nameInput).text?.toString()?.trim().orEmpty()
        // Registration demands at least six password characters, while login only needs a
        // non-empty one; for example, a five-character password is rejected here before any
        // request. The name may be empty.
        if (email.isEmpty() || pass.length < 6) {
            Toast.makeText(this, "Email и пароль (мин. 6)", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            setStatus("Регистрация…")
            CloudApiClient("").register(email, pass, name).fold({ j ->
                UserSession.saveFromAuth(this@AuthActivity, j.getString("session_token"), j.getJSONObject("user"))
                openMain()
            }, { e ->
                val msg = e.message ?: "Ошибка"
                if (msg.contains("Failed to connect", true)) {
                    setStatus("Нет связи с https://api.cloud-remote.example. Проверьте интернет.")
                } else {
                    setStatus(msg)
                }
            })
        }
    }

    /**
     * Unlike login and register, this path shows no progress status before the request.
     */
    private fun syncGoogle(email: String, googleId: String, name: String) {
        lifecycleScope.launch {
            CloudApiClient("").loginGoogle(email, googleId, name).fold({ j ->
                UserSession.saveFromAuth(this@AuthActivity, j.getString("session_token"), j.getJSONObject("user"))
                openMain()
            }, { e ->
                val msg = e.message ?: "Ошибка Google"
                if (msg.contains("Failed to connect", true)) {
                    setStatus("Нет связи с https://api.cloud-remote.example. Проверьте интернет.")
                } else {
                    setStatus(msg)
                }
            })
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return to sign-in.
        finish()
    }

    /**
     * Called from lifecycleScope coroutines, which run on the main dispatcher, so touching the
     * view here is on the UI thread.
     */
    private fun setStatus(msg: String) {
        findViewById<TextView>(R.id.authStatus).text = msg
    }
}
