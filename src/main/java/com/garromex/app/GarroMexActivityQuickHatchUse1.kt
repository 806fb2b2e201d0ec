/*
 * Exposes the nullable Int from quickHatchOff unchanged.
 */
package com.garromex.app

private fun GarroMexActivity.quickHatchUse1(): Int? = quickHatchOff()
