package com.garromex.app

/** [CoopEmu] backed by the activity's emulator engine; jobs run inline when no engine is running. */
class GarroMexCoopEmu(private val activity: GarroMexActivity) : CoopEmu {
  // The engine is lateinit; before it is set there is nothing to post to.
  private fun engineOrNull(): EmulatorEngine? =
    try {
      activity.engine
    } catch (e: UninitializedPropertyAccessException) {
      null
    }

  /**
   * Without an engine the job is dropped, not run.
   */
  override fun post(job: () -> Unit) = engineOrNull()?.postToEmu(job) ?: Unit

  /**
   * A stopped or missing engine runs the job inline on the caller's thread and returns true.
   */
  override fun runBetweenFrames(waitMs: Long, job: () -> Unit): Boolean =
    if (engineOrNull()?.running == true) awaitCoopFrame(waitMs, ::post, job)
    else { job(); true }
}
