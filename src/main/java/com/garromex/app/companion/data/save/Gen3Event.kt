package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr

/**
 * The save-checkable Gen 3 event tickets, with the event flags each save format
 * uses for them. A ticket counts as held while it is in the key items or once its
 * first flag is set.
 */
enum class Gen3Event(
    /** The ticket's item id. */
    val item: Int,
    private val flags: Map<Gen3SaveFormat, Flags>,
) {
    EON_TICKET(275, mapOf(
        Gen3SaveFormat.RUBY_SAPPHIRE to Flags(set = listOf(2131)),
        Gen3SaveFormat.EMERALD to Flags(
            set = listOf(2227),
            done = listOf(457),
        ),
    )),

    AURORA_TICKET(371, mapOf(
        Gen3SaveFormat.EMERALD to Flags(
            set = listOf(2261, 314),
            done = listOf(429),
        ),
        Gen3SaveFormat.FIRERED_LEAFGREEN to Flags(
            set = listOf(2123, 679),
            done = listOf(740),
        ),
    )),

    MYSTIC_TICKET(370, mapOf(
        Gen3SaveFormat.EMERALD to Flags(
            set = listOf(2272, 315),
            done = listOf(145, 146),
        ),
        Gen3SaveFormat.FIRERED_LEAFGREEN to Flags(
            set = listOf(2122, 680),
            done = listOf(754, 755),
        ),
    )),

    /** Emerald only. */
    OLD_SEA_MAP(376, mapOf(
        Gen3SaveFormat.EMERALD to Flags(
            set = listOf(2262, 316),
            done = listOf(458),
        ),
    )),
    ;

    /**
     * The first entry of set is the "held" flag, and state() calls first(), so set must not be
     * empty.
     */
    class Flags(val set: List<Int>, val done: List<Int> = emptyList())

    enum class State { AVAILABLE, HAS, DONE }

    val formats: Set<Gen3SaveFormat> get() = flags.keys

    internal fun setFlags(f: Gen3SaveFormat): List<Int> =
        flags.getValue(f).set

    /** Reads the ticket's state from the save's key items and event flags. */
    internal fun state(f: Gen3SaveFormat, data: Gen3SaveData): State {
        // getValue throws for a format this ticket has no flags for, such as Eon Ticket on
        // FireRed/LeafGreen, so check formats first.
        val flags = flags.getValue(f)
        return when {
            // Checked before DONE, so a ticket still in the key items or with its first flag set
            // reads HAS even when later flags are also set.
            data.hasKeyItem(item) || data.flag(flags.set.first()) -> State.HAS
            // Any set flag after the first counts as DONE when the ticket itself is no longer
            // held.
            flags.set.drop(1).any(data::flag) -> State.DONE
            flags.done.any(data::flag) -> State.DONE
            else -> State.AVAILABLE
        }
    }

    fun note(f: Gen3SaveFormat): String = when (f) {
        Gen3SaveFormat.FIRERED_LEAFGREEN -> tr("Show it at the port once you have the Rainbow Pass")
        else -> tr("Show it at the port after the Hall of Fame")
    }

    companion object {
        /**
         * Keeps declaration order; empty for a format no ticket lists.
         */
        fun forFormat(f: Gen3SaveFormat): List<Gen3Event> =
            entries.filter { f in it.formats }
    }
}
