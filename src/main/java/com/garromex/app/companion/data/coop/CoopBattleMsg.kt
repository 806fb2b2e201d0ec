package com.garromex.app.companion.data.coop

/** An 8-byte Gen 3 name with no characters: the terminator (0xFF) in every byte. */
val COOP_NO_NAME: ByteArray get() = ByteArray(8) { 0xFF.toByte() }

/**
 * Messages exchanged between the two sides of a co-op battle. Each message
 * is addressed by its [battleId].
 */
sealed interface CoopBattleMsg {
    val battleId: Int

    /** The host's battle offer. */
    data class Offer(
        override val battleId: Int,
        val kind: Int,
        val trainerA: Int,
        val trainerB: Int,
        val species: Int,
        /** The host's name as a raw byte block; [COOP_NO_NAME] when not given. */
        val hostName: ByteArray = COOP_NO_NAME,
        /** The host's gender. */
        val hostGender: Int = 0,
        /** The host's OT id. */
        val hostOtId: Int = 0,
    ) : CoopBattleMsg {
        /** Array fields are compared by content. */
        override fun equals(other: Any?) = other is Offer && battleId == other.battleId && kind == other.kind && trainerA == other.trainerA && trainerB == other.trainerB && species == other.species && hostName.contentEquals(other.hostName) && hostGender == other.hostGender && hostOtId == other.hostOtId
        /**
         * Hashes the name block by content so equal offers hash alike; the data class default
         * would hash the array by identity and break the equals contract.
         */
        override fun hashCode() = listOf(battleId, kind, trainerA, trainerB, species, hostName.contentHashCode(), hostGender, hostOtId).hashCode()
        /**
         * Leaves out the name block, gender and OT id.
         */
        override fun toString() = "Offer(battleId=$battleId, kind=$kind, trainerA=$trainerA, trainerB=$trainerB, species=$species)"
    }

    /** The reply to an [Offer]. On accept it also carries the guest's
     *  [team] (with [count] entries) and [name]. */
    class Answer(
        override val battleId: Int,
        val accept: Boolean,
        val team: ByteArray = ByteArray(0),
        val count: Int = 0,
        /** The guest's name as a raw byte block. */
        val name: ByteArray = ByteArray(0),
        /** The guest's gender. */
        val gender: Int = 0,
        /** The guest's OT id. */
        val otId: Int = 0,
        /** The guest's party slots. */
        val partySlots: IntArray = IntArray(0),
    ) : CoopBattleMsg {
        /** Array fields are compared by content. */
        override fun equals(other: Any?) = other is Answer && battleId == other.battleId && accept == other.accept && team.contentEquals(other.team) && count == other.count && name.contentEquals(other.name) && gender == other.gender && otId == other.otId && partySlots.contentEquals(other.partySlots)
        /**
         * Built from content hashes so it stays consistent with the content-based equals above.
         */
        override fun hashCode() = listOf(battleId, accept, team.contentHashCode(), count, name.contentHashCode(), gender, otId, partySlots.contentHashCode()).hashCode()
        /**
         * Prints only the count; the team, name and party slot arrays are left out.
         */
        override fun toString() = "Answer(battleId=$battleId, accept=$accept, count=$count)"
    }

    class CaughtMon(
        override val battleId: Int,
        val by: Int,
        val mon: ByteArray = ByteArray(0),
    ) : CoopBattleMsg {
        /** Array fields are compared by content. */
        override fun equals(other: Any?) = other is CaughtMon && battleId == other.battleId && by == other.by && mon.contentEquals(other.mon)
        /**
         * Content hash of the mon bytes keeps this consistent with equals.
         */
        override fun hashCode() = listOf(battleId, by, mon.contentHashCode()).hashCode()
        override fun toString() = "CaughtMon(battleId=$battleId, by=$by)"
    }

    /** Availability status; not tied to a battle, so [battleId] is always 0. */
    data class Status(val free: Boolean, val ready: Boolean, val story: Int = 0) : CoopBattleMsg {
        /**
         * Fixed at 0 and declared outside the constructor, so it takes no part in the generated
         * equals, hashCode or toString.
         */
        override val battleId: Int
            get() = 0
    }
    /**
     * One block of link data for a battle, with its sequence number and frame.
     */
    class LinkBlock(
        override val battleId: Int,
        val seq: Int,
        val bytes: ByteArray,
        val frame: Int = 0,
    ) : CoopBattleMsg {
        /** Array fields are compared by content. */
        override fun equals(other: Any?) = other is LinkBlock && battleId == other.battleId && seq == other.seq && bytes.contentEquals(other.bytes) && frame == other.frame
        override fun hashCode() = listOf(battleId, seq, bytes.contentHashCode(), frame).hashCode()
        /**
         * Prints the block size rather than its bytes.
         */
        override fun toString() = "LinkBlock(battleId=$battleId, seq=$seq, size=${bytes.size}, frame=$frame)"
    }
    /**
     * These messages hold no arrays, so the generated equals and hashCode compare them fully.
     */
    data class LinkReady(override val battleId: Int) : CoopBattleMsg
    data class StoryState(override val battleId: Int, val state: Int) : CoopBattleMsg
    data class ResultAck(override val battleId: Int) : CoopBattleMsg

    /** Either side aborting the battle. */
    data class Cancel(override val battleId: Int, val reason: CoopCancel) : CoopBattleMsg
}
