package com.garromex.app

import android.util.Log
import com.garromex.app.companion.GameBattleInput
import com.garromex.app.companion.GameRuntime
import com.garromex.app.companion.TelemetryStore
import com.garromex.app.game.GameSession
import java.io.File
import okio.Path.Companion.toOkioPath

/**
 * The in-game companion's runtime for the game on the screen: [runtime] bound to the ROM that runs
 * on [engine], started with the game. Its telemetry is sampled on the emulator thread every
 * [SAMPLE_MS] ms (TelemetrySampler decodes the game's memory into [telemetry]'s snapshot), and
 * [frame] feeds it after each frame: the field and screens it observes, then the field jobs that
 * wait for a frame boundary; [battle] merges its scripted battle keys into the keys the engine
 * hands to the core. [close] ends it with the screen.
 */
internal class GarroMexActivityRuntime(
    private val engine: EmulatorEngine,
    prefs: Prefs,
    rom: File,
    crc: Long,
    code: String?,
    gameBoy: Boolean,
    nds: Boolean,
) {
    val telemetry = TelemetryStore()
    private val calls = MgbaGameCalls()
    val session = GameSession(calls, PkCallSafeRef(MgbaCore)) { what, e -> Log.w("garromex", "$what: $e") }
    // The revision byte of the GBA header tells builds of one game code apart.
    val battle = GameBattleInput(telemetry, code, MgbaCore.pkRomRead(0xBC, 1).firstOrNull()?.toInt() ?: 0,
        writer = calls::write, caller = calls::call)
    val runtime = GameRuntime(
        session, telemetry, prefs, battle,
        MgbaRomOptionPatcher(),
        { engine.running },
    )

    init {
        runtime.readField = { engine.fieldState }
        runtime.start(rom.toOkioPath(), code, crc, gba = !gameBoy && !nds, nds = nds)
        runtime.startSampling(gameBoy, nds, EmulatorDispatcher(engine), { engine.running }, periodMillis = SAMPLE_MS)
        // The battle input's scripted keys join the keys the engine hands to the core each tick.
        engine.mergeKeys = battle::keys
    }

    /** After each frame, on the emulator thread. */
    fun frame() {
        runtime.tick()
        runtime.beforeFrame()
    }

    fun close() = runtime.close()

    companion object {
        const val SAMPLE_MS = 250L
    }
}
