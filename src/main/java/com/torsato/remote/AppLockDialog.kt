/*
 * Builds the two PIN dialogs around AppLockHelper. The unlock prompt checks the entered digits
 * against the stored hash, and the setup prompt stores a new one. Each dialog wraps a numeric
 * password field in a padded text-input layout and reports its outcome only through the callbacks.
 */
package com.torsato.remote

import android.app.Activity
import android.text.InputType
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object AppLockDialog {
    fun showUnlock(activity: Activity, onSuccess: () -> Unit, onCancel: () -> Unit) {
        val layout = TextInputLayout(activity).apply {
            hint = activity.getString(R.string.app_lock_pin)
            setPadding(48, 24, 48, 0)
        }
        val input = TextInputEditText(activity).apply {
            inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        layout.addView(input)

        // The dialog is not cancelable, so the user must choose a button. A wrong PIN shows a
        // toast and then reports cancellation, exactly like the cancel button.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.app_lock_title)
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton(R.string.login) { _, _ ->
                if (AppLockHelper.verifyPin(activity, input.text?.toString().orEmpty())) {
                    onSuccess()
                } else {
                    Toast.makeText(activity, R.string.app_lock_wrong, Toast.LENGTH_SHORT).show()
                    onCancel()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .show()
    }

    fun showSetPin(activity: Activity, onSet: () -> Unit) {
        val layout = TextInputLayout(activity).apply {
            hint = activity.getString(R.string.app_lock_pin_new)
            setPadding(48, 24, 48, 0)
        }
        val input = TextInputEditText(activity).apply {
            inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        layout.addView(input)

        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.app_lock_set)
            .setView(layout)
            .setPositiveButton(R.string.save) { _, _ ->
                val pin = input.text?.toString()?.trim().orEmpty()
                // PINs shorter than four characters are silently dropped: nothing is saved, onSet
                // is not called, and the dialog still closes.
                if (pin.length >= 4) {
                    AppLockHelper.setPin(activity, pin)
                    onSet()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
