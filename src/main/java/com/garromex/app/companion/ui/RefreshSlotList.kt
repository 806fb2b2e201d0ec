/*
 * Same body as loadSlotList: it returns slots.list() unchanged and suspends meanwhile.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.StateSlots

internal suspend fun refreshSlotList(slots: StateSlots) = slots.list()
