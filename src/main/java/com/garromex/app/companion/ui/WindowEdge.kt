package com.garromex.app.companion.ui

/** Medidas da borda da janela: lateral, topo e raio. */
class WindowEdge(val side: Float, val top: Float, val radius: Float)
