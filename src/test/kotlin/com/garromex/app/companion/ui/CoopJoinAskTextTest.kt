package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.L10n
import org.junit.Assert.assertEquals
import org.junit.Test

/** The join question's wording: a wild battle names no foes, and named foes win over the two-trainer flag. */
class CoopJoinAskTextTest {
    @Test
    fun aWildBattleNamesNoFoesAndNamedFoesWinOverTheTwoTrainerFlag() {
        L10n.apply("EN", null)
        val ask = CoopJoinPromptState().apply { hostName = "ANN"; kind = 1; foes = listOf("MAY") }
        assertEquals("ANN STARTED A WILD BATTLE NEARBY.", coopJoinAskText(ask))
        ask.kind = 2; ask.twoTrainers = true
        assertEquals("ANN STARTED A BATTLE AGAINST MAY NEARBY.", coopJoinAskText(ask))
        ask.foes = emptyList()
        assertEquals("ANN STARTED A BATTLE AGAINST TWO TRAINERS NEARBY.", coopJoinAskText(ask))
    }
}
