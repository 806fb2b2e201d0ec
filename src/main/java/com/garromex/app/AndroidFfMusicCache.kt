package com.garromex.app

import android.util.Log
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * Baut einen [FfMusicCache] unter [filesDir]: freier Platz aus dem Dateisystem, Log unter dem
 * Tag `garromex`.
 */
internal fun androidFfMusicCache(
    filesDir: File,
    crc: String,
    gameBoy: Boolean = false,
): FfMusicCache = FfMusicCache(
    root = filesDir.toOkioPath(),
    crc = crc,
    gameBoy = gameBoy,
    freeBytes = { filesDir.usableSpace },
    onLog = { Log.i("garromex", it) },
)

/**
 * Bereitet den Cache auf Android vor; gewartet wird mit [Thread.sleep].
 */
internal fun FfMusicCache.prepareOnAndroid(waiting: () -> Boolean) {
    // sleep is Thread.sleep, which blocks the calling thread while waiting. The result of
    // setLastModified is not checked.
    prepare(
        waiting = waiting,
        // Die FLAC uebernimmt das Aenderungsdatum der WAV.
        preserveAge = { wav, flac -> flac.toFile().setLastModified(wav.toFile().lastModified()) },
        sleep = Thread::sleep,
    )
}
