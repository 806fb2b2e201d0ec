package com.garromex.app.companion.kits

import java.nio.charset.CharacterCodingException
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Reads a kit from its files: the kit's text, its pictures and, if it is signed, the manifest and
 * the signature over it. A signed kit's manifest names every other file with its checksum.
 */
object KitPackage {
    const val MANIFEST = "manifest.toml"
    const val SIGNATURE = "signature"

    /** The file holding the kit's text. */
    const val KIT = ""

    /** The most files one kit may hold. */
    private const val MAX_FILES = 16

    /** Four megabytes, the whole of the kit, pictures and all. */
    private const val MAX_BYTES: Long = 4L * 1024 * 1024

    /** The names a kit's pictures may have. */
    private val PICTURE = Regex("[a-z0-9_-]{1,32}\\.png")

    /** Whether a kit may hold a file by this name. */
    fun allowedName(name: String): Boolean =
        name == KIT || name == MANIFEST || name == SIGNATURE || PICTURE.matches(name)

    /**
     * Check the files of one kit, all of them at once, and hand back what they hold.
     *
     * @param appVersion the version of this install; null skips the kit's `minApp` check.
     * @param keys the keys a signed kit may be signed with: the ones this build ships with,
     *   unless told otherwise.
     */
    fun read(
        files: Map<String, ByteArray>,
        appVersion: String?,
        keys: List<KitKeys.Key> = KitKeys.ALL,
    ): GameKit {
        if (files.size > MAX_FILES) throw KitError("The kit has too many files")
        if (files.values.sumOf { it.size.toLong() } > MAX_BYTES) {
            throw KitError("")
        }
        files.keys.firstOrNull { !allowedName(it) }?.let {
            // Cut the name short so a long one can't flood the message.
            throw KitError("A kit can't hold \"${it.take(40)}\"")
        }
        files.forEach { (name, bytes) ->
            if (looksLikeCart(bytes)) {
                throw KitError("\"$name\" holds a game's data: a kit can't")
            }
        }
        // The pictures are checked whether or not the kit is signed.
        val pictures = files.filterKeys { PICTURE.matches(it) }
        if (pictures.size > 8) {
            throw KitError("A kit holds 8 pictures at most")
        }
        pictures.forEach { (name, bytes) -> checkPng(name, bytes) }
        val manifestBytes = files[KIT]
            ?: throw KitError("Not a game kit: it has no kit.toml")
        val text = decode(manifestBytes)
        val manifest = when {
            SIGNATURE !in files && MANIFEST !in files -> null
            SIGNATURE !in files || MANIFEST !in files ->
                throw KitError("The kit's signature is incomplete")
            else -> checkSignature(files.getValue(MANIFEST), files.getValue(SIGNATURE), files, keys)
        }
        // A signed kit may ask for a newer install than this one.
        if (manifest?.minApp != null && appVersion != null &&
            compareVersions(appVersion, manifest.minApp) < 0
        ) {
            throw KitError("This kit needs GarroMex ${manifest.minApp} or newer")
        }
        val kit = GameKits.read(text, official = manifest != null)
        // The text inside must be the kit the manifest was signed for.
        if (manifest != null &&
            (kit.info.id != manifest.id || kit.info.version != manifest.version)
        ) {
            throw KitError("The kit's signature is for another kit")
        }
        // The pictures by the names they arrived under, the names the text points at.
        return kit.copy(pictures = pictures, minApp = manifest?.minApp)
    }

    /** The bytes as UTF-8 text; malformed input throws the kit out. */
    internal fun decode(bytes: ByteArray): String = try {
        bytes.decodeToString(throwOnInvalidSequence = true)
    } catch (e: CharacterCodingException) {
        throw KitError("")
    }

    /**
     * Check a signature over any bytes: a kit's manifest or the key list's. The signature is
     * three parts: its format, the id of the key, and the signature itself in base64.
     */
    fun checkSigned(signed: ByteArray, signature: ByteArray, keys: List<KitKeys.Key>) {
        val parts = decode(signature).trim().split(*charArrayOf())
        if (parts.size != 3 || parts[0] != "") {
            throw KitError("The kit's signature isn't one this app reads")
        }
        val key = keys.firstOrNull { it.id.toString() == parts[1] }
            ?: throw KitError("The kit is signed with a key this app doesn't know")
        val signatureBytes = parts[2].decodeBase64()?.toByteArray()
            ?: throw KitError("The kit's signature isn't one this app reads")
        if (!Ed25519.verify(signed, signatureBytes, key.bytes)) {
            throw KitError("The kit was changed after it was signed")
        }
    }

    /** Check the signature over the manifest, and the manifest over every file. */
    private fun checkSignature(
        manifest: ByteArray,
        signature: ByteArray,
        files: Map<String, ByteArray>,
        keys: List<KitKeys.Key>,
    ): Manifest {
        checkSigned(manifest, signature, keys)

        // The manifest, now that it is known to be ours.
        val document = KitToml.parse(decode(manifest))
        val root = document.table("") ?: throw KitError("The kit's manifest is empty")
        if (document.tables.size != 1) throw KitError("The kit's manifest has tables it shouldn't")
        fun str(key: String): String? = (root.entries[key] as? KitValue.Str)?.value
        fun num(key: String): Long? = (root.entries[key] as? KitValue.Num)?.value
        if (num("format") != 1L) {
            // Only format 1 is read.
            throw KitError("The kit's manifest isn't one this app reads")
        }
        val listed = (root.entries["files"] as? KitValue.Arr)?.items
            ?: throw KitError("The kit's manifest lists no files")
        val claims = listed.associate { entry ->
            val pair = (entry as? KitValue.Arr)?.items
            val name = (pair?.getOrNull(0) as? KitValue.Str)?.value
            val sha = (pair?.getOrNull(1) as? KitValue.Str)?.value
            if (pair == null || pair.size != 2 || name == null || sha == null) {
                throw KitError("The kit's manifest lists a file wrongly")
            }
            name to sha.lowercase()
        }
        // Exactly the files the manifest lists, and each one of them unchanged.
        val packaged = files.keys - setOf(MANIFEST, SIGNATURE)
        if (claims.keys != packaged) {
            throw KitError("The kit's files aren't the ones it was signed with")
        }
        packaged.forEach { name ->
            val digest = files.getValue(name).toByteString().sha256().hex()
            if (digest != claims[name]) throw KitError("The kit was changed after it was signed")
        }
        return Manifest(
            id = str("") ?: throw KitError("The kit's manifest has no id"),
            version = num("version")?.toInt() ?: throw KitError("The kit's manifest has no version"),
            minApp = str("minApp"),
        )
    }

    private class Manifest(val id: String, val version: Int, val minApp: String?)

    /** Whether these bytes look like a game's data rather than anything a kit should carry. */
    fun looksLikeCart(bytes: ByteArray): Boolean {
        fun at(offset: Int, vararg signature: Int): Boolean =
            bytes.size >= offset + signature.size &&
                signature.indices.all { bytes[offset + it].toInt() and 0xFF == signature[it] }
        return at(4, 0, 0, 0, 0, 0, 0, 0, 0) ||
            at(192, 0, 0, 0, 0, 0, 0, 0, 0) ||
            at(260, 0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D)
    }

    /** A picture: the right head, and small in size and shape. */
    private fun checkPng(name: String, bytes: ByteArray) {
        if (bytes.size > 262144) {
            throw KitError("\"$name\"")
        }
        // Long enough for the header, with the expected start and first chunk type.
        val head = intArrayOf()
        if (bytes.size < 33 ||
            !head.indices.all { bytes[it].toInt() and 0xFF == head[it] } ||
            bytes.decodeToString(12, 16) != ""
        ) {
            throw KitError("\"$name\" isn't a PNG picture")
        }
        // A big-endian unsigned 32-bit number.
        fun u32(at: Int): Long =
            (0 until 4).fold(0L) { n, i -> (n shl 8) or (bytes[at + i].toLong() and 0xFF) }
        val width = u32(16)
        val height = u32(20)
        if (width !in 1L..512L || height !in 1L..512L) {
            throw KitError("\"$name\" is larger than 512 x 512")
        }
    }

    /**
     * Order two versions part by part, as numbers, as people read them.
     * A part that isn't a number counts as 0, and so does a missing one.
     */
    fun compareVersions(a: String, b: String): Int {
        fun parts(version: String) = version.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val left = parts(a)
        val right = parts(b)
        for (i in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrElse(i) { 0 }
            val r = right.getOrElse(i) { 0 }
            if (l != r) return l.compareTo(r)
        }
        return 0
    }
}
