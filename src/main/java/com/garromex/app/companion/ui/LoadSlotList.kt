/*
 * A suspending wrapper that returns whatever slots.list() produces, with nothing added.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.StateSlots

internal suspend fun loadSlotList(slots: StateSlots) = slots.list()
