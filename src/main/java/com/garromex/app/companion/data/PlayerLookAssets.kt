/*
 * Reads the running ROM, scans it for look data and returns a Catalog of hero swap patches and
 * text-style blocks, or null when the ROM is not recognised or current() turns false. prepare
 * checks current() between costly steps, so a request that is no longer current stops early.
 * Stored art is fetched from the library only when some hero, text or monster art is missing.
 * Heroes are keyed by (sw, candidate, f), and a null candidate stands for the ROM's own look.
 */
package com.garromex.app.companion.data

import kotlin.Triple
import okio.Buffer
import okio.Path

/** Builds the look catalogue for a running ROM from the stored art; only known retail carts and hacks get one. */
class PlayerLookAssets(
  private val files: Path,
  private val isRetail: (sha1: String) -> Boolean,
) {
  /**
   * Holds one ROM's scan, the stored hero parts and the prebuilt patches, with text blocks per
   * engine style.
   */
  class Catalog(
    val engine: LookEngine,
    val scan: PlayerLook.Scan,
    val known: Map<LookChar, Map<LookPart, ByteArray>>,
    val heroes: Map<Triple<Boolean, LookChar?, Boolean>, PlayerLook.Patch>,
    val text: Map<LookEngine, List<PlayerLook.Block>>,
  ) {
    /**
     * With null, a candidate counts if either sw key has a non-empty patch at f false. Otherwise
     * only that key is consulted, and the engine's own hero for it is excluded.
     */
    fun availableHeroes(female: Boolean?): List<LookChar> =
      LookChar.entries.filter { cand ->
        if (female == null) listOf(false, true).any { sw -> heroes[Triple(sw, cand, false)]?.blocks?.isNotEmpty() == true }
        else cand != LookChar.of(engine, female) && heroes[Triple(female, cand, false)]?.blocks?.isNotEmpty() == true
      }
  }

  fun prepare(running: AppearanceAssets.Source, engine: LookEngine, code: String, library: () -> List<AppearanceAssets.Source>, current: () -> Boolean): Catalog? {
    if (!current()) return null
    val rom = running.read()
    val scan = PlayerLook.scan(rom, TextBlob.entries)
    if (!current()) return null

    val assets = AppearanceAssets(files)
    assets.keep(rom, scan)

    val sha = sha1(rom).hex()
    // Unsigned byte at offset 0xBC, or null when the ROM is shorter.
    val make = rom.getOrNull(0xBC)?.toInt()?.and(0xFF)
    val size = rom.size.toLong()
    // Any one matching check is enough, and each matchStream call gets its own fresh Buffer
    // holding the ROM.
    if (!isRetail(sha) && sha !in PlayerLook.HACKS && sha != "bfe52fb1b279792bc02aa5ebb7e162cb91435f4f"
      && RetailDumps.matchStream(code, make, size) { Buffer().write(rom) } == null
      && RandomizedRetail.matchStream(code, make, size) { Buffer().write(rom) } == null) return null
    if (!current()) return null

    // Fetches missing art from the library when the stored hero, text or monster art is incomplete.
    if (LookArt.available(files).size < LookChar.entries.size
      || TextLook.STYLES.any { TextArt.load(files, it) == null }
      || MonArt.sources(files).size < MonArt.Source.entries.size)
      assets.scanMissing(running.identity, library(), current = current)
    if (!current()) return null

    val known = LookChar.entries.mapNotNull { ch -> LookArt.load(files, ch)?.let { ch to it } }.toMap()
    val heroM = LinkedHashMap<Triple<Boolean, LookChar?, Boolean>, PlayerLook.Patch>()
    // The f variants are built only for engines with a rival.
    val swaps = if (PlayerLook.hasRival(engine)) listOf(false, true) else listOf(false)
    listOf(false, true).forEach { sw ->
      val own = LookChar.of(engine, sw)
      LookChar.entries.filter { it != own }.forEach { cand ->
        val parts = known[cand] ?: return@forEach
        swaps.forEach { f ->
          if (!current()) return null
          PlayerLook.build(scan, own, cand, parts, known, f)?.let { heroM[Triple(sw, cand, f)] = it }
        }
      }
      // One own-look patch with no blocks is shared by every f key of this sw.
      val own0 = PlayerLook.Patch(emptyList(), PlayerLook.settleBoth(scan, own, null, null, known), scan.data(own, LookPart.OW_PAL))
      swaps.forEach { f -> heroM[Triple(sw, null, f)] = own0 }
    }

    // A null style yields an empty text map.
    val style  = TextLook.styleOf(engine)
    // Styles without stored art, or without any block for this ROM, are skipped.
    val text = if (style == null) emptyMap() else TextLook.STYLES.filter { it != style }.mapNotNull { f -> val parts = TextArt.load(files, f) ?: return@mapNotNull null; TextLook.build(scan, style, f, parts).ifEmpty { return@mapNotNull null }.let { f to it } }.toMap()
    return Catalog(engine, scan, known, heroM, text)
  }
}
