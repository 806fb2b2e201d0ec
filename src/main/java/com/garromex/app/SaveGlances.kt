package com.garromex.app

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.save.Gen3SaveEditor
import com.garromex.app.companion.data.save.Gen3SaveReader
import com.garromex.app.companion.data.save.Gen4SaveEditor
import com.garromex.app.companion.data.save.Gen4SaveFile
import com.garromex.app.companion.data.save.Gen5SaveEditor
import com.garromex.app.companion.data.save.Gen5SaveFile
import com.garromex.app.companion.data.save.MonSaveEditor
import com.garromex.app.companion.data.save.RomMonIcons
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.ui.imageBitmap
import okio.Path.Companion.toOkioPath
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads just enough of a game's save to show on its Library card —
 * trainer, progress, and party.
 *
 * Results are cached against the save file's path, length and mtime so
 * scrolling the list never re-parses, and a failed read caches as a
 * "no glance" rather than retrying.
 */
object SaveGlances {

    private class Entry(val stamp: String, val glance: SaveGlance?)

    /**
     * Keyed by the ROM's absolute path. Two simultaneous reads of the same ROM may both parse, and
     * the last write wins.
     */
    private val cache = ConcurrentHashMap<String, Entry>()

    /**
     * Which tools make sense for this game at all — known by the ROM alone,
     * before the save has been read.
     */
    fun tools(rom: File): List<SaveTool> = when {
        /**
         * Branches are checked in order and the first match wins, so isDsEditable takes precedence
         * over isGen5 and formatFor.
         */
        SaveFileEdits.isDsEditable(rom) -> listOf(
            SaveTool.EDITOR, SaveTool.TRADE, SaveTool.COLLECTION, SaveTool.POKE_TRANSFER,
        )
        SaveFileEdits.isGen5(rom) -> listOf(
            SaveTool.EDITOR, SaveTool.TRADE, SaveTool.COLLECTION,
        )
        SaveFileEdits.formatFor(rom) != null -> listOf(
            SaveTool.EDITOR, SaveTool.TRADE, SaveTool.COLLECTION, SaveTool.PAL_PARK,
        )
        else -> emptyList()
    }

    /**
     * The whole glance, or `null` when the save is missing, not ours, or
     * unreadable. Blocking — call off the main thread.
     */
    fun read(context: Context, prefs: Prefs, rom: File): SaveGlance? {
        val save = SavesLocation.saveFor(context, prefs, rom)
        // A missing save returns before the cache is touched, so nothing is recorded for it.
        if (!save.isFile) return null
        // The stamp changes whenever the save is rewritten, resized or moved. For example,
        // "/saves/a.sav#131072#1700000000000" stops matching as soon as the game writes to it.
        val stamp = "${save.path}#${save.length()}#${save.lastModified()}"
        // A matching stamp returns the cached value even when that value is null.
        cache[rom.absolutePath]?.let { if (it.stamp == stamp) return it.glance }

        // Any exception while parsing becomes a null glance. It is cached under the current stamp,
        // so a broken save is not parsed again until the file changes.
        val glance = runCatching { open(context, rom, save) }.getOrNull()
        cache[rom.absolutePath] = Entry(stamp, glance)
        return glance
    }

    private fun open(context: Context, rom: File, save: File): SaveGlance? {
        val tools = tools(rom)
        // An empty tool list means the ROM is not a supported game, so the save is never read.
        if (tools.isEmpty()) return null
        // Falls back to the ROM file itself when no playable copy is produced.
        val playable = RomArchive.playable(rom, context.cacheDir) ?: rom

        val (mon: MonSaveEditor, trainer: TrainerBagEditor, icon: (Int, Boolean) -> ImageBitmap?) = when {
            SaveFileEdits.isDsEditable(rom) -> {
                val tables = NdsArt.readSaveTables(playable.toOkioPath()) ?: return null
                val parsed = Gen4SaveFile.parse(save.readBytes())
                val gen4 = (parsed as? Gen4SaveFile.Parsed.Ok)?.save ?: return null
                // The save's layout has to match the ROM's tables.
                if (gen4.layout != tables.layout) return null
                // If the icon renderer fails, the party still shows, only without icons.
                val renderer = runCatching { NdsArt.monIcons(playable.toOkioPath()) }.getOrNull()
                val editor = Gen4SaveEditor(gen4, tables)
                // The same editor serves as both the mon view and the trainer view.
                Triple(editor, editor) { species: Int, isEgg: Boolean ->
                    renderer?.get(species, isEgg)?.imageBitmap()
                }
            }
            SaveFileEdits.isGen5(rom) -> {
                val tables = NdsArt.readGen5SaveTables(playable.toOkioPath()) ?: return null
                val parsed = Gen5SaveFile.parse(save.readBytes())
                val gen5 = (parsed as? Gen5SaveFile.Parsed.Ok)?.save ?: return null
                if (gen5.layout != tables.layout) return null
                val renderer = runCatching { NdsArt.monIcons(playable.toOkioPath()) }.getOrNull()
                val editor = Gen5SaveEditor(gen5, tables)
                Triple(editor, editor) { species: Int, isEgg: Boolean ->
                    renderer?.get(species, isEgg)?.imageBitmap()
                }
            }
            else -> {
                val format = SaveFileEdits.formatFor(rom) ?: return null
                val rules = SaveFileEdits.rulesFor(rom, format)
                val ready = Gen3SaveReader.open(save.toOkioPath(), format, rules)
                    as? Gen3SaveReader.Result.Ready ?: return null
                // Icons come from the player's own ROM.
                val tables = RomMonIcons.forRom(
                    playable.toOkioPath(),
                    RomIdentity.sha1(rom),
                    RomIdentity.gameCode(rom),
                    RomIdentity.revision(rom),
                )
                val editor = Gen3SaveEditor(ready.save)
                Triple(editor, editor) { species: Int, isEgg: Boolean ->
                    // Eggs use the icon at index 412.
                    tables?.get(if (isEgg) 412 else species)
                        ?.imageBitmap()
                }
            }
        }

        return glanceOf(mon, trainer, tools, icon)
    }

    private fun glanceOf(
        mon: MonSaveEditor,
        trainer: TrainerBagEditor,
        tools: List<SaveTool>,
        icon: (Int, Boolean) -> ImageBitmap?,
    ): SaveGlance? {
        val save = mon.data
        // A blank trainer with an empty party has nothing to show.
        if (save.trainerName.isBlank() && save.partyCount == 0) return null

        val play = trainer.playTime
        val money = trainer.money
        val badges = trainer.badges
        // A failing dex read leaves the caught count null instead of dropping the whole glance.
        val caught = runCatching { trainer.dex.caught }.getOrNull()

        val party = save.partyMons.take(6).map { edited ->
            val icons = runCatching { icon(edited.mon.species, edited.mon.isEgg) }.getOrNull()
            GlanceMon(icons, edited.level, edited.mon.isEgg)
        }
        return SaveGlance(
            save.trainerName.trim(),
            save.trainerId,
            play,
            money,
            badges,
            caught,
            party,
            tools,
        )
    }
}
