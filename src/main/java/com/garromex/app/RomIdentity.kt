package com.garromex.app

import com.garromex.app.companion.data.RomIdentityReader

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlin.Pair

import okio.source

/**
 * A ROM's identity from its header. The logic lives in the shared
 * [RomIdentityReader]; this file supplies the file-specific reads.
 */
internal object RomIdentity {
    /** A header reader over [rom], read through [RomArchive] so archived ROMs work too. */
    internal fun reader(rom: File) = RomIdentityReader(
        readAtSource = { offset, len -> RomArchive.readAt(rom, offset, len) },
        openSource = { RomArchive.open(rom).source() },
    )

    /** The game code from the cart header. */
    fun gameCode(rom: File) = reader(rom).gameCode()

    /**
     * Each call builds a new reader and reads the file again. Only isNds caches its answer.
     */
    fun isGameBoy(rom: File) = reader(rom).isGameBoy()

    /**
     * Read through RomArchive like the other checks, so an archived ROM is judged by its content.
     */
    fun isGameBoyColor(rom: File) = reader(rom).isGameBoyColor()
    /**
     * Results of [isNds], keyed by path, size and modification time so each ROM is read once.
     */
    private val ndsSeen = ConcurrentHashMap<String, Boolean>()

    /** Whether [rom] is an NDS ROM, cached per file version. */
    fun isNds(rom: File): Boolean =
        ndsSeen.getOrPut("${rom.absolutePath}:${rom.length()}:${rom.lastModified()}") { reader(rom).isNds() }

    /**
     * The NDS header's game code, or null. It is not cached, so a changed file is read afresh.
     */
    fun ndsGameCode(rom: File): String? = reader(rom).ndsGameCode()

    /** The NDS header's revision, or null. */
    fun ndsRevision(rom: File): Int? = reader(rom).ndsRevision()

    /** Whether the bytes look like a supported ROM, rather than trusting the extension. */
    fun looksLikeRom(rom: File) = reader(rom).looksLikeRom()
    /** The title the header itself carries. */
    fun headerTitle(rom: File): String? = reader(rom).headerTitle()

    /** The header's revision byte, or null. */
    fun revision(rom: File): Int? = reader(rom).revision()

    /** The header's code and revision; [nds] reads it as an NDS header. */
    fun header(rom: File, nds: Boolean = false): Pair<String, Int>? = reader(rom).header(nds)
    /** The SHA-1 of the ROM, or null. */
    fun sha1(rom: File): String? = reader(rom).sha1()

    /**
     * The MD5 of the ROM, or null. It is computed again on every call.
     */
    fun md5(rom: File): String? = reader(rom).md5()

    /** The RetroAchievements hash of the ROM, or null. */
    fun raHash(rom: File): String? = reader(rom).raHash()

    /** The RetroAchievements console id of the ROM. */
    fun raConsole(rom: File): Int = reader(rom).raConsole()

    /** The RetroAchievements hash of an NDS ROM, or null. */
    fun ndsRaHash(rom: File): String? = reader(rom).ndsRaHash()

    /** Whether the NDS secure area is encrypted. */
    fun ndsSecureAreaEncrypted(rom: File): Boolean = reader(rom).ndsSecureAreaEncrypted()

    /** True when the file is too short to be a complete NDS cart. */
    fun ndsCutShort(rom: File): Boolean = reader(rom).ndsCutShort()
}
