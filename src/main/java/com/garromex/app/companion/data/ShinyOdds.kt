package com.garromex.app.companion.data

import com.garromex.app.companion.data.save.Gen3BoxMon
import kotlin.random.Random

object ShinyOdds {

    private const val GEN4_NOT_WILD = 0x80000795L
    private const val GEN5_WILD = 0L

    const val NORMAL = 8192
    /**
     * Each value N means odds of 1 in N. NORMAL and anything above it disable rerolling.
     */
    val CHOICES = listOf(NORMAL, 4096, 1024, 512, 128)

    val DEBUG_CHOICES: List<Int> = CHOICES + listOf(4, 1)

    fun choices(debug: Boolean): List<Int> = if (debug) DEBUG_CHOICES else CHOICES

    val RETAIL_SHA1S: Set<String> = setOf(
        "5a087835009d552d4c5c1f96be3be3206e378153",

        "7e6e034f9cdca6d2c4a270fdb50a94def5883d17",

        "3ccbbd45f8553c36463f13b938e833f652b793e4",

        "4722efb8cd45772ca32555b98fd3b9719f8e60a9",

        "89b45fb172e6b55d51fc0e61989775187f6fe63c",

        "c269b5692b2d0e5800ba1ddf117fda95ac648634",

        "860e93f5ea44f4278132f6c1ee5650d07b852fd8",

        "f729dd571fb2c09e72c5c1d68fe0a21e72713d34",

        "73edf67b9b82ff12795622dca412733755d2c0fe",

        "3233342c2f3087e6ffe6c1791cd5867db07df842",

        "01f509671445965236ac4c6b5a354fe2f1e69f13",

        "3a6489189e581c4b29914071b79207883b8c16d8",

        "0fe9ad1e602e2fafa090aee25e43d6980625173c",

        "1c2a53332382e14dab8815e3a6dd81ad89534050",

        "424740be1fc67a5ddb954794443646e6aeee2c1b",

        "f28b6ffc97847e94a6c21a63cacf633ee5c8df1e",

        "610b96a9c9a7d03d2bafb655e7560ccff1a6d894",

        "5b64eacf892920518db4ec664e62a086dd5f5bc8",

        "a6ee94202bec0641c55d242757e84dc89336d4cb",

        "ba888dfba231a231cbd60fe228e894b54fb1ed79",

        "2b3134224392f58da00f802faa1bf4b5cf6270be",

        "015a5d380afe316a2a6fcc561798ebff9dfb3009",

        "5c5e546720300b99ae45d2aa35c646c8b8ff5c56",

        "971e0d670a95e5b32240b2deed20405b8daddf47",

        "1f49f7289253dcbfecbc4c5ba3e67aa0652ec83c",

        "9ac73481d7f5d150a018309bba91d185ce99fb7c",

        "61c2eb2b380b1a75f0c94b767a2d4c26cd7ce4e3",

        "ca666651374d89ca439007bed54d839eb7bd14d0",

        "1692db322400c3141c5de2db38469913ceb1f4d4",

        "d7cf8f156ba9c455d164e1ea780a6bf1945465c2",

        "fe1558a3dcb0360ab558969e09b690888b846dd9",

        "0802d1fb185ee3ed48d9a22afb25e66424076dac",

        "574fa542ffebb14be69902d1d36f1ec0a4afd71e",

        "7862c67bdecbe21d1d69ce082ce34327e1c6ed5e",

        "4b5758c14d0a07b70ef3ef0bd7fa5e7ce6978672",

        "a1dfea1493d26d1f024be8ba1de3d193fcfc651e",

        "5946f1b59e8d71cc61249661464d864185c92a5f",

        "de9d5a844f9bfb63a4448cccd4a2d186ecf455c3",

        "f9ebee5d228cb695f18ef2ced41630a09fa9eb05",

        "18a3758ceeef2c77b315144be2c3910d6f1f69fe",

        "fc663907256f06a3a09e2d6b967bc9af4919f111",

        "66a9d415205321376b4318534c0dce5f69d28362",

        "04139887b6cd8f53269aca098295b006ddba6cfe",

        "7c7107b87c3ccf6e3dbceb9cf80ceeffb25a1857",

        "ab8f6bfe0ccdaf41188cd015c8c74c314d02296a",
    )

    val HACK_SHINY_BELOW: Map<String, Int> = mapOf(
        "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8" to 8,
        "cbd71af65ee3dcd53280a6a12014bfb11e8f626a" to 8,
        "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f" to 8,
        "56c9777215f5be627f7c3099e68985aefc10f2b7" to 8,
        "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb" to 8,
        "e10105d8544469c6a11ca2cf510289981df3c3b0" to 16,
        "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58" to 8,
        "8bac897de515f88e6ce92d0712ce2c018a394b37" to 8,
        "79ee6df0869c1773c8c6a5f764afc1f8d833d8bb" to 8,
        "033d05374ae34eb84fae62c693ca8f3da23dd1bd" to 8,
        "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9" to 8,
        "92ed82145c013069472153391c7aab1cfbf37b75" to 8,
        "be5033598e91d0e80fa93e551406f02a7876d7c2" to 8,

        "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8" to 8,
        "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1" to 8,
        "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e" to 8,
        "d5b1e77975fcda831e0e9a7b527906bf3f40ecd0" to 8,
        "964f951a0fdaf209e4ea1344883ef0d557bb3a80" to 8,
        "8745ddbdbfadf6abaf66de4e9055923b62eb4668" to 255,
        "afe4c8e0f9c7186860fcea5f25d8318f5d7929b9" to 8,
        "daa2f89934d2c0447d5271dabeba86bfba04e1fd" to 8,
        "4858cc3d7b335bb5eed553861d7a4a17bad9ce2c" to 8,
        "932323d1fa3732d8673d1319fa86ed4df41087b9" to 8,
        "25f8840ecb58e584edf18ffde35f845e94f3f17c" to 8,
        "00e70c0384a5f1698588034201fd5b849d3542e2" to 8,
        "91291aade04b4b111cd03ae7b6e2ff460e1edd8a" to 16,
        "b4776b82a4c7915d0fadeaa27e013523f99dfd94" to 16,
        "0ce2a880aa097f1dce4e1db8ee513d0e82d15859" to 16,
        "8114e0f81eb3581f699c74a5891c7b75a130269d" to 16,
        "e7573638cd25aa455b933090775de42338a0dcd7" to 16,
        "7dcdc7e280bc4631487e13dd37e6e0cea04adea6" to 16,
        "b9f4d332d30fc88c379f9e037f9eae3b2755ead4" to 16,
        "3fa8e61ec1727cc51540c54677623f736a446e1b" to 16,
        "1d20091c4d936f5eb122db8780554dd0829ffb63" to 36,

        "20e91aecb3243eea7cd610659846f37062f5d709" to 256,
        "06e79d12afa578db97c23c1f7ba771fe2f8fe905" to 16,
        "831fe0f97301f17b24a9cd4a64ef0520835c4dde" to 16,
        "043512c2497871c018df606fb90ffbd4c81430f4" to 16,
        "08d1c275c0ba4d559b33427292702d61ad49fb5c" to 16,
        "43dd208b23eade69aa3384301e934ecafbf6c2b3" to 16,
        "ea5d369cc8a31cbf1cfacb7c9470ea670f08957b" to 256,
        "805d880ee229fb6dc3ce03d7b03baf48f0d759d0" to 256,

        "5d6a036260fdbde96f85b5c1b92d0256d3aebafb" to 256,

        "2be7c99aa473308debe1d03ff2015bab7d9addb5" to 256,

        "32988f918ca09923466ae3bc5bbfe5f2a771c728" to 256,

        "dacb6e40e7f572ddefd2dfa10e99c0da6835b062" to 256,

        "40780347d0b4df6bf491eaf12603e5422caee677" to 8,

        "2f3e17e55c6afe23da97ec0f96a067eeb142ad15" to 8,

        "5b38a681b6924ef3e0bb9f6cfbf22426c4c4e523" to 8,
        "81bd0f4bfa1c04ab2c6faab1bddd10e8a390ea77" to 8,
    )

    private const val UNOWN = 201

    private const val UNOWN_GEN2 = 201

    /**
     * Each pair is (offset into save block 1, stride between the two daycare slots), as targetFor
     * unpacks it.
     */
    val DAYCARE_FIRERED = 0x2F80 to 140

    val DAYCARE_EMERALD = 0x3030 to 140

    val DAYCARE_RUBY = 0x2F9C to 80

    val NATIONAL_SHA1S: Set<String> = setOf(
        "7dcdc7e280bc4631487e13dd37e6e0cea04adea6",
        "b9f4d332d30fc88c379f9e037f9eae3b2755ead4",
        "3fa8e61ec1727cc51540c54677623f736a446e1b",
        "1d20091c4d936f5eb122db8780554dd0829ffb63",
        "20e91aecb3243eea7cd610659846f37062f5d709",
        "06e79d12afa578db97c23c1f7ba771fe2f8fe905",
        "831fe0f97301f17b24a9cd4a64ef0520835c4dde",
        "043512c2497871c018df606fb90ffbd4c81430f4",
        "08d1c275c0ba4d559b33427292702d61ad49fb5c",
        "43dd208b23eade69aa3384301e934ecafbf6c2b3",
        "ea5d369cc8a31cbf1cfacb7c9470ea670f08957b",
        "805d880ee229fb6dc3ce03d7b03baf48f0d759d0",
        "5d6a036260fdbde96f85b5c1b92d0256d3aebafb",
        "2be7c99aa473308debe1d03ff2015bab7d9addb5",
        "32988f918ca09923466ae3bc5bbfe5f2a771c728",
        "dacb6e40e7f572ddefd2dfa10e99c0da6835b062",
        "40780347d0b4df6bf491eaf12603e5422caee677",
        "2f3e17e55c6afe23da97ec0f96a067eeb142ad15",
        "5b38a681b6924ef3e0bb9f6cfbf22426c4c4e523",
        "81bd0f4bfa1c04ab2c6faab1bddd10e8a390ea77",
        "79ee6df0869c1773c8c6a5f764afc1f8d833d8bb",
    )

    val PLAINTEXT_SHA1S: Set<String> = setOf(
        "d5b1e77975fcda831e0e9a7b527906bf3f40ecd0",
        "964f951a0fdaf209e4ea1344883ef0d557bb3a80",
        "8745ddbdbfadf6abaf66de4e9055923b62eb4668",
        "afe4c8e0f9c7186860fcea5f25d8318f5d7929b9",
        "daa2f89934d2c0447d5271dabeba86bfba04e1fd",
        "4858cc3d7b335bb5eed553861d7a4a17bad9ce2c",
        "932323d1fa3732d8673d1319fa86ed4df41087b9",
        "00e70c0384a5f1698588034201fd5b849d3542e2",
        "91291aade04b4b111cd03ae7b6e2ff460e1edd8a",
        "b4776b82a4c7915d0fadeaa27e013523f99dfd94",
        "0ce2a880aa097f1dce4e1db8ee513d0e82d15859",
        "8114e0f81eb3581f699c74a5891c7b75a130269d",
        "e7573638cd25aa455b933090775de42338a0dcd7",
        "25f8840ecb58e584edf18ffde35f845e94f3f17c",
    )

    val DS_VERIFIED: Set<String> = setOf(
        "CPUE1", "IPKE0", "IPGE0", "IPKE10", "IPGE10", "IRBO0", "IRAO0", "IREO0", "IRDO0",
    )

    /**
     * These are two address ranges, 256 KiB and 32 KiB. A pointer read from memory must fall in
     * one of them before it is followed.
     */
    private fun inRam(addr: Long) =
        (addr in 0x02000000..0x0203FFFF) || (addr in 0x03000000..0x03007FFF)

    private fun unownLetter(pid: Long): Long =
        ((pid and 3) or ((pid ushr 24 and 3) shl 6) or
         ((pid ushr 16 and 3) shl 4) or ((pid ushr 8 and 3) shl 2)) % 28

    private const val WURMPLE = 290

    private const val WURMPLE_FEMALE_BELOW = 127

    private const val WURMPLE_NATIONAL = 265

    /**
     * Splits on the upper 16 bits mod 10: 0 to 4 gives true, 5 to 9 false. A new personality must
     * land on the same side.
     */
    private fun wurmpleSilcoon(pid: Long): Boolean = (pid ushr 16) % 10 <= 4

    fun shinyPersonality(
        old: Long, otId: Long, species: Int, random: Random,
        national: Boolean = false, keepBits: Long = 0,
    ): Long? {
        // The Wurmple species id differs between the two numbering schemes, so the national flag
        // selects which one to match.
        val wurmpleId = if (national) WURMPLE_NATIONAL else WURMPLE
        val tid = (otId ushr 16) xor (otId and 0xffff)
        val oldLo = (old and 0xff).toInt()
        // These are the low bytes a candidate may use. Most species keep the old low byte exactly.
        // Unown may vary it but must keep its low two bits, and its letter is checked below. The
        // Wurmple id keeps the low bit and which side of 127 the byte falls on.
        val lows: List<Int> = when (species) {

            UNOWN -> (0 until 256).filter { it and 3 == oldLo and 3 }
            wurmpleId  -> (0 until 256).filter {
                it and 1 == oldLo and 1 && (it < WURMPLE_FEMALE_BELOW) == (oldLo < WURMPLE_FEMALE_BELOW)
            }
            else       -> listOf(oldLo)
        }
        val cands = ArrayList<Long>()
        // High half is chosen so that the xor with the trainer id stays below 8.
        for (lo in lows) for (mid in 0 until 256) {
            val base = lo.toLong() or (mid.toLong() shl 8)
            for (hi in 0 until 8) {
                // Example: tid 0x1234, low half 0x00AB, hi 3 gives high half 0x129C, and 0x129C
                // xor 0x00AB xor 0x1234 is 3. Each low half therefore yields eight candidates, one
                // for each value 0 to 7 of that xor.
                val c = base or ((tid xor base xor hi.toLong()) shl 16)

                // Only candidates with the same remainder mod 25 as the old personality survive,
                // so roughly one in 25 of the 2048 candidates per low byte is kept.
                if (c % 25 != old % 25) continue
                // keepBits lists personality bits that must not change; a candidate that differs
                // from old in any of them is dropped.
                if ((c xor old) and keepBits != 0L) continue
                if (species == UNOWN && unownLetter(c) != unownLetter(old)) continue
                if (species == wurmpleId && wurmpleSilcoon(c) != wurmpleSilcoon(old)) continue
                cands.add(c)
            }
        }
        // Returns null when every candidate was filtered out, and callers then leave the mon
        // untouched.
        if (cands.isEmpty()) return null
        return cands[random.nextInt(cands.size)]
    }

    /**
     * This is the chance of forcing a shiny on a mon that is not already shiny, so that overall
     * odds become 1 in odds. Example: odds 4096 and shinyBelow 8 give base 1/8192 and a result of
     * (1/4096 - 1/8192) / (1 - 1/8192) = 1/8191. Odds at or above NORMAL, or zero and below, give
     * 0. A natural rate already better than the target is clamped to 0.
     */
    fun rerollChance(odds: Int, shinyBelow: Int = 8): Double {
        if (odds >= NORMAL || odds <= 0) return 0.0
        val base = shinyBelow / 65536.0
        return ((1.0 / odds - base) / (1.0 - base)).coerceIn(0.0, 1.0)
    }

    data class Target(
        val enemyParty: Long,

        val saveBlock2Ptr: Long,

        val inBattle: Long,

        val saveBlock2Static: Boolean = false,

        val trainerIdOff: Long = 10,

        val plaintext: Boolean = false,

        val shinyBelow: Int = 8,

        val speciesMask: Int = 0xFFFF,

        val national: Boolean = false,

        val stride: Int = 100,
        val plainSpecies: Int = 0x20,
        val flags: Int = 0x13,
        val eggMask: Int = 4,
        val badEggMask: Int = 1,

        val eggIvWord: Int = -1,

        val shinyModifier: Int = 0,

        val shinyBits: Int = -1,

        val shinyBitsMask: Int = 0,

        val shinyBitSet: Int = 0,

        val playerParty: Long = 0,

        val saveBlock1Ptr: Long = 0,

        val daycareOff: Int = -1,

        val daycareStride: Int = 0,

        val storagePtr: Long = 0,

        val storageDirect: Boolean = false,

        val storageBoxes: Int = 0,

        val storageRecord: Int = 0,
        val storageMonsOff: Int = 4,
    ) : FoeTarget {
        override fun roller(): FoeRoller = Roller(this)

        /**
         * Gift rerolling needs a player party address, which targetFor sets only when gifts is
         * requested. It also needs the encrypted 100-byte layout without shiny bits.
         */
        val gifts: Boolean
            get() = playerParty != 0L && !plaintext && shinyBits < 0 && stride == 100
    }

    fun targetFor(cfg: NativeConfig?, fireRedFamily: Boolean = false, plaintext: Boolean = false,
                  national: Boolean = false, daycare: Pair<Int, Int>? = null,
                  gifts: Boolean = false): Target? {
        cfg ?: return null
        val layout = cfg.partyMonLayout
        // If the layout size does not match the stride used to walk the party, no target is built.
        if (layout.size != cfg.monStride) return null

        // With no enemy party address, FireRed-family configs fall back to 600 bytes (six 100-byte
        // mons) before the player party.
        val ep = cfg.enemyParty.takeIf { it != 0L } ?: (cfg.playerParty - 600).takeIf { fireRedFamily } ?: return null
        // Any layout other than the 100-byte encrypted one is treated as plaintext.
        val plain = plaintext || layout.size != 100 || layout.rowe || layout.eliteRedux
        // The trainer id is read 2 bytes after the player gender offset, and shinyBelow is raised
        // to at least 8. The egg bit comes from either the flags byte or the IV word at plainBox +
        // 0x28, never both. shinyBitSet keeps only the lowest set bit of the mask, so 0x30 gives
        // 0x10. PC storage is used only when pcStorage has no cfru entry.
        return Target(
            ep, cfg.saveBlock2Ptr, cfg.gMainInBattle, cfg.staticSaveBlocks, cfg.playerGenderOff + 2,
            plain, cfg.shinyBelow.coerceAtLeast(8),
            if (layout.rowe) 0xFFF else if (plain) layout.plainSpeciesMask else cfg.speciesMask, national,
            stride = cfg.monStride,
            plainSpecies = if (layout.rowe) 0x1C else if (layout.eliteRedux) 0x10 else layout.plainBox,
            flags = layout.flags,
            eggMask = if (layout.eggInIvWord) 0 else layout.eggMask,
            badEggMask = if (layout.eggMask == 0x4 && !layout.eggInIvWord) 0x1 else 0,
            eggIvWord = if (layout.eggInIvWord) layout.plainBox + 0x28 else -1,
            shinyModifier = layout.shinyModifier,
            shinyBits = layout.shinyBits,
            shinyBitsMask = layout.shinyBitsMask,
            shinyBitSet = layout.shinyBitsMask and -layout.shinyBitsMask,
            playerParty = if (gifts) cfg.playerParty else 0L,
            saveBlock1Ptr = cfg.saveBlock1Ptr,
            daycareOff = daycare?.first ?: -1, daycareStride = daycare?.second ?: 0,
            storagePtr = cfg.pokemonStoragePtr.takeIf { cfg.pcStorage.cfru == null } ?: 0L,
            storageDirect = cfg.pcStorage.direct, storageBoxes = cfg.pcStorage.boxes,
            storageRecord = cfg.pcStorage.recordSize, storageMonsOff = cfg.pcStorage.monsOff,
        )
    }

    interface FoeTarget { fun roller(): FoeRoller }

    interface FoeRoller {

        fun reset() {}
        fun tick(odds: Int,
                 read: (addr: Long, len: Int) -> ByteArray,
                 write: (addr: Long, bytes: ByteArray) -> Boolean): Int
    }

    /**
     * Watches the first two enemy slots and handles each distinct personality and trainer id pair
     * once.
     */
    class Roller(
        private val target: Target,
        private val random: Random = Random.Default,
        private val onField: () -> Boolean = { FfMenuWatch.onField },
    ) : FoeRoller {
        private companion object { const val SLOTS = 2 }

        private val gifts = if (target.gifts) GiftWatch(target, random, onField) else null
        private val seen = LongArray(SLOTS) { -1L }

        private val settling = arrayOfNulls<ByteArray>(SLOTS)

        override fun reset() {
            gifts?.reset()
        }

        override fun tick(odds: Int,
                          read: (addr: Long, len: Int) -> ByteArray,
                          write: (addr: Long, bytes: ByteArray) -> Boolean): Int {
            var rerolled = 0
            for (i in 0 until SLOTS) {
                val addr = target.enemyParty + i.toLong() * target.stride
                val head = read(addr, 8)
                val pid = readU32(head, 0); val ot = readU32(head, 4)
                val key = pid or (ot shl 32)
                // This key was already handled, so any half-finished snapshot for the slot is
                // dropped.
                if (key == seen[i]) { settling[i] = null; continue }
                // Non-plaintext layouts read only the first 80 bytes of the stride.
                val mon = read(addr, if (target.plaintext) target.stride else 80)
                // A mon is judged only after two consecutive ticks read identical bytes, so one
                // still being written is not rerolled.
                if (!mon.contentEquals(settling[i])) { settling[i] = mon; continue }
                settling[i] = null
                // The mon is marked seen before the checks below, so one that fails any check is
                // not examined again until its key changes.
                seen[i] = key

                val chance = rerollChance(odds, target.shinyBelow)
                if (chance <= 0.0) continue
                // Skipped while bit 1 (value 2) of the byte at inBattle is set.
                if ((read(target.inBattle, 1)[0].toInt() and 2) != 0) continue
                // Depending on saveBlock2Static, saveBlock2Ptr is either the block itself or a
                // pointer to it.
                val sb2 = if (target.saveBlock2Static) target.saveBlock2Ptr
                          else readU32(read(target.saveBlock2Ptr, 4), 0)
                if (!inRam(sb2)) continue

                val tid = readU32(read(sb2 + target.trainerIdOff, 4), 0)
                // Only mons whose trainer id equals the player's are changed, and a zero
                // personality is left as is.
                if (pid == 0L || ot != tid) continue
                // The egg and bad-egg bits are tested together; either one skips the mon.
                if (mon[target.flags].toInt() and (target.eggMask or target.badEggMask) != 0) continue

                val species: Int
                val arrangeMon: (Long) -> ByteArray
                if (target.plaintext) {
                    species = ((mon[target.plainSpecies].toInt() and 0xFF) or
                               ((mon[target.plainSpecies + 1].toInt() and 0xFF) shl 8)) and target.speciesMask
                    if (species == 0) continue
                    // When the egg flag lives in an IV word, bit 30 of that word marks an egg.
                    if (target.eggIvWord >= 0 && (readU32(mon, target.eggIvWord) ushr 30) and 1 != 0L) continue
                    // Only the 4 personality bytes at the start of the record are written.
                    arrangeMon = { p ->
                        ByteArray(4).also { b -> putU32(b, 0, p) }
                    }
                } else {
                    val box = Gen3BoxMon.read(mon, 0)
                    if (!box.checksumOk || box.isEgg || box.species == 0) continue
                    species = box.species and target.speciesMask
                    arrangeMon = box::withPersonality
                }
                // With a shiny bit field, the personality stays and the lowest bit of
                // shinyBitsMask is set instead. A mon with any mask bit already set is skipped.
                if (target.shinyBits >= 0) {
                    val b = mon[target.shinyBits]
                    if (b.toInt() and target.shinyBitsMask != 0) continue
                    if (random.nextDouble() >= chance) continue
                    if (!write(addr + target.shinyBits, byteArrayOf((b.toInt() or target.shinyBitSet).toByte()))) continue
                } else {
                    // A shinyModifier offset of 0 disables this check; otherwise, bit 6 of that
                    // byte being set skips the mon.
                    if (target.shinyModifier > 0 && mon[target.shinyModifier].toInt() and 0x40 != 0) continue
                    // Mons whose shinyValue is already below this target's threshold are left
                    // alone.
                    if (shinyValue(pid, ot) < target.shinyBelow) continue
                    if (random.nextDouble() >= chance) continue
                    val forced = shinyPersonality(pid, ot, species, random, target.national) ?: continue
                    if (!write(addr, arrangeMon(forced))) continue
                    // Records the new key so the rewritten mon is not taken for a fresh one on the
                    // next tick.
                    seen[i] = forced or (ot shl 32)
                }
                rerolled++
            }
            // Gift watching runs every tick, after the enemy slots, and its count is added to
            // theirs.
            return rerolled + (gifts?.tick(odds, read, write) ?: 0)
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value into a Long.
     */
    private fun readU32(b: ByteArray, off: Int): Long =
        (b[off].toLong() and 0xFF) or
        ((b[off + 1].toLong() and 0xFF) shl 8) or
        ((b[off + 2].toLong() and 0xFF) shl 16) or
        ((b[off + 3].toLong() and 0xFF) shl 24)

    private fun putU32(b: ByteArray, off: Int, v: Long) {
        // Writes the low 32 bits of v in little-endian order.
        for (k in 0..3) b[off + k] = ((v ushr (8 * k)).toByte())
    }

    /**
     * Catches a single new mon appearing in the player party and rerolls it. Every key seen in the
     * party, enemy party, daycare or PC goes into known, so a moved or existing mon is never
     * counted as new.
     */
    class GiftWatch(
        private val target: Target,
        private val random: Random,
        private val onField: () -> Boolean,
    ) {
        private companion object {

            const val PC_SLOTS = 30

            const val PARTY_LEVEL = 84

            const val STORED_EVERY = 300
        }

        private var seeded = false
        private val known = HashSet<Long>()

        private val settling = arrayOfNulls<ByteArray>(6)

        private val cameOnField = BooleanArray(6)
        private var emptyOnField = false
        private var frames = 0

        fun reset() { seeded = false }

        private fun key(b: ByteArray, off: Int = 0): Long =
            readU32(b, off) or (readU32(b, off + 4) shl 32)

        private fun party(at: Long, read: (Long, Int) -> ByteArray): ByteArray =
            read(at, target.stride * 6)

        private fun noteFoes(read: (Long, Int) -> ByteArray) {
            val foes = party(target.enemyParty, read)
            for (slot in 0 until 6) {
                // Empty slots have a zero key and are not recorded.
                val k = key(foes, target.stride * slot).takeIf { it != 0L } ?: continue
                known += k
            }
        }

        private fun saveBlock(ptr: Long, read: (Long, Int) -> ByteArray): Long? {
            val sb = if (target.saveBlock2Static) ptr else readU32(read(ptr, 4), 0)
            return sb.takeIf { inRam(it) }
        }

        private fun seed(read: (Long, Int) -> ByteArray) {
            known.clear()
            val mine = party(target.playerParty, read)
            for (slot in 0 until 6) {
                val k = key(mine, target.stride * slot).takeIf { it != 0L } ?: continue
                known += k
            }
            noteFoes(read)
            noteStored(read)
            settling.fill(null)
            emptyOnField = false
            seeded = true
        }

        private fun noteStored(read: (Long, Int) -> ByteArray) {
            if (target.daycareOff >= 0) saveBlock(target.saveBlock1Ptr, read)?.let { sb ->
                for (slot in 0 until 2)
                    known += key(read(sb + target.daycareOff + slot * target.daycareStride, 8)).takeIf { it != 0L } ?: continue
            }

            if (target.storagePtr != 0L && target.storageRecord > 0) {
                val base = if (target.storageDirect) target.storagePtr else readU32(read(target.storagePtr, 4), 0)
                val total = PC_SLOTS * target.storageBoxes
                val end = base + target.storageMonsOff + total.toLong() * target.storageRecord
                // Both the first and the last byte of the box records must lie in RAM before the
                // PC is read.
                if (inRam(base) && inRam(end - 1)) {
                    val pc = ByteArray(total * target.storageRecord)
                    var off = 0
                    // Reads the PC in chunks of at most 4096 bytes.
                    while (off < pc.size) {
                        val n = minOf(4096, pc.size - off)
                        read(base + target.storageMonsOff + off, n).copyInto(pc, off)
                        off += n
                    }
                    for (slot in 0 until total)
                        known += key(pc, slot * target.storageRecord).takeIf { it != 0L } ?: continue
                }
            }
        }

        fun tick(odds: Int,
                 read: (Long, Int) -> ByteArray,
                 write: (Long, ByteArray) -> Boolean): Int {
            // The first tick after a reset only records what already exists and never rerolls.
            if (!seeded) { seed(read); return 0 }
            noteFoes(read)
            frames++
            if (frames % STORED_EVERY == 0) noteStored(read)
            val field = onField()

            val added = ArrayList<Int>(1)
            val mine = party(target.playerParty, read)
            var partyEmpty = true
            for (slot in 0 until 6) {
                val k = key(mine, target.stride * slot)
                if (k == 0L) { settling[slot] = null; continue }
                partyEmpty = false
                if (k in known) settling[slot] = null else added += slot
            }
            // An empty party seen on the field is remembered, so the next mon to appear counts as
            // arriving that way.
            if (partyEmpty) {
                if (field) emptyOnField = true
                return 0
            }
            if (added.isEmpty()) {
                emptyOnField = false
                return 0
            }
            // When several new keys appear at once, all are marked known and none is rerolled.
            if (added.size > 1) {
                for (slot in added) known += key(mine, slot * target.stride)
                settling.fill(null); emptyOnField = false
                return 0
            }
            val slot = added[0]
            val addr = target.playerParty + slot.toLong() * target.stride
            val full = mine.copyOfRange(target.stride * slot, target.stride * (slot + 1))
            if (!full.contentEquals(settling[slot])) {
                // Records whether the field was showing when the slot first changed; below it is
                // combined with the state at settling.
                if (settling[slot] == null) cameOnField[slot] = field
                settling[slot] = full
                return 0
            }
            settling[slot] = null

            val pid = readU32(full, 0); val ot = readU32(full, 4)
            // The key is added to known before any check, so a rejected mon is not examined again.
            known += key(full)
            val comingFromEmpty = emptyOnField
            emptyOnField = false

            val chance = rerollChance(odds, target.shinyBelow)
            // Only a mon that appeared and settled while on the field, or one that followed an
            // empty party on the field, is rerolled.
            val cameInViaMenu = (field && cameOnField[slot]) || comingFromEmpty
            if (chance <= 0.0 || pid == 0L || !cameInViaMenu) return 0
            if ((read(target.inBattle, 1)[0].toInt() and 2) != 0) return 0
            val sb = saveBlock(target.saveBlock2Ptr, read) ?: return 0

            if (ot != readU32(read(sb + target.trainerIdOff, 4), 0)) return 0
            val box = Gen3BoxMon.read(full, 0)
            if (!box.checksumOk || box.isBadEgg || box.species == 0) return 0
            // Any nonzero EV skips the mon.
            if (box.evs.any { it != 0 }) return 0

            // The met level must equal the current level in byte 84, or be 0 for an egg.
            if (box.metLevel != if (box.isEgg) 0 else full[PARTY_LEVEL].toInt() and 0xFF) return 0
            if (shinyValue(pid, ot) < target.shinyBelow) return 0
            if (random.nextDouble() >= chance) return 0
            val forced = shinyPersonality(pid, ot, box.species and target.speciesMask, random,
                target.national) ?: return 0
            if (!write(addr, box.withPersonality(forced))) return 0
            // Records the new key so the rewritten mon is not seen as another arrival.
            known += forced or (ot shl 32)
            return 1
        }
    }

    fun gen2Shiny(atkDef: Int, spdSpc: Int): Boolean =
        spdSpc == 0xAA && atkDef and 0xF == 10 && atkDef shr 4 in GEN2_SHINY_ATK

    /**
     * Ratio 0 gives male, 254 female and 255 null. Otherwise the mon is female when attack DV * 16
     * + speed DV is at most ratio; for example, 2 and 10 give 42.
     */
    fun gen2Female(atkDef: Int, spdSpc: Int, ratio: Int): Boolean? = when (ratio) {
        0 -> false
        254 -> true
        255 -> null
        else -> (atkDef and 0xF0) or (spdSpc shr 4) <= ratio
    }

    /**
     * Only shiny attack DVs with the same gender result are offered. Example: ratio 31 makes every
     * shiny attack DV male, since the smallest value is 42, so a female yields null.
     */
    fun gen2ShinyDvs(atkDef: Int, spdSpc: Int, ratio: Int, random: Random): Pair<Int, Int>? {
        val wantFemale = gen2Female(atkDef, spdSpc, ratio)
        val atks = GEN2_SHINY_ATK.filter { gen2Female((it shl 4) or 10, 0xAA, ratio) == wantFemale }
        if (atks.isEmpty()) return null
        return ((atks[random.nextInt(atks.size)] shl 4) or 10) to 0xAA
    }

    fun gen2Stats(base: IntArray, atkDef: Int, spdSpc: Int, level: Int): IntArray {
        val dv = IntArray(6)
        val atk = atkDef shr 4; val spd = spdSpc shr 4; val spc = spdSpc and 0xF
        // The HP DV takes bit 3 from attack, bit 2 from defense, bit 1 from speed and bit 0 from
        // special. Special feeds both of the last two stats.
        dv[0] = ((atkDef and 1) shl 2) or ((atk and 1) shl 3) or ((spd and 1) shl 1) or (spdSpc and 1)
        dv[1] = atk; dv[2] = atkDef and 0xF; dv[3] = spd; dv[4] = spc; dv[5] = spc
        // Example: base 45, DV 10 and level 50 give 55 * 2 * 50 / 100 = 55, so HP is 55 + 60 = 115
        // and any other stat is 55 + 5 = 60. Results are capped at 999.
        return IntArray(6) { i ->
            (((base[i] + dv[i]) * 2 * level / 100) + (if (i == 0) level + 10 else 5)).coerceAtMost(999)
        }
    }

    data class GbTarget(
        val battleMode: Long, val battleType: Long, val linkMode: Long,
        val enemyMon: Long, val enemyStats: Long, val baseDexNo: Long, val baseGender: Long,
    ) : FoeTarget { override fun roller(): FoeRoller = GbRoller(this) }

    /**
     * Decides once per battle, after the enemy mon's bytes have been identical on two consecutive
     * ticks.
     */
    class GbRoller(
        private val target: GbTarget,
        private val random: Random = Random.Default,
    ) : FoeRoller {
        private var decided = false
        private var settling: ByteArray? = null

        override fun tick(odds: Int,
                          read: (addr: Long, len: Int) -> ByteArray,
                          write: (addr: Long, bytes: ByteArray) -> Boolean): Int {
            // A battle mode other than 1 clears the decision for the next battle.
            if (read(target.battleMode, 1)[0].toInt() and 0xFF != 1) { decided = false; settling = null; return 0 }
            if (decided) return 0
            val mon = read(target.enemyMon, MON_BYTES)
            if (!mon.contentEquals(settling)) { settling = mon; return 0 }
            decided = true; settling = null

            val chance = rerollChance(odds)
            if (chance <= 0.0) return 0
            // Link battles and battle types outside GEN2_WILD_TYPES are left alone.
            if (read(target.linkMode, 1)[0].toInt() != 0) return 0
            if (read(target.battleType, 1)[0].toInt() and 0xFF !in GEN2_WILD_TYPES) return 0

            val species = mon[0].toInt() and 0xFF
            val level = mon[LEVEL].toInt() and 0xFF
            val atkDef = mon[DVS].toInt() and 0xFF; val spdSpc = mon[DVS + 1].toInt() and 0xFF
            if (species == 0 || species == UNOWN_GEN2 || level == 0) return 0
            if (gen2Shiny(atkDef, spdSpc)) return 0

            val base = read(target.baseDexNo, 7)
            // The base data must belong to this species, and the stored max HP and stats must
            // equal gen2Stats for the current DVs. Any mismatch means nothing is written.
            if (base[0].toInt() and 0xFF != species) return 0
            val baseStats = IntArray(6) { base[it + 1].toInt() and 0xFF }
            val stats = gen2Stats(baseStats, atkDef, spdSpc, level)
            for (i in 0 until 6) if (be16(mon, HP + 2 + i * 2) != stats[i]) return 0

            if (random.nextDouble() >= chance) return 0
            val ratio = read(target.baseGender, 1)[0].toInt() and 0xFF
            val (newAtkDef, newSpdSpc) = gen2ShinyDvs(atkDef, spdSpc, ratio, random) ?: return 0

            val newStats = gen2Stats(baseStats, newAtkDef, newSpdSpc, level)
            // DVs, the untouched bytes after them, current HP and the six stats
            val dvsHp = ByteArray(24).also {
                it[0] = newAtkDef.toByte(); it[1] = newSpdSpc.toByte()
                for (b in 2 until 10) it[b] = mon[DVS + b]
                // Current HP is set to the new max HP.
                putBe16(it, 10, newStats[0])
                for (i in 0 until 6) putBe16(it, 12 + i * 2, newStats[i])
            }
            // The five non-HP stats are also written to enemyStats.
            val statVals = ByteArray(10).also { for (i in 0 until 5) putBe16(it, 2 * i, newStats[i + 1]) }
            // These are two separate writes. If the second fails, the first stays and the result
            // is 0, and decided stops a retry in this battle.
            return if (write(target.enemyMon + DVS, dvsHp) &&
                       write(target.enemyStats, statVals)) 1 else 0
        }

        private companion object {
            const val MON_BYTES = 32
            const val HP = 16; const val MAX_HP = 18
            const val DVS = 6;    const val STATS_END = 30
            const val LEVEL = 13

            fun be16(b: ByteArray, off: Int): Int = b[off].toInt() and 0xFF shl 8 or (b[off + 1].toInt() and 0xFF)

            fun putBe16(b: ByteArray, off: Int, v: Int) { b[off] = (v shr 8).toByte(); b[off + 1] = v.toByte() }
        }
    }

    private val GEN2_WILD_TYPES = setOf(0x00, 0x04, 0x06, 0x08, 0x09, 0x0A, 0x0B, 0x0C)
    val GEN2_SHINY_ATK = intArrayOf(2, 3, 6, 7, 10, 11, 14, 15)

    val GB_CRYSTAL = GbTarget(
        battleMode = wramx(1, 0xD22D), battleType = wramx(1, 0xD230),
        linkMode = 49884, enemyMon = wramx(1, 0xD206),
        enemyStats = 50881, baseDexNo = wramx(1, 0xD236), baseGender = wramx(1, 0xD243),
    )

    val GB_GOLD_SILVER = GbTarget(
        battleMode = wramx(1, 0xD116), battleType = wramx(1, 0xD119),
        linkMode = wramx(1, 0xD042), enemyMon = wramx(1, 0xD0EF),
        enemyStats = 52127, baseDexNo = wramx(1, 0xD120), baseGender = wramx(1, 0xD12D),
    )

    data class DsTarget(
        val gen5: Boolean,
        val systemPtr: Long,
        val battleTemplate: Long = 0,
        val battleOverlay: Int = 0,
    ) : FoeTarget { override fun roller(): FoeRoller = DsRoller(this) }

    class DsRoller(
        private val target: DsTarget,
        private val random: Random = Random.Default,
    ) : FoeRoller {
        private companion object {
            const val SLOTS = 2

            const val GEN5_KEEP_BITS = (1L shl 31) or (1L shl 16)
        }

        private val seen = LongArray(SLOTS) { -1L }
        /**
         * Every pointer in the chain must fall in this 4 MiB range.
         */
        private fun inMain(a: Long) = a in 0x02000000..0x023FFFFF
        private fun rdU32(read: (Long, Int) -> ByteArray, at: Long): Long =
            readU32(read(at, 4), 0)
        /**
         * Any pointer outside main RAM or any failed check gives null, and tick then does nothing.
         */
        private fun foeParty(read: (Long, Int) -> ByteArray): Long? {
            val sys = rdU32(read, target.systemPtr).takeIf(::inMain) ?: return null
            if (target.gen5) {
                val ctx = rdU32(read, sys + 0x08).takeIf(::inMain) ?: return null
                val eng = rdU32(read, ctx + 0x08).takeIf(::inMain) ?: return null
                // Gen 5 needs the expected overlay value, a zero word at +0x14, and a first battle
                // word equal to GEN5_WILD.
                if (rdU32(read, eng + 0x04) != target.battleOverlay.toLong()) return null
                if (rdU32(read, eng + 0x14) != 0L) return null
                val bwk = rdU32(read, eng + 0x10).takeIf(::inMain) ?: return null
                if (rdU32(read, bwk) != GEN5_WILD) return null
                return rdU32(read, bwk + 0x28).takeIf(::inMain)
            }

            val ctx = rdU32(read, sys).takeIf(::inMain) ?: return null
            val eng = rdU32(read, ctx + 0x04).takeIf(::inMain) ?: return null
            // Gen 4 needs the engine's first word to match the one at battleTemplate, a zero word
            // at +0x1C, and no GEN4_NOT_WILD bit set.
            if (rdU32(read, eng) != rdU32(read, target.battleTemplate)) return null
            if (rdU32(read, eng + 0x1C) != 0L) return null
            val bwk = rdU32(read, eng + 0x18).takeIf(::inMain) ?: return null
            if (rdU32(read, bwk) and GEN4_NOT_WILD != 0L) return null
            return rdU32(read, bwk + 0x08).takeIf(::inMain)
        }

        override fun tick(odds: Int,
                          read: (addr: Long, len: Int) -> ByteArray,
                          write: (addr: Long, bytes: ByteArray) -> Boolean): Int {
            val party = foeParty(read) ?: return 0
            val chance = rerollChance(odds)
            if (chance <= 0.0) return 0
            val recordSize = if (target.gen5) 220 else 236
            var rerolled = 0
            // The party count is at +4, clamped to 0..2, and records start at +8.
            val n = rdU32(read, party + 0x04).toInt().coerceIn(0, SLOTS)
            for (i in 0 until n) {
                val addr = party + 0x08 + i * recordSize
                val mon = read(addr, recordSize)
                // personality plus the 16-bit word at offset 6
                val key = readU32(mon, 0) or
                    (((mon[6].toLong() and 0xFF) or ((mon[7].toLong() and 0xFF) shl 8)) shl 32)
                if (key == seen[i]) continue
                val facts = gen4RecordFacts(mon)
                // seen is not updated here, so records that gen4RecordFacts rejects are retried
                // next tick.
                if (facts == null) continue
                seen[i] = key
                if (facts.isEgg) continue
                // Uses a fixed threshold of 8, the same default rerollChance uses here.
                if (shinyValue(facts.personality, facts.otId) < 8) continue
                if (random.nextDouble() >= chance) continue
                // Gen 5 keeps personality bits 31 and 16 unchanged.
                val keepBits = if (target.gen5) GEN5_KEEP_BITS else 0L
                val rolled = shinyPersonality(facts.personality, facts.otId, facts.species, random,
                    national = true, keepBits = keepBits) ?: continue
                val box = gen4WithPersonality(mon, rolled) ?: continue
                if (!write(addr, box)) continue
                // Keeps the offset-6 word from the old key and takes the personality from the
                // written record.
                seen[i] = (key and (0xFFFFL shl 32)) or readU32(box, 0)
                rerolled++
            }
            return rerolled
        }
    }
}
