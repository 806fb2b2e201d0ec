package com.garromex.app.companion.kits

/**
 * The official kits' list, as `index.toml` says it: every official kit, its version,
 * where it is, and the hash that proves the file.
 */
class OfficialKitIndex(val entries: List<Entry>, val revoked: Set<String>) {
    /** One kit, as the list names it. */
    class Entry(
        val id: String,
        val version: Int,
        val file: String,
        val sha256: String,
        val size: Long,
        val minApp: String?,
        val retiredIn: String?,
    )

    companion object {
        /**
         * The catalog is fetched from this base too.
         */
        @Volatile @JvmStatic var BASE_URL = "https://dl.companion.example/kits/v1/"
        const val INDEX = "index.toml"
        const val SIGNATURE = "index.sig"

        // Limits on how big and how long the list may be.
        const val MAX_INDEX_BYTES = 256 * 1024
        /**
         * Counted only after every table has been checked, so a bad table's error comes before
         * this one.
         */
        const val MAX_KITS = 200

        // What a kit file can be called — and so what an index can name.
        private val FILE = Regex("[a-z0-9._-]{1,80}\\.pdkit")
        /**
         * Lower case only, which is why sha256 is lowercased before it is matched.
         */
        private val SHA256 = Regex("[0-9a-f]{64}")

        // A revoked kit is an id and a version.
        private val REVOKED = Regex("official\\.[a-z0-9._-]{1,60}:[0-9]{1,7}")

        /** Read the list, holding it to its signature first. */
        fun read(
            index: ByteArray,
            signature: ByteArray,
            keys: List<KitKeys.Key> = KitKeys.ALL,
        ): OfficialKitIndex {
            // The size is checked before the signature, so oversized bytes never reach
            // verification.
            if (index.size > MAX_INDEX_BYTES) throw KitError("The official kits' list is too big")
            // The signature is checked before any of the text is parsed.
            KitPackage.checkSigned(index, signature, keys)
            val doc = KitToml.parse(KitPackage.decode(index))
            val root = doc.table("")!!

            // Only the integer 1 passes. A missing format, a string "1" or a 2 all reject the
            // list.
            if ((root.entries["format"] as? KitValue.Num)?.value != 1L) {
                throw KitError("The official kits' list isn't one this app reads")
            }

            val revoked =
                root.entries["revoked"]?.let { list ->
                    if (list !is KitValue.Arr) throw KitError("revoked is a list")
                    // Every item must be a string such as "official.foo:3". Any other value
                    // rejects the whole list.
                    list.items.map { (it as? KitValue.Str)?.value ?: throw KitError("A revoked kit is named by a string") }
                        .onEach { if (!REVOKED.matches(it)) throw KitError("A revoked kit is official.<id>:<version>") }
                        .toSet()
                } ?: emptySet()

            // Every named table is a kit. The root table, named "", holds only format and revoked.
            val entries =
                doc.tables.values
                    .filter { it.name.isNotEmpty() }
                    .map { t ->
                        // Every kit must be one the app can name, one it can reach, and one
                        // it can prove — and only an official one.
                        val id = t.string("id") ?: throw KitError("[${t.name}] has no id")
                        if (!id.startsWith("official.")) throw KitError("[${t.name}] isn't an official kit")

                        val file = t.string("file")
                        if (file == null || !FILE.matches(file)) throw KitError("[${t.name}] names no file")

                        // Lowercased so upper-case hex in the list still matches okio's lower-case
                        // hex() in the updater.
                        val hash = t.string("sha256")?.lowercase() ?: throw KitError("[${t.name}] has no sha256")
                        if (!SHA256.matches(hash)) throw KitError("[${t.name}] has no sha256")

                        val size = t.number("size") ?: throw KitError("[${t.name}] has no size")
                        // 1 to 2_097_152 bytes inclusive, the same cap the updater fetches a kit
                        // file with.
                        if (size !in 1..(2L * 1024 * 1024)) throw KitError("[${t.name}] has no size")

                        // A table may hold only the keys read here.
                        val known = setOf("id", "version", "file", "sha256", "size", "minApp", "retiredIn")
                        // One unknown key rejects the whole list, and the message names that key.
                        t.entries.keys.firstOrNull { it !in known }?.let { throw KitError("[${t.name}] has no $it") }
                        Entry(
                            id,
                            t.number("version")?.toInt() ?: throw KitError("[${t.name}] has no version"),
                            file,
                            hash,
                            size,
                            t.string("minApp"),
                            t.string("retiredIn"),
                        )
                    }

            if (entries.size > MAX_KITS) throw KitError("The official kits' list is too long")
            return OfficialKitIndex(entries, revoked)
        }

        /**
         * A value of the wrong type reads as absent, so a numeric id reports "has no id".
         */
        private fun KitTomlTable.string(key: String) = (entries[key] as? KitValue.Str)?.value

        private fun KitTomlTable.number(key: String) = (entries[key] as? KitValue.Num)?.value
    }
}
