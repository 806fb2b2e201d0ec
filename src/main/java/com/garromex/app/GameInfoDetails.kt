package com.garromex.app

import com.garromex.app.companion.data.RETAIL_PORT_CODE_TITLES
import com.garromex.app.companion.i18n.tr
import okio.FileSystem
import okio.Path

/** The ROM, save and save-state sections of a game's Info panel. */
object GameInfoDetails {

    /** The retail game a header's game code belongs to, or null. */
    fun baseGame(code: String?): String? {
        if (code == null) return null
        RETAIL_PORT_CODE_TITLES[code]?.let { return it }
        return when (code.take(3)) {
            "BPE" -> "Pokémon Emerald"
            "BPR" -> "Pokémon FireRed"
            "BPG" -> "Pokémon LeafGreen"
            "AXP" -> "Pokémon Sapphire"
            "AXV" -> "Pokémon Ruby"
            else -> null
        }
    }

    /** Binary units: 1_572_864 bytes gives "1.5 MB", 1536 gives "1.5 KB", 1023 stays "1023 B". */
    fun sizeLabel(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    /** The ROM file's section; unknown values show as "…" (not hashed) or "?". */
    fun rom(
        file: String,
        console: String,
        source: String,
        size: String,
        modified: String,
        headerTitle: String?,
        header: String,
        revision: Int?,
        crc32: String?,
        sha1: String?,
    ): GameInfo.Section = GameInfo.Section(
        tr("ROM"),
        listOf(
            tr("FILE") to file,
            tr("FOLDER") to console,
            tr("FROM") to source,
            tr("SIZE") to size,
            tr("CHANGED") to modified,
            tr("HEADER TITLE") to (headerTitle ?: "?"),
            tr("GAME CODE") to header,
            tr("REVISION") to (revision?.toString() ?: "?"),
            "CRC32" to (crc32 ?: "…"),
            "SHA-1" to (sha1 ?: "…"),
        ),
    )

    /**
     * The save's section: its file, size and date (or that there is none yet)
     * and its backups, the newest first; [canShow] false leaves the path out.
     */
    fun save(
        title: Path,
        backups: List<Path>,
        dateText: (Long) -> String,
        sizeText: (Long) -> String,
        canShow: Boolean = true,
    ): GameInfo.Section {
        val meta = FileSystem.SYSTEM.metadataOrNull(title)?.takeIf { it.isRegularFile }
        val rows = buildList {
            if (canShow) add(tr("FILE") to title.toString())
            if (meta == null) add(tr("SAVED") to tr("No save yet"))
            else {
                add(tr("SIZE") to sizeText(meta.size ?: 0L))
                add(tr("SAVED") to dateText(meta.lastModifiedAtMillis ?: 0L))
            }
            add(tr("BACKUPS") to backups.size.toString())
            backups.firstOrNull()?.let { newest ->
                FileSystem.SYSTEM.metadataOrNull(newest)?.lastModifiedAtMillis?.let { add(tr("NEWEST BACKUP") to dateText(it)) }
            }
        }
        return GameInfo.Section(tr("SAVE"), rows)
    }

    /** The save states' section: how many there are in [dir], their size and the newest one's date. */
    fun states(dir: Path?, dateText: (Long) -> String): GameInfo.Section {
        val files = dir?.let { FileSystem.SYSTEM.listOrNull(it) }.orEmpty()
            .mapNotNull { p -> FileSystem.SYSTEM.metadataOrNull(p)?.takeIf { it.isRegularFile }?.let { p to it } }
        val states = files.filter { (p, m) -> (m.size ?: 0L) > 0L && (p.name == "resume" || p.name == "battle_retry" || Regex("ss[0-9]").matches(p.name)) }
        val rows = buildList {
            add(tr("STATES") to if (dir == null) "…" else states.size.toString())
            if (states.isNotEmpty()) {
                add(tr("SIZE") to sizeLabel(states.sumOf { it.second.size ?: 0L }))
                add(tr("NEWEST") to dateText(states.maxOf { it.second.lastModifiedAtMillis ?: 0L }))
            }
        }
        return GameInfo.Section(tr("SAVE STATES"), rows)
    }
}
