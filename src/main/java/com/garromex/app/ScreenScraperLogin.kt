/*
 * Holds Compose-observable state for signing in to a ScreenScraper account. signIn checks the
 * account through a userInfo call on a daemon thread, then applies the outcome through the
 * caller's ui callback. On success it saves the account to Prefs and clears the password; on
 * failure it sets error and errorDetail according to the exception type. refresh quietly reloads
 * info for the stored account, and signOut clears both Prefs and state.
 */
package com.garromex.app

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.i18n.tr
import java.io.IOException

/**
 * The ScreenScraper sign-in / account / sign-out flow. The network calls run on a
 * background thread; [ui] hops results back to the UI thread.
 */
class ScreenScraperLogin(signedIn: String? = null) {
    /**
     * Starts as the stored user name, or empty when no one is signed in.
     */
    var user by mutableStateOf(signedIn ?: "")
    var password by mutableStateOf("")
    var signingIn by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var errorDetail by mutableStateOf<String?>(null)
    var signedInAs by mutableStateOf(signedIn)
    var info by mutableStateOf<ScreenScraperClient.UserInfo?>(null)

    /**
     * The user name needs non-space text, while the password only has to be non-empty. This is
     * also false while a request runs, so a second call cannot start another thread.
     */
    val canSignIn: Boolean
        get() = !signingIn && user.isNotBlank() && password.isNotEmpty()

    /** Verifies the account server-side; [done] fires only once it is accepted. */
    fun signIn(prefs: Prefs, ui: (() -> Unit) -> Unit, done: () -> Unit = {}) {
        if (!canSignIn) return
        // The user name is trimmed before it is sent and stored, so " bob " becomes "bob". The
        // password is used exactly as typed.
        val account = ScreenScraperClient.Account(user.trim(), password)
        signingIn = true
        error = null
        errorDetail = null
        Thread({
            val result = runCatching { ScreenScraperClient.userInfo(account) }
            // Every state write after the request happens inside ui, on whichever thread that
            // callback runs it.
            ui {
                signingIn = false
                result.onSuccess {
                    prefs.setScreenScraperAccount(account)
                    // The password is cleared only on success, so after a failure the user can
                    // retry without retyping it.
                    password = ""
                    signedInAs = account.user
                    info = it
                    done()
                }
                result.onFailure { e ->
                    Log.w("garromex/screenscraper", "sign-in failed: ${ScreenScraperClient.safeDescription(e)}")
                    when (e) {
                        is ScreenScraperClient.ApiException -> {
                            error = e.message
                            // The server text is shown only when it is non-blank and differs from
                            // the message, so the same words never appear twice.
                            errorDetail = e.serverText
                                ?.takeIf { it.isNotBlank() && it != e.message }
                                ?.let { tr("ScreenScraper says: {0}", it) }
                        }
                        is IOException -> {
                            error = tr("Can't reach ScreenScraper - check the connection")
                            errorDetail = ScreenScraperClient.safeDescription(e)
                        }
                        else -> {
                            error = tr("ScreenScraper sent an answer the app can't read")
                            errorDetail = ScreenScraperClient.safeDescription(e)
                        }
                    }
                }
            }
        }, "garromex-ss-login").apply { isDaemon = true }.start()
    }

    /** Silently refreshes the signed-in account info. */
    fun refresh(prefs: Prefs, ui: (() -> Unit) -> Unit) {
        val account = prefs.screenScraperAccount ?: return
        Thread({
            // Any failure is dropped, so info keeps its previous value.
            runCatching { ScreenScraperClient.userInfo(account) }.getOrNull()?.let { fresh ->
                ui { info = fresh }
            }
        }, "garromex-ss-info").apply { isDaemon = true }.start()
    }

    fun signOut(prefs: Prefs) {
        prefs.setScreenScraperAccount(null)
        signedInAs = null
        info = null
        password = ""
    }

    companion object {
        fun of(prefs: Prefs) = ScreenScraperLogin(prefs.screenScraperAccount?.user)
    }
}
