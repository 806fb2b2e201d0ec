/*
 * Forwards an AddChoice to the activity's pickAdd whenever the wrapper is invoked.
 */
package com.garromex.app

private class PickAddAction(private val receiver: LibraryActivity) {
    operator fun invoke(choice: LibraryActivity.AddChoice) = receiver.pickAdd(choice)
}
