package com.garromex.app.cloud

/** How often the open game's lease is renewed. */
internal const val RENEW_MILLIS = 120_000L

/** While a game is open, renews its lease on the worker thread and
 *  reschedules itself; stops once no game is open. */
internal class CloudGameStarted : Runnable {
    override fun run() {
        val gameKey = Cloud.openGame ?: return
        Cloud.worker.execute {
            // a failed renewal is ignored; the next one tries again
            runCatching {
                Cloud.engine()?.api?.holdLease(gameKey)
            }
        }
        // Reposted on every run, so renewal repeats every two minutes until openGame is null and
        // the early return ends it.
        Cloud.main.postDelayed(this, RENEW_MILLIS)
    }
}
