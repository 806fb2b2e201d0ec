package com.garromex.app.companion.data

import kotlin.random.Random

object DsRandomizer {

    class Balls(val path: String, val member: Int, val at: Int = 0, val events: String)

    class SpritePatch(val at: Int, val len: Int, val getSpecies: Int, val makeSprite: Int)

    class StarterScripts(val path: String, val sites: List<StarterSite>)

    /** A NARC archive; the offsets from [start] and [end] are absolute positions in [d]. */
    class Narc(val d: ByteArray) {
        private val fat: Int
        private val count: Int
        private val data: Int
        init {
            require(d.decodeToString(0, 4) == "NARC")
            // The BTAF chunk is read at byte 16, right after the 16-byte NARC header; the check
            // below rejects files where it is not there.
            fat = 16
            require(d.decodeToString(fat, fat + 4) == "BTAF")
            // The entry count is the u16 at BTAF+8, and the table's 8-byte entries start at
            // BTAF+12.
            count = u16(d, fat + 8)
            // The name table starts where BTAF ends, so its position is BTAF's start plus the
            // chunk size stored at BTAF+4.
            val fntAt = fat + u32(d, fat + 4)
            // Member data starts 8 bytes into the chunk after the name table, past that chunk's
            // header.
            data = fntAt + u32(d, fntAt + 4) + 8
        }
        val size: Int get() = count
        /**
         * Entry i holds a start offset then an end offset, both relative to `data`. For example,
         * member 2's start is the u32 at fat+12+16.
         */
        fun start(i: Int): Int = data + u32(d, fat + 12 + i * 8)
        fun end(i: Int): Int = data + u32(d, fat + 16 + i * 8)
        fun member(i: Int): ByteArray = d.copyOfRange(start(i), end(i))
    }

    private class Files(private val g: Game, private val trdata: Narc) {
        /** A member's TM/HM compatibility bits (gen 4 at +28, gen 5 at +40) — absolute file offsets. */
        fun tmBitSites(d: ByteArray, each: (at: Int) -> Unit) {
            val n = Narc(d); val off = if (g.gen == 5) 40 else 28
            // Member 0 is never visited, and the loop stops at the species count or the archive's
            // last member, whichever is lower.
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                // Members too short to hold 12 bytes from `off` are skipped, not partly read.
                if (n.end(p) - n.start(p) < off + 12) continue
                each(n.start(p) + off)
            }
        }

        /** Each member's held-item slot at +12 — absolute offsets. */
        fun heldItemSites(d: ByteArray, each: (at: Int) -> Unit) {
            val n = Narc(d)
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                if (n.end(p) - n.start(p) < 16) continue
                each(n.start(p) + 12)
            }
        }

        /** Each species' ability byte slots (gen 4 @ +22/+23; gen 5 @ +24..+26) — absolute offsets. */
        fun abilitySites(d: ByteArray, each: (at: Int) -> Unit) {
            val n = Narc(d); val rel = if (g.gen == 5) 24..26 else 22..23
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                // A member is skipped unless every byte in `rel` lies inside it.
                if (n.end(p) - n.start(p) <= rel.last) continue
                for (r in rel) each(n.start(p) + r)
            }
        }

        /** Walks each member's seven 6-byte evolution entries; for every entry with a non-zero
         *  method it yields the species and the absolute offset of the entry's target id (+4). */
        fun evolutionTargets(d: ByteArray, each: (parent: Int, targetAt: Int) -> Unit) {
            val n = Narc(d)
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                val s = n.start(p)
                for (e in 0 until 7) {
                    val at = s + e * 6
                    // This stops at the first entry that would run past the member's end.
                    if (at + 6 > n.end(p)) break
                    if (u16(d, at) != 0) each(p, at + 4)
                }
            }
        }

        /** Walks each member's level-up entries (gen 5: 4 bytes, else 2) to the 0xFFFF terminator,
         *  yielding each entry's address and size. */
        fun learnSites(d: ByteArray, each: (at: Int, stride: Int) -> Unit) {
            val n = Narc(d)
            val stride = if (g.gen == 5) 4 else 2
            for (p in 1..minOf(g.speciesCount, n.size - 1)) {
                var at = n.start(p)
                // The walk stops at the terminator or the member's end, whichever comes first, so
                // a list without a terminator stays inside its member.
                while (at + stride <= n.end(p) && u16(d, at) != 0xFFFF) {
                    each(at, stride)
                    at += stride
                }
            }
        }

        /** Each trainer's party item slots — absolute offsets; skipped for party formats without items. */
        fun trainerItems(n: Narc, each: (at: Int) -> Unit) {
            // Trainer `tr` in `trdata` pairs with member `tr` of `n`; only indexes present in both
            // are visited.
            for (tr in 0 until minOf(trdata.size, n.size)) {
                val t = trdata.member(tr)
                if (t.size < 4) continue
                // Byte 0 holds the party-format flags and byte 3 holds the party size.
                val flags = t[0].toInt() and 0xFF
                val item = itemAt(g.gen, flags)
                if (item < 0) continue
                val party = t[3].toInt() and 0xFF; val stride = monStride(flags)
                // A party that is smaller than size × stride is skipped whole. For example, 6
                // members at a stride of 8 need 48 bytes.
                if (n.end(tr) - n.start(tr) < party * stride) continue
                for (s in 0 until party) each(n.start(tr) + s * stride + item)
            }
        }

        /** Each trainer party member's absolute offset, with the absolute offset of its moves
         *  (-1 when the party format has none). */
        fun trainerMons(n: Narc, each: (at: Int, moveAt: Int) -> Unit) {
            trainerMonsOf(n) { _, at, moveAt -> each(at, moveAt) }
        }

        /** Trainer class of master member `t` (-1 if unknown). */
        fun trainerClass(t: Int): Int {
            val m = trdata.member(t)
            return if (m.size > 1) m[1].toInt() and 0xFF else -1
        }

        /** Each trainer party member: the trainer index, the member's absolute offset and the
         *  absolute offset of its moves (-1 when the party format has none). */
        fun trainerMonsOf(n: Narc, each: (tr: Int, at: Int, moveAt: Int) -> Unit) {
            for (tr in 0 until minOf(trdata.size, n.size)) {
                val t = trdata.member(tr)
                if (t.size < 4) continue
                val flags = t[0].toInt() and 0xFF
                val party = t[3].toInt() and 0xFF; val stride = monStride(flags)
                if (n.end(tr) - n.start(tr) < party * stride) continue
                for (s in 0 until party) {
                    val at = n.start(tr) + s * stride
                    val ma = movesAt(g.gen, flags)
                    each(tr, at, if (ma < 0) -1 else at + ma)
                }
            }
        }
    }

    class Game(
        val code: String,
        val rev: Int,
        val title: String,
        val retailFilesSha1: String,
        val madeSha1: String,
        val gen: Int = 4,
        val hgss: Boolean = false,
        val packedStarters: PackedStarters? = null,
        val starterOverlay: Int? = null,
        val starterOffsets: List<Int> = emptyList(),
        val starterScripts: StarterScripts? = null,
        val encounters: String,
        val trainers: String,
        val trainerParties: String,
        val personal: String,
        val evolutions: String,
        val learnsets: String,
        val moves: String,
        val speciesCount: Int,
        val sprites: SpritePatch? = null,
        val text: StarterText? = null,
        val balls: Balls? = null,
        val bossClasses: Set<Int> = emptySet(),
        val rivalClasses: Set<Int> = emptySet(),
    )

    class PackedStarters(val arm9Offset: Int?, val overlay: Int, val overlayOffset: Int, val width: Int = 4)

    /** State shared by the steps of one randomizing pass. */
    private class Run(
        private val cart: Cart,
        private val g: Game,
        private val f: Files,
        private val o: RomRandomizer.Options,
        private val rnd: Random,
        private val moveData: Narc,
        private val all: List<Int>,
        private var evolvesTo: Map<Int, List<Int>>,
        typeOf: Lazy<Map<Int, Int>>,
        private val picker: SpeciesPicker,
        private val oldStarters: List<Int>,
        private val oldLines: List<List<Int>>,
        private var newStarters: List<Int>,
        private var rivalPlan: Map<Int, Pair<Int, Int>>,
    ) {
        // The type map is built only when `typeOf` is first read.
        private val typeOf by typeOf
    }
}
