/*
 * Builds the co-op screens in Compose, and turns co-op states, lobby problems and pairing failures
 * into words for the player. CoopPairBody chooses what to show in three stages: the save picker
 * until a save is picked, then the tabbed panes while the step is Inviting, then a status window
 * for every other step. PairPanes keeps the room code, link and IP field text in state it
 * remembers itself, and every tap is passed out through CoopPairActions. The small helpers at the
 * end scale every size by m.u, so the layout keeps its proportions on any screen.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.times
import com.garromex.app.companion.coop.CoopDropReason
import com.garromex.app.companion.coop.CoopLobby
import com.garromex.app.companion.coop.CoopLobbyWire
import com.garromex.app.companion.coop.CoopOffReason
import com.garromex.app.companion.coop.CoopPair
import com.garromex.app.companion.coop.CoopPairing
import com.garromex.app.companion.coop.CoopPartner
import com.garromex.app.companion.coop.CoopQr
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.data.pad
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlin.math.max
import kotlin.math.min

/** Width of the white quiet zone around the QR, in modules. */
private const val QUIET = 4

/** Below this width, in GBA pixels, the room pane stacks instead of splitting in two. */
private const val WIDE_ROOM_PANE = 300

/** A room link drawn as a QR code, with a white quiet zone around it. */
@Composable
fun CoopQrCode(link: String, m: GbaTextMetrics, modifier: Modifier = Modifier) {
  // The matrix is rebuilt only when the link changes. It is read as matrix[y][x] with n taken from
  // its row count, so the code assumes a square grid.
  val matrix = remember(link) { CoopQr.encode(link) }
  val n = matrix.size
  // The canvas is a square of QR_GBA_PIXELS scaled by m.u; the code inside it is then fitted to
  // whole pixels.
  Canvas(
      modifier.size(QR_GBA_PIXELS * m.u),
  ) {
    // Counts the quiet zone on both sides, so a 25-module code spans 25 + 2 * 4 = 33 cells.
    val cells = n + QUIET * 2
    // Module size is floored to whole pixels so that dark edges stay crisp: a 300 px canvas over
    // 33 cells gives 9 px and a 297 px code. The minimum of 1 means that a canvas smaller than the
    // cell count lets the code spill past its edges.
    val cell = max(1, (min(size.width, size.height) / cells).toInt())
    val code = (cells * cell).toFloat()
    // Centres the code and truncates the offset to a whole pixel: (300 - 297) / 2 = 1.5 becomes 1.
    val x0 = ((size.width - code) / 2f).toInt().toFloat()
    val y0 = ((size.height - code) / 2f).toInt().toFloat()
    // One white square covers the code and its quiet zone. Light modules are never drawn, because
    // this background already shows them.
    drawRect(Color.White, Offset(x0, y0), Size(code, code))
    // One rect per run of dark modules in a row, not per module.
    for (y in 0 until n) {
      var x = 0
      while (x < n) {
        // A light module only moves the scan on.
        if (!matrix[y][x]) {
          x++
          continue
        }
        // The inner loop stops at the first light module or at the row's end, so x - start is the
        // run length. Dark modules 3 to 6 become one rect 4 cells wide, starting at column 3 +
        // QUIET.
        val start = x
        while (x < n && matrix[y][x]) x++
        drawRect(
            Color.Black,
            Offset(x0 + (start + QUIET) * cell, y0 + (y + QUIET) * cell),
            Size(((x - start) * cell).toFloat(), cell.toFloat()),
        )
      }
    }
  }
}

/** Accept confirmation for a partner found on the network. */
@Composable
fun CoopAcceptPrompt(partner: CoopPartner, onAccept: () -> Unit, onDeny: () -> Unit) {
  // The partner's name and padded trainer ID make up the second line, so the player can check who
  // is asking before accepting.
  OptionConfirm(
      tk("ACCEPT THIS PLAYER?"),
      tr("{0}  ID {1}", partner.name, coopIdText(partner.trainerId)),
      tk("ACCEPT"),
      rememberGbaTextMetrics(),
      onAccept,
      onDeny,
      tk("DENY"),
  )
}

/** A trainer ID padded to five places. */
fun coopIdText(trainerId: Int): String = trainerId.pad(5)

/** The label for the CO-OP screen's link row. */
fun coopLinkLabel(state: CoopState): String {
  // An Off state with no reason, NO_SAVE or NETWORK_ERROR reads as plain OFF. Only the three
  // reasons the player can act on get their own label.
  return when (state) {
    is CoopState.Off ->
        when (state.reason) {
          CoopOffReason.NOT_EMERALD -> tk("NOT EMERALD")
          CoopOffReason.NOT_PAIRED -> tk("NOT PAIRED")
          CoopOffReason.CHEATS_ON -> tk("CHEATS ON")
          CoopOffReason.NO_SAVE,
          CoopOffReason.NETWORK_ERROR,
          null -> tk("OFF")
        }
    is CoopState.Connecting -> tk("CONNECTING")
    is CoopState.Connected -> tk("CONNECTED")
    is CoopState.Disconnected ->
        when (state.reason) {
          // CLOSED and NETWORK drops are shown as RECONNECTING. Any other drop reason reads as NOT
          // RECOGNISED.
          CoopDropReason.CLOSED,
          CoopDropReason.NETWORK -> tk("RECONNECTING")
          else -> tk("NOT RECOGNISED")
        }
  }
}

/** PARTNERS: one row per partner, Unpair on tap. */
internal fun coopPartnerRows(pairs: List<CoopPair>, onUnpair: (CoopPair) -> Unit): List<SettingRow> =
    pairs.map { pair ->
      SettingRow(
          pair.partner.name,
          pair.ownLabel,
          onClick = { onUnpair(pair) },
      )
    }

/**
 * The PAIR screen's save picker rows. A save that can't be paired shows
 * why instead of its ID.
 */
internal fun coopSaveRows(choices: List<CoopSaveChoice>): List<SettingRow> =
    choices.map { choice ->
      when {
        // Usable is checked first, so a usable save shows its ID even if pairedWith is set. The !!
        // requires every usable choice to carry an id. Taps are handled by onSelect in
        // CoopSavePick, not here.
        choice.usable ->
            SettingRow(
                choice.trainer ?: "",
                "ID ${coopIdText(choice.id!!.trainerId)}",
                subtitle = choice.gameLabel,
                onClick = {},
            )
        // A save that is not usable is disabled, and its subtitle names the partner it is already
        // paired with. Otherwise it tells the player to save in the game first.
        choice.pairedWith != null ->
            SettingRow(
                choice.gameLabel,
                null,
                enabled = false,
                subtitle = tr("Paired with {0}", choice.pairedWith),
                onClick = {},
            )
        else ->
            SettingRow(
                choice.gameLabel,
                null,
                enabled = false,
                subtitle = tr("Save in the game once first"),
                onClick = {},
            )
      }
    }

/**
 * Returns English text; RoomCode passes it through tr before showing it.
 */
fun coopLobbyProblemLine(p: CoopLobby.Problem): String =
    when (p) {
      CoopLobby.Problem.OFFLINE -> "Couldn't reach the relay. Trying again."
      CoopLobby.Problem.LIMIT -> "Too many tries. Wait a minute."
      CoopLobby.Problem.FULL -> "The relay is full. Try again later."
    }

/** A sentence for each way finding a room by code can fail; null when it was found. */
fun coopFindLine(r: CoopLobby.FindResult): String? =
    when (r) {
      is CoopLobby.FindResult.Found -> null
      CoopLobby.FindResult.NotFound -> "No open room has that code"
      CoopLobby.FindResult.BadCode -> "That isn't a room code"
      CoopLobby.FindResult.Limit -> "Too many tries. Wait a minute."
      CoopLobby.FindResult.Offline -> "Couldn't reach the relay. Try again."
    }

/** Every way an attempt can end, named for the player. */
fun coopFailLine(reason: CoopPairing.CoopPairFail): String =
    when (reason) {
      // Each failure maps to one fixed sentence, and CoopPairBody translates it with tr. The when
      // has no else branch, so a new failure value must be given a sentence here before this
      // compiles.
      CoopPairing.CoopPairFail.VERSION ->
          "Your partner's GarroMex is a different version. Update both to the same one."
      CoopPairing.CoopPairFail.DIFFERENT_ROM -> "Your partner plays a different Emerald ROM."
      CoopPairing.CoopPairFail.SAME_SAVE ->
          "That's a copy of this same save. Co-op needs two different players."
      CoopPairing.CoopPairFail.SAVE_ALREADY_PAIRED ->
          "This save is already paired. Unpair it in PARTNERS first."
      CoopPairing.CoopPairFail.DENIED -> "The other player said no."
      CoopPairing.CoopPairFail.NETWORK ->
          "Couldn't reach your partner. Check the internet and try again."
      CoopPairing.CoopPairFail.TIMEOUT -> "No answer. Try again."
      CoopPairing.CoopPairFail.BAD_INVITE -> "That invite link isn't valid"
    }

@Composable
fun CoopPairBody(
    view: CoopPairView,
    actions: CoopPairActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
  // Until a save is picked, only the picker is shown and the pairing step is ignored.
  val picked = view.picked
  if (picked == null) {
    CoopSavePick(m, small, view.choices, actions.onPick)
    return
  }
  // The Inviting step gets the full tabbed panes. Every other step shows one status window in a
  // Box.
  when (val step = view.step) {
    is CoopPairing.Step.Inviting ->
        PairPanes(view, step, actions, m, small)
    else ->
        Box(Modifier.fillMaxSize()) {
          // Confirm and WaitingForPartner share the waiting window. The Inviting branch does
          // nothing, because that case was handled above; it is only there to keep the when
          // exhaustive.
          when (step) {
            is CoopPairing.Step.Connecting ->
                StatusWindow(m, tk("CONNECTING…"), null, tk("CANCEL"), actions.onCancel)
            is CoopPairing.Step.Confirm,
            is CoopPairing.Step.WaitingForPartner ->
                StatusWindow(m, tk("WAITING FOR YOUR PARTNER…"), null, null, {})
            is CoopPairing.Step.Paired ->
                StatusWindow(
                    m,
                    tr("PAIRED WITH {0}", step.pair.partner.name),
                    null,
                    tk("DONE"),
                    actions.onDone,
                )
            is CoopPairing.Step.Failed ->
                StatusWindow(
                    m,
                    null,
                    tr(coopFailLine(step.reason)),
                    tk("TRY AGAIN"),
                    actions.onTryAgain,
                )
            is CoopPairing.Step.Inviting -> Unit
          }
          // Placed after the status window so the prompt draws above it in the Box.
          if (step is CoopPairing.Step.Confirm) {
            CoopAcceptPrompt(step.partner, actions.onAccept, actions.onDeny)
          }
        }
  }
}

/** Picks which save to pair. */
@Composable
private fun CoopSavePick(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    choices: List<CoopSaveChoice>?,
    onPick: (CoopSaveChoice) -> Unit,
) {
  Column(Modifier.fillMaxSize()) {
    // weight with fill = false lets the window shrink to fit its rows, but never grow past the
    // height left in the column.
    OptionListWindow(m, Modifier.fillMaxWidth().weight(1f, fill = false)) {
      when {
        // A null list means the choices are still loading, which differs from an empty list, where
        // no Emerald save was found.
        choices == null ->
            // The choices are still loading.
            GbaText(
                tr("LOADING…"),
                OptionColors.muted,
                OptionColors.mutedShadow,
                m,
                Modifier.padding(horizontal = 8 * m.u, vertical = 4 * m.u),
            )
        choices.isEmpty() ->
            Column(Modifier.padding(horizontal = 8 * m.u, vertical = 4 * m.u)) {
              GbaText(tr("NO EMERALD SAVES"), OptionColors.muted, OptionColors.mutedShadow, m)
              Spacer(Modifier.height(4 * m.u))
              GbaText(
                  tr("Co-op needs Pokémon Emerald in English or German."),
                  OptionColors.label,
                  OptionColors.labelShadow,
                  small,
                  maxLines = Int.MAX_VALUE,
              )
            }
        else -> {
          // Rows are rebuilt only when the choices list changes.
          val rows = remember(choices) { coopSaveRows(choices) }
          // The title takes index 0, so row i stands for choices[i - 1]; tapping row 2 picks
          // choices[1].
          val groups =
              listOf(groupTitle(tk("PICK A SAVE"))) +
                  rows
          GroupedRows(
              groups,
              m,
              -1,
              // Row 0 is the title; unusable saves ignore the tap.
              onSelect = { i -> if (i > 0 && choices[i - 1].usable) onPick(choices[i - 1]) },
          )
        }
      }
    }
  }
}

/** A message with at most one button. */
@Composable
private fun StatusWindow(
    m: GbaTextMetrics,
    title: String?,
    line: String?,
    answer: String?,
    onAnswer: () -> Unit,
) {
  // Title, line and button are each optional. Failed steps pass no title, and waiting steps pass
  // no button.
  OptionListWindow(m, Modifier.fillMaxWidth()) {
    Column(Modifier.padding(horizontal = 4 * m.u, vertical = 2 * m.u)) {
      if (title != null) {
        GbaText(
            tr(title),
            OptionColors.value,
            OptionColors.valueShadow,
            m,
            maxLines = Int.MAX_VALUE,
        )
      }
      if (line != null) {
        GbaText(
            tr(line),
            OptionColors.label,
            OptionColors.labelShadow,
            m,
            maxLines = Int.MAX_VALUE,
        )
      }
      if (answer != null) {
        // The gap is only added when a button follows.
        Spacer(Modifier.height(4 * m.u))
        Row { OptionButton(answer, m, onAnswer, value = true) }
      }
    }
  }
}

/** The ways to connect, one tab each, behind a tab rail. */
@Composable
private fun PairPanes(
    view: CoopPairView,
    step: CoopPairing.Step.Inviting,
    actions: CoopPairActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
  // A tab no longer offered falls back to the first one.
  var tab by remember(view.tabs) { mutableStateOf(view.tab.takeIf { it in view.tabs } ?: view.tabs.first()) }
  // The three field states are remembered here, outside key(tab), so text typed in JOIN or NEARBY
  // survives a switch to another tab and back.
  val roomCode = remember { mutableStateOf("") }
  val link = remember { mutableStateOf("") }
  val ip = remember { mutableStateOf("") }
  OptionListWindow(m, Modifier.fillMaxSize()) {
    // The pane beside the tab rail scrolls.
    Row(
        Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
      // The tab always belongs to view.tabs because of the fallback above, so indexOf is never -1.
      // That fallback calls first(), so view.tabs must not be empty.
      TabRail(
          view.tabs.map { tr(it.label) },
          view.tabs.indexOf(tab),
          m,
          onSelect = { tab = view.tabs[it] },
      )
      // Keyed by tab so each page gets its own scroll state.
      key(tab) {
        // weight(1f) gives the page all the width the rail leaves.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = 6 * m.u, end = 4 * m.u, bottom = 4 * m.u),
        ) {
          when (tab) {
            CoopPairTab.ROOM -> RoomPane(view, actions, m, small)
            CoopPairTab.JOIN -> JoinPane(view, roomCode, link, actions, m, small)
            CoopPairTab.NEARBY -> NearbyPane(view, step, ip, actions, m, small)
          }
        }
      }
    }
  }
}

@Composable
private fun RoomPane(view: CoopPairView, actions: CoopPairActions, m: GbaTextMetrics, small: GbaTextMetrics) {
  // The code and the link sit side by side when there is room, stacked otherwise.
  BoxWithConstraints {
    // The threshold of 300 is scaled by m.u so it is compared with maxWidth in the same unit.
    if (maxWidth >= WIDE_ROOM_PANE * m.u) {
      Row(
          horizontalArrangement = Arrangement.spacedBy(8 * m.u),
          verticalAlignment = Alignment.Top,
      ) {
        // The room code takes the leftover width, while the invite link keeps its intrinsic width
        // on the right.
        Column(Modifier.weight(1f)) { RoomCode(view.rooms, actions, m, small) }
        InviteLink(view.link, actions, m)
      }
    } else {
      Column {
        RoomCode(view.rooms, actions, m, small)
        InviteLink(view.link, actions, m)
      }
    }
  }
}

@Composable
private fun RoomCode(ui: CoopRoomsUi, actions: CoopPairActions, m: GbaTextMetrics, small: GbaTextMetrics) {
  Section(tk("ROOM CODE"), m)
  // Without a relay, only the note is shown and none of the lobby state is read.
  if (!ui.available) {
    Note(tr("Rooms need a relay: CO-OP > RELAY"), m, small)
    return
  }
  val lobby = ui.lobby
  // The code stays null until the lobby has one, and CONNECTING is shown meanwhile.
  val code = lobby.code
  // The code is shown large, for reading out.
  if (code != null) {
    // Drawn with metrics scaled by 2, so the code is large enough to read out.
    GbaText(CoopLobbyWire.showCode(code), OptionColors.value, OptionColors.valueShadow, rememberGbaTextMetrics(2f))
  } else {
    GbaText(tr("CONNECTING…"), OptionColors.muted, OptionColors.mutedShadow, m)
  }
  GbaText(
      tr("Your partner types this code under JOIN."),
      OptionColors.label,
      OptionColors.labelShadow,
      small,
      Modifier.padding(vertical = 2 * m.u),
      maxLines = 3,
  )
  // The tap asks for the opposite of lobby.listed. The ON/OFF value comes from the lobby state, so
  // it only flips once the new state arrives.
  OptionLine(
      tk("LIST MY ROOM"),
      tk(if (lobby.listed) "ON" else "OFF"),
      false,
      m,
      rowHeight = subtitledRow(m),
      subtitle = tr("Players of the same game see your trainer's name"),
      onClick = { actions.onListRoom(!lobby.listed) },
  )
  // Shown only while the lobby reports a problem.
  lobby.problem?.let { Problem(tr(coopLobbyProblemLine(it)), m, small) }
}

@Composable
private fun InviteLink(link: String?, actions: CoopPairActions, m: GbaTextMetrics) {
  // Both buttons fill this width, so they end up exactly as wide as the QR or the widest label.
  Column(
      // As wide as the widest child, so the full-width buttons match it.
      Modifier.width(IntrinsicSize.Max),
      verticalArrangement = Arrangement.spacedBy(3 * m.u),
      horizontalAlignment = Alignment.Start,
  ) {
    Section(tk("INVITE LINK"), m)
    // A null link means it is not ready yet; the text replaces the QR.
    if (link != null) {
      CoopQrCode(link, m)
    } else {
      GbaText(tr("CONNECTING…"), OptionColors.muted, OptionColors.mutedShadow, m)
    }
    // Copy and Share stay inactive until a link exists.
    OptionButton(tk("COPY LINK"), m, actions.onCopy, Modifier.fillMaxWidth(), active = link != null)
    OptionButton(tk("SHARE LINK"), m, actions.onShare, Modifier.fillMaxWidth(), active = link != null)
  }
}

@Composable
private fun JoinPane(
    view: CoopPairView,
    roomCode: MutableState<String>,
    link: MutableState<String>,
    actions: CoopPairActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
  val ui = view.rooms
  Section(tk("JOIN A ROOM"), m)
  if (ui.available) {
    // The filter caps input at 12 characters. JOIN is active only when normalizeCode accepts the
    // text, yet onSubmit sends the raw text as typed.
    FieldAndButton(
        roomCode,
        { it.take(12) },
        tr("ROOM CODE"),
        tk("JOIN"),
        CoopLobbyWire.normalizeCode(roomCode.value) != null,
        m,
        small,
        singleLine = true,
        onSubmit = { actions.onJoinCode(roomCode.value) },
    )
    // A join error, if any, shows under the field as a Problem line.
    view.joinError?.let { Problem(tr(it), m, small) }
    OpenRooms(ui.lobby, actions, m, small)
  } else {
    Note(tr("Rooms need a relay: CO-OP > RELAY"), m, small)
  }
  // Joining by link needs no relay, so this section is shown even when rooms are unavailable.
  Section(tk("JOIN WITH A LINK"), m)
  FieldAndButton(
      link,
      { it },
      tr("Paste an invite link"),
      tk("CONNECT"),
      link.value.isNotBlank(),
      m,
      small,
      onSubmit = { actions.onJoinLink(link.value) },
  )
}

/** The open rooms, each joined with a tap. */
@Composable
private fun OpenRooms(
    lobby: CoopLobby.State,
    actions: CoopPairActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
  // The section title takes the free width and REFRESH sits on its right. REFRESH is inactive
  // while a load is running.
  Row(verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.weight(1f)) { Section(tk("OPEN ROOMS"), m) }
    OptionButton(
        tk("REFRESH"),
        m,
        actions.onRefreshRooms,
        Modifier.padding(top = 4 * m.u),
        active = !lobby.loadingRooms,
    )
  }
  val rooms = lobby.rooms
  when {
    // SEARCHING shows only on the first load. A refresh keeps the previous list on screen until
    // the new one arrives.
    lobby.loadingRooms && rooms == null -> Note(tr("SEARCHING…"), m, small)
    // No list and no load yet: nothing is shown below the header.
    rooms == null -> Unit
    // Otherwise each room is tapped to join by code. This is the same action as a typed code, and
    // under a minute of waiting reads as Just opened.
    rooms.isEmpty() -> Note(tr("No open rooms for this game"), m, small)
    else ->
        rooms.forEach { room ->
          OptionLine(
              room.name,
              CoopLobbyWire.showCode(room.code),
              false,
              m,
              rowHeight = subtitledRow(m),
              subtitle =
                  if (room.waitingMinutes < 1) tr("Just opened")
                  else tr("Waiting {0} min", room.waitingMinutes),
              onClick = { actions.onJoinCode(room.code) },
          )
        }
  }
}

@Composable
private fun NearbyPane(
    view: CoopPairView,
    step: CoopPairing.Step.Inviting,
    ip: MutableState<String>,
    actions: CoopPairActions,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
  Section(tk("SAME WI-FI"), m)
  // An empty list shows SEARCHING for as long as no peer is found.
  if (step.lan.isEmpty()) {
    Note(tr("SEARCHING…"), m, small)
  } else {
    // Each row shows the peer's label, and a tap passes its peer value to onJoinLan.
    step.lan.forEach { peer ->
      OptionLine(peer.label, null, false, m, onClick = { actions.onJoinLan(peer.peer) })
    }
  }
  Section(tk("BY IP"), m)
  // This device's own address, for the partner to type in.
  val wifi = view.wifi
  // Shows this device's Wi-Fi address next to its label, or a fallback line when there is none.
  Note(
      if (wifi == null) tr("No Wi-Fi address found") else tr("YOUR ADDRESS") + "  " + wifi,
      m,
      small,
  )
  // CONNECT stays inactive until the address field holds some non-blank text.
  FieldAndButton(
      ip,
      { it },
      tr("PARTNER'S ADDRESS"),
      tk("CONNECT"),
      ip.value.isNotBlank(),
      m,
      small,
      onSubmit = { actions.onJoinIp(ip.value) },
  )
  // A nearby error, if any, shows after the address field.
  view.nearbyError?.let { Problem(tr(it), m, small) }
}

@Composable
private fun FieldAndButton(
    value: MutableState<String>,
    filter: (String) -> String,
    placeholder: String,
    button: String,
    enabled: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    singleLine: Boolean = false,
    onSubmit: () -> Unit,
) {
  // The caller computes enabled from the current text. The filter runs on every edit before the
  // text is stored, so the field never holds text the filter would reject.
  Row(horizontalArrangement = Arrangement.spacedBy(4 * m.u), verticalAlignment = Alignment.CenterVertically) {
    // The field flexes; the button keeps the width its label needs.
    OptionTextField(value.value, { value.value = filter(it) }, small, Modifier.weight(1f), placeholder)
    OptionButton(button, m, onSubmit, active = enabled)
  }
}

/** The tabs stacked down the pane's left edge, [selected] drawn selected; a tap picks its index. */
@Composable
private fun TabRail(labels: List<String>, selected: Int, m: GbaTextMetrics, onSelect: (Int) -> Unit) {
  // IntrinsicSize.Max makes the rail as wide as its widest label, so all tab rows line up.
  Column(Modifier.width(IntrinsicSize.Max)) {
    labels.forEachIndexed { i, label ->
      OptionLine(label, null, i == selected, m, labelWidth = 1f, onClick = { onSelect(i) })
    }
  }
}

@Composable
private fun Section(title: String, m: GbaTextMetrics) {
  // Extra space above each heading separates it from the section before it.
  GbaText(tr(title), OptionColors.value, OptionColors.valueShadow, m, Modifier.padding(top = 6 * m.u, bottom = 2 * m.u))
}

@Composable
private fun Note(line: String, m: GbaTextMetrics, small: GbaTextMetrics) {
  // Notes are muted, in the small metrics and at most three lines long.
  GbaText(line, OptionColors.muted, OptionColors.mutedShadow, small, Modifier.padding(vertical = 2 * m.u), maxLines = 3)
}

@Composable
private fun Problem(line: String, m: GbaTextMetrics, small: GbaTextMetrics) {
  // Problems use the full value tone, not the muted one.
  GbaText(line, OptionColors.value, OptionColors.valueShadow, small, Modifier.padding(top = 3 * m.u), maxLines = 4)
}

/** Height of a row with one more line under its title. */
private fun subtitledRow(m: GbaTextMetrics): androidx.compose.ui.unit.Dp =
    m.rowHeight * 1.2f + m.lineHeight

// Size of the QR in GBA pixels.
private const val QR_GBA_PIXELS = 130
