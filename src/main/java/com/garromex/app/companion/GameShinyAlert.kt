package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.Prefs
import com.garromex.app.companion.data.ShinyHunt
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr

/**
 * The shiny-hunt alert: counts the wild battles of a hunt per ROM, persists the count,
 * and raises an [Alert] when a shiny shows up. One lock guards the state.
 */
class GameShinyAlert(private val prefs: Prefs) {
    private val lock = Object()
    private var enabled = prefs.shinyAlert
    private var romKey: String? = null // null until start()
    private var hunt = ShinyHunt()
    var count by mutableIntStateOf(0)
        private set

    /** A shiny alert to surface. */
    data class Alert(val name: String, val battles: Int) {
        fun message() = tr("SHINY {0}! After {1} wild battles", name, battles)
    }

    /** Picks up the saved count for [key] and starts a fresh hunt. */
    fun start(key: String) = synchronized(lock) {
        romKey = key
        enabled = prefs.shinyAlert
        count = prefs.shinyHuntFor(key)
        hunt = ShinyHunt()
    }

    /** Feeds one snapshot to the hunt: counts finished wild battles and returns an alert
     * when a shiny is found. Null whenever there's nothing to announce. */
    fun observe(snapshot: SnapshotView, supported: Boolean): Alert? = synchronized(lock) {
        // Before start() there is no ROM key, so nothing is counted or announced.
        val key = romKey ?: return null
        if (!enabled || !supported || !snapshot.connected) return null
        val step = hunt.sample(snapshot.inBattle, ShinyHunt.wild(snapshot), snapshot.battleOpponent)
        // The battle that produced this step is included, so the alert reports the total with the
        // shiny battle.
        val battles = count + if (step.counted) 1 else 0
        val shiny = step.shiny
        return if (shiny != null) {
            // A shiny ends the hunt, so the stored count restarts at 0.
            updateCount(key, 0)
            Alert(shiny.shownName, battles)
        } else {
            if (step.counted) updateCount(key, battles)
            null
        }
    }

    /** Persist and expose [value] as the running count (under the lock). */
    private fun updateCount(key: String, value: Int) { count = value; prefs.setShinyHuntFor(key, value) }

    /** Turns the alert on or off, persisting the choice; turning on restarts the count. */
    fun set(on: Boolean) { synchronized(lock) {
        // A repeated set(true) is a no-op, so it never wipes the running count.
        if (on == enabled) return
        prefs.shinyAlert = on
        enabled = on
        hunt = ShinyHunt() // don't score across a pause
        // Only switching on resets the stored count; switching off keeps it. Before start()
        // nothing is persisted.
        romKey?.takeIf { on }?.let { updateCount(it, 0) }
    } }

    companion object {
        const val NOTICE_MILLIS = 8_000L
    }
}
