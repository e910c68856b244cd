/*
 * Shows public characters in a two-column grid and lets the user pick one as active or clear the
 * current one. onCreate wires the adapter and the buttons, then loadGallery fetches the list in
 * lifecycleScope. On success it feeds the list to the adapter; on failure it shows the error
 * message in a toast. Choosing, clearing or closing all end by finishing the activity.
 */
package com.torsato.remote

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class CharactersGalleryActivity : AppCompatActivity() {
    private lateinit var adapter: GalleryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_characters_gallery)
        // Taps on a grid item come back here through the adapter's callback.
        adapter = GalleryAdapter { item -> selectCharacter(item) }
        findViewById<RecyclerView>(R.id.galleryList).apply {
            layoutManager = GridLayoutManager(this@CharactersGalleryActivity, 2)
            // Qualified so it refers to the activity's adapter field, not the RecyclerView's own
            // adapter property inside apply.
            adapter = this@CharactersGalleryActivity.adapter
        }
        findViewById<MaterialButton>(R.id.clearCharacterButton)
            .setOnClickListener {
                UserSession.clearActiveCharacter(this)
                Toast.makeText(this, R.string.character_cleared, Toast.LENGTH_SHORT).show()
                finish()
            }
        findViewById<MaterialButton>(R.id.closeGalleryButton)
            .setOnClickListener { finish() }
        loadGallery()
    }

    private fun loadGallery() {
        // Runs in the activity's lifecycle scope, so the coroutine is cancelled when the activity
        // is destroyed.
        lifecycleScope.launch {
            CloudApiClient("").listPublicCharacters()
                .onSuccess { items ->
                    adapter.setItems(items)
                    // Only an empty list replaces the hint text; otherwise the hint keeps its
                    // value from the layout.
                    if (items.isEmpty()) {
                        findViewById<TextView>(R.id.galleryHint).text =
                            getString(R.string.gallery_empty)
                    }
                }
                .onFailure { err ->
                    Toast.makeText(
                        this@CharactersGalleryActivity,
                        err.message,
                        Toast.LENGTH_LONG,
                    ).show()
                }
        }
    }

    private fun selectCharacter(item: GalleryCharacter) {
        UserSession.setActiveCharacter(this, item.id, item.name, item.emoji)
        Toast.makeText(
            this,
            getString(R.string.character_active, item.name),
            Toast.LENGTH_SHORT,
        ).show()
        finish()
    }
}
