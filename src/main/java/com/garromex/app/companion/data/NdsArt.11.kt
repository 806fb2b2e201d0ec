package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen4GameData
import com.garromex.app.companion.data.save.Gen4Layout
import com.garromex.app.companion.data.save.gen4ItemDataIndexHeartGold
import com.garromex.app.companion.data.save.gen4ItemPocketsPlatinum

import okio.FileSystem
import okio.Path

object NdsArt {
    /** Offset of the game code in an NDS ROM header. */
    private const val HDR_GAME_CODE = 0x0C
    /** Offset of the game revision byte in an NDS ROM header. */
    private const val HDR_REVISION = 0x1E

    @Volatile private var names: Names? = null

    // -- Save-file tables (Gen-4) -------------------------------------------------------------

    /**
     * Build the Gen-4 save tables from [rom], or null when its names can't be read, the game
     * isn't a supported HG/SS, D/P or Platinum ROM, or a required archive is missing.
     * HeartfeltGold and OriginHeartGold ROMs are routed to their own table readers.
     */
    private fun readSaveTablesOf(rom: Path): Gen4GameData? {
        val names = readNames(rom) ?: return null
        // The `return null` exits inside `use` leave readSaveTablesOf directly, and `use` still
        // closes the handle.
        return FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
            val header = handle.read(0L, 512)
            val code = header.asciiString(HDR_GAME_CODE, 4)
            // Masking makes the revision byte 0..255 rather than signed.
            val rev = header[HDR_REVISION].toInt() and 0xFF
            val readAt: (Long, Int) -> ByteArray = { off, len -> handle.read(off, len) }

            // HeartfeltGold is checked before OriginHeartGold, and each returns early, so a ROM
            // matching both is read as HeartfeltGold.
            if (isHgss(code, rev) && HeartfeltGold.matches(readAt)) {
                return heartfeltSaveTables(handle, header, names)
            }
            if (OriginHeartGold.matches(readAt)) {
                return originSaveTables(handle, header, names)
            }
            val hgss = isHgss(code, rev) && !OriginHeartGold.matches(readAt)
            val platinum = code == "CPUE" && rev == 1
            val dp = !hgss && !platinum && isDiamondPearl(code)
            if (!hgss && !platinum && !dp) return null
            // Diamond/Pearl tables are only built when exactly 496 species names were read; any
            // other count gives null.
            if (dp && names.species.size != 496) return null
            val renegade = platinum && RenegadePlatinum.matches(readAt)

            // Text, personal, level-up learnset, evolution and move archives, in that order.
            val paths = when {
                hgss -> listOf("/a/0/2/7", "/a/0/0/2", "/a/0/3/3", "/a/0/3/4", "/a/0/1/1")
                dp -> listOf(
                    "/msgdata/msg.narc",
                    if (code == "APAE") "/poketool/personal_pearl/personal.narc"
                    else "/poketool/personal/personal.narc",
                    "/poketool/personal/wotbl.narc",
                    "/poketool/personal/evo.narc",
                    "/poketool/waza/waza_tbl.narc",
                )
                else -> listOf(
                    "/msgdata/pl_msg.narc",
                    "/poketool/personal/pl_personal.narc",
                    "/poketool/personal/wotbl.narc",
                    "/poketool/personal/evo.narc",
                    "/poketool/waza/pl_waza_tbl.narc",
                )
            }
            // For HG/SS the text bank depends on the region letter, the fourth character of the
            // game code.
            val textBankIndex = when {
                platinum -> 610
                dp -> 552
                else -> when (code[3]) {
                    'J' -> 711
                    'K' -> 715
                    else -> 720
                }
            }
            val textArchive = file(handle, header, paths[0]) ?: return null
            val textBank = Narc(textArchive).member(textBankIndex) ?: return null
            val textLines = Gen4Text.lines(textBank) ?: return null
            val personal = Narc(file(handle, header, paths[1]) ?: return null)
            val levelUp = Narc(file(handle, header, paths[2]) ?: return null)
            val evolutions = Narc(file(handle, header, paths[3]) ?: return null)
            val moveTable = Narc(file(handle, header, paths[4]) ?: return null)
            val dexArchive = file(
                handle, header,
                if (platinum) "/poketool/pl_pokezukan.narc"
                else if (dp) "/poketool/pokezukan.narc"
                else "/a/1/3/8",
            )
            // The Pokédex archive is optional; without it dexNumbers becomes an empty array
            // instead of failing.
            val dexOrder = dexArchive?.let { Narc(it).member(0) }

            val itemPockets: IntArray = if (platinum) {
                // copyOf keeps the shared Platinum table unchanged when entry 0 is overwritten.
                gen4ItemPocketsPlatinum.copyOf().also { it[0] = -1 }
            } else if (!dp) {
                val itemData = Narc(file(handle, header, "/a/0/1/7") ?: return null)
                IntArray(gen4ItemDataIndexHeartGold.size) { index ->
                    val entry = itemData.member(gen4ItemDataIndexHeartGold[index])
                    // Pocket id sits in bits 7..10 of the u16 at offset 8.
                    if (index != 0 && entry != null && entry.size >= 10) u16(entry, 8) shr 7 and 0xF else -1
                }
            } else {
                // Diamond/Pearl reuse the first 465 Platinum pocket entries, with entries 0 and
                // 112 forced to -1.
                gen4ItemPocketsPlatinum.copyOf(465).also {
                    it[0] = -1
                    it[112] = -1
                }
            }

            val tmMoves: IntArray = if (renegade) {
                // Renegade Platinum reads 100 TM moves as little-endian u16s from a fixed ROM
                // offset, 200 bytes in all.
                val raw = read(handle, 1002492L, 200)
                IntArray(100) { u16(raw, it * 2) }
            } else if (!platinum && !dp) {
                tmMovesHeartGold
            } else {
                tmMovesPlatinum
            }

            // First species found evolving into each target species.
            val preEvolution = IntArray(494)
            for (species in 1..493) {
                val entry = evolutions.member(species) ?: continue
                for (slot in 0 until 7) {
                    val off = slot * 6
                    // Each entry holds up to 7 six-byte slots; a short entry ends the scan early.
                    if (off + 6 > entry.size) break
                    val target = u16(entry, off + 4)
                    // A slot counts only when its first u16 is nonzero and its target lies in
                    // 1..493.
                    if (u16(entry, off) != 0 && target in 1..493 && preEvolution[target] == 0) {
                        preEvolution[target] = species
                    }
                }
            }

            val personalEntries = (0..493).map { personal.member(it) }
            // Level-up entries: u16 list ended by 0xFFFF, level in the top 7 bits, move in the low 9.
            val levelUpMoves = (0..493).map { species ->
                levelUp.member(species)?.let { entry ->
                    (0 until entry.size / 2).asSequence()
                        .map { u16(entry, it * 2) }
                        .takeWhile { it != 0xFFFF }
                        .map { (it shr 9) to (it and 0x1FF) }
                        .toList()
                } ?: emptyList()
            }
            // PP is byte 6 of each move entry, or 0 when the entry is missing or too short.
            val movePp = IntArray(moveTable.size) { move ->
                moveTable.member(move)?.takeIf { it.size > 6 }?.let { it[6].toInt() and 0xFF } ?: 0
            }
            val evolutionEntries = (0..493).map { species ->
                evolutions.member(species)?.let { entry ->
                    (0 until 7).mapNotNull { slot ->
                        val off = slot * 6
                        if (off + 6 > entry.size) null
                        else Triple(u16(entry, off), u16(entry, off + 2), u16(entry, off + 4))
                            .takeIf { it.first != 0 }
                    }
                } ?: emptyList()
            }

            // The language id also comes from that fourth character, and any unlisted letter falls
            // back to 2.
            val language = when (code[3]) {
                'D' -> 5
                'F' -> 3
                'S' -> 7
                'I' -> 4
                'J' -> 1
                'K' -> 8
                else -> 2
            }
            val layout = if (platinum) Gen4Layout.PLATINUM else if (dp) Gen4Layout.DP else Gen4Layout.HGSS
            val dexNumbers = if (dexOrder != null) {
                // Reads 494 u16 values; indexes past the member's end are 0.
                IntArray(494) { i -> if (i * 2 + 2 <= dexOrder.size) u16(dexOrder, i * 2) else 0 }
            } else {
                IntArray(0)
            }
            val variant = when {
                renegade -> "renegade-platinum"
                // SacredGold is only tested on ROMs already identified as HG/SS.
                hgss && SacredGold.matches(readAt) -> "sacred-gold"
                else -> "retail"
            }

            Gen4GameData(
                names.species, names.moves, names.items,
                textLines, personalEntries, levelUpMoves, preEvolution, tmMoves, movePp, itemPockets,
                evolutionEntries, language, layout, dexNumbers, variant,
            )
        }
    }
}
