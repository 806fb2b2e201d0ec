package com.garromex.app.companion.ui

import androidx.compose.ui.unit.IntRect

import kotlin.math.roundToInt

/** Calcula a janela-jogo centralizada numa tela paisagem, deixando barras laterais para as asas. */
object WingsRoom {
    /** Fração da altura da tela que a janela-jogo usa. */
    const val GAME_SHARE = 0.80f

    /** Largura mínima de uma asa, em pixels GBA. */
    const val MIN_WING_GBA = 72

    /** Fração mínima da altura da tela; abaixo disso não há janela-jogo. */
    const val MIN_SHARE = 0.60f

    /** Largura mínima de uma asa em px de tela para a escala [scale]. */
    fun minWingPx(scale: Int): Int = (scale * MIN_WING_GBA * 1.125f).roundToInt()

    /**
     * Janela-jogo com [GAME_SHARE] da altura, estreitada se preciso para deixar [minWing] px de
     * cada lado, e centralizada. null em retrato, com medidas inválidas ou se a altura ficar
     * abaixo de [MIN_SHARE] da tela.
     */
    fun gameRect(screenW: Int, screenH: Int, aspect: Float, minWing: Int): IntRect? {
        if (screenW <= 0 || screenH <= 0 || aspect <= 0f) return null
        if (screenW <= screenH) return null // retrato: sem barras laterais
        var h = screenH * GAME_SHARE
        var w = h * aspect
        val minBars = minWing * 2f
        // If the wings are too narrow, keep exactly minWing per side and recompute h from aspect.
        // For 1600×1000, aspect 1.5 and minWing 300, w drops from 1200 to 1000 and h is about 667.
        if (screenW - w < minBars) { w = screenW - minBars; h = w / aspect }
        // Shrinking can push h below MIN_SHARE, and w ≤ 0 when the wings alone fill the width.
        if (h < screenH * MIN_SHARE || w <= 0f) return null
        val rw = w.roundToInt(); val rh = h.roundToInt()
        // These are integer halves, so an odd leftover pixel goes to the right or bottom.
        val x = (screenW - rw) / 2; val y = (screenH - rh) / 2
        return IntRect(x, y, x + rw, y + rh)
    }
}
