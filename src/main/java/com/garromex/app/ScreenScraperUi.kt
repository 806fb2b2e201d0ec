/*
 * Renders the ScreenScraper account UI in Compose from a shared ScreenScraperLogin object. One
 * panel shows either a signed-in summary with a sign-out button, or a username and password form
 * with error text. The intro overlay and the setup step both embed that panel, add their own
 * wording around it, and show CoverSync status when the login or sync state calls for it. The
 * composables only read and write the login fields directly, and typing clears the errors. Every
 * action is handed to a caller-supplied callback, so the caller does the actual sign-in, sign-out
 * and sign-up.
 */
package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.OptionTitleWindow

/** The shared ScreenScraper account panel: signed-in summary + sign-out, or the sign-in/sign-up form
 *  with its error readouts. Used by the setup step and the intro. */
@Composable
fun ScreenScraperAccountPanel(
    login: ScreenScraperLogin,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onSignUp: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
        // Copied to a local so the null check below smart-casts it and the whole branch works from
        // one consistent value.
        val signedInAs = login.signedInAs
        if (signedInAs != null) {
            GbaText(tr("SIGNED IN AS"), OptionColors.label, OptionColors.labelShadow, m)
            GbaText(signedInAs.uppercase(), OptionColors.value, OptionColors.valueShadow, m)
            // The quota line appears only once account info has been loaded, with the used and
            // maximum daily request counts filling the two placeholders.
            login.info?.let {
                GbaText(
                    tr("{0} OF {1} REQUESTS USED TODAY", it.requestsToday, it.maxRequestsPerDay),
                    OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 2,
                )
            }
            // Padding and gaps are multiples of m.u, so the row scales with whatever text metrics
            // the caller passes in.
            Row(modifier = Modifier.padding(vertical = m.u * 4), horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
                OptionButton(tk("SIGN OUT"), m, onSignOut)
            }
        } else {
            GbaText(tr("USERNAME"), OptionColors.label, OptionColors.labelShadow, m, modifier = Modifier.padding(vertical = m.u * 2))
            // Each keystroke writes the new text back to login.user and clears both error fields,
            // so a stale failure message disappears as soon as the user edits.
            OptionTextField(
                login.user, { login.user = it; login.error = null; login.errorDetail = null },
                small, label = tr("screenscraper.fr username"),
            )
            Spacer(Modifier.height(m.u * 4))
            GbaText(tr("PASSWORD"), OptionColors.label, OptionColors.labelShadow, m, modifier = Modifier.padding(vertical = m.u * 2))
            // Edits clear the errors here too, just as in the username field, and isPassword marks
            // the field as a password input.
            OptionTextField(
                login.password, { login.password = it; login.error = null; login.errorDetail = null },
                small, label = tr("password"), isPassword = true,
            )
            // The error headline is uppercased and capped at 3 lines; the detail below keeps its
            // own case and uses the muted colors.
            login.error?.let {
                GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, small, modifier = Modifier.padding(top = m.u * 4), maxLines = 3)
            }
            login.errorDetail?.let {
                GbaText(it, OptionColors.muted, OptionColors.mutedShadow, small, modifier = Modifier.padding(top = m.u * 2), maxLines = 3)
            }
            // Without a developer login, warn up front that ScreenScraper may refuse the sign-in.
            if (!ScreenScraperClient.hasDeveloperLogin && login.error == null) {
                // Int.MAX_VALUE lets the warning wrap to as many lines as it needs. It only shows
                // while no error is set, so it never stacks with a failure message.
                GbaText(
                    tr("This build has no ScreenScraper developer login, so ScreenScraper may refuse to sign in. Release builds have one."),
                    OptionColors.muted, OptionColors.mutedShadow, small, maxLines = Int.MAX_VALUE,
                    modifier = Modifier.padding(top = m.u * 4),
                )
            }
            Row(modifier = Modifier.padding(vertical = m.u * 4), horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
                // While login.signingIn is true the label switches to the ellipsis text, and the
                // button is active only when login.canSignIn allows it.
                OptionButton(
                    tk(if (login.signingIn) "SIGNING IN\u2026" else "SIGN IN"), m, onSignIn,
                    value = true, active = login.canSignIn,
                )
                // Sign-up only fires the callback; this panel opens nothing by itself.
                OptionButton(tr("NO ACCOUNT? SIGN UP"), m, onSignUp)
            }
        }
    }
}

/** Intro overlay for game media: a short pitch, then the account form (or, once signed in, the
 *  cover sync status) and a button to close it. */
@Composable
fun ScreenScraperIntro(
    login: ScreenScraperLogin,
    sync: CoverSync,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onSignIn: () -> Unit,
    onSignUp: () -> Unit,
    onClose: () -> Unit,
) {
    // Width is capped at 760dp, and dismissing the overlay calls the same onClose as the close
    // button.
    OptionOverlay(onDismiss = onClose, modifier = Modifier.widthIn(max = 760.dp)) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            OptionTitleWindow(tr("NEW: GAME MEDIA FROM SCREENSCRAPER"), m)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(modifier = Modifier.fillMaxWidth(), metrics = m) {
                // The body scrolls vertically so the long pitch text, the form and the close row
                // all stay reachable in a short window.
                Column(
                    modifier = Modifier.padding(m.u * 4).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
                ) {
                    GbaText(
                        tr("Box art, screenshots, title screens, logos, videos and each game's story for your whole library, from ScreenScraper.fr. It comes first for covers, and with two screens the library shows the game you're on, in full, on the other one."),
                        OptionColors.label, OptionColors.labelShadow, small, maxLines = Int.MAX_VALUE,
                    )
                    Spacer(Modifier.height(m.u * 4))
                    GbaText(
                        tr("It needs a free screenscraper.fr account. Set it up now?"),
                        OptionColors.muted, OptionColors.mutedShadow, small, maxLines = Int.MAX_VALUE,
                    )
                    Spacer(Modifier.height(m.u * 4))
                    // Signed out: the same account form as elsewhere, with sign-out unused here.
                    if (login.signedInAs == null) {
                        // An empty onSignOut has no effect here, because the panel shows its
                        // sign-out button only when signed in, and this branch runs only while
                        // signed out.
                        ScreenScraperAccountPanel(login, m, small, onSignIn, onSignOut = {}, onSignUp = onSignUp)
                    } else {
                        // This runs only when signedInAs was non-null in the check above, which
                        // the !! relies on.
                        GbaText(
                            tr("SIGNED IN AS {0}", login.signedInAs!!.uppercase()),
                            OptionColors.value, OptionColors.valueShadow, m,
                        )
                        Spacer(Modifier.height(m.u * 4))
                        // Once signed in, the intro shows the cover sync status in place of the
                        // panel's quota and sign-out rows.
                        CoverSyncStatus(sync, m)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = m.u * 6),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weighted spacer takes up all free width, which pushes the single
                        // button to the right edge.
                        Spacer(Modifier.weight(1f))
                        // The label reads NOT NOW while signed out and CLOSE once signed in; both
                        // call onClose.
                        OptionButton(
                            tr(if (login.signedInAs == null) "NOT NOW" else "CLOSE"),
                            m, onClose, modifier = Modifier.widthIn(min = 160.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Same account block as [ScreenScraperAccountPanel], framed as an optional setup step with a
 *  skip note; the cover sync status shows below it while a sync runs or has a log. */
@Composable
fun ScreenScraperSetupStep(
    login: ScreenScraperLogin,
    sync: CoverSync,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onSignUp: () -> Unit,
) {
    // The step emits its children directly with no wrapping Column, so they lay out in whatever
    // container the caller places it in.
    GbaText(tr("GAME MEDIA (OPTIONAL)"), OptionColors.label, OptionColors.labelShadow, m,
        modifier = Modifier.padding(top = m.u * 2, bottom = m.u * 2))
    GbaText(
        tr("ScreenScraper.fr has box art, screenshots, title screens, logos, videos and each game's story. Sign in with your free account and Pok\u00e9Daisy fetches them for every game: covers in the library, and with two screens, everything about the game you're on on the other screen."),
        OptionColors.label, OptionColors.labelShadow, small, maxLines = Int.MAX_VALUE,
        modifier = Modifier.padding(bottom = small.u * 4),
    )
    // Points to the settings path for signing in later, since this step can be skipped.
    GbaText(
        tr("Skip this if you like - sign in any time in SETTINGS > SCREENSCRAPER."),
        OptionColors.muted, OptionColors.mutedShadow, small, maxLines = Int.MAX_VALUE,
        modifier = Modifier.padding(bottom = small.u * 4),
    )
    // Unlike the intro, this forwards all three callbacks, so sign-out works from the setup step.
    ScreenScraperAccountPanel(login, m, small, onSignIn, onSignOut, onSignUp)
    // The status shows while a sync is running or once it has left log entries, and stays hidden
    // on a fresh setup whose log is empty.
    if (sync.running || sync.log.isNotEmpty()) {
        Spacer(Modifier.height(m.u * 4))
        CoverSyncStatus(sync, m)
    }
}
