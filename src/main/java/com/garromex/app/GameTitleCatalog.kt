/*
 * Turns ROM identities into display titles and answers whether the flow accepts a dump or
 * cartridge code. GameTitleCatalog keeps fixed SHA-1-to-title maps for retail dumps, fan hacks and
 * ports, merged lazily into one lookup, beside digest sets and Game Boy Advance and Nintendo DS
 * code sets used as membership tests. label picks a file's name from a rename, the raw file name,
 * a recognized title or a tidied file name. Randomized ROMs carry a fixed English suffix that the
 * helpers add, detect and reformat through tr, with a seed parsed from the file name. Catalog
 * state is read-only after initialisation, so its calls need no particular order.
 */
package com.garromex.app

import com.garromex.app.companion.data.Black2Redux
import com.garromex.app.companion.data.DsPorts
import com.garromex.app.companion.data.EMERALD_LOCALIZED_CODES
import com.garromex.app.companion.data.HeartfeltGold
import com.garromex.app.companion.data.NDS_PORTS
import com.garromex.app.companion.data.RETAIL_LOOK_TITLES
import com.garromex.app.companion.data.RETAIL_PORT_CODE_TITLES
import com.garromex.app.companion.data.RETAIL_PORT_TITLES
import com.garromex.app.companion.data.RenegadePlatinum
import com.garromex.app.companion.data.SacredGold
import com.garromex.app.companion.data.HACK_GAME_CODES
import com.garromex.app.companion.i18n.tr

/** File name without its extension. */
fun romFileStem(fileName: String): String = fileName.substringBeforeLast('.')

/** Title and identity decisions for supported cartridges and companion-known hacks. */
object GameTitleCatalog {
    /** SHA-1 of the Following Platinum v1.1.3 ROM. */
    const val FOLLOWING_PLATINUM_V1_1_3_SHA1: String = "dd58ec690676f3eb9b4ac8cf3bc40d1285f0f3c0"

    /** Suffix that marks a randomized ROM's title. */
    private const val RANDOMIZED = " (Randomized)"

    /** Every known title by SHA-1: retail dumps, hacks, retail ports and DS ports. */
    val BY_SHA1: Map<String, String> by lazy {
        // Map plus keeps the right operand's value on a duplicate key, so precedence rises from
        // RETAIL to the DS port titles: a digest listed in both RETAIL and HACKS shows the HACKS
        // title here, and an NDS_PORTS entry beats all three. RETAIL and HACKS are initialised
        // further down this object; the lazy delegate defers the merge to the first read, by which
        // point their initializers have run. isRetail, knownHack and randomizedTitle consult their
        // own maps, not this merged one, so having a title here does not by itself make a digest
        // retail or a hack.
        RETAIL + HACKS + RETAIL_PORT_TITLES + NDS_PORT_TITLES
    }

    // Private and read only by BY_SHA1, so the lazy delegate builds it during that first merge
    // rather than while the object initialises. isRetail and knownHack do not read this map, so a
    // DS port digest gets its title through BY_SHA1 alone; its acceptance as a dump comes from
    // NDS_SHA1S, which adds the same NDS_PORTS digests.
    private val NDS_PORT_TITLES: Map<String, String> by lazy {
        // associate keeps the last pair for a repeated key, so if two NDS_PORTS entries share a
        // sha1 the later entry's title is the one shown. An empty NDS_PORTS gives an empty map and
        // adds nothing to BY_SHA1.
        NDS_PORTS.associate { it.sha1 to it.title }
    }

    /** Dumps the flow supports as-is, with their titles. */
    private val RETAIL: Map<String, String> =
        mapOf(
            "9f4cfc5b5f4859d17169a485462e977c7aac2b89" to "Pokémon Mystery Dungeon: Red Rescue Team",
            "afee3b060dd5fd4a68afb1b003456aef3a2af073" to "Pokémon Mystery Dungeon: Red Rescue Team",
            "5fa96ca8d8dd6405d6cd2bad73ed68bc73a9d152" to "Pokémon Mystery Dungeon: Explorers of Sky",
            "19763f0065a6b32f7b5c2a936404a65eafb0238a" to "Pokémon Mystery Dungeon: Explorers of Time",
            "ee69bb80ff278851fb5074a118039bd4a86f01e0" to "Pokémon Mystery Dungeon: Explorers of Darkness",
            "b1917415190c8d5d9b65b17b75d350ac661959a2" to "Pokémon Mystery Dungeon: Explorers of Time",
            "b91a9716f08e2780ab4392331de2349aaec3d42a" to "Pokémon Mystery Dungeon: Explorers of Darkness",
            "0862ec35b24de5c7e2dcb88c9eea0873110d755c" to "Pokémon Platinum",
            "4fcded0e2713dc03929845de631d0932ea2b5a37" to "Pokémon HeartGold",
            "f8dc38ea20c17541a43b58c5e6d18c1732c7e582" to "Pokémon SoulSilver",
            "a46233d8b79a69ea87aa295a0efad5237d02841e" to "Pokémon Diamond",
            "99083bf15ec7c6b81b4ba241ee10abd9e80999ac" to "Pokémon Pearl",
            "13b6853aa93121069df1d17446d3ecb36872aecf" to "Pokémon Goldene Edition HeartGold",
            "576cdb7eec728c49aed85b9dd7e1e084ba1f08f9" to "Pokémon Silberne Edition SoulSilver",
            "62f9ec7a412d06bd518f7dc065e4612812e327b9" to "Pokémon Version Platine",
            "dba64620a959d5f69ed1cf3e43fcfcf2786d417e" to "Pokémon Version Or HeartGold",
            "6ed98d446eb65861c71fc5f94bdc35691667f665" to "Pokémon Version Argent SoulSilver",
            "a559da54839663d8f8f3f03382e5665a61873d22" to "Pokémon Version Noire",
            "28f075915dd445cbfd902f1e1a94d5048b03a095" to "Pokémon Version Blanche",
            "a54a647599d59ed0060dfc4375c289d6e041318a" to "Pokémon Origin HeartGold",
            "d4ee068b7e0a19a848436369f145e3154afe13ca" to "Pokémon Renegade Platinum",
            "381f9eef44564602a5f6469ee8c390fbb8ebac3a" to "Pokémon Renegade Platinum",
            "9fe37a855782265c8567d5d19aebe6a8ebae9bd6" to "Pokémon Following Renegade Platinum",
            FOLLOWING_PLATINUM_V1_1_3_SHA1 to "Pokémon Following Platinum",
        ) + RETAIL_LOOK_TITLES +
            RenegadePlatinum.V1_3_0_PATCH_SHA1S.associateWith { "Pokémon Renegade Platinum" } +
            HeartfeltGold.SHA1S.associateWith { "Pokémon Heartfelt Gold" } +
            SacredGold.SACRED_GOLD_SHA1S.associateWith { "Pokémon Sacred Gold" } +
            SacredGold.STORM_SILVER_SHA1S.associateWith { "Pokémon Storm Silver" } +
            Black2Redux.BLAZE_BLACK2_SHA1S.associateWith { "Pokémon Blaze Black 2 Redux" } +
            Black2Redux.VOLT_WHITE2_SHA1S.associateWith { "Pokémon Volt White 2 Redux" } +
            mapOf(
                "1db491164c7d9475bfd19dfcf328a710489a1981" to "Pokémon Boundless Black 2",
                "381dba947f2f8b9429ac31a816cd5e72313e2550" to "Pokémon Boundless Black 2",
                "991eeed0106c972e325f1da3c90b2760769712ff" to "Pokémon Boundless Black 2",
                "26ad0b9967aa279c4a266ee69f52b9b2332399a5" to "Pokémon Black",
                "bc696a0dfb448c7b3a8a206f0f8214411a039208" to "Pokémon White",
                "e51e6dfb8678a3d19dcd2a10691b96a569ca0abb" to "Pokémon Black 2",
                "b5d7490be7b415b8f1e672a53e978a9cc667e56a" to "Pokémon White 2",
                "e5db5b8f79e8ae819be7d60e9e1006221d80ffab" to "ポケットモンスター ブラック",
                "cc7d03262ebfaf2f06772c1a480c7d9d5f4a38e1" to "Pokémon Yellow",
                "42f3714eec6eca25200d42461ff08d57c98f6d1d" to "Pokémon Gelbe Edition",
                "0aceec0ef7aa2ca5aa831554598d91f61a925591" to "Pokémon Version Jaune",
                "05bb8e99f24d498613930949730afa8024e77d08" to "Pokémon Versione Gialla",
                "1dc242039218fba50928d1afb66b70565b6b9daf" to "Pokémon Edición Amarilla",
                "ea9bcae617fdf159b045185467ae58b2e4a48b9a" to "Pokémon Red",
                "d7037c83e1ae5b39bde3c30787637ba1d4c48ce2" to "Pokémon Blue",
                "87d523fe1a0c548db7c5477b451ddec1eb083c06" to "Pokémon Rote Edition",
                "20e72dc6f41493eee1fdd0cef54214e6c3389688" to "Pokémon Blaue Edition",
                "47a7622fa30e6402a3891fe65b3a930bf9bd7aec" to "Pokémon Version Rouge",
                "47faa910d0e073c600665bf9c83b6bd17babdf8a" to "Pokémon Version Bleue",
                "65b97cf8f2f1cff711a6d08c6c894c8ce65ce522" to "Pokémon Versione Rossa",
                "f69ed1a1332f04c24c7db899a09019bb045fa8b3" to "Pokémon Versione Blu",
                "fc17c5b904d551b1b908054ccd1c493f755f832a" to "Pokémon Edición Roja",
                "7715e7b133e8634df48918b9138374110212a108" to "Pokémon Edición Azul",
                "f4cd194bdee0d04ca4eac29e09b8e4e9d818c133" to "Pokémon Crystal",
                "f2f52230b536214ef7c9924f483392993e226cfb" to "Pokémon Crystal",
                "a0fc810f1d4e124434f7be2c989ab5b5892ddf36" to "Pokémon Crystal",
                "accb584293ba056152f1fd908439b019017ff2fe" to "Pokémon Kristall",
                "c055992b16b7399c687647725cdd1f4f13a2f75c" to "Pokémon Version Cristal",
                "6cee05e5b95beeae74b8365ad18ec4a07a8c4af8" to "Pokémon Versione Cristallo",
                "889a06fc0bb863666865aa69def0adf97945ac2a" to "Pokémon Edición Cristal",
                "d8b8a3600a465308c9953dfa04f0081c05bdcb94" to "Pokémon Gold",
                "49b163f7e57702bc939d642a18f591de55d92dae" to "Pokémon Silver",
                "9254195d461ea942eaaa08cc4b83de3cf82aea0d" to "Pokémon Goldene Edition",
                "8ecc58d621faaedf2a934bd2583d527220df7bb9" to "Pokémon Silberne Edition",
                "c147c0d8c2b71b7628a7233436f5c052b5b17081" to "Pokémon Version Or",
                "a4a7e8079b7a53e4d9ef43382bbb1090b9d45d1a" to "Pokémon Version Argent",
                "032608fe8947b627584a4a0eccc7bf9ad3588426" to "Pokémon Versione Oro",
                "c9eca9d0a837beb9137bb7d779e469c54e9f8d77" to "Pokémon Versione Argento",
                "162ea54c6a3cff374642e6dd842f9bffac847e7b" to "Pokémon Edición Oro",
                "05bd978ab2cb104b0aff3f696896e30885203a18" to "Pokémon Edición Plata",
            )

    /** Whether a digest is a retail dump or a retail port the flow supports. */
    fun isRetail(sha1: String): Boolean = RETAIL.containsKey(sha1) || RETAIL_PORT_TITLES.containsKey(sha1)

    /** Every Nintendo DS dump the flow accepts by SHA-1. */
    val NDS_SHA1S: Set<String> = setOf(
        "0862ec35b24de5c7e2dcb88c9eea0873110d755c",
        "4fcded0e2713dc03929845de631d0932ea2b5a37",
        "f8dc38ea20c17541a43b58c5e6d18c1732c7e582",
        "a46233d8b79a69ea87aa295a0efad5237d02841e",
        "99083bf15ec7c6b81b4ba241ee10abd9e80999ac",
        "13b6853aa93121069df1d17446d3ecb36872aecf",
        "576cdb7eec728c49aed85b9dd7e1e084ba1f08f9",
        "62f9ec7a412d06bd518f7dc065e4612812e327b9",
        "dba64620a959d5f69ed1cf3e43fcfcf2786d417e",
        "6ed98d446eb65861c71fc5f94bdc35691667f665",
        "a559da54839663d8f8f3f03382e5665a61873d22",
        "28f075915dd445cbfd902f1e1a94d5048b03a095",
        "e5db5b8f79e8ae819be7d60e9e1006221d80ffab",
        "a54a647599d59ed0060dfc4375c289d6e041318a",
        "d4ee068b7e0a19a848436369f145e3154afe13ca",
        "381f9eef44564602a5f6469ee8c390fbb8ebac3a",
        "9fe37a855782265c8567d5d19aebe6a8ebae9bd6",
        FOLLOWING_PLATINUM_V1_1_3_SHA1,
        "5fa96ca8d8dd6405d6cd2bad73ed68bc73a9d152",
        "19763f0065a6b32f7b5c2a936404a65eafb0238a",
        "ee69bb80ff278851fb5074a118039bd4a86f01e0",
        "b1917415190c8d5d9b65b17b75d350ac661959a2",
        "b91a9716f08e2780ab4392331de2349aaec3d42a",
    ) + RenegadePlatinum.V1_3_0_PATCH_SHA1S +
        HeartfeltGold.SHA1S +
        SacredGold.SACRED_GOLD_SHA1S +
        SacredGold.STORM_SILVER_SHA1S +
        Black2Redux.BLAZE_BLACK2_SHA1S +
        Black2Redux.VOLT_WHITE2_SHA1S +
        "1db491164c7d9475bfd19dfcf328a710489a1981" +
        "381dba947f2f8b9429ac31a816cd5e72313e2550" +
        "991eeed0106c972e325f1da3c90b2760769712ff" +
        "26ad0b9967aa279c4a266ee69f52b9b2332399a5" +
        "bc696a0dfb448c7b3a8a206f0f8214411a039208" +
        "e51e6dfb8678a3d19dcd2a10691b96a569ca0abb" +
        "b5d7490be7b415b8f1e672a53e978a9cc667e56a" +
        NDS_PORTS.map { it.sha1 }

    /**
     * Game Boy Advance cartridge codes the flow knows: the built-in retail codes, the localised
     * Emerald codes, the retail-port codes and the hack game codes.
     */
    val CODES: Set<String> = setOf(
        "BPRE", "BPGE", "BPEE", "AXVE", "AXPE", "B24E", "B24P",
    ) + EMERALD_LOCALIZED_CODES + RETAIL_PORT_CODE_TITLES.keys + HACK_GAME_CODES

    /** Whether the flow knows this game code. */
    fun knowsGbaCode(code: String?): Boolean = code in CODES

    /** Nintendo DS startup game codes the flow knows, including the DS ports' codes. */
    val NDS_CODES: Set<String> = setOf(
        "CPUE",
        "CPUF",
        "IPKE", "IPKD", "IPKF",
        "IPGE", "IPGD", "IPGF",
        "IRBO", "IRBF",
        "IRAO", "IRAF",
        "IREO",
        "IRDO",
        "IPKJ",
        "IMWE",
        "C2SE",
        "YFTE", "YFYE", "YFTP", "YFYP",
    ) + DsPorts.codes

    /** Whether the flow knows this Nintendo DS startup game code. */
    fun knowsDsCode(code: String?): Boolean = code in NDS_CODES

    /** Whether a digest is a fan-patched ROM the companion knows. */
    fun knownHack(sha1: String): Boolean = sha1 in HACKS

    /** Fan-patched ROMs the companion knows by digest, with their titles. */
    private val HACKS: Map<String, String> = mapOf(
        "b4776b82a4c7915d0fadeaa27e013523f99dfd94" to "Pokémon Unbound",
        "d5b1e77975fcda831e0e9a7b527906bf3f40ecd0" to "Pokémon Gaia",
        "964f951a0fdaf209e4ea1344883ef0d557bb3a80" to "Pokémon Radical Red",
        "8745ddbdbfadf6abaf66de4e9055923b62eb4668" to "Pokémon Odyssey",
        "00e70c0384a5f1698588034201fd5b849d3542e2" to "Pokémon Amethyst",
        "91291aade04b4b111cd03ae7b6e2ff460e1edd8a" to "Pokémon Amethyst",
        "b43db8fec159324f8eef63d779a19d618d30d3c1" to "Pokémon Amethyst",
        "3cbd5a2e72ce60cfae1e0c28d83e01f855c51537" to "Pokémon Marla's Stupid Romhack",
        "79ee6df0869c1773c8c6a5f764afc1f8d833d8bb" to "Pokémon Heart & Soul",
        "7c7aeb5a0773a0aae674202ee3c86a65606873ee" to "Pokémon Heart & Soul (Deutsch)",
        "7dcdc7e280bc4631487e13dd37e6e0cea04adea6" to "Pokémon Lazarus",
        "81bd0f4bfa1c04ab2c6faab1bddd10e8a390ea77" to "Pokémon R.O.W.E.",
        "7600af1fe08444c850c3c1227fd7dfd81336ae8e" to "Pokémon Emerald Rogue",
        "3fa8e61ec1727cc51540c54677623f736a446e1b" to "Pokémon Too Many Types 2",
        "b9f4d332d30fc88c379f9e037f9eae3b2755ead4" to "Pokémon Emerald Seaglass",
        "ea5d369cc8a31cbf1cfacb7c9470ea670f08957b" to "Pokémon SoulGold",
        "805d880ee229fb6dc3ce03d7b03baf48f0d759d0" to "Pokémon SoulGold",
        "5d6a036260fdbde96f85b5c1b92d0256d3aebafb" to "Pokémon SoulGold",
        "cf1ef78123c43a5bcdf1ac9dc608ec75b347a69e" to "Pokémon SoulGold (Deutsch Alpha 1)",
        "2be7c99aa473308debe1d03ff2015bab7d9addb5" to "Pokémon SoulGold",
        "32988f918ca09923466ae3bc5bbfe5f2a771c728" to "Pokémon SoulGold",
        "dacb6e40e7f572ddefd2dfa10e99c0da6835b062" to "Pokémon SoulGold",
        "e10105d8544469c6a11ca2cf510289981df3c3b0" to "Pokémon Glazed",
        "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8" to "Pokémon Emerald Kaizo",
        "bfe52fb1b279792bc02aa5ebb7e162cb91435f4f" to "Pokémon Emerald, PatchKeeper's RTC + RNG fix",
        "cbd71af65ee3dcd53280a6a12014bfb11e8f626a" to "Pokémon Emerald Legacy",
        "1d20091c4d936f5eb122db8780554dd0829ffb63" to "Pokémon Emerald Imperium",
        "d0658315da1e8827f66f15c3d3a000fe747e163e" to "Pokémon Quetzal",
        "fe346b5b0eb022e3a103f81e7dcefba6f1dc542f" to "Pokémon Quetzal",
        "c108cec750a35775084c0806cc704d8abd1994e7" to "Pokémon Quetzal",
        "64c03f28f3d00390435343c830f2af7a1a216425" to "Pokémon Quetzal (Deutsch v0.17)",
        "ff008b70b6f2b330da9ffa8a405fc951a9e54147" to "Pokémon Quetzal",
        "6806c7146aff457a4be85ef2030e9ddcdb17b665" to "Pokémon Quetzal",
        "b6542c7dbb40cf6ea96714a7a0e30cb468102861" to "Pokémon Quetzal",
        "f1035f615c13c46394a18fa99181c24c3cd15e12" to "Moemon Quetzal",
        "ae5d88bb823a8f9d0d07e8784da2376ff7c1ae43" to "Moemon Quetzal",
        "0ce2a880aa097f1dce4e1db8ee513d0e82d15859" to "Pokémon Unbound",
        "8114e0f81eb3581f699c74a5891c7b75a130269d" to "Pokémon Unbound",
        "e7573638cd25aa455b933090775de42338a0dcd7" to "Pokémon Unbound",
        "7eca3ef1580e21b96027b721ecd3ba1aa36a6ea2" to "Pokémon Clover",
        "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e" to "Pokémon Elysium (Part A)",
        "71bf40178a1f5c69dc1c22099623434ba1e74318" to "Pokémon Elysium (Part B)",
        "9e8256086f1e41ac137ccd895444e93ee3fc4132" to "Pokémon Crystal Advance Redux",
        "b0d6b91356ee4d4c8f8c70020fe0352c391a12e2" to "Pokémon Rhythm",
        "6df2b5dcf6bcea936c643929146b336246c4a210" to "Pokémon Rhythm",
        "4234507f92101a322aa5c0518a6aa1f1fe807832" to "Pokémon Oops All Eevees!",
        "dcbeb6ca23a566b8ebff7979acfbe49fc2182355" to "Pokémon Super Dark Worship",
        "bc9abacb849d622ef7d7692c55bcc2b08140a0ad" to "Pokémon Azoth",
        "c34a4401f2fe86c515fc6d9a6d231224a98f55d5" to "Pokémon FireRed & LeafGreen+",
        "31ba55bedc00addf7104debf0e47ca29a6483fd7" to "Pokémon Pisces",
        "d3361269f980993e7765e1e52b6f7be7009b3e9c" to "Pokémon Platinum Emerald",
        "0785d2831939eda071648440b98581d2b7690567" to "Shin Pokémon Red",
        "b3f063e50d6f6c5daaa71c7ed759d9236f02740a" to "Shin Pokémon Blue",
        "8bac897de515f88e6ce92d0712ce2c018a394b37" to "Pokémon Orange Islands",
        "d2e3800e69e44c9649c3d9a15dc1cd12c1d90501" to "Pokémon Orange Islands",
        "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58" to "Pokémon Ultra Violet",
        "033d05374ae34eb84fae62c693ca8f3da23dd1bd" to "Pokémon FireRed Rocket Edition",
        "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9" to "Pokémon Ash Gray",
        "92ed82145c013069472153391c7aab1cfbf37b75" to "Pokémon Ash Gray Fork Bug Fix",
        "ab3bc012598d73dce965450df79893aeff97c834" to "Pokémon Modern Emerald",
        "8decf0571ba3f17d31c76168346e240a14e248ce" to "Pokémon Epsilon Emerald",
        "fec5d3190cf396fa21d4bed815f088289501a78d" to "Pokémon Epsilon Emerald",
        "879133929202eb7adf6bd130e0dcf233c89c85f9" to "Pokémon Epsilon Emerald",
        "1ee631faecf8aad1c7c12fe12cdb96d6e308a21b" to "Pokémon Epsilon Emerald",
        "5b38a681b6924ef3e0bb9f6cfbf22426c4c4e523" to "Pokémon Elite Redux",
        "2f3e17e55c6afe23da97ec0f96a067eeb142ad15" to "Pokémon Elite Redux",
        "40780347d0b4df6bf491eaf12603e5422caee677" to "Pokémon Team Rocket Edition: Dragonsden Version",
        "0d8bdaeeca0856175037a75679c1a2b73ad2b68a" to "Pokémon Team Rocket Edition 2026 (ES)",
        "32d9e438ab791a0477fffe9f1cca750cab5a4a80" to "Pokémon Team Rocket Edition 2026 (ES)",
        "ae1c4be9be8d706bb989602bc05731203d42860d" to "Pokémon Monomyth",
        "eb660caffbc26e1f09f86714d03af4c3eccd9e4d" to "Pokémon Monomyth",
        "742e62ffa5a8d607171fdb8477eb1f417dc36086" to "Pokémon Monomyth",
        "42ea70a45ab67dd4c4ed5629eff7f13404b7650d" to "Pokémon Crestfall",
        "f86c0228dd40a8408b5fb98f14dbd8db1cbc4007" to "Pokémon Mercury",
        "9c0100b78a76b1e71a14571239ff369cd8a6aeea" to "Pokémon Petalburg Dynasty",
        "60182b934d2e8eb3eef226a9bbc25e5df6becd4f" to "Pokémon Wishes of Tomorrow",
        "18624b59e398eb1406d236150bfac2c685e84c45" to "Pokémon Heart and Soul Legends",
        "6dae8b08bc7b50f294a6e5823bf7d01f636e3354" to "Pokémon Heart and Soul Legends (M8.1b)",
        "60eeefa2f55c689b5004b95ee8959279ee78f183" to "Pokémon Heart and Soul Legends (M9.17f)",
        "2b0b608666cc2d553ce08d88fa76dce1fa577e51" to "Pokémon Ceruleum",
        "1e27af00f8969375428a4393faccc87eebb93dca" to "Pokémon Ceruleum",
        "07f9c0735b2e26778f4844daad29743fdd64dc45" to "Pokémon Generation 3 Evolved (v1.0.0)",
        "558de0902cc92f67d10f0524724a46a37afbe003" to "Pokémon Generation 3 Evolved",
        "35dd71e1831e39ca6ac5ec1f76a49eaab9812095" to "Pokémon Generation 3 Evolved",
        "26d9feea3e8dde937a6f43ebb24758e515be8a61" to "Pokémon Generation 3 Evolved",
        "8df1c9720842c668448d5ad880e9c48bb29d7200" to "Pokémon RecordKeepers",
        "20e91aecb3243eea7cd610659846f37062f5d709" to "Pokémon Dreamstone Mysteries",
        "20dfaea1d5317cf95fe0b493208edce7d50b865f" to "Pokémon Ghost Grey",
        "74337272566a74625d6dedefe47d2d153eb48ec1" to "Pokémon Ghost Grey",
        "0dafc0116b74406a2df491e26ccb40dd362fb0b7" to "Pokémon Ghost Grey",
        "62bb900925118796fb963b7df92d02cb548c404e" to "Pokémon Let's Go Pikachu",
        "11f6ee3890a0aaeb95903471ec73413c846e86fc" to "Pokémon Let's Go Pikachu (Translation Only)",
        "4a41d539cbf6108cfe3344db5ba997fc5660d77d" to "Pokémon Let's Go Eevee",
        "5b6146adec1a30f88c565e8f555ab7a578825598" to "Pokémon Let's Go Eevee (Translation Only)",
        "afe4c8e0f9c7186860fcea5f25d8318f5d7929b9" to "Pokémon Sword and Shield Ultimate Plus",
        "daa2f89934d2c0447d5271dabeba86bfba04e1fd" to "Pokémon Sword and Shield Ultimate Plus",
        "4858cc3d7b335bb5eed553861d7a4a17bad9ce2c" to "Pokémon Sword and Shield Ultimate Plus",
        "932323d1fa3732d8673d1319fa86ed4df41087b9" to "Pokémon Sword and Shield Ultimate Plus",
        "be5033598e91d0e80fa93e551406f02a7876d7c2" to "Pokémon Recharged Yellow",
        "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8" to "Pokémon Recharged Yellow",
        "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1" to "Pokémon Recharged Yellow",
        "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e" to "Pokémon Recharged Yellow",
        "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f" to "Pokémon Recharged Emerald",
        "56c9777215f5be627f7c3099e68985aefc10f2b7" to "Pokémon Recharged Emerald",
        "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb" to "Pokémon Recharged Emerald Rebalanced",
        "43dd208b23eade69aa3384301e934ecafbf6c2b3" to "Super Mariomon",
        "08d1c275c0ba4d559b33427292702d61ad49fb5c" to "Super Mariomon",
        "043512c2497871c018df606fb90ffbd4c81430f4" to "Super Mariomon",
        "831fe0f97301f17b24a9cd4a64ef0520835c4dde" to "Super Mariomon",
        "06e79d12afa578db97c23c1f7ba771fe2f8fe905" to "Super Mariomon",
        "25f8840ecb58e584edf18ffde35f845e94f3f17c" to "Pokémon GS Chronicles",
        "c4e74c4adbf161bc1f8584298f0030fe5fa81f1d" to "Pokémon Royal Sapphire",
        "a1c4da6b0057c98fe4ebea45d6812a484fc69abd" to "Pokémon Crystal Clear",
        "6fc677bf7a9db103cb9ee11ac08d26782e69ae41" to "Pokémon Crystal Clear",
        "84d5c4924c3f1f3fc690669148b7e392948fb23d" to "Pokémon Crystal Clear",
        "534876e4e4d0d79a82fef3bbe5bea11c40451727" to "Pokémon Crystal Clear",
        "752076692ae3387cf426ce5f51a98c6b60e8df6a" to "Pokémon Prism",
        "2ac87de42afc70ef6016805acb3b206644417f97" to "Pokémon Yellow Legacy",
        "74a6727e4406c35bc2d4f81347a5c5fdb8970663" to "Pokémon Crystal Legacy",
        "6930b48af5844d373e3c9130f26d6dd1084cf4ed" to "Pokémon Polished Crystal",
        "beb8b38280af59e9ef84be12684a6ecf09021c9b" to "Pokémon Polished Crystal",
        "79ebf9984eac8081f488d15a35a6c5d11b4f84e2" to "Pokémon Polished Crystal",
        "e55859484c5cda70e05daed59b14662e0a0f8eac" to "Pokémon Polished Crystal",
        "457d61dfc28a17388b87792595433ba20bd1c1ed" to "Pokémon Polished Crystal",
        "bea9804dc88a4ee370af62ff3139fdf1380277bf" to "Pokémon Polished Crystal",
        "9c13585eb34efdcd881c2e68f029b820bddf349d" to "Pokémon Polished Crystal",
        "11d461629363402fc15b5005ef51b8f44e726140" to "Pokémon Polished Crystal",
        "3ff091a8e94a0c031372b6f0275e12620fe3d766" to "Pokémon Polished Crystal",
        "e63b1e52a9f71c3948e3e7e515e9939d728fc679" to "Pokémon Polished Crystal",
        "666f8edfb9efd8c301adbc14d38ccfaae33a047d" to "Pokémon Polished Crystal",
        "b012f6d55c34c972778f5566e1cc910962dd7ab5" to "Pokémon Polished Crystal",
        "b5393eb27fec51970cc9186f36c34e94494bfd39" to "Pokémon Polished Crystal",
        "772858dd5a3e66dea4454d5f83b48c83d732ca69" to "Pokémon Polished Crystal",
        "c4bd263e58325c6c04c34462c1b4a37fba085e9c" to "Pokémon Polished Crystal",
        "c0a2c70d73ce68830a891ddd292300c90766acdd" to "Pokémon Polished Crystal",
        "2e94d09c1e16a57eb079404c030f26fdeeac949d" to "Pokémon PureRed",
        "24eeda80ee78fa214a6f4a85164a2492d2b017ad" to "Pokémon Brown",
        "a2fcbaeaeac0ca6ef13776147aeedba301775028" to "Pokémon Green (Translated)",
        "2d6d1f1a6010f578d67045802611a288ebd8748b" to "Pokémon Brown",
        "d419fe244fa17196f7df46ddab47c840e7573652" to "Pokémon PureBlue",
        "ad1adc824456f593f5bdb4cbfeb0ec12b24abb6d" to "Pokémon Red (Gen II Graphics)",
        "8e3d5a2b508ad832b86ae1dea72dd6d646b634c0" to "Pokémon Yellow (Gen II Graphics)",
    )

    /** The randomized title of a retail dump, or null when the dump is not retail. */
    fun randomizedTitle(retailSha1: String): String? = RETAIL[retailSha1]?.let { "$it$RANDOMIZED" }

    /** The randomized title of a retail dump, falling back to the game's name. */
    fun randomizedTitle(retailSha1: String?, game: String): String =
        "${retailSha1?.let(RETAIL::get) ?: "Pokémon $game"}$RANDOMIZED"

    /** Whether a displayed name is a randomized ROM's. */
    fun isRandomizedTitle(title: String?): Boolean = title?.endsWith(RANDOMIZED) == true

    /** A randomized ROM's displayed name, with its seed when known; other names as they are. */
    fun shown(title: String, seed: String? = null): String =
        if (title.endsWith(RANDOMIZED))
            // Only an exact, case-sensitive match of the suffix, leading space included, takes
            // this branch; any other title comes back unchanged and the seed is ignored. The
            // suffix is cut off and the base title is handed to tr together with a template, so
            // the final wording comes from tr rather than from RANDOMIZED. For instance, title
            // "Foo (Randomized)" with seed "42" reaches tr as the template "{0} (Randomized, seed
            // {1})" with "Foo" and "42"; with a null seed, the template without a seed slot is
            // used and only "Foo" is passed.
            if (seed != null) tr("{0} (Randomized, seed {1})", title.removeSuffix(RANDOMIZED), seed)
            else tr("{0} (Randomized)", title.removeSuffix(RANDOMIZED))
        else title

    /** The seed number written in a file name. */
    private val SEED = Regex("""\bseed[ _-]?(\d{1,20})""", RegexOption.IGNORE_CASE)

    // Returns the digits of the first match only, as a string, so leading zeros are kept and
    // nothing is parsed into a number here. The word boundary needs the start of the name or a
    // non-word character before "seed": "rom-seed_77.gba" gives "77" and "Seed 5" gives "5", but
    // "rom_seed77" and "reseed77" give null, because underscores and letters are word characters.
    // At most one space, underscore or hyphen may sit between "seed" and the digits, and only the
    // first 20 digits of a longer run are captured.
    fun seedIn(fileName: String): String? = SEED.find(fileName)?.groupValues?.get(1)

    /**
     * Title for one ROM file: the [rename] if there is one, the file name when it is preferred,
     * otherwise the recognized title or else the tidied file name.
     *
     * The reads are lazy ([fileName], [preferFileName], [recognized]) so that each runs only
     * when its answer is needed.
     */
    fun label(
        fileName: () -> String,
        rename: String? = null,
        preferFileName: () -> Boolean = { false },
        recognized: () -> String? = { null },
    ): String = when {
        // A non-null rename wins outright, even a blank one, and then none of the three lambdas
        // runs. rename is a plain value, so it is the only input already worked out before the
        // call. Its place as the first branch matters: below preferFileName, a rename would lose
        // whenever the file name is preferred.
        rename != null -> rename
        // Reached only when rename is null. The file name comes back exactly as fileName supplies
        // it, without tidy, so tags, numbering and any extension stay visible, and recognized is
        // not called on this path. When neither of the first two branches applies, a null from
        // recognized falls through to tidy, so an unknown ROM still gets a cleaned-up name rather
        // than null.
        preferFileName() -> fileName()
        else -> recognized() ?: tidy(fileName())
    }

    // Matches optional leading whitespace, one opening parenthesis or bracket, any run without a
    // closing one, then the first closing parenthesis or bracket; the two kinds need not pair, so
    // "(beta]" is removed too. Taking the whitespace in front keeps "Name (USA) [!]" from leaving
    // stray spaces: both tags go and "Name" remains. Nesting is not balanced: in "A (b (c) d)" the
    // match runs from " (b" to the first ")", leaving "A d)".
    private val TAGS = Regex("""\s*[(\[][^)\]]*[)\]]""")

    /**
     * Leading numbering such as "165 - ". Together with [TAGS] it is removed from a file name
     * to make its label, as are `(…)`/`[…]` release tags.
     */
    private val NUMBERING = Regex("""^\d{1,5}\s*-\s+""")

    // Cleans a name in a fixed order: underscores become spaces, release tags go, leading
    // numbering goes, whitespace runs collapse and the ends are trimmed. No extension is dropped
    // here, so if fileName supplies one it survives: "165 - My_Game (USA) [!].gba" becomes "165 -
    // My Game (USA) [!].gba", then "165 - My Game.gba", then "My Game.gba". romFileStem is the
    // helper that removes an extension.
    fun tidy(name: String): String {
        // Underscores turn into spaces before TAGS runs, so its leading-whitespace match also
        // covers a tag that followed an underscore. NUMBERING runs after the tags are gone and
        // needs whitespace after the dash, so "165 - Name" loses its prefix, while "165-Name"
        // keeps it, as does a run of six or more digits. The final trimEnd removes a dangling
        // separator: "Name - (v1)" becomes "Name -" after TAGS and "Name" after trimming.
        val label = TAGS.replace(name.replace('_', ' '), "")
            .replace(NUMBERING, "")
            .replace(Regex("""\s+"""), " ").trim().trimEnd('-', ' ')
        // When stripping leaves nothing, the untouched input comes back, underscores included, so
        // a name made only of tags, such as "[hack]", is shown as given rather than as an empty
        // label.
        return label.ifEmpty { name }
    }
}
