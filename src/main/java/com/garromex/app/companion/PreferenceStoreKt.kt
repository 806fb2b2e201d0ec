@file:JvmName("PreferenceStoreKt")

package com.garromex.app.companion

/** Starts an edit of this store. */
fun PreferenceStore.edit(): PreferenceEdit = PreferenceEdit(this)
