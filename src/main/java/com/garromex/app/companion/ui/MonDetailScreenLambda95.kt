/*
 * Has the same twenty-seven stored values as the learnPrompt wrapper but routes them to
 * learnPromptAlt. Which prompt variant runs depends only on which wrapper is built.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PokedexTables

/**
 * Every stored value is a private val fixed at construction. Showing a different page, selection
 * or notice therefore needs a new instance.
 */
class MonDetailScreenLambda95(
    private val `$moves`: List<MoveView>,
    private val `$selectedIndex`: Int,
    private val `$onSelect`: Function1<Int, Unit>,
    private val `$onDismiss`: Function0<Unit>,
    private val `$onConfirm`: Function1<Int?, Unit>,
    private val `$modifier`: Modifier,
    private val `$enabled`: Boolean,
    private val `$learnContext`: LearnContext?,
    private val `$fromIndex`: Int?,
    private val `$toIndex`: Int?,
    private val `$itemUse`: ItemUse,
    private val `$showNotice`: Boolean,
    private val `$notice`: ItemNotice,
    private val `$onLearn`: Function0<Unit>,
    private val `$onSkip`: Function0<Unit>,
    private val `$onClose`: Function0<Unit>,
    private val `$isTm`: Boolean,
    private val `$isHm`: Boolean,
    private val `$canForget`: Boolean,
    private val `$tables`: PokedexTables?,
    private val `$loading`: Boolean,
    private val `$title`: String,
    private val `$showHeader`: Boolean,
    private val `$page`: Int,
    private val `$columns`: Int,
    private val `$rows`: Int,
    private val `$maxVisible`: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        // The Composer and Int come last, after all stored values, in the same order as the
        // learnPrompt call.
        learnPromptAlt(`$moves`, `$selectedIndex`, `$onSelect`, `$onDismiss`, `$onConfirm`, `$modifier`, `$enabled`, `$learnContext`,
            `$fromIndex`, `$toIndex`, `$itemUse`, `$showNotice`, `$notice`, `$onLearn`, `$onSkip`, `$onClose`, `$isTm`, `$isHm`, `$canForget`,
            `$tables`, `$loading`, `$title`, `$showHeader`, `$page`, `$columns`, `$rows`, `$maxVisible`, p1, p2)
    }
}
