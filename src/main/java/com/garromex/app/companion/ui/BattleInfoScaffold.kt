/*
 * Holds twenty values for battleInfoScaffold, from the move list and modifier to several callbacks
 * and three Ints. It replays them into that function on each call with a Composer and an Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PokedexTables

/**
 * expanded here is a plain Boolean, not a MutableState, so the instance carries a snapshot of that
 * value.
 */
class BattleInfoScaffold(
    private val items: List<MoveView>,
    private val entries: List<*>,
    private val flag: Boolean,
    private val compact: Boolean,
    private val onBack: () -> Unit,
    private val onNext: () -> Unit,
    private val modifier: Modifier,
    private val extras: List<String>,
    private val tags: Set<String>,
    private val index: Int,
    private val label: String,
    private val onFirst: (Nothing) -> Unit,
    private val onSecond: (Nothing) -> Unit,
    private val onThird: () -> Unit,
    private val expanded: Boolean,
    private val onFourth: () -> Unit,
    private val tables: PokedexTables,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // onBack, onNext, onThird and onFourth are all () -> Unit. If they are reordered, the code
        // still compiles but each action is attached to the wrong control. The same holds for
        // first, second and third.
        battleInfoScaffold(
            items,
            entries,
            flag,
            compact,
            onBack,
            onNext,
            modifier,
            extras,
            tags,
            index,
            label,
            onFirst,
            onSecond,
            onThird,
            expanded,
            onFourth,
            tables,
            first,
            second,
            third,
            composer,
            changed,
        )
    }
}
