/*
 * Turns BPS and xdelta patches into output files in a directory, picks which local file a patch
 * should be applied to, and holds a table of recognized base checksums. findBase and
 * findXdeltaBase rank and test candidate bases. apply and applyXdelta produce the patched bytes
 * and then claim a destination name under the shared outputLock. When a file at the destination
 * already has the same size and CRC-32, it is reused instead of written again. Progress callbacks
 * receive fractions from 0 to 1.
 */
package com.garromex.app

import com.garromex.app.companion.data.Crc32
import com.garromex.app.companion.data.romCrc32
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.Source
import okio.buffer
import okio.use
import java.util.UUID

object RomPatchFiles {

    /**
     * 512 MiB, expressed in bytes.
     */
    const val XDELTA_MAX_BYTES: Long = 512L * 1024 * 1024

    /**
     * Number of leading xdelta windows checked before paying for a full verification of a
     * candidate.
     */
    private const val XDELTA_PROBE_WINDOWS = 4

    /**
     * existed is true when an identical file was already at path and nothing new was kept.
     */
    data class Result(val path: Path, val existed: Boolean)

    /**
     * base is an exact match, closest is the candidate with the fewest failing windows, and
     * closestBad is that count (0 when closest is null).
     */
    class XdeltaMatch<T>(val base: T?, val closest: T?, val closestBad: Int)


    fun outputName(patchName: String, extension: String): String {
        /**
         * Keeps the text before the last dot and replaces '/' and NUL with '_', so "Hack v1.2.bps"
         * with "gba" gives "Hack v1.2.gba".
         */
        val stem = patchName
            .substringBeforeLast('.')
            .replace('/', '_')
            .replace('\u0000', '_')
            .trim()
        /**
         * A name like ".bps" leaves an empty stem, which becomes "patched".
         */
        return "${stem.ifEmpty { "patched" }}.$extension"
    }


    fun <T> findBase(
        candidates: List<T>,
        size: Long,
        crc: Long,
        sizeOf: (T) -> Long,
        crcOf: (T) -> Long,
        cached: (T) -> Boolean = { false },
        onProgress: (Float) -> Unit = {},
    ): T? {
        // A size lookup that throws drops the candidate. Sorting on !cached puts cached entries
        // first, because false sorts before true, which tries cheap CRCs early.
        val sized =
            candidates.filter { runCatching { sizeOf(it) }.getOrNull() == size }
                .sortedBy { !cached(it) }
        sized.forEachIndexed { i, candidate ->
            val candidateCrc = runCatching { crcOf(candidate) }.getOrNull()
            // Progress is reported before the comparison, so a match still advances the bar for
            // that candidate.
            onProgress((i + 1f) / sized.size)
            // A CRC lookup that throws yields null, which never equals crc.
            if (candidateCrc == crc) return candidate
        }
        return null
    }

    fun <T> findXdeltaBase(
        patch: XdeltaPatch,
        candidates: List<T>,
        pathOf: (T) -> Path?,
        nameWithoutExtOf: (T) -> String,
        sizeOf: (T) -> Long,
        secondary: () -> XdeltaPatch.Secondary? = { null },
        onProgress: (Float) -> Unit = {},
    ): XdeltaMatch<T> {
        // An unchecked patch gets no candidates tried at all.
        if (!patch.checked) return XdeltaMatch(base = null, closest = null, closestBad = 0)
        val hint = patch.sourceName?.substringBeforeLast('.')?.lowercase()
        // Candidates without a path, or whose size can't be read (treated as -1), are dropped.
        // Those too small for sourceExtent are also dropped. Names equal to the patch's recorded
        // source name sort first.
        val sized =
            candidates
                .mapNotNull { c -> pathOf(c)?.let { p -> c to p } }
                .filter { (c, _) ->
                    (runCatching { sizeOf(c) }.getOrDefault(-1L)) >= patch.sourceExtent
                }
                .sortedBy { nameWithoutExtOf(it.first).lowercase() != hint }
        val probeWindows = minOf(XDELTA_PROBE_WINDOWS, patch.windows.size)
        var closest: T? = null
        var closestBad = Int.MAX_VALUE
        // Each candidate owns the progress slice from i/size to (i+1)/size.
        sized.forEachIndexed { i, (candidate, path) ->
            val gateBase = i.toFloat() / sized.size
            // Cheap check on the first few windows before verifying the whole patch.
            val gate = runCatching {
                // A fresh secondary is opened for each verification and closed afterward if it is
                // AutoCloseable.
                val s = secondary()
                try {
                    patch.verify(path, probeWindows, s).size
                } finally {
                    (s as? AutoCloseable)?.close()
                }
            }.getOrDefault(probeWindows)
            // Passes when at most half the probed windows fail: with 4 probes, 2 bad continues and
            // 3 bad skips. With no windows, probeWindows is 0 and every candidate passes.
            if (gate * 2 <= probeWindows) {
                val bad =
                    runCatching {
                        val s = secondary()
                        try {
                            patch
                                .verify(path, secondary = s) { ratio -> onProgress(gateBase + ratio / sized.size) }
                                .size
                        } finally {
                            (s as? AutoCloseable)?.close()
                        }
                    }
                        .getOrDefault(patch.windows.size)
                if (bad == 0) return XdeltaMatch(candidate, null, 0)
                // Strict less-than keeps the earlier, better-sorted candidate on ties.
                if (bad < closestBad) {
                    closest = candidate
                    closestBad = bad
                }
            }
            onProgress((i + 1f) / sized.size)
        }
        return XdeltaMatch(null, closest, if (closest == null) 0 else closestBad)
    }

    fun applyXdelta(
        patch: XdeltaPatch,
        base: Path,
        dir: Path,
        name: String,
        secondary: XdeltaPatch.Secondary? = null,
        onProgress: (Float) -> Unit = {},
    ): Result {
        val fs = FileSystem.SYSTEM
        fs.createDirectories(dir)
        // A hidden, UUID-named temporary lets concurrent calls patch into the same directory
        // without sharing a file.
        val partial = dir / ".$name.${UUID.randomUUID()}.part"
        try {
            // The CRC is computed while streaming, so the output is never reread to compare
            // against existing files.
            val crc = Crc32()
            fs.sink(partial).buffer().use { out ->
                patch.apply(base, secondary, { ratio -> onProgress(ratio * 0.98f) }) { chunk ->
                    crc.update(chunk)
                    out.write(chunk)
                }
            }
            val outSize = fs.metadata(partial).size ?: -1L
            val outCrc = crc.value
            // Choosing a name and moving into it happen under outputLock, so apply and applyXdelta
            // in this process can't claim the same free name.
            synchronized(outputLock) {
                var index = 1
                val stem = name.substringBeforeLast('.')
                val ext = name.substringAfterLast('.')
                var destination = dir / name
                while (true) {
                    if (!fs.exists(destination)) {
                        fs.atomicMove(partial, destination)
                        onProgress(1f)
                        return Result(destination, existed = false)
                    }
                    val meta = fs.metadataOrNull(destination)
                    // An existing file with equal size and CRC is reused. The temporary is then
                    // removed in finally.
                    if (
                        meta?.size == outSize &&
                            runCatching { romCrc32(destination) }.getOrNull() == outCrc
                    ) {
                        onProgress(1f)
                        return Result(destination, existed = true)
                    }
                    // Tries "stem (2).ext", "stem (3).ext" and so on.
                    destination = dir / "$stem (${++index}).$ext"
                }
            }
        } finally {
            (secondary as? AutoCloseable)?.close()
            // Also runs after a successful move, when the temporary is already gone, so errors are
            // swallowed.
            runCatching { fs.delete(partial) }
        }
    }

    fun readPatch(source: Source): ByteArray =
        source.use {
            val out = Buffer()
            while (true) {
                // Throws once more than 134,217,728 bytes have arrived.
                if (out.size > 134_217_728L) {
                    throw BpsPatch.Error(BpsPatch.Reason.TOO_BIG)
                }
                // Never asks past cap + 1 bytes. At exactly the cap, one more byte is requested:
                // if it arrives, the next check throws, and end of input returns the capped data.
                val read = source.read(out, minOf(65_536L, 134_217_728L + 1 - out.size))
                if (read == -1L) break
            }
            out.readByteArray()
        }

    fun apply(
        patch: BpsPatch,
        dir: Path,
        name: String,
        readBase: () -> Source,
        onProgress: (Float) -> Unit = {},
    ): Result {
        // Written as a subtraction so the combined source and target size is checked without
        // adding the two.
        if (patch.sourceSize > 134_217_728L - patch.targetSize) {
            throw BpsPatch.Error(BpsPatch.Reason.TOO_BIG)
        }
        onProgress(0f)
        val base =
            readBase().buffer().use { src ->
                if (!src.request(patch.sourceSize)) throw BpsPatch.Error(BpsPatch.Reason.WRONG_SOURCE)
                val bytes = src.readByteArray(patch.sourceSize)
                if (!src.exhausted()) throw BpsPatch.Error(BpsPatch.Reason.WRONG_SOURCE)
                bytes
            }
        onProgress(0.1f)
        // Reading covers progress 0 to 0.1, patching 0.1 to 0.9, and publish covers the rest.
        val output = patch.apply(base) { ratio -> onProgress(0.1f + ratio * 0.8f) }
        return synchronized(outputLock) { publish(dir, name, output, patch.targetCrc, onProgress) }
    }

    private val outputLock = Any()

    /**
     * Must be called holding outputLock. The temporary name comes from the destination, unlike the
     * UUID name in applyXdelta.
     */
    private fun publish(
        dir: Path,
        name: String,
        bytes: ByteArray,
        crc: Long,
        onProgress: (Float) -> Unit,
    ): Result {
        val fs = FileSystem.SYSTEM
        fs.createDirectories(dir)
        var index = 1
        val ext = name.substringAfterLast('.')
        val stem = name.substringBeforeLast('.')
        var destination = dir / name
        while (true) {
            if (fs.exists(destination)) {
                val onDisk = fs.metadataOrNull(destination)
                if (
                    onDisk?.size == bytes.size.toLong() &&
                        runCatching { romCrc32(destination) }.getOrNull() == crc
                ) {
                    onProgress(1f)
                    return Result(destination, existed = true)
                }
                destination = dir / "$stem (${++index}).$ext"
                continue
            }
            val partial = dir / ".${destination.name}.part"
            try {
                fs.sink(partial).buffer().use { sink ->
                    var written = 0
                    while (written < bytes.size) {
                        // Writes in 1,048,576-byte chunks to report progress. An empty output
                        // skips the loop, so there is no division by zero.
                        val chunk = minOf(1 shl 20, bytes.size - written)
                        sink.write(bytes, written, chunk)
                        written += chunk
                        onProgress(0.9f + written * 0.1f / bytes.size)
                    }
                }
                fs.atomicMove(partial, destination)
            } catch (failure: Throwable) {
                runCatching { fs.delete(partial) }
                throw failure
            }
            runCatching { fs.delete(partial) }
            onProgress(1f)
            return Result(destination, existed = false)
        }
    }

    /**
     * Maps a base file's CRC-32 to a display name for recognized bases.
     */
    val KNOWN_BASES: Map<Long, String> = mapOf(
        // Gen 3
        0xDD88761CL to "Pokémon FireRed (USA)",
        0x84EE4776L to "Pokémon FireRed (USA, Europe) (Rev 1)",
        0xD69C96CCL to "Pokémon LeafGreen (USA)",
        0xDAFFECECL to "Pokémon LeafGreen (USA, Europe) (Rev 1)",
        0x1F1C08FBL to "Pokémon Emerald (USA, Europe)",
        0x61641576L to "Pokémon Ruby (USA, Europe) (Rev 1)",
        0xAEAC73E6L to "Pokémon Ruby (USA, Europe) (Rev 2)",
        0xBAFEDAE5L to "Pokémon Sapphire (USA, Europe) (Rev 1)",
        0x9CC4410EL to "Pokémon Sapphire (USA, Europe) (Rev 2)",
        // Gen 1
        0x9F7FDD53L to "Pokémon Red (USA, Europe)",
        0xD6DA8A1AL to "Pokémon Blue (USA, Europe)",
        0x7D527D62L to "Pokémon Yellow (USA, Europe)",
        // Gen 2
        0xEE6F5188L to "Pokémon Crystal (USA)",
        0x3358E30AL to "Pokémon Crystal (USA, Europe) (Rev 1)",
        0xBB6DD80CL to "Pokémon Crystal (Australia)",
        0x6BDE3C3EL to "Pokémon Gold (USA, Europe)",
        0x8AD48636L to "Pokémon Silver (USA, Europe)",
    )
}
