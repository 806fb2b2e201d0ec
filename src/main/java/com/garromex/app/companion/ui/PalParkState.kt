package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3SaveEditor
import com.garromex.app.companion.data.save.Gen4SaveEditor
import com.garromex.app.companion.data.save.PalPark
import com.garromex.app.companion.data.save.SaveEditRefused
import com.garromex.app.companion.data.save.TradeSide
import com.garromex.app.companion.i18n.tr

/**
 * The Pal Park dialog's state: the two games' editors, this dialog's own edit
 * pass (undo only touches what happened here), deposit picks on the GBA side
 * and the picks that just arrived on the DS side.
 */
class PalParkState(gba: TradeSide, ds: TradeSide) {
    var gba: TradeSide = gba
        private set
    var ds: TradeSide = ds
        private set
    /**
     * A stored box outside the save's range opens at the nearest valid box. boxCount must be at
     * least 1, or coerceIn throws.
     */
    var boxGba by mutableIntStateOf(gba.editor.data.currentBox.coerceIn(0, gba.editor.data.boxCount - 1))
    var boxDs by mutableIntStateOf(ds.editor.data.currentBox.coerceIn(0, ds.editor.data.boxCount - 1))
    val picks = mutableStateListOf<BoxSlot>()
    /** The slots the last deposit filled on the DS side. */
    var arrived by mutableStateOf(emptyList<BoxSlot>())
    var notice by mutableStateOf<String?>(null)
    var confirmSave by mutableStateOf(false)
    var confirmDiscard by mutableStateOf(false)
    /** Bumped whenever a side edits, so the views re-read the backing arrays. */
    var revision by mutableIntStateOf(0)
        private set

    /**
     * The GBA side must hold a Gen3SaveEditor and the DS side a Gen4SaveEditor, or these casts
     * throw on first use.
     */
    private val ed3 get() = gba.editor as Gen3SaveEditor
    private val ed4 get() = ds.editor as Gen4SaveEditor

    /**
     * Reading revision makes Compose re-run readers after an edit, even though the data object is
     * the same.
     */
    val dataGba get() = gba.editor.data.also { revision }
    val dataDs get() = ds.editor.data.also { revision }
    val changed get() = (gba.editor.changed || ds.editor.changed).also { revision }
    /** Re-derived on every read: what the saves look like right now. */
    val linkBlocker get() = PalPark.linkBlocker(ed3, gba.gameCode, gba.label, ed4, ds.label).also { revision }

    fun toggle(at: BoxSlot) {
        notice = null
        // Unpicking comes before every check, so a pick can always be put back.
        if (at in picks) {
            picks.remove(at)
            return
        }
        val mon = ed3.data.mon(at)
        if (mon.isEmpty) return
        PalPark.blocker(mon)?.let { notice = it; return }
        if (picks.size >= 6) {
            notice = tr("Six are picked: tap one to put it back")
            return
        }
        picks.add(at)
    }

    fun migrate() {
        notice = try {
            val name = { at: BoxSlot -> monLabel(ed3.data.mon(at)) }
            // Names are read before PalPark.migrate edits the GBA side.
            val names = picks.map(name)
            arrived = PalPark.migrate(ed3, gba.gameCode, gba.label, picks.toList(), ed4, ds.label)
            picks.clear()
            arrived.firstOrNull()?.let { boxDs = it.box }
            tr("In {0}'s PC now: {1}", ds.label, names.joinToString(", "))
        } catch (e: SaveEditRefused) {
            e.message
        }
        revision++
    }

    /** Undo this dialog's edits: back to each side's last committed bytes. */
    fun undoAll() {
        // Label and gameCode carry over, and only the editors are rebuilt.
        gba = TradeSide(gba.label, gba.editor.fresh(), gba.gameCode)
        ds = TradeSide(ds.label, ds.editor.fresh(), ds.gameCode)
        picks.clear()
        arrived = emptyList()
        notice = null
        revision++
    }
}
