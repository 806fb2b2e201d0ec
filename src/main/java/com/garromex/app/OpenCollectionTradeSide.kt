/*
 * Passes an opened editor's trade side through unchanged, null included, as a function.
 */
package com.garromex.app

import com.garromex.app.companion.data.save.TradeSide

/**
 * Returns whatever trade side the opened editor reports, possibly null.
 */
internal object OpenCollectionTradeSide : (SaveEditorActivity.Opened) -> TradeSide? {
    override fun invoke(opened: SaveEditorActivity.Opened): TradeSide? = opened.tradeSide()
}
