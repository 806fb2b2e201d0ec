package com.garromex.app.companion.data

import okio.ByteString.Companion.toByteString

object DsRandomizer {

    class Balls(val path: String, val member: Int, val at: Int = 0, val events: String)

    // Starter species stored side by side in the ARM9 and in an overlay, [width] bytes per starter.
    // [arm9Offset] is null when only the overlay holds them.
    class PackedStarters(val arm9Offset: Int?, val overlay: Int, val overlayOffset: Int, val width: Int = 4)

    // Patched starter sprite code: [len] bytes at [at] in the overlay.
    class SpritePatch(val at: Int, val len: Int, val getSpecies: Int, val makeSprite: Int)
    class StarterScripts(val path: String, val sites: List<StarterSite>)

    // A starter species in a script: [offset] into narc member [member], for starter [which].
    class StarterSite(val member: Int, val offset: Int, val which: Int)

    /** The changed ROM files, ready to write out. */
    private class Files(
        private val cart: Cart,
        private val game: Game,
        private val overlayId: Int?, private val encId: Int, private val partiesId: Int, private val msgId: Int?,
        private val scriptsId: Int?,
        private val overlay: ByteArray, private val enc: ByteArray, private val parties: ByteArray, private val msg: ByteArray?,
        private val scripts: ByteArray?,
        private val personalId: Int, private val learnId: Int,
        private val personal: ByteArray, private val learn: ByteArray,
        private val evoId: Int, private val evo: ByteArray,
        private val ballsId: Int?, private val ballsShared: Boolean, val balls: ByteArray?,
        private val arm9Blob: ByteArray?, private val arm9: ByteArray?,
        private val packedOverlayId: Int?, private val packedOverlayBlob: ByteArray?, private val packedOverlay: ByteArray?,
    ) {
        /** Each changed file paired with its place in the ROM. */
        fun written(): List<Pair<Long, ByteArray>> {
            fun place(fileId: Int, blob: ByteArray): Pair<Long, ByteArray> {
                return cart.span(fileId).first to blob
            }
            return listOf(overlayId?.let { place(it, overlay) }, place(encId, enc), place(partiesId, parties),
                msgId?.let { place(it, msg!!) },
                scriptsId?.let { place(it, scripts!!) },
                place(personalId, personal), place(learnId, learn), place(evoId, evo),
                ballsId?.takeUnless { ballsShared }?.let { place(it, balls!!) }, arm9?.let {
                    // The ARM9 is recompressed to fit within its original blob size. If it can't
                    // fit, writing fails rather than growing the file.
                    val at = cart.arm9Place(); val r = Blz.compressTo(it, arm9Blob!!.size)
                        ?: error("ARM9 doesn't fit"); at to r
                },
                packedOverlay?.let {
                    val at = cart.span(packedOverlayId!!).first
                    // Only an overlay the cart marks as compressed is recompressed; otherwise the
                    // raw bytes are written.
                    at to if (cart.overlayCompressed(game.packedStarters!!.overlay))
                        (Blz.compressTo(it, packedOverlayBlob!!.size) ?: error("overlay doesn't fit")) else it
                })
                .mapNotNull { it }
        }

        /** Offset and starter slot of each scripted starter species. */
        fun scriptSites(sc: ByteArray): List<Pair<Int, Int>> {
            val narc = Narc(sc)
            return game.starterScripts!!.sites.map { narc.start(it.member) + it.offset to it.which }
        }

        // SHA-1 over the changed files; with [zeroed], the bytes a roll changes are cleared first.
        fun hash(zeroed: Boolean): String {
            // Work on copies so that clearing roll bytes never alters the files that written()
            // returns.
            val overlay = overlay.copyOf(); val enc = enc.copyOf(); val parties = parties.copyOf()
            val msg = msg?.copyOf() ?: ByteArray(0); val scripts = scripts?.copyOf() ?: ByteArray(0)
            val arm9 = arm9?.copyOf() ?: ByteArray(0)
            val packedOverlay = packedOverlay?.copyOf() ?: ByteArray(0)
            val personal = personal.copyOf(); val learn = learn.copyOf(); val evo = evo.copyOf()
            // When balls are shared they alias the scripts copy, so ball and static clears land in
            // the scripts bytes.
            val balls = if (ballsShared) scripts else balls?.copyOf() ?: ByteArray(0)
            if (zeroed) {
                statSites(personal) { p -> for (z in 0 until 6) personal[p + z] = 0 } // base stats (6)
                abilitySites(personal) { p -> personal[p] = 0 }                 // ability (1)
                // Clears six bytes around each target, from at-4 through at+1.
                evolutionTargets(evo) { _, at -> for (z in -4 until 2) evo[at + z] = 0 }
                heldItemSites(personal) { p -> for (z in 0 until 4) personal[p + z] = 0 } // held items (4)
                tmBitSites(personal) { p -> for (z in 0 until 12) personal[p + z] = 0 }   // TM/HM (12)
                learnSites(learn) { p, m -> for (z in 0 until m) learn[p + z] = 0 }
                game.packedStarters?.let { ps ->
                    for (j in 0 until 3 * ps.width) {
                        ps.arm9Offset?.let { arm9[it + j] = 0 }
                        packedOverlay[ps.overlayOffset + j] = 0
                    }
                }                             // packed starter species
                game.starterOffsets.forEach { p -> for (z in 0 until 4) overlay[p + z] = 0 }
                game.sprites?.let { s -> for (z in 0 until s.len) overlay[s.at + z] = 0 }
                encounterSites(game.gen, Narc(enc), { _, p, len -> for (z in 0 until len) enc[p + z] = 0 }, game.hgss)
                levelSites(game.gen, Narc(enc), game.hgss) { p -> enc[p] = 0 } // encounter level
                trainerMons(Narc(parties)) { p, ln -> parties[p] = 0; parties[p + 2] = 0; parties[p + 4] = 0; parties[p + 5] = 0; if (game.gen == 5) { parties[p + 6] = 0; parties[p + 7] = 0 }; if (ln >= 0) for (z in 0 until 8) parties[ln + z] = 0 }
                trainerItems(Narc(parties)) { p -> parties[p] = 0; parties[p + 1] = 0 } // trainer held item (2)
                game.text?.let { t ->
                    val mn = Narc(msg); val mnStart = mn.start(t.bank); val m = mn.member(t.bank)
                    // The span length counts UTF-16 units, so 2 * l bytes are cleared.
                    for (line in t.lines + t.inBall) { val (o, l) = Gen4Text.span(m, line); for (z in 0 until 2 * l) msg[mnStart + o + z] = 0 }
                } // starter text lines (UTF-16)
                if (this.scripts != null) for ((p, _) in scriptSites(scripts)) { scripts[p] = 0; scripts[p + 1] = 0 }
                if (this.balls != null) ballSites(balls) { p -> balls[p] = 0; balls[p + 1] = 0 }
                if (this.balls != null) staticSites(balls) { p -> balls[p] = 0; balls[p + 1] = 0 }
            }
            // The concatenation order fixes the digest, and absent files add no bytes. Shared
            // balls are left out so the scripts bytes aren't hashed twice.
            return (overlay + enc + parties + msg + scripts + arm9 + packedOverlay + personal + learn +
                (if (ballsShared) byteArrayOf() else balls) + evo).toByteString().sha1().hex()
        }

        /** Whether a ball's item stays as it is. */
        fun keepsItem(item: Int): Boolean = item == 0 || when {
            // Item 0 is always kept. Gen 4 keeps 420 and above; otherwise 420..536 is kept, and
            // 615..638 is kept except 618..620.
            game.gen == 4 -> item >= 420
            item in 420..536 -> true
            item in 615..638 -> item !in 618..620
            else -> false
        }

        // Offsets of the fixed encounters listed for this game, grouped per encounter.
        fun statics(d: ByteArray): List<List<Int>> {
            val narc = Narc(d)
            // Each entry skips s[0], then reads (member, offset) pairs. For example [x, 3, 16, 5,
            // 8] gives start(3)+16 and start(5)+8.
            return (RANDOMIZER_STATICS[game.code] ?: emptyList()).map { s ->
                (1 until s.size step 2).map { narc.start(s[it]) + s[it + 1] }
            }
        }

        fun staticSites(d: ByteArray, each: (Int) -> Unit) {
            for (sites in statics(d)) for (p in sites) each(p)
        }

        // Walks the script offset table of the balls member; for each item command (40/41)
        // whose item isn't kept, reports the offset of its item.
        fun ballSites(d: ByteArray, each: (Int) -> Unit) {
            val balls = game.balls ?: return
            val narc = Narc(d)
            val start = narc.start(balls.member)
            val end = narc.end(balls.member)
            var i = 0
            while (true) {
                val entry = i * 4 + start
                val next = entry + 4
                // The walk stops at the member end, at a 0xFD13 entry, or after 4096 entries,
                // whichever comes first.
                if (next > end || u16(d, entry) == 0xFD13 || i >= 4096) return
                // The u32 is relative to the end of its own entry. For example, an entry at 100
                // holding 20 gives 124 + balls.at.
                var at = next + u32(d, entry) + balls.at
                i++
                if (at + 12 <= end) {
                    val cmd = u16(d, at)
                    // The command must repeat at +6, and the u16 at +8 must equal the u16 at +2
                    // plus one; anything else is skipped.
                    if ((cmd != 40 && cmd != 41) || u16(d, at + 6) != cmd || u16(d, at + 8) != u16(d, at + 2) + 1) continue
                    at += 4
                    if (!keepsItem(u16(d, at))) each(at)
                }
            }
        }

        fun statSites(d: ByteArray, each: (Int) -> Unit) {
            val narc = Narc(d)
            // Member 0 is skipped, and the range is capped by both speciesCount and the narc size.
            // Members under 6 bytes have no stats to clear.
            for (i in 1..minOf(game.speciesCount, narc.size - 1)) {
                if (narc.end(i) - narc.start(i) >= 6) each(narc.start(i))
            }
        }
    }
}
