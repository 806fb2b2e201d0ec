/*
 * Supplies the co-op glue with app data read from the activity: the partner name from the live
 * link state, own identity and pair key from the current pair, save backup, logging and prefs.
 * Battle field queries go to the activity's coopBattleField, which is captured once at
 * construction, so a later replacement on the activity is not seen here.
 */
package com.garromex.app

import android.util.Log
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.companion.coop.CoopSession
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.data.coop.CoopIdentity
import com.garromex.app.companion.data.coop.CoopJoinRules
import com.garromex.app.companion.data.coop.FileCatchStore
import com.garromex.app.companion.i18n.tr

/** App-side [CoopGlueEnv]; the [CoopBattleField] calls go to the activity's battle field. */
@Suppress("detekt:TooManyFunctions")
class GarroMexCoopEnv(private val activity: GarroMexActivity) : CoopGlueEnv,
  CoopBattleField {
  private val battleField = activity.coopBattleField

  override fun partnerName(): String {
    val state = CoopSession.link.state.value
    // Only the connected, connecting and disconnected states carry a partner; any other state
    // falls back to the translated PARTNER label.
    val partner = when (state) {
      is CoopState.Connected -> state.partner
      is CoopState.Connecting -> state.partner
      is CoopState.Disconnected -> state.partner
      else -> null
    }
    return partner?.name ?: tr("PARTNER")
  }

  override fun identity(): CoopIdentity {
    val pair = activity.currentCoopPair
    // Without a pair or own save, the identity is eight 0xFF name bytes with zeros; otherwise the
    // id packs secretId into the high 16 bits over trainerId, e.g. secret 1 and trainer 2 give
    // 65538.
    return pair?.ownSave?.let { save ->
      CoopIdentity(
        save.name,
        if (activity.lookSession.isFemale) 1 else 0,
        save.secretId shl 16 or save.trainerId,
      )
    } ?: CoopIdentity(
      ByteArray(8) { 0xFF.toByte() }, 0, 0,
    )
  }

  override fun beforeSave(): Boolean {
    // Without a loaded ROM no backup is attempted and false is returned.
    val rom = activity.rom ?: return false
    return activity.coopBackup(SavesLocation.saveFor(activity, Prefs(activity), rom))
  }

  override fun busyChanged(busy: Boolean) = RetroAchievements.setCoopBattle(busy)

  /**
   * A missing lock, UI state or value counts as not locked.
   */
  override fun playTogetherOnly(): Boolean = activity.coopLock?.ui?.value?.locked == true

  // Own save key and partner peer joined by ':'; empty without a pair.
  override fun pairKey(): String =
    activity.currentCoopPair?.let { it.ownSave.key + ":" + it.partner.peer } ?: ""

  override fun catchStore(): FileCatchStore = activity.catchFile

  override fun log(text: String) {
    Log.i("garromex/coop", text)
  }

  override fun storyAt(): CoopJoinRules.StoryAt = battleField.storyAt()

  override fun foeSpecies(): Int = battleField.foeSpecies()

  override fun trainerTitle(trainerId: Int): String? = battleField.trainerTitle(trainerId)

  override fun mySpot(): CoopJoinRules.Spot? = battleField.mySpot()

  override fun partnerSpot(): CoopJoinRules.Spot? = battleField.partnerSpot()

  override fun hostParty(): List<ByteArray> = battleField.hostParty()

  // Co-op proximity range from the user's prefs.
  override val range: Int
    get() = Prefs(activity).coopNearbyRange
}
