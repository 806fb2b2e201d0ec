/*
 * Renders the RetroAchievements account settings from three RaSession flows (user, signingIn,
 * state) plus values read directly from Prefs. The panel shows either a sign-in form or the
 * signed-in account, followed by popup toggles and, if the caller passes a choice, an offline
 * proxy toggle. Prefs reads are not observable state, so every handler that writes prefs or
 * changes the session also increments bump to force a recomposition and fresh reads. Login is
 * asynchronous: session.login reports back through a callback, and the screen applies that result
 * inside its own coroutine scope.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.Prefs
import com.garromex.app.achievements.RaSession
import com.garromex.app.companion.RaProxy
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.launch

/** RetroAchievements account settings: the sign-in prompt, who's signed in
 *  (+ sign out), the popup toggles and, when one is offered, the offline
 *  proxy choice. */
@Composable
fun RaAccountScreen(session: RaSession, prefs: Prefs, m: GbaTextMetrics, small: GbaTextMetrics,
                    choice: RaProxy.Choice? = null, onChoiceChanged: (Boolean) -> Unit = {}) {
    // Bump to re-read prefs after toggling popups.
    var bump by remember { mutableIntStateOf(0) }
    bump // read here so a bump recomposes the screen
    val scope = rememberCoroutineScope()
    // Each emission from these flows recomposes the screen, so the branch and status line follow
    // the session live without needing bump.
    val user by session.user.collectAsState()
    val signingIn by session.signingIn.collectAsState()
    val ra by session.state.collectAsState()
    // The field is seeded from the stored username only on first composition. Later changes to
    // prefs.raUsername do not overwrite what the user has typed.
    var username by remember { mutableStateOf(prefs.raUsername ?: "") }
    // The password lives only in this composable's memory. It is cleared after a successful
    // sign-in and on sign out.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The name comes from prefs rather than the session, so a stored token counts as signed in
    // before any user has been fetched. For example, with a token stored and user still null, the
    // signed-in branch shows CONNECTING… instead of the form.
    val signedInName = if (prefs.raToken != null) prefs.raUsername else null

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        PageHint(tr(
            "Earn RetroAchievements (retroachievements.org) as you play. Unlocks " +
                "pop up on the second screen, and its CHEEVOS tab (under MORE there) " +
                "lists the game's set. Only ROMs RetroAchievements knows by their " +
                "exact hash have achievements. Softcore only for now. Your password " +
                "isn't stored: the app keeps the login token RetroAchievements sends back."),
            m, small)
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = m.u * 4)) {
                val u = user
                // The form appears only when both sources agree that nobody is signed in: no
                // fetched user and no stored token.
                if (u == null && signedInName == null) {
                    // Sign-in prompt.
                    GbaText(tr("USERNAME"), OptionColors.label, OptionColors.labelShadow,
                        m, Modifier.padding(vertical = m.u * 2))
                    OptionTextField(
                        value = username,
                        onValueChange = { username = it; error = null },
                        m = small,
                        label = tr("retroachievements.org username"),
                    )
                    Spacer(Modifier.height(m.u * 4))
                    GbaText(tr("PASSWORD"), OptionColors.label, OptionColors.labelShadow,
                        m, Modifier.padding(vertical = m.u * 2))
                    OptionTextField(
                        value = password,
                        onValueChange = { password = it; error = null },
                        m = small,
                        label = tr("password"),
                        isPassword = true,
                    )
                    error?.let {
                        GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow,
                            small, Modifier.padding(top = m.u * 4), maxLines = 3)
                    }
                    Row(
                        modifier = Modifier.padding(vertical = m.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The button is active only while no login is running, the username has
                        // non-blank text and the password is non-empty. The label switches while
                        // signingIn is true.
                        OptionButton(
                            if (signingIn) tk("SIGNING IN…") else tk("SIGN IN"), m,
                            onClick = {
                                error = null
                                session.login(username, password) { ok, msg ->
                                    scope.launch {
                                        // On success, bump re-runs the prefs reads behind
                                        // signedInName. On failure, a null message falls back to
                                        // the generic text.
                                        if (ok) { password = ""; bump++ }
                                        else error = msg ?: tr("Couldn't sign in")
                                    }
                                }
                            },
                            value = true,
                            active = !signingIn && username.isNotBlank() && password.isNotEmpty(),
                        )
                    }
                } else {
                    GbaText(tr("SIGNED IN AS"), OptionColors.label, OptionColors.labelShadow, m)
                    // Uses the fetched display name when there is one, otherwise the stored
                    // username.
                    GbaText((u?.displayName ?: signedInName!!).uppercase(),
                        OptionColors.value, OptionColors.valueShadow, m)
                    // Three cases are checked in order. A fetched user shows softcoreScore as
                    // softcore points and score as hardcore points. Otherwise an offline state
                    // shows the unreachable notice. Anything else shows CONNECTING….
                    GbaText(
                        if (u != null) tr("{0} SOFTCORE POINTS · {1} HARDCORE POINTS", u.softcoreScore, u.score)
                        else if (ra.offline) tr("CAN'T REACH RetroAchievements RIGHT NOW · TRIED AGAIN BY ITSELF")
                        else tr("CONNECTING…"),
                        OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 2)
                    // Same button row layout as the sign-in branch.
                    Row(
                        modifier = Modifier.padding(vertical = m.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Manual retry, only while no user was fetched and the session is offline.
                        if (u == null && ra.offline) {
                            // Offered only in the offline, no-user case checked just above. It
                            // leaves reconnecting to session.retry().
                            OptionButton(tk("TRY AGAIN"), m, onClick = { session.retry() })
                        }
                        // After logout, bump makes signedInName re-read prefs, and the password is
                        // cleared so the next form starts empty.
                        OptionButton(tk("SIGN OUT"), m, onClick = {
                            session.logout(); password = ""; bump++
                        })
                    }
                }
            }
        }
        Spacer(Modifier.height(m.u * 4))
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column {
                GroupTitleLine(tk("NOTIFICATIONS"), m, first = true)
                // The row height adds one text line to the base row, with extra headroom for the
                // subtitle. For instance, a rowHeight of 20 and a lineHeight of 8 give 32. Each
                // click flips the pref, then bumps so onOff shows the new value.
                OptionLine(tk("ACHIEVEMENT POPUPS"), onOff(prefs.raPopups), false,
                    m = m, rowHeight = m.rowHeight * 1.2f + m.lineHeight,
                    subtitle = "Unlocks, game complete, leaderboards and connection notices",
                    onClick = { prefs.raPopups = !prefs.raPopups; bump++ })
                // Disabled while achievement popups are off.
                OptionLine(tk("PROGRESS POPUPS"), onOff(prefs.raProgressPopups), false,
                    m = m, rowHeight = m.rowHeight * 1.2f + m.lineHeight,
                    subtitle = "A notice when a counting achievement gets closer",
                    focusable = prefs.raPopups,
                    onClick = { prefs.raProgressPopups = !prefs.raProgressPopups; bump++ })
            }
        }
        // Offline proxy toggle, only when a choice is offered.
        if (choice != null) {
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column {
                    GroupTitleLine(tk("OFFLINE"), m, first = true)
                    // The label is the literal "RAOfflineProxy", passed without tk. The value and
                    // subtitle come from the caller's choice. A click reports only the negation of
                    // choice.chosen, so the display changes only when the caller supplies a new
                    // choice.
                    OptionLine("RAOfflineProxy", choice.value, false,
                        m = m, rowHeight = m.rowHeight * 1.2f + m.lineHeight,
                        subtitle = choice.subtitle,
                        onClick = { onChoiceChanged(!choice.chosen) })
                }
            }
        }
    }
}
/**
 * Maps a boolean pref to the translated ON or OFF text used as an option's value.
 */
private fun onOff(on: Boolean) = tk(if (on) "ON" else "OFF")
