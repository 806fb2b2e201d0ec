/*
 * Checks tr against L10n's shared language setting, which each test sets back to English at its
 * end.
 */
package com.garromex.app.companion.i18n

import org.junit.Assert.assertEquals
import org.junit.Test

class TrTest {
    @Test
    fun trShowsTheChosenLanguageIncludingTheNinthColumn() {
        L10n.apply("FR", null)
        assertEquals("ANNULER", tr("CANCEL"))
        L10n.apply("ZH", null)
        assertEquals("取消", tr("CANCEL"))
        L10n.apply("EN", null)
        assertEquals("Box", tr("Box|storage"))
    }

    @Test
    fun autoFollowsTheGameOnlyWhileNoLanguageIsChosen() {
        // With no language chosen, the game code BPEJ selects Japanese.
        L10n.apply(LANGUAGE_AUTO, "BPEJ")
        assertEquals(AppLanguage.JA, L10n.language)
        L10n.applyGameLanguage('D')
        assertEquals("ABBRECHEN", tr("CANCEL"))
        L10n.apply("IT", null)
        // An explicit choice wins, so the game's 'F' is ignored.
        L10n.applyGameLanguage('F')
        assertEquals("ANNULLA", tr("CANCEL"))
        L10n.apply("EN", null)
    }
}
