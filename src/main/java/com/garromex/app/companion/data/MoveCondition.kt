/*
 * Four constants with no fields or methods; ordinals follow declaration order.
 */
package com.garromex.app.companion.data

enum class MoveCondition {
    TARGET_ASLEEP,
    USER_ASLEEP,
    NOT_HIT_FIRST,
    FIRST_TURN
}
