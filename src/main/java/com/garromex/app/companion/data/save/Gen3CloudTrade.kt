package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.speciesNames
import com.garromex.app.companion.i18n.tr
import java.util.Locale

/**
 * Trades one Pokemon between two gen-3 saves held by different players:
 * checks whether the two games can link, whether the Pokemon may cross,
 * and applies trade evolutions on the receiving side.
 */
object Gen3CloudTrade {
    /** The link family of a save format: "RS", "E" or "FRLG". */
    fun familyOf(format: Gen3SaveFormat): String = when {
        format == Gen3SaveFormat.RUBY_SAPPHIRE -> "RS"
        // Any layout with its party at offset 56 joins the FRLG family, even when it is not the
        // FireRed/LeafGreen format itself.
        format == Gen3SaveFormat.FIRERED_LEAFGREEN || format.partyOff == 56 -> "FRLG"
        else -> "E"
    }

    /** The save's rules when it is a hack, or null for a retail game. */
    fun hackRules(editor: Gen3SaveEditor): Gen3Rules? = editor.file.rules.takeUnless { it.family == "retail" }

    /**
     * Only plain retail families map back; a hack family such as "E:" plus a name gives null.
     */
    fun formatOf(family: String): Gen3SaveFormat? = when (family) {
        "E" -> Gen3SaveFormat.EMERALD
        "RS" -> Gen3SaveFormat.RUBY_SAPPHIRE
        "FRLG" -> Gen3SaveFormat.FIRERED_LEAFGREEN
        else -> null
    }

    /** True when the game title is one of the English retail gen-3 games. */
    fun englishRetail(title: String?): Boolean =
        title?.matches(Regex("^Pok\u00e9mon (FireRed|LeafGreen|Emerald|Ruby|Sapphire)$")) ?: false

    /**
     * Opens the bytes with every retail layout that parses and keeps the one
     * whose party reads most plausibly; ties go to the smaller SaveBlock2.
     */
    fun open(bytes: ByteArray): Gen3SaveEditor? = listOf(
        Gen3SaveFormat.EMERALD, Gen3SaveFormat.FIRERED_LEAFGREEN, Gen3SaveFormat.RUBY_SAPPHIRE,
    )
        .mapNotNull { f -> (Gen3SaveFile.parse(bytes, f) as? Gen3SaveFile.Parsed.Ok)?.let { Gen3SaveEditor(it.save) } }
        .sortedWith(
            compareByDescending<Gen3SaveEditor> { layoutScore(it) }
                .thenBy { it.file.format.saveBlock2Size },
        )
        .firstOrNull()

    /** 0 when the party can't be read, otherwise 1 plus the number of real party members. */
    internal fun layoutScore(ed: Gen3SaveEditor): Int {
        // A wrong layout may throw while reading, so each read is guarded and a failure scores 0,
        // below any readable party.
        val d = runCatching { ed.data }.getOrNull() ?: return 0
        val count = runCatching { d.partyCount }.getOrDefault(-1)
        // A count outside 0..6 means the layout misreads the party. A valid party with two real
        // members scores 3, beating an empty one's 1.
        if (count !in 0..6) return 0
        return 1 + runCatching { d.party.count { !it.mon.isEmpty && !it.mon.isBadEgg } }.getOrDefault(0)
    }

    fun sideOf(editor: Gen3SaveEditor, label: String, english: Boolean) = Side(
        label, editor.file.format, editor.nationalDex,
        // A format without a link flag can always link with Ruby and Sapphire.
        linkRs = editor.file.format.linkRsFlag < 0 || editor.flag(editor.file.format.linkRsFlag),
        english, hackRules(editor),
    )

    /** Opens a hack save with its own rules; null when it doesn't parse or its data reports a mismatch. */
    fun openHack(bytes: ByteArray, format: Gen3SaveFormat, rules: Gen3Rules): Gen3SaveEditor? {
        val parsed = Gen3SaveFile.parse(bytes, format, rules) as? Gen3SaveFile.Parsed.Ok ?: return null
        val ed = Gen3SaveEditor(parsed.save)
        return ed.takeIf { runCatching { Gen3SaveData(it.file).mismatch() == null }.getOrDefault(false) }
    }

    fun linkBlocker(a: Side, b: Side): String? = when {
        // Hack families carry a colon, so a hack links only with a save whose family string
        // matches exactly, hack name included.
        a.family.contains(':') || b.family.contains(':') ->
            if (a.family != b.family) tr("{0} and {1} can't link", a.label, b.label) else null
        else -> {
            val leaf = listOf(a, b).filter { it.format == Gen3SaveFormat.FIRERED_LEAFGREEN }
            // Only a single FireRed/LeafGreen side is checked, so two FireRed/LeafGreen saves
            // always link.
            if (leaf.size == 1 && !leaf.single().linkRs)
                tr("{0} links with Ruby, Sapphire and Emerald only after the Sevii Islands", leaf.single().label)
            else null
        }
    }

    fun blocker(mon: Gen3BoxMon, from: Side, to: Side): String? {
        // Checks run in order and the first reason found is returned; null means the trade may go
        // ahead.
        if (mon.isEmpty) return tr("There's no Pokémon there")
        if (mon.isBadEgg) return tr("A Bad Egg can't be traded")
        linkBlocker(from, to)?.let { return it }
        // When either side is a hack, its rules decide the dex and the names.
        val rules = from.rules ?: to.rules
        val name = (rules?.speciesName(mon.species) ?: speciesNames[mon.species])?.uppercase(Locale.ROOT)
            ?: "#${mon.species}"
        for (side in listOf(from, to)) {
            // Retail Ruby and Sapphire are not checked here.
            if (side.format != Gen3SaveFormat.RUBY_SAPPHIRE || rules != null) {
                // A side with the National Dex accepts any species and eggs.
                if (side.national) continue
                if (mon.isEgg) return tr("{0} has no National Dex yet, so no eggs", side.label)
                if (if (rules != null) !rules.inRegionalDex(mon.species)
                    else !Gen3Trade.inRegionalDex(mon.species, side.format)
                ) return tr("{0} has no National Dex yet, so no {1}", side.label, name)
            }
        }
        // Mew and Deoxys only trade on retail when they came from an event.
        if (rules == null && (mon.species == 151 || mon.species == 410) && !mon.fatefulEncounter)
            return tr("This {0} isn't from an event, so the games won't trade it", name)
        // Mail, and on retail also the Enigma Berry (175), can't leave the save.
        val mail = if (rules != null) rules.isMail(mon.heldItem)
            else (mon.heldItem in MAIL_ITEMS || mon.heldItem == 175)
        if (mail) return tr("Mail and Enigma Berries stay with their save: take it off in the game first")
        return null
    }

    /**
     * The trade evolution the Pokemon goes through on arriving at [to], or null.
     * A hack uses its own table when it has one; retail evolves only on English games.
     */
    fun evolution(mon: Gen3BoxMon, to: Side): TradeEvolution? {
        if (mon.isEmpty || mon.isBadEgg || mon.isEgg) return null
        val rules = to.rules
        if (rules != null) {
            // The hack's Everstone is found by its item name, ignoring case, not by id.
            if (rules.itemName(mon.heldItem).equals("Everstone", true)) return null
            // A hack without its own table uses the retail one. The first matching entry wins, so
            // table order matters.
            return (rules.tradeEvolutions ?: tradeEvolutions).firstOrNull {
                // Item 0 means the evolution needs no held item; otherwise the held item must
                // match.
                it.species == mon.species && (it.item == 0 || it.item == mon.heldItem)
            }
        }
        if (!to.english || mon.heldItem == 195) return null   // everstone
        return tradeEvolutions.firstOrNull {
            it.species == mon.species && (it.item == 0 || it.item == mon.heldItem)
        }
    }

    /** True when the party or a box already holds a Pokemon with this personality and OT id. */
    fun holds(editor: Gen3SaveEditor, personality: Long, otId: Long): Boolean {
        val d = editor.data
        return d.party.any { it.mon.personality == personality && it.mon.otId == otId && !it.mon.isEmpty } ||
            d.boxes.any { b -> b.mons.any { !it.isEmpty && it.personality == personality && it.otId == otId } }
    }

    @Throws(TradeRefused::class)
    fun record(editor: Gen3SaveEditor, at: BoxSlot): ByteArray {
        val rec = editor.data.mon(at)
        if (rec.isEmpty) throw TradeRefused(tr("There's no Pokémon there"))
        return editor.record(at)
    }

    @Throws(TradeRefused::class)
    fun takeOut(editor: Gen3SaveEditor, at: BoxSlot) {
        if (editor.data.mon(at).isEmpty) throw TradeRefused(tr("There's no Pokémon there"))
        editor.takeOut(MonRef.Pc(at))
    }

    /**
     * Puts a received box record into the first empty PC slot, marking it caught
     * and applying [evolution] when given. Returns the slot it went into.
     */
    @Throws(TradeRefused::class)
    fun receive(editor: Gen3SaveEditor, record: ByteArray, evolution: TradeEvolution?): BoxSlot {
        if (record.size != 80) throw TradeRefused(tr("That Pokémon can't be read"))
        val orig = Gen3BoxMon.read(record, 0, editor.file.rules)
        if (orig.isEmpty || orig.isBadEgg) throw TradeRefused(tr("That Pokémon can't be read"))
        // All refusals come before the first write, so a refused receive leaves the save
        // unchanged.
        if (holds(editor, orig.personality, orig.otId)) throw TradeRefused(tr("This save already has that Pokémon"))
        // 30 slots per box
        val dest = (0 until editor.file.format.boxes * 30)
            .map { BoxSlot(it / 30, it % 30) }
            .firstOrNull { editor.data.mon(it).isEmpty }
            ?: throw TradeRefused(tr("The PC is full"))

        // Eggs are not marked caught; an evolving Pokemon marks both its old and new species.
        if (!orig.isEgg) editor.markCaught(orig.species, orig.personality)
        val planted = if (evolution != null && !orig.isEgg) {
            val rules = hackRules(editor)
            // A Pokemon still named after its species takes the evolved species' name.
            val renamed = if (rules == null) {
                Gen3Trade.englishName(orig.species)?.let { baseName ->
                    val theName = orig.nicknameBytes.takeWhile { it != 0xFF.toByte() }.toList()
                    val theBox = baseName.takeWhile { it != 0xFF.toByte() }.toList()
                    if (theName == theBox) Gen3Trade.englishName(evolution.into) else null
                }
            } else hackRename(orig, evolution.into, rules)
            editor.markCaught(evolution.into, orig.personality)
            // An item that triggered the evolution is used up.
            orig.withChanges(evolution.into, if (evolution.item != 0) 0 else null, renamed)
        } else record
        editor.putIncoming(MonRef.Pc(dest), planted)
        return dest
    }

    /** The evolved species' name in the hack's encoding, when the nickname is just the old species name. */
    private fun hackRename(mon: Gen3BoxMon, into: Int, rules: Gen3Rules): ByteArray? {
        val oldName = rules.speciesName(mon.species) ?: return null
        var newName: String = rules.speciesName(into) ?: return null
        val nickname = mon.nickname ?: return null
        // A nickname that differs from the old species name, ignoring case, keeps its nickname.
        if (!nickname.equals(oldName, true)) return null
        // Keep an all-caps nickname all caps.
        if (nickname == nickname.uppercase(Locale.ROOT) && nickname != nickname.lowercase(Locale.ROOT)) {
            newName = newName.uppercase(Locale.ROOT)
        }
        // Names over 10 characters or with characters the encoding lacks are not renamed.
        if (newName.length > 10 || !Gen3Names.encodable(newName)) return null
        return Gen3Names.encode(newName, 10)
    }

    /** Ruby and Sapphire get the National Dex after trading with another family. */
    fun afterTrade(editor: Gen3SaveEditor, partnerFamily: String) {
        // A trade within Ruby and Sapphire, or a save that already has the National Dex, changes
        // nothing.
        if (editor.file.format == Gen3SaveFormat.RUBY_SAPPHIRE &&
            partnerFamily != "RS" && !editor.nationalDex
        ) editor.enableNationalDex()
    }

    /** One side of a trade: its game and what its save allows. */
    data class Side(
        val label: String,
        val format: Gen3SaveFormat,
        val national: Boolean,
        /** Whether the game can link with Ruby, Sapphire and Emerald. */
        val linkRs: Boolean,
        val english: Boolean,
        /** The hack's rules, or null for a retail game. */
        val rules: Gen3Rules? = null,
    ) {
        /** The link family, with the hack's family appended after a colon. */
        val family: String get() = familyOf(format) + (rules?.let { ":" + it.family } ?: "")
    }
}
