package com.garromex.app.companion.data

/** What the player rides; [BIKE] is the game's own and has no art of its own. */
enum class RideVehicle(val id: Int, val label: String, internal val art: RideVehiclesGen.Art?) {
  BIKE(0, "BIKE", null),
  MOTORCYCLE(1, "MOTORCYCLE", RideVehiclesGen.MOTORCYCLE),
  SCOOTER(2, "SCOOTER", RideVehiclesGen.SCOOTER);

  companion object {
    /**
     * An unknown id falls back to BIKE.
     */
    fun of(id: Int) = entries.firstOrNull { it.id == id } ?: BIKE
  }
}
