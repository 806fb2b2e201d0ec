/*
 * Lets kitRefFieldItemFnsParty be passed wherever a (String) -> PartyItemFns is expected.
 */
package com.garromex.app.companion.data

internal object KitBuildFieldItemFnsPartyRef : (String) -> PartyItemFns {
  override fun invoke(code: String): PartyItemFns = kitRefFieldItemFnsParty(code)
}
