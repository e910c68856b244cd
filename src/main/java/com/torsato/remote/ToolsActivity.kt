/*
 * Lets the user pick a chat model and generate an image from a text prompt. onCreate wires the
 * buttons first, then loads the models from the cloud API into both the models field and the
 * spinner. Saving reads the spinner position as an index into models, so it does nothing until
 * that load succeeds. Image generation sends the prompt and chosen style, shows a progress bar,
 * and decodes the base64 image from the JSON reply into the preview. The chosen model id is stored
 * through UserSession.
 */
package com.torsato.remote

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class ToolsActivity : AppCompatActivity() {

    /**
     * Index-aligned with the spinner entries; stays empty if listModels fails.
     */
    private var models: List<ModelItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tools)

        val modelSpinner = findViewById<Spinner>(R.id.modelSpinner)
        val imgPrompt = findViewById<EditText>(R.id.imagePrompt)
        val imgStyle = findViewById<Spinner>(R.id.imageStyleSpinner)
        val imgPreview = findViewById<ImageView>(R.id.imagePreview)
        val progress = findViewById<ProgressBar>(R.id.toolsProgress)

        // These style strings are passed unchanged to generateImage.
        imgStyle.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("anime", "realistic", "3d", "oil", "watercolor"),
        )

        findViewById<MaterialButton>(R.id.saveModelButton).setOnClickListener {
            val idx = modelSpinner.selectedItemPosition
            // Covers both the empty list before loading and a spinner with no selection, whose
            // position is -1.
            if (idx in models.indices) {
                val m = models[idx]
                // Locked models stay listed but cannot be saved.
                if (!m.available) {
                    Toast.makeText(this, R.string.model_locked, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                UserSession.setModelId(this, m.id)
                Toast.makeText(this, getString(R.string.model_saved, m.title), Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<MaterialButton>(R.id.generateImageButton).setOnClickListener {
            val prompt = imgPrompt.text.toString().trim()
            // Blank or whitespace-only prompts are ignored without any request or message.
            if (prompt.isEmpty()) return@setOnClickListener
            progress.visibility = View.VISIBLE
            // Clears the previous image so it is not shown while the new one is generated.
            imgPreview.setImageDrawable(null)
            lifecycleScope.launch {
                val api = CloudApiClient(UserSession.getSessionToken(this@ToolsActivity))
                // Falls back to "anime" when the spinner has no selection.
                val style = imgStyle.selectedItem?.toString() ?: "anime"
                // A failed call and a reply with "ok" false are handled separately, but both hide
                // the progress bar.
                api.generateImage(prompt, style).fold(
                    onSuccess = { j ->
                        progress.visibility = View.GONE
                        if (j.optBoolean("ok")) {
                            val b64 = j.optString("image_base64")
                            val bytes = Base64.decode(b64, Base64.DEFAULT)
                            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            imgPreview.setImageBitmap(bmp)
                        } else {
                            // Shows the server's "error" text, or a default message when that
                            // field is missing.
                            Toast.makeText(
                                this@ToolsActivity,
                                j.optString("error", "Ошибка"),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                    onFailure = {
                        progress.visibility = View.GONE
                        Toast.makeText(this@ToolsActivity, it.message, Toast.LENGTH_LONG).show()
                    },
                )
            }
        }

        findViewById<MaterialButton>(R.id.backButton).setOnClickListener { finish() }

        lifecycleScope.launch {
            val api = CloudApiClient(UserSession.getSessionToken(this@ToolsActivity))
            // On failure nothing is shown and the spinner stays empty.
            api.listModels().onSuccess { list ->
                models = list
                // The lock mark only changes the label, so positions still match indexes in
                // models.
                val titles = list.map { m ->
                    if (m.available) m.title else "${m.title} 🔒"
                }
                modelSpinner.adapter = ArrayAdapter(
                    this@ToolsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    titles,
                )
                val cur = UserSession.getModelId(this@ToolsActivity)
                // If the stored id is not in the list, indexOfFirst gives -1 and coerceAtLeast
                // turns it into 0, selecting the first model on screen without saving it.
                val sel = list.indexOfFirst { it.id == cur }.coerceAtLeast(0)
                modelSpinner.setSelection(sel)
            }
        }
    }
}
