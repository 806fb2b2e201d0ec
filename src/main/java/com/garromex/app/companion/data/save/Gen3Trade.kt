package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.speciesNames
import com.garromex.app.companion.i18n.tr

/**
 * The trading rules of the three generation-3 games: what can change
 * hands between two saves, and the trades themselves.
 */
object Gen3Trade : TradeRules {

    /**
     * What stops [mon] from going from [from] to [to], as a message the
     * player can act on, or null when nothing does (or the slot is empty).
     */
    override fun blocker(mon: SaveMon, from: TradeSide, to: TradeSide): String? {
        if (mon.isEmpty) return null
        mon as Gen3BoxMon
        if (mon.isBadEgg) return tr("A Bad Egg can't be traded")
        // A link problem is reported before any problem with the Pokémon itself.
        linkBlocker(from, to)?.let { return it }
        // Rules of a non-retail family replace the built-in dex and item checks.
        val rules = from.ed3.file.rules.takeIf { it.family != "retail" }
        // Names from non-retail rules are preferred and uppercased to match the built-in labels.
        fun name0() = rules?.speciesName(mon.species)?.uppercase()
            ?: speciesLabel(mon.species)
        for (side in listOf(from, to)) {
            if (side.format == Gen3SaveFormat.RUBY_SAPPHIRE && rules == null) continue
            if (side.ed3.nationalDex) continue
            if (mon.isEgg) {
                return tr("{0} has no National Dex yet, so no eggs", side.label)
            }
            val inDex = rules?.inRegionalDex(mon.species)
                ?: inRegionalDex(mon.species, side.format)
            if (!inDex) {
                return tr("{0} has no National Dex yet, so no {1}", side.label, name0())
            }
        }
        // Mew (151) and Deoxys (410) only trade when they come from an event.
        if (rules == null &&
            (mon.species == 151 || mon.species == 410) && !mon.fatefulEncounter
        ) {
            return tr("This {0} isn't from an event, so the games won't trade it", speciesLabel(mon.species))
        }
        // 175 is the Enigma Berry.
        val mail = rules?.isMail(mon.heldItem)
            ?: (mon.heldItem in MAIL_ITEMS || mon.heldItem == 175)
        if (mail) {
            return tr("Mail and Enigma Berries stay with their save: take it off in the game first")
        }
        return null
    }

    /**
     * What stops the two save files from linking: the games only talk
     * within their own family, and FireRed/LeafGreen needs its link flag
     * before it reaches the Hoenn games.
     */
    override fun linkBlocker(a: TradeSide, b: TradeSide): String? {
        if (a.ed3.file.rules.family != b.ed3.file.rules.family) {
            return tr("{0} and {1} can't link", a.label, b.label)
        }
        // Only a FireRed/LeafGreen side linking with a Hoenn game is checked.
        val rsSide = listOf(a, b).filter { it.format == Gen3SaveFormat.FIRERED_LEAFGREEN }
            .singleOrNull() ?: return null
        if (!rsSide.ed3.flag(rsSide.format.linkRsFlag)) {
            return tr("{0} links with Ruby, Sapphire and Emerald only after the Sevii Islands", rsSide.label)
        }
        return null
    }

    /** Whether [species] is in the regional dex of [format]: Kanto's 151 or Hoenn's 202. */
    fun inRegionalDex(species: Int, format: Gen3SaveFormat): Boolean =
        if (format.kanto) species in 1..151 else speciesHoennDex.getOrElse(species) { 0 } in 1..202

    /**
     * The trade evolution [mon] goes through on arriving at [to], if any;
     * the game's own rules' table takes precedence over the built-in one.
     */
    override fun evolution(mon: SaveMon, to: TradeSide, partner: SaveMon?): TradeEvolution? {
        if (mon.isEmpty || mon.isBadEgg || mon.isEgg) return null
        // No trade evolution happens when the destination isn't English.
        if (!to.english) return null
        if (mon.heldItem == 0xC3) return null // Everstone holds it
        val rules = mon.game as? Gen3Rules
        val trade = rules?.tradeEvolutions ?: tradeEvolutions
        // Order matters here: an entry with item 0 matches any held item, so it shadows a later
        // entry for the same species that needs a specific item.
        return trade.firstOrNull {
            it.species == mon.species && (it.item == 0 || it.item == mon.heldItem)
        }
    }

    /** A side may never be left without a party Pokémon that isn't an egg. */
    override fun partyBlocker(side: TradeSide, at: MonRef): String? {
        if (at !is MonRef.Party) return null
        // The slot being moved out is left out of the count. An egg plus one other Pokémon, with
        // that one moving, gives 0 and blocks the trade. A Pokémon arriving in a swap is not
        // counted.
        val others = side.ed3.data.party.withIndex().count { (index, partyMon) ->
            index != at.index && !partyMon.mon.isEgg && !partyMon.mon.isBadEgg
        }
        if (others == 0) {
            return tr("That's {0}'s last Pokémon that isn't an egg: it stays in the party", side.label)
        }
        return null
    }

    fun send(src: TradeSide, at: BoxSlot, dest: TradeSide, to: BoxSlot,
             evolve: Boolean = true) = send(src, MonRef.Pc(at), dest, MonRef.Pc(to), evolve)

    /** Moves one Pokémon from [src] to an empty slot of [dest]. */
    override fun send(
        src: TradeSide, at: MonRef, dest: TradeSide, to: MonRef, evolve: Boolean,
    ) {
        val mon = src.ed3.monAt(at) ?: throw TradeRefused(tr("There's no Pokémon there"))
        val free = when (to) {
            is MonRef.Pc -> dest.ed3.data.mon(to.at).isEmpty
            is MonRef.Party -> {
                val count = dest.ed3.data.partyCount
                // Any index at or past partyCount passes this check; only a filled slot or a party
                // of six is refused.
                if (to.index < count) {
                    throw TradeRefused(tr("That slot isn't empty"))
                }
                if (count >= 6) {
                    throw TradeRefused(tr("{0}'s party is full", dest.label))
                }
                true
            }
        }
        if (!free) throw TradeRefused(tr("That slot isn't empty"))
        // Every refusal is thrown before either save is written, so a refused trade changes
        // nothing.
        blocker(mon, src, dest)?.let { throw TradeRefused(it) }
        partyBlocker(src, at)?.let { throw TradeRefused(it) }
        val record = if (at is MonRef.Party) src.ed3.partyRecord(at.index) else null
        val arriving = arrive(mon, dest, evolve)
        // takeOut runs only after putIncoming, so if arrive or putIncoming throws, the Pokémon is
        // still in its source slot.
        dest.ed3.putIncoming(to, arriving, record)
        src.ed3.takeOut(at)
        afterTrade(src, dest)
    }

    fun swap(a: TradeSide, atA: BoxSlot, b: TradeSide, atB: BoxSlot,
             evolveA: Boolean = true, evolveB: Boolean = true) =
        swap(a, MonRef.Pc(atA), b, MonRef.Pc(atB), evolveA, evolveB)

    override fun swap(
        a: TradeSide, atA: MonRef, b: TradeSide, atB: MonRef,
        evolveA: Boolean, evolveB: Boolean,
    ) {
        val ma = a.ed3.monAt(atA)
        val mb = b.ed3.monAt(atB)
        if (ma == null || mb == null) throw TradeRefused(tr("There's no Pokémon there"))
        blocker(ma, a, b)?.let { throw TradeRefused(it) }
        blocker(mb, b, a)?.let { throw TradeRefused(it) }
        partyBlocker(a, atA)?.let { throw TradeRefused(it) }
        partyBlocker(b, atB)?.let { throw TradeRefused(it) }
        // Both party records are read before either putIncoming writes, because putIncoming
        // overwrites the slot a record came from.
        val recA = if (atA is MonRef.Party) a.ed3.partyRecord(atA.index) else null
        val recB = if (atB is MonRef.Party) b.ed3.partyRecord(atB.index) else null
        // Both arriving records are built before either is put in place.
        val arrivingA = arrive(ma, b, evolveA)
        val arrivingB = arrive(mb, a, evolveB)
        b.ed3.putIncoming(atB, arrivingA, recA)
        a.ed3.putIncoming(atA, arrivingB, recB)
        afterTrade(a, b)
    }

    private fun arrive(mon: Gen3BoxMon, to: TradeSide, evolve: Boolean): ByteArray {
        // Eggs aren't recorded in the dex. An evolving Pokémon records both its species and the
        // evolved one.
        if (!mon.isEgg) to.ed3.markCaught(mon.species, mon.personality)
        // With evolve false, the record is encoded unchanged even when an evolution applies.
        val evo = evolution(mon, to, null)
            ?.takeIf { evolve }
            ?: return mon.encode()
        // A nickname equal to the species' default English name becomes
        // the evolved species' name.
        val isDefault = englishName(mon.species)
            ?.let { nicknameText(mon.nicknameBytes) == nicknameText(it) } ?: false
        // An evolution that needs a held item uses it up.
        val item = if (evo.item != 0) 0 else null
        val evolved = mon.withChanges(
            evo.into, item,
            if (isDefault) englishName(evo.into) else null,
        )
        to.ed3.markCaught(evo.into, mon.personality)
        return evolved
    }

    /**
     * A Ruby/Sapphire save without the National Dex gets it after trading
     * with a game that isn't Ruby/Sapphire.
     */
    private fun afterTrade(a: TradeSide, b: TradeSide) {
        for ((pokedexSide, partner) in listOf(a to b, b to a)) {
            if (pokedexSide.format != Gen3SaveFormat.RUBY_SAPPHIRE ||
                partner.format == Gen3SaveFormat.RUBY_SAPPHIRE ||
                pokedexSide.ed3.nationalDex) continue
            // This can apply to either side, and to both sides only if neither is Ruby/Sapphire,
            // in which case neither qualifies.
            pokedexSide.ed3.enableNationalDex()
        }
    }

    // Characters of species names in the games' own text encoding.
    private val WESTERN: Map<Char, Int> = buildMap {
        put(' ', 0x00); put('É', 0x1B); put('.', 0xAD); put('-', 0xAE)
        put('♂', 0xB5); put('♀', 0xB6); put('\'', 0xB4)
        for (i in 0..9) put('0' + i, 0xA1 + i)
        for (i in 0..25) put('A' + i, 0xBB + i)
    }

    /**
     * The species' English name in the games' 10-byte text encoding,
     * 0xFF-terminated when shorter, or null if it doesn't fit or has a
     * character outside [WESTERN].
     */
    internal fun englishName(species: Int): ByteArray? {
        // Names are uppercased because WESTERN maps only capital letters.
        val name = speciesNames[species]?.uppercase() ?: return null
        val out = ByteArray(10)
        if (name.length > 10) return null
        for ((i, c) in name.withIndex()) {
            out[i] = (WESTERN[c] ?: return null).toByte()
        }
        // A 10-letter name fills the field and has no terminator. "PIKACHU" takes bytes 0–6, puts
        // 0xFF at 7 and leaves 8–9 zero.
        if (name.length < 10) out[name.length] = 0xFF.toByte()
        return out
    }

    private fun speciesLabel(species: Int): String =
        speciesNames[species]?.uppercase() ?: "#$species"

    /**
     * Only the bytes before the first 0xFF are compared, so whatever follows the terminator
     * doesn't matter.
     */
    private fun nicknameText(field: ByteArray): List<Byte> = field.takeWhile { it != 0xFF.toByte() }
}
