package com.garromex.app

import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * This is one process-wide session. elapsedRealtime is monotonic, and each attach asks for a new
 * MgbaLinkEngine.
 */
private val CoopBattles = CoopBattleSession({ SystemClock.elapsedRealtime() }, { MgbaLinkEngine() })

/** Sesión de batalla coop global. */
val coopBattles: CoopBattleSession get() = CoopBattles

/** Entrega [run] mediante [post] y espera hasta [waitMs] a que termine.
 *  `false` = el tiempo de espera se agotó. */
fun awaitCoopFrame(waitMs: Long, post: ((() -> Unit)) -> Unit, run: () -> Unit): Boolean {
    val latch = CountDownLatch(1)
    // finally: el latch se libera aunque run lance.
    post { try { run() } finally { latch.countDown() } }
    // On timeout, run may still execute later, after the caller has already returned.
    return latch.await(waitMs, TimeUnit.MILLISECONDS)
}
