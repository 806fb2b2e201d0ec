package com.garromex.app.companion.kits

import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.NdsPort
import com.garromex.app.companion.data.NdsPortBase

/**
 * One DS build in a kit: the port's base data plus the kit's words on top.
 */
data class KitDs(val base: NdsPortBase, val words: Map<String, Long>) {
    /** The finished port for this game. */
    fun port(game: KitGame, kind: GameKind): NdsPort =
        base.port(game.code!!, game.revision!!, kind, game.title, game.sha1s.firstOrNull().orEmpty(), words)

    /** The port's words as native code takes them. */
    fun nativeWords(): IntArray = base.nativeWords(words)

    companion object {
        /** One build's `words` over the parent's; the base's word list sets the names. */
        @Throws(KitError::class)
        internal fun read(t: KitTomlTable?, path: String, base: NdsPortBase, parent: KitDs?): KitDs {
            // Starts from the parent's words, so a kit names only the words it changes.
            val words = (parent?.words ?: emptyMap()).toMutableMap()
            if (t != null) {
                for ((key, value) in t.entries) {
                    base.words.firstOrNull { it.name == key }
                        ?: fail(t, key, path, "isn't a word a ${base.id} cart has (gamedata/nds/ports.toml's names)")
                    val v = (value as? KitValue.Num ?: fail(t, key, path, "should be a number")).value
                    // 0 passes as "not set". Any other value must lie in 0x02000000..0x023fffff.
                    if (v != 0L && v !in 0x02000000L..0x023fffffL) fail(t, key, path, "isn't in the DS's main RAM")
                    words[key] = v
                }
            }
            // Runs after the merge, so a parent can supply a required word. A value of 0 counts as
            // missing.
            base.words.firstOrNull { it.required && (words[it.name] ?: 0L) == 0L }?.let {
                throw KitError("[$path] needs ${it.name} (every ${base.id} cart has it)")
            }
            return KitDs(base, words)
        }

        /** Reports a bad key at the line it was given on, or the table's line. */
        private fun fail(t: KitTomlTable, key: String, path: String, why: String): Nothing =
            throw KitError("Line ${t.lines[key] ?: t.line}: `$path.$key` $why")
    }
}
