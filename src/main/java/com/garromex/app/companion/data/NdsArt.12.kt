package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen4GameData
import com.garromex.app.companion.data.save.Gen4Layout
import okio.FileHandle

object NdsArt {
    private fun heartfeltSaveTables(f: FileHandle, header: ByteArray, names: Names): Gen4GameData? {
        val talkBin = file(f, header, "/a/0/2/7") ?: return null
        val talkLines = Gen4Text.lines(Narc(talkBin).member(720) ?: return null) ?: return null
        val personalAll = Narc(file(f, header, "/a/0/0/2") ?: return null)
        val learnTable = Narc(file(f, header, "/a/0/3/3") ?: return null).member(0) ?: return null
        val evosAll = Narc(file(f, header, "/a/0/3/4") ?: return null)
        val byteSixAll = Narc(file(f, header, "/a/0/1/1") ?: return null)
        val zukan = Narc(file(f, header, "/a/0/2/8") ?: return null)
        val zukanEntriesBin = zukan.member(14) ?: return null
        val genderRatiosBin = zukan.member(7)
        val itemData = Narc(file(f, header, "/a/0/1/7") ?: return null)
        // Dex order and gender ratios are optional. Any other missing file makes the whole load
        // return null.
        val dexOrderBin = file(f, header, "/a/1/3/8")?.let { Narc(it).member(0) }

        // Up to 9 six-byte slots per species: (method, parameter, target species in the low 11 bits).
        val evolutions = (0..1534).map { species ->
            val data = evosAll.member(species)
            if (data == null) {
                emptyList()
            } else {
                (0 until 9).mapNotNull { slot ->
                    val o = slot * 6
                    if (o + 6 <= data.size) {
                        // The target is masked to 11 bits (0..2047), and the range check keeps it
                        // a valid index into preEvolutions.
                        Triple(u16(data, o), u16(data, o + 2), u16(data, o + 4) and 0x7ff)
                            .takeIf { it.first != 0 && it.third in 1..1534 }
                    } else {
                        null
                    }
                }
            }
        }
        // First species that evolves into each target.
        val preEvolutions = IntArray(1535)
        evolutions.forEachIndexed { species, evos ->
            for (evo in evos) {
                // 0 also means "no pre-evolution", and species are visited in ascending order, so
                // the lowest-numbered species that evolves into a target is kept.
                if (preEvolutions[evo.third] == 0) {
                    preEvolutions[evo.third] = species
                }
            }
        }
        val species = names.species
        val moves = names.moves
        val items = names.items
        val personal = (0..1534).map { personalAll.member(it) }
        // 164 bytes per species, up to 41 four-byte (level, move) entries, ended by 0xFFFF.
        val learnsets = (0..1534).map { s ->
            val base = s * 164
            (0 until 41).asSequence()
                .map { base + it * 4 }
                .takeWhile { it + 4 <= learnTable.size && u16(learnTable, it) != 0xFFFF }
                .map { u16(learnTable, it + 2) to u16(learnTable, it) }
                .toList()
        }
        val machines = tmMovesHeartGold
        // This is the unsigned byte at offset 6 of each member, or 0 when the member is missing or
        // too short.
        val byteSix = IntArray(byteSixAll.size) { i ->
            byteSixAll.member(i)?.takeIf { it.size > 6 }?.let { it[6].toInt() and 0xff } ?: 0
        }
        val itemPockets = IntArray(itemData.size) { i ->
            val data = itemData.member(i)
            // The pocket is bits 7–10 of the u16 at offset 8; for example, 0x0280 gives 5. Index
            // 0, missing entries and short entries get -1.
            if (i != 0 && data != null && data.size >= 10) u16(data, 8) shr 7 and 0xf else -1
        }
        val dexOrder = if (dexOrderBin != null) {
            IntArray(1535) { i ->
                val o = i * 2
                if (o + 2 <= dexOrderBin.size) u16(dexOrderBin, o) else 0
            }
        } else {
            // A missing dex order gives an empty array, while missing gender ratios below give
            // null.
            IntArray(0)
        }
        val nationalDex = IntArray(1535) { HeartfeltGold.nationalOf(it) }
        // 44 bytes per species.
        val zukanEntries = (0..1534).map { s ->
            val o = s * 44
            // Offsets are clamped, so species past the table end get an empty array and a cut-off
            // last record is shortened.
            zukanEntriesBin.copyOfRange(minOf(zukanEntriesBin.size, o), minOf(zukanEntriesBin.size, o + 44))
        }
        val genderRatios = if (genderRatiosBin != null) {
            IntArray(1535) { i ->
                val o = i * 2
                if (o + 2 <= genderRatiosBin.size) u16(genderRatiosBin, o) else 0
            }
        } else {
            null
        }
        return Gen4GameData(
            species, moves, items, talkLines, personal, learnsets, preEvolutions, machines, byteSix, itemPockets,
            evolutions, 2, Gen4Layout.HEARTFELT, dexOrder, "heartfelt-gold", 1534, nationalDex, zukanEntries, true,
            genderRatios = genderRatios,
        )
    }

    private fun originSaveTables(f: FileHandle, header: ByteArray, names: Names): Gen4GameData? {
        val talkBin = file(f, header, "/a/0/2/7") ?: return null
        val talkLines = Gen4Text.lines(Narc(talkBin).member(711) ?: return null) ?: return null
        val personalAll = Narc(file(f, header, "/a/0/0/2") ?: return null)
        val learnAll = Narc(file(f, header, "/a/0/3/3") ?: return null)
        val evosAll = Narc(file(f, header, "/a/0/3/4") ?: return null)
        val byteSixAll = Narc(file(f, header, "/a/0/1/1") ?: return null)
        val tutorAll = Narc(file(f, header, "/data/tutor_moves.narc") ?: return null)
        val itemData = Narc(file(f, header, "/a/0/1/7") ?: return null)
        val machines = readMachines(f)

        // Four-byte entries read until (0xFFFF, 0); entries with 0xFFFF or 0 are skipped.
        val learnsets = (0..1440).map { s ->
            val data = learnAll.member(s)
            if (data == null) {
                emptyList()
            } else {
                (0 until data.size / 4).asSequence()
                    .map { u16(data, it * 4) to u16(data, it * 4 + 2) }
                    .takeWhile { it.first != 0xFFFF || it.second != 0 }
                    .filter { it.first != 0xFFFF && it.second != 0 }
                    .toList()
            }
        }
        val evolutions = (0..1440).map { s ->
            val data = evosAll.member(s)
            if (data == null) {
                emptyList()
            } else {
                (0 until data.size / 6).mapNotNull { slot ->
                    val o = slot * 6
                    // Every whole six-byte slot is read, with no nine-slot cap, and a trailing
                    // partial slot is ignored.
                    Triple(u16(data, o), u16(data, o + 2), u16(data, o + 4) and 0x7ff)
                        .takeIf { it.first != 0 && it.third in 1..1440 }
                }
            }
        }
        val preEvolutions = IntArray(1441)
        evolutions.forEachIndexed { s, evos ->
            for (evo in evos) {
                if (preEvolutions[evo.third] == 0) {
                    preEvolutions[evo.third] = s
                }
            }
        }
        // Machine moves each species can learn: tutor and level-up moves, plus move 216 for all and every
        // machine for species 151.
        val machineCompatibility = (0..1440).map { s ->
            val learnable = HashSet<Int>()
            tutorAll.member(s)?.let { data ->
                for (i in 0 until data.size / 2) {
                    val move = u16(data, i * 2)
                    if (move != 0xFFFF) {
                        learnable.add(move)
                    }
                }
            }
            for (entry in learnsets[s]) {
                learnable.add(entry.second)
            }
            // Machine slots holding move 0 are never listed.
            machines.filter { it != 0 && (s == 151 || it == 216 || it in learnable) }.toIntArray()
        }
        val species = names.species
        val moves = names.moves
        val items = names.items
        val personal = (0..1440).map { personalAll.member(it) }
        val byteSix = IntArray(byteSixAll.size) { i ->
            byteSixAll.member(i)?.takeIf { it.size > 6 }?.let { it[6].toInt() and 0xff } ?: 0
        }
        val itemPockets = IntArray(itemData.size) { i ->
            val data = itemData.member(i)
            if (i != 0 && data != null && data.size >= 10) u16(data, 8) shr 7 and 0xf else -1
        }
        // National numbers are the identity for 1..1025 and 0 for higher species.
        val nationalDex = IntArray(1441) { if (it in 1..1025) it else 0 }
        // Machine index i maps to item 328 + i below 100 and to 437 + i from 100 up. For example,
        // 0 gives 328 and 100 gives 537.
        val machineItems = IntArray(machines.size) { if (it < 100) it + 328 else it + 437 }
        // There are three u16 slots at offsets 22, 24 and 26. Records shorter than 28 bytes give
        // zeros.
        val abilitySlots = (0..1440).map { s ->
            personalAll.member(s)?.takeIf { it.size >= 28 }
                ?.let { intArrayOf(u16(it, 22), u16(it, 24), u16(it, 26)) }
                ?: IntArray(3)
        }
        return Gen4GameData(
            species, moves, items, talkLines, personal, learnsets, preEvolutions, machines, byteSix, itemPockets,
            evolutions, 1, Gen4Layout.ORIGIN,
            gameId = "origin-heartgold",
            maxSpecies = 1440,
            nationalDex = nationalDex,
            machineCompatibility = machineCompatibility,
            machineItems = machineItems,
            abilitySlots = abilitySlots,
            isOrigin = true,
        )
    }
}
