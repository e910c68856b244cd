/*
 * Tests the character gallery, the tools screen's model choice and image generation, and the model
 * list shown offline. Every test starts signed in to a fresh stub account. Screens are either
 * opened from the chat's buttons, with follow checking that the chat started them, or built
 * directly. One test replaces the stub's character list through a control call and restores it in
 * a finally block, because Stub reuses one server process per version code for all tests in this
 * JVM.
 */
package com.torsato.remote

import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The titles the model spinner is expected to list, in order. Index 2, one of the entries with
     * the lock mark, is the one expected to be refused on save.
     */
    private val freeModels = listOf("Llama 3.3 70B", "Qwen 2.5 72B 🔒", "DeepSeek R1 🔒", "Torsato Ultra 🔒")

    @Before
    fun signedIn() {
        Stub.use()
        signIn(ctx)
    }

    /**
     * Builds the chat, clicks the given button and returns the activity the chat started, built
     * with the same intent.
     */
    private fun openFromChat(button: Int, cls: Class<out android.app.Activity>) =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().run {
            click(button)
            follow(cls)
        }

    private fun titles(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }

    @Test
    fun theGalleryPicksTheActiveCharacterAndClearsIt() {
        val gallery = openFromChat(R.id.attachButton, CharactersGalleryActivity::class.java)
        val list = gallery.findViewById<RecyclerView>(R.id.galleryList)
        // The adapter is filled asynchronously; the stub's default list has two characters.
        waitFor("the characters") { list.adapter!!.itemCount == 2 }
        // Without a layout pass no rows are bound, and the view holder lookup on the next line
        // would return null.
        list.layOut()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(gallery.isFinishing)
        assertEquals("Персонаж: Мудрец", toast())
        // A new chat activity reads the stored choice, so this checks that the choice was saved
        // and not just shown.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Персонаж: Мудрец", main.text(R.id.attachLabel))

        val again = Robolectric.buildActivity(CharactersGalleryActivity::class.java).setup().get()
        again.click(R.id.clearCharacterButton)
        assertTrue(again.isFinishing)
        // Clearing is expected to store an empty name.
        assertEquals("", UserSession.getActiveCharacterName(ctx))
    }

    @Test
    fun anEmptyGalleryShowsTheHintAndAFailureToasts() {
        // The current list is saved first, so the finally block can put it back for later tests.
        val characters = runBlocking { CloudApiClient(UserSession.getSessionToken(ctx)).listPublicCharacters().getOrThrow() }
        Stub.control("/stub/characters", JSONObject().put("characters", JSONArray()))
        try {
            val gallery = Robolectric.buildActivity(CharactersGalleryActivity::class.java).setup().get()
            waitFor("the hint") { gallery.text(R.id.galleryHint) == "Пока нет публичных персонажей" }
        } finally {
            val all = JSONArray(characters.map { JSONObject().put("id", it.id).put("name", it.name).put("emoji", it.emoji).put("greeting", it.greeting).put("author", it.author) })
            Stub.control("/stub/characters", JSONObject().put("characters", all))
        }
        // With the stub list restored, the app is then pointed at a dead port, and the gallery is
        // expected to toast the connection failure.
        Stub.down()
        val gallery = Robolectric.buildActivity(CharactersGalleryActivity::class.java).setup().get()
        waitFor("the error toast") { toast()?.startsWith("Failed to connect") == true }
        gallery.click(R.id.closeGalleryButton)
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun toolsSaveOnlyAnAvailableModelAndTurnAPromptIntoAnImage() {
        // An id that the spinner does not offer, so a refused save leaves it unchanged.
        UserSession.setModelId(ctx, "none")
        val tools = openFromChat(R.id.toolsButton, ToolsActivity::class.java)
        val spinner = tools.findViewById<Spinner>(R.id.modelSpinner)
        waitFor("the models") { spinner.adapter != null }
        assertEquals(freeModels, titles(spinner))
        spinner.setSelection(2)
        tools.click(R.id.saveModelButton)
        assertEquals("Модель недоступна на вашем тарифе", toast())
        assertEquals("none", UserSession.getModelId(ctx))
        spinner.setSelection(0)
        tools.click(R.id.saveModelButton)
        assertEquals("llama-3.3-70b", UserSession.getModelId(ctx))

        val preview = tools.findViewById<ImageView>(R.id.imagePreview)
        // The prompt is still empty, so no generation is expected to start and the progress view
        // stays gone.
        tools.click(R.id.generateImageButton)
        assertEquals(View.GONE, tools.findViewById<View>(R.id.toolsProgress).visibility)
        tools.type(R.id.imagePrompt, "кот в космосе")
        tools.findViewById<Spinner>(R.id.imageStyleSpinner).setSelection(3)
        tools.click(R.id.generateImageButton)
        waitFor("the image") { preview.drawable != null }
        // 64 is the width of the image the stub returns.
        assertEquals(64, preview.drawable.intrinsicWidth)
        tools.click(R.id.backButton)
        assertTrue(tools.isFinishing)
    }

    @Test
    fun offlineToolsListTheModelsCachedByTheLastSync() {
        // Syncing while the stub is up caches the model list that the offline screen is expected
        // to show afterwards.
        runBlocking { AppBootstrap.sync(ctx) }
        Stub.down()
        val tools = Robolectric.buildActivity(ToolsActivity::class.java).setup().get()
        val spinner = tools.findViewById<Spinner>(R.id.modelSpinner)
        waitFor("the cached models") { spinner.adapter != null }
        assertEquals(freeModels, titles(spinner))
    }
}
