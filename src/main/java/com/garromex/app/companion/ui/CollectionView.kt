package com.garromex.app.companion.ui

/** The three collection layouts. */
internal enum class CollectionView { LIST, GRID, CARDS }
