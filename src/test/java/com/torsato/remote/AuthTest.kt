package com.torsato.remote

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun cloud() {
        Stub.use()
    }

    private fun open() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    @Test
    fun registerShowsTheNameFieldThenCreatesTheAccount() {
        val auth = open()
        val email = newEmail()
        auth.type(R.id.emailInput, email)
        auth.type(R.id.passwordInput, "12345")
        auth.click(R.id.registerButton)
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.nameInputLayout).visibility)
        auth.click(R.id.registerButton)
        assertEquals("Email и пароль (мин. 6)", toast())
        auth.type(R.id.passwordInput, "secret1")
        auth.type(R.id.nameInput, "Аня")
        auth.click(R.id.registerButton)
        waitFor("the chat to open") { auth.isFinishing }
        assertEquals(email, UserSession.getEmail(ctx))
        assertEquals("Аня", UserSession.getDisplayName(ctx))
        auth.follow(MainActivity::class.java)
    }

    @Test
    fun loginAsksForTheAuthenticatorCodeWhenTwoFactorIsOn() {
        val email = newEmail()
        signIn(ctx, email)
        val api = CloudApiClient(UserSession.getSessionToken(ctx))
        val secret = runBlocking { api.setupTotp().getOrThrow().getString("secret") }
        runBlocking { api.confirmTotp(totpCode(secret)).getOrThrow() }
        UserSession.logout(ctx)

        val auth = open()
        auth.click(R.id.loginButton)
        assertEquals("Email и пароль", toast())
        auth.type(R.id.emailInput, email)
        auth.type(R.id.passwordInput, "wrong-password")
        auth.click(R.id.loginButton)
        waitFor("the server's refusal") { auth.text(R.id.authStatus) == "Неверный email или пароль" }
        auth.type(R.id.passwordInput, "secret1")
        auth.click(R.id.loginButton)
        waitFor("the code field") { auth.findViewById<View>(R.id.totpInputLayout).visibility == View.VISIBLE }
        assertEquals("Введите код Google Authenticator", auth.text(R.id.authStatus))
        auth.type(R.id.totpInput, totpCode(secret))
        auth.click(R.id.loginButton)
        waitFor("the chat to open") { auth.isFinishing }
        assertEquals(email, UserSession.getEmail(ctx))
        auth.follow(MainActivity::class.java)
    }

    @Test
    fun googleSignInUsesTheReturnedAccountAndReportsACancel() {
        val auth = open()
        auth.click(R.id.googleButton)
        val cancelled = shadowOf(auth).nextStartedActivityForResult
        assertEquals(
            "com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            cancelled.intent.component?.className,
        )
        shadowOf(auth).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Google вход отменён", auth.text(R.id.authStatus))

        val email = newEmail()
        auth.click(R.id.googleButton)
        val request = shadowOf(auth).nextStartedActivityForResult
        val account = GoogleSignInAccount.fromAccount(Account(email, "com.google"))
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor("the chat to open") { auth.isFinishing }
        assertEquals(email, UserSession.getEmail(ctx))
        auth.follow(MainActivity::class.java)
    }
}
