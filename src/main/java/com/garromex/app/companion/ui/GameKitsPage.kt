/*
 * Drives a page that lists game kits in two groups: official ones from a fetched catalog, and all
 * the rest. It also holds the confirm dialogs that open, toggle, delete, fetch and add kits. Every
 * mutable field is Compose snapshot state, so Screen and Dialogs recompose when click handlers or
 * background coroutines change it. revision is bumped after each change this code makes to stored
 * kits, which makes the remembered host.list() result be taken again. Slow work (catalog fetch,
 * kit download, reading and storing picked files) runs on Dispatchers.IO and reports back on the
 * main scope, mostly as a notice. Dialogs chain through state: a row click sets open or
 * openOfficial, a delete choice sets deleting, a read sets offer, and confirming an offer calls
 * keep.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.GameKitStore
import com.garromex.app.companion.kits.OfficialKitCatalog
import com.garromex.app.companion.kits.OfficialKitCatalogs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The game kits page: official kits from the catalog and the user's own kits, each in its own
 *  group, with the dialogs that open, turn off, delete and add them. */
class GameKitsPage(private val host: GameKitsHost) {

    /**
     * Every launch here starts on the main dispatcher, and results are assigned only after
     * withContext returns, so state is written on the main thread.
     */
    private val ui = CoroutineScope(Dispatchers.Main)
    /**
     * The single running read or keep; starting either cancels the previous one, so only the
     * latest assigns its result.
     */
    private var work: Job? = null

    /**
     * Only its changes matter: reading it subscribes composables, and keying remember on it forces
     * host.list() to run again.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Result dialog as a title and message pair; null hides it.
     */
    private var notice by mutableStateOf<Pair<String, String>?>(null)
    private var asking by mutableStateOf(false)
    /**
     * Id of the kit whose own dialog is showing; deleting below holds an id waiting for the delete
     * confirmation.
     */
    private var open by mutableStateOf<String?>(null)
    private var deleting by mutableStateOf<String?>(null)
    /**
     * A kit that has been read and is waiting for the user's ADD.
     */
    private var offer by mutableStateOf<Offer?>(null)

    /**
     * Replaced only by a successful fetch; while it is null the empty official group reads as
     * loading or unreachable, depending on catalogFailed.
     */
    private var catalog by mutableStateOf(OfficialKitCatalogs.last)
    private var catalogFailed by mutableStateOf(false)
    /**
     * Id of the official kit being downloaded; while set, another get is refused and that row
     * shows GETTING….
     */
    private var getting by mutableStateOf<String?>(null)
    private var openOfficial by mutableStateOf<String?>(null)
    /**
     * Id asked for through showOfficial, held until the catalog lists an entry with it.
     */
    private var pendingOpen by mutableStateOf<String?>(null)

    /**
     * Keeps the raw files next to the parsed kit, because keepKit receives both.
     */
    internal class Offer(val files: Map<String, ByteArray>, val kit: GameKit)

    /** The count of registered kits, or NONE. */
    fun value(): String {
        // Reading the state here subscribes whoever observes this call to revision, so the count
        // is recomputed after kits change.
        @Suppress("UNUSED_EXPRESSION") revision
        // Three registered kits give "3"; zero fails takeIf and falls back to the NONE label.
        return GameKitRegistry.kits.size.takeIf { it > 0 }?.toString() ?: tk("NONE")
    }

    /** Reload the kit list. */
    fun refresh() {
        revision++
    }

    /** Fetch the official-kit catalog off the main thread; a failed fetch keeps the last catalog
     *  and marks it as failed. */
    fun loadCatalog(force: Boolean = false) {
        ui.launch {
            // A null result is taken as a failed fetch; force is passed straight through to
            // fetchCatalog.
            val fetched = withContext(Dispatchers.IO) { fetchCatalog(host, force = force) }
            if (fetched != null) {
                catalog = fetched
            }
            // Set on every completion, so a later success clears an earlier failure, while a
            // failure leaves the previous catalog showing.
            catalogFailed = fetched == null
        }
    }

    /** Open the official kit with this id once the catalog holds it, reloading the catalog. */
    fun showOfficial(id: String) {
        // The LaunchedEffect in Screen moves this id into openOfficial once the catalog has a
        // matching entry; if no entry ever appears, the id stays pending.
        pendingOpen = id
        loadCatalog()
    }

    /** Fetch an official kit off the main thread, then show what happened as a notice. */
    private fun get(entry: OfficialKitCatalog.Entry) {
        // Only one download at a time; a GET pressed during another download is ignored.
        if (getting != null) {
            return
        }

        getting = entry.id
        ui.launch {
            val result = withContext(Dispatchers.IO) { runGet(host, entry) }

            // Clearing getting drops the GETTING… label; revision++ reloads the stored list so the
            // row shows the new state.
            getting = null
            notice = result
            revision++
        }
    }

    /** The right-hand word of an official-kit row: the current call to action. */
    private fun status(entry: OfficialKitCatalog.Entry, stored: GameKitStore.Stored?): String = when {
        // Cases are tried in order: a running download wins, then a turned-off kit, then an
        // outdated kit this app can run. Example: stored version 2, catalog version 3 and a new
        // enough app give UPDATE; the same kit on a too-old app gives ADDED, because the stored
        // check comes before NEWER APP.
        getting == entry.id -> tk("GETTING…")
        stored?.off == true -> tk("OFF")
        stored?.kit != null && stored.kit!!.info.version < entry.version &&
            !entry.needsNewerApp(host.appVersion) -> tk("UPDATE")
        else -> when {
            stored?.kit != null -> tk("ADDED")
            entry.needsNewerApp(host.appVersion) -> tk("NEWER APP")
            else -> tk("GET")
        }
    }

    /** Start adding a kit: the first time, the disclaimer; afterwards, the file picker. */
    fun add() {
        // The disclaimer shows only until gameKitsNoticeSeen is set, which happens on I UNDERSTAND
        // or on confirming an ADD.
        if (host.prefs.gameKitsNoticeSeen) {
            host.pick()
        } else {
            asking = true
        }
    }

    /** Read a picked kit off the main thread, then ask before keeping it. */
    fun read(files: () -> Map<String, ByteArray>) {
        // Cancelling first keeps an older, slower read from replacing this one's offer or notice.
        work?.cancel()
        work = ui.launch {
            val result = withContext(Dispatchers.IO) {
                readKits(files, host)
            }

            // Both halves come from readKits as a pair and may be null, so a failed read can show
            // just a notice.
            offer = result.first
            notice = result.second
        }
    }

    /** Cancel any running read or keep. */
    fun close() {
        // Only reads and keeps are tracked in work; a catalog fetch or kit download carries on.
        work?.cancel()
        work = null
    }

    /** Store a confirmed kit off the main thread, then show the result as a notice. */
    private fun keep(offered: Offer) {
        work?.cancel()
        work = ui.launch {
            val result = withContext(Dispatchers.IO) {
                keepKit(host, offered)
            }

            notice = result
            // Reloads the list so the kept kit appears in its group.
            revision++
        }
    }

    @Composable
    fun Screen(m: GbaTextMetrics, small: GbaTextMetrics) {
        // Reading revision makes Screen recompose when it changes; remember(revision) then calls
        // host.list() again, while other recompositions reuse the cached list.
        @Suppress("UNUSED_EXPRESSION") revision
        val kits = remember(revision) { host.list() }
        val prefs = host.prefs
        val cat = catalog

        // Keyed on Unit, so the catalog is fetched once each time Screen enters the composition.
        LaunchedEffect(Unit) {
            loadCatalog()
        }
        // Runs again whenever the catalog or the pending id changes, and opens the dialog only
        // once the catalog holds that id.
        LaunchedEffect(cat, pendingOpen) {
            val wanted = pendingOpen ?: return@LaunchedEffect

            if (cat?.entries?.any { it.id == wanted } == true) {
                openOfficial = wanted
                pendingOpen = null
            }
        }

        // A null catalog gives an empty list here, so only stored kits can fill the official
        // group.
        val offered = cat?.offered(host.appVersion).orEmpty()
        // Official kits the catalog doesn't offer still get a row in the official group.
        val officialExtra = kits.filter {
            it.kit?.official == true && offered.none { entry -> entry.id == it.id }
        }
        // Kits that couldn't be read have a null kit, so they land in YOUR KITS along with every
        // kit not marked official.
        val others = kits.filter { it.kit?.official != true }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageHint(
                tr(
                    "A game kit teaches PokéDaisy a game it doesn't support yet. OFFICIAL KITS are " +
                        "ours: GET one, or let OFFICIAL KITS: AUTO fetch them all. Kits by other " +
                        "players are theirs: add only kits you trust.",
                ),
                m,
                small,
            )
            // weight with fill = false lets the window shrink to its content but stop before it
            // pushes the button row away; the inner Column scrolls instead.
            OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    GroupTitleLine(tk("OFFICIAL KITS"), m, first = true)

                    // With no catalog and no failure this says loading; with no catalog after a
                    // failure it says unreachable; a catalog that offers nothing gives the none
                    // message.
                    if (offered.isEmpty() && officialExtra.isEmpty()) {
                        GbaText(
                            when {
                                cat == null && !catalogFailed -> tr("LOADING…")
                                cat == null ->
                                    tr("PokéDaisy couldn't reach garromex.com. Try again later.")
                                else -> tr("NO OFFICIAL KITS RIGHT NOW")
                            },
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = m,
                            modifier = Modifier.padding(horizontal = m.u * 8, vertical = m.u * 4),
                        )
                    }

                    // stored is null when the kit isn't on the device; status then gives GET or
                    // NEWER APP.
                    offered.forEachIndexed { index, entry ->
                        val stored = kits.find { it.id == entry.id }

                        // The last catalog row still gets a divider when stored official rows
                        // follow it.
                        OptionLine(
                            label = entry.title,
                            value = status(entry, stored),
                            selected = false,
                            m = m,
                            divider = index < offered.lastIndex || officialExtra.isNotEmpty(),
                            subtitle = entry.versions.joinToString(" · ").ifEmpty {
                                // The author shows only when the entry lists no versions.
                                tr("By {0}", entry.author)
                            },
                            labelWidth = 0.66f,
                            onClick = { openOfficial = entry.id },
                        )
                    }
                    // These rows open the kit's own dialog rather than the catalog one, since the
                    // catalog has no entry for them.
                    officialExtra.forEachIndexed { index, stored ->
                        KitRow(stored, m, showSeparator = index < officialExtra.lastIndex)
                    }

                    GroupTitleLine(tk("YOUR KITS"), m, first = false)
                    if (others.isEmpty()) {
                        GbaText(
                            tr("NO GAME KITS"),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = m,
                            modifier = Modifier.padding(horizontal = m.u * 8, vertical = m.u * 4),
                        )
                    }
                    others.forEachIndexed { index, stored ->
                        KitRow(stored, m, showSeparator = index < others.lastIndex)
                    }
                }
            }
            Spacer(modifier = Modifier.height(m.u * 4))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                OptionButton(
                    tr("OFFICIAL KITS: {0}", tk(if (prefs.officialKitsAuto) "AUTO" else "OFF")),
                    m,
                    {
                        // Turning auto on resets officialKitsCheckedAt to 0; revision++ makes the
                        // page recompose after the toggle.
                        prefs.officialKitsAuto = !prefs.officialKitsAuto
                        if (prefs.officialKitsAuto) {
                            prefs.officialKitsCheckedAt = 0
                        }
                        revision++
                    },
                )
                Spacer(modifier = Modifier.weight(1f))
                OptionButton(tk("ADD A GAME KIT"), m, { add() })
            }
        }
    }

    @Composable
    private fun KitRow(stored: GameKitStore.Stored, metrics: GbaTextMetrics, showSeparator: Boolean) {
        val kit = stored.kit

        OptionLine(
            label = kit?.info?.name ?: stored.id,
            value = when {
                // An unreadable stored kit shows CAN'T READ, with stored.error as its subtitle in
                // place of the game and author.
                kit == null -> tk("CAN'T READ")
                stored.off -> tk("OFF")
                kit.official -> tk("OFFICIAL")
                else -> tk("ON")
            },
            selected = false,
            m = metrics,
            divider = showSeparator,
            subtitle = kit?.let { tr("{0} by {1}", it.game.title, it.info.author) } ?: stored.error,
            labelWidth = 0.66f,
            onClick = { open = stored.id },
        )
    }

    @Composable
    fun Dialogs(m: GbaTextMetrics) {
        val prefs = host.prefs

        // The first-run disclaimer opened by add(); confirming records it as seen and goes
        // straight on to the file picker.
        if (asking) {
            OptionConfirm(
                title = tk("GAME KITS"),
                message = tr(
                    "Game kits are made by other people. PokéDaisy doesn't make, check, host or " +
                        "support them, and isn't responsible for what they do or hold. Add only " +
                        "kits you trust and have the right to use. A game played with a kit isn't " +
                        "a supported game: report its problems to the kit's author.",
                ),
                confirmLabel = tk("I UNDERSTAND"),
                m = m,
                onConfirm = {
                    asking = false
                    prefs.gameKitsNoticeSeen = true
                    host.pick()
                },
                onDismiss = {
                    asking = false
                },
            )
        }

        // The dialog is built from the current catalog; if the entry has gone, the dialog closes
        // itself during composition.
        openOfficial?.let { id ->
            val entry = catalog?.entries?.firstOrNull { it.id == id }
            // Keyed on revision so the labels follow toggles and downloads while the dialog stays
            // open.
            val stored = remember(id, revision) { host.list().find { it.id == id } }
            val kit = stored?.kit

            if (entry == null) {
                openOfficial = null
            } else {
                val installed = kit != null
                // installed and behind both need a readable stored kit; tooNew means this app is
                // older than the entry requires.
                val behind = kit != null && kit.info.version < entry.version
                val tooNew = entry.needsNewerApp(host.appVersion)

                OptionConfirm(
                    title = entry.title,
                    message = listOf(
                        entry.versions.takeIf { it.isNotEmpty() }?.let {
                            tr("For {0}", it.joinToString(", "))
                        },
                        tr("By {0}, version {1}", entry.author, entry.version.toString()),
                        entry.size?.let {
                            // Rounds up to whole kilobytes: 1 byte gives 1 KB, 1024 gives 1 KB and
                            // 1025 gives 2 KB.
                            tr("{0} KB", ((it + 1023) / 1024).toString())
                        },
                        if (tooNew) tr("Needs PokéDaisy {0} or newer.", entry.minApp.orEmpty()) else null,
                        tr("An official kit, signed by PokéDaisy."),
                    ).filterNotNull().joinToString("\n"),
                    confirmLabel = when {
                        // These labels follow the same order as onConfirm. Example: a kit that is
                        // installed, turned off and behind, on a too-old app, reads TURN ON.
                        behind && !tooNew -> tk("UPDATE")
                        // installed means kit is non-null, and kit came from stored, so stored is
                        // set here.
                        installed -> if (stored!!.off) tk("TURN ON") else tk("TURN OFF")
                        tooNew -> tk("OK")
                        else -> tk("GET")
                    },
                    cancelLabel = if (installed) tk("DELETE") else tk("CLOSE"),
                    m = m,
                    onConfirm = {
                        openOfficial = null
                        when {
                            behind && !tooNew -> get(entry)
                            installed -> {
                                host.setOff(id, !stored!!.off)
                                revision++
                            }
                            // When the app is too old and nothing is installed, the button reads
                            // OK and only closes the dialog.
                            !tooNew -> get(entry)
                        }
                    },
                    onDismiss = {
                        openOfficial = null
                    },
                    cancelAction = {
                        openOfficial = null
                        if (installed) {
                            // Deleting always goes through the separate DELETE THIS KIT? confirm
                            // rather than happening here.
                            deleting = id
                        }
                    },
                )
            }
        }

        open?.let { id ->
            val stored = remember(id, revision) { host.list().find { it.id == id } }
            val kit = stored?.kit

            // A kit that left the list since the dialog opened closes the dialog.
            if (stored == null) {
                open = null
            } else {
                OptionConfirm(
                    title = kit?.info?.name ?: id,
                    message = kit?.let {
                        listOf(
                            tr("For {0}{1}", it.game.title, it.game.gameVersion?.let { version -> " ($version)" }.orEmpty()),
                            tr("By {0}, version {1}", it.info.author, it.info.version.toString()),
                            if (it.official) {
                                tr("An official kit, signed by PokéDaisy.")
                            } else {
                                tr("Made by its author, not by PokéDaisy.")
                            },
                        ).joinToString("\n")
                    } ?: stored.error.orEmpty(),
                    confirmLabel = if (kit == null) {
                        // An unreadable kit can only be deleted: its confirm button deletes and
                        // its cancel button just closes, the reverse of a readable kit.
                        tk("DELETE")
                    } else if (stored.off) {
                        tk("TURN ON")
                    } else {
                        tk("TURN OFF")
                    },
                    cancelLabel = if (kit == null) tk("CLOSE") else tk("DELETE"),
                    m = m,
                    onConfirm = {
                        open = null
                        if (kit == null) {
                            deleting = id
                        } else {
                            // Flips the stored off flag, then bumps revision so both the row and
                            // this dialog reload.
                            host.setOff(id, !stored.off)
                            revision++
                        }
                    },
                    onDismiss = {
                        open = null
                    },
                    cancelAction = {
                        open = null
                        if (kit != null) {
                            deleting = id
                        }
                    },
                )
            }
        }

        // Shared by both kit dialogs; the kit is deleted only here, and revision++ reloads the
        // list.
        deleting?.let { id ->
            OptionConfirm(
                title = tk("DELETE THIS KIT?"),
                message = tr("Its game goes back to how PokéDaisy reads it without the kit."),
                confirmLabel = tk("DELETE"),
                m = m,
                onConfirm = {
                    deleting = null
                    host.delete(id)
                    revision++
                },
                onDismiss = {
                    deleting = null
                },
            )
        }

        offer?.let { offered ->
            val kit = offered.kit

            OptionConfirm(
                title = tk("ADD THIS KIT?"),
                message = listOf(
                    tr("{0} by {1}, for {2}.", kit.info.name, kit.info.author, kit.game.title),
                    if (kit.official) {
                        tr("An official kit, signed by PokéDaisy.")
                    } else {
                        tr("Made by its author, not by PokéDaisy.")
                    },
                    if (prefs.gameKitsNoticeSeen || kit.official) {
                        null
                    } else {
                        tr(
                            "Game kits are made by other people. PokéDaisy doesn't make, check, " +
                                "host or support them, and isn't responsible for what they do or " +
                                "hold. Add only kits you trust and have the right to use. A game " +
                                "played with a kit isn't a supported game: report its problems to " +
                                "the kit's author.",
                        )
                    },
                ).filterNotNull().joinToString("\n\n"),
                confirmLabel = tk("ADD"),
                m = m,
                onConfirm = {
                    offer = null
                    prefs.gameKitsNoticeSeen = true
                    keep(offered)
                },
                onDismiss = {
                    offer = null
                },
            )
        }

        // The result of get, read or keep. It has no cancel button, and either way out just clears
        // it.
        notice?.let { result ->
            OptionConfirm(
                title = result.first,
                message = result.second,
                confirmLabel = tk("OK"),
                m = m,
                onConfirm = {
                    notice = null
                },
                onDismiss = {
                    notice = null
                },
                cancelLabel = null,
            )
        }
    }
}
