/*
 * Keeps the signed-in account and a few chat settings in one private SharedPreferences file, which
 * prefs() looks up on every call. saveFromAuth stores the session token together with the profile.
 * isLoggedIn only tests that the token is non-blank, so the user stays logged in until logout
 * clears the file. Later calls such as saveProfile, updateUsage and the setters overwrite single
 * fields and leave the token alone. Every write ends in apply(), so readers in the same process
 * see the new value at once while the disk write finishes in the background.
 */
package com.torsato.remote

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Stores the post-login account state: session token and basic profile info.
 */
object UserSession {

    /**
     * This file name holds every key below, including the chat settings stored under literal keys
     * further down, so logout wipes them all together.
     */
    private const val NAME = "torsato_account"
    private const val KEY_SESSION = "session_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PUBLIC_ID = "public_id"
    private const val KEY_EMAIL = "email"
    private const val KEY_NAME = "display_name"
    private const val KEY_AGE = "age"
    private const val KEY_BIO = "bio"
    private const val KEY_CITY = "city"
    private const val KEY_PHONE = "phone"
    private const val KEY_PLAN = "plan_id"
    private const val KEY_VERIFIED = "verified"
    private const val KEY_PROVIDER = "auth_provider"
    private const val KEY_TOTP = "totp_enabled"
    private const val KEY_BIOMETRIC = "biometric_enabled"
    private const val KEY_REMAINING = "remaining_month"

    /**
     * Any non-blank token counts as logged in; the token is not checked against the server here.
     */
    fun isLoggedIn(ctx: Context): Boolean = getSessionToken(ctx).isNotBlank()

    fun getSessionToken(ctx: Context): String = prefs(ctx).getString(KEY_SESSION, "") ?: ""
    fun getUserId(ctx: Context): String = prefs(ctx).getString(KEY_USER_ID, "") ?: ""
    fun getPublicId(ctx: Context): String = prefs(ctx).getString(KEY_PUBLIC_ID, "") ?: "—"
    fun getEmail(ctx: Context): String = prefs(ctx).getString(KEY_EMAIL, "") ?: ""
    fun getDisplayName(ctx: Context): String = prefs(ctx).getString(KEY_NAME, "") ?: "User"
    fun getAge(ctx: Context): String = prefs(ctx).getString(KEY_AGE, "") ?: ""
    fun getBio(ctx: Context): String = prefs(ctx).getString(KEY_BIO, "") ?: ""
    fun getCity(ctx: Context): String = prefs(ctx).getString(KEY_CITY, "") ?: ""
    fun getPhone(ctx: Context): String = prefs(ctx).getString(KEY_PHONE, "") ?: ""
    /**
     * Falls back to "free" when no plan has been stored yet.
     */
    fun getPlanId(ctx: Context): String = prefs(ctx).getString(KEY_PLAN, "free") ?: "free"
    fun isVerified(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_VERIFIED, false)
    fun isBiometricEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_BIOMETRIC, false)
    fun isTotpEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_TOTP, false)
    /**
     * Returns -1 until updateUsage stores a count, because that is the only writer of this key and
     * it accepts only non-negative values.
     */
    fun getRemainingMonth(ctx: Context): Int = prefs(ctx).getInt(KEY_REMAINING, -1)

    /**
     * Called after sign-in with the token and the server's user object. optString stores missing
     * text fields as empty strings, the plan defaults to "free" and both flags default to false.
     * All fields go into one edit, so the new token and the new profile land together.
     */
    fun saveFromAuth(ctx: Context, sessionToken: String, user: JSONObject) {
        prefs(ctx).edit()
            .putString(KEY_SESSION, sessionToken)
            .putString(KEY_USER_ID, user.optString("user_id"))
            .putString(KEY_PUBLIC_ID, user.optString("public_id"))
            .putString(KEY_EMAIL, user.optString("email"))
            .putString(KEY_NAME, user.optString("display_name"))
            .putString(KEY_AGE, user.optString("age"))
            .putString(KEY_BIO, user.optString("bio"))
            .putString(KEY_CITY, user.optString("city"))
            .putString(KEY_PHONE, user.optString("phone"))
            .putString(KEY_PLAN, user.optString("plan_id", "free"))
            .putBoolean(KEY_VERIFIED, user.optBoolean("verified", false))
            .putString(KEY_PROVIDER, user.optString("auth_provider"))
            .putBoolean(KEY_TOTP, user.optBoolean("totp_enabled", false))
            .apply()
    }

    /**
     * Refreshes profile fields from a user object but leaves the session token, user id, email and
     * auth provider untouched, so it can run after login without ending the session.
     */
    fun saveProfile(ctx: Context, user: JSONObject) {
        prefs(ctx).edit().apply {
            putString(KEY_PUBLIC_ID, user.optString("public_id"))
            putString(KEY_NAME, user.optString("display_name"))
            putString(KEY_AGE, user.optString("age"))
            putString(KEY_BIO, user.optString("bio"))
            putString(KEY_CITY, user.optString("city"))
            putString(KEY_PHONE, user.optString("phone"))
            putString(KEY_PLAN, user.optString("plan_id"))
            putBoolean(KEY_VERIFIED, user.optBoolean("verified"))
            putBoolean(KEY_TOTP, user.optBoolean("totp_enabled"))
            apply()
        }
    }

    /**
     * Both arguments are optional. A null or negative count keeps the stored count, and a null or
     * blank plan keeps the current plan. For example, updateUsage(ctx, 12, null) stores 12 and
     * leaves the plan as it was.
     */
    fun updateUsage(ctx: Context, remaining: Int?, planId: String?) {
        prefs(ctx).edit().apply {
            if (remaining != null && remaining >= 0) putInt(KEY_REMAINING, remaining)
            if (!planId.isNullOrBlank()) putString(KEY_PLAN, planId)
            apply()
        }
    }

    /**
     * The chat model and web-search choices live in the account file, so logout resets them to
     * these defaults.
     */
    fun getModelId(ctx: Context): String = prefs(ctx).getString("chat_model_id", "llama-3.3-70b") ?: "llama-3.3-70b"
    fun setModelId(ctx: Context, modelId: String) {
        prefs(ctx).edit().putString("chat_model_id", modelId).apply()
    }

    fun isWebSearchEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("web_search", false)
    fun setWebSearchEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("web_search", enabled).apply()
    }

    // Active AI character for chat
    fun getActiveCharacterId(ctx: Context): String = prefs(ctx).getString("active_character_id", "") ?: ""
    fun getActiveCharacterName(ctx: Context): String = prefs(ctx).getString("active_character_name", "") ?: ""
    fun setActiveCharacter(ctx: Context, id: String, name: String, emoji: String) {
        prefs(ctx).edit()
            .putString("active_character_id", id)
            .putString("active_character_name", name)
            .putString("active_character_emoji", emoji)
            .apply()
    }
    fun clearActiveCharacter(ctx: Context) {
        prefs(ctx).edit()
            .remove("active_character_id")
            .remove("active_character_name")
            .remove("active_character_emoji")
            .apply()
    }

    fun updatePlan(ctx: Context, planId: String) {
        prefs(ctx).edit().putString(KEY_PLAN, planId).apply()
    }

    fun setBiometric(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
    }

    /**
     * Removes every key in the file, including the token, the biometric flag, the model, web
     * search and the active character, after which isLoggedIn returns false.
     */
    fun logout(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
