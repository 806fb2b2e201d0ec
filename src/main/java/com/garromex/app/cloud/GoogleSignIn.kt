package com.garromex.app.cloud

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Native Google sign-in via Credential Manager → a Google ID token.
 *
 * Needs a web client ID; without one sign-in is not possible ([possible]).
 */
object GoogleSignIn {

    /** Whether this build carries a web client ID sign-in could ask Google for. */
    fun possible(webClientId: String): Boolean = webClientId.isNotEmpty()

    sealed class Result {
        class Token(val idToken: String) : Result()
        object Cancelled : Result()
        object Unavailable : Result()   // any other failure, or a credential that isn't a Google ID token
    }

    /**
     * Returns Token, Cancelled or Unavailable for credential failures; exceptions other than
     * GetCredentialException pass through to the caller.
     */
    suspend fun pick(activity: Activity, webClientId: String): Result {
        // Offer every account on the device and never auto-select one, so the player
        // always gets to choose.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()
        return try {
            val manager = CredentialManager.create(activity)
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val response = manager.getCredential(activity, request)
            val cred = response.credential
            // Only a CustomCredential of the Google ID token type is accepted.
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                Result.Token(GoogleIdTokenCredential.createFrom(cred.data).idToken)
            } else {
                Log.e("garromex/cloud", "google sign-in: got ${cred::class.java.simpleName} " +
                    "${cred.type}, not a Google ID token")
                Result.Unavailable
            }
        } catch (e: GetCredentialCancellationException) {
            // GetCredentialCancellationException subclasses GetCredentialException, so this clause
            // must stay above the general one, or a cancel would report Unavailable.
            Result.Cancelled
        } catch (e: GetCredentialException) {
            // errorMessage can be null; the empty fallback keeps "null" out of the log.
            Log.e("garromex/cloud", "google sign-in: ${e.type} ${e.errorMessage ?: ""}")
            Result.Unavailable
        }
    }
}
