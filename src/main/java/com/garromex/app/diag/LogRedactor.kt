package com.garromex.app.diag

/**
 * Scrubs absolute paths, e-mail addresses and credential values out of a captured diagnostic log.
 *
 * [homes] entries are `(raw, replacement)` pairs, applied in order before the generic rules; raw
 * paths of length 1 or less are skipped. Longer raw paths should come first so an inner path is
 * swapped before its parent. Variants are built by [ios]/[android]: iOS logs show both
 * `/var/mobile/…` and `/private/var/mobile/…`; Android logs show `/data/user/0/…` and
 * `/data/data/…`.
 */
class LogRedactor(private val homes: List<Pair<String, String>> = emptyList()) {

    /**
     * Caller roots run first so a known app path gets its own alias; the generic container rules
     * then catch what is left, such as another install's UUID directory.
     */
    fun line(text: String): String {
        var s = text
        for ((raw, alias) in homes) {
            // An empty raw would insert the alias between every character and `/` would rewrite
            // every separator, so both are skipped.
            if (raw.length > 1) s = s.replace(raw, alias)
        }
        s = SHARED_STORAGE.replace(s, "~")
        s = SD_CARD.replace(s, "SD")
        s = IOS_DATA_CONTAINER.replace(s, "~app")
        s = IOS_BUNDLE_CONTAINER.replace(s, "~bundle")
        // The trailing slash is consumed and `~/` puts it back: `/Users/name/Library` becomes
        // `~/Library`.
        s = MAC_USER_HOME.replace(s, "~/")
        s = EMAIL.replace(s, "<email>")
        // Credentials embedded in logs (e.g. a `key=value` dump). Keep the key name — it
        // documents *what* was redacted — and drop only the value.
        s = SECRET.replace(s) { m -> m.groupValues[1] + "<hidden>" }
        return s
    }

    /**
     * Each line is scrubbed alone, so SECRET's `\s*` never joins a key on one line to the next
     * line's text. Line ends come out as `\n`.
     */
    fun text(text: String): String = text.lineSequence().joinToString("\n") { line(it) }

    companion object {
        // The user's shared storage: `/sdcard`, `/mnt/sdcard`, `/storage/emulated/N` or
        // `/storage/self/primary`.
        private val SHARED_STORAGE =
            Regex("""/(?:storage/emulated/\d+|sdcard|mnt/sdcard|storage/self/primary)(?=/|\b)""")

        // A specific removable storage volume: `/storage/1A2B-3C4D`.
        private val SD_CARD = Regex("""/storage/[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}""")

        // An iOS app's data container, rooted at a per-install UUID.
        private val IOS_DATA_CONTAINER =
            Regex("""(?:/private)?/var/mobile/Containers/Data/Application/[0-9A-Fa-f-]+""")

        // The iOS app bundle container, also rooted at a per-install UUID.
        private val IOS_BUNDLE_CONTAINER =
            Regex("""(?:/private)?/var/mobile/Containers/Bundle/Application/[0-9A-Fa-f-]+""")

        // A macOS user home.
        private val MAC_USER_HOME = Regex("""/Users/[^/\s]+/""")

        // Bare e-mail addresses.
        private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

        // `key = value` / `key: value` credential shapes (plain, JSON-quoted or header-like);
        // group 1 keeps the key and separator, the value that follows is hidden.
        private val SECRET =
            Regex("""(?i)((?:token|password|passwd|secret|api[_-]?key|apikey|authorization|bearer|cookie|session[_-]?id)["']?\s*[:=]\s*["']?(?:bearer\s+)?)[^\s"',;&]+""")

        /**
         * Rules for an Android capture: the external files root (cut before `/files`) and the
         * app's data root (cut before the last `/files`), the latter in both its `/data/user/0/`
         * and `/data/data/` spellings.
         */
        fun android(filesDir: String?, externalFilesDir: String?): LogRedactor {
            val homes = mutableListOf<Pair<String, String>>()
            // `/storage/emulated/0/Android/data/pkg/files` gives
            // `/storage/emulated/0/Android/data/pkg`; homes run before SHARED_STORAGE, so this
            // shows as `~app-ext`, not `~/Android/…`.
            externalFilesDir?.substringBefore("/files")?.let { pkg ->
                homes.add(pkg to "~app-ext")
            }
            filesDir?.let { fd ->
                val pkg = fd.substringBeforeLast("/files") // app data root
                homes.add(pkg to "~app")
                // Logs may name the data root by either spelling, so the other one is added with
                // the same alias.
                when {
                    pkg.startsWith("/data/user/0/") -> {
                        homes.add(pkg.replaceFirst("/data/user/0/", "/data/data/") to "~app")
                    }
                    pkg.startsWith("/data/data/") -> {
                        homes.add(pkg.replaceFirst("/data/data/", "/data/user/0/") to "~app")
                    }
                }
            }
            return LogRedactor(homes)
        }

        /**
         * Rules for an iOS capture: the app's files directory, its home directory and, where
         * known, its bundle directory. Both `/var` and `/private/var` spellings are emitted. An
         * empty/`/`-only root is skipped: it would rewrite every path and destroy the very
         * context the log exists to show.
         */
        fun ios(homeDir: String?, filesDir: String?, bundleDir: String? = null): LogRedactor {
            val roots = mutableListOf<Pair<String, String>>()
            addVariants(roots, filesDir, "~app/files") // most specific first
            addVariants(roots, homeDir, "~app")
            addVariants(roots, bundleDir, "~bundle")
            return LogRedactor(roots)
        }

        /** Emits a root's `/private/var/…` and `/var/…` spellings. */
        private fun addVariants(roots: MutableList<Pair<String, String>>, dir: String?, replacement: String) {
            val raw = dir?.trimEnd('/')?.takeIf { it.length > 1 } ?: return
            when {
                // The `/private` form goes first: `/var/…` is its suffix, so swapping that first
                // would leave `/private~app`.
                raw.startsWith("/private/var/") -> {
                    roots.add(raw to replacement)
                    roots.add(raw.removePrefix("/private") to replacement)
                }
                raw.startsWith("/var/") -> {
                    roots.add("/private$raw" to replacement)
                    roots.add(raw to replacement)
                }
                else -> roots.add(raw to replacement)
            }
        }
    }
}
