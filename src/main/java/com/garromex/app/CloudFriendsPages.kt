/*
 * Drives the cloud friends screens: the friend list with your own code and display name, one
 * friend's shown games, and a two-step picker (game, then mon) used both to offer a trade to a
 * friend and to answer an offer made to you. All screen state sits in Compose state fields, so
 * each change redraws; page picks which composable Content draws, back() walks pages backwards,
 * and flow says whether the picker is offering or answering. Server reads go through load(), which
 * is rerun after every change. Trade actions go through step(), which marks busy, runs a block on
 * a trade session over the named game keys, then puts a done text or a failure reason into note.
 */
package com.garromex.app

import androidx.activity.ComponentActivity
import com.garromex.app.cloud.reasonText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudException
import com.garromex.app.cloud.CloudFriend
import com.garromex.app.cloud.CloudHead
import com.garromex.app.cloud.CloudTrade
import com.garromex.app.cloud.CloudTrades
import com.garromex.app.cloud.FriendInfo
import com.garromex.app.cloud.SharedGame
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.data.save.TradeRefused
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionConfirm
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.SettingRow
import com.garromex.app.companion.ui.groupTitle
import java.io.File

/**
 * Friends list, a friend's page, and picking a game and a mon to trade.
 * The caller handles "back" once [back] returns false.
 */
class CloudFriendsPages(
    private val activity: ComponentActivity,
    private val library: () -> List<File>,
) {
    /**
     * Public so the caller can read which page is showing; open() resets it to FRIENDS.
     */
    var page by mutableStateOf(Page.FRIENDS)

    /**
     * Your own friend info (code and name); null until the first friendInfo reply, so the code
     * shows as an ellipsis.
     */
    private var info by mutableStateOf<FriendInfo?>(null)
    /**
     * Null means not loaded yet, which is distinct from an empty list: only a loaded empty list
     * shows the "No friends yet" row.
     */
    private var friends by mutableStateOf<List<CloudFriend>?>(null)
    /**
     * Every trade the server returns; FriendsPage hides the closed and done ones.
     */
    private var trades by mutableStateOf<List<CloudTrade>>(emptyList())
    /**
     * The friend whose page is open; FriendPage draws nothing while it is null.
     */
    private var friend by mutableStateOf<CloudFriend?>(null)
    /**
     * That friend's shown games; null while the request is out, so the previous friend's games
     * never show.
     */
    private var shown by mutableStateOf<List<SharedGame>?>(null)
    /**
     * All of your game heads from the server, kept together with tradeKeys, which holds the game
     * keys that canTrade accepted on this device.
     */
    private var heads by mutableStateOf<List<CloudHead>>(emptyList())
    private var tradeKeys by mutableStateOf<Set<String>>(emptySet())
    /**
     * Text typed into the add-friend field.
     */
    private var code by mutableStateOf("")
    /**
     * Display name field, seeded from info on each load.
     */
    private var name by mutableStateOf("")
    /**
     * One message line shown above every page, cleared by back() and open().
     */
    private var note by mutableStateOf<String?>(null)
    /**
     * True while a step or add request runs; it greys out the buttons that start new requests.
     */
    private var busy by mutableStateOf(false)
    /**
     * Pending confirmation dialog; while set, back() only closes it.
     */
    private var confirm by mutableStateOf<Confirm?>(null)
    /**
     * Your account uid, used to tell outgoing trades (from == me) from incoming ones; it starts
     * empty, so until it loads no trade counts as outgoing.
     */
    private var me by mutableStateOf("")

    /**
     * Offer when the picker was opened from a friend's page, Answer when it was opened from an
     * incoming offer; null outside the picker.
     */
    private var flow by mutableStateOf<Flow?>(null)
    /**
     * The game session opened on PICK_GAME; PICK_MON lists its PC and needs it to be non-null.
     */
    private var opened by mutableStateOf<CloudTrades.Opened?>(null)

    enum class Page { FRIENDS, FRIEND, PICK_GAME, PICK_MON }

    /**
     * PICK_MON titles itself with the opened game, and falls back to the PICK_GAME title if no
     * game is open.
     */
    fun title(): String = when (page) {
        Page.FRIENDS -> tk("FRIENDS")
        Page.FRIEND -> friend?.name ?: tk("FRIENDS")
        Page.PICK_GAME -> tk("PICK A GAME")
        Page.PICK_MON -> opened?.head?.title ?: tk("PICK A GAME")
    }

    private sealed class Flow {
        class Offer(val to: CloudFriend) : Flow()
        class Answer(val t: CloudTrade) : Flow()
    }

    private sealed class Confirm {
        class Send(val head: CloudHead, val at: BoxSlot, val mon: SaveMon, val name: String) : Confirm()
        class Remove(val f: CloudFriend, val report: Boolean) : Confirm()
        class Decline(val t: CloudTrade) : Confirm()
    }

    /** "back" press: true if it was ours. */
    fun back(): Boolean {
        // Clears the message before anything else, so a stale error does not follow you to the
        // previous page.
        note = null
        if (confirm != null) confirm = null
        else when (page) {
            // back to the game list
            Page.PICK_MON -> { page = Page.PICK_GAME; opened = null }
            // An offer started on a friend's page returns there; an answer started from the trade
            // list returns to the friends list.
            Page.PICK_GAME -> page = if (flow is Flow.Offer) Page.FRIEND else Page.FRIENDS
            Page.FRIEND -> page = Page.FRIENDS
            // Only here does the press fall through to the caller.
            Page.FRIENDS -> return false
        }
        return true
    }

    /**
     * Each call starts from the friends list and refetches everything.
     */
    fun open() { page = Page.FRIENDS; note = null; load() }

    /**
     * Fires five independent queries, and each one fills its own fields when its reply arrives, so
     * they may land in any order. A failed friend-info reply leaves info as it was and shows the
     * reason.
     */
    private fun load() {
        Cloud.query({ it.api.friendInfo() }) { f, r -> f?.let { info = it; name = it.name }; r?.let { note = reasonText(it) } }
        // On failure it keeps the old list; with no old list it falls back to empty, so the "No
        // friends yet" row appears.
        Cloud.query({ it.api.friends() }) { f, _ -> friends = f ?: friends ?: emptyList() }
        Cloud.query({ it.api.trades() }) { t, _ -> t?.let { trades = it } }
        // Read here, before the query, so the query block uses the library as it stood when load
        // was called.
        val files = library()
        // Heads and their tradeable keys are computed in one block, so heads and tradeKeys are
        // updated together and the cart finder is built once for all heads.
        Cloud.query({ e ->
            val all = e.api.heads()
            val find = Cloud.cartFinder(activity, files)
            all to all.filter { canTrade(it, find) }.map { it.gameKey }.toSet()
        }) { r, _ -> r?.let { heads = it.first; tradeKeys = it.second } }
        Cloud.query({ it.api.accountUid }) { u, _ -> u?.let { me = it } }
    }

    /**
     * Server strings are checked before the reason, so a known string wins. For example, s =
     * "moved 2" gives the "trade moved on" text whatever r is. Then LIMIT gets its own text, any
     * other reason uses reasonText, and an unknown string is shown as it stands. Both null gives
     * null, which clears note.
     */
    private fun said(r: CloudException.Reason?, s: String?): String? = when {
        s == "no such code" -> tr("No one has that code")
        s == "already friends" -> tr("You're friends already")
        s == "yourself" -> tr("That's your own code")
        s != null && s.startsWith("moved") -> tr("That trade moved on meanwhile. Look again.")
        s == "not friends" -> tr("You're not friends any more")
        r == CloudException.Reason.LIMIT -> tr("Too many tries or too many friends. Wait a few minutes.")
        r != null -> reasonText(r)
        s != null -> s
        else -> null
    }

    /** Runs [block] on a trade over the named games, then shows [done] or why it failed. */
    private fun step(keys: Set<String>, done: String, block: (CloudTrades) -> Unit) {
        // busy comes back down in the callback on both success and failure.
        busy = true
        Cloud.trade(activity, library(), keys, block) { u, r, s ->
            busy = false
            // A null result means the step failed, and r or s says why.
            note = if (u == null) said(r, s) else done
            // Reloads even after a failure, so the trade list shows the server's current state.
            load()
        }
    }

    /** Retail games can trade; other GBA games only when this device has their save in a known format. */
    private fun canTrade(h: CloudHead, find: (String) -> File?): Boolean =
        when (h.platform) {
            "nds" -> GameTitles.isRetail(h.gameKey)
            "gba" -> GameTitles.isRetail(h.gameKey) ||
                find(h.gameKey)?.let { runCatching { SaveFileEdits.formatFor(it) }.getOrNull() } != null
            else -> false
        }
    /**
     * Keeps the server's order of heads.
     */
    private val tradeGames get() = heads.filter { (it.gameKey) in tradeKeys }

    @Composable
    fun Content(m: GbaTextMetrics, small: GbaTextMetrics) {
        // Keyed on Unit, so it loads once each time Content enters composition, in addition to any
        // load from open().
        LaunchedEffect(Unit) { load() }
        note?.let {
            GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, small, Modifier.padding(bottom = m.u * 4), 3)
        }
        when (page) {
            Page.FRIENDS -> FriendsPage(m, small)
            Page.FRIEND -> FriendPage(m, small)
            Page.PICK_GAME -> PickGamePage(m)
            Page.PICK_MON -> PickMonPage(m)
        }
    }

    @Composable
    private fun FriendsPage(m: GbaTextMetrics, small: GbaTextMetrics) {
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth().padding(bottom = m.u * 4)) {
            Column(
                Modifier.padding(m.u * 4),
                verticalArrangement = Arrangement.spacedBy(m.u * 3),
                horizontalAlignment = Alignment.Start,
            ) {
                GbaText(
                    tr("Friends you add with a code see the games you show them on the website, and trade with you, PC to PC."),
                    OptionColors.muted, OptionColors.mutedShadow, small, Modifier, 3,
                )
                GbaText(tr("YOUR FRIEND CODE: {0}", info?.code ?: "…"), OptionColors.label, OptionColors.labelShadow, m)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
                    // Names are cut to 20 characters as they are typed.
                    OptionTextField(
                        value = name, onValueChange = { name = it.take(20) }, m = m,
                        modifier = Modifier.weight(1f),
                        label = tk("FRIENDS SEE YOU AS"),
                    )
                    OptionButton(
                        tk("SAVE"), m, active = !busy && name.isNotBlank(),
                        onClick = {
                            Cloud.query({ it.api.setFriendName(name) }) { n, r ->
                                note = if (n != null) tr("Friends see you as {0}", n) else said(r, null)
                            }
                        },
                    )
                    OptionButton(
                        tk("NEW CODE"), m, active = !busy,
                        onClick = { Cloud.query({ it.api.newFriendCode() }) { c, r ->
                            if (c != null) info = info?.copy(code = c) else note = said(r, null)
                        } },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
                    // Input is upper-cased and cut to 11 characters, the length of the XXXXX-XXXXX
                    // pattern.
                    OptionTextField(
                        value = code, onValueChange = { code = it.uppercase().take(11) }, m = m,
                        modifier = Modifier.weight(1f),
                        label = "XXXXX-XXXXX", asciiOnly = true,
                    )
                    // The 10-character minimum also lets a code be typed without its dash:
                    // "ABCDE12345" (10) enables ADD, and so does "ABCDE-12345" (11).
                    OptionButton(
                        tk("ADD"), m, value = true, active = !busy && code.length >= 10,
                        onClick = {
                            busy = true
                            Cloud.ask({ it.api.addFriend(code) }) { f, r, s ->
                                busy = false
                                // Only a success clears the field and reloads; a failure keeps the
                                // typed code so it can be corrected.
                                if (f != null) { code = ""; note = tr("{0} is your friend now", f.name); load() }
                                else note = said(r, s)
                            }
                        },
                    )
                }
            }
        }
        // closed and done trades are left out
        val live = trades.filter { it.state !in listOf("closed", "done") }
        // Trades come before friends, and the TRADES title is left out when no trade is live.
        val rows = buildList {
            if (live.isNotEmpty()) {
                add(groupTitle(tk("TRADES")))
                live.forEach { add(tradeRow(it)) }
            }
            add(groupTitle(tk("FRIENDS")))
            // Skipped while friends is null, so nothing shows as empty before the first reply.
            if (friends != null && friends!!.isEmpty())
                add(SettingRow(tr("No friends yet. Swap codes with someone you know."), null, onClick = {}))
            // Picking a friend clears shown before fetching it, and a failed fetch shows as an
            // empty game list.
            friends?.forEach { f ->
                add(SettingRow((f.name.ifBlank { "Trainer" }), null, opensPage = true, onClick = {
                    friend = f; shown = null; page = Page.FRIEND
                    Cloud.query({ it.api.sharedGames(f.uid) }) { g, _ -> shown = g ?: emptyList() }
                }))
            }
        }
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
            // Picking a row runs that row's own onClick; purely informational rows have an empty
            // one.
            GroupedRows(rows, m, selected = -1, onSelect = { rows[it].onClick() })
        }
        Confirms(m)
    }

    /**
     * Wording depends on the side: an "accepting" trade tells the receiver to finish it, while the
     * sender only sees that it is being traded.
     */
    private fun stateText(t: CloudTrade): String {
        val out = t.from == me
        // Unknown states are shown as their raw state string.
        return when (t.state) {
            "offered" -> tr(if (out) "Waiting for an answer" else "Offered to you")
            "escrow" -> tr("Not sent yet: finish it")
            "accepting" -> tr(if (out) "Being traded" else "Being traded: finish it")
            "accepted" -> tr(if (out) "Traded: take yours in" else "Traded: waiting on them")
            "declined" -> tr("Not taken: take it back")
            "returning" -> tr("Coming back: finish it")
            else -> t.state
        }
    }

    /**
     * The label reads e.g. "TO {name}: A ⇄ B", where A is the offered mon, B is the mon given in
     * answer, and ⇄ B appears only once an answer exists; the line below adds the offered game's
     * title.
     */
    private fun tradeRow(t: CloudTrade): SettingRow {
        val out = t.from == me
        val gone = t.offer.mon?.shown?.uppercase() ?: "?"
        val took = t.answer?.mon?.let { " ⇄ " + it.shown.uppercase() } ?: ""
        return SettingRow(
            (if (out) tr("TO {0}", t.toName) else tr("FROM {0}", t.fromName)) + ": $gone" + took,
            value = stateText(t) + (t.offer.game?.title?.let { " · $it" } ?: ""),
            onClick = {
                // open what the trade's state still waits on
                val key = t.offer.game?.key
                when {
                    // Only the combinations listed below do anything; any other state or side, or
                    // a missing game key, leaves the row inert.
                    !out && t.state == "offered" -> {
                        // answer their offer: pick one of your games
                        flow = Flow.Answer(t); page = Page.PICK_GAME
                    }
                    // finish your side of an answered offer
                    !out && t.state == "accepting" ->
                        step(setOfNotNull(t.answer?.game?.key), tr("Done")) { c ->
                            c.settleAnswer(t, t.answer?.game?.key?.let { c.open(c.head(it)) })
                        }
                    // take your offer back into your PC
                    out && t.state in listOf("escrow", "declined", "returning", "offered") && key != null ->
                        step(setOf(key), tr("It's back in your PC")) { c -> c.takeBack(t, c.open(c.head(key))) }
                    // The done text names the mon that came back in answer, or an empty name if
                    // the answer has no mon.
                    out && t.state == "accepted" && key != null ->
                        step(setOf(key), tr("{0} is in your PC. Your devices get the save the next time they sync.", t.answer?.mon?.shown ?: "")) { c ->
                            c.takeIn(t, c.open(c.head(key)))
                        }
                }
            },
        )
    }

    @Composable
    private fun FriendPage(m: GbaTextMetrics, small: GbaTextMetrics) {
        // Nothing is drawn until a friend is picked.
        val f = friend ?: return
        val rows = buildList {
            add(groupTitle(tk("GAMES")))
            if (shown != null && shown!!.isEmpty())
                add(SettingRow(tr("They haven't shown any games yet"), null, onClick = {}))
            shown?.forEach { g ->
                add(SettingRow(
                    g.title, buildList {
                        g.trainer?.let { add(it) }
                        g.badges?.let { add(tr("{0} badges", it)) }
                        // Play time is shown as hours and padded minutes: 125 minutes gives
                        // "2:05".
                        g.playMinutes?.let { add("${it / 60}:${(it % 60).toString().padStart(2, '0')}") }
                        add(g.party.joinToString(", ") { p -> p.shown.uppercase() })
                    }.joinToString(" · "),
                    onClick = {},
                ))
            }
            add(groupTitle(tk("TRADES")))
            add(SettingRow(tk("OFFER A TRADE"), null, opensPage = true, onClick = {
                flow = Flow.Offer(f); page = Page.PICK_GAME
            }))
            // Remove and report share one dialog, and the flag picks the wording and the API call.
            add(SettingRow(tk("REMOVE"), null, onClick = { confirm = Confirm.Remove(f, false) }))
            add(SettingRow(tk("REPORT"), null, onClick = { confirm = Confirm.Remove(f, true) }))
        }
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
            GroupedRows(rows, m, selected = -1, onSelect = { rows[it].onClick() })
        }
        Confirms(m)
    }

    @Composable
    private fun PickGamePage(m: GbaTextMetrics) {
        // Only games that canTrade accepted on this device are offered here.
        val games = tradeGames
        val rows = buildList {
            // when answering an offer, a way to decline it
            (flow as? Flow.Answer)?.let { fl ->
                add(SettingRow(tk("NO THANKS"),
                    value = tr("It goes back to {0}.", fl.t.fromName),
                    onClick = { confirm = Confirm.Decline(fl.t) }))
            }
            // When answering, the decline row still shows above this empty-list row.
            if (games.isEmpty())
                add(SettingRow(tr("No game of yours can trade from this device"), null, onClick = {}))
            games.forEach { g ->
                add(SettingRow(
                    g.title, tr("From {0}", g.deviceName), opensPage = true,
                    onClick = {
                        busy = true
                        Cloud.ask({ CloudTrades(it.api, Cloud.cartFinder(activity, library())).open(g) }) { o, r, s ->
                            busy = false
                            // Opening the game's session can fail, and the reason then stays on
                            // this page.
                            if (o == null) note = said(r, s)
                            else {
                                val fl = flow as? Flow.Answer
                                // When answering, the opened save is checked against the incoming
                                // offer first; a non-null text keeps you on the game list with
                                // that text shown.
                                val later = fl?.let { CloudTrades.incomingBlocker(it.t, o) }
                                if (later != null) note = later
                                else { opened = o; page = Page.PICK_MON }
                            }
                        }
                    },
                ))
            }
        }
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
            GroupedRows(rows, m, selected = -1, onSelect = { rows[it].onClick() })
        }
        Confirms(m)
    }

    @Composable
    private fun PickMonPage(m: GbaTextMetrics) {
        // Needs both a session and a flow; without either the page draws nothing.
        val o = opened ?: return
        val fl = flow ?: return
        // An offer checks the mon against the save's own rules, while an answer checks it against
        // the offer being answered.
        val rows = o.pc.map { (at, mon) ->
            // why a mon can't be traded shows under it
            val blocker = when (fl) {
                is Flow.Offer -> o.save.outgoingBlocker(mon, o.save.facts)
                is Flow.Answer -> CloudTrades.outgoingBlocker(fl.t, o, mon)
            }
            val name = o.save.nameOf(mon).uppercase()
            // Eggs get no level. Boxes are shown counting from one, so box index 0 reads "BOX 1".
            SettingRow(
                name + if (mon.isEgg) "" else "  LV ${CloudTrades.levelOf(mon)}",
                value = listOfNotNull(tr("BOX {0}", at.box + 1), blocker).joinToString(" · "),
                onClick = {
                    // a blocked mon does nothing when picked
                    if (blocker == null) confirm = Confirm.Send(o.head, at, mon, name)
                },
            )
        }
        OptionListWindow(metrics = m, modifier = Modifier.fillMaxWidth()) {
            GroupedRows(rows, m, selected = -1, onSelect = { rows[it].onClick() })
        }
        Confirms(m)
    }

    @Composable
    private fun Confirms(m: GbaTextMetrics) {
        when (val c = confirm) {
            is Confirm.Send -> {
                // The flow is read once here, so the dialog text and the confirm action use the
                // same flow.
                val fl = flow
                val (title, body) = when (fl) {
                    is Flow.Offer ->
                        tr("OFFER {0}?", c.name) to tr(
                            "It leaves {0}'s PC now and waits for {1}. Until they answer, you can take it back.",
                            c.head.title, fl.to.name,
                        )
                    is Flow.Answer ->
                        tr("TRADE {0}?", c.name) to tr(
                            "{0} comes to {1}'s PC for it. Your devices get the save the next time they sync.",
                            fl.t.offer.mon?.shown?.uppercase() ?: "", c.head.title,
                        )
                    // Without a flow the dialog is empty and confirming only resets the page.
                    null -> "" to ""
                }
                OptionConfirm(
                    title = title, message = body, confirmLabel = tk("TRADE"),
                    m = m,
                    onConfirm = {
                        confirm = null
                        val key = c.head.gameKey
                        // re-read the PC so we send the mon we saw and not what
                        // landed there since
                        when (fl) {
                            is Flow.Offer -> step(setOf(key), tr("Offered to {0}", fl.to.name)) { session ->
                                val fresh = session.open(session.head(key))
                                // The slot is matched by personality value. If the slot is empty
                                // or holds a different mon, the comparison fails and the step
                                // aborts before anything is sent.
                                if (fresh.pc.firstOrNull { it.first == c.at }?.second?.personality != c.mon.personality)
                                    throw TradeRefused(tr("The PC changed: pick again"))
                                session.sendOffer(fl.to.uid, fresh, c.at)
                            }
                            is Flow.Answer -> step(setOf(key), tr("Traded. Your devices get the save the next time they sync.")) { session ->
                                val fresh = session.open(session.head(key))
                                if (fresh.pc.firstOrNull { it.first == c.at }?.second?.personality != c.mon.personality)
                                    throw TradeRefused(tr("The PC changed: pick again"))
                                session.accept(fl.t, fresh, c.at)
                            }
                            else -> {}
                        }
                        flow = null; opened = null; page = Page.FRIENDS
                    },
                    onDismiss = { confirm = null },
                )
            }
            is Confirm.Remove -> OptionConfirm(
                title = if (c.report) tr("REPORT {0}?", c.f.name.uppercase()) else tr("REMOVE {0}?", c.f.name.uppercase()),
                message = if (c.report) tr("GarroMex looks into it, and they're removed from your friends now.")
                    else tr("You stop seeing each other's games. Offers between you go back to their senders."),
                confirmLabel = tk(if (c.report) "REPORT" else "REMOVE"), m = m,
                onConfirm = {
                    confirm = null
                    Cloud.query({ if (c.report) it.api.reportFriend(c.f.uid) else it.api.removeFriend(c.f.uid) }) { _, r ->
                        note = said(r, null); page = Page.FRIENDS; load()
                    }
                },
                onDismiss = { confirm = null },
            )
            is Confirm.Decline -> OptionConfirm(
                title = tk("NO THANKS"),
                message = tr("It goes back to {0}.", c.t.fromName),
                confirmLabel = tk("NO THANKS"), m = m,
                onConfirm = {
                    confirm = null; flow = null; page = Page.FRIENDS
                    Cloud.ask({ CloudTrades(it.api).decline(c.t) }) { _, r, s -> note = said(r, s); load() }
                },
                onDismiss = { confirm = null },
            )
            // No dialog pending.
            null -> Unit
        }
    }
}
