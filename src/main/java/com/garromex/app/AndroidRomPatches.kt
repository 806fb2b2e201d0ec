package com.garromex.app

import android.net.Uri
import androidx.activity.ComponentActivity
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.RomPatchFlow
import com.garromex.app.n3ds.N3dsCart
import com.garromex.app.n3ds.N3dsImage
import com.garromex.app.n3ds.XyLegacyPatch
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import okio.Path.Companion.toOkioPath
import okio.source

/**
 * Patching from the home screen: finds a patch's base ROM in the library, writes the patched ROM,
 * and records it like any other added ROM.
 */
class AndroidRomPatches(private val owner: ComponentActivity, onAdded: (File) -> Unit) {

  private val prefs by lazy { Prefs(owner) }
  private val importedDir by lazy { File(AppStorage.root(owner), "roms") }
  private val crcs: RomPatcher.CrcCache by lazy { RomCrcs.cache(owner) }

  val flow = RomPatchFlow(
    find = { patch, patchName, onLinear ->
      RomPatcher.findBase(RomFolder.allRomFiles(owner, prefs), patch.sourceSize, patch.sourceCrc, crcs, onLinear)
        ?.let { base ->
          val platform = RomPatcher.platformOf(base)
          RomPatchFlow.Plan(
            base.absoluteFile.toOkioPath(), GameTitles.label(owner, prefs, base),
            RomPatcher.outputDir(
              platform, base, prefs.romsFolders,
              importedDir
            ).absoluteFile.toOkioPath(),
            RomPatcher.outputName(patchName, RomPatcher.extensionFor(base, platform))
          )
        }
    },
    write = { patch, plan, onLinear ->
      added(
        RomPatcher.apply(
          patch, plan.base.toFile(), plan.dir.toFile(), plan.name, onLinear
        )
      )
    },
    onAdded = { onAdded(it.file.toFile()) },
  )

  private fun added(result: RomPatcher.Result): RomPatchFlow.Result {
    val file = result.file
    // A verdict that throws counts as unsupported.
    val verdict = runCatching { CompanionSupport.verdict(file) }
      .getOrDefault(CompanionSupport.Verdict.UNSUPPORTED)
    // A new ROM in the imported folder that the app doesn't support is hidden from the list;
    // one that already existed keeps its place.
    val hide = file.absoluteFile.parentFile == importedDir.absoluteFile &&
      verdict == CompanionSupport.Verdict.UNSUPPORTED && !result.existed
    // Hiding is recorded before the ROM is, so it never shows in the list.
    if (hide) prefs.hiddenRoms += file.absolutePath
    RomAdded.record(owner, listOf(file), false)
    // A ROM written into the imported folder is rechecked there; one written elsewhere is
    // picked up by a scan of the ROMs folders.
    if (file.absoluteFile.parentFile == importedDir.absoluteFile) RomFolder.checkImported(owner)
    else RomFolder.scan(owner, prefs)
    GameTitles.identify(owner, listOf(file))
    val support = when (verdict) {
      CompanionSupport.Verdict.SUPPORTED,
      CompanionSupport.Verdict.MATCHED,
      CompanionSupport.Verdict.KIT,
      CompanionSupport.Verdict.OFFICIAL_KIT,
        -> RomPatchFlow.Support.LISTED

      CompanionSupport.Verdict.PARTIAL -> RomPatchFlow.Support.PARTIAL
      CompanionSupport.Verdict.TRYABLE -> RomPatchFlow.Support.TRYABLE
      CompanionSupport.Verdict.UNSUPPORTED -> RomPatchFlow.Support.UNLISTED
    }
    // The label is taken after identify so it can use the new ROM's title.
    return RomPatchFlow.Result(file.toOkioPath(), result.existed, support, GameTitles.label(owner, prefs, file))
  }

  /**
   * Opens the patcher for a patch at [uri]: reads the patch's first bytes off the UI thread, then
   * routes by patch type. Does nothing for the app's own intake files.
   */
  fun start(uri: Uri, name: String? = null) {
    // The app's own intake files are never treated as patches.
    if (RomIntake.isOwn(owner, uri)) return
    // With no name known, the file is named as a BPS patch.
    val fileName = name ?: RomUris.displayName(owner, uri) ?: "patch.bps"
    // The content resolver is read off the UI thread. Routing goes back to the UI thread because
    // it starts the flow.
    Thread {
      // One small read classifies the file: ZIP-wrapped or plain patch.
      val head = runCatching {
        owner.contentResolver.openInputStream(uri)?.use {
          // A short read leaves the rest of the four bytes zero. The array is empty only when the
          // uri can't be opened.
          ByteArray(4).also { h -> it.read(h) }
        }
      }.getOrNull() ?: ByteArray(0)
      // ZIP files begin with the bytes 'P' 'K'.
      val isZip = head.size >= 2 && head[0] == 0x50.toByte() && head[1] == 0x4B.toByte()
      owner.runOnUiThread { routePatch(head, isZip, fileName, uri) }
    }.start()
  }

  /** Second half of start(), on the UI thread, handed the patch's first bytes: picks the patch family. */
  private fun routePatch(
    head: ByteArray,
    isZip: Boolean,
    fileName: String,
    uri: Uri,
  ) {
    when {
      // Xdelta and UPS are recognised by their own headers before IPS and ZIP. Anything
      // unrecognised goes to the main flow as a stream.
      XdeltaPatch.looksLikeXdelta(head) -> flow.startOther { xdelta(uri, fileName) }
      UpsPatch.looksLikeUps(head) -> flow.startOther { ups(uri, fileName) }
      // IPS files begin with the text "PATCH", so the first four bytes are enough.
      head.size >= 4 && head.copyOfRange(0, 4).decodeToString() == "PATC" ->
        flow.startOther { ips(uri, fileName) }
      isZip -> flow.startOther {
        // A pick with a readable path of its own is read in place; otherwise it is copied into
        // the cache first.
        val path = RomUris.originalPath(owner, uri)?.let(::File)?.takeIf { it.isFile && it.canRead() }
        if (path != null) {
          legacy(path, fileName, origin = false)
        } else {
          // The copy is capped at LEGACY_MAX_BYTES.
          val cache = File(patchCache(), "patch.zip")
          val input = checkNotNull(owner.contentResolver.openInputStream(uri))
          input.use {
            cache.outputStream().use { out ->
              RomIntake.copyCapped(it, out, LEGACY_MAX_BYTES)
            }
          }
          legacy(cache, fileName, origin = true)
        }
      }
      else -> flow.start(fileName) { checkNotNull(owner.contentResolver.openInputStream(uri)).source() }
    }
  }

  /**
   * Opens the patcher from a patch file path rather than a content uri. The file is a temp
   * copy; the patcher deletes it after.
   */
  fun startLegacy(zip: File, fileName: String) {
    flow.startOther { legacy(zip, fileName, true) }
  }

  /** An emptied cache directory to copy a patch file into. */
  private fun patchCache(): File = File(owner.cacheDir, "patches").apply {
    // The directory is emptied on every call, so only one staged patch exists at a time. Staging a
    // new one removes an earlier one.
    mkdirs()
    listFiles()?.forEach { it.delete() }
  }

  /** Both zip entry paths end here: the XyLegacy pipeline reads the zip in place. */
  private fun legacy(
    zip: File,
    fileName: String,
    origin: Boolean,
  ): RomPatchFlow.Other {

    // A temp copy is deleted before the refusal throws; a pick that reported its own path
    // handed over the user's file, which is never ours to delete.
    fun refuse(message: String): Nothing {
      if (origin) zip.delete()
      throw RomPatchFlow.Refused(message)
    }

    if (!XyLegacyPatch.looksLikePatch(zip)) refuse(RomPatchFlow.messageFor(BpsPatch.Reason.NOT_BPS))
    if (!FeatureFlags.n3ds()) refuse(tr("This patch makes a 3DS game, and this build of the app doesn't play 3DS games."))
    val patch = try {
      XyLegacyPatch.open(zip)
    } catch (refused: XyLegacyPatch.Refused) {
      refuse(legacyMessage(refused.reason))
    }
    val game = "Pokémon ${patch.game} (USA)"

    // The output is named after the patch, with the version from the patch's file name if it
    // has one.
    val name = VERSION.find(fileName)?.groupValues?.get(1)
      ?.let { " (v$it)" }.orEmpty()
    // é becomes e before the name is sanitised.
    val destName = RomUris.sanitizeFileName(
      "${patch.displayName.replace('é', 'e')}$name.3ds"
    )
    var workBytes = 0L
    var best: XyLegacyPatch.Reason? = null
    var compressed = false
    fun plan(progress: (Float) -> Unit): RomPatchFlow.Plan? {
      val files = RomFolder.allRomFiles(owner, prefs).filter {
        it.extension.lowercase() in N3dsCart.EXTENSIONS
      }
      val (packed, decrypted) = files.partition(N3dsCart::compressed)
      // Set when a compressed cart holds the patch's unpatched title. The advisory then asks for a
      // decompressed copy instead of saying the game is missing.
      compressed = packed.any {
        N3dsCart.header(it)?.titleId == patch.vanillaTitleId
      }
      // Each decrypted cart is checked against the patch until one fits; the count is the
      // progress total.
      var base: File? = null
      for ((index, rom) in decrypted.withIndex()) {
        // Once a base is found, the rest of the carts are skipped but still counted, so progress
        // reaches 1.
        if (base == null) {
          val reason = runCatching { N3dsImage(rom).use(patch::mismatch) }
            .getOrDefault(XyLegacyPatch.Reason.WRONG_GAME)
          // A specific reason (encrypted, wrong dump) always replaces the kept one, but WRONG_GAME
          // is kept only while nothing is, so a later unrelated cart can't hide why a closer one
          // failed. Among specific reasons, the last one seen wins. A cart that throws while being
          // read counts as WRONG_GAME.
          if (reason == null) base = rom else if (reason != XyLegacyPatch.Reason.WRONG_GAME || best == null) best =
            reason
        }
        // With 4 carts, progress reads 0.25, 0.5, 0.75, then 1. With none, it is never called.
        progress((index + 1f) / decrypted.size)
      }
      var plan: RomPatchFlow.Plan? = null
      // Output goes next to the base when that folder is writable; otherwise it goes to the
      // imported folder.
      base?.let { rom ->
        workBytes = rom.length()
        // Next to the base when the app can write there, otherwise in the imported folder.
        val dir = rom.absoluteFile.parentFile?.takeIf { it.canWrite() } ?: importedDir
        plan = RomPatchFlow.Plan(
          rom.absoluteFile.toOkioPath(), GameTitles.label(owner, prefs, rom), dir.absoluteFile.toOkioPath(), destName,
          check = tr("Its title and file list match"),
        )
      }
      return plan
    }

    return RomPatchFlow.Other(
      info = RomPatchFlow.PatchInfo(
        fileName, 0, 0, 0, "",
        tr("{0}, decrypted", game),
      ),
      find = { plan(it) },
      write = { drawn, progress ->
        val dir = drawn.dir.toFile().apply { mkdirs() }
        val out = File(dir, drawn.name)
        try {
          // An output this patch already built is taken as it is.
          val done = N3dsCart.header(out)?.takeIf { it.titleId == patch.titleId }
          if (done != null) {
            // Reusing the existing output skips the space check and the build.
            added(RomPatcher.Result(out, true))
          } else {
            // The base's size and the patch's work files have to fit in the output folder.
            if (dir.usableSpace < workBytes + patch.workBytes) throw RomPatchFlow.Refused(
              tr(
                "There isn't enough free space: this game needs about {0}.",
                RomPatchFlow.sizeText(workBytes + patch.workBytes),
              ),
            )
            N3dsImage(drawn.base.toFile()).use { source ->
              patch.build(source, File(dir, ".patch-work"), out, progress)
            }
            added(RomPatcher.Result(out, false))
          }
        } catch (refused: XyLegacyPatch.Refused) {
          throw RomPatchFlow.Refused(legacyMessage(refused.reason))
        } catch (e: OutOfMemoryError) {
          // Running out of memory while building is reported as a patch too big.
          throw RomPatchFlow.Refused(RomPatchFlow.messageFor(BpsPatch.Reason.TOO_BIG))
        } finally {
          // A temp copy is removed whether the build succeeds or fails.
          if (origin) zip.delete()
        }
      },
      notFound = {
        when (best) {
          XyLegacyPatch.Reason.ENCRYPTED -> tr(
            "Your {0} is an encrypted dump, and the app can only read decrypted ones. Add a decrypted {0} (.3ds) to a ROMs folder, then try again.",
            game,
          )

          XyLegacyPatch.Reason.WRONG_DUMP -> tr(
            "Your {0} isn't the dump this patch was made from: its files don't have the sizes the patch lists. It needs the first version of the game, with no update in it.",
            game,
          )

          XyLegacyPatch.Reason.WRONG_GAME, null -> if (compressed) {
            tr(
              "Your {0} is compressed (.zcci). This patch needs it as a .3ds: decompress it in Azahar, add the .3ds to a ROMs folder, then try again.",
              game,
            )
          } else {
            tr(
              "This patch is for {0}, and no ROMs folder of yours has it. Add a decrypted {0} (.3ds) to a ROMs folder, then try again.",
              game,
            )
          }

          else -> tr(
            "This patch is for {0}, and no ROMs folder of yours has it. Add a decrypted {0} (.3ds) to a ROMs folder, then try again.",
            game,
          )
        }
      },
    )
  }

  /** The XyLegacy pipeline's reason in the patcher's words. */
  private fun legacyMessage(reason: XyLegacyPatch.Reason): String = when (reason) {
    XyLegacyPatch.Reason.WRONG_GAME,
    XyLegacyPatch.Reason.ENCRYPTED,
    XyLegacyPatch.Reason.WRONG_DUMP,
    -> tr("The base game isn't the dump this patch was made from, so nothing was saved.")
    XyLegacyPatch.Reason.NOT_A_PATCH -> RomPatchFlow.messageFor(BpsPatch.Reason.NOT_BPS)
    XyLegacyPatch.Reason.DAMAGED -> RomPatchFlow.messageFor(BpsPatch.Reason.DAMAGED)
    XyLegacyPatch.Reason.UNSUPPORTED -> tr(
      "This patch is a newer kind than the app reads. Update GarroMex, or ask for support.",
    )
    XyLegacyPatch.Reason.BAD_RESULT -> RomPatchFlow.messageFor(BpsPatch.Reason.BAD_RESULT)
  }

  private fun readPatch(uri: Uri): ByteArray =
    ByteArrayOutputStream()
      .also { checkNotNull(owner.contentResolver.openInputStream(uri)).use { input -> RomIntake.copyCapped(input, it, SMALL_PATCH_MAX_BYTES) } }
      .toByteArray()

  /** A plan that writes the patched ROM into the output folder for the base's platform. */
  private fun planFor(base: File, patchName: String, check: String? = null): RomPatchFlow.Plan {
    val platform = RomPatcher.platformOf(base)
    return RomPatchFlow.Plan(
      base.absoluteFile.toOkioPath(), GameTitles.label(owner, prefs, base),
      RomPatcher.outputDir(platform, base, prefs.romsFolders, importedDir).absoluteFile.toOkioPath(),
      RomPatcher.outputName(patchName, RomPatcher.extensionFor(base, platform)), check,
    )
  }

  /**
   * The whole base is read into memory before patching.
   */
  private fun readBase(base: File): ByteArray = RomArchive.open(base).use { it.readBytes() }

  /** Routes a parsed UPS patch through the shared flow. */
  private fun ups(uri: Uri, fileName: String): RomPatchFlow.Other {
    val patch = try {
      UpsPatch.parse(readPatch(uri))
    } catch (e: BpsPatch.Error) {
      throw RomPatchFlow.Refused(RomPatchFlow.messageFor(e.reason))
    }
    return RomPatchFlow.Other(
      info = RomPatchFlow.PatchInfo(fileName, patch.sourceSize, patch.sourceCrc, patch.targetSize, ""),
      find = { linear ->
        RomPatcher.findBase(RomFolder.allRomFiles(owner, prefs), patch.sourceSize, patch.sourceCrc, crcs, linear)
          ?.let { planFor(it, fileName) }
      },
      write = { plan, progress -> applyUps(patch, plan, progress) },
      notFound = { tr("No ROM in your library fits this patch. Add its base ROM to your library or a ROMs folder, then try again.") },
    )
  }

  private fun applyUps(patch: UpsPatch, plan: RomPatchFlow.Plan, progress: (Float) -> Unit): RomPatchFlow.Result = try {
    val out = patch.apply(readBase(plan.base.toFile()))
    // Patching is done at 0.9; writing the file takes it to 1.
    progress(0.9f)
    RomPatcher.writePatched(out, plan.dir.toFile(), plan.name).let(::added).also { progress(1f) }
  } catch (e: BpsPatch.Error) {
    throw RomPatchFlow.Refused(RomPatchFlow.messageFor(e.reason))
  }

  // IPS names no base ROM, so ROMs of a fitting size are patched to see if the result is a ROM
  // the app knows.
  private fun ips(uri: Uri, fileName: String): RomPatchFlow.Other {
    val patch = try {
      IpsPatch.parse(readPatch(uri))
    } catch (e: BpsPatch.Error) {
      throw RomPatchFlow.Refused(RomPatchFlow.messageFor(e.reason))
    }
    val info = RomPatchFlow.PatchInfo(
      fileName, 0, 0, 0, "",
      tr("A ROM the patch's name says, or one it makes a game the app knows"),
    )
    // Names are compared by letters only, so "Fire_Red v1.2.ips" becomes "fireredvips" and matches
    // "firered".
    val named = IPS_GAMES.filter { ipsLetters(fileName).contains(it) }
    return RomPatchFlow.Other(
      info = info,
      find = { linear ->
        val roms = RomFolder.allRomFiles(owner, prefs).distinctBy { it.absolutePath }
        val candidates = roms.filter {
          // A ROM is tried only if it is at least half the patch's extent and at most 1 shl 27 =
          // 134,217,728 bytes (128 MiB). For example, an extent of 16 MiB admits ROMs from 8 MiB
          // up.
          it.isFile && RomArchive.romSize(it).let { size ->
            patch.extent.toLong() / 2 <= size && size <= 1L shl 27
          }
        }
        // ROMs the patch's file name names are tried first, then the rest, up to IPS_MAX_TRIES.
        val ordered = candidates.filter { rom ->
          named.any { ipsLetters(GameTitles.label(owner, prefs, rom)).contains(it) }
        }
        val tries = (ordered + (candidates - ordered.toSet())).take(IPS_MAX_TRIES)
        var known: File? = null
        for ((index, rom) in tries.withIndex()) {
          // After a hit, the loop only reports progress.
          if (known == null) {
            val sha = runCatching { sha1Hex(patch.apply(readBase(rom))) }.getOrNull()
            // The first try whose patched bytes hash to a known SHA-1 wins. A try that throws is
            // skipped.
            if (sha != null && GameTitles.BY_SHA1.containsKey(sha)) known = rom
          }
          linear((index + 1f) / tries.size)
        }
        known?.let { planFor(it, fileName, tr("The patched ROM is one the app knows")) }
          ?: ordered.singleOrNull()?.let { guess ->
            planFor(guess, fileName, tr("Matched by the patch's name: an IPS patch can't be checked"))
          }
      },
      write = { plan, progress -> applyIps(patch, plan, progress) },
      notFound = {
        tr(
          "An IPS patch doesn't say which ROM it's for. Put the base game's name in the patch's file name (for example \"FireRed\"), keep one copy of that game in your library, then try again.",
        )
      },
    )
  }

  private fun applyIps(patch: IpsPatch, plan: RomPatchFlow.Plan, progress: (Float) -> Unit): RomPatchFlow.Result = try {
    val out = patch.apply(readBase(plan.base.toFile()))
    progress(0.9f)
    RomPatcher.writePatched(out, plan.dir.toFile(), plan.name).let(::added).also { progress(1f) }
  } catch (e: BpsPatch.Error) {
    throw RomPatchFlow.Refused(RomPatchFlow.messageFor(e.reason))
  }

  /** The lowercase letters of a name, for matching game names. */
  private fun ipsLetters(name: String): String = name.lowercase().filter { it in 'a'..'z' }

  /**
   * 20 digest bytes become 40 lowercase hex characters.
   */
  private fun sha1Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

  /** Copies an xdelta patch into the cache, parses it, and looks for its base ROM in the library. */
  private fun xdelta(uri: Uri, fileName: String): RomPatchFlow.Other {
    val staged = File(patchCache(), "patch.xdelta")
    checkNotNull(owner.contentResolver.openInputStream(uri))
      .use { input -> staged.outputStream().use { RomIntake.copyCapped(input, it, LEGACY_MAX_BYTES / 2) } }
    val patch = try {
      XdeltaPatch.open(staged.toOkioPath())
    } catch (e: XdeltaPatch.Error) {
      // The staged copy is removed on every refusal. After a commit, the finally below removes it.
      staged.delete()
      throw RomPatchFlow.Refused(RomPatchFlow.messageFor(e.reason))
    }
    // Only no secondary compression or secondary kind 2 is read; anything else is refused.
    if (patch.secondary != 0 && patch.secondary != 2) {
      staged.delete()
      throw RomPatchFlow.Refused(RomPatchFlow.messageFor(XdeltaPatch.Reason.UNSUPPORTED))
    }
    // Filled by draw so the advisory can name the closest ROM. If draw never ran, the advisory
    // gets no name and zero.
    var match: RomPatcher.XdeltaMatch? = null
    return RomPatchFlow.Other(
      info = RomPatchFlow.xdeltaInfo(fileName, patch),
      find = { linear ->
        val found = RomPatcher.findXdeltaBase(patch, RomFolder.allRomFiles(owner, prefs), linear)
        match = found
        found.base?.let { planFor(it, fileName, RomPatchFlow.xdeltaCheck(patch)) }
      },
      write = { plan, progress ->
        try {
          added(RomPatcher.applyXdelta(patch, plan.base.toFile(), plan.dir.toFile(), plan.name, progress))
        } catch (e: XdeltaPatch.Error) {
          throw RomPatchFlow.Refused(RomPatchFlow.messageFor(e.reason))
        } finally {
          staged.delete()
        }
      },
      notFound = {
        val found = match
        // The closest library ROM, so the advisory can say what it was looked against.
        RomPatchFlow.xdeltaNotFound(
          patch, found?.closest?.let { GameTitles.label(owner, prefs, it) }, found?.closestBad ?: 0,
        )
      },
    )
  }

  private companion object {
    /**
     * 1 GiB, or 1,073,741,824 bytes.
     */
    const val LEGACY_MAX_BYTES = 1024L * 1024 * 1024
    /**
     * 64 MiB. UPS and IPS patches are read whole into memory, so this bounds that buffer.
     */
    const val SMALL_PATCH_MAX_BYTES = 64L * 1024 * 1024
    const val IPS_MAX_TRIES = 12
    /**
     * Needs a v and at least two dot-separated numbers. "v1.2.3" gives " (v1.2.3)", but "v2" alone
     * adds nothing.
     */
    val VERSION = Regex("""[Vv](\d+(?:\.\d+)+)""")
    val IPS_GAMES = listOf(
      "firered", "leafgreen", "emerald", "ruby", "sapphire", "crystal", "yellow",
      "platinum", "heartgold", "soulsilver", "black", "white", "diamond", "pearl",
    )
  }
}
