/*
 * Binds twenty-six values for learnPanelContent and exposes them as a (Composer, Int) -> Unit
 * content block. On each call it adds the composer and flags at the end and forwards everything in
 * one call, with nothing computed here.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.PokedexTables

/**
 * The six function fields are held by reference, so whoever built this object decides what
 * replace, keep, back, learn and forget do.
 */
internal class MonDetailScreenLambda40(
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
     * changedFlags and defaultMask go just before the composer and flags. The order must match
     * learnPanelContent's parameters exactly, because many neighbouring arguments share Boolean or
     * Int types, so a swap would still compile.
     */
    override fun invoke(composer: Composer, flags: Int) {
        learnPanelContent(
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
