/*
 * Holds the same twenty-six values, in the same order, as MonDetailScreenLambda40, but forwards
 * them to learnPanelRestart rather than learnPanelContent. It is a (Composer, Int) -> Unit block
 * that adds only the composer and flags at call time.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.PokedexTables

/**
 * The nullable fields scale, count, embedded, picked, tables and tmName are stored exactly as
 * given. No null check runs here, so learnPanelRestart has to deal with missing values.
 */
internal class MonDetailScreenLambda43(
    private val replaceName: List<*>,
    private val chosen: Int,
    private val resolve: Function1<Int, String?>,
    private val onReplace: Function0<Unit>,
    private val onKeep: Function1<Int, Unit>,
    private val modifier: Modifier,
    private val tap: Boolean,
    private val scale: LearnContext?,
    private val count: Int?,
    private val embedded: ItemUse?,
    private val flow: Boolean,
    private val picked: ItemNotice?,
    private val backHandler: Function0<Unit>,
    private val onLearn: Function0<Unit>,
    private val onForget: Function0<Unit>,
    private val showTm: Boolean,
    private val showMove: Boolean,
    private val learning: Boolean,
    private val tables: PokedexTables?,
    private val relearn: Boolean,
    private val tmName: String?,
    private val species: Boolean,
    private val pendingLevel: Int,
    private val pendingEvo: Int,
    private val changedFlags: Int,
    private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only the composer and flags vary between calls. Every other argument is the value captured
     * at construction, and its position must line up with learnPanelRestart's parameter list.
     */
    override fun invoke(composer: Composer, flags: Int) {
        learnPanelRestart(
            replaceName,
            chosen,
            resolve,
            onReplace,
            onKeep,
            modifier,
            tap,
            scale,
            count,
            embedded,
            flow,
            picked,
            backHandler,
            onLearn,
            onForget,
            showTm,
            showMove,
            learning,
            tables,
            relearn,
            tmName,
            species,
            pendingLevel,
            pendingEvo,
            changedFlags,
            defaultMask,
            composer,
            flags
        )
    }
}
