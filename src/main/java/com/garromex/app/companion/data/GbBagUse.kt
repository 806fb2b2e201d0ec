/*
 * Declares the item-use operations a backend supplies: matching ROM code through a nullable-result
 * reader, checking items, listing party targets and applying an item with an optional target and
 * move index.
 */
package com.garromex.app.companion.data

interface GbBagUse {
    fun codeMatches(rom: (Long, Int) -> ByteArray?): Boolean
    fun inGame(itemId: Int): Boolean
    fun usable(itemId: Int): Boolean
    fun targets(g: GameCalls, itemId: Int): PartyTargets
    fun picksMon(itemId: Int): Boolean
    fun picksMove(itemId: Int): Boolean
    fun use(g: GameCalls, itemId: Int, target: PartyTarget?, moveIndex: Int): ItemUseOutcome
}
