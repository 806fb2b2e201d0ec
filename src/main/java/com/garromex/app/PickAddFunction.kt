package com.garromex.app

/** Passes the chosen add option on to the activity. */
internal class PickAddFunction(private val activity: LibraryActivity) : (LibraryActivity.AddChoice) -> Unit {
  /**
   * Holds the activity, so keeping this function keeps the activity reachable.
   */
  override fun invoke(choice: LibraryActivity.AddChoice) {
    activity.pickAdd(choice)
  }
}
