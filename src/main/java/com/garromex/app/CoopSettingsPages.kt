package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.companion.coop.CoopEndpointSession
import com.garromex.app.companion.coop.CoopInvite
import com.garromex.app.companion.coop.CoopLobby
import com.garromex.app.companion.coop.CoopPair
import com.garromex.app.companion.coop.CoopPairing
import com.garromex.app.companion.coop.CoopRelay
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.CoopPairActions
import com.garromex.app.companion.ui.CoopPairBody
import com.garromex.app.companion.ui.CoopPairView
import com.garromex.app.companion.ui.CoopRoomsUi
import com.garromex.app.companion.ui.CoopSaveChoice
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionConfirm
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.SettingRow
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.PageHint
import com.garromex.app.companion.ui.coopFindLine
import com.garromex.app.companion.ui.coopPartnerRows

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The settings-only Link Partner pages and their state.
 */
class CoopSettingsPages(
    /** The live session, resolved at each use. */
    bind: () -> CoopEndpointSession,
    private val host: CoopPairingHost,
    onChanged: () -> Unit,
    /** Where the blocking session calls, such as `pairsList`, run. */
    ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    private val session = bind
    private val changed = onChanged
    private val background = ioDispatcher

    /**
     * Bumped on every [pick] and [leave]; the callbacks from the session and
     * the host check it, so a result that arrives after the page has moved on
     * is dropped.
     */
    private var generation = 0

    /** The invite set by [open], joined once [pick] has opened the pairing. */
    private var ticketIn: String? = null

    /**
     * The UI-thread scope the callbacks post through, so that Compose state is
     * only written on the main thread.
     */
    private val ui = CoroutineScope(Dispatchers.Main.immediate)

    /** A fixed view to show instead of the live pairing state. */
    var preview: CoopPairView? by mutableStateOf(null)

    /** The partner list for the partners page, loaded by [loadPairs]. */
    var pairs: List<CoopPair> by mutableStateOf(emptyList())
        private set

    /** The saves to offer, or null until they are known. */
    var choices: List<CoopSaveChoice>? by mutableStateOf(null)

    /** The save this device pairs with, once [pick] has run. */
    private var picked: CoopSaveChoice? by mutableStateOf(null)

    /** The live engine behind [picked]; null while only the list is showing. */
    var pairing: CoopPairing? by mutableStateOf(null)
        private set

    /** Why the last join failed. */
    private var joinError: String? by mutableStateOf(null)

    /** The last failure joining a nearby device by address. */
    private var nearbyError: String? by mutableStateOf(null)

    /** The Wi-Fi label shown on [PairPage] while the address host runs, or null. */
    private var wifi: String? by mutableStateOf(null)

    private var unpairing: CoopPair? by mutableStateOf(null)

    val picking get() = picked != null

    /** Resets the page for a fresh visit and remembers the invite to join. */
    fun open(ticket: String?) {
        ticketIn = ticket
        choices = null
        picked = null
        joinError = null
        nearbyError = null
    }

    /** Stops the link host and releases the engine. */
    fun leave() {
        generation++
        host.stopAddressHost()
        // The session is asked to release only when an engine was opened, so leaving twice
        // releases once.
        if (pairing != null) session().releasePairing()
        pairing = null
        picked = null
        choices = null
        joinError = null
        nearbyError = null
        wifi = null
    }

    /** Loads the partner list off the main thread. */
    suspend fun loadPairs() {
        pairs = withContext(background) {
            session().pairsList()
        }
    }

    /**
     * Opens the pairing for this save, joins [ticketIn] if one was given, and
     * starts the Wi-Fi address host unless only the relay may be used.
     */
    fun pick(choice: CoopSaveChoice) {
        // A choice without an id leaves the page untouched: nothing is picked and no engine is
        // opened.
        val id = choice.id ?: return
        picked = choice
        joinError = null
        nearbyError = null
        val session = session()
        session.usePairingSave(choice.save, choice.romSha1)
        val pairing = session.pairing()
        this.pairing = pairing
        // Copied now so the queued start work joins the invite known at pick time, even if a later
        // open() replaces ticketIn.
        val seeded = ticketIn
        session.afterStart {
            // Order matters: the pairing is opened for this save before any invite is joined, and
            // rooms are refreshed last.
            pairing.open(id)
            if (seeded != null) pairing.join(seeded)
            session.refreshRooms()
        }
        // Bumped after the pairing is opened and before the host starts, so Wi-Fi labels and join
        // results from an earlier pick or a leave fail the generation check and are dropped.
        val myGen = ++generation
        // When only the relay may be used, no address host runs and wifi stays null.
        if (!host.relayOnly) {
            // Passed as a lambda, so the host reads whatever ticket the pairing is offering when
            // it serves the link, not the one at start.
            host.startAddressHost({ linkFor(pairing) }) { label ->
                ui.launch {
                    // Ignore a host that reports after the page was left or re-picked.
                    if (myGen == generation) wifi = label
                }
            }
        }
    }

    private fun linkFor(p: CoopPairing?): String? {
        // A link exists only while the pairing is inviting with a ticket; in any other step copy
        // and share do nothing.
        val ticket = (p?.step?.value as? CoopPairing.Step.Inviting)?.ticket ?: return null
        // A ticket that cannot be turned into a link gives null rather than throwing.
        return runCatching { CoopInvite.link(ticket) }.getOrNull()
    }

    /** Looks up a room by its code and joins it. */
    fun joinRoom(code: String) {
        joinError = null
        // Only captured here, not bumped, so starting a join does not cancel other joins still in
        // flight on the same pick.
        val myGen = generation
        session().findRoom(code) { result ->
            ui.launch {
                if (myGen == generation) {
                    // If the pairing was released in the meantime, a found room is not joined.
                    // Every result other than Found becomes a join error line.
                    if (result is CoopLobby.FindResult.Found) {
                        pairing?.join(result.invite)
                    } else {
                        joinError = coopFindLine(result)
                    }
                }
            }
        }
    }

    /** Fetches an invite from a nearby device's address and joins it. */
    fun joinByIp(text: String) {
        nearbyError = null
        // Only captured here, for the same reason as in joinRoom.
        val myGen = generation
        host.fetchInvite(text) { result ->
            ui.launch {
                if (myGen == generation) {
                    result.onSuccess { pairing?.join(it) }.onFailure { nearbyError = it.message }
                }
            }
        }
    }

    private fun copyLink() {
        linkFor(pairing)?.let { host.copyLink(it) }
    }

    /** The same link as [copyLink], handed to another app instead. */
    private fun shareLink() {
        linkFor(pairing)?.let { host.shareLink(it) }
    }

    /** The pair page; hosts both directions on one screen. */
    @Composable
    fun PairPage(metrics: GbaTextMetrics, small: GbaTextMetrics, onDone: () -> Unit) {
        val preview = preview
        // Keyed on whether choices is null, so the saves are loaded again each time open or leave
        // clears them; with a preview nothing is loaded.
        LaunchedEffect(choices == null) {
            if (preview == null && choices == null) {
                choices = withContext(background) { host.saveChoices(session().pairsList()) }
            }
        }
        val p = pairing
        // Rebuilt when the pairing changes; with no pairing a fixed inviting step with no ticket
        // is shown.
        val step by remember(p) {
            p?.step ?: MutableStateFlow<CoopPairing.Step>(CoopPairing.Step.Inviting(null, emptyList()))
        }.collectAsState()
        val shown = preview ?: CoopPairView(
            choices,
            picked,
            step,
            host.relayOnly,
            wifi,
            CoopRoomsUi(CoopRelay.effective(host.relayOverride, host.defaultRelay) != null, session().lobby.collectAsState().value),
            joinError,
            nearbyError,
        )
        CoopPairBody(
            shown,
            CoopPairActions(
                { pick(it) },
                { copyLink() },
                { shareLink() },
                { pairing?.join(it) },
                { pairing?.joinLan(it) },
                { joinRoom(it) },
                { pairing?.accept() },
                { pairing?.deny() },
                { leave(); onDone() },
                { picked?.let { pick(it) } },
                { leave() },
                { session().roomListed = it },
                { joinByIp(it) },
                { session().refreshRooms() },
            ),
            metrics,
            small,
        )
    }

    /** The partners list, each row unpairing on select. */
    @Composable
    fun PartnersPage(metrics: GbaTextMetrics, key: Int) {
        LaunchedEffect(key) { loadPairs() }
        // An empty list still shows one row that does nothing, so the window is never blank.
        val rows = if (pairs.isEmpty())
            listOf(SettingRow(tk("NO PARTNERS YET"), null, onClick = {}))
        else coopPartnerRows(pairs) { unpairing = it }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f, fill = false)) {
                GroupedRows(rows, metrics, -1, { rows[it].onClick() })
            }
        }
    }

    /** The unpair confirm, shown over whichever page was open. */
    @Composable
    fun UnpairConfirm(metrics: GbaTextMetrics) {
        // Nothing is drawn unless a partner was chosen for unpairing.
        val doomed = unpairing ?: return
        OptionConfirm(
            tk("UNPAIR"),
            tr("Unpair {0}? You'll need a new invite to play together again.", doomed.partner.name),
            tk("UNPAIR"),
            metrics,
            {
                // Cleared before the call, so the dialog closes at once; a failed unpair leaves
                // the list as it was.
                unpairing = null
                session().unpair(doomed.ownSave) { ok ->
                    if (ok) {
                        // Only a confirmed unpair removes the row, so the list matches the session
                        // without a reload.
                        pairs = pairs - doomed
                        changed()
                    }
                }
            },
            { unpairing = null },
        )
    }

    /** Lets the user set a custom relay or go back to the built-in one. */
    @Composable
    fun RelayPage(metrics: GbaTextMetrics, small: GbaTextMetrics) {
        var draft by remember { mutableStateOf(host.relayOverride.orEmpty()) }
        var err by remember { mutableStateOf<String?>(null) }

        /**
         * Hands a relay override (null for the built-in one) to the session,
         * which only applies it when it actually changes; the host then records it.
         */
        fun use(relay: String?) {
            // When the session reports no change, the draft and error are left as the user typed
            // them.
            if (!session().changeRelay { host.relayOverride = relay }) return
            draft = relay.orEmpty()
            err = null
            changed()
        }

        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageHint(tr("A relay helps two devices find each other. Keep the built-in one unless a friend runs their own."), metrics, small)
            OptionListWindow(metrics, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = metrics.u * 4), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    GbaText(tr("RELAY"), OptionColors.label, OptionColors.labelShadow, metrics,
                        Modifier.padding(vertical = metrics.u * 2))
                    OptionTextField(
                        value = draft,
                        onValueChange = { draft = it; err = null },
                        m = small,
                        label = "https://relay.example.com",
                    )
                    err?.let {
                        // The error is passed through tr, so it must be a translatable string.
                        GbaText(tr(it), OptionColors.value, OptionColors.valueShadow, small,
                            Modifier.padding(top = metrics.u * 4), 4)
                    }
                    Row(
                        Modifier.padding(vertical = metrics.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OptionButton(tk("SAVE"), metrics, {
                            // A draft that does not normalize shows the error and leaves the relay
                            // unchanged.
                            val normalized = CoopRelay.normalize(draft)
                            if (normalized == null) {
                                err = "That isn't an https:// address"
                            } else {
                                use(normalized)
                            }
                        }, value = true)
                        OptionButton(tk("USE BUILT-IN"), metrics, {
                            use(null)
                        })
                    }
                }
            }
        }
    }
}
