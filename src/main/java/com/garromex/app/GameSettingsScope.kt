package com.garromex.app

// Something whose settings belong to one game; gameSettingsKey names that game.
interface GameSettingsScope {
    val gameSettingsKey: String
}
