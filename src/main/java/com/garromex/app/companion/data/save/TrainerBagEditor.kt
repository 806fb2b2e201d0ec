package com.garromex.app.companion.data.save

/** El mundo del entrenador —objetos, dinero y la huella en la Dex— visto igual por las tres generaciones. */
interface TrainerBagEditor {
    /** Los morrales; cada generación guarda los suyos. */
    val pockets: List<SavePocket>
    /**
     * Null when the save has no pocket of that kind; if several match, the first one wins.
     */
    fun pocket(kind: PocketKind): SavePocket? = pockets.firstOrNull { it.kind == kind }

    /** Suma un objeto a un bolsillo. */
    fun addItem(kind: PocketKind, item: Int, quantity: Int)

    /** Corrige la cantidad de una casilla. */
    fun setQuantity(kind: PocketKind, index: Int, quantity: Int)

    /** El dinero máximo que admite la partida. */
    val maxMoney: Long
    var money: Long

    /** La huella en la Dex. */
    val dex: DexSummary

    /** Registra todas las especies en la Dex; [caught] indica si también como capturadas. */
    fun markAllDex(caught: Boolean)

    fun registerOwned()

    /** Las medallas de esta partida, o null si no se muestran. */
    val badges: Pair<Int, Int>? get() = null

    /**
     * Already formatted text, not a duration to calculate with.
     */
    val playTime: String?

    /** Si un objeto va en multiplicidad fija en este morral. */
    fun fixedStack(kind: PocketKind, item: Int): Boolean

    /** La cantidad máxima de ese objeto en este morral. */
    fun stackMax(kind: PocketKind, item: Int): Int

    /** El movimiento que enseña una MT/MO, o null si el objeto no lo es. */
    fun tmMove(item: Int): Int?

    /** Los objetos que se pueden añadir a un morral. */
    fun addable(kind: PocketKind): List<Int>
}
