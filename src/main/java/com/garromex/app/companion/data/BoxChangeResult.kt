/*
 * Outcomes a box change can report, from CHANGED to FAILED.
 */
package com.garromex.app.companion.data

enum class BoxChangeResult { CHANGED, NOT_NOW, IN_BATTLE, OTHER_SAVE, NO_BACKUP, FAILED }
