package com.garromex.app.cloud

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The game-facing cloud surface: decides per game whether to upload, download or ask the
 * user, and carries the choice out. Every cartridge write goes through [write], which backs
 * the existing save up before overwriting it.
 */
class CloudSync(val api: CloudApi, val state: SyncState, private val hooks: SaveHooks) {

    sealed class Outcome {
        /** Nothing to do — sync is off for the game, there is no save, or it only reads blank. */
        object Nothing : Outcome()

        /** Uploaded this device's save. */
        object Uploaded : Outcome()

        /** The cartridge now holds a save from the cloud. */
        object Downloaded : Outcome()

        /** This device and the cloud already hold the same save. */
        object InStep : Outcome()

        /** The planner chose to wait on the cloud's [head]. */
        class Waiting(val head: CloudHead) : Outcome()

        /** The save doesn't parse, so it was not uploaded. */
        object Unreadable : Outcome()

        /** A divergence only the user can settle, with [keepLocal] / [keepCloud] / [decideLater]. */
        class Conflict(val game: LocalGame, val local: SaveFacts, val head: CloudHead, val first: Boolean) : Outcome()

        /** The user is asked whether to roll back; [local] and [head] are the two sides. */
        class Rollback(val game: LocalGame, val local: SaveFacts, val head: CloudHead) : Outcome()

        /** Nothing in the cloud for this game, but [from] is a save of the same title family on
            the same platform; [copyInto] copies it over. */
        class Suggest(val game: LocalGame, val from: CloudHead) : Outcome()

        class Failed(val error: CloudException) : Outcome()
    }

    /** One sync pass for [game] — fetches the head itself unless the host already has it. */
    fun sync(game: LocalGame, head: CloudHead? = null, headKnown: Boolean = false,
             gameOpen: Boolean = false): Outcome = try {
        var cloudHead = head
        val gs = state.get(game.gameKey)
        if (gs.off) Outcome.Nothing else {
            // With headKnown set, a null [head] means the host found no cloud save, and no fetch
            // is made.
            if (!headKnown) cloudHead = api.head(game.gameKey)
            val local = facts(game)
            // The older versions' sha1s are only fetched when the local save changed while the
            // cloud still sits at the base revision.
            val older = if (cloudHead != null && local != null && gs.base != null &&
                    local.sha1 != gs.base.sha1 && cloudHead.rev == gs.base.rev)
                olderSha1s(game.gameKey, cloudHead) else emptySet()
            when (SyncPlanner.plan(local, gs.base, cloudHead, gameOpen, older)) {
                // Both actions only record the cloud head as the new base; no bytes move.
                SyncPlanner.Action.NOTHING, SyncPlanner.Action.ADOPT -> { mark(game, cloudHead!!); Outcome.InStep }
                SyncPlanner.Action.UPLOAD -> upload(game, local!!, cloudHead)
                SyncPlanner.Action.DOWNLOAD -> download(game, cloudHead!!)
                SyncPlanner.Action.WAIT -> Outcome.Waiting(cloudHead!!)
                SyncPlanner.Action.CONFLICT -> conflict(game, local!!, cloudHead!!, false)
                SyncPlanner.Action.FIRST_CONFLICT -> conflict(game, local!!, cloudHead!!, true)
                SyncPlanner.Action.ASK_ROLLBACK -> Outcome.Rollback(game, local!!, cloudHead!!)
                SyncPlanner.Action.EMPTY -> Outcome.Nothing
                SyncPlanner.Action.UNREADABLE -> Outcome.Unreadable
            }
        }
    } catch (e: CloudException) {
        // Going offline is expected, so it is not kept as the game's last error.
        if (e.reason != CloudException.Reason.OFFLINE)
            state.update(game.gameKey) { copy(problem = e.reason.name) }
        Outcome.Failed(e)
    } catch (e: Exception) {
        // Any other failure is recorded and reported as a refusal, never thrown to the caller.
        state.update(game.gameKey) { copy(problem = e.message ?: e::class.java.simpleName) }
        Outcome.Failed(CloudException(CloudException.Reason.REFUSED, e.message ?: "", e))
    }

    /** What sync() would do right now, without doing it. */
    fun preview(game: LocalGame, head: CloudHead?): SyncPlanner.Action =
        SyncPlanner.plan(facts(game), state.get(game.gameKey).base, head)

    /** A [sync], plus a title-family suggestion when it found nothing to do and the game isn't
        open. Listing the cloud's heads is fail-silent: a failure just means no suggestion. */
    fun syncOrSuggest(game: LocalGame, gameOpen: Boolean): Outcome {
        val out = sync(game, gameOpen = gameOpen)
        // A suggestion is only offered when sync found nothing, the game is closed and sync is
        // still on.
        if (out != Outcome.Nothing || gameOpen || state.get(game.gameKey).off) return out
        val family = SyncPlanner.titleFamily(game.title)
        // A title with no family has nothing to match against.
        if (family.isEmpty()) return out
        val candidate = runCatching { api.heads() }.getOrNull()
            ?.filter { it.gameKey != game.gameKey && it.platform == game.platform &&
                    SyncPlanner.titleFamily(it.title) == family }
            ?.maxByOrNull { it.updatedAt }
        return if (candidate != null) Outcome.Suggest(game, candidate) else out
    }

    /** Download [version] (or [from]'s newest) of the game [fromKey], write it onto [game]'s
        cartridge and push it as a restored version. Bytes that don't match their sha1 are
        refused. */
    fun copyInto(game: LocalGame, fromKey: String, version: CloudVersion?,
                 from: CloudHead? = null): Outcome = guarded(game) {
        // An explicit [version] wins over [from]'s newest; with neither, nothing is copied.
        val vid = version?.id ?: from?.versionId ?: return@guarded Outcome.Nothing
        val sha1 = version?.sha1 ?: from!!.sha1
        val bytes = api.download(fromKey, vid)
        // A failed check throws before anything is pushed or written; [guarded] reports it as
        // REFUSED.
        check(SaveFacts.sha1Of(bytes) == sha1) { "the version's bytes don't match" }
        val head = api.head(game.gameKey)
        val summary = version?.summary ?: from?.summary
        // The push goes first, against this game's current head, and the cartridge is written only
        // if the push is accepted.
        write(game, bytes, api.push(game.gameKey,
            SaveUpload(bytes, sha1, game.platform, game.title, summary, VersionKind.RESTORED),
            head))
        Outcome.Downloaded
    }

    /** Keep this device's save: it is pushed over the cloud's, even if it doesn't parse. */
    fun keepLocal(game: LocalGame): Outcome = guarded(game) {
        val local = facts(game) ?: return@guarded Outcome.Nothing
        upload(game, local, api.head(game.gameKey), force = true)
    }

    /** Keep the cloud's save: a differing local save is first stored as a conflict copy, then
        the cloud's newest replaces it. With nothing in the cloud, the local save is kept. */
    fun keepCloud(game: LocalGame): Outcome = guarded(game) {
        // With nothing in the cloud there is nothing to keep, so this falls back to keeping the
        // local save.
        val head = api.head(game.gameKey) ?: return@guarded keepLocal(game)
        val data = readSave(game)
        // A blank save, or one equal to the cloud's, is not worth a conflict copy.
        if (data != null && !SaveFacts.isBlank(data) && SaveFacts.sha1Of(data) != head.sha1) {
            api.keepConflict(game.gameKey,
                upload(game, data, VersionKind.SAVE), state.get(game.gameKey).base?.rev ?: 0)
        }
        download(game, head)
    }

    /** Put the decision off: sync stays off for this game. */
    fun decideLater(game: LocalGame) = state.update(game.gameKey) { copy(off = true) }

    /** Put [version] back on the cartridge and push it as the newest, restored version.
        Bytes that don't match the version's sha1 are refused. */
    fun restore(game: LocalGame, version: CloudVersion): Outcome = guarded(game) {
        val bytes = api.download(game.gameKey, version.id)
        // The check runs before the push, so bad bytes never become a new version.
        check(SaveFacts.sha1Of(bytes) == version.sha1) { "the version's bytes don't match" }
        val head = api.head(game.gameKey)
        write(game, bytes, api.push(game.gameKey,
            SaveUpload(bytes, version.sha1, game.platform, game.title, version.summary,
                VersionKind.RESTORED), head))
        Outcome.Downloaded
    }

    /** Sync after a play session, with the game counted as open. */
    fun afterPlay(game: LocalGame): Outcome = sync(game, gameOpen = true)

    // ——— internals ———

    private fun guarded(game: LocalGame, block: () -> Outcome): Outcome = try {
        block()
    } catch (e: CloudException) {
        if (e.reason != CloudException.Reason.OFFLINE)
            state.update(game.gameKey) { copy(problem = e.reason.name) }
        Outcome.Failed(e)
    } catch (e: Exception) {
        state.update(game.gameKey) { copy(problem = e.message ?: e::class.java.simpleName) }
        Outcome.Failed(CloudException(CloudException.Reason.REFUSED, e.message ?: "", e))
    }

    private fun upload(game: LocalGame, local: SaveFacts, head: CloudHead?,
                       force: Boolean = false): Outcome {
        // The save is read again here, so the pushed bytes are the ones on disk now, not the ones
        // the plan was made from.
        val bytes = readSave(game) ?: return Outcome.Nothing
        val fresh = SaveFacts.read(bytes, game.gameCode, game.retail)
        if (fresh.blank) return Outcome.Nothing
        // Only [keepLocal] forces the push, so an unparseable save reaches the cloud only by the
        // user's choice.
        if (fresh.unreadable && !force) return Outcome.Unreadable
        val h = try {
            // The cloud takes the push only if its head is still [head]; otherwise it answers with
            // CloudConflict.
            api.push(game.gameKey, upload(game, bytes, VersionKind.SAVE, fresh), head)
        } catch (e: CloudConflict) {
            // Another push landed first: the same bytes mean already in step, anything else
            // is a conflict for the user.
            val ch = e.head ?: return Outcome.Failed(
                CloudException(CloudException.Reason.REFUSED, "conflict without a head"))
            return if (fresh.sha1 == ch.sha1) { mark(game, ch); Outcome.InStep }
            else conflict(game, fresh, ch, state.get(game.gameKey).base == null)
        }
        mark(game, h)
        return Outcome.Uploaded
    }

    private fun download(game: LocalGame, h: CloudHead): Outcome {
        val bytes = api.download(game.gameKey, h.versionId)
        // The downloaded bytes must match the head's sha1 before they may replace the cartridge.
        if (SaveFacts.sha1Of(bytes) != h.sha1)
            throw CloudException(CloudException.Reason.REFUSED, "download didn't match")
        write(game, bytes, h)
        return Outcome.Downloaded
    }

    private fun conflict(game: LocalGame, local: SaveFacts, h: CloudHead,
                         first: Boolean): Outcome {
        // Sync stays off for the game until a later mark, which turns it back on.
        state.update(game.gameKey) { copy(off = true) }
        return Outcome.Conflict(game, local, h, first)
    }

    /** Backup-before-write, atomic replace, read-back verification — the cartridge is only
        ever written through this. */
    private fun write(game: LocalGame, bytes: ByteArray, h: CloudHead) {
        val dest = game.save
        // Only an existing, non-empty save is backed up first; if that backup fails, the cartridge
        // is left untouched.
        if (dest.isFile && dest.length() > 0 && !hooks.backup(dest))
            throw CloudException(CloudException.Reason.REFUSED, "no backup, so nothing was written")
        dest.parentFile?.mkdirs()
        // The temp file sits beside the save, on the same filesystem, so the move below can be a
        // rename.
        val tmp = File(dest.path + ".cloud.tmp")
        // The bytes are forced to disk before the move, so a crash leaves either the old save or
        // the complete new one.
        tmp.outputStream().use { it.write(bytes); it.fd.sync() }
        try {
            // Not every filesystem supports an atomic move; if it fails, a plain replace is used
            // instead.
            Files.move(tmp.toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: Exception) {
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // The baseline is only marked once the file reads back byte for byte, so it never records
        // a write that didn't land.
        if (!dest.readBytes().contentEquals(bytes))
            throw CloudException(CloudException.Reason.REFUSED, "the save didn't read back")
        mark(game, h)
        hooks.replaced(game)
    }

    private fun mark(game: LocalGame, h: CloudHead) = state.update(game.gameKey) {
        // A successful mark also clears the off flag and any recorded error.
        copy(base = Baseline(h.rev, h.sha1), syncedAt = api.serverNow(),
            off = false, problem = null)
    }

    private fun upload(game: LocalGame, bytes: ByteArray, kind: VersionKind,
                       facts: SaveFacts = SaveFacts.read(bytes, game.gameCode, game.retail)) =
        SaveUpload(bytes, facts.sha1, game.platform, game.title, facts.summary, kind)

    private fun facts(game: LocalGame): SaveFacts? =
        readSave(game)?.let { SaveFacts.read(it, game.gameCode, game.retail) }

    /** The cartridge's save bytes, or null for an absent or empty save file; a save over the
        platform's limit is refused. */
    private fun readSave(game: LocalGame): ByteArray? {
        val f = game.save
        if (!f.isFile || f.length() == 0L) return null
        // An oversized save throws LIMIT, which [sync] and [guarded] turn into Failed.
        if (f.length() > CloudLimits.maxSave(game.platform))
            throw CloudException(CloudException.Reason.LIMIT, "save too big")
        return f.readBytes()
    }

    /** The sha1s of the cloud's non-conflict versions other than [head]'s; empty when the
        versions can't be listed. */
    private fun olderSha1s(gameKey: String, head: CloudHead): Set<String> =
        runCatching {
            api.versions(gameKey)
                .filter { it.id != head.versionId && it.kind != VersionKind.CONFLICT }
                .map { it.sha1 }.toSet()
        }.getOrElse { emptySet() }
}
