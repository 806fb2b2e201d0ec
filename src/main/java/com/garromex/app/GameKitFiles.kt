package com.garromex.app

import android.content.Context
import android.net.Uri
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitStore
import com.garromex.app.companion.kits.KitError
import com.garromex.app.companion.ui.theme.LookImportError
import java.io.File
import java.io.IOException
import okio.Path.Companion.toOkioPath

/** Where imported kits live and where the launch marker comes from. The work is in
 *  the shared GameKitStore; this keeps the File shims and the app-private paths. */
object GameKitFiles {

    const val MAX_KITS = 100
    /**
     * 30,000 ms is 30 seconds.
     */
    const val SETTLED_MS = 30_000L

    /** A kit on disk: the raw file, its parsed kit (null when it will not open),
     *  the persisted parse failure text when one is kept, and whether it is switched
     *  off. */
    class Stored(val file: File, val kit: GameKit?, val error: String?, val off: Boolean) {
        /**
         * A kit that will not open, or whose info has no id, still gets an id from its file name,
         * so it can be deleted or switched off.
         */
        val id: String get() = kit?.info?.id ?: file.nameWithoutExtension
    }

    fun dir(context: Context) = File(context.filesDir, "kits")

    /** Read a picked kit file fully, bounded to 2 MiB, and unzip it. The reading
     *  limits live in LookPictures; this translates their message into a KitError. */
    fun read(context: Context, uri: Uri): Map<String, ByteArray> {
        val raw = try {
            // 2 * 1024 * 1024 = 2,097,152 bytes.
            LookPictures.read(context, uri, 2 * 1024 * 1024, "kit")
        } catch (e: LookImportError) {
            // Only messages starting "That file" count as unreadable; any other message, or none,
            // is reported as too big.
            throw KitError(
                if ((e.message ?: "").startsWith("That file")) "That file couldn't be read"
                else "That kit is too big"
            )
        }
        return unzip(raw)
    }

    /** Whether a file on disk looks like a kit. Delegates to the shared reader. */
    @Throws(IOException::class)
    fun looksLikeKit(name: String, file: File): Boolean =
        GameKitStore.looksLikeKit(name, file.toOkioPath())

    /** Read a stored copy's files, then delete that copy. The delete sits in a
     *  finally so a failure mid-read cannot leave it behind either. */
    fun readOwnCopy(file: File): Map<String, ByteArray> =
        try {
            GameKitStore.unzipFile(file.toOkioPath())
        } finally {
            file.delete()
        }

    /** Read a zip's entries through the shared reader. */
    fun unzip(raw: ByteArray): Map<String, ByteArray> =
        GameKitStore.unzip(raw)

    /** Store a kit's files on disk and reload the registry. */
    fun add(context: Context, files: Map<String, ByteArray>): GameKit {
        // Verdicts are forgotten and the registry reloaded only if the store accepts the kit; if
        // add throws, both stay as they were.
        val kit = GameKitStore.add(dir(context).toOkioPath(), files, Prefs(context).gameKitsOff, "1.7.1-beta.2")
        // A new kit outdates every recorded verdict.
        RomFolder.forgetVerdicts(context)
        // Reload after the verdicts are cleared, so the registry reflects the new kit.
        load(context)
        return kit
    }

    /** Forget a kit, and drop its off mark with it: a later kit under the same id
     *  starts switched on. */
    fun delete(context: Context, id: String) {
        GameKitStore.delete(dir(context).toOkioPath(), id)
        val prefs = Prefs(context)
        // The off mark is written before load() below, so the reload sees the kit already dropped
        // from the off set.
        prefs.gameKitsOff = prefs.gameKitsOff - id
        // A kit leaving the set outdates the recorded verdicts.
        RomFolder.forgetVerdicts(context)
        load(context)
    }

    /** Switch a kit off or back on. */
    fun setOff(context: Context, id: String, off: Boolean) {
        val prefs = Prefs(context)
        // The preference is written before load(), because load() reads the off set back from
        // Prefs.
        prefs.gameKitsOff = if (off) prefs.gameKitsOff + id else prefs.gameKitsOff - id
        // Switching a kit changes the set, so every recorded verdict is stale.
        RomFolder.forgetVerdicts(context)
        load(context)
    }

    /** Every stored kit, with its parse failure when it would not open and whether
     *  it is switched off. */
    fun list(context: Context): List<Stored> =
        listStored(context).map { Stored(it.path.toFile(), it.kit, it.error, it.off) }

    // The shared reader's view of the stored kits; list() maps it to the File-based Stored.
    internal fun listStored(context: Context): List<GameKitStore.Stored> =
        GameKitStore.list(dir(context).toOkioPath(), Prefs(context).gameKitsOff, "1.7.1-beta.2")

    /** Load the stored kits into the registry. */
    fun load(context: Context) =
        GameKitStore.loadRegistry(FeatureFlags.gameKits(context), dir(context).toOkioPath(),
            Prefs(context).gameKitsOff, "1.7.1-beta.2")

    /** The launch marker file kept in the kits directory. */
    fun startingMarker(context: Context): File =
        GameKitStore.startingMarker(dir(context).toOkioPath()).toFile()

    /** Mark the current game as settled. */
    fun gameSettled(context: Context) = GameKitStore.gameSettled(dir(context).toOkioPath())

    /** Record that the game with this id is starting. */
    fun gameStarting(context: Context, id: String) = GameKitStore.gameStarting(dir(context).toOkioPath(), id)

    /** The last round's suspect, taken and forgotten. */
    fun takeSuspect(context: Context): String? = GameKitStore.takeSuspect(dir(context).toOkioPath())
}
