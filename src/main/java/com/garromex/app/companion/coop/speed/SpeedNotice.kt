/*
 * Enumerates two speed-notice outcomes: declined, or no answer received.
 */
package com.garromex.app.companion.coop.speed

enum class SpeedNotice {
   DECLINED,

   NO_ANSWER
}
