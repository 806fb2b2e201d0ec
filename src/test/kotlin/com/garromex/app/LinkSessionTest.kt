package com.garromex.app

import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The link-cable session's rules: one save per game and one session at a time. */
class LinkSessionTest {
    @Test
    fun theSameGameTwicePlaysItsSecondCopyOnASaveOfItsOwn() {
        val saves = listOf("/s/a.sav".toPath(), "/s/b.sav".toPath(), "/s/a.sav".toPath(), "/s/a (link 2).sav".toPath())

        val ready = LinkSavePaths.prepare(saves, { true }, { it }, { null }) as LinkSavePaths.Preparation.Ready

        assertEquals(listOf("/s/a.sav", "/s/b.sav", "/s/a (link 3).sav", "/s/a (link 2).sav"), ready.paths.map { it.toString() })
        assertEquals(listOf(0, 1, 3), ready.primarySlots)
        assertTrue(LinkSavePaths.prepare(saves, { false }, { it }, { null }) is LinkSavePaths.Preparation.Failed)
    }

    @Test
    fun aSecondSessionWaitsUntilTheFirstHasClosedItsCores() {
        val slot = LinkSessionLifecycle.Slot()
        var closeDone: (() -> Unit)? = null
        var playing = 0
        val first = LinkSessionLifecycle(slot, { false }, { playing++ }) { closeDone = it }
        val second = LinkSessionLifecycle(slot, { false }, {}) { it() }

        assertTrue(first.beginOpen())
        first.openSucceeded {}
        assertEquals(0, playing) // not resumed yet
        first.resume()
        assertEquals(1, playing)
        assertFalse(second.beginOpen())
        first.destroy()
        assertFalse(second.beginOpen()) // the native close hasn't finished
        closeDone!!()
        assertTrue(second.beginOpen())
    }
}
