package com.torsato.remote

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedIn() {
        Stub.use()
        signIn(ctx)
    }

    private fun openChat() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun online(main: Activity) = waitFor("the connection") { main.text(R.id.subtitleText) == "cloud-stub 1.0 · FREE" }

    private fun dotColor(main: Activity) =
        (main.findViewById<View>(R.id.statusDot).background as GradientDrawable).color!!.defaultColor

    /** The bubble at [position] as shown: its label (null when hidden) and its text. */
    private fun bubble(main: Activity, position: Int): Pair<String?, String> {
        val list = main.findViewById<RecyclerView>(R.id.chatList)
        list.layOut()
        val holder = list.findViewHolderForAdapterPosition(position) as ChatAdapter.VH
        return holder.label.text.toString().takeIf { holder.label.visibility == View.VISIBLE } to holder.text.text.toString()
    }

    @Test
    fun theStatusShowsVersionAndPlanOnlineAndTheErrorOffline() {
        val controller = openChat()
        val main = controller.get()
        online(main)
        assertEquals(ContextCompat.getColor(ctx, R.color.sol_online), dotColor(main))
        Stub.down()
        controller.pause().resume()
        waitFor("the error") { main.text(R.id.subtitleText).startsWith("Failed to connect") }
        assertEquals(ContextCompat.getColor(ctx, R.color.sol_offline), dotColor(main))
    }

    @Test
    fun aReplyStreamsIntoTheBotBubbleAndTheHistoryOutlivesTheScreen() {
        UserSession.setActiveCharacter(ctx, "sage", "Мудрец", "🦉")
        val main = openChat().get()
        online(main)
        main.type(R.id.messageInput, "   ")
        main.click(R.id.sendButton)
        assertEquals(0, main.findViewById<RecyclerView>(R.id.chatList).adapter!!.itemCount)
        main.type(R.id.messageInput, "Привет")
        main.findViewById<EditText>(R.id.messageInput).onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor("the reply") { ChatHistoryStore.load(ctx).size == 2 }
        val reply = "Мудрец (llama-3.3-70b) получил: «Привет». Сообщений в истории: 0."
        assertEquals("Мудрец" to reply, bubble(main, 1))
        assertEquals(149, UserSession.getRemainingMonth(ctx))
        assertEquals("free", UserSession.getPlanId(ctx))

        main.type(R.id.messageInput, "Ещё")
        main.click(R.id.sendButton)
        waitFor("the second reply") { ChatHistoryStore.load(ctx).size == 4 }
        assertEquals("Мудрец" to "Мудрец (llama-3.3-70b) получил: «Ещё». Сообщений в истории: 2.", bubble(main, 3))

        val reopened = openChat().get()
        assertEquals(null to "Привет", bubble(reopened, 0))
        assertEquals("Мудрец" to reply, bubble(reopened, 1))
    }

    @Test
    fun offlineTheMessageIsRefusedAndTheTextStays() {
        Stub.down()
        val main = openChat().get()
        waitFor("the error") { main.text(R.id.subtitleText).startsWith("Failed to connect") }
        main.type(R.id.messageInput, "Привет")
        main.click(R.id.sendButton)
        assertEquals("Нет связи с облаком — сообщение не отправлено", toast())
        assertEquals("Привет", main.text(R.id.messageInput))
        assertEquals(0, ChatHistoryStore.load(ctx).size)
    }

    @Test
    fun voiceInputAsksForTheMicrophoneAndAppendsWhatWasRecognised() {
        val main = openChat().get()
        main.type(R.id.messageInput, "купи молоко")
        main.click(R.id.voiceButton)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Нет доступа к микрофону", toast())

        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        main.click(R.id.voiceButton)
        assertEquals("Распознавание речи недоступно", toast())

        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(ctx.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(ctx.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        main.click(R.id.voiceButton)
        val speech = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.action)
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("и хлеб", "их лес"))
        shadowOf(main).receiveResult(speech, Activity.RESULT_OK, heard)
        assertEquals("купи молоко и хлеб", main.text(R.id.messageInput))
    }
}
