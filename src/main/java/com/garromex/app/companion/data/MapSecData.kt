package com.garromex.app.companion.data

/*
 * FireRed's map-section table (MapSectionId -> name and region-map rectangle), the base that the
 * FireRed hacks and ports lay their names over. Its values are not in the tree; like the per-build
 * tables in FieldTables.kt it is lateinit and never assigned here, so reading it before it is
 * assigned throws UninitializedPropertyAccessException.
 */
lateinit var mapSecData: Map<Int, MapSecInfo>
