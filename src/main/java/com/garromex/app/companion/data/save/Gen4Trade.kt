package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr

/**
* The trade rules for Gen IV saves: what may not be traded, which games can link, which party
* Pokémon must stay, trade evolutions, and how a traded Pokémon arrives in the receiving save.
*/
object Gen4Trade : TradeRules {

  private const val PICHU = 172
  private const val ROTOM = 479
  private const val SHAYMIN = 492

  private fun TradeSide.ed() = editor as Gen4SaveEditor

  override fun blocker(mon: SaveMon, from: TradeSide, to: TradeSide): String?
    = when {
        mon.isEmpty -> null
        mon.isBadEgg -> tr("A Bad Egg can't be traded")
        mon.species == PICHU && (mon as Gen4BoxMon).form == 1 ->
          tr("This Pichu can't be traded")
        !to.ed().game.hasItem(mon.heldItem) ->
          tr("{0} doesn't have the item it holds", to.label)
        // A DP save refuses Rotom and Shaymin in any form other than 0.
        to.ed().game.layout == Gen4Layout.DP ->
          {
            val form = (mon as Gen4BoxMon).form
            if (form != 0 && mon.species in setOf(ROTOM, SHAYMIN))
              tr("{0} doesn't have this form", to.label) else null
          }
        else -> null
      }

  override fun linkBlocker(a: TradeSide, b: TradeSide): String?
    = if (a.ed().game.family != b.ed().game.family)
        tr("{0} and {1} can't link", a.label, b.label) else null

  override fun partyBlocker(side: TradeSide, at: MonRef): String?
  {
    // Taking a Pokémon from the PC can't empty the party.
    if (at !is MonRef.Party) return null
    // The party has to keep at least one Pokémon that isn't an egg.
    val usable = side.ed().data.partyMons.withIndex().count { (i, e) ->
      i != at.index && !e.mon.isEgg && !e.mon.isBadEgg
    }
    return if (usable == 0)
      tr("That's {0}'s last Pokémon that isn't an egg: it stays in the party", side.label)
    else null
  }

  override fun evolution(mon: SaveMon, to: TradeSide, partner: SaveMon?): TradeEvolution?
    = if (mon.isEmpty || mon.isBadEgg || mon.isEgg) null
      else to.ed().game.tradeEvolution(mon.species, mon.heldItem)

  // A Pokémon holding mail can't be put in the PC.
  private fun mailBlocker(mon: SaveMon, to: MonRef): String? = when (to)
  {
    is MonRef.Pc ->
    {
      val box = mon as Gen4BoxMon
      if (box.game.isMail(box.heldItem))
        tr("A Pokémon holding mail can't go in the PC") else null
    }
    else -> null
  }

  @Throws(TradeRefused::class)
  override fun send(src: TradeSide, at: MonRef, dest: TradeSide, to: MonRef, evolve: Boolean)
  {
    val mon = src.ed().monAt(at)
        ?: throw TradeRefused(tr("There's no Pokémon there"))
    // The destination slot has to be free.
    when (to)
    {
      is MonRef.Pc ->
        if (!dest.ed().data.mon(to.at).isEmpty)
          throw TradeRefused(tr("That slot isn't empty"))
      is MonRef.Party ->
      {
        val party = dest.ed().data.partyCount
        // Slots below partyCount are filled, so only the next free index or later is accepted.
        if (to.index < party)
          throw TradeRefused(tr("That slot isn't empty"))
        // A party holds at most six.
        if (party >= 6)
          throw TradeRefused(tr("{0}'s party is full", dest.label))
      }
    }
    blocker(mon, src, dest)?.let { throw TradeRefused(it) }
    partyBlocker(src, at)?.let { throw TradeRefused(it) }
    mailBlocker(mon, to)?.let { throw TradeRefused(it) }
    // The party record is read before any slot changes.
    val demitted = (at as? MonRef.Party)?.let { src.ed().partyRecord(it.index) }
    val arrived = arrive(mon, dest, evolve)
    dest.ed().putIncoming(to, arrived, demitted)
    src.ed().takeOut(at)
  }

  @Throws(TradeRefused::class)
  override fun swap(a: TradeSide, atA: MonRef, b: TradeSide, atB: MonRef,
                    evolveA: Boolean, evolveB: Boolean)
  {
    val monA = a.ed().monAt(atA)
    val monB = b.ed().monAt(atB)
    if (monA == null || monB == null)
      throw TradeRefused(tr("There's no Pokémon there"))
    blocker(monA, a, b)?.let { throw TradeRefused(it) }
    blocker(monB, b, a)?.let { throw TradeRefused(it) }
    partyBlocker(a, atA)?.let { throw TradeRefused(it) }
    partyBlocker(b, atB)?.let { throw TradeRefused(it) }
    // Each mail check uses the slot the Pokémon moves into, on the other side.
    mailBlocker(monA, atB)?.let { throw TradeRefused(it) }
    mailBlocker(monB, atA)?.let { throw TradeRefused(it) }
    val demittedA = (atA as? MonRef.Party)?.let { a.ed().partyRecord(it.index) }
    val demittedB = (atB as? MonRef.Party)?.let { b.ed().partyRecord(it.index) }
    // Both copies arrive before either slot changes hands.
    val arrivalA = arrive(monA, b, evolveA)
    val arrivalB = arrive(monB, a, evolveB)
    b.ed().putIncoming(atB, arrivalA, demittedA)
    a.ed().putIncoming(atA, arrivalB, demittedB)
  }

  /** Registers [mon] in the receiving save's Pokédex and returns the bytes it arrives as,
      evolved when [evolve] is set and a trade evolution applies. */
  internal fun arrive(mon: Gen4BoxMon, to: TradeSide, evolve: Boolean): ByteArray
  {
    val ed = to.ed()
    if (!mon.isEgg) ed.registerCaught(mon)
    // If evolve is false or no trade evolution applies, the Pokémon arrives unchanged and only its
    // own species is registered.
    val evo = evolution(mon, to)?.takeIf { evolve } ?: return mon.encode()
    val game = ed.game
    val ratio = game.genderRatio(evo.into)
    // Ratio 0 is always male, 254 always female and 255 genderless. Otherwise the low byte of the
    // personality decides: with ratio 31, a low byte of 32 gives male and 30 gives female.
    val gender = when (ratio)
      {
        0 -> Gen3Gender.MALE
        254 -> Gen3Gender.FEMALE
        255 -> Gen3Gender.GENDERLESS
        else -> if ((mon.personality and 0xFF) >= ratio) Gen3Gender.MALE else Gen3Gender.FEMALE
      }
    // A Pokémon without a nickname takes the name of the species it evolves into.
    val nickname = if (!mon.nicknamed) game.speciesName(evo.into)?.let {
      // If the name can't be encoded for this save, nickname stays null.
      runCatching { ed.nameCodesFor(it) }.getOrNull()
    } else null
    val bytes = mon.withChanges(
      gender = gender, species = evo.into, heldItem = if (evo.item != 0) 0 else null,
      ability = game.evolvedAbility(mon, evo.into), nickname = nickname)
    // The bytes are read back so the evolved species is registered too; the unevolved one was
    // registered above.
    ed.registerCaught(Gen4BoxMon.read(bytes, 0, game))
    return bytes
  }
}
