package com.garromex.app.n3ds

import com.garromex.app.companion.data.GameKind
import java.io.File
import java.io.RandomAccessFile

/**
 * Identifies an imported Nintendo 3DS cartridge dump by reading its title id out of the ROM's
 * NCSD/NCCH headers; the title id routes to the right [GameKind].
 *
 * The NCSD header (first 0x200 bytes) carries the `le64` title id at +0x108 and, at +0x120, the
 * offset of the first NCCH in 0x200-byte units; the NCCH header carries its own `le64` title id at
 * +0x118 and a flags byte at +0x18F whose bit 0x04 marks a decrypted (NoCrypto) ROM.
 * [supported] = known title AND decrypted.
 */
object N3dsCart {

    /** Pokémon X (USA): title id. */
    const val POKEMON_X_USA = 0x0004000000055D00L
    /** Pokémon Y (USA): title id. */
    const val POKEMON_Y_USA = 0x0004000000055E00L

    /** Pokémon X (legacy): title id. */
    const val POKEMON_X_LEGACY = 0x000400000E4C3100L
    /** Pokémon Y (legacy): title id. */
    const val POKEMON_Y_LEGACY = 0x000400000E4C3200L

    /** Pokémon Omega Ruby (USA): title id. */
    const val POKEMON_OR_USA = 0x000400000011c400L
    /** Pokémon Alpha Sapphire (USA): title id. */
    const val POKEMON_AS_USA = 0x000400000011c500L
    /** Pokémon Sun (USA): title id. */
    const val POKEMON_SUN_USA = 0x0004000000164800L
    /** Pokémon Moon (USA): title id. */
    const val POKEMON_MOON_USA = 0x0004000000175E00L


    /** Title id -> the [GameKind] routed to the companion. */
    val KINDS = mapOf(
        POKEMON_X_USA to GameKind.POKEMON_X,
        POKEMON_Y_USA to GameKind.POKEMON_Y,
        POKEMON_X_LEGACY to GameKind.POKEMON_X,
        POKEMON_Y_LEGACY to GameKind.POKEMON_Y,
        POKEMON_OR_USA to GameKind.POKEMON_OMEGA_RUBY,
        POKEMON_AS_USA to GameKind.POKEMON_ALPHA_SAPPHIRE,
        POKEMON_SUN_USA to GameKind.POKEMON_SUN,
        POKEMON_MOON_USA to GameKind.POKEMON_MOON,
    )

    /** The 3DS title ids PokéDaisy supports. */
    val SUPPORTED: Set<Long> get() = KINDS.keys

    /**
     * Z3dsFile.head is asked for ncchOff + 0x200 bytes, so this cap bounds that read to just over
     * 16 MiB.
     */
    private const val MAX_COMPRESSED_NCCH = 16L * 1024 * 1024

    /** Import extensions: a raw `.3ds`/`.cci` (NCSD), a `.cxi` (NCCH), or a compressed
     *  [Z3dsFile.EXTENSIONS] dump. */
    val EXTENSIONS = setOf("3ds", "cci", "cxi") + Z3dsFile.EXTENSIONS

    /**
     * Matching is case-insensitive, so an upper-case extension is treated the same way.
     */
    fun compressed(f: File) = f.extension.lowercase() in Z3dsFile.EXTENSIONS

    /** The [GameKind] this cart routes to, defaulting to Pokémon X. */
    fun kindOf(titleId: Long): GameKind = KINDS[titleId] ?: GameKind.POKEMON_X


    /**
     * The extension check runs first, so files with other extensions are never opened.
     */
    fun isCart(f: File): Boolean = f.extension.lowercase() in EXTENSIONS && header(f) != null

    /**
     * The cart's [Header]: its title id + decryption flag. A raw NCSD/NCCH file is read via
     * `RandomAccessFile`; a compressed dump via [Z3dsFile], which is accepted only when it wraps an
     * NCSD whose first NCCH lies within [MAX_COMPRESSED_NCCH]. Null on any I/O or format error.
     */
    fun header(f: File): Header? = runCatching {
        // Compression is decided by extension alone, not by the file's contents.
        if (compressed(f)) {
            val z = Z3dsFile.header(f) ?: return@runCatching null
            // Only a compressed dump wrapping an NCSD is accepted; a compressed NCCH yields null.
            when (z.underlyingMagic) {
                "NCSD" -> {
                    val h = Z3dsFile.head(f, 0x200) ?: return@runCatching null
                    headerOf(h) { ncchOff ->
                        if (ncchOff > MAX_COMPRESSED_NCCH) null
                        else Z3dsFile.head(f, (ncchOff + 0x200).toInt())?.copyOfRange(ncchOff.toInt(), ncchOff.toInt() + 0x200)
                    }
                }
                else -> null
            }
        } else RandomAccessFile(f, "r").use { raf ->
            val h = ByteArray(0x200); raf.readFully(h)
            // A truncated file makes readFully throw, which runCatching turns into null.
            headerOf(h) { ncchOff -> ByteArray(0x200).also { raf.seek(ncchOff); raf.readFully(it) } }
        }
    }.getOrNull()

    /** Parse the cart header ([h] = bytes @0..0x200) into a [Header]; on an NCSD, [ncchAt] returns the
     *  0x200-byte NCCH header at the given byte offset, letting one path serve both raw-file and
     *  compressed reads. */
    internal fun headerOf(h: ByteArray, ncchAt: (Long) -> ByteArray?): Header? = when {
        // A bare NCCH carries both the title id and the NoCrypto flag in the header at offset 0.
        h.ascii(0x100, 4) == "NCCH" -> Header(h.le64(0x118), h[0x18F].toInt() and 0x04 != 0)
        h.ascii(0x100, 4) == "NCSD" -> {
            val id = h.le64(0x108)
            // The unit count is masked to unsigned before scaling, e.g. 0x4000 units × 0x200 =
            // 0x800000 bytes; values of 0x80000000 or more stay positive.
            val nc = ncchAt((h.le32(0x120).toLong() and 0xFFFFFFFFL) * 0x200L) ?: return null
            // The title id comes from the NCSD, but the decrypted flag comes from the first NCCH.
            if (nc.ascii(0x100, 4) != "NCCH") null else Header(id, nc[0x18F].toInt() and 0x04 != 0)
        }
        else -> null
    }

    /** True iff [f] has a readable header with a known title id AND is decrypted. */
    fun supported(f: File): Boolean = header(f)?.let { it.decrypted && it.titleId in SUPPORTED } == true

    private fun ByteArray.ascii(at: Int, len: Int) = String(this, at, len, Charsets.US_ASCII)
    private fun ByteArray.le32(at: Int) = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8) or
            ((this[at + 2].toInt() and 0xFF) shl 16) or ((this[at + 3].toInt() and 0xFF) shl 24)
    /**
     * The low word is masked so its sign bit cannot fill the upper 32 bits.
     */
    private fun ByteArray.le64(at: Int) = (le32(at).toLong() and 0xFFFFFFFFL) or (le32(at + 4).toLong() shl 32)

    /** Cart header facts PokéDaisy needs: the title [titleId] (→ [GameKind] via [kindOf]) and
     *  [decrypted] (see [supported]). */
    class Header(val titleId: Long, val decrypted: Boolean)
}
