/*
 * Outcomes a box move can report, such as HOLDS_MAIL or BOX_FULL.
 */
package com.garromex.app.companion.data

enum class BoxMoveResult { MOVED, NOT_NOW, IN_BATTLE, CHANGED, HOLDS_MAIL, BOX_FULL, OTHER_SAVE, NO_BACKUP, RETURNED, FAILED }
