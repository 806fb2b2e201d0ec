/*
 * Holds twenty-one captured values, covering lists, callbacks, flags and three paging indexes. It
 * forwards them to battleInfoScreenContent when invoked with a Composer and change flags. The
 * field order matches that call's parameter order, so adding or reordering a field must change
 * both together.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.PokedexTables

internal class BattleInfoScreenLambda27(
    private val items: List<*>,
    private val entries: List<*>,
    private val isPlayer: Boolean,
    private val isActive: Boolean,
    private val onBack: () -> Unit,
    private val onConfirm: () -> Unit,
    private val modifier: Modifier,
    private val pokemonList: List<*>,
    private val moveNames: Set<*>,
    private val index: Int,
    private val title: String,
    private val onSelect: Function1<*, *>,
    private val onChange: Function1<*, *>,
    private val onCancel: () -> Unit,
    private val isEnabled: Boolean,
    private val onClose: () -> Unit,
    private val tables: PokedexTables?,
    private val itemList: List<*>,
    private val pageIndex: Int,
    private val selectedIndex: Int,
    private val slotCount: Int,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        battleInfoScreenContent(items, entries, isPlayer, isActive, onBack, onConfirm, modifier, pokemonList, moveNames, index, title, onSelect, onChange, onCancel, isEnabled, onClose, tables, itemList, pageIndex, selectedIndex, slotCount, composer, changed)
    }
}
