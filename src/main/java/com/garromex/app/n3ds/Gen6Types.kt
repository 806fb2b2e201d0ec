/*
 * Builds an 18 by 18 percent chart in which every pair starts neutral at 100, then overrides each
 * attacker row with the local set helper. multiplierPct combines two chart lookups by multiplying
 * them and dividing by 100, so the defender's two types stack. For example, Ground against Fire
 * and Steel gives 200 * 200 / 100 = 400. When both types are the same id, the second factor is
 * 100, so that type counts once.
 */
package com.garromex.app.n3ds

/**
 * The Gen 6 type chart over the type ids of [Gen6Moves.TYPES] (Fairy added, Steel no longer
 * resisting Ghost and Dark).
 */
object Gen6Types {
    /**
     * Each constant serves as both a row index and a column index into CHART. The values 0 to 17
     * fill every slot of the 18-wide arrays exactly once.
     */
    private const val NOR = 0; private const val FIG = 1; private const val FLY = 2
    private const val POI = 3; private const val GRO = 4; private const val ROC = 5
    private const val BUG = 6; private const val GHO = 7; private const val STE = 8
    private const val FIR = 9; private const val WAT = 10; private const val GRA = 11
    private const val ELE = 12; private const val PSY = 13; private const val ICE = 14
    private const val DRA = 15; private const val DAR = 16; private const val FAI = 17

    /** Attacker row, defender column, in percent. */
    private val CHART: Array<IntArray> = Array(18) { IntArray(18) { 100 } }.also { c ->
        fun set(a: Int, pct: Int, vararg d: Int) = d.forEach { c[a][it] = pct }
        set(NOR, 50, ROC, STE); set(NOR, 0, GHO)
        set(FIG, 200, NOR, ROC, STE, ICE, DAR); set(FIG, 50, FLY, POI, BUG, PSY, FAI); set(FIG, 0, GHO)
        set(FLY, 200, FIG, BUG, GRA); set(FLY, 50, ROC, STE, ELE)
        set(POI, 200, GRA, FAI); set(POI, 50, POI, GRO, ROC, GHO); set(POI, 0, STE)
        set(GRO, 200, POI, ROC, STE, FIR, ELE); set(GRO, 50, BUG, GRA); set(GRO, 0, FLY)
        set(ROC, 200, FLY, BUG, FIR, ICE); set(ROC, 50, FIG, GRO, STE)
        set(BUG, 200, GRA, PSY, DAR); set(BUG, 50, FIG, FLY, POI, GHO, STE, FIR, FAI)
        set(GHO, 200, GHO, PSY); set(GHO, 50, DAR); set(GHO, 0, NOR)
        set(STE, 200, ROC, ICE, FAI); set(STE, 50, STE, FIR, WAT, ELE)
        set(FIR, 200, BUG, STE, GRA, ICE); set(FIR, 50, ROC, FIR, WAT, DRA)
        set(WAT, 200, GRO, ROC, FIR); set(WAT, 50, WAT, GRA, DRA)
        set(GRA, 200, GRO, ROC, WAT); set(GRA, 50, FLY, POI, BUG, STE, FIR, GRA, DRA)
        set(ELE, 200, FLY, WAT); set(ELE, 50, GRA, ELE, DRA); set(ELE, 0, GRO)
        set(PSY, 200, FIG, POI); set(PSY, 50, STE, PSY); set(PSY, 0, DAR)
        set(ICE, 200, FLY, GRO, GRA, DRA); set(ICE, 50, STE, FIR, WAT, ICE)
        set(DRA, 200, DRA); set(DRA, 50, STE); set(DRA, 0, FAI)
        set(DAR, 200, GHO, PSY); set(DAR, 50, FIG, DAR, FAI)
        set(FAI, 200, FIG, DRA, DAR); set(FAI, 50, POI, STE, FIR)
    }

    /**
     * Any id outside 0 to 17, negative included, falls back to a neutral 100 instead of throwing.
     * For example, pct(20, 3) returns 100.
     */
    private fun pct(attack: Int, defend: Int): Int = CHART.getOrNull(attack)?.getOrNull(defend) ?: 100

    /** How hard [attack] hits a foe of types [t1] and [t2], in percent; a single type counts once. */
    fun multiplierPct(attack: Int, t1: Int, t2: Int): Int =
        pct(attack, t1) * (if (t2 == t1) 100 else pct(attack, t2)) / 100
}
