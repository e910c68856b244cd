/*
 * Tests the app lock and the security settings screen under Robolectric, against the stub cloud
 * server that each test points the app at first. Each test signs a fresh account in through the
 * stub and stores biometric or PIN settings. It then builds an activity and drives the biometric
 * prompt, PIN dialog, switches and buttons through Robolectric shadows and the shared helpers.
 * Finally it checks the views, toasts and server state that result. A missing sensor is simulated
 * by making the shadow biometric manager report that it cannot authenticate, and this has to
 * happen before the screen under test asks.
 */
package com.torsato.remote

import android.hardware.biometrics.BiometricManager
import android.view.View
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun cloud() {
        // Sets the system property that the app reads for its cloud address, so it must run before
        // any activity is built.
        Stub.use()
    }

    private fun openChat() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * After this, the biometric switch is expected to refuse to turn on, and the lock is expected
     * to go straight to the PIN dialog.
     */
    private fun noSensor() =
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    @Test
    fun theBiometricPromptsPinButtonLeadsToThePinThatUnlocksTheChat() {
        signIn(ctx)
        UserSession.setBiometric(ctx, true)
        AppLockHelper.setPin(ctx, "2468")
        val main = openChat()
        // The prompt is shown asynchronously, so the main looper is run until Robolectric records
        // it. Until the chat is unlocked, the chat list must not exist yet.
        waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertNull(main.findViewById<View>(R.id.chatList))
        // Pressing the prompt's PIN button reaches the app as a negative-button error. The test
        // expects that error to open the PIN dialog rather than close the chat.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "PIN")
        waitFor("the PIN dialog") { ShadowDialog.getLatestDialog() != null }
        answerDialog("2468")
        assertNotNull(main.findViewById<View>(R.id.chatList))
        assertFalse(main.isFinishing)
    }

    @Test
    fun aPromptWithoutAPinFallbackOpensAndItsButtonCancels() {
        val screen = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        var error: String? = null
        // No PIN fallback is given here, so the second callback receives the negative button's
        // label as the error text.
        BiometricHelper.showPrompt(screen, {}, { error = it })
        waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Отмена")
        waitFor("the cancel") { error == "Отмена" }
    }

    @Test
    fun withoutASensorThePinDialogStandsInForTheBiometricPrompt() {
        signIn(ctx)
        noSensor()
        UserSession.setBiometric(ctx, true)
        AppLockHelper.setPin(ctx, "2468")
        val main = openChat()
        // There is no wait for a prompt: with no sensor, the PIN dialog is expected to be the
        // latest dialog right after setup.
        answerDialog("2468")
        assertNotNull(main.findViewById<View>(R.id.chatList))
    }

    @Test
    fun aWrongPinClosesTheChat() {
        signIn(ctx)
        AppLockHelper.setPin(ctx, "2468")
        val main = openChat()
        // A PIN other than the stored one is expected to show an error toast and finish the chat.
        answerDialog("1111")
        assertEquals("Неверный PIN", toast())
        assertTrue(main.isFinishing)
    }

    @Test
    fun securitySettingsVerifyThePhoneTurnOnTwoFactorAndSetThePin() {
        val email = newEmail()
        signIn(ctx, email)
        val api = CloudApiClient(UserSession.getSessionToken(ctx))
        // The phone number is saved through the API and into the session before the screen is
        // built, so the hint shows it at setup.
        UserSession.saveProfile(ctx, runBlocking { api.updateProfile(JSONObject().put("phone", "+79990001122")).getOrThrow() })
        val screen = Robolectric.buildActivity(SecuritySettingsActivity::class.java).setup().get()
        assertEquals("Телефон в профиле: +79990001122", screen.text(R.id.phoneHintText))

        noSensor()
        val switch = screen.findViewById<MaterialSwitch>(R.id.biometricSwitch)
        switch.performClick()
        // The switch is expected to spring back unchecked because the sensor reports it cannot
        // authenticate.
        assertFalse(switch.isChecked)
        assertEquals("Биометрия недоступна на этом устройстве", toast())

        screen.click(R.id.phoneVerifyButton)
        // The stub puts the phone code in the status line after "Dev: ", and the next line types
        // that code back.
        waitFor("the phone code") { screen.text(R.id.securityStatus).startsWith("Код отправлен. Dev: ") }
        screen.type(R.id.phoneCodeEdit, screen.text(R.id.securityStatus).substringAfter("Dev: "))
        screen.click(R.id.confirmPhoneButton)
        waitFor("the phone to be confirmed") { toast() == "Телефон подтверждён" }

        screen.click(R.id.totpSetupButton)
        waitFor("the secret") { screen.text(R.id.totpSecretText).startsWith("Secret: ") }
        // Only the first line after the prefix is the base32 secret. totpCode derives the code
        // from the current clock, so the stub must accept the same 30-second step.
        val secret = screen.text(R.id.totpSecretText).removePrefix("Secret: ").substringBefore("\n")
        screen.type(R.id.totpCodeEdit, totpCode(secret))
        screen.click(R.id.confirmTotpButton)
        waitFor("2FA to be on") { toast() == "2FA включена" }
        // With 2FA on, a login that sends an empty TOTP code is expected to fail with the
        // totp_required message.
        assertEquals("totp_required", runBlocking { CloudApiClient("").login(email, "secret1", "") }.exceptionOrNull()?.message)
        assertTrue(runBlocking { api.me().getOrThrow() }.getBoolean("verified"))

        screen.click(R.id.setAppPinButton)
        answerDialog("1357")
        assertEquals("PIN сохранён", toast())
        assertTrue(AppLockHelper.verifyPin(ctx, "1357"))
        screen.click(R.id.clearAppPinButton)
        assertFalse(AppLockHelper.hasPin(ctx))
    }

    @Test
    fun theBiometricSwitchIsStoredAndSentWhereASensorCanBeUsed() {
        signIn(ctx)
        val screen = Robolectric.buildActivity(SecuritySettingsActivity::class.java).setup().get()
        screen.click(R.id.biometricSwitch)
        assertTrue(UserSession.isBiometricEnabled(ctx))
        val api = CloudApiClient(UserSession.getSessionToken(ctx))
        // The flag reaches the server asynchronously, so the profile is polled until it reports
        // the flag.
        waitFor("the server to store it") { runBlocking { api.me().getOrThrow() }.getBoolean("biometric_enabled") }
    }
}
