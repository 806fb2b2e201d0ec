/*
 * Binds LibraryActivity.launcherPick to one activity as a one-argument function over
 * LibrarySection.
 */
package com.garromex.app

import com.garromex.app.companion.LibrarySection
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LauncherListLauncherPick(receiver: LibraryActivity) :
    FunctionReferenceImpl(1, receiver, LibraryActivity::class.java, "launcherPick", "launcherPick(Lcom/garromex/app/companion/LibrarySection;)V", 0),
    Function1<LibrarySection, Unit>
{
    /**
     * Casts the stored receiver back to LibraryActivity before forwarding the section.
     */
    override fun invoke(p1: LibrarySection) {
        (receiver as LibraryActivity).launcherPick(p1)
    }
}
