package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr

/**
 * The trade rules between Generation V saves: what blocks a trade, which trade
 * evolution applies, and how a Pokemon is moved or exchanged between two [TradeSide]s.
 */
internal object Gen5Trade : TradeRules {

    /**
     * Every side given to these rules must wrap a Gen5SaveEditor; any other editor makes this cast
     * throw ClassCastException.
     */
    private val TradeSide.ed5: Gen5SaveEditor get() = editor as Gen5SaveEditor

    /** Nothing blocks an empty slot; a Bad Egg can't be traded, nor a Pokemon holding
     *  an item that the destination game doesn't have. */
    override fun blocker(mon: SaveMon, from: TradeSide, to: TradeSide): String? {
        if (mon.isEmpty) return null
        if (mon.isBadEgg) return tr("A Bad Egg can't be traded")
        val game = to.ed5.game
        // The item is checked against the destination game, where it will be held after the trade.
        if (!game.hasItem(mon.heldItem)) return tr("{0} doesn't have the item it holds", to.label)
        return null
    }

    /** Both games must belong to the same family to link. */
    override fun linkBlocker(a: TradeSide, b: TradeSide): String? =
        if (a.ed5.game.family != b.ed5.game.family)
            tr("{0} and {1} can't link", a.label, b.label) else null

    /** A Pokemon may leave the party only if the side keeps another one that isn't an
     *  egg. */
    override fun partyBlocker(side: TradeSide, at: MonRef): String? {
        if (at !is MonRef.Party) return null
        // Counts party members, other than the one leaving, that are neither eggs nor Bad Eggs. In
        // a party of an egg and one Pokemon, that Pokemon can't leave.
        val other = side.ed5.data.partyMons.withIndex()
            .count { (i, m) -> i != at.index && !m.mon.isEgg && !m.mon.isBadEgg }
        return if (other == 0) tr("That's {0}'s last Pokémon that isn't an egg: it stays in the party", side.label) else null
    }

    /** The trade evolution [mon] would undergo on arriving at [to], if any. [partner],
     *  the Pokemon it is traded for, only counts when it isn't empty or an egg. */
    override fun evolution(mon: SaveMon, to: TradeSide, partner: SaveMon?): TradeEvolution? {
        if (mon.isEmpty || mon.isBadEgg || mon.isEgg) return null
        // An empty, egg or Bad Egg partner counts as no partner, so evolutions that depend on the
        // partner don't apply.
        val tradedFor = partner?.takeIf { !it.isEmpty && !it.isEgg && !it.isBadEgg }?.species
        return to.ed5.game.tradeEvolution(mon.species, mon.heldItem, tradedFor)
    }

    /** A Pokemon holding mail can't be put in the PC. */
    private fun mailBlocker(mon: SaveMon, to: MonRef): String? =
        if (to is MonRef.Pc && mon.game.isMail(mon.heldItem))
            tr("A Pokémon holding mail can't go in the PC") else null

    /** One way: [src]'s Pokemon at [at] into the empty slot [to] of [dest], optionally
     *  evolving on arrival, then taken out of [src]. */
    @Throws(TradeRefused::class)
    override fun send(src: TradeSide, at: MonRef, dest: TradeSide, to: MonRef, evolve: Boolean) {
        val mon = src.ed5.monAt(at) ?: throw TradeRefused(tr("There's no Pokémon there"))
        // All checks run before anything is written, so a refused trade leaves both saves
        // unchanged.
        when (to) {
            is MonRef.Pc -> if (!dest.ed5.data.mon(to.at).isEmpty) throw TradeRefused(tr("That slot isn't empty"))
            is MonRef.Party -> {
                val n = dest.ed5.data.partyCount
                // Every index below the count is occupied, so only the first free slot or one
                // after it is accepted.
                if (to.index < n) throw TradeRefused(tr("That slot isn't empty"))
                if (n >= 6) throw TradeRefused(tr("{0}'s party is full", dest.label))
            }
        }
        blocker(mon, src, dest)?.let { throw TradeRefused(it) }
        partyBlocker(src, at)?.let { throw TradeRefused(it) }
        mailBlocker(mon, to)?.let { throw TradeRefused(it) }
        // A party Pokemon's party record goes along with it.
        val record = (at as? MonRef.Party)?.let { src.ed5.partyRecord(it.index) }
        val outgoing = arrive(mon, dest, evolve, null)
        dest.ed5.putIncoming(to, outgoing, record)
        // Removal comes last, after the Pokemon has been written to dest.
        src.ed5.takeOut(at)
    }

    /** Exchanges [a]'s Pokemon at [atA] with [b]'s Pokemon at [atB], each landing in the
     *  slot the other leaves and optionally evolving on arrival. */
    @Throws(TradeRefused::class)
    override fun swap(a: TradeSide, atA: MonRef, b: TradeSide, atB: MonRef,
                      evolveA: Boolean, evolveB: Boolean) {
        val fromA = a.ed5.monAt(atA)
        val fromB = b.ed5.monAt(atB)
        if (fromA == null || fromB == null) throw TradeRefused(tr("There's no Pokémon there"))
        blocker(fromA, a, b)?.let { throw TradeRefused(it) }
        blocker(fromB, b, a)?.let { throw TradeRefused(it) }
        partyBlocker(a, atA)?.let { throw TradeRefused(it) }
        partyBlocker(b, atB)?.let { throw TradeRefused(it) }
        // Mail is checked against the slot each Pokemon lands in: A's Pokemon goes to atB.
        mailBlocker(fromA, atB)?.let { throw TradeRefused(it) }
        mailBlocker(fromB, atA)?.let { throw TradeRefused(it) }
        // Party records are read before anything moves and travel with their Pokemon.
        val recordA = (atA as? MonRef.Party)?.let { a.ed5.partyRecord(it.index) }
        val recordB = (atB as? MonRef.Party)?.let { b.ed5.partyRecord(it.index) }
        // Each side's Pokemon is the other's trade partner.
        val newForB = arrive(fromA, b, evolveA, fromB)
        val newForA = arrive(fromB, a, evolveB, fromA)
        b.ed5.putIncoming(atB, newForB, recordA)
        a.ed5.putIncoming(atA, newForA, recordB)
    }

    /** Encodes [mon] as it arrives at [to]: registered as caught there unless it is an
     *  egg, and, when [evolve] is set and a trade evolution applies, evolved with the new
     *  species' ability, gender and, unless nicknamed, name. */
    internal fun arrive(mon: Gen5BoxMon, to: TradeSide, evolve: Boolean, partner: SaveMon?): ByteArray {
        val ed5 = to.ed5
        // The species before evolution is registered even when an evolution follows.
        if (!mon.isEgg) ed5.registerCaught(mon)
        val evolution = evolution(mon, to, partner)?.takeIf { evolve } ?: return mon.encode()
        val rules = ed5.game
        val byForm = rules.abilities(evolution.into)
        // A hidden ability of 0 falls back to the first ability. With two abilities, bit 16 of the
        // personality picks one: personality 0x00010000 gives byForm[1].
        val ability = if (mon.hiddenAbility) rules.hiddenAbility(evolution.into).takeIf { it != 0 } ?: byForm[0]
                      else if (byForm.size == 2) byForm[(mon.personality shr 16 and 1L).toInt()] else byForm[0]
        val ratio = rules.genderRatio(evolution.into)
        // Ratios 0, 254 and 255 fix the gender. Otherwise, with ratio 127, a personality low byte
        // of 64 gives female and 144 gives male.
        val gender = when {
            ratio == 0 -> Gen3Gender.MALE
            ratio == 254 -> Gen3Gender.FEMALE
            ratio == 255 -> Gen3Gender.GENDERLESS
            (mon.personality and 0xFFL) < ratio -> Gen3Gender.FEMALE
            else -> Gen3Gender.MALE
        }
        // An evolution that uses an item consumes it, so the held item is set to 0.
        val toItem = 0.takeIf { evolution.item != 0 }
        val renamed = if (mon.nicknamed) null else rules.speciesName(evolution.into)?.let { ed5.nameCodesFor(it) }
        val left = mon.withChanges(
            ability = ability,
            gender = gender,
            species = evolution.into, nickname = renamed, heldItem = toItem)
        // The encoded result is read back so the evolved species is registered as caught too.
        val arrived = Gen5BoxMon.read(left, 0, rules)
        ed5.registerCaught(arrived)
        return left
    }
}
