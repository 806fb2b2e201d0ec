package com.garromex.app.companion

/**
 * A [PreferenceStore] over [base] that lets settings be customized per game: reads of a
 * per-game setting hit the running game's copy when one is stored, else the global one.
 * Every other call goes straight to [base]. The running game's id comes from [game]
 * (null or empty when there is none).
 */
class GameSettingsStore(private val base: PreferenceStore, private val game: () -> String?) : PreferenceStore {

    /** The key a read of [key] should hit: the current game's copy when it applies. */
    private fun read(key: String): String {
        // An empty id counts as no game, so reads use the global key.
        val id = game()?.takeIf { it.isNotEmpty() } ?: return key
        if (key !in PerGameSettings.PREF_KEYS) return key
        val per = PerGameSettings.key(id, key)
        // A game's copy is used only once it is stored; until then the global value shows through.
        return if (base.contains(per)) per else key
    }

    /**
     * These are the raw keys of [base], including every game's per-game keys.
     */
    override fun keys(): Set<String> = base.keys()

    override fun contains(key: String): Boolean = base.contains(read(key))

    override fun getBoolean(key: String, default: Boolean): Boolean = base.getBoolean(read(key), default)

    override fun getInt(key: String, default: Int): Int = base.getInt(read(key), default)

    override fun getLong(key: String, default: Long): Long = base.getLong(read(key), default)

    override fun getFloat(key: String, default: Float): Float = base.getFloat(read(key), default)

    override fun getString(key: String, default: String?): String? = base.getString(read(key), default)

    /**
     * Applies [values] as one write: a per-game setting goes to the game's key while the
     * game's own settings are on or it already has an override there; everything else goes
     * to its global key.
     */
    override fun write(values: Map<String, Any?>) {
        val id = game()?.takeIf { it.isNotEmpty() }
        if (id == null) {
            base.write(values)
            return
        }
        // Read once before the write, so the whole batch is routed by the same flag state.
        val overrides = base.getBoolean(PerGameSettings.scopeKey(id), false)
        base.write(
            values.mapKeys { (key, _) ->
                if (key in PerGameSettings.PREF_KEYS) {
                    // An existing override keeps taking writes even with the flag off. This keeps
                    // what the game reads in step with what was just written.
                    PerGameSettings.key(id, key).takeIf {
                        overrides || base.contains(it)
                    } ?: key
                } else key
            },
        )
    }

    /** Whether the running game has its own settings (its flag is on); false with no game. */
    fun thisGame(): Boolean = game()?.takeIf { it.isNotEmpty() }?.let { base.getBoolean(PerGameSettings.scopeKey(it), false) } ?: false

    /** Switches the running game's own settings on or off; off removes the flag. */
    fun setThisGame(on: Boolean) {
        val id = game()?.takeIf { it.isNotEmpty() } ?: return
        base.write(mapOf(PerGameSettings.scopeKey(id) to if (on) true else null))
    }

    /** The per-game settings currently overriding the globals, derived from the stored keys. */
    fun overridden(): Set<SharedSetting> = game()?.let { PerGameSettings.overridden(it, base.keys()) }.orEmpty()

    /** Drops the running game's override of one setting; reads fall back to the global value. */
    fun forget(setting: SharedSetting) {
        val id = game() ?: return
        val keys = PerGameSettings.KEYS[setting].orEmpty()
        // Null values remove the keys, so reads fall back to the global value. A setting with no
        // keys writes an empty map.
        base.write(keys.associate { PerGameSettings.key(id, it) to null })
    }

    /** Clears every stored per-game key of the running game (reset). */
    fun forgetAll() {
        val id = game() ?: return
        // The explicit type arguments make the values `Any?`, so every key of this game is removed
        // in one write.
        base.write(PerGameSettings.ownKeys(id, base.keys()).associateWith<String, Any?> { null })
    }

    /** The reset-panel control for this store. [onReset] runs after a reset so the caller
     * can reseed its live state. */
    fun control(onReset: () -> Unit): GameSettingsControl = object : GameSettingsControl {
        override var thisGame: Boolean
            get() = this@GameSettingsStore.thisGame()
            set(value) = setThisGame(value)

        override val overridden: Set<SharedSetting>
            get() = this@GameSettingsStore.overridden()

        override fun reset() {
            forgetAll()
            onReset()
        }
    }
}
