package com.garromex.app.overlay

import com.garromex.app.companion.data.deleteRecursively
import com.garromex.app.companion.data.isDirectory
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeBytes
import com.garromex.app.companion.data.writeText
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import okio.Path

/**
 * The imported overlays, one folder each under [root]: its images and an `overlay.cfg`
 * written by [OverlayCfg.write] that names them. Imports take RetroArch `.cfg` files with
 * their images, `.zip` files of those, and bare PNGs whose see-through screen is found when
 * they are drawn.
 */
class OverlayStore(private val root: Path) {

    /** A file the player picked: its name and bytes. */
    class Picked(val name: String, val bytes: ByteArray)

    enum class Reason { TOO_BIG, NOTHING_USABLE }

    sealed class Result {
        /** [ids] were added; [skipped] files or layers couldn't be used. */
        data class Imported(val ids: List<String>, val skipped: Int) : Result()

        /** [cfg] draws [image], which wasn't among the picked files. */
        data class NeedsImage(val cfg: String, val image: String) : Result()

        data class Failed(val reason: Reason) : Result()
    }

    /** Every stored overlay, oldest first. */
    fun list(): List<StoredOverlay> =
        root.listFiles().filter { it.isDirectory }.sortedBy { it.name }.mapNotNull { get(it.name) }

    /** The overlay [id], or null when it is missing or its `.cfg` names no readable image. */
    fun get(id: String): StoredOverlay? = runCatching {
        val dir = root / id
        val text = (dir / CFG).readText()
        val layers = OverlayCfg.parse(text).mapNotNull { layer ->
            val file = dir / layer.image.substringAfterLast('/')
            PngInfo.size(file)?.let { (w, h) -> StoredOverlay.Layer(file, layer.viewport, w, h) }
        }
        val name = OverlayCfg.keys(text)["garromex_name"]?.ifBlank { null } ?: id
        if (layers.isEmpty()) null else StoredOverlay(id, name, layers)
    }.getOrNull()

    fun import(files: List<Picked>): Result {
        val all = files.flatMap { if (it.name.endsWith(".zip", true)) unzip(it) else listOf(it) }
        if (all.sumOf { it.bytes.size.toLong() } > MAX_BYTES) return Result.Failed(Reason.TOO_BIG)
        // Images are matched by file name alone, whatever folder a .cfg puts them in.
        val pngs = all.filter { PngInfo.size(it.bytes) != null }.associateBy { base(it.name).lowercase() }
        val used = HashSet<String>()
        val ids = ArrayList<String>()
        var skipped = 0
        for (cfg in all.filter { it.name.endsWith(".cfg", true) }) {
            val layers = OverlayCfg.parse(cfg.bytes.decodeToString())
            if (layers.isEmpty()) { skipped++; continue }
            val missing = layers.firstOrNull { base(it.image).lowercase() !in pngs }
            if (missing != null) {
                // Alone, the .cfg waits for its image; among other files it is left out.
                if (all.size == 1) return Result.NeedsImage(base(cfg.name), base(missing.image))
                skipped++
                continue
            }
            val name = base(cfg.name).substringBeforeLast('.')
            ids += save(name, layers.map { it.copy(image = base(it.image)) }, layers.map { pngs.getValue(base(it.image).lowercase()) })
            layers.forEach { used += base(it.image).lowercase() }
        }
        for (file in all) {
            val key = base(file.name).lowercase()
            if (file.name.endsWith(".cfg", true) || key in used) continue
            if (key !in pngs) { skipped++; continue }
            // A lone PNG: one layer, its screen found from its clear pixels when drawn.
            ids += save(base(file.name).substringBeforeLast('.'), listOf(OverlayLayer(base(file.name))), listOf(file))
        }
        return if (ids.isEmpty()) Result.Failed(Reason.NOTHING_USABLE) else Result.Imported(ids, skipped)
    }

    fun delete(id: String) {
        (root / id).deleteRecursively()
    }

    fun deleteAll() {
        root.listFiles().filter { it.isDirectory }.forEach { it.deleteRecursively() }
    }

    private fun save(name: String, layers: List<OverlayLayer>, images: List<Picked>): String {
        // Ids sort in import order: a time stamp, then a counter for imports within one millisecond.
        var id = "%013d".format(System.currentTimeMillis())
        var n = 0
        while ((root / id).isDirectory) id = "%013d-%d".format(System.currentTimeMillis(), ++n)
        val dir = root / id
        layers.zip(images).forEach { (layer, png) -> (dir / layer.image).writeBytes(png.bytes) }
        (dir / CFG).writeText(OverlayCfg.write(name, layers))
        return id
    }

    private fun unzip(zip: Picked): List<Picked> = runCatching {
        val out = ArrayList<Picked>()
        ZipInputStream(ByteArrayInputStream(zip.bytes)).use { z ->
            var total = 0L
            while (true) {
                val e = z.nextEntry ?: break
                if (e.isDirectory) continue
                val bytes = z.readBytes()
                total += bytes.size
                if (total > MAX_BYTES) break
                out += Picked(e.name, bytes)
            }
        }
        out
    }.getOrDefault(emptyList())

    private fun base(name: String) = name.replace('\\', '/').substringAfterLast('/')

    companion object {
        private const val CFG = "overlay.cfg"
        private const val MAX_BYTES = 32L * 1024 * 1024
    }
}
