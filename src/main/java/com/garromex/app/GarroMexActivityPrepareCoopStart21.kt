/*
 * Resolves the co-op game for a ROM and builds a CoopLock only when the decided pair passes the
 * hash check; the selection is returned either way.
 */
package com.garromex.app

import com.garromex.app.companion.coop.CoopEndpointSession
import com.garromex.app.companion.coop.CoopGameSelection
import com.garromex.app.companion.coop.coopRetailSha1
import java.io.File
import okio.Path.Companion.toOkioPath
import okio.source

/** Body of [lookupCoopGame], run on the IO dispatcher. */
private suspend fun GarroMexActivity.prepareCoopStart21(
    code: String,
    rev: Int,
    r: File,
    endpoint: CoopEndpointSession,
    save: File,
): Pair<CoopGameSelection, CoopLock?> {
    val size = RomArchive.romSize(r)
    // Hashing and stream opening are passed in as lambdas rather than run here.
    val sha1 = coopRetailSha1(
        code, rev, size,
        { RomIdentity.sha1(r) },
        {
            RomArchive.open(r).source()
        },
    )
    val leg = endpoint.lookupGame(sha1, save.toOkioPath())
    // This is null unless decide yields a pair and the looked-up romSha1 equals the fixed hash.
    val clientHatch = leg.decide(cheatsLoaded).pair
        ?.takeIf { leg.romSha1 == "f3ae088181bf583e55daf962a92bb46f4f1d07b7" }
    return leg to clientHatch?.let { makeCoopLock(it) }
}
