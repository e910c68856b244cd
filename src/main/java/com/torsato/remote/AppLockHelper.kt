/*
 * Keeps the app-lock PIN only as a SHA-256 hash in private preferences and checks candidates by
 * hashing them the same way. Clearing removes the hash, after which hasPin is false and verifyPin
 * returns false for any input.
 */
package com.torsato.remote

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object AppLockHelper {
    private const val NAME = "torsato_app_lock"
    private const val KEY_PIN_HASH = "pin_hash"

    fun hasPin(ctx: Context): Boolean =
        prefs(ctx).contains(KEY_PIN_HASH)

    fun setPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString(KEY_PIN_HASH, hash(pin)).apply()
    }

    fun clearPin(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PIN_HASH).apply()
    }

    fun verifyPin(ctx: Context, pin: String): Boolean {
        val stored = prefs(ctx).getString(KEY_PIN_HASH, null) ?: return false
        return stored == hash(pin)
    }

    private fun hash(pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Yields 64 lowercase hex characters, two per digest byte.
        return md.digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
