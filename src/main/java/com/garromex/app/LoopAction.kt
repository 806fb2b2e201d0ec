/*
 * Four loop actions, declared from STOP to RUN, with ordinals.
 */
package com.garromex.app

enum class LoopAction {
    STOP,
    SAVE_STATE,
    HOLD,
    RUN,
}
