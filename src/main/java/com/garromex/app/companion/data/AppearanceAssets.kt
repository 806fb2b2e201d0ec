package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

// Reads games and keeps what a player look is built from under filesDir: the
// hero sprites, the text art and the follower art.
class AppearanceAssets(private val filesDir: Path) {

   class Kept(
      val scan: PlayerLook.Scan,
      val heroes: List<LookChar>,
      val text: List<LookEngine>,
      val followers: Int
   )

   // runs the scan (unless one is given) and keeps every part of it
   fun keep(bytes: ByteArray, scan: PlayerLook.Scan = PlayerLook.scan(bytes, TextBlob.entries)): Kept {
      val heroes = LookArt.keep(filesDir, scan)
      val text = TextArt.keep(filesDir, scan)
      /**
       * Follower art comes from the raw bytes, not from the scan.
       */
      val followers = MonArt.keep(filesDir, bytes)
      return Kept(scan, heroes, text, followers)
   }

   // keeps the follower art alone
   fun keepFollowers(bytes: ByteArray): Int = MonArt.keep(filesDir, bytes)

   // keeps the followers of the running game first, then sweeps the library
   // while follower sources are still missing
   fun prepareFollowers(
      running: Source,
      library: () -> List<Source>,
      current: () -> Boolean = { true }
   ) {
      if (!current()) return
      // Only the code lookup is guarded; a throwing read or keep reaches the caller.
      if (runCatching { running.code() }.getOrNull() != null) keepFollowers(running.read())
      // current() is checked again after that work, and the sweep runs only while some follower
      // source is missing.
      if (current() && MonArt.sources(filesDir).size < MonArt.Source.entries.size) {
         scanMissing(running.identity, library(), current)
      }
   }

   // scans each library game not yet marked in scanned.txt, stopping once every
   // part of every look is kept or current() turns false
   fun scanMissing(
      runningIdentity: String,
      sources: List<Source>,
      current: () -> Boolean = { true }
   ) {
      val directory = LookArt.dir(filesDir)
      directory.mkdirs()
      val recorded = directory / "scanned.txt"
      // an unreadable mark file starts an empty set
      val scanned = runCatching {
         recorded.readLines().toMutableSet()
      }.getOrNull() ?: mutableSetOf()
      for (source in sources) {
         if (!current() || scanMissingComplete()) break
         // Raising SCAN_VERSION, or a change of path, size or mtime in the stamp, makes the game
         // scan again.
         val mark = "$SCAN_VERSION|" + source.stamp
         if (mark in scanned || source.identity == runningIdentity) continue
         // The mark is added before reading, so games that fail to read or scan are not retried.
         scanned.add(mark)
         // games whose code names no known engine are skipped without their bytes being read
         if (PlayerLook.engineFor(runCatching { source.code() }.getOrNull()) == null) continue
         val bytes = runCatching { source.read() }.getOrNull() ?: continue
         // The mark is removed on cancel so this game is scanned next time.
         if (!current()) { scanned.remove(mark); break }
         runCatching { keep(bytes) }
            .onSuccess { Logs.i("player look: ${source.name} gave ${it.heroes}, text ${it.text}, ${it.followers} Pokémon") }
            .onFailure { Logs.w("player look: ${source.name} scan failed", it) }
      }
      // Marks are written even after a break; a failed write is ignored.
      runCatching { recorded.writeText(scanned.joinToString("\n")) }
   }

   /**
    * This is done only when every hero, every text style and every follower source is kept.
    */
   private fun scanMissingComplete() =
      LookArt.available(filesDir).size == LookChar.entries.size
         && TextLook.STYLES.all { TextArt.load(filesDir, it) != null }
         && MonArt.sources(filesDir).size == MonArt.Source.entries.size

   companion object {
      private const val SCAN_VERSION = 6

      // a ROM file on disk as a source
      fun file(rom: Path): Source {
         val metadata = FileSystem.SYSTEM.metadata(rom)
         // A missing size or modification time counts as 0 in the stamp.
         return Source(
            identity = FileSystem.SYSTEM.canonicalize(rom).toString(),
            stamp = "$rom|${metadata.size ?: 0L}|${metadata.lastModifiedAtMillis ?: 0L}",
            name = rom.name,
            // only the header is read: the game code at 172..176, taken when the
            // fixed byte at 178 is 0x96
            code = {
               val head = FileSystem.SYSTEM.openReadOnly(rom).use { it.readUpTo(0L, 192) }
               if (head.size >= 192 && head[178] == 0x96.toByte()) head.copyOfRange(172, 176).decodeToString() else null
            },
            read = { readRomFile(rom) }
         )
      }
   }

   // one game as a source, by its identity, stamp, name, code and bytes
   class Source(
      val identity: String,
      val stamp: String,
      val name: String,
      val code: () -> String?,
      val read: () -> ByteArray
   )
}
