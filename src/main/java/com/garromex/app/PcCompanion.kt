package com.garromex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.LocationView
import com.garromex.app.companion.data.MonStats
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PcGameTypes
import com.garromex.app.companion.data.PcGuide
import com.garromex.app.companion.data.PcTownMap
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.typeMatchups
import com.garromex.app.companion.data.withMovesVs
import com.garromex.app.companion.ui.HudWild
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32

/**
 * Turns the PC bridge's JSON snapshot into a [SnapshotView], and publishes the
 * overworld HUD's wild table ([HudWild]), the town map and the encounter guide.
 */
class PcCompanion(private val gameDir: File, filesDir: File) {

    /**
     * Created up front. Icon writes assume the folder exists.
     */
    private val iconDir = File(filesDir, "rom-art/pc").apply { mkdirs() }

    /** Cached town-map art copied out of the game folder. */
    private val mapDir = File(filesDir, "rom-art/regionmap/pc")

    // The town map and the guide are process-wide; each instance starts them clean.
    init {
        PcTownMap.clear()
        PcGuide.clear()
    }

    /** Item id → name, refilled from the bag on each snapshot. */
    @Volatile
    var itemNames: Map<Int, String> = emptyMap()
        private set

    /** Lowercase file name → real file name, one listing per folder. */
    private val folderNames = HashMap<String, Map<String, String>>()

    /**
     * Overworld-HUD wild tables ([HudWild]) from the latest snapshot, flattened
     * across every table and de-duplicated on (method, species). Published by
     * [wild]; null when the snapshot carries no wild block.
     */
    @Volatile
    var hudWild: List<HudWild>? = null
        private set

    /** True while no battle is running and the map scene is shown. */
    @Volatile
    var onField: Boolean = false
        private set

    /** Signatures of the last published type table, wild table and town map; each is
     *  rebuilt only when its signature changes. */
    private var lastTypes: String? = null
    private var lastWild: String? = null
    private var lastTownMap: String? = null

    fun snapshot(json: String): SnapshotView? {
        // Unparseable JSON and an error reply both yield null, and onField keeps its last value.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (root.has("error")) return null
        // A battle, in either form, always means off-field. Otherwise an explicit field flag beats
        // the scene name.
        onField = when {
            root.has("battle") || root.optBoolean("inBattle") -> false
            root.has("field") -> root.optBoolean("field")
            else -> root.optString("scene") == "Scene_Map"
        }
        root.optJSONArray("typeTable")?.let { tt ->
            val sig = tt.toString()
            // Rebuild the process-wide type table only on a real change.
            if (sig != lastTypes) { lastTypes = sig; PcGameTypes.set((0 until tt.length()).mapNotNull { tt.optJSONObject(it)?.let(::type) }) }
        }
        val trainer = root.optJSONObject("trainer")
        val partyArr = root.optJSONArray("party")
        val party = partyArr?.let { p -> (0 until p.length()).mapNotNull { p.optJSONObject(it)?.let { m -> mon(m, it) } } } ?: emptyList()
        val names = HashMap<Int, String>()
        val bag = root.optJSONArray("bag")?.let { bag(it, names) } ?: emptyList()
        // Replaced wholesale each snapshot. A snapshot without a bag empties it.
        itemNames = names
        val mapObj = root.optJSONObject("map")
        // The town-map section name wins over the map's own name; neither -> "".
        val townSpot = townMap(root.optJSONObject("townMap"))
        val townMapName = townSpot?.name
        // A map object without a name yields "" through optString.
        val name = townMapName ?: mapObj?.optString("name") ?: ""
        wild(root.optJSONArray("wild"), name)
        val battle = root.optJSONObject("battle")
        val player = battlers(battle?.optJSONArray("player"), 0)
        val foes = battlers(battle?.optJSONArray("foes"), 100)
        val foeParty = battle?.optJSONArray("foeParty")
            ?.let { fp -> (0 until fp.length()).mapNotNull { i -> fp.optJSONObject(i)?.let { mon(it, FOE_SLOTS + i) } } } ?: emptyList()
        val pos = LocationView(name, null, 0, 0, 0, 0)
        return SnapshotView(
            connected = true,
            frameCounter = root.optLong("frame"),
            inBattle = battle != null,
            isDoubleBattle = battle?.optBoolean("double") == true,
            x = mapObj?.optInt("x") ?: 0,
            y = mapObj?.optInt("y") ?: 0,
            location = pos,
            regionMapSectionId = townSpot?.section ?: 0,
            party = party,
            // Each side's battlers with their moves rated against the other side.
            battlePlayer = player.map { it.first.withMovesVs(foes.map { f -> f.first }) },
            battleOpponent = foes.map { it.first.withMovesVs(player.map { p -> p.first }) },
            items = bag,
            battleActiveBattler = battle?.optInt("menuBattler") ?: 0,
            // 0 no battle, 1 unknown menu, 2 command, 3 fight, 4 bag, 5 party.
            battleInputState = if (battle == null) 0 else when (battle.optString("menu")) {
                "command" -> 2
                "fight" -> 3
                "bag" -> 4
                "party" -> 5
                else -> 1
            },
            game = GameKind.ESSENTIALS,
            regionMapTile = townSpot?.tile,
            enemyParty = foeParty,
            enemyActive = foes.firstOrNull()?.second?.takeIf { foeParty.isNotEmpty() } ?: -1,
            isTrainerBattle = battle?.optBoolean("trainer"),
            enemyBattlers = foes.map { it.second },
            playerBattlers = player.map { it.second },
            money = trainer?.let { if (it.has("money")) it.optLong("money") else null },
        )
    }

    /**
     * The open-world HUD's encounter table for this map, flattened off the `wild` block
     * and de-duplicated on (method, species). [area] is the resolved location name,
     * stamped on the guide. Published only on a change.
     */
    private fun wild(wild: JSONArray?, area: String) {
        // A missing block gives a null signature. The first snapshot without wild data therefore
        // matches the initial null and publishes nothing. After a table was seen, a missing block
        // publishes null. The area is part of the signature, so the same table on a renamed area
        // republishes.
        val sig = wild?.let { "$area|$it" }
        if (sig == lastWild) return
        lastWild = sig
        hudWild = wild?.let { w ->
            (0 until w.length()).flatMap { i ->
                val v = w.optJSONObject(i) ?: return@flatMap emptyList()
                val slots = v.optJSONArray("slots") ?: return@flatMap emptyList()
                (0 until slots.length()).mapNotNull { j ->
                    val s = slots.optJSONObject(j) ?: return@mapNotNull null
                    val name = s.optString("name")
                    HudWild(
                        PcGuide.heading(v.optString("kind")),
                        name.hashCode(),
                        s.optInt("min"), s.optInt("max"),
                        s.optInt("percent"),
                        // An absent key and an explicit JSON null both count as seen.
                        !s.has("seen") || s.isNull("seen") || s.optBoolean("seen"),
                        s.optBoolean("owned"),
                        name,
                        icon(s.optJSONObject("icon")),
                    )
                }
            }.distinctBy { it.method to it.name }   // one entry per (method, species)
        }
        // The guide gets the same tables, per kind.
        PcGuide.set(wild?.let { w ->
            PcGuide.of(area, (0 until w.length()).mapNotNull { i ->
                val v = w.optJSONObject(i) ?: return@mapNotNull null
                val slots = v.optJSONArray("slots") ?: return@mapNotNull null
                PcGuide.Kind(v.optString("kind"), (0 until slots.length()).mapNotNull { j ->
                    val s = slots.optJSONObject(j) ?: return@mapNotNull null
                    PcGuide.Slot(
                        s.optString("name"),
                        s.optInt("min"), s.optInt("max"), s.optInt("percent"),
                        // A JSON null means unknown, not false.
                        if (s.isNull("seen")) null else s.optBoolean("seen"),
                        if (s.isNull("owned")) null else s.optBoolean("owned"),
                        icon(s.optJSONObject("icon")),
                    )
                })
            })
        })
    }

    /**
     * Where the player is on the town map. The town-map model is rebuilt only when
     * its inputs change.
     */
    private fun townMap(tm: JSONObject?): TownSpot? {
        if (tm == null) return null
        // One cheap signature over the inputs the model is built from.
        val sig = listOf(
            tm.optInt("region"), tm.optString("picture"),
            tm.optJSONArray("hidden")?.toString(),
            tm.optString("head"),
            tm.optJSONArray("points")?.length(),
        ).joinToString("|")
        // The signature is stored before any art lookup. Art that cannot be resolved is not
        // retried until an input changes.
        if (sig != lastTownMap) {
            lastTownMap = sig
            val points = tm.optJSONArray("points")?.let { p ->
                (0 until p.length()).mapNotNull { i ->
                    p.optJSONArray(i)?.let {
                        // A missing coordinate reads as -1 and a missing or null name reads as "".
                        PcTownMap.Point(it.optInt(0, -1), it.optInt(1, -1), it.text(2) ?: "", it.text(3))
                    }
                }
            } ?: emptyList()
            // The head path is looked up as given, without the picture folders.
            PcTownMap.head = mapArt(tm.optString("head"), "h", pictures = false)
            PcTownMap.set(mapArt(tm.optString("picture"), "t", pictures = true)?.let { art ->
                PcTownMap.build(
                    art, tm.optInt("tile", 16), tm.optInt("centre"), points,
                    tm.optJSONArray("hidden").ints().toSet(),
                )
            })
        }
        val m = PcTownMap.model ?: return null
        val x = tm.optInt("x"); val y = tm.optInt("y")
        val section = PcTownMap.sectionAt(m, x, y)
        // An empty section name becomes null, so the map's own name is used for the location.
        return TownSpot(section, m.mapSecData[section]?.name?.ifEmpty { null }, x to y)
    }

    /**
     * Resolves a game-relative art path (with or without `.png`; for pictures under
     * `Graphics/Pictures/` or `Graphics/UI/Town Map/`), copies it into [mapDir] keyed on
     * path, length and mtime, and returns `pc/<key>` (or null).
     */
    private fun mapArt(rel: String, prefix: String, pictures: Boolean): String? {
        // org.json's optString turns a JSON null into "null", so both that and "" mean no art.
        if (rel.isEmpty() || rel == "null") return null
        val tried = if (pictures) listOf("Graphics/Pictures/$rel", "Graphics/UI/Town Map/$rel") else listOf(rel)
        val file = tried.flatMap { listOf(it, "$it.png") }
            .firstNotNullOfOrNull { gameFile(it) } ?: return null
        // Length and mtime are part of the key, so changed art lands in a new file. The prefix
        // keeps head and picture keys apart.
        val key = prefix + crc("${file.path}|${file.length()}|${file.lastModified()}")
        val out = File(mapDir, "$key.png")
        // Copying to .tmp then renaming keeps a half-written file off the final name. Failures are
        // swallowed, and the result is judged by out.isFile.
        if (!out.isFile) runCatching {
            mapDir.mkdirs()
            val tmp = File(out.path + ".tmp")
            file.copyTo(tmp, overwrite = true); tmp.renameTo(out)
        }
        return if (out.isFile) "pc/$key" else null
    }

    /** One spot on the town map: its section, the section's name and the tile. */
    private class TownSpot(val section: Int, val name: String?, val tile: Pair<Int, Int>)

    /** Optional JSON string ([idx] null or empty -> null). */
    private fun org.json.JSONArray.text(idx: Int): String? =
        if (isNull(idx)) null else optString(idx).ifEmpty { null }

    // Battlers keyed by their party index; -1 (unknown) maps to slot 0.
    private fun battlers(arr: JSONArray?, slotBase: Int): List<Pair<MonView, Int>> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val b = arr.optJSONObject(i) ?: return@mapNotNull null
            val partyIdx = b.optInt("partyIndex", -1)
            // A missing partyIndex (-1) is built at slotBase. The raw -1 is still returned beside
            // the view.
            val view = mon(b, slotBase + partyIdx.coerceAtLeast(0))
            val battleStats = b.optJSONArray("battleStats").ints()
            val stages = b.optJSONArray("stages").ints()
            view.copy(
                battleStats = battleStats.takeIf { it.size == 5 },
                statStages = stages.takeIf { it.size == 7 },
            ) to partyIdx
        }
    }

    /** One game type-table entry off the typeTable read. */
    private fun type(t: JSONObject) = PcGameTypes.Type(
        t.optInt("id"), t.optString("name"),
        weak = t.optJSONArray("weak").ints(),
        resist = t.optJSONArray("resist").ints(),
        immune = t.optJSONArray("immune").ints(),
    )

    /** Wire mon → a Pokédex-shaped [MonView]. [slot] is 0-based for the party, 100+ for foes;
     *  the view's slot is one higher. */
    private fun mon(m: JSONObject, slot: Int): MonView {
        val egg = m.optBoolean("egg")
        // A doubled type collapses to one, so the mon is rated as single-typed.
        val types = m.optJSONArray("types").ints().distinct()
        val typeNames = types.mapNotNull { PcGameTypes.names[it] }
        // 255 stands for "no second type".
        val matchups = types.takeIf { !egg && it.isNotEmpty() }
            ?.let { typeMatchups(it[0], if (it.size > 1) it[1] else 255) }
        return MonView(
            personality = (slot + 1).toLong(),
            name = m.optString("species").ifEmpty { m.optString("name") },
            level = m.optInt("level"),
            hp = m.optInt("hp"), maxHp = m.optInt("totalhp"),
            // HP 0 means fainted whatever the status says; eggs never faint.
            status = if (m.optInt("hp") == 0 && !egg) "FNT" else status(m.optString("status")),
            types = typeNames,
            iconAsset = icon(m.optJSONObject("icon")),
            genderSymbol = when (m.optInt("gender", -1)) { 0 -> 1; 1 -> 2; 2 -> 3; else -> 0 },
            isEgg = egg,
            // A move type the table doesn't know renders as "".
            moves = if (egg) emptyList() else m.optJSONArray("moves")?.let { arr ->
                (0 until arr.length()).mapNotNull { mi ->
                    val mo = arr.optJSONObject(mi) ?: return@mapNotNull null
                    MoveView(
                        name = mo.optString("name"),
                        type = PcGameTypes.names[mo.optInt("type", -1)] ?: "",
                        pp = mo.optInt("pp"), power = mo.optInt("power"),
                        maxPp = mo.optInt("total"),
                    )
                }
            } ?: emptyList(),
            weaknesses = matchups?.weaknesses ?: emptyList(),
            resistances = matchups?.resistances ?: emptyList(),
            immunities = matchups?.immunities ?: emptyList(),
            stats = if (egg) null else stats(m),
            abilityName = m.optString("ability").ifEmpty { null }?.takeIf { it != "null" },
            // '' (no item), never "null".
            heldItem = if (m.isNull("item")) "" else m.optString("item"),
            nickname = m.optString("name").ifEmpty { null },
            shiny = m.optBoolean("shiny"),
            species = slot + 1,   // reading key, not a Pokédex number
        )
    }

    private fun stats(m: JSONObject): MonStats? {
        // Reorders a six-stat array: the wire's sixth entry moves to fourth place.
        fun ordered(key: String): List<Int>? {
            val a = m.optJSONArray(key).ints()
            // A wire array [1,2,3,4,5,6] becomes [1,2,3,6,4,5].
            return if (a.size != 6) null else listOf(a[0], a[1], a[2], a[5], a[3], a[4])
        }
        // If any of the three arrays is not six long, the mon has no stats at all.
        val ivs = ordered("ivs") ?: return null
        val evs = ordered("evs") ?: return null
        val real = ordered("stats") ?: return null
        // -1 → no nature.
        val nature = m.optInt("natureId", -1).takeIf { it in 0..24 } ?: -1
        return MonStats(ivs = ivs, evs = evs, nature = nature, stats = real)
    }

    /** Short status tag, "" when clean. FNT is set by the caller from hp=0. */
    private fun status(s: String): String = when (s.uppercase()) {
        "POISON" -> "PSN"; "BURN" -> "BRN"; "SLEEP" -> "SLP"
        "PARALYSIS" -> "PAR"; "FROZEN" -> "FRZ"; else -> ""
    }

    /** Pocket kind name → pocket code; null for an unknown kind. */
    private fun pocketKind(kind: String) = when (kind) {
        "items" -> 0; "balls" -> 1; "tms" -> 2; "berries" -> 3
        "key" -> 4; "medicine" -> 5; "mail" -> 6; "battle" -> 7
        else -> null
    }

    // Bag → ItemView: id encodes pocket/slot (stable for the session); fills [names] with id → name.
    private fun bag(pockets: JSONArray, names: MutableMap<Int, String>): List<ItemView> = buildList {
        // Pocket index → pocket code, used when the pocket has no known kind; 0 past the table.
        val onWire = intArrayOf(0, 5, 1, 2, 3, 6, 7, 4)
        for (index in 0 until pockets.length()) {
            val pocket = pockets.optJSONObject(index) ?: continue
            val items = pocket.optJSONArray("items") ?: continue
            for (slot in 0 until items.length()) {
                val item = items.optJSONObject(slot) ?: continue
                // Pocket 2 (index 1), slot 4 (index 3) gives 2004. Ids stay distinct while a
                // pocket holds at most 999 items.
                val id = (index + 1) * 1000 + slot + 1
                val name = item.optString("name")
                names[id] = name
                add(ItemView(id, name, item.optInt("qty"),
                    iconAsset = item.optString("icon").takeIf { it.isNotEmpty() && it != "null" }.itemIcon(),
                    pocket = pocketKind(pocket.optString("kind"))
                        ?: if (index in onWire.indices) onWire[index] else 0,
                    description = item.optString("desc").takeIf { it != "null" } ?: ""))
            }
        }
    }

    /** Copies a game item icon to `rom-art/pc/<name>` as PNG; returns `pc/<name>` or null. */
    private fun String?.itemIcon(): String? {
        val rel = this ?: return null
        val name = "i${crc(rel)}.png"
        val out = File(iconDir, name)
        if (!out.isFile) {
            val bmp = load(rel) ?: return null
            if (!write(out, bmp)) return null
        }
        return "pc/$name"
    }

    // Resolve an icon descriptor to a 32x64 icon (two 32x32 frames stacked).
    // `file` (optionally with an x/y/w/h cell) is a ready icon sheet; otherwise `head`
    // and `body` are combined, the body's rows replacing the head's from a cut line
    // that `offset` moves down.
    private fun icon(icon: JSONObject?): String? {
        if (icon == null) return null
        val file = icon.optString("file").ifEmpty { null }?.takeIf { it != "null" }
        val head = icon.optString("head").ifEmpty { null }?.takeIf { it != "null" }
        val body = icon.optString("body").ifEmpty { null }?.takeIf { it != "null" }
        // Without an offset the cut sits 10/64 of the height below the middle.
        val offset = icon.optInt("offset", 10)
        val cell = if (icon.has("w") && icon.has("h")) {
            intArrayOf(icon.optInt("x"), icon.optInt("y"), icon.optInt("w"), icon.optInt("h"))
        } else null
        if (file == null && (head == null || body == null)) return null
        val key = when {
            // A cell is part of the key, so different cells of one sheet cache apart.
            file != null -> if (cell == null) file else "$file|${cell.joinToString(",")}"
            else -> "$head|$body|$offset"
        }
        val name = "m${crc(key)}.png"
        val out = File(iconDir, name)
        if (!out.isFile) {
            val src = file ?: head!!
            val headSrc = load(src) ?: return null
            // A cell that crop rejects falls back to the whole sheet.
            val spriteCell = if (cell != null) crop(headSrc, cell) ?: headSrc else headSrc
            val px = IntArray(spriteCell.width * spriteCell.height)
            spriteCell.getPixels(px, 0, spriteCell.width, 0, 0, spriteCell.width, spriteCell.height)
            val hcols = spriteCell.width
            val rows = spriteCell.height
            if (file == null) {
                val bodyBmp = load(body!!)
                // The body is merged only at the same height and at least the head's width.
                // Otherwise the head is used alone.
                if (bodyBmp != null && bodyBmp.height == rows && bodyBmp.width >= hcols) {
                    val bpx = IntArray(bodyBmp.width * bodyBmp.height)
                    bodyBmp.getPixels(bpx, 0, bodyBmp.width, 0, 0, bodyBmp.width, bodyBmp.height)
                    // The cut row scales offset from a 64-row sprite. With rows=64 and offset 10
                    // the cut is 32+10=42. With rows=32 it is 16+5=21. Rows from the cut down come
                    // from the body.
                    val cut = rows / 2 + offset * rows / 64
                    for (y in cut until rows) for (x in 0 until hcols) {
                        px[y * hcols + x] = bpx[y * bodyBmp.width + x]
                    }
                }
            }
            // Checked after the merge. Sprites under 32 rows, or narrower than one square frame,
            // give no icon.
            if (rows < ICON || hcols < rows) return null
            // Frames are square (rows wide); a strip with one frame repeats it.
            val frames = (hcols / rows).coerceIn(1, 2)
            val dst = IntArray(ICON * ICON * 2)
            for (frame in 0 until 2) {
                // With a single frame, 1 % 1 = 0, so both output frames read column 0.
                val faceStart = frame % frames * rows
                for (y in 0 until ICON) for (x in 0 until ICON) {
                    // Nearest-neighbour scale from a rows-square frame to 32x32. With rows=64,
                    // output (x, y) reads source (x*2, y*2). Frame 1 lands in the lower half of
                    // the 32x64 result.
                    dst[(frame * ICON + y) * ICON + x] = px[y * rows / ICON * hcols + faceStart + x * rows / ICON]
                }
            }
            val scaled = Bitmap.createBitmap(dst, ICON, ICON * 2, Bitmap.Config.ARGB_8888)
            if (!write(out, scaled)) return null
        }
        return "pc/$name"
    }

    // Crop an (x, y, w, h) cell out of a sheet. A cell overflowing the bottom edge is
    // read from y=0; a cell that still doesn't fit yields the whole sheet when x is 0,
    // else null.
    private fun crop(bmp: Bitmap, b: IntArray): Bitmap? {
        val x = b[0]; val y0 = b[1]; val w = b[2]; val h = b[3]
        // The overflow test uses the original y. For example, y=64, h=32 on a 64-row sheet reads
        // rows 0..31.
        val y = if (y0 + h <= bmp.height) y0 else 0
        if (w <= 0 || h <= 0 || x + w > bmp.width || y + h > bmp.height) {
            // With x=0, a bad width, height or right edge returns the whole sheet.
            return if (x == 0) bmp else null
        }
        return runCatching { Bitmap.createBitmap(bmp, x, y, w, h) }.getOrNull()
    }

    // Decode at the source PNG's own pixel size (no density scaling), as ARGB_8888.
    private fun load(rel: String): Bitmap? {
        val o = BitmapFactory.Options().apply { inScaled = false; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val file = gameFile(rel) ?: gameFile("$rel.png") ?: return null
        return runCatching { BitmapFactory.decodeFile(file.path, o) }.getOrNull()
    }

    /** A file under the game folder; the file name falls back to a case-insensitive match. */
    internal fun gameFile(rel: String): File? {
        // Only the file name is matched case-insensitively. Folder names must match exactly.
        File(gameDir, rel).takeIf { it.isFile }?.let { return it }
        val parent = File(gameDir, rel).parentFile ?: return null
        // Each folder is listed once per instance. A file added later is found only by its exact
        // name.
        val names = folderNames.getOrPut(parent.path) {
            parent.list()?.associateBy { it.lowercase() } ?: emptyMap()
        }
        val real = names[File(rel).name.lowercase()] ?: return null
        return File(parent, real).takeIf { it.isFile }
    }

    /** Writes [bitmap] as PNG through a temp file; false on any failure. */
    private fun write(out: File, bitmap: Bitmap): Boolean = runCatching {
        val tmp = File(out.path + ".tmp")
        FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The rename's outcome is the result. A failed rename leaves the file missing and returns
        // false.
        tmp.renameTo(out)
    }.getOrDefault(false)

    /** Cache key: CRC-32 over the game folder path and [s], in hex. */
    private fun crc(s: String): String {
        val crc = CRC32()
        // The game folder is part of the hash, so two games with the same relative path get
        // separate cache files.
        crc.update(gameDir.path.toByteArray(Charsets.UTF_8))
        crc.update(s.toByteArray(Charsets.UTF_8))
        // Unpadded hex, e.g. 0x0000ABCD gives "abcd".
        return crc.value.toString(16)
    }

    /** The int entries of a JSON array; non-numeric entries are skipped, null gives an empty list. */
    private fun JSONArray?.ints(): List<Int> {
        if (this == null) return emptyList()
        // Int.MIN_VALUE is the sentinel, so a literal Int.MIN_VALUE entry is dropped too.
        return (0 until length()).mapNotNull { i -> optInt(i, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE } }
    }

    private companion object {
        const val FOE_SLOTS = 100
        const val ICON = 32
    }
}
