/*
 * Gates the chat screen behind a signed-in session and an optional biometric or PIN unlock. Only
 * after that does it build the chat view, check the cloud service and send messages whose replies
 * stream into the last chat row. The adapter field also marks that the layout exists: it is set
 * only in setupUi, and the view-touching methods do nothing while it is null. cloudOk holds the
 * last health result and blocks sending when false. sending stops a second request while one is in
 * flight.
 */
package com.torsato.remote

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Stays null until setupUi runs, so it tells whether the unlock has passed and the layout is
     * inflated.
     */
    private var adapter: ChatAdapter? = null
    private var cloudOk = false
    private val voiceHelper = VoiceInputHelper(this)

    /**
     * Set from the moment a message is sent until its result arrives, the same span during which
     * the send button is disabled.
     */
    private var sending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the user is sent to sign-in and this screen closes, so nothing below
        // runs.
        if (!UserSession.isLoggedIn(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
        if (UserSession.isBiometricEnabled(this)) {
            // On biometric success the UI is built. On failure the PIN dialog is used if a PIN
            // exists, otherwise the activity closes. The third callback always opens the PIN
            // dialog.
            BiometricHelper.showPrompt(
                this,
                { setupUi() },
                {
                    // Biometric failed: fall back to the PIN if one is set
                    if (AppLockHelper.hasPin(this)) {
                        AppLockDialog.showUnlock(this, { setupUi() }, { finish() })
                    } else {
                        finish()
                    }
                },
                {
                    AppLockDialog.showUnlock(this, { setupUi() }, { finish() })
                },
            )
            // Returning here leaves setupUi to the unlock callbacks, so the layout is built only
            // after unlocking.
            return
        }
        // Without biometrics a stored PIN alone still guards the screen, and the dialog's second
        // callback closes the activity.
        if (AppLockHelper.hasPin(this)) {
            AppLockDialog.showUnlock(this, { setupUi() }, { finish() })
            return
        }
        setupUi()
    }

    private fun setupUi() {
        setContentView(R.layout.activity_main)

        val chatAdapter = ChatAdapter()
        adapter = chatAdapter
        // Stored messages are replayed into the adapter before it is attached, so the list opens
        // with earlier history.
        ChatHistoryStore.load(this).forEach { chatAdapter.add(it) }

        val chatList = findViewById<RecyclerView>(R.id.chatList)
        chatList.layoutManager = LinearLayoutManager(this).apply {
            // Rows are anchored to the bottom like a chat, and the scroll below shows the newest
            // row when history exists.
            stackFromEnd = true
        }
        chatList.adapter = chatAdapter
        if (chatAdapter.itemCount > 0) {
            chatList.scrollToPosition(chatAdapter.itemCount - 1)
        }

        findViewById<ImageButton>(R.id.profileButton).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<ImageButton>(R.id.toolsButton).setOnClickListener {
            startActivity(Intent(this, ToolsActivity::class.java))
        }
        findViewById<ImageButton>(R.id.attachButton).setOnClickListener {
            startActivity(Intent(this, CharactersGalleryActivity::class.java))
        }

        val input = findViewById<EditText>(R.id.messageInput)
        findViewById<ImageButton>(R.id.voiceButton).setOnClickListener {
            voiceHelper.start(input)
        }
        findViewById<MaterialButton>(R.id.sendButton).setOnClickListener {
            sendMessage(input)
        }
        // The keyboard send action acts like the button and returning true consumes it; other
        // actions pass through.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                sendMessage(input)
                true
            } else {
                false
            }
        }

        connectCloud()
        refreshCharacterLabel()
    }

    override fun onResume() {
        super.onResume()
        // The adapter check skips this while a lock prompt is still open. Once the UI exists,
        // every return to the screen rechecks the cloud and the character label.
        if (adapter != null) {
            connectCloud()
            refreshCharacterLabel()
        }
    }

    private fun botLabel(): String {
        val name = UserSession.getActiveCharacterName(this)
        // With no active character the fixed app name is used, so replies read "Torsato: ...".
        if (name.isNotBlank()) return name
        return "Torsato"
    }

    private fun refreshCharacterLabel() {
        if (adapter == null) return
        val label = findViewById<TextView>(R.id.attachLabel)
        val name = UserSession.getActiveCharacterName(this)
        // A blank name clears the label instead of filling the template with nothing.
        label.text = if (name.isNotBlank()) getString(R.string.character_active, name) else ""
    }

    private fun setConnected(ok: Boolean) {
        // The flag is kept even before the layout exists; only the dot update is skipped.
        cloudOk = ok
        if (adapter == null) return
        val dot = findViewById<View>(R.id.statusDot)
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(
                ContextCompat.getColor(
                    this@MainActivity,
                    if (ok) R.color.sol_online else R.color.sol_offline,
                ),
            )
        }
        dot.background = bg
    }

    private fun connectCloud() {
        if (adapter == null) return
        // The dot goes offline while the check runs, so sending is refused until health answers.
        setConnected(false)
        findViewById<TextView>(R.id.subtitleText).text = getString(R.string.cloud_connecting)
        lifecycleScope.launch {
            val token = UserSession.getSessionToken(this@MainActivity)
            val api = CloudApiClient(token)
            api.health()
                .onSuccess { version ->
                    setConnected(true)
                    // On success the subtitle shows the version and upper-cased plan, e.g. "1.2"
                    // and "pro" give "1.2 · PRO". On failure it shows the error message or a fixed
                    // text, and cloudOk stays false.
                    findViewById<TextView>(R.id.subtitleText).text =
                        "$version · ${UserSession.getPlanId(this@MainActivity).uppercase()}"
                }
                .onFailure { error ->
                    findViewById<TextView>(R.id.subtitleText).text =
                        error.message ?: "Нет связи"
                }
        }
    }

    private fun sendMessage(input: EditText) {
        val chatAdapter = adapter ?: return
        if (sending) return

        val text = input.text.toString().trim()
        // Blank or whitespace-only input sends nothing and leaves the field untouched.
        if (text.isEmpty()) return

        // When offline the text stays in the field and a new health check starts, so the user can
        // press send again.
        if (!cloudOk) {
            Toast.makeText(this, R.string.cloud_offline, Toast.LENGTH_LONG).show()
            connectCloud()
            return
        }

        // The user line is shown and saved before the request, which is why the history below
        // drops the last stored entry.
        input.text.clear()
        chatAdapter.add(ChatMessage("Вы: $text", true))
        ChatHistoryStore.append(this, ChatMessage("Вы: $text", true))

        val thinking = getString(R.string.thinking)
        // This placeholder is the row that every later updateLast call overwrites.
        chatAdapter.add(ChatMessage(thinking, false))

        sending = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<MaterialButton>(R.id.sendButton).isEnabled = false

        // The prefix is fixed at send time, so changing character mid-request doesn't relabel this
        // reply.
        val prefix = "${botLabel()}: "
        lifecycleScope.launch {
            val token = UserSession.getSessionToken(this@MainActivity)
            // History without the user message just stored; it is sent separately
            val history = ChatHistoryStore.exportApiHistory(
                ChatHistoryStore.load(this@MainActivity).dropLast(1),
            )
            val api = CloudApiClient(token)
            // Each streamed chunk overwrites the placeholder with the prefix plus that text and
            // keeps the last row in view.
            val result = api.chatStream(
                text,
                history,
                UserSession.getModelId(this@MainActivity),
                UserSession.getActiveCharacterId(this@MainActivity),
            ) { partial ->
                chatAdapter.updateLast(prefix + partial)
                findViewById<RecyclerView>(R.id.chatList).scrollToPosition(chatAdapter.itemCount - 1)
            }

            // The busy state is cleared before the result is checked, so success and failure both
            // re-enable sending.
            sending = false
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<MaterialButton>(R.id.sendButton).isEnabled = true

            result.onSuccess { chat ->
                UserSession.updateUsage(this@MainActivity, chat.remainingMonth, chat.planId)
                // The final text replaces whatever was streamed in the last row, and only this
                // final version is saved.
                val bot = prefix + chat.text
                chatAdapter.updateLast(bot)
                ChatHistoryStore.append(this@MainActivity, ChatMessage(bot, false))
                findViewById<RecyclerView>(R.id.chatList).scrollToPosition(chatAdapter.itemCount - 1)
            }.onFailure { error ->
                val err = prefix + "Ошибка: ${error.message}"
                // On failure the placeholder becomes a prefixed error line that is saved to
                // history like a normal reply.
                chatAdapter.updateLast(err)
                ChatHistoryStore.append(this@MainActivity, ChatMessage(err, false))
            }
        }
    }
}
