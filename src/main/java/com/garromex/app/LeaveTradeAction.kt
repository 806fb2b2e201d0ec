package com.garromex.app

/** Calls [SaveEditorActivity.leaveTrade] on the given activity. */
internal class LeaveTradeAction(private val activity: SaveEditorActivity) : () -> Unit {
    /**
     * This keeps a strong reference to the activity for as long as the action is held.
     */
    override fun invoke() = activity.leaveTrade()
}
