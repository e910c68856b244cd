/*
 * Lets a screen dictate Russian text into an EditText through the system speech recognizer. start
 * remembers the target field, then either asks for RECORD_AUDIO or goes straight to startInternal,
 * which launches the recognition activity. When the permission is granted, its callback also goes
 * on to startInternal. The result callback appends the best match to the field most recently
 * passed to start.
 */
package com.torsato.remote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * Captures speech in Russian via the system recognizer and appends it to an EditText.
 * Usage: create in onCreate, then call start(editText) on button tap.
 * Handles RECORD_AUDIO permission.
 */
class VoiceInputHelper(private val activity: AppCompatActivity) {

    private var targetInput: EditText? = null

    /**
     * Both launchers are registered while the helper is being constructed.
     * registerForActivityResult throws once the activity is STARTED, so the helper must be created
     * in onCreate or earlier.
     */
    private val speechLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val matches = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                .orEmpty()
            // Only the first of up to three alternatives is used, after trimming; an empty result
            // leaves the field unchanged.
            val text = matches.firstOrNull()?.trim().orEmpty()
            if (text.isEmpty()) return@registerForActivityResult
            val input = targetInput ?: return@registerForActivityResult
            val current = input.text?.toString().orEmpty()
            // Adds a space before the new text unless the field is blank, so "hello" plus "world"
            // gives "hello world". The cursor then moves to the end.
            input.setText(if (current.isBlank()) text else "$current $text")
            input.setSelection(input.text?.length ?: 0)
        }

    private val permissionLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startInternal() else Toast.makeText(
                activity, R.string.voice_denied, Toast.LENGTH_SHORT
            ).show()
        }

    fun start(input: EditText) {
        targetInput = input
        val granted = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // Without the permission, the system dialog runs first and startInternal follows from its
        // callback; a denial shows a toast instead.
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            startInternal()
        }
    }

    private fun startInternal() {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            Toast.makeText(activity, R.string.voice_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale("ru", "RU").toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.voice_prompt))
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        // launch can still fail if no activity handles the intent, so that failure shows the same
        // toast as a missing recognizer.
        try {
            speechLauncher.launch(intent)
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.voice_unavailable, Toast.LENGTH_SHORT).show()
        }
    }
}
