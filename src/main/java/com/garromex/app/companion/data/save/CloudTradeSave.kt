/*
 * Wraps a loaded Gen 3, 4 or 5 save so that a cloud trade can list, copy, remove, vet and place
 * mons through one set of calls, with each subclass handing the real work to its own editor and
 * trade helpers. Facts sums up a save for the other side of the trade. linkBlocker compares the
 * two Facts before any per-game check runs. Every subclass reads and writes through its editor, so
 * pc is rebuilt on each access and reflects takeOut and receive at once. build then returns the
 * edited bytes.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.speciesNames
import com.garromex.app.companion.i18n.tr

/** One save's side of a cloud transfer, for Gens 3–5, behind the one contract the
 *  Manage screen speaks. */
sealed class CloudTradeSave {
    /**
     * The single source of the save's state: pc, build and firstFree all read it.
     */
    abstract val editor: MonSaveEditor
    abstract val label: String
    /**
     * Handed to the other save, which passes it back as `to` or `from` in its blockers and in
     * afterTrade.
     */
    abstract val facts: Facts

    /**
     * Worked example: family "HGSS:x" gives "HGSS" before the ':', which falls to the else branch,
     * so generation is 4. Leaving maxItem at 0 turns off the item-range checks, because 0 is never
     * in 1 until anything.
     */
    data class Facts(
        val family: String,
        val national: Boolean = true,
        val linkRs: Boolean = true,
        val english: Boolean = false,
        /** The game's last valid item id, or 0 when it isn't known. */
        val maxItem: Int = 0,
    ) {
        /** The generation of the game family, read off the part before any ':' variant. */
        val generation: Int get() = when (family.substringBefore(':')) {
            "RS", "FRLG", "E" -> 3
            "BW", "B2W2" -> 5
            else -> 4
        }
    }

    /** The occupied PC slots and the mons in them. */
    abstract val pc: List<Pair<BoxSlot, SaveMon>>

    /** The genuine record of the mon at [at] — exactly what this save holds. */
    abstract fun record(at: BoxSlot): ByteArray

    /** Remove the mon at [at], for the copy's trip to the cloud. */
    abstract fun takeOut(at: BoxSlot)

    /** Whether this very mon is here — by personality + original trainer. */
    abstract fun holds(record: ByteArray): Boolean

    /** Receive the incoming mon and return where it went. */
    abstract fun receive(record: ByteArray, partner: ByteArray?): BoxSlot

    /** Bookkeeping once a trade with [partner] has gone through; nothing by default. */
    open fun afterTrade(partner: Facts) {}

    /** The species [record] would evolve into by the trade, or null. */
    abstract fun evolvesInto(record: ByteArray, partner: ByteArray?): Int?

    /** Why this game can't take (or send) the mon, or null. */
    abstract fun outgoingBlocker(mon: SaveMon, to: Facts): String?
    abstract fun incomingBlocker(record: ByteArray, from: Facts): String?

    abstract fun nameOf(mon: SaveMon): String
    /**
     * Subclasses uppercase the name and fall back to "#" plus the number, so species 7 with no
     * known name shows as "#7".
     */
    abstract fun speciesName(species: Int): String

    /** The save file as it stands in memory. */
    fun build(): ByteArray = editor.build()

    /** The first empty PC slot; refused when the PC is full. */
    protected fun firstFree(): BoxSlot {
        // Built from pc alone, so only PC slots count as taken.
        val taken = pc.map { it.first }.toSet()
        // The box count comes from the concrete editor type, with 14 for any other editor.
        val boxes = when (val editor = editor) {
            is Gen4SaveEditor -> editor.data.boxCount
            is Gen5SaveEditor -> editor.data.boxCount
            is Gen3SaveEditor -> editor.file.format.boxes
            else -> 14
        }
        // Indices run box by box, 30 slots each: index 65 is box 2, slot 5. With 14 boxes the last
        // index is 419. The lowest free index wins, and TradeRefused is thrown when every slot is
        // taken.
        return (0 until boxes * 30).map { BoxSlot(it / 30,
            it % 30) }.firstOrNull { it !in taken }
            ?: throw TradeRefused(tr("The PC is full"))
    }

    /** Why this save can't link with [to]: another generation, or a different family
     *  when either side names a variant. */
    protected fun linkBlocker(to: Facts): String? = when {
        // Example: "PT" (4) against "BW" (5) is refused here. "PT" against "HGSS" passes. "PT:x"
        // against "PT" is refused by the next branch. "PT:x" against "PT:x" passes.
        to.generation != facts.generation -> tr("{0} and {1} can't link", label, to.family)
        // Families without a variant link freely within the generation.
        (':' in to.family || ':' in facts.family) && to.family != facts.family ->
            tr("{0} and {1} can't link", label, to.family)
        else -> null
    }

    /**
     * Gen 3 save that hands most decisions to Gen3CloudTrade, passing it this save's side and a
     * side built for the partner.
     */
    class Gen3(
        override val editor: Gen3SaveEditor,
        override val label: String,
        english: Boolean,
    ) : CloudTradeSave() {
        /**
         * Computed once at construction. Facts is derived from it and leaves maxItem at 0, so
         * partners skip the item check against this save.
         */
        private val side: Gen3CloudTrade.Side = Gen3CloudTrade.sideOf(editor, label, english)
        override val facts = Facts(family = side.family, national = side.national,
            linkRs = side.linkRs, english = side.english)

        /** The partner described by [f] as a trade side; this save's rules carry over
         *  only to the same family. */
        private fun sideOf(f: Facts) = Gen3CloudTrade.Side(
            label = f.family,
            format = Gen3CloudTrade.formatOf(f.family.substringBefore(':')) ?: Gen3SaveFormat.EMERALD,
            national = f.national,
            linkRs = f.linkRs,
            english = f.english,
            rules = side.rules.takeIf { f.family == side.family },
        )

        /**
         * Walks editor.data.boxes in order and skips empty entries.
         */
        override val pc get() = mutableListOf<Pair<BoxSlot, Gen3BoxMon>>().also { all ->
            for ((box, b) in editor.data.boxes.withIndex())
                for ((slot, mon) in b.mons.withIndex()) if (!mon.isEmpty) all.add(BoxSlot(box, slot) to mon)
        }

        override fun record(at: BoxSlot) = Gen3CloudTrade.record(editor, at)
        override fun takeOut(at: BoxSlot) { Gen3CloudTrade.takeOut(editor, at) }
        /**
         * An empty record never counts as held. A match needs both personality and otId.
         */
        override fun holds(record: ByteArray): Boolean {
            val mon = read(record)
            return !mon.isEmpty && Gen3CloudTrade.holds(editor, mon.personality, mon.otId)
        }
        /**
         * The evolution is worked out against this save's own side only, and the partner record is
         * not consulted. The result is passed into receive, which places the mon.
         */
        override fun receive(record: ByteArray, partner: ByteArray?) =
            Gen3CloudTrade.receive(editor, record, Gen3CloudTrade.evolution(read(record), side))
        /**
         * Passes only the partner's family string on to the editor's bookkeeping.
         */
        override fun afterTrade(partner: Facts) { Gen3CloudTrade.afterTrade(editor, partner.family) }
        override fun evolvesInto(record: ByteArray, partner: ByteArray?) =
            Gen3CloudTrade.evolution(read(record), side)?.into
        /**
         * The link check comes first. This save is the sender and the partner side comes from
         * sideOf. incomingBlocker below swaps those two roles.
         */
        override fun outgoingBlocker(mon: SaveMon, to: Facts) = linkBlocker(to)
            ?: Gen3CloudTrade.blocker(mon as Gen3BoxMon, side, sideOf(to))
        override fun incomingBlocker(record: ByteArray, from: Facts) = linkBlocker(from)
            ?: Gen3CloudTrade.blocker(read(record), sideOf(from), side)
        /** The nickname, or "EGG", or the species name. */
        override fun nameOf(mon: SaveMon): String = (mon as Gen3BoxMon).let {
            // Eggs always show "EGG". Otherwise a non-blank nickname wins, and the species name is
            // the fallback.
            it.nickname?.takeIf { n -> n.isNotBlank() && !it.isEgg } ?: if (it.isEgg) "EGG" else speciesName(it.species)
        }
        /**
         * A name from this save's rules is tried first, then the shared speciesNames table.
         */
        override fun speciesName(species: Int) =
            (side.rules?.speciesName(species) ?: speciesNames[species])?.uppercase() ?: "#$species"

        /**
         * Decodes from offset 0 using the file's rules, the same way for every method here.
         */
        private fun read(record: ByteArray) = Gen3BoxMon.read(record, 0, editor.file.rules)
    }

    /**
     * Gen 4 save that works through the editor's MonRef calls and the Gen4Trade helpers.
     */
    class Gen4(
        override val editor: Gen4SaveEditor,
        override val label: String,
    ) : CloudTradeSave() {
        private val game get() = editor.game
        /**
         * Rebuilt on each access, and used as both sender and receiver in the Gen4Trade.blocker
         * calls below.
         */
        private val side get() = TradeSide(label, editor, "")

        /**
         * Example: a PLATINUM layout in family "retail" gives "PT", and any other family x gives
         * "PT:x". maxItem is the highest id from 1 to 2000 that game.hasItem accepts, or 0 if none
         * is.
         */
        override val facts = Facts(
            family = familyOf(game.layout) + (if (game.family == "retail") "" else ":${game.family}"),
            maxItem = (1..2000).lastOrNull { game.hasItem(it) } ?: 0,
        )

        /**
         * Scans each box's 30 slots through editor.data.mon.
         */
        override val pc get() = mutableListOf<Pair<BoxSlot, Gen4BoxMon>>().also { all ->
            for (box in 0 until editor.data.boxCount) for (slot in 0 until 30)
                editor.data.mon(BoxSlot(box, slot)).takeUnless { it.isEmpty }?.let { all.add(BoxSlot(box, slot) to it) }
        }

        /**
         * An empty slot gives TradeRefused rather than an empty record.
         */
        override fun record(at: BoxSlot) =
            editor.monAt(MonRef.Pc(at))?.encode() ?: throw TradeRefused(tr("There's no Pokémon there"))
        override fun takeOut(at: BoxSlot) { editor.takeOut(MonRef.Pc(at)) }
        override fun holds(record: ByteArray): Boolean {
            // Party and PC, by personality and original trainer.
            val mon = read(record)
            // PC first, then party. A match needs personality, otTid and otSid all equal.
            return !mon.isEmpty && (
                pc.any { it.second.personality == mon.personality && it.second.otTid == mon.otTid && it.second.otSid == mon.otSid } ||
                    editor.data.partyMons.any { it.mon.personality == mon.personality && it.mon.otTid == mon.otTid && it.mon.otSid == mon.otSid })
        }
        /**
         * The checks run before firstFree, so a refused mon takes no slot and nothing is written.
         * The partner record is not used here.
         */
        override fun receive(record: ByteArray, partner: ByteArray?): BoxSlot {
            val mon = read(record)
            if (mon.isEmpty || mon.isBadEgg) throw TradeRefused(tr("That Pokémon can't be read"))
            if (holds(record)) throw TradeRefused(tr("This save already has that Pokémon"))
            Gen4Trade.blocker(mon, side, side)?.let { throw TradeRefused(it) }
            if (game.isMail(mon.heldItem)) throw TradeRefused(tr("A Pokémon holding mail can't go in the PC"))
            val at = firstFree()
            // The arrive result, not the raw record, is what gets stored.
            editor.putIncoming(MonRef.Pc(at), Gen4Trade.arrive(mon, side, true))
            return at
        }
        /**
         * The first matching case wins, so a mail-holding Bad Egg reports the Bad Egg message.
         */
        override fun outgoingBlocker(mon: SaveMon, to: Facts): String? = linkBlocker(to)
            ?: (mon as Gen4BoxMon).let {
                when {
                    it.isBadEgg -> tr("A Bad Egg can't be traded")
                    it.species == PICHU && it.form == 1 -> tr("This Pichu can't be traded")
                    game.isMail(it.heldItem) -> tr("A Pokémon holding mail can't go in the PC")
                    // Example: with maxItem 500, heldItem 600 is refused because 500 is in 1 until
                    // 600. heldItem 500 passes, since the upper bound is exclusive.
                    it.heldItem != 0 && to.maxItem in 1 until it.heldItem -> tr("{0} doesn't have the item it holds", to.family)
                    // Applies only when the partner's family starts with "DP", with or without a
                    // variant.
                    to.family.substringBefore(':') == "DP" && it.form != 0 && it.species in setOf(ROTOM, SHAYMIN) ->
                        tr("{0} doesn't have this form", to.family)
                    else -> null
                }
            }
        /**
         * Order: link, then the shared Gen4Trade.blocker, then mail. These are the same checks
         * receive repeats.
         */
        override fun incomingBlocker(record: ByteArray, from: Facts) = linkBlocker(from)
            ?: (read(record).let { Gen4Trade.blocker(it, side, side) ?: when {
                game.isMail(it.heldItem) -> tr("A Pokémon holding mail can't go in the PC")
                else -> null
            } })
        /**
         * The nickname is used only when the nicknamed flag is set.
         */
        override fun nameOf(mon: SaveMon) =
            if (mon.isEgg) "EGG"
            else (mon as Gen4BoxMon).let { if (it.nicknamed) it.nickname else null } ?: speciesName(mon.species)
        override fun evolvesInto(record: ByteArray, partner: ByteArray?) =
            Gen4Trade.evolution(read(record), side)?.into
        override fun speciesName(species: Int) = game.speciesName(species)?.uppercase() ?: "#$species"

        private fun read(record: ByteArray) = Gen4BoxMon.read(record, 0, game)

        companion object {
            private const val PICHU = 172
            private const val ROTOM = 479
            private const val SHAYMIN = 492
            // Any layout other than DP or PLATINUM maps to "HGSS".
            fun familyOf(layout: Gen4Layout) = when (layout) {
                Gen4Layout.DP -> "DP"
                Gen4Layout.PLATINUM -> "PT"
                else -> "HGSS"
            }
        }
    }

    /**
     * Gen 5 save. It mirrors Gen4, but decodes the partner record for evolution and arrival.
     */
    class Gen5(
        override val editor: Gen5SaveEditor,
        override val label: String,
    ) : CloudTradeSave() {
        private val game get() = editor.game
        private val side get() = TradeSide(label, editor, "")

        /**
         * Family is "B2W2" for that layout and "BW" otherwise, plus ":family" unless the family is
         * "retail". maxItem is found the same way as in Gen4.
         */
        override val facts = Facts(
            family = (if (game.layout == Gen5Layout.B2W2) "B2W2" else "BW") + (if (game.family == "retail") "" else ":${game.family}"),
            maxItem = (1..2000).lastOrNull { game.hasItem(it) } ?: 0,
        )

        override val pc get() = mutableListOf<Pair<BoxSlot, Gen5BoxMon>>().also { all ->
            for (box in 0 until editor.data.boxCount) for (slot in 0 until 30)
                editor.data.mon(BoxSlot(box, slot)).takeUnless { it.isEmpty }?.let { all.add(BoxSlot(box, slot) to it) }
        }

        override fun record(at: BoxSlot) =
            editor.monAt(MonRef.Pc(at))?.encode() ?: throw TradeRefused(tr("There's no Pokémon there"))
        override fun takeOut(at: BoxSlot) { editor.takeOut(MonRef.Pc(at)) }
        override fun holds(record: ByteArray): Boolean {
            // Party and PC, by personality and original trainer.
            val mon = read(record)
            return !mon.isEmpty && (
                pc.any { it.second.personality == mon.personality && it.second.otTid == mon.otTid && it.second.otSid == mon.otSid } ||
                    editor.data.partyMons.any { it.mon.personality == mon.personality && it.mon.otTid == mon.otTid && it.mon.otSid == mon.otSid })
        }
        /**
         * The same check order as Gen4, so nothing is written until every check has passed.
         */
        override fun receive(record: ByteArray, partner: ByteArray?): BoxSlot {
            val mon = read(record)
            if (mon.isEmpty || mon.isBadEgg) throw TradeRefused(tr("That Pokémon can't be read"))
            if (holds(record)) throw TradeRefused(tr("This save already has that Pokémon"))
            Gen5Trade.blocker(mon, side, side)?.let { throw TradeRefused(it) }
            if (game.isMail(mon.heldItem)) throw TradeRefused(tr("A Pokémon holding mail can't go in the PC"))
            val at = firstFree()
            // A null partner passes null. Otherwise the partner is decoded with this game's rules.
            editor.putIncoming(MonRef.Pc(at), Gen5Trade.arrive(mon, side, true,
                partner?.let { read(it) }))
            return at
        }
        /**
         * There is no form check here, unlike Gen4. The item example from Gen4 applies unchanged.
         */
        override fun outgoingBlocker(mon: SaveMon, to: Facts) = linkBlocker(to)
            ?: when {
                mon.isBadEgg -> tr("A Bad Egg can't be traded")
                game.isMail(mon.heldItem) -> tr("A Pokémon holding mail can't go in the PC")
                mon.heldItem != 0 && to.maxItem in 1 until mon.heldItem -> tr("{0} doesn't have the item it holds", to.family)
                else -> null
            }
        override fun incomingBlocker(record: ByteArray, from: Facts) = linkBlocker(from)
            ?: (read(record).let { Gen5Trade.blocker(it, side, side) ?: when {
                game.isMail(it.heldItem) -> tr("A Pokémon holding mail can't go in the PC")
                else -> null
            } })
        override fun nameOf(mon: SaveMon) =
            if (mon.isEgg) "EGG"
            else (mon as Gen5BoxMon).let { if (it.nicknamed) it.nickname else null } ?: speciesName(mon.species)
        /**
         * Unlike Gen3 and Gen4, the decoded partner can affect the result.
         */
        override fun evolvesInto(record: ByteArray, partner: ByteArray?) =
            Gen5Trade.evolution(read(record), side, partner?.let { read(it) })?.into
        override fun speciesName(species: Int) = game.speciesName(species)?.uppercase() ?: "#$species"

        private fun read(record: ByteArray) = Gen5BoxMon.read(record, 0, game)
    }
}
