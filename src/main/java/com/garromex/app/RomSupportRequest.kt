/*
 * Builds a support-request URL for a ROM by gathering its title, game code, revision, Game Boy
 * flag, size and SHA-1, and passing them to RomSupportRequestUrl.build.
 */
package com.garromex.app

import com.garromex.app.companion.data.RomSupportRequestUrl
import java.io.File

object RomSupportRequest {
    fun url(
        rom: File,
        sha1: String? = RomIdentity.sha1(rom),
    ): String {
        val title = RomArchive.baseName(rom)
        val gameId = RomIdentity.gameCode(rom)
        val revision = RomIdentity.revision(rom)
        val gameBoy = RomIdentity.isGameBoy(rom)
        // If reading the ROM size throws or gives null, the file's raw length is used instead.
        val size = runCatching { RomArchive.romSize(rom) }.getOrNull() ?: rom.length()
        return RomSupportRequestUrl.build(title, gameId, revision, gameBoy, size, sha1)
    }
}
