package com.garromex.app.companion.ui

import com.garromex.app.companion.data.save.SaveCollection

/** Label for a sort mode. */
internal val CollectionSortLabel: (SaveCollection.Sort) -> String = ::sortLabel
