package com.garromex.app

import java.util.Collections
import java.util.WeakHashMap

/**
 * Decides which thread's ticks count.
 *
 * The first thread to tick owns the pacing. A different thread that ticks later
 * takes ownership over, and the displaced owner is retired: its ticks are
 * ignored from then on.
 */
class VsyncOwner {
  private var owner: Thread? = null
  // Weak, so retired threads can still be collected.
  private val retired: MutableSet<Thread> = Collections.newSetFromMap(WeakHashMap())

  /**
   * @return [COUNTS] when [thread] is (or has just become the first) owner,
   * [TOOK_OVER] when it has just displaced a previous owner, which is now retired,
   * [IGNORED] when [thread] itself has been retired.
   */
  @Synchronized
  fun tick(thread: Thread): Int {
    val current = owner
    if (thread === current) return COUNTS
    // Checked before taking over, so a retired thread can never reclaim ownership, even after the
    // thread that displaced it is itself displaced.
    if (thread in retired) return IGNORED

    owner = thread

    if (current == null) return COUNTS
    // Only the displaced owner is retired; a thread that has never ticked may still take over.
    retired += current
    return TOOK_OVER
  }

  companion object {
    const val IGNORED = 0
    const val COUNTS = 1
    const val TOOK_OVER = 2
  }
}
