/*
 * Shows today's nutrition and training summary fetched from the cloud, plus buttons that open two
 * companion apps. onCreate wires both buttons and then calls refresh once. refresh reads the
 * session token, requests the fitness summary and writes either a formatted text or a fallback
 * message into the summary view.
 */
package com.torsato.remote

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class HealthActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Здоровье · Torsato"

        findViewById<MaterialButton>(R.id.openSolenEat).setOnClickListener {
            openApp("com.torsato.soleneat", "https://apps.example/download/SolenEat.apk")
        }
        findViewById<MaterialButton>(R.id.openSolenTrain).setOnClickListener {
            openApp("com.torsato.solentrain", "https://apps.example/download/SolenTrain.apk")
        }
        refresh()
    }

    // Launches the installed app, otherwise opens its APK download link
    private fun openApp(pkg: String, apkUrl: String) {
        // The launch intent is null when the package is not installed or exposes no launcher
        // activity, and either case falls through to the download link.
        val launch = packageManager.getLaunchIntentForPackage(pkg)
        if (launch != null) {
            startActivity(launch)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
        }
    }

    private fun refresh() {
        val summary = findViewById<TextView>(R.id.healthSummary)
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a late response
        // never writes into a dead view. Since refresh runs only from onCreate, the data is not
        // reloaded on resume.
        lifecycleScope.launch {
            val session = UserSession.getSessionToken(this@HealthActivity)
            val client = CloudApiClient(session)
            val result = client.fitnessSummary()
            if (result.isSuccess) {
                val s = result.getOrThrow()
                // Calories arrive as a double and are truncated, not rounded, so 1850.7 is shown
                // as 1850.
                val cals = s.optDouble("calories", 0.0).toInt()
                val goals = s.optJSONObject("goals")
                // The target is 2200 both when the goals object is absent and when it lacks a
                // calories key, giving a line such as "Сегодня: 1850 / 2200 ккал".
                val target = goals?.optInt("calories", 2200) ?: 2200
                summary.text = buildString {
                    append("Сегодня: ")
                    append(cals)
                    append(" / ")
                    append(target)
                    append(" ккал\n")
                    append("Белки: ")
                    append(s.optDouble("protein_g", 0.0).toInt())
                    append(" г · Вода: ")
                    append(s.optInt("water_ml", 0))
                    append(" мл\n")
                    append("Тренировки: ")
                    append(s.optInt("workouts_count", 0))
                    append(" · объём ")
                    append(s.optDouble("volume_kg", 0.0).toInt())
                    append(" кг")
                }
            } else {
                // Any failed request, whether a network, auth or server error, shows this same
                // message.
                summary.text = "Нет данных. Откройте SolenEat или SolenTrain."
            }
        }
    }
}
