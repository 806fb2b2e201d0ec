package com.garromex.app.companion.coop.speed

// running is the step currently in effect; saved keeps the last pick after the
// shared step ends and running is cleared.
class SpeedStepChoice {
   @Volatile var running = 0
      private set

   @Volatile var saved = 0
      private set

   /**
    * These are two separate volatile writes, so a concurrent reader may see running updated before
    * saved.
    */
   fun pick(step: Int) { running = step; saved = step }

   // clears the running step while saved keeps what was picked
   fun endShared() { running = 0 }
}
