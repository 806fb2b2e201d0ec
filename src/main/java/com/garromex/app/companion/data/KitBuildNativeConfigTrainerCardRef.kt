/*
 * Function object whose invoke returns kitRefNativeConfigTrainerCard's result for code.
 */
package com.garromex.app.companion.data

internal object KitBuildNativeConfigTrainerCardRef : (String) -> TrainerCardSave {
  override fun invoke(code: String): TrainerCardSave = kitRefNativeConfigTrainerCard(code)
}
