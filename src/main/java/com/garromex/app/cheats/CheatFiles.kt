package com.garromex.app.cheats

/**
 * The mGBA cheat-file text (`.cheats`): each cheat is its `!` directives, a `# name` line, then
 * its code lines; a disabled cheat is preceded by `!disabled`.
 */
object CheatFiles {

    /** True for a non-empty run of hex digits. */
    fun isHex(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * Reads mGBA cheat-file [lines]. A cheat is enabled unless `!disabled` came before its name;
     * code before any `# name` line forms a cheat called [defaultName]. Cheats without code
     * lines are left out.
     */
    fun parseMgba(lines: List<String>, defaultName: String): List<Cheat> {
        val out = ArrayList<Cheat>()
        var name: String? = null
        var directive = ""
        var enabled = true
        var code = ArrayList<String>()
        // Directives and `!disabled` seen since the last cheat belong to the next one.
        var nextDirective = ""
        var nextDisabled = false

        fun flush() {
            if (code.isNotEmpty()) out.add(Cheat(name ?: defaultName, code, directive, enabled))
            code = ArrayList()
        }

        for (raw in lines) {
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("#") -> {
                    flush()
                    name = line.drop(1).trim().ifEmpty { defaultName }
                    directive = nextDirective
                    enabled = !nextDisabled
                    nextDirective = ""
                    nextDisabled = false
                }
                line.startsWith("!") -> when (val d = line.drop(1).trim()) {
                    "disabled" -> nextDisabled = true
                    "reset" -> Unit
                    else -> nextDirective = d
                }
                else -> code.add(line)
            }
        }
        flush()
        return out
    }

    /** [cheats] written back as mGBA cheat-file text, disabled ones marked. */
    fun text(cheats: List<Cheat>): String = buildString {
        for (c in cheats) {
            if (!c.enabled) append("!disabled\n")
            if (c.directive.isNotEmpty()) append('!').append(c.directive).append('\n')
            append("# ").append(c.name.replace('\n', ' ')).append('\n')
            for (line in c.lines) append(line).append('\n')
        }
    }

    /** The text handed to the core: the enabled cheats only. */
    fun coreText(cheats: List<Cheat>): String = text(cheats.filter { it.enabled })
}
