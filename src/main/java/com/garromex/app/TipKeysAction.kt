package com.garromex.app

import com.garromex.app.companion.TipId

// Reference to tipKeys, mapping a tip id to its key pairs.
internal fun tipKeysAction(activity: GarroMexActivity): (TipId) -> List<Pair<String, String>> = activity::tipKeys
