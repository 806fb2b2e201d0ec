package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.localNow
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen4SaveEditor
import com.garromex.app.companion.data.save.Gen5SaveEditor
import com.garromex.app.companion.data.save.PokeTransfer
import com.garromex.app.companion.data.save.SaveEditRefused
import com.garromex.app.companion.i18n.tr

/**
 * The POKé TRANSFER screen's state: the Gen 4 and Gen 5 editors, six picks in the Gen 4 PC and
 * the slots that just arrived in the Gen 5 PC. Undo only touches what happened here.
 */
class PokeTransferState(
    val gen4Label: String, gen4: Gen4SaveEditor,
    val gen5Label: String, gen5: Gen5SaveEditor,
) {
    var gen4: Gen4SaveEditor = gen4
        private set
    var gen5: Gen5SaveEditor = gen5
        private set
    var boxGen4 by mutableIntStateOf(gen4.data.currentBox.coerceIn(0, gen4.data.boxCount - 1))
    var boxGen5 by mutableIntStateOf(gen5.data.currentBox.coerceIn(0, gen5.data.boxCount - 1))
    val picks = mutableStateListOf<BoxSlot>()
    /** The slots the last transfer filled on the Gen 5 side. */
    var arrived by mutableStateOf(emptyList<BoxSlot>())
    var notice by mutableStateOf<String?>(null)
    var confirmSave by mutableStateOf(false)
    var confirmDiscard by mutableStateOf(false)
    /** Bumped whenever a side edits, so the views re-read the backing arrays. */
    var revision by mutableIntStateOf(0)
        private set

    val changed get() = (gen4.changed || gen5.changed).also { revision }
    /** Re-derived on every read: what the saves look like right now. */
    val linkBlocker get() = PokeTransfer.linkBlocker(gen4, gen4Label, gen5, gen5Label).also { revision }

    fun toggle(at: BoxSlot) {
        notice = null
        // Unpicking comes before every check, so a pick can always be put back.
        if (at in picks) {
            picks.remove(at)
            return
        }
        val mon = gen4.data.mon(at)
        if (mon.isEmpty) return
        PokeTransfer.blocker(mon, gen4.game)?.let { notice = it; return }
        if (picks.size >= PokeTransfer.COUNT) {
            notice = tr("Six are picked: tap one to put it back")
            return
        }
        picks.add(at)
    }

    fun transfer() {
        notice = try {
            // Names are read before PokeTransfer.transfer empties the Gen 4 slots.
            val names = picks.map { monLabel(gen4.data.mon(it)) }
            arrived = PokeTransfer.transfer(gen4, gen4Label, picks.toList(), gen5, gen5Label, localNow().date)
            picks.clear()
            arrived.firstOrNull()?.let { boxGen5 = it.box }
            tr("In {0}'s PC now: {1}", gen5Label, names.joinToString(", "))
        } catch (e: SaveEditRefused) {
            e.message
        }
        revision++
    }

    /** Undo this screen's edits: back to each side's last committed bytes. */
    fun undoAll() {
        gen4 = gen4.fresh() as Gen4SaveEditor
        gen5 = gen5.fresh()
        picks.clear()
        arrived = emptyList()
        notice = null
        revision++
    }
}
