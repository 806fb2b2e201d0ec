package com.garromex.app.companion.ui

/** The game-menu buttons a controller can press. */
enum class MenuKey { UP, DOWN, LEFT, RIGHT, A, B, L, R, START, SELECT, X, Y }
