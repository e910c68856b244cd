/*
 * Shows the signed-in user's profile from the values cached in UserSession, lets the user edit and
 * save it through CloudApiClient, and links to subscription, health, security, update and logout
 * screens. onCreate binds the cached values once, wires the buttons, then calls refreshUsage,
 * which fetches the account asynchronously and fills only the usage line. saveProfile sends the
 * trimmed field texts and, on success, stores the returned user back into UserSession.
 */
package com.torsato.remote

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.profile_title)

        // Every field here comes from the local session cache, and nothing below rebinds them, so
        // they show what UserSession held when the screen opened.
        findViewById<TextView>(R.id.publicIdText).text = "ID: ${UserSession.getPublicId(this)}"
        findViewById<TextView>(R.id.emailText).text = UserSession.getEmail(this)
        findViewById<TextInputEditText>(R.id.nameEdit).setText(UserSession.getDisplayName(this))
        findViewById<TextInputEditText>(R.id.ageEdit).setText(UserSession.getAge(this))
        findViewById<TextInputEditText>(R.id.cityEdit).setText(UserSession.getCity(this))
        findViewById<TextInputEditText>(R.id.phoneEdit).setText(UserSession.getPhone(this))
        findViewById<TextInputEditText>(R.id.bioEdit).setText(UserSession.getBio(this))
        findViewById<TextView>(R.id.verifiedBadge).text =
            getString(if (UserSession.isVerified(this)) R.string.verified else R.string.not_verified)
        findViewById<TextView>(R.id.planLabel).text =
            "Тариф: ${UserSession.getPlanId(this).uppercase()}"

        findViewById<MaterialButton>(R.id.saveButton).setOnClickListener { saveProfile() }
        findViewById<MaterialButton>(R.id.upgradeButton).setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.healthButton).setOnClickListener {
            startActivity(Intent(this, HealthActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.securityButton).setOnClickListener {
            startActivity(Intent(this, SecuritySettingsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.updateButton).setOnClickListener {
            // lifecycleScope cancels the update check if the activity is destroyed before it
            // finishes.
            lifecycleScope.launch { AppUpdateHelper.checkAndPrompt(this@ProfileActivity) }
        }
        findViewById<MaterialButton>(R.id.logoutButton).setOnClickListener {
            // The session is cleared before AuthActivity starts, and finish removes this screen so
            // Back cannot return to a logged-out profile.
            UserSession.logout(this)
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
        }
        refreshUsage()
    }

    private fun saveProfile() {
        // Each value is the trimmed text, and age is sent as a string, not a number; when a
        // field's text is null, org.json's put with a null value leaves that key out of the body.
        val body = JSONObject()
            .put("display_name", findViewById<TextInputEditText>(R.id.nameEdit).text?.toString()?.trim())
            .put("age", findViewById<TextInputEditText>(R.id.ageEdit).text?.toString()?.trim())
            .put("city", findViewById<TextInputEditText>(R.id.cityEdit).text?.toString()?.trim())
            .put("bio", findViewById<TextInputEditText>(R.id.bioEdit).text?.toString()?.trim())
            .put("phone", findViewById<TextInputEditText>(R.id.phoneEdit).text?.toString()?.trim())
        lifecycleScope.launch {
            // The client is built per call, so it uses whatever session token is stored at that
            // moment.
            val client = CloudApiClient(UserSession.getSessionToken(this@ProfileActivity))
            // On success only the cache is updated; the edit fields keep the user's typed text
            // rather than the server's returned values.
            client.updateProfile(body).fold(
                onSuccess = { user ->
                    UserSession.saveProfile(this@ProfileActivity, user)
                    Toast.makeText(this@ProfileActivity, "Сохранено", Toast.LENGTH_SHORT).show()
                },
                onFailure = { e ->
                    Toast.makeText(this@ProfileActivity, e.message, Toast.LENGTH_LONG).show()
                }
            )
        }
    }

    private fun refreshUsage() {
        lifecycleScope.launch {
            val client = CloudApiClient(UserSession.getSessionToken(this@ProfileActivity))
            // A failed request is ignored and the label keeps its layout text. For example, used
            // 120, limit 500 and remaining 380 render as "120/500" with 380 remaining.
            client.me().onSuccess { user ->
                val usage = user.optJSONObject("usage")
                findViewById<TextView>(R.id.usageLabel).text =
                    "Месяц: ${usage?.optInt("used_month")}/${usage?.optInt("limit_month")} · осталось ${usage?.optInt("remaining_month")}"
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow just finishes this activity, returning to whatever screen opened it.
        finish()
        return true
    }
}
