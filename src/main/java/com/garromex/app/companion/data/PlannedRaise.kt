package com.garromex.app.companion.data

/** A roster slot together with its raise plan and the resulting moves. */
data class PlannedRaise(val slot: RosterSlot, val plan: RaisePlan,
                        /** Move ids the mon knows under this plan. */
                        val known: IntArray,
                        /** The move for each slot, or null when it could not be determined. */
                        val moves: IntArray? = null)
