package com.garromex.app.companion.data.save

/**
 * Las reglas de Cambio de una generación: qué evoluciona al viajar y qué
 * impide un intercambio. Las partidas las pone cada [TradeSide].
 */
interface TradeRules {
    /** La evolución que provoca el Cambio de [mon] hacia [to], con [partner] como compañero si lo hay. */
    fun evolution(mon: SaveMon, to: TradeSide, partner: SaveMon? = null): TradeEvolution?

    /** Qué impide usar la posición [at] del equipo de [side]. */
    fun partyBlocker(side: TradeSide, at: MonRef): String?

    /** Lo que impide el enlace entre dos partidas. */
    fun linkBlocker(a: TradeSide, b: TradeSide): String?

    /** Lo que impide enviar esa especie de ese lado a ese otro. */
    fun blocker(mon: SaveMon, from: TradeSide, to: TradeSide): String?

    /** Envía una especie, con su evolución si toca. */
    @Throws(TradeRefused::class)
    fun send(src: TradeSide, at: MonRef, dest: TradeSide, to: MonRef, evolve: Boolean = true)

    /** Intercambia dos especies entre dos partidas. */
    @Throws(TradeRefused::class)
    fun swap(
        a: TradeSide,
        atA: MonRef,
        b: TradeSide,
        atB: MonRef,
        evolveA: Boolean = true,
        evolveB: Boolean = true,
    )
}
