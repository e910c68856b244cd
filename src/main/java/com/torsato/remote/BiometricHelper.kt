package com.torsato.remote

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

object BiometricHelper {

    fun canUseBiometric(activity: AppCompatActivity): Boolean {
        val bm = BiometricManager.from(activity)
        // Only strong biometrics count; weaker sensors report the feature as unavailable.
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * onPasswordFallback — вернуть к экрану ввода PIN.
     */
    fun showPrompt(
        activity: AppCompatActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onPasswordFallback: (() -> Unit)? = null,
    ) {
        if (!canUseBiometric(activity)) {
            // With no usable biometrics, an existing PIN sends the user to the given fallback
            // instead of an error.
            if (AppLockHelper.hasPin(activity) && onPasswordFallback != null) onPasswordFallback()
            else onError("Биометрия недоступна на этом устройстве")
            return
        }
        // Callbacks run on the main thread.
        val executor: Executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // With a fallback the negative button means "use PIN"; without one it is a
                    // cancel. Other errors, including cancel, go to onError.
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                        onPasswordFallback != null
                    ) {
                        onPasswordFallback()
                    } else {
                        onError(errString.toString())
                    }
                }

                // Fires on each rejected finger while the prompt stays open, so onError may run
                // several times before success.
                override fun onAuthenticationFailed() {
                    onError("Не распознано")
                }
            },
        )
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Torsato")
            .setSubtitle("Вход по отпечатку")
        builder.setNegativeButtonText(if (onPasswordFallback != null) "PIN" else "Отмена")
        prompt.authenticate(builder.build())
    }
}
