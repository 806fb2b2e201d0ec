package com.garromex.app

import java.io.File

/**
 * Dated copies of battery saves, kept in a `garromex-backups` folder beside
 * each save and pruned to the newest [Settings.keep].
 */
object SaveBackups {
    /** Name of the backup folder in a save's folder. */
    const val FOLDER = "garromex-backups"

    /**
     * How backups are taken: [whilePlaying] allows the unforced snapshots taken
     * during play, at most one per [intervalMs]; [keep] backups are kept per save.
     */
    class Settings(
        val whilePlaying: Boolean = true,
        val keep: Int = 10,
        val intervalMs: Long = 10 * 60 * 1000L,
    ) {
        companion object
    }

    @Volatile
    var settings: Settings = Settings()

    /** The backup folder of [save]. */
    fun dir(save: File): File = File(save.absoluteFile.parentFile, FOLDER)

    /** [save]'s backups, newest first. */
    fun list(save: File): List<File> {
        val named = GameSaves.backupPattern(save.nameWithoutExtension, save.extension)
        return dir(save).listFiles()
            ?.filter { it.isFile && named.matches(it.name) }
            ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .orEmpty()
    }

    /** Whether two saves hold the same bytes. */
    fun sameSave(a: ByteArray, b: ByteArray): Boolean = a.contentEquals(b)

    /**
     * Copies [save] into a new dated backup and returns it; null when there is
     * no save, the newest backup already holds these bytes, or (unless [force])
     * backups while playing are off or the newest one is younger than the interval.
     */
    @Synchronized
    fun snapshot(save: File, force: Boolean = false, now: Long = System.currentTimeMillis()): File? {
        if (!save.isFile || save.length() == 0L) return null
        val s = settings
        val latest = list(save).firstOrNull()
        if (!force && (!s.whilePlaying || (latest != null && now - latest.lastModified() < s.intervalMs))) return null
        val bytes = save.readBytes()
        if (latest != null && latest.length() == bytes.size.toLong() && sameSave(latest.readBytes(), bytes)) return null
        val dir = dir(save)
        dir.mkdirs()
        var target = File(dir, GameSaves.backupName(save.name, now))
        var n = 2
        while (target.exists()) target = File(dir, GameSaves.backupName(save.name, now, n++))
        val tmp = File(dir, ".${target.name}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            tmp.delete()
            return null
        }
        target.setLastModified(now)
        // Oldest beyond the kept count go.
        list(save).drop(s.keep.coerceAtLeast(1)).forEach { it.delete() }
        return target
    }
}
