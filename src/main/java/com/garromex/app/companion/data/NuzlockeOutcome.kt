package com.garromex.app.companion.data

/**
 * Where an area stands for this run.
 */
enum class NuzlockeOutcome { NOW, CAUGHT, MISSED }
