package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.LookArt
import com.garromex.app.companion.data.LookBlob
import com.garromex.app.companion.data.LookChar
import com.garromex.app.companion.data.LookPart
import com.garromex.app.companion.data.PlayerLook
import com.garromex.app.companion.data.crc32
import okio.Path

/**
 * Builds the 21 536-byte partner artifact:
 *
 *   39 sheet frames    in [PartnerFrames] order (WALK 0-8, RUN 9-17, MACH 18-26,
 *                      ACRO 27-35, SURF 36-38), 512 B each, appended sequentially,
 *                      re-mapped through the worn look when one differs from the own.
 *   surf blob          1536 B, copied from the ROM.
 *   palette            32 B, the worn look's palette else the own overworld palette.
 */
object PartnerArt {

    /**
     * 39 sheet frames plus the three 512-byte frames of the surf blob (1536 / 512), addressed as
     * 39-41 by PartnerFrames.blob.
     */
    const val FRAMES = 42
    /**
     * 39 * 512 + 1536 + 32 = 19968 + 1536 + 32 = 21536.
     */
    const val ART_BYTES = 21536

    private const val BLOB_BYTES = 1536
    private val FIRST_NINE = (0..8).toList()

    /** Sheets in artifact order, each with the frame indices taken from it. */
    private val SHEETS: List<Pair<LookPart, List<Int>>> = listOf(
        LookPart.EM_WALKING to FIRST_NINE,
        LookPart.EM_RUNNING to FIRST_NINE,
        LookPart.EM_MACH_BIKE to FIRST_NINE,
        LookPart.EM_ACRO_BIKE to FIRST_NINE,
        LookPart.EM_SURFING to listOf(0, 2, 4),
    )

    /** ROM offsets where the surf blob may be found. */
    val SURF_BLOB_OFFSETS = intArrayOf(0x4F5418, 0x507148)

    /**
     * Pure assembly. [own]/[worn] are the part byte-maps for [me] and the worn [look]
     * (== [me] or null assembles [me] unchanged). [rom] supplies the surf blob.
     * Null when anything is missing.
     */
    fun pack(
        own: Map<LookPart, ByteArray>,
        worn: Map<LookPart, ByteArray>?,
        me: LookChar,
        look: LookChar?,
        rom: ByteArray,
    ): ByteArray? {
        val blob = surfBlob(rom) ?: return null
        return assemble(own, worn, me, look, blob)
    }

    /** The partner artifact bytes, or null when the sprite data is not present yet. */
    fun build(filesDir: Path, rom: ByteArray, female: Boolean, look: LookChar?): ByteArray? {
        // Checks the ROM first, so no scan runs and nothing is kept when the surf blob is absent.
        if (surfBlob(rom) == null) return null
        val me = if (female) LookChar.MAY else LookChar.BRENDAN
        // When no stored look exists, the ROM is scanned and kept, then reloaded. If the reload
        // also fails, the parts are taken straight from the scan, and any missing part makes build
        // return null.
        val own = LookArt.load(filesDir, me) ?: run {
            val scan = PlayerLook.scan(rom)
            LookArt.keep(filesDir, scan)
            LookArt.load(filesDir, me) ?: LookBlob.entries.filter { it.char == me }
                .associate { it.part to (scan.data(me, it.part) ?: return null) }
        }
        // A worn look that cannot be loaded fails the whole build instead of falling back to the
        // own look.
        val worn = look?.takeIf { it != me }?.let { LookArt.load(filesDir, it) ?: return null }
        return pack(own, worn, me, if (worn != null) look else null, rom)
    }

    /** The [BLOB_BYTES] surf blob at the first known offset whose CRC-32 matches;
     *  null if none is present in [rom]. */
    fun surfBlob(rom: ByteArray): ByteArray? {
        for (off in SURF_BLOB_OFFSETS) {
            if (rom.size < off + BLOB_BYTES) continue
            val blob = rom.copyOfRange(off, off + BLOB_BYTES)
            // A blob is accepted only when its CRC-32 matches, so other data at a listed offset is
            // skipped.
            if (crc32(blob) == 4074718413L) return blob
        }
        return null
    }

    internal fun assemble(
        own: Map<LookPart, ByteArray>,
        worn: Map<LookPart, ByteArray>?,
        me: LookChar,
        look: LookChar?,
        blob: ByteArray,
    ): ByteArray? {
        if (blob.size != BLOB_BYTES) return null
        val owner = own::get
        // Remapping happens only when both the worn look and its parts are present and differ from
        // me.
        val differ = look != null && worn != null && look != me
        val w = if (differ) PlayerLook.wear(me, look!!, worn!!, owner) ?: return null else null
        val out = ByteArray(ART_BYTES)
        var p = 0

        for ((part, take) in SHEETS) {
            val frames: List<ByteArray> = if (differ) {
                PlayerLook.sheet(part, me, look!!, worn!!, owner) ?: return null
            } else {
                val d = own[part] ?: return null
                (0 until d.size / part.frameBytes).map { d.copyOfRange(it * part.frameBytes, (it + 1) * part.frameBytes) }
            }
            // The highest taken index must exist: walking needs 9 frames, surfing 5.
            if (frames.size <= take.max()) return null
            for (fi in take) {
                var f = frames[fi]
                // Only 256- and 512-byte frames are accepted; any other size rejects the artifact.
                if (f.size == 256) f = PlayerLook.widen(f)   // short frame -> 512 B
                if (f.size != 512) return null
                val shown = if (w != null) PlayerLook.remap(f, w.map) else f
                shown.copyInto(out, p); p += 512
            }
        }

        blob.copyInto(out, p); p += BLOB_BYTES
        // Uses the worn look's palette when remapping, else the own OW_PAL part.
        val pal = w?.pal ?: own[LookPart.OW_PAL] ?: return null
        if (pal.size != 32) return null
        pal.copyInto(out, p)
        return out
    }
}
