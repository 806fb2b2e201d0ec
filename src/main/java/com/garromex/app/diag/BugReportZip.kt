package com.garromex.app.diag

import com.garromex.app.companion.data.crc32
import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import okio.Buffer
import okio.BufferedSink
import okio.DeflaterSink
import okio.FileSystem
import okio.Path
import okio.buffer
import java.util.zip.Deflater

/**
 * Writes the bug-report archive: the generated reports, a size-budgeted
 * selection of log sessions (each line passed through the [LogRedactor])
 * and optional screenshots.
 *
 * The zip is hand-crafted. Entries are written as RAW DEFLATE (method 8) when
 * that is smaller and STORED otherwise; the central header records the true
 * method and sizes per entry.
 */
object BugReportZip {
    private const val LOCAL_FILE_HEADER_SIG = 0x04034b50
    private const val CENTRAL_DIR_HEADER_SIG = 0x02014b50
    private const val END_OF_CENTRAL_DIR_SIG = 0x06054b50
    private const val FLAG_UTF8 = 0x0800
    private const val METHOD_STORED = 0
    private const val METHOD_DEFLATED = 8

    private const val MIN_LOG_BUDGET = 256L * 1024L

    /**
     * Builds the archive in [outDir], clearing every file already there, and
     * starts from 6 MiB of log bytes, halving the budget (via [BugReportLogs])
     * until the zip fits 2 MiB or the budget has fallen below [MIN_LOG_BUDGET].
     *
     * [makeContent] receives the packaged log-entry names and returns the
     * report content for exactly those entries. Returns the final archive
     * together with the content that was written into it.
     */
    fun build(
        outDir: Path,
        stamp: String,
        sessions: List<Path>,
        redactor: LogRedactor,
        screenshots: List<Pair<String, ByteArray>> = emptyList(),
        makeContent: (List<String>) -> BugReportContent,
    ): Pair<Path, BugReportContent> {
        // Every file already in outDir is deleted, not only earlier archives, so the directory
        // holds only this archive afterwards.
        outDir.mkdirs()
        for (old in outDir.listFiles()) old.delete()

        // The budget runs 6 MiB, 3 MiB, 1.5 MiB, 768 KiB, 384 KiB, 192 KiB, so at most six
        // archives are written. The last one is returned even if it exceeds 2 MiB.
        var budget = 6 * 1024 * 1024L
        while (true) {
            val pool = BugReportLogs.select(sessions, budget)
            // Content is rebuilt on every pass so the report lists exactly the sessions packaged
            // at this budget.
            val content = makeContent(pool.map { it.first })
            val outFile = outDir.resolve("garromex-report-$stamp.zip")
            write(outFile, content, pool, redactor, screenshots)
            val size = outFile.length
            if (size <= 2 * 1024 * 1024L || budget < MIN_LOG_BUDGET) {
                return outFile to content
            }
            outFile.delete()
            budget /= 2
        }
    }

    fun write(
        outFile: Path,
        content: BugReportContent,
        logs: List<Pair<String, Path>>,
        redactor: LogRedactor,
        // Screenshots: one stored PNG entry each under "screenshots/".
        screenshots: List<Pair<String, ByteArray>> = emptyList(),
    ) {
        outFile.parent?.let { it.mkdirs() }
        FileSystem.SYSTEM.sink(outFile).buffer().use { sink ->
            val writer = Writer(sink)
            writer.add("report.txt", content.text().encodeToByteArray(), deflate = true)
            writer.add("report.json", content.json().encodeToByteArray(), deflate = true)
            for ((name, path) in logs) {
                // An unreadable session becomes an empty entry under its name, so one bad log
                // doesn't abort the archive.
                val raw = runCatching { readRedacted(path, redactor) }.getOrDefault(ByteArray(0))
                writer.add(name, raw, deflate = true)
            }
            // Already-compressed PNGs are stored as-is.
            for ((name, png) in screenshots) writer.add("screenshots/$name.png", png, deflate = false)
            writer.finish()
        }
    }

    private fun readRedacted(path: Path, redactor: LogRedactor): ByteArray {
        val sb = StringBuilder()
        FileSystem.SYSTEM.source(path).buffer().use { src ->
            var line = src.readUtf8Line()
            while (line != null) {
                sb.append(redactor.line(line)).append('\n')
                line = src.readUtf8Line()
            }
        }
        // Every line gets a trailing newline, including a final line that had none.
        return sb.toString().encodeToByteArray()
    }

    /**
     * RAW DEFLATE (no zlib header) body via okio's [DeflaterSink]. Null when
     * the deflated stream is too short to hold the zlib header and trailer.
     */
    private fun rawDeflate(raw: ByteArray): ByteArray? {
        val deflated = Buffer()
        // use() closes the sink, which finishes the deflate stream into deflated. It must run
        // before the bytes are read.
        DeflaterSink(deflated, Deflater()).use { it.write(Buffer().write(raw), raw.size.toLong()) }
        val bytes = deflated.readByteArray()
        if (bytes.size < 6) return null
        // Drop the 2-byte zlib header and the 4-byte Adler-32 trailer.
        return bytes.copyOfRange(2, bytes.size - 4)
    }

    private class Writer(private val sink: BufferedSink) {
        private class CentralEntry(
            val nameBytes: ByteArray,
            val method: Int,
            val crc: Long,
            val compressedSize: Int,
            val uncompressedSize: Int,
            val localOffset: Long,
        )

        /**
         * Counts bytes from the start of the file. Only add and finish write to the fresh sink, so
         * this stays equal to the file position.
         */
        private var offset = 0L
        private val entries = mutableListOf<CentralEntry>()

        fun add(name: String, raw: ByteArray, deflate: Boolean) {
            val nameBytes = name.encodeToByteArray()
            val deflated = if (deflate && raw.isNotEmpty()) rawDeflate(raw) else null
            // Deflate is kept only when strictly smaller. A tie or growth stores the raw bytes.
            val method = if (deflated != null && deflated.size < raw.size) METHOD_DEFLATED else METHOD_STORED
            val data = if (method == METHOD_DEFLATED) deflated!! else raw
            // The CRC is always over the uncompressed bytes, whichever method is used.
            val crc = crc32(raw)
            val localOffset = offset

            sink.writeIntLe(LOCAL_FILE_HEADER_SIG)
            sink.writeShortLe(20) // version needed
            // Bit 11 marks entry names as UTF-8, matching encodeToByteArray.
            sink.writeShortLe(FLAG_UTF8)
            sink.writeShortLe(method)
            sink.writeShortLe(0) // mod time
            sink.writeShortLe(0) // mod date
            sink.writeIntLe(crc.toInt())
            // No ZIP64 records are written, so sizes and offsets are stored as 32-bit fields.
            sink.writeIntLe(data.size) // compressed size
            sink.writeIntLe(raw.size) // uncompressed size
            sink.writeShortLe(nameBytes.size)
            sink.writeShortLe(0) // extra length
            sink.write(nameBytes)
            sink.write(data)
            // The local header is 30 fixed bytes. For "report.txt" (10 bytes) with 100 data bytes,
            // the offset advances 140.
            offset += 30 + nameBytes.size + data.size

            entries += CentralEntry(nameBytes, method, crc, data.size, raw.size, localOffset)
        }

        fun finish() {
            val centralStart = offset
            for (e in entries) {
                sink.writeIntLe(CENTRAL_DIR_HEADER_SIG)
                sink.writeShortLe(20) // version made by
                sink.writeShortLe(20) // version needed
                sink.writeShortLe(FLAG_UTF8)
                sink.writeShortLe(e.method)
                sink.writeShortLe(0) // mod time
                sink.writeShortLe(0) // mod date
                sink.writeIntLe(e.crc.toInt())
                sink.writeIntLe(e.compressedSize)
                sink.writeIntLe(e.uncompressedSize)
                sink.writeShortLe(e.nameBytes.size)
                sink.writeShortLe(0) // extra length
                sink.writeShortLe(0) // comment length
                sink.writeShortLe(0) // disk number
                sink.writeShortLe(0) // internal attrs
                sink.writeIntLe(0) // external attrs
                // This points at the entry's local header, not at its data.
                sink.writeIntLe(e.localOffset.toInt())
                sink.write(e.nameBytes)
                // The central header is 46 fixed bytes plus the name.
                offset += 46 + e.nameBytes.size
            }
            val centralSize = offset - centralStart

            sink.writeIntLe(END_OF_CENTRAL_DIR_SIG)
            sink.writeShortLe(0) // disk number
            sink.writeShortLe(0) // disk with central dir
            sink.writeShortLe(entries.size) // entries on this disk
            sink.writeShortLe(entries.size) // total entries
            sink.writeIntLe(centralSize.toInt())
            // The central directory begins right after the last entry's data.
            sink.writeIntLe(centralStart.toInt())
            sink.writeShortLe(0) // comment length
            sink.flush()
        }
    }
}
