/*
 * Builds a Google sign-in client and reads the signed-in account from the intent that comes back
 * after sign-in. buildClient always asks for the email and asks for an ID token only when the
 * client id passes the check below. parseResult unwraps that result intent and reduces any failure
 * to null.
 */
package com.torsato.remote

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

object GoogleSignInHelper {
    fun buildClient(activity: Activity, webClientId: String): GoogleSignInClient {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
        // Only ask for an ID token when a real client id (not a "YOUR_..." placeholder) is configured
        if (webClientId.isNotBlank() && !webClientId.startsWith("YOUR_")) {
            builder.requestIdToken(webClientId)
        }
        val gso = builder.build()
        return GoogleSignIn.getClient(activity, gso)
    }

    fun parseResult(data: Intent?): GoogleSignInAccount? {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        return try {
            // Passing ApiException::class.java makes getResult rethrow a failed sign-in as
            // ApiException. The catch turns every failure status into null, so callers cannot tell
            // one failure reason from another.
            task.getResult(ApiException::class.java)
        } catch (e: ApiException) {
            null
        }
    }
}
