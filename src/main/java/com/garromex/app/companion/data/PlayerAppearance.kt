package com.garromex.app.companion.data

import okio.Path

/** Resolves the saved hero look, Pokémon costume and text style into one appearance
 *  patch, caching the costume build between selections. */
class PlayerAppearance(private val catalog: PlayerLookAssets.Catalog) {

    class Selection(
        val heroes: List<LookChar>,
        val own: LookChar?,
        val pickedHero: LookChar?,
        /** The saved costume's national dex number; null when no costume applies or its
         *  finished build gave no patch. */
        val pickedCostume: Int?,
        /** The hero whose blocks the current appearance carries, or null. */
        val wornHero: LookChar?,
        /** The installed text style whose name matches the saved one, or null. */
        val textStyle: LookEngine?,
        /** The appearance combined with the text style's blocks. */
        val patch: PlayerLook.Patch?,
        /** Non-null when a new costume must be built: pass it to [prepareCostume] and the
         *  result to [completeCostume]. */
        val costumeToPrepare: CostumeRequest?,
    )

    /** Everything [prepareCostume] needs; [completeCostume] ignores a request that is no
     *  longer the current one. */
    class CostumeRequest(internal val own: LookChar, internal val national: Int,
                         internal val party: Set<Int>)

    val textStyles: List<LookEngine> = catalog.text.keys.toList()

    val rivalSupported: Boolean
        get() = PlayerLook.hasRival(catalog.engine)

    /** The [LookChar] the current [appearance] was made for. */
    private var previousOwn: LookChar? = null
    /** The appearance before text styles: the costume patch, else the hero patch with the
     *  ride vehicle applied. */
    private var appearance: PlayerLook.Patch? = null
    /** Cached costume build. `null` is a valid built result, so readiness is tracked
     *  separately in [costumeReady]. */
    private var costumePatch: PlayerLook.Patch? = null
    private var costumeReady = false
    private var costume: CostumeRequest? = null
    /** The hero the current [appearance] carries; updated together with it. */
    private var wornHero: LookChar? = null

    /** Resolve the saved look names against what's installed.
     *  @param female  the player's sex, or null when unknown (then nothing is dressed).
     *  @param savedLook  the saved hero or costume name.
     *  @param partyCostumes  national dex numbers a costume may be taken from.
     *  @param dressRival  use the rival variant of the hero patch when supported.
     *  @param vehicle  the ride vehicle applied onto the hero patch.
     *  @param savedText  the saved text-style engine name. */
    fun select(female: Boolean?, savedLook: String?, partyCostumes: Collection<Int>,
               dressRival: Boolean, vehicle: RideVehicle,
               savedText: String?): Selection {
        val own = female?.let { LookChar.of(catalog.engine, it) }
        val heroes = catalog.availableHeroes(female)
        val heroIdx = LookChar.byName(savedLook)?.takeIf { it in heroes }
        // A costume needs a known sex and must be among partyCostumes.
        val savedCostume = MonArt.monOf(savedLook)?.takeIf { own != null && it in partyCostumes }
        // Party is part of the request only when a costume applies, so a party change alone
        // triggers no rebuild.
        val party = if (savedCostume == null) emptySet() else partyCostumes.toSet()
        // A changed costume drops the cached build; an unchanged one is not requested again.
        val current = costume
        val costumeRequest: CostumeRequest?
        if (current?.national == savedCostume &&
            (current == null || current.own === own && current.party == party)) {
            costumeRequest = null
        } else {
            costumeRequest = if (own != null && savedCostume != null)
                CostumeRequest(own, savedCostume, party) else null
            // Replacing the request makes completeCostume reject any build started for the old
            // one.
            costume = costumeRequest
            costumeReady = false
            costumePatch = null
        }
        // While a build is pending, the previous appearance stays unless the player's LookChar
        // changed.
        val costumePending = costume != null && !costumeReady
        if (!costumePending || own !== previousOwn) {
            val rival = dressRival && rivalSupported
            val heroPatch = female?.let {
                // A missing rival variant falls back to the plain one.
                catalog.heroes[Triple(it, heroIdx, rival)] ?: catalog.heroes[Triple(it, heroIdx, false)]
            }
            // A built costume patch wins over the hero patch; without own there is no appearance
            // at all.
            appearance = costumePatch ?: own?.let { RideOn.withAppearance(catalog.scan, it, heroPatch, vehicle) }
            wornHero = if (!heroPatch?.blocks.isNullOrEmpty()) heroIdx else null
            previousOwn = own
        }
        val textStyle = catalog.text.keys.firstOrNull { it.name == savedText }
        // Pending gives savedCostume; a finished build with a patch gives savedCostume; a finished
        // build with null gives null.
        val pickedCostume = if (!costumePending && costumePatch == null) null else savedCostume
        // Without a text style, an empty block list is applied.
        val patch = TextLook.withAppearance(appearance, textStyle?.let { catalog.text[it] }.orEmpty())
        return Selection(heroes, own, heroIdx, pickedCostume,
            wornHero, textStyle, patch, costumeRequest)
    }

    /** The heavy half of a [Selection]; the result is handed to [completeCostume]. */
    fun prepareCostume(files: Path, request: CostumeRequest): PlayerLook.Patch? =
        PokemonCostumes.build(files, catalog.scan, request.own, request.national, request.party,
            catalog.known)

    /** Install a [prepareCostume] result, but only if [request] is still the current one. */
    fun completeCostume(request: CostumeRequest, patch: PlayerLook.Patch?): Boolean {
        // This is an identity check, so an equal but older request is still rejected.
        if (costume !==request) return false
        costumePatch = patch
        costumeReady = true
        return true
    }

}
