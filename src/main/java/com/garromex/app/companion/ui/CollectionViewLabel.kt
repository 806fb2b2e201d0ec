package com.garromex.app.companion.ui

/** Label for a collection view. */
internal val CollectionViewLabel: (CollectionView) -> String = ::viewLabel
