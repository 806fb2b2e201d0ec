package com.garromex.app.companion.kits

import okio.Path
import okio.ByteString.Companion.toByteString

/**
 * Keeping the official kits in line with the signed list: taking out the ones it
 * revokes or retires, and fetching the ones it names.
 */
object OfficialKitUpdater {
    // Six hours between syncs.
    const val EVERY_MS = 6 * 60 * 60_000L

    /**
     * Kit files come from here, while the index and its signature come from
     * OfficialKitIndex.BASE_URL.
     */
    @Volatile var FILES_URL = "https://companion.example/dl/kits/"

    // Where a kit fetch came from, passed on in the file's URL.
    const val VIA_APP = "app"
    const val VIA_AUTO = "auto"

    /**
     * For example, fileUrl("a.pdkit", VIA_AUTO) gives FILES_URL + "a.pdkit?via=auto".
     */
    fun fileUrl(
        file: String,
        via: String,
    ) = "$FILES_URL$file?via=$via"

    /** Take out every held official kit the list revokes, or retires for this app version,
     *  and fetch each listed kit that nothing here holds at its version or newer.
     *
     *  A fetched kit that isn't official, or whose id isn't the one it was fetched as, is
     *  taken back out. A kit the app is too old for is skipped. A failed fetch is passed
     *  to [onWarn]. Returns true when anything was added or taken out. */
    fun sync(
        dir: Path,
        appVersion: String,
        offIds: () -> Set<String>,
        onAdd: (Map<String, ByteArray>) -> GameKit,
        onDelete: (String) -> Unit,
        fetch: (String, Int) -> ByteArray,
        onWarn: (String) -> Unit = {},
    ): Boolean {
        // The index is read before anything is deleted, so a throw here leaves every held kit in
        // place.
        val index = readIndex(fetch)
        val entries = index.entries
        val revoked = index.revoked
        var changed = false

        // What is held on disk.
        val held =
            GameKitStore.list(dir, offIds(), appVersion).mapNotNull { it.kit }
        // Only official kits are looked at, so this never deletes a kit that isn't official.
        val official = held.filter { it.official }
        val byId = official.associateBy { it.info.id }

        byId.values.forEach { kit ->
            val listed = entries.firstOrNull { it.id == kit.info.id }
            // A kit is retired on the retiredIn version itself: retiredIn "2.0" retires it on app
            // 2.0.
            val retired = listed?.retiredIn?.let { KitPackage.compareVersions(appVersion, it) >= 0 } == true

            // Revocation matches the held version. Revoking id:3 leaves a held version 4 alone.
            if ("${kit.info.id}:${kit.info.version}" in revoked || retired) {
                // byId isn't updated, so a deleted copy still counts below and is only replaced by
                // a higher listed version.
                onDelete(kit.info.id)
                changed = true
            }
        }

        // What the list names and nothing here holds at that version.
        for (e in entries) {
            if ("${e.id}:${e.version}" in revoked) continue
            if (e.retiredIn?.let { KitPackage.compareVersions(appVersion, it) >= 0 } == true) {
                continue
            }
            // An app that is too old skips the kit without a warning.
            if (e.minApp?.let { KitPackage.compareVersions(appVersion, it) < 0 } == true) continue

            val copy = byId[e.id]

            // A copy at the listed version or newer is kept.
            if (copy != null && copy.info.version >= e.version) continue

            try {
                val g = onAdd(fetchKit(e, VIA_AUTO, fetch))

                // A mismatched kit is added and then deleted, and this leaves changed as it was.
                if (!g.official || g.info.id != e.id) {
                    onDelete(g.info.id)
                } else {
                    changed = true
                }
            } catch (ex: Exception) {
                onWarn("official kit ${e.id}: ${ex.message}")
            }
        }

        return changed
    }

    private fun readIndex(fetch: (String, Int) -> ByteArray) =
        OfficialKitIndex.read(
            index = fetch("${OfficialKitIndex.BASE_URL}${OfficialKitIndex.INDEX}", OfficialKitIndex.MAX_INDEX_BYTES),
            signature = fetch("${OfficialKitIndex.BASE_URL}${OfficialKitIndex.SIGNATURE}", 1024),
        )

    private fun fetchKit(
        e: OfficialKitIndex.Entry,
        via: String,
        fetch: (String, Int) -> ByteArray,
    ): Map<String, ByteArray> {
        val bytes = fetch(fileUrl(e.file, via), 2 * 1024 * 1024)
        val file = bytes.toByteString()
        val sum = file.sha256().hex()

        // Both size and hash must match before anything is unzipped.
        if (bytes.size.toLong() != e.size || sum != e.sha256) {
            throw KitError("${e.file} isn't the file the list names")
        }
        return GameKitStore.unzip(bytes)
    }

    /** Fetch one official kit by id. It must be on the list, not revoked, and not need a
     *  newer app; the file is held to the list's hash and size before anything is
     *  unpacked, and a kit that isn't the one the list names is taken back out. */
    fun getOne(
        id: String,
        appVersion: String,
        onAdd: (Map<String, ByteArray>) -> GameKit,
        onDelete: (String) -> Unit,
        fetch: (String, Int) -> ByteArray,
    ): GameKit {
        val index = readIndex(fetch)
        val entry =
            index.entries.firstOrNull { it.id == id }
                ?: throw KitError("That kit isn't on the official list any more")
        if ("${entry.id}:${entry.version}" in index.revoked) {
            throw KitError("That kit was taken off the official list")
        }
        if (entry.retiredIn?.let { KitPackage.compareVersions(appVersion, it) >= 0 } == true) {
            throw KitError("That kit is retired for this app version")
        }
        entry.minApp?.let {
            if (KitPackage.compareVersions(appVersion, it) < 0) throw KitError("That kit needs a newer PokéDaisy")
        }
        val kit = onAdd(fetchKit(entry, VIA_APP, fetch))

        // The kit is deleted before the throw, so the caller never gets a kit the list doesn't
        // name.
        if (!kit.official || kit.info.id != entry.id) {
            onDelete(kit.info.id)
            throw KitError("That kit isn't the one the list names")
        }
        return kit
    }
}
