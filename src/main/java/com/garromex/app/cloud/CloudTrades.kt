package com.garromex.app.cloud

import com.garromex.app.GameTitles
import com.garromex.app.SaveFileEdits
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.speciesTypeData
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.CloudTradeSave
import com.garromex.app.companion.data.save.Gen3BoxMon
import com.garromex.app.companion.data.save.Gen3CloudTrade
import com.garromex.app.companion.data.save.Gen3SaveFormat
import com.garromex.app.companion.data.save.Gen3Species
import com.garromex.app.companion.data.save.Gen4SaveEditor
import com.garromex.app.companion.data.save.Gen4SaveFile
import com.garromex.app.companion.data.save.Gen5SaveEditor
import com.garromex.app.companion.data.save.Gen5SaveFile
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.data.save.TradeRefused
import com.garromex.app.companion.i18n.tr
import okio.Path.Companion.toOkioPath
import org.json.JSONException
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

/**
 * Trades through the cloud: downloads a game's save, edits it on this device, uploads the
 * changed save, and steps the trade row's state forward.
 *
 * The pieces can be used alone:
 *   - [head]/[open] fetch a game's save and parse it with the right editor
 *   - [save] uploads whatever an editor produced
 *   - [gameOf]/[monOf] describe a game and a Pokémon for the other trainer
 *   - [sendOffer]/[takeBack]/[accept]/[takeIn]/[settleAnswer]/[decline] move the row's state
 */
class CloudTrades(
    private val api: CloudApi,
    /** The game's cartridge file on this device, or null when it isn't here. */
    private val cartOf: (gameKey: String) -> File? = { null },
) {
    /** A game's head entry; refused when the game is no longer in the cloud. */
    fun head(gameKey: String): CloudHead = api.head(gameKey)
        ?: throw TradeRefused(tr("That game isn't in your cloud any more"))

    /**
     * Download the head's current version and parse it with the right editor for its platform.
     * A save this device can't read is refused as "can't be read here, so it can't trade".
     */
    fun open(head: CloudHead): Opened {
        val bytes = api.download(head.gameKey, head.versionId)
        val name = head.title.uppercase()
        // A lambda, so each throw creates a fresh exception.
        val cantRead = { TradeRefused(tr("{0}'s save can't be read here, so it can't trade", head.title)) }
        val save: CloudTradeSave = if (head.platform == "nds") {
            // A DS save is read against the tables of the cartridge on this device.
            val cart = cartOf(head.gameKey)
                ?: throw TradeRefused(tr("{0} isn't on this device: trade it from a device that has it", head.title))
            // A DS save is tried as Gen 4 first and as Gen 5 only if that parse fails.
            when (val parsed = Gen4SaveFile.parse(bytes)) {
                is Gen4SaveFile.Parsed.Ok -> {
                    // Any error while reading the cartridge's tables becomes the "can't be read"
                    // refusal.
                    val tables = runCatching { NdsArt.readSaveTables(cart.toOkioPath()) }.getOrNull()
                        ?: throw cantRead()
                    // Tables whose layout differs from the save's are not used to edit it.
                    if (tables.layout != parsed.save.layout) throw cantRead()
                    CloudTradeSave.Gen4(Gen4SaveEditor(parsed.save, tables), name)
                }
                is Gen4SaveFile.Parsed.Failed -> when (val g5 = Gen5SaveFile.parse(bytes)) {
                    is Gen5SaveFile.Parsed.Ok -> {
                        val tables = runCatching { NdsArt.readGen5SaveTables(cart.toOkioPath()) }.getOrNull()
                            ?: throw cantRead()
                        if (tables.layout != g5.save.layout) throw cantRead()
                        CloudTradeSave.Gen5(Gen5SaveEditor(g5.save, tables), name)
                    }
                    is Gen5SaveFile.Parsed.Failed -> throw cantRead()
                }
            }
        } else if (GameTitles.isRetail(head.gameKey)) {
            CloudTradeSave.Gen3(
                Gen3CloudTrade.open(bytes) ?: throw cantRead(),
                name,
                Gen3CloudTrade.englishRetail(head.title),
            )
        } else {
            // A hack is read with the format and rules of the cartridge file on this device.
            val cart = cartOf(head.gameKey)
                ?: throw TradeRefused(tr("{0} isn't on this device: trade it from a device that has it", head.title))
            // A cartridge whose format can't be worked out is refused the same way as an
            // unreadable save.
            val format = runCatching { SaveFileEdits.formatFor(cart) }.getOrNull()
                ?: throw cantRead()
            val rules = SaveFileEdits.rulesFor(cart, format)
            CloudTradeSave.Gen3(
                Gen3CloudTrade.openHack(bytes, format, rules) ?: throw cantRead(),
                name,
                Gen3CloudTrade.englishRetail(head.title),
            )
        }
        return Opened(head, save)
    }

    /**
     * Upload what the editor builds as a new edited version of the game, against the head it
     * was opened from.
     */
    @Throws(
        CloudConflict::class, CloudException::class, UnsupportedEncodingException::class,
        NoSuchAlgorithmException::class, JSONException::class,
    )
    fun save(o: Opened) {
        val bytes = o.save.build()
        val editor = (o.save as? CloudTradeSave.Gen3)?.editor
        // Gen 3 saves are read with the game code of their format.
        val platform = when (editor?.file?.format) {
            Gen3SaveFormat.FIRERED_LEAFGREEN -> "BPRE"
            Gen3SaveFormat.RUBY_SAPPHIRE -> "AXVE"
            Gen3SaveFormat.EMERALD -> "BPEE"
            else -> null
        }
        val facts = SaveFacts.read(bytes, platform, true)
        api.push(
            o.head.gameKey,
            SaveUpload(
                bytes = bytes,
                sha1 = facts.sha1,
                platform = o.head.platform,
                title = o.head.title,
                summary = facts.summary ?: o.head.summary,
                kind = VersionKind.EDITED,
            ),
            expected = o.head,
        )
    }

    /** What a game is, for the other trainer to hold the offer against. */
    fun gameOf(o: Opened): TradeGame {
        val f = o.save.facts
        return TradeGame(
            key = o.head.gameKey,
            title = o.head.title,
            family = f.family,
            national = f.national,
            linkRs = f.linkRs,
            english = f.english,
            maxItem = f.maxItem,
        )
    }

    /**
     * Offers the Pokémon at [at] to [to], then takes it out of the save and uploads the save.
     * Returns the trade's id.
     */
    @Throws(
        CloudConflict::class, CloudException::class, TradeRefused::class, UnsupportedEncodingException::class,
        NoSuchAlgorithmException::class, JSONException::class,
    )
    fun sendOffer(to: String, o: Opened, at: BoxSlot): String {
        val m = o.pc.firstOrNull { it.first == at }?.second
            ?: throw TradeRefused(tr("There's no Pokémon there"))
        // The record is read before takeOut removes the Pokémon from the save.
        val about = o.save.record(at)
        val id = api.tradeOffer(to, about, monOf(o.save, m), gameOf(o))
        // The offer is posted before the save changes. If taking the Pokémon out or uploading
        // fails, the row is closed again and the save is left as it was.
        try {
            o.save.takeOut(at)
            save(o)
        } catch (e: Exception) {
            runCatching {
                api.tradeStep(id, "returning")
                // Clean-up failures are swallowed so the caller gets the exception that broke the
                // upload. Stepping to "returning" and then "closed" keeps a row whose Pokémon
                // never left the save from staying open.
                api.tradeStep(id, "closed")
            }
            throw e
        }
        // The row becomes "offered" only once the save without the Pokémon has been uploaded.
        api.tradeStep(id, "offered")
        return id
    }

    /** Withdraw one's own offer and put the Pokémon back in the save, unless it is already there. */
    fun takeBack(t: CloudTrade, o: Opened) {
        // A row already in "returning" is not stepped again, so a retry goes straight on to the
        // save.
        if (t.state != "returning") api.tradeStep(t.id, "returning")
        val mon = t.offer.record ?: throw TradeRefused(tr("That Pokémon can't be read"))
        // Because of this check, a retry after a successful upload doesn't add the Pokémon a
        // second time before the row is closed.
        if (!o.save.holds(mon)) {   // not back in the save yet
            o.save.receive(mon, null)
            save(o)
        }
        api.tradeStep(t.id, "closed")
    }

    /**
     * Accept an incoming offer with the Pokémon at [at]: the answer is posted first, then the
     * save is changed and uploaded; on failure the row goes back to "offered".
     */
    @Throws(
        CloudConflict::class, CloudException::class, TradeRefused::class, UnsupportedEncodingException::class,
        NoSuchAlgorithmException::class, JSONException::class,
    )
    fun accept(t: CloudTrade, o: Opened, at: BoxSlot) {
        val offer = t.offer.record ?: throw TradeRefused(tr("That Pokémon can't be read"))
        val m = o.pc.firstOrNull { it.first == at }?.second
            ?: throw TradeRefused(tr("There's no Pokémon there"))
        // Read before takeOut, because this record travels with the answer and is handed to
        // receive below.
        val sent = o.save.record(at)
        api.tradeStep(t.id, "accepting", Triple(sent, monOf(o.save, m), gameOf(o)))
        // The answer is posted as "accepting" before the save changes. Any failure here steps the
        // row back to "offered", and the original exception is rethrown.
        try {
            o.save.takeOut(at)
            o.save.receive(offer, sent)
            t.offer.game?.let { o.save.afterTrade(factsOf(it)) }
            save(o)
        } catch (e: Exception) {
            runCatching { api.tradeStep(t.id, "offered") }
            throw e
        }
        api.tradeStep(t.id, "accepted")
    }

    /** Receive the answering Pokémon into the local save, unless it is already there. */
    fun takeIn(t: CloudTrade, o: Opened) {
        val reply = t.answer
        val received = reply?.record ?: throw TradeRefused(tr("That Pokémon can't be read"))
        // The same guard as in takeBack: a retry only steps the row to "done" if the Pokémon is
        // already in the save.
        if (!o.save.holds(received)) {
            o.save.receive(received, t.offer.record)
            reply?.game?.let { o.save.afterTrade(factsOf(it)) }
            save(o)
        }
        api.tradeStep(t.id, "done")
    }

    /**
     * Settle a trade row by whether the offered Pokémon is in [o]'s save: "accepted" if it is,
     * "offered" otherwise.
     */
    fun settleAnswer(t: CloudTrade, o: Opened?) {
        val offer = t.offer.record
        api.tradeStep(
            t.id,
            if (o != null && offer != null && o.save.holds(offer)) "accepted" else "offered",
        )
    }

    fun decline(t: CloudTrade) {
        api.tradeStep(t.id, "declined")
    }

    class Opened(val head: CloudHead, val save: CloudTradeSave) {
        /**
         * A getter, so it reflects the save after takeOut or receive.
         */
        val pc: List<Pair<BoxSlot, SaveMon>> get() = save.pc
    }

    companion object {
        fun factsOf(g: TradeGame) = CloudTradeSave.Facts(
            family = g.family, national = g.national, linkRs = g.linkRs,
            english = g.english, maxItem = g.maxItem,
        )

        /** The reply screen's refusal reason, in the save it will receive under. */
        fun incomingBlocker(t: CloudTrade, o: Opened): String? {
            // A missing game and a missing record give the same reason.
            val game = t.offer.game ?: return tr("That Pokémon can't be read")
            val record = t.offer.record ?: return tr("That Pokémon can't be read")
            return o.save.incomingBlocker(record, factsOf(game))
        }

        /** The offer screen's check for one candidate: what is sent, in the game it goes to. */
        fun outgoingBlocker(t: CloudTrade, o: Opened, mine: SaveMon): String? {
            val game = t.offer.game ?: return tr("That Pokémon can't be read")
            return o.save.outgoingBlocker(mine, factsOf(game))
        }

        /** What a trade screen shows about a Pokémon: species, dex number, level, names and types. */
        fun monOf(save: CloudTradeSave, m: SaveMon) = TradeMon(
            species = m.species,
            dex = when (m) {
                is Gen3BoxMon -> Gen3Species.nationalDex(m.species) ?: 0
                else -> m.game.nationalDex(m.species) ?: m.species
            },
            level = levelOf(m),
            name = (if (m.isEgg) "Egg" else save.speciesName(m.species)).take(20),
            nickname = save.nameOf(m)?.takeIf { !m.isEgg && it != save.speciesName(m.species) }?.take(20),
            shiny = m.isShiny,
            isEgg = m.isEgg,
            types = when (m) {
                is Gen3BoxMon -> speciesTypeData[m.species]?.let { listOf(it.type1, it.type2) }
                else -> null
            } ?: listOf(0, 0),
        )

        /** A Gen 3 box Pokémon's stored level, otherwise the highest level its experience reaches. */
        fun levelOf(m: SaveMon): Int = when (m) {
            is Gen3BoxMon -> m.level
            else -> (100 downTo 1).firstOrNull { m.game.expForLevel(m.species, it) <= m.exp } ?: 1
        }
    }
}
