package com.garromex.app

/** Passes the search query on to the activity. */
private class SearchFunction(private val activity: LibraryActivity) : (String) -> Unit {
  /**
   * Every query goes straight to the activity, empty ones included.
   */
  override fun invoke(query: String) {
    activity.search(query)
  }
}
