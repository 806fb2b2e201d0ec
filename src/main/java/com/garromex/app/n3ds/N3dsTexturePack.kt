package com.garromex.app.n3ds

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Texture packs as loose files: a folder of pictures,
 * `load/textures/<title id, sixteen hex digits>/`, each named `tex1_…`, with an optional
 * `pack.json` describing them. [install] refuses what is not a pack, unpacks into a folder beside
 * the target and only swaps it in once the last entry has come out, so a refused or broken archive
 * leaves the old pack where it was.
 */
object N3dsTexturePack {
    /** Most textures a pack may hold. */
    private const val MAX_TEXTURES = 60_000
    /**
     * 64 shl 20 is 67,108,864 bytes.
     */
    private const val MAX_TEXTURE_BYTES = 64L shl 20 // largest single texture
    /**
     * The L matters: 4 shl 30 as an Int overflows to 0.
     */
    private const val MAX_PACK_BYTES = 4L shl 30
    private const val MAX_JSON_BYTES = 4 shl 20
    private const val MARK = ".garromex-pack"

    enum class Reason { NOT_A_PACK, TOO_BIG, DAMAGED }
    class Refused(val reason: Reason) : Exception(reason.name)

    /** What a pack says about itself (empty where it says nothing), with the count and size of its textures. */
    class Info(val author: String, val version: String, val description: String, val textures: Int, val bytes: Long)

    private val PICTURES = setOf("png", "dds")

    /** The folder a pack for this game is read from. Sixteen hex digits, always. */
    fun folder(root: File, titleId: Long): File =
        File(root, "load/textures/" + "%016X".format(Locale.US, titleId))

    private fun isTexture(name: String): Boolean {
        val file = name.substringAfterLast('/')
        if (!file.startsWith("tex1_")) return false
        /**
         * The extension check ignores case; a name without a dot never matches.
         */
        return file.substringAfterLast('.', "").lowercase() in PICTURES
    }

    /** Is this archive a texture pack at all? Cheap to ask. */
    fun looksLikePack(zip: File): Boolean = runCatching {
        ZipFile(zip).use { z -> z.entries().asSequence().any { !it.isDirectory && isTexture(it.name) } }
    }.getOrDefault(false)

    /** What is installed for a game, or `null` when nothing is. */
    fun installed(root: File, titleId: Long): Info? {
        val dir = folder(root, titleId)
        var count = 0
        var bytes = 0L
        dir.walkTopDown().maxDepth(8).forEach { f ->
            if (f.isFile && isTexture(f.name)) {
                count++
                bytes += f.length()
            }
        }
        // A folder holding only pack.json still counts as nothing installed.
        if (count == 0) return null
        val json = File(dir, "pack.json").takeIf { it.isFile && it.length() <= MAX_JSON_BYTES }
        return info(json?.readText(), count, bytes)
    }

    private fun info(json: String?, textures: Int, bytes: Long): Info {
        val o = json?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        // Non-text values read as empty; each is cut to 200 characters.
        fun text(k: String) = (o?.get(k) as? JsonPrimitive)?.content.orEmpty().take(200)
        return Info(text("author"), text("version"), text("description"), textures, bytes)
    }

    /**
     * Install [zip] as the texture pack of [titleId], replacing whatever was there. Throws
     * [Refused]; [onProgress] reports finished entries as a fraction of the total.
     */
    @Throws(Refused::class, IOException::class)
    fun install(zip: File, root: File, titleId: Long, onProgress: (Float) -> Unit = {}): Info {
        val dest = folder(root, titleId)
        // The temporary folder shares the target's parent, so the final renameTo stays within one
        // folder.
        val tmp = File(dest.parentFile, "${dest.name}.new")
        return try {
            try {
                ZipFile(zip).use { z ->
                    val all = z.entries().asSequence().filter { !it.isDirectory }.toList()
                    val textures = all.filter { isTexture(it.name) }
                    // The refusals come before the folder exists: nothing is touched by a file that is not a pack.
                    if (textures.isEmpty()) throw Refused(Reason.NOT_A_PACK)
                    if (textures.size > MAX_TEXTURES) throw Refused(Reason.TOO_BIG)
                    if (textures.any { it.size > MAX_TEXTURE_BYTES }) throw Refused(Reason.TOO_BIG)
                    // An unknown size (−1) counts as nothing here; the copy below counts the real bytes.
                    if (textures.sumOf { maxOf(0L, it.size) } > MAX_PACK_BYTES) throw Refused(Reason.TOO_BIG)

                    // Clears a leftover from an earlier failed install.
                    tmp.deleteRecursively()
                    if (!tmp.mkdirs()) throw IOException("texture folder")
                    val base = tmp.canonicalFile

                    // pack.json is kept only when it is valid JSON with an "options" object inside;
                    // the shallowest one in the archive is taken.
                    val packJson = all.filter { it.name.substringAfterLast('/') == "pack.json" && it.size in 1..MAX_JSON_BYTES }
                        .minByOrNull { it.name.count { c -> c == '/' } }
                        ?.let { e ->
                            val json = z.getInputStream(e).use { it.readBytes() }.decodeToString()
                            // A non-object "options" or unparsable text throws inside runCatching
                            // and counts as invalid.
                            val valid = runCatching { Json.parseToJsonElement(json).jsonObject["options"]?.jsonObject != null }.getOrDefault(false)
                            if (valid) json else null
                        }
                    if (packJson != null) File(base, "pack.json").writeText(packJson)

                    val buf = ByteArray(64 shl 10)
                    var written = 0L
                    textures.forEachIndexed { i, e ->
                        // At most eight levels deep, and never out of the folder.
                        val parts = e.name.split('/').filter { it.isNotEmpty() && it != "." }
                        // Eight parts, file name included, keeps every texture within the
                        // maxDepth(8) walk of installed.
                        if (".." in parts || parts.size > 8) throw Refused(Reason.DAMAGED)
                        // Backslash, colon, wildcards, quotes, angle brackets, pipe and control
                        // characters each become an underscore.
                        val safe = parts.joinToString("/") { it.replace(Regex("""[\\:*?"<>|\u0000-\u001f]"""), "_") }
                        val out = File(base, safe).canonicalFile
                        // Appending the separator keeps a sibling folder whose name merely begins
                        // with the same text from passing the check.
                        if (!out.path.startsWith(base.path + File.separator)) throw Refused(Reason.DAMAGED)
                        out.parentFile?.mkdirs()
                        z.getInputStream(e).use { input ->
                            out.outputStream().use { o ->
                                var n = 0L
                                while (true) {
                                    val read = input.read(buf)
                                    if (read < 0) break
                                    n += read
                                    written += read
                                    // Real bytes are counted because an entry's declared size may
                                    // be −1 or wrong; a texture over 64 MiB or a pack over 4 GiB
                                    // stops the copy midway.
                                    if (n > MAX_TEXTURE_BYTES || written > MAX_PACK_BYTES) throw Refused(Reason.TOO_BIG)
                                    o.write(buf, 0, read)
                                }
                            }
                        }
                        // Only textures count: the third of four reports 0.75.
                        onProgress((i + 1f) / textures.size)
                    }

                    File(base, MARK).writeText(zip.name)
                    // The old pack is removed only after every entry has been written and checked.
                    dest.deleteRecursively()
                    if (!tmp.renameTo(dest)) throw IOException("texture folder swap")
                    // The size reported is the bytes actually written, not the declared sizes.
                    info(packJson, textures.size, written)
                }
            } catch (e: ZipException) {
                // Only ZipException becomes DAMAGED; other IOExceptions reach the caller
                // unchanged.
                throw Refused(Reason.DAMAGED)
            }
        } finally {
            // After a successful swap the temporary folder no longer exists, so this only clears a
            // half-unpacked folder left by a refusal or error.
            tmp.deleteRecursively()
        }
    }

    fun remove(root: File, titleId: Long) {
        folder(root, titleId).deleteRecursively()
    }
}
