package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

object DsRandomizer {

    @Volatile private var shuffle: Shuffle? = null

    // Where a game's static balls live: the script member, the item offset in it and the events file.
    class Balls(val path: String, val member: Int, val at: Int = 0, val events: String)

    // Reads the shuffle off a DS cart. Null for anything that can't be confirmed or fails to read.
    fun readShuffle(path: Path): Shuffle? {
        /**
         * Any read or parse failure becomes null through getOrNull.
         */
        return runCatching {
            FileSystem.SYSTEM.openReadOnly(path).use { fd ->
                val cart = Cart(fd)
                val game = gameOfHeader(cart) ?: return@use null
                val files = Files(cart, game)
                // The exact made ROM, and not unmade.
                if (files.hash(true) != game.madeSha1) return@use null
                if (files.hash(false) == game.retailFilesSha1) return@use null

                val encounters = Narc(files.enc)
                val trainers = HashMap<Int, List<TrainerMon>>()
                val parties = Narc(files.parties)
                // Bounded by the shorter table so member(tid) exists in both.
                val count = minOf(files.trdata.size, parties.size)
                for (tid in 0 until count) {
                    val entry = files.trdata.member(tid)
                    // Byte 3 holds the party size, so a shorter entry can't be read.
                    if (entry.size < 4) continue
                    val type = entry[0].toInt() and 0xFF
                    val stride = monStride(type)
                    val d = parties.member(tid)
                    val team = mutableListOf<TrainerMon>()
                    for (i in 0 until (entry[3].toInt() and 0xFF)) {
                        val m = i * stride
                        // A mon whose slot would run past the party data is skipped.
                        if (m + stride > d.size) continue
                        val movesAt = movesAt(game.gen, type)
                        // A negative offset means this party type stores no moves. Empty slots
                        // read as 0 and are dropped.
                        val moves = if (movesAt < 0) emptyList()
                            else (0 until 4).map { u16(d, m + movesAt + it * 2) }.filter { it != 0 }
                        val item = itemAt(game.gen, type).let { if (it < 0) 0 else u16(d, m + it) }
                        team += TrainerMon(u16(d, m + 4) and speciesMask(game.gen), d[m + 2].toInt() and 0xFF, item, moves)
                    }
                    trainers[tid] = team
                }
                // Statics are read against the retail map; a member retail uses twice is dropped.
                val retailDna = RANDOMIZER_STATICS[game.code].orEmpty().map { it[0] }
                val staticDna = files.balls?.let { b ->
                    files.statics(b).map { u16(b, it[0]) }
                }.orEmpty()
                val statics = retailDna.indices.filter { it < staticDna.size && retailDna.count { d -> d == retailDna[it] } == 1 }
                    .associate { retailDna[it] to staticDna[it] }
                Shuffle(game, (0 until encounters.size).map { encounters.member(it) }, trainers, ballItems(cart, game, files), statics)
            }
        }.getOrNull()
    }

    // The base script holds the item ids; the event scripts only name their script index.
    private fun ballItems(cart: Cart, game: Game, files: Files): Map<Int, Int> {
        val b = game.balls ?: return emptyMap()
        val bin = files.balls ?: return emptyMap()
        val narc = Narc(bin)
        val script = narc.start(b.member)
        val items = mutableListOf<Int>()
        // Each script entry is 4 bytes. The scan stops at the 0xFD13 word, and the 4096 cap ends
        // it on a table that lacks one. The u32 is an offset counted from the end of its own
        // field.
        while (u16(bin, script + items.size * 4) != 0xFD13 && items.size < 4096) {
            val e = script + items.size * 4
            items += u16(bin, e + 4 + u32(bin, e) + b.at + 4)
        }
        val events = Narc(cart.file(cart.fileId(b.events)))
        val out = HashMap<Int, Int>()
        for (m in 0 until events.size) {
            val d = events.member(m)
            var at = 0
            while (at + 4 <= d.size) {
                // Words are checked at every 2-byte step. A script index is stored as 7000 plus
                // its position in items, and getOrPut keeps the first item found for a dex.
                val idx = u16(d, at + 2) - 7000
                val dex = u16(d, at)
                if (idx in items.indices && dex != 0) out.getOrPut(dex) { items[idx] }
                at += 2
            }
        }
        return out
    }

}
