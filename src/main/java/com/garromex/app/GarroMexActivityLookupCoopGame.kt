package com.garromex.app

import com.garromex.app.companion.coop.CoopEndpointSession
import com.garromex.app.companion.coop.CoopGameSelection
import com.garromex.app.companion.coop.coopRetailSha1
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath
import okio.source

/**
 * Looks up the co-op game for the ROM's retail hash on the IO dispatcher;
 * only a decided pair whose ROM matches the expected hash gets a [CoopLock].
 */
internal suspend fun GarroMexActivity.lookupCoopGame(
    code: String,
    rev: Int,
    r: File,
    endpoint: CoopEndpointSession,
    save: File,
): Pair<CoopGameSelection, CoopLock?> = withContext(Dispatchers.IO) {
    val size = RomArchive.romSize(r)
    // coopRetailSha1 picks between hashing the file and streaming the archive, from code, rev and
    // size.
    val sha1 = coopRetailSha1(
        code, rev, size,
        { RomIdentity.sha1(r) },
        {
            RomArchive.open(r).source()
        },
    )
    val leg = endpoint.lookupGame(sha1, save.toOkioPath())
    // With no decided pair, or a different ROM hash, the game selection is still returned and the
    // lock is null.
    val clientHatch = leg.decide(cheatsLoaded).pair?.takeIf {
        leg.romSha1 == "f3ae088181bf583e55daf962a92bb46f4f1d07b7"
    }
    leg to clientHatch?.let { makeCoopLock(it) }
}
