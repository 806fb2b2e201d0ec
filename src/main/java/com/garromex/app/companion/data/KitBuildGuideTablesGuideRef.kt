/*
 * Stateless function object; invoke returns whatever kitRefGuideTablesGuide yields for code.
 */
package com.garromex.app.companion.data

internal object KitBuildGuideTablesGuideRef : (String) -> GuideId {
  override fun invoke(code: String): GuideId = kitRefGuideTablesGuide(code)
}
