/*
 * Builds five read-only maps from a five-character key to records of numeric constants, lists and
 * sets, which other code looks up by key and reads field by field. Each FIELD_ITEMS_PORTS row
 * nests a PartyItemFns record, a PcFns record and two records derived from shared FLY_* and
 * FLIGHT_* bases through copy with positional arguments. Each such row therefore depends on the
 * current values of those bases and on their constructor parameter order. The other four maps are
 * flat and cover different key sets, so a key found in one map may be absent from another. Many
 * numbers recur across maps and records for the same key. All five are top-level vals of one file,
 * built together the first time any of them is read.
 */
package com.garromex.app.companion.data

// Per-ROM port tables keyed by game code plus revision.
// Records derived from a base record pass componentN() wherever the base value is kept.

val FIELD_ITEMS_PORTS: Map<String, FieldItemFns> = mapOf(
    "BPEJ0" to FieldItemFns(
        134860652L, 134860680L, 135094076L, 135094972L, 134842356L, 16417, 139841256L,
        listOf(2098005942L, 1369192896L, 2277226852L, 1047877432L, 624075783L),
        PartyItemFns(
            134651992L, 134653812L, null, 134657992L, 135094592L, 33702288L, 33702285L, 33816560L, 377,
            setOf(5, 3), listOf(196047112L, 1533312066L, 3940206281L, 571690047L),
            patchSites = setOf(135259892L, 135259976L, 135260004L, 135260428L),
        ),
        10,
        with(FLY_EMERALD) {
            // Inside with(FLY_EMERALD) the receiver is FLY_EMERALD, so copy and every componentN()
            // read that record, and the block's last expression becomes the row's fly value.
            // Sixteen positional arguments fill the first sixteen constructor slots in order, and
            // any slot after sixteen keeps the base value. The healWarp!! call throws a
            // NullPointerException if FLY_EMERALD has no healWarp. Because it runs while the map
            // is being built, that failure would stop every map in this file from loading.
            copy(
                134860904L, component2(), 136008996L, 135413092L, 134919628L, 134842332L, 134842344L,
                component8(), 33803165L, 139974444L, component11(), component12(),
                listOf(3170466803L, 1486320855L, 1264737220L, 4187328518L, 3120268711L, 2956445871L, 575184996L,
                    790436042L, 196225440L),
                component14(), component15(),
                healWarp!!.copy(134759988L, 134759824L, 134963508L, 50354928L),
            )
        },
        with(FLIGHT_EMERALD) {
            // FLIGHT_EMERALD is copied with forty-five positional arguments. Slots 1 to 22 are all
            // new values, later slots mix new values with componentN() pass-throughs, and anything
            // after slot 45 stays as it is in the base. Because arguments bind by position,
            // inserting or reordering a constructor parameter of that type shifts every value
            // here. Slots 12 and 13 repeat fly slots 6 and 7 (134842332 and 134842344), and slot
            // 7, 50354928, matches the last healWarp argument above.
            copy(
                33779696L, 33780272L, 33686956L, 50354976L, 33779680L, 50354924L, 50354928L, 50340704L,
                134764484L, 50335532L, 33782900L, 134842332L, 134842344L, 134245132L, 134245888L, 134250176L,
                139352316L, 134773792L, 134773524L, 134773416L, 134794980L, 134885484L,
                component23(), component24(), component25(), component26(), 33692472L, component28(),
                component29(), 33779640L, 134780932L, component32(), 138799512L, component34(), 139964684L,
                component36(), component37(), component38(),
                listOf(3120268711L, 2956445871L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 1323912564L, 4154953308L, 2784943790L, 1821961415L, 3394442727L),
                134796908L, 134788848L, 134246721L, component43(), component44(), 134780312L,
            )
        },
        pc = PcFns(134842496L, 60, 136163212L, 135032325L, listOf(4013332666L, 2801120061L)),
    ),
    "BPRJ1" to FieldItemFns(
        134667476L, 134667504L, 134846656L, 134847320L, 134648256L, 16416, 138002104L,
        listOf(3873327034L, 1853670078L, 3488881764L, 2882527242L, 2619788452L),
        PartyItemFns(
            134476480L, 134478300L, 134486640L, 134482460L, 134846980L, 33702372L, 33701769L, 33816560L, 375,
            setOf(2, 4), listOf(1628747480L, 1462052708L, 2022356295L, 3940206281L, 3526735525L),
            patchSites = setOf(134883628L, 134883656L, 134883684L, 134884312L),
        ),
        10,
        with(FLY_FIRERED_REV1) {
            // FLY_FIRERED_REV1 gets only thirteen positional arguments, so healWarp and every
            // later slot come straight from the base, and no !! runs for this key. Unlike the
            // FLY_EMERALD and FLY_RUBY copies, slot 8 gets a new value (135029948) instead of
            // component8(). The seven-element list in slot 13 replaces the base list as a whole:
            // copy does not merge collections, so every element that should remain must be written
            // out again.
            copy(
                134667836L, component2(), 135418688L, 135022620L, 134717192L, 134648232L, 134648244L,
                135029948L, 33796125L, 138105808L, component11(), component12(),
                listOf(129940538L, 1232484634L, 2826602434L, 4187328518L, 17934446L, 3132511418L, 679917407L),
            )
        },
        with(FLIGHT_FIRERED_REV0) {
            // BPRJ1 builds its flight record from FLIGHT_FIRERED_REV0, while its fly record above
            // comes from FLY_FIRERED_REV1; each row names its two bases independently. Slots 40 to
            // 44 are kept from the base, and after the list only slot 45 (134586112) changes. The
            // twelve-element list keeps order and duplicates, so 1231280082 at positions 7 and 8
            // counts as two separate elements.
            copy(
                33779052L, 33779628L, 33686968L, 50352096L, 33779032L, 50352040L, 50352044L, 50344080L,
                134569552L, 50335644L, 33782252L, 134648232L, 134648244L, 134244980L, 134245736L, 134250100L,
                137778792L, 134580212L, 134579776L, 134579648L, 134600752L, 134683112L,
                component23(), component24(), component25(), component26(), 33692484L, component28(),
                component29(), 33778992L, 134586724L, component32(), 137437040L, component34(), 138089132L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 4110566173L, 297338298L, 2049533814L),
                component40(), component41(), component42(), component43(), component44(), 134586112L,
            )
        },
        pc = PcFns(134648652L, 60, 135670756L, 134791285L, listOf(2864712006L, 2886726837L)),
    ),
    "BPRJ0" to FieldItemFns(
        134667612L, 134667640L, 134846792L, 134847456L, 134648344L, 16416, 138020600L,
        listOf(3873327034L, 1853670078L, 3488881764L, 2882527242L, 2619788452L),
        PartyItemFns(
            134476628L, 134478448L, 134486788L, 134482608L, 134847116L, 33702372L, 33701769L, 33816560L, 375,
            setOf(2, 4), listOf(1391766044L, 613667206L, 2022356295L, 3940206281L, 3526735525L),
            patchSites = setOf(134883764L, 134883792L, 134883820L, 134884448L),
        ),
        10,
        with(FLY_FIRERED_REV1) {
            // BPRJ0 shares slot 9 (33796125) and the first list element (129940538) with BPRJ1,
            // but most other slots differ by small gaps. For example, slot 1 is 134667972 against
            // BPRJ1's 134667836, which is 136 higher. Every value is a literal for this key rather
            // than being computed from a sibling row, so each row has to be edited on its own.
            copy(
                134667972L, component2(), 135418864L, 135022528L, 134717304L, 134648320L, 134648332L,
                135029856L, 33796125L, 138123880L, component11(), component12(),
                listOf(129940538L, 2452513941L, 3991715044L, 4187328518L, 17934446L, 3132511418L, 3012751202L),
            )
        },
        with(FLIGHT_FIRERED_REV0) {
            // Compared with BPRJ1's flight copy, slots 1 to 3 are equal, while slots 4, 6, 7 and 8
            // are exactly 160 higher (50352256 against 50352096, and 50344240 against 50344080).
            // Slot 45 is 134586176, which is 64 above BPRJ1's 134586112. The list differs from
            // BPRJ1's only at positions 10 and 12.
            copy(
                33779052L, 33779628L, 33686968L, 50352256L, 33779032L, 50352200L, 50352204L, 50344240L,
                134569588L, 50335644L, 33782252L, 134648320L, 134648332L, 134245128L, 134245884L, 134250248L,
                137797256L, 134580276L, 134579840L, 134579712L, 134600816L, 134683248L,
                component23(), component24(), component25(), component26(), 33692484L, component28(),
                component29(), 33778992L, 134586788L, component32(), 137455448L, component34(), 138107204L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 1580725846L, 297338298L, 3140272643L),
                component40(), component41(), component42(), component43(), component44(), 134586176L,
            )
        },
        pc = PcFns(134648740L, 60, 135671912L, 134791397L, listOf(2864712006L, 1152707501L)),
    ),
    "BPGJ1" to FieldItemFns(
        134667476L, 134667504L, 134846612L, 134847276L, 134648256L, 16416, 138001704L,
        listOf(3873327034L, 1853670078L, 3488881764L, 2882527242L, 2619788452L),
        PartyItemFns(
            134476480L, 134478300L, 134486640L, 134482460L, 134846936L, 33702372L, 33701769L, 33816560L, 375,
            setOf(2, 4), listOf(1628747480L, 1462052708L, 2022356295L, 3940206281L, 3526735525L),
            patchSites = setOf(134883584L, 134883612L, 134883640L, 134884268L),
        ),
        10,
        with(FLY_FIRERED_REV1) {
            // BPGJ1 reuses the FLY_FIRERED_REV1 base and BPRJ1's slot 1 value, 134667836. Slots 3,
            // 4 and 5 are 40, 44 and 44 lower than BPRJ1's (135418648 against 135418688, for
            // instance). Its list matches BPRJ1's at positions 1, 4, 5 and 6 and differs at
            // positions 2, 3 and 7.
            copy(
                134667836L, component2(), 135418648L, 135022576L, 134717148L, 134648232L, 134648244L,
                135029904L, 33796125L, 138105408L, component11(), component12(),
                listOf(129940538L, 2367087814L, 3602167219L, 4187328518L, 17934446L, 3132511418L, 3071324058L),
            )
        },
        with(FLIGHT_LEAFGREEN_REV0) {
            // The base here is FLIGHT_LEAFGREEN_REV0, yet every explicit argument matches BPRJ1's
            // flight copy except slot 17 (137778760, 32 lower), slot 33 (32 lower), slot 35 (400
            // lower) and list position 10. The componentN() slots still read a different base
            // record, so the two finished records can differ in slots that are not written out
            // here.
            copy(
                33779052L, 33779628L, 33686968L, 50352096L, 33779032L, 50352040L, 50352044L, 50344080L,
                134569552L, 50335644L, 33782252L, 134648232L, 134648244L, 134244980L, 134245736L, 134250100L,
                137778760L, 134580212L, 134579776L, 134579648L, 134600752L, 134683112L,
                component23(), component24(), component25(), component26(), 33692484L, component28(),
                component29(), 33778992L, 134586724L, component32(), 137437008L, component34(), 138088732L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 546153115L, 297338298L, 2049533814L),
                component40(), component41(), component42(), component43(), component44(), 134586112L,
            )
        },
        pc = PcFns(134648652L, 60, 135670720L, 134791241L, listOf(2864712006L, 646219075L)),
    ),
    "BPGJ0" to FieldItemFns(
        134667612L, 134667640L, 134846748L, 134847412L, 134648344L, 16416, 138020200L,
        listOf(3873327034L, 1853670078L, 3488881764L, 2882527242L, 2619788452L),
        PartyItemFns(
            134476628L, 134478448L, 134486788L, 134482608L, 134847072L, 33702372L, 33701769L, 33816560L, 375,
            setOf(2, 4), listOf(1391766044L, 613667206L, 2022356295L, 3940206281L, 3526735525L),
            patchSites = setOf(134883720L, 134883748L, 134883776L, 134884404L),
        ),
        10,
        with(FLY_FIRERED_REV1) {
            // BPGJ0 relates to BPRJ0 the way BPGJ1 relates to BPRJ1. Slot 1 and slots 6, 7 and 9
            // match BPRJ0 exactly, while slots 3, 4, 5 and 8 are 40, 44, 44 and 44 lower. Slot 10
            // is 138123480, which is 400 below BPRJ0's 138123880.
            copy(
                134667972L, component2(), 135418824L, 135022484L, 134717260L, 134648320L, 134648332L,
                135029812L, 33796125L, 138123480L, component11(), component12(),
                listOf(129940538L, 2219017719L, 2786631695L, 4187328518L, 17934446L, 3132511418L, 738523047L),
            )
        },
        with(FLIGHT_LEAFGREEN_REV0) {
            // Against BPRJ0's flight copy, only four things change: slot 17 (137797224, 32 lower),
            // slot 33 (137455416, 32 lower), slot 35 (138106804, 400 lower) and list position 10.
            // The same gaps of 32, 32 and 400 separate BPGJ1 from BPRJ1.
            copy(
                33779052L, 33779628L, 33686968L, 50352256L, 33779032L, 50352200L, 50352204L, 50344240L,
                134569588L, 50335644L, 33782252L, 134648320L, 134648332L, 134245128L, 134245884L, 134250248L,
                137797224L, 134580276L, 134579840L, 134579712L, 134600816L, 134683248L,
                component23(), component24(), component25(), component26(), 33692484L, component28(),
                component29(), 33778992L, 134586788L, component32(), 137455416L, component34(), 138106804L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 271144390L, 297338298L, 3140272643L),
                component40(), component41(), component42(), component43(), component44(), 134586176L,
            )
        },
        pc = PcFns(134648740L, 60, 135671876L, 134791353L, listOf(2864712006L, 820601889L)),
    ),
    "AXVJ1" to FieldItemFns(
        134636960L, 134636988L, 134892920L, 134893532L, 134621320L, 16417, 137995848L,
        listOf(2565845686L, 2192180267L, 3908851633L, 2289849877L, 3261378707L),
        PartyItemFns(
            134455076L, 134456696L, null, 134460676L, 134893256L, 50348688L, 50348672L, 33816560L, 349,
            setOf(5, 3), listOf(798214672L, 1197919533L, 3940206281L, 3365867173L),
            patchSites = setOf(135023932L, 135024072L, 135024100L, 135024540L),
        ),
        10,
        with(FLY_RUBY) {
            // FLY_RUBY takes twenty-one positional arguments, more than the FLY_EMERALD copies,
            // because slot 21 (33744264) is also set after slots 17 to 20 are passed through. That
            // slot 21 value equals this key's flight slot 30 and the last scalar of its
            // FLASH_PORTS row. The fourth healWarp argument, 33704964, equals flight slot 7, so
            // one number appears in several records for the same key.
            copy(
                134637196L, component2(), 134550680L, 135227072L, 134718752L, 134621296L, 134621308L,
                component8(), 50355216L, 138147016L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2735937015L, 4187328518L, 3214620498L, 2275361056L, 785195667L,
                    790436042L, 736836558L),
                component14(), component15(),
                healWarp!!.copy(134547372L, 134547204L, 134755448L, 33704964L),
                component17(), component18(), component19(), component20(), 33744264L,
            )
        },
        with(FLIGHT_RUBY) {
            // FLIGHT_RUBY is copied with forty-seven positional arguments: after slot 45 come
            // component46() and a new slot 47 (50341712), and every later field stays as it is in
            // the base. Slots 40 to 42 are written out here, as in the FLIGHT_EMERALD copies,
            // whereas the FLIGHT_FIRERED_* and FLIGHT_LEAFGREEN_* copies keep them. The list opens
            // with 3214620498 and 2275361056, which are the fifth and sixth elements of this key's
            // fly list.
            copy(
                50350032L, 33744312L, 33685508L, 50349984L, 33744304L, 33707156L, 33704964L, 50337504L,
                134551064L, 50333196L, 33747112L, 134621296L, 134621308L, 134220748L, 134221504L, 134225524L,
                137679364L, 134559468L, 134559200L, 134559092L, 134577712L, 134685900L,
                component23(), component24(), component25(), component26(), 50340928L, component28(),
                component29(), 33744264L, 134565888L, component32(), 137234928L, component34(), 138139356L,
                component36(), component37(), component38(),
                listOf(3214620498L, 2275361056L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 763294153L, 2617089394L, 1146504592L, 4149154449L, 450449846L),
                134579584L, 134572732L, 134222337L, component43(), component44(), 134565264L, component46(),
                50341712L,
            )
        },
        pc = PcFns(134621432L, 60, 135550196L, 134818889L, listOf(3157673868L, 3919629731L)),
    ),
    "AXVJ0" to FieldItemFns(
        134636960L, 134636988L, 134892920L, 134893532L, 134621320L, 16417, 137995848L,
        listOf(2565845686L, 2192180267L, 3908851633L, 2289849877L, 3261378707L),
        PartyItemFns(
            134455076L, 134456696L, null, 134460676L, 134893256L, 50348688L, 50348672L, 33816560L, 349,
            setOf(5, 3), listOf(798214672L, 1197919533L, 3940206281L, 3365867173L),
            patchSites = setOf(135023932L, 135024072L, 135024100L, 135024540L),
        ),
        10,
        with(FLY_RUBY) {
            // Every argument of AXVJ0's fly copy, and of its whole FieldItemFns row, is identical
            // to AXVJ1's, so both keys yield records built from the same literals. mapOf still
            // stores them as separate entries holding separate objects, so editing one row leaves
            // the other unchanged.
            copy(
                134637196L, component2(), 134550680L, 135227072L, 134718752L, 134621296L, 134621308L,
                component8(), 50355216L, 138147016L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2735937015L, 4187328518L, 3214620498L, 2275361056L, 785195667L,
                    790436042L, 736836558L),
                component14(), component15(),
                healWarp!!.copy(134547372L, 134547204L, 134755448L, 33704964L),
                component17(), component18(), component19(), component20(), 33744264L,
            )
        },
        with(FLIGHT_RUBY) {
            // This flight copy is again identical to AXVJ1's, argument for argument, including the
            // fourteen-element list whose positions 7 and 8 both hold 1610560191. Slot 3
            // (33685508) has the same value in every AX flight copy in this map.
            copy(
                50350032L, 33744312L, 33685508L, 50349984L, 33744304L, 33707156L, 33704964L, 50337504L,
                134551064L, 50333196L, 33747112L, 134621296L, 134621308L, 134220748L, 134221504L, 134225524L,
                137679364L, 134559468L, 134559200L, 134559092L, 134577712L, 134685900L,
                component23(), component24(), component25(), component26(), 50340928L, component28(),
                component29(), 33744264L, 134565888L, component32(), 137234928L, component34(), 138139356L,
                component36(), component37(), component38(),
                listOf(3214620498L, 2275361056L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 763294153L, 2617089394L, 1146504592L, 4149154449L, 450449846L),
                134579584L, 134572732L, 134222337L, component43(), component44(), 134565264L, component46(),
                50341712L,
            )
        },
        pc = PcFns(134621432L, 60, 135550196L, 134818889L, listOf(3157673868L, 3919629731L)),
    ),
    "AXPJ1" to FieldItemFns(
        134636964L, 134636992L, 134892920L, 134893532L, 134621324L, 16417, 137995820L,
        listOf(2565845686L, 2192180267L, 3908851633L, 2289849877L, 3261378707L),
        PartyItemFns(
            134455076L, 134456696L, null, 134460676L, 134893256L, 50348688L, 50348672L, 33816560L, 349,
            setOf(5, 3), listOf(798214672L, 1197919533L, 3940206281L, 3365867173L),
            patchSites = setOf(135023932L, 135024072L, 135024100L, 135024540L),
        ),
        10,
        with(FLY_RUBY) {
            // AXPJ1 shares the FLY_RUBY base with AXVJ1, but slots 1, 3, 6 and 7 are 4 higher
            // (134637200 against 134637196). Slot 10 is 28 lower (138146988 against 138147016),
            // and only the last list element differs. The healWarp arguments and slot 21 are the
            // same as AXVJ1's.
            copy(
                134637200L, component2(), 134550684L, 135227072L, 134718752L, 134621300L, 134621312L,
                component8(), 50355216L, 138146988L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2735937015L, 4187328518L, 3214620498L, 2275361056L, 785195667L,
                    790436042L, 786527823L),
                component14(), component15(),
                healWarp!!.copy(134547372L, 134547204L, 134755448L, 33704964L),
                component17(), component18(), component19(), component20(), 33744264L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // AXPJ1 switches the flight base to FLIGHT_SAPPHIRE, so its componentN() slots come
            // from a different record than AXVJ1's even where the explicit values agree. Compared
            // with AXVJ1, explicit slots 9, 12, 13, 18 to 22, 31, 40, 41 and 45 are 4 higher.
            // Slots 17 and 33 are 112 lower (137679252 against 137679364), slot 35 is 28 lower,
            // and list position 10 differs.
            copy(
                50350032L, 33744312L, 33685508L, 50349984L, 33744304L, 33707156L, 33704964L, 50337504L,
                134551068L, 50333196L, 33747112L, 134621300L, 134621312L, 134220748L, 134221504L, 134225524L,
                137679252L, 134559472L, 134559204L, 134559096L, 134577716L, 134685904L,
                component23(), component24(), component25(), component26(), 50340928L, component28(),
                component29(), 33744264L, 134565892L, component32(), 137234816L, component34(), 138139328L,
                component36(), component37(), component38(),
                listOf(3214620498L, 2275361056L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3895452885L, 2617089394L, 1146504592L, 4149154449L, 450449846L),
                134579588L, 134572736L, 134222337L, component43(), component44(), 134565268L, component46(),
                50341712L,
            )
        },
        pc = PcFns(134621436L, 60, 135550196L, 134818889L, listOf(3157673868L, 815464876L)),
    ),
    "AXPJ0" to FieldItemFns(
        134636964L, 134636992L, 134892920L, 134893532L, 134621324L, 16417, 137995820L,
        listOf(2565845686L, 2192180267L, 3908851633L, 2289849877L, 3261378707L),
        PartyItemFns(
            134455076L, 134456696L, null, 134460676L, 134893256L, 50348688L, 50348672L, 33816560L, 349,
            setOf(5, 3), listOf(798214672L, 1197919533L, 3940206281L, 3365867173L),
            patchSites = setOf(135023932L, 135024072L, 135024100L, 135024540L),
        ),
        10,
        with(FLY_RUBY) {
            // AXPJ0 repeats AXPJ1 exactly, in this fly copy and in the rest of its FieldItemFns
            // row. The healWarp override (134547372, 134547204, 134755448, 33704964) is the same
            // for all four AXVJ and AXPJ keys.
            copy(
                134637200L, component2(), 134550684L, 135227072L, 134718752L, 134621300L, 134621312L,
                component8(), 50355216L, 138146988L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2735937015L, 4187328518L, 3214620498L, 2275361056L, 785195667L,
                    790436042L, 786527823L),
                component14(), component15(),
                healWarp!!.copy(134547372L, 134547204L, 134755448L, 33704964L),
                component17(), component18(), component19(), component20(), 33744264L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This is AXPJ1's flight copy again. In every AX key pair ending in 1 and 0, the
            // FieldItemFns rows are identical. The BP keys ending in 1 and 0 (BPRJ1 against BPRJ0,
            // BPGJ1 against BPGJ0) carry different numbers.
            copy(
                50350032L, 33744312L, 33685508L, 50349984L, 33744304L, 33707156L, 33704964L, 50337504L,
                134551068L, 50333196L, 33747112L, 134621300L, 134621312L, 134220748L, 134221504L, 134225524L,
                137679252L, 134559472L, 134559204L, 134559096L, 134577716L, 134685904L,
                component23(), component24(), component25(), component26(), 50340928L, component28(),
                component29(), 33744264L, 134565892L, component32(), 137234816L, component34(), 138139328L,
                component36(), component37(), component38(),
                listOf(3214620498L, 2275361056L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3895452885L, 2617089394L, 1146504592L, 4149154449L, 450449846L),
                134579588L, 134572736L, 134222337L, component43(), component44(), 134565268L, component46(),
                50341712L,
            )
        },
        pc = PcFns(134621436L, 60, 135550196L, 134818889L, listOf(3157673868L, 815464876L)),
    ),
    "BPGD0" to FieldItemFns(
        134669516L, 134669544L, 134848504L, 134849168L, 134650184L, 16416, 138257236L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478568L, 134480508L, 134488852L, 134484672L, 134848828L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2098128000L, 2597575313L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879136L, 134879164L, 134879192L, 134879832L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPGD0 is the first row with 14 instead of 10 in the slot after PartyItemFns: every
            // key ending in J carries 10, and every other key carries 14. Its fly slot 9,
            // 33796265, is 140 above the 33796125 of the BPRJ and BPGJ rows, and every later BPR
            // and BPG row uses the same value.
            copy(
                134669876L, component2(), 135416500L, 135018344L, 134719312L, 134650160L, 134650172L,
                135025672L, 33796265L, 138356084L, component11(), component12(),
                listOf(129940538L, 1366290763L, 1533664518L, 4187328518L, 17934446L, 3132511418L, 956515329L),
            )
        },
        with(FLIGHT_LEAFGREEN_REV0) {
            // BPGD0's flight copy matches BPRD0's (built further down from FLIGHT_FIRERED_REV0)
            // except at slot 17 (138042532 against 138042564, 32 lower), slot 33 (32 lower), slot
            // 35 (138338972 against 138339424, 452 lower) and list position 10. Slots 1 to 8 here
            // are the same as in every other non-J BPR and BPG flight copy.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571476L, 50335644L, 33782456L, 134650160L, 134650172L, 134246156L, 134246912L, 134251276L,
                138042532L, 134582136L, 134581700L, 134581572L, 134602672L, 134685232L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588648L, component32(), 137700780L, component34(), 138338972L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 2319792360L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588036L,
            )
        },
        pc = PcFns(134650580L, 60, 135658652L, 134793109L, listOf(2864712006L, 2942152181L)),
    ),
    "BPES0" to FieldItemFns(
        134862504L, 134862532L, 135095164L, 135096060L, 134844032L, 16417, 140010396L,
        listOf(2098005942L, 1369192896L, 4049410797L, 933164866L, 624075783L),
        PartyItemFns(
            134653208L, 134655148L, null, 134659332L, 135095680L, 33703148L, 33703145L, 33816560L, 377,
            setOf(5, 3), listOf(2523982814L, 2371182584L, 3940206281L, 1975277936L),
            patchSites = setOf(135256760L, 135256844L, 135256872L, 135257300L),
        ),
        14,
        with(FLY_EMERALD) {
            // BPES0's fly copy has the same sixteen-slot shape as BPEJ0's, with healWarp!! set to
            // 134761696, 134761532, 134965744 and 50355600; BPEI0 uses the same four values. Slots
            // 6 and 7 (134844008, 134844020) reappear as flight slots 12 and 13 and as the last
            // two scalars of the TM_PORTS row. Slot 5 (134921444) is the scalar just before them
            // in that row.
            copy(
                134862756L, component2(), 136008868L, 135412080L, 134921444L, 134844008L, 134844020L,
                component8(), 33803985L, 140135332L, component11(), component12(),
                listOf(3170466803L, 3816020032L, 1264737220L, 4187328518L, 3120268711L, 2956445871L, 3807286727L,
                    790436042L, 1930877156L),
                component14(), component15(),
                healWarp!!.copy(134761696L, 134761532L, 134965744L, 50355600L),
            )
        },
        with(FLIGHT_EMERALD) {
            // BPES0's flight copy keeps BPEJ0's list length of fourteen but changes positions 10
            // and 13. The value 57816517 at position 13 is shared by the BPES0, BPED0, BPEF0 and
            // BPEI0 rows. The PcFns record below passes 63 where BPEJ0 and every non-BPE row pass
            // 60.
            copy(
                33780560L, 33781136L, 33687088L, 50355648L, 33780544L, 50355596L, 50355600L, 50340544L,
                134766192L, 50335532L, 33783764L, 134844008L, 134844020L, 134245876L, 134246632L, 134250920L,
                139528964L, 134775504L, 134775236L, 134775128L, 134796680L, 134887352L,
                component23(), component24(), component25(), component26(), 33692604L, component28(),
                component29(), 33780504L, 134782644L, component32(), 138976212L, component34(), 140124880L,
                component36(), component37(), component38(),
                listOf(3120268711L, 2956445871L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3215444831L, 4154953308L, 2784943790L, 57816517L, 3394442727L),
                134798608L, 134790560L, 134247465L, component43(), component44(), 134782024L,
            )
        },
        pc = PcFns(134844172L, 63, 136165256L, 135033293L, listOf(4013332666L, 1649297872L)),
    ),
    "BPRS0" to FieldItemFns(
        134669728L, 134669756L, 134848760L, 134849424L, 134650396L, 16416, 138235728L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478548L, 134480488L, 134488832L, 134484652L, 134849084L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2960926632L, 1168644697L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879380L, 134879408L, 134879436L, 134880076L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPRS0 sets thirteen slots of FLY_FIRERED_REV1. The last element of its list,
            // 1763316638, is the same as BPRI0's, while the second and third elements appear in no
            // other row. Slot 1 (134670088) and slots 6 and 7 (134650372, 134650384) are also
            // BPGS0's values.
            copy(
                134670088L, component2(), 135416840L, 135018588L, 134719568L, 134650372L, 134650384L,
                135025916L, 33796265L, 138334644L, component11(), component12(),
                listOf(129940538L, 973799060L, 1299557643L, 4187328518L, 17934446L, 3132511418L, 1763316638L),
            )
        },
        with(FLIGHT_FIRERED_REV1) {
            // BPRS0 is the only key built from FLIGHT_FIRERED_REV1. Its explicit slots 14 to 16
            // (134246136, 134246892, 134251256) are 20 below BPRD0's, and BPGS0, BPRF0 and BPGF0
            // use the same three values. The name of the base therefore does not predict the
            // explicit values a row carries.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571688L, 50335644L, 33782456L, 134650372L, 134650384L, 134246136L, 134246892L, 134251256L,
                138024296L, 134582348L, 134581912L, 134581784L, 134602884L, 134685444L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588860L, component32(), 137682544L, component34(), 138317544L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 2529080106L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588248L,
            )
        },
        pc = PcFns(134650792L, 60, 135658988L, 134793365L, listOf(2864712006L, 1522377534L)),
    ),
    "AXVS1" to FieldItemFns(
        134649488L, 134649516L, 134911264L, 134911876L, 134633860L, 16417, 138186748L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911600L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045564L, 135045704L, 135045732L, 135046176L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVS1's fly copy has the same twenty-one-slot shape as AXVJ1's but different numbers
            // throughout. The last healWarp argument and flight slot 7 are both 33705636, and slot
            // 21, 33744936, is used by every non-J AX key. Slot 9, 50355440, is also shared by
            // every non-J AX key except AXVE0 and AXPE0, which carry 50355424.
            copy(
                134649724L, component2(), 134563424L, 135248872L, 134732544L, 134633836L, 134633848L,
                component8(), 50355440L, 138328268L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2543604831L, 4187328518L, 2684600858L, 2550641768L, 1148732747L,
                    790436042L, 2953692724L),
                component14(), component15(),
                healWarp!!.copy(134560116L, 134559948L, 134769304L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // Slots 1 and 4 of this flight copy (50350256, 50350208) are 224 above AXVJ1's, while
            // slot 3 (33685508) is unchanged. Slot 47 is 50341856, which is 144 above the 50341712
            // of the J keys. The list's tenth element, 3644367497, is the only list value that
            // differs from AXVS0's copy, which is otherwise identical anyway.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563808L, 50333348L, 33747848L, 134633836L, 134633848L, 134221072L, 134221828L, 134226060L,
                137856420L, 134572248L, 134571980L, 134571872L, 134590480L, 134699344L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578668L, component32(), 137411360L, component34(), 138320340L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3644367497L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592352L, 134585512L, 134222661L, component43(), component44(), 134578044L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633972L, 60, 135575180L, 134832945L, listOf(3157673868L, 1214579921L)),
    ),
    "AXVS0" to FieldItemFns(
        134649488L, 134649516L, 134911264L, 134911876L, 134633860L, 16417, 138186748L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911600L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045564L, 135045704L, 135045732L, 135046176L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVS0 duplicates AXVS1 field for field, including the PcFns row and the patchSites
            // set. As written, every value given for one of these keys is also the value of the
            // other.
            copy(
                134649724L, component2(), 134563424L, 135248872L, 134732544L, 134633836L, 134633848L,
                component8(), 50355440L, 138328268L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2543604831L, 4187328518L, 2684600858L, 2550641768L, 1148732747L,
                    790436042L, 2953692724L),
                component14(), component15(),
                healWarp!!.copy(134560116L, 134559948L, 134769304L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // This flight copy is identical to AXVS1's. The first two list elements, 2684600858
            // and 2550641768, repeat the fifth and sixth elements of the fly list, the same
            // pairing found in every flight copy in this map.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563808L, 50333348L, 33747848L, 134633836L, 134633848L, 134221072L, 134221828L, 134226060L,
                137856420L, 134572248L, 134571980L, 134571872L, 134590480L, 134699344L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578668L, component32(), 137411360L, component34(), 138320340L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3644367497L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592352L, 134585512L, 134222661L, component43(), component44(), 134578044L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633972L, 60, 135575180L, 134832945L, listOf(3157673868L, 1214579921L)),
    ),
    "BPGS0" to FieldItemFns(
        134669728L, 134669756L, 134848716L, 134849380L, 134650396L, 16416, 138235276L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478548L, 134480488L, 134488832L, 134484652L, 134849040L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2960926632L, 1168644697L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879336L, 134879364L, 134879392L, 134880032L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPGS0's fly copy shares slot 1 and slots 6 and 7 with BPRS0, while slots 3, 4, 5 and
            // 8 are 40, 44, 44 and 44 lower. These are the same gaps as between BPGJ1 and BPRJ1.
            // Slot 10 is 452 lower, and the last list element, 1455334501, appears again in BPGI0.
            copy(
                134670088L, component2(), 135416800L, 135018544L, 134719524L, 134650372L, 134650384L,
                135025872L, 33796265L, 138334192L, component11(), component12(),
                listOf(129940538L, 347254224L, 867934074L, 4187328518L, 17934446L, 3132511418L, 1455334501L),
            )
        },
        with(FLIGHT_LEAFGREEN_REV1) {
            // BPGS0 is the only key built from FLIGHT_LEAFGREEN_REV1. Every explicit argument
            // matches BPRS0's copy, which uses FLIGHT_FIRERED_REV1, except slot 17 and slot 33
            // (both 32 lower), slot 35 (138317092 against 138317544, 452 lower) and list position
            // 10.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571688L, 50335644L, 33782456L, 134650372L, 134650384L, 134246136L, 134246892L, 134251256L,
                138024264L, 134582348L, 134581912L, 134581784L, 134602884L, 134685444L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588860L, component32(), 137682512L, component34(), 138317092L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 1433749806L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588248L,
            )
        },
        pc = PcFns(134650792L, 60, 135658952L, 134793321L, listOf(2864712006L, 2942152181L)),
    ),
    "AXPS1" to FieldItemFns(
        134649492L, 134649520L, 134911264L, 134911876L, 134633864L, 16417, 138186040L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911600L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045564L, 135045704L, 135045732L, 135046176L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPS1 follows AXVS1, with slots 1, 3, 6 and 7 four higher and slot 10 at 138327560,
            // which is 708 below AXVS1's 138328268. Of the nine list elements, only the last
            // differs (3003907403). The healWarp override and slot 21 are unchanged from AXVS1.
            copy(
                134649728L, component2(), 134563428L, 135248872L, 134732544L, 134633840L, 134633852L,
                component8(), 50355440L, 138327560L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2543604831L, 4187328518L, 2684600858L, 2550641768L, 1148732747L,
                    790436042L, 3003907403L),
                component14(), component15(),
                healWarp!!.copy(134560116L, 134559948L, 134769304L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // FLIGHT_SAPPHIRE again takes the place of FLIGHT_RUBY for the AXP key. Relative to
            // AXVS1, slots 17 and 33 are 112 lower (137856308 against 137856420), and slot 35 is
            // 708 lower (138319632), the same gap as fly slot 10. List position 10 holds
            // 4107446413.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563812L, 50333348L, 33747848L, 134633840L, 134633852L, 134221072L, 134221828L, 134226060L,
                137856308L, 134572252L, 134571984L, 134571876L, 134590484L, 134699348L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578672L, component32(), 137411248L, component34(), 138319632L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 4107446413L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592356L, 134585516L, 134222661L, component43(), component44(), 134578048L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633976L, 60, 135575180L, 134832945L, listOf(3157673868L, 2438908126L)),
    ),
    "AXPS0" to FieldItemFns(
        134649492L, 134649520L, 134911264L, 134911876L, 134633864L, 16417, 138186040L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911600L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045564L, 135045704L, 135045732L, 135046176L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPS0 repeats AXPS1 in every argument. Its PartyItemFns list (2997464213, 401146450,
            // 3940206281, 2300458453) appears in every S and I AX row and in no other row.
            copy(
                134649728L, component2(), 134563428L, 135248872L, 134732544L, 134633840L, 134633852L,
                component8(), 50355440L, 138327560L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2543604831L, 4187328518L, 2684600858L, 2550641768L, 1148732747L,
                    790436042L, 3003907403L),
                component14(), component15(),
                healWarp!!.copy(134560116L, 134559948L, 134769304L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This is the same flight copy as AXPS1's. Nothing after slot 47 is written here. The
            // AXPE0 row copies FLIGHT_SAPPHIRE with sixty-five arguments, which shows that the
            // record has at least that many fields, and all of those later fields are inherited
            // unchanged here.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563812L, 50333348L, 33747848L, 134633840L, 134633852L, 134221072L, 134221828L, 134226060L,
                137856308L, 134572252L, 134571984L, 134571876L, 134590484L, 134699348L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578672L, component32(), 137411248L, component34(), 138319632L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 4107446413L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592356L, 134585516L, 134222661L, component43(), component44(), 134578048L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633976L, 60, 135575180L, 134832945L, listOf(3157673868L, 2438908126L)),
    ),
    "BPRD0" to FieldItemFns(
        134669516L, 134669544L, 134848548L, 134849212L, 134650184L, 16416, 138257688L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478568L, 134480508L, 134488852L, 134484672L, 134848872L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2098128000L, 2597575313L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879180L, 134879208L, 134879236L, 134879876L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPRD0's fly copy matches BPGD0's in slot 1 (134669876), slots 6 and 7, and slot 9.
            // Slots 3, 4, 5 and 8 are 40, 44, 44 and 44 higher than BPGD0's. The last list
            // element, 2045680652, is also BPRF0's.
            copy(
                134669876L, component2(), 135416540L, 135018388L, 134719356L, 134650160L, 134650172L,
                135025716L, 33796265L, 138356536L, component11(), component12(),
                listOf(129940538L, 3117739603L, 511776884L, 4187328518L, 17934446L, 3132511418L, 2045680652L),
            )
        },
        with(FLIGHT_FIRERED_REV0) {
            // BPRD0 uses FLIGHT_FIRERED_REV0, while BPRS0, whose key also ends in 0, uses
            // FLIGHT_FIRERED_REV1. The base is written out per row rather than derived from the
            // key string. Slot 45 is 134588036, the same as BPGD0's.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571476L, 50335644L, 33782456L, 134650160L, 134650172L, 134246156L, 134246912L, 134251276L,
                138042564L, 134582136L, 134581700L, 134581572L, 134602672L, 134685232L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588648L, component32(), 137700812L, component34(), 138339424L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 3085130926L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588036L,
            )
        },
        pc = PcFns(134650580L, 60, 135658688L, 134793153L, listOf(2864712006L, 1522377534L)),
    ),
    "BPRE0" to FieldItemFns(
        134669672L, 134669700L, 134848320L, 134848984L, 134650200L, 16416, 138260520L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478824L, 134480764L, 134489108L, 134484928L, 134848644L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2017587717L, 2601627814L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134878944L, 134878972L, 134879000L, 134879640L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPRE0 is the only row whose flight slot passes FLIGHT_FIRERED_REV0 itself, with no
            // copy, so every flight value for this key is the base's own. This fly copy sets slots
            // 6 and 7 to 134650176 and 134650188. BPRE0 has rows in BOX_SWAP_PORTS and
            // TRADE_EVO_PORTS but none in TM_PORTS or FLASH_PORTS, so a plain get on those two
            // maps returns null for it.
            copy(
                134670032L, component2(), 135416460L, 135017948L, 134719512L, 134650176L, 134650188L,
                135025276L, 33796265L, 138358496L, component11(), component12(),
                listOf(129940538L, 2500799639L, 2585291897L, 4187328518L, 17934446L, 3132511418L, 1894391292L),
            )
        },
        FLIGHT_FIRERED_REV0,
        pc = PcFns(134650596L, 60, 135658848L, 134792873L, listOf(2864712006L, 2523066402L)),
    ),
    "AXVD1" to FieldItemFns(
        134649236L, 134649264L, 134911012L, 134911624L, 134633608L, 16417, 138220508L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911348L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045356L, 135045496L, 135045524L, 135045968L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVD1's fly copy shares slot 9 (50355440) and slot 21 (33744936) with the other
            // non-J AX rows. Its healWarp override (134559864, 134559696, 134769168, 33705636) is
            // reused by AXVD0, AXPD1 and AXPD0. The third list element, 2096112520, appears only
            // in those four D rows.
            copy(
                134649472L, component2(), 134563172L, 135248648L, 134732408L, 134633584L, 134633596L,
                component8(), 50355440L, 138362060L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2096112520L, 4187328518L, 2684600858L, 2550641768L, 3286222474L,
                    790436042L, 3964335203L),
                component14(), component15(),
                healWarp!!.copy(134559864L, 134559696L, 134769168L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // Slots 1 to 8 of this flight copy repeat AXVS1's exactly. Slot 9 is 252 lower
            // (134563556 against 134563808), and list position 10 holds 4217642099.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563556L, 50333348L, 33747848L, 134633584L, 134633596L, 134221072L, 134221828L, 134226060L,
                137889780L, 134571996L, 134571728L, 134571620L, 134590228L, 134699092L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578416L, component32(), 137444720L, component34(), 138354168L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 4217642099L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592100L, 134585260L, 134222661L, component43(), component44(), 134577792L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633720L, 60, 135574888L, 134832721L, listOf(3157673868L, 224624507L)),
    ),
    "AXVD0" to FieldItemFns(
        134649236L, 134649264L, 134911012L, 134911624L, 134633608L, 16417, 138220508L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911348L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045356L, 135045496L, 135045524L, 135045968L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVD0 duplicates AXVD1 across the whole FieldItemFns row, the FLY_RUBY copy
            // included, and its BOX_SWAP_PORTS and FLASH_PORTS rows are duplicated in the same
            // way. Lookups with either key yield rows built from the same literals, but each map
            // entry is still its own object.
            copy(
                134649472L, component2(), 134563172L, 135248648L, 134732408L, 134633584L, 134633596L,
                component8(), 50355440L, 138362060L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2096112520L, 4187328518L, 2684600858L, 2550641768L, 3286222474L,
                    790436042L, 3964335203L),
                component14(), component15(),
                healWarp!!.copy(134559864L, 134559696L, 134769168L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // This is the same forty-seven-slot flight copy as AXVD1's. Slot 10 (50333348) and
            // slot 42 (134222661) match the AXVS rows. The D and S keys differ in slots 9, 17 to
            // 22, 31, 33, 35, 40, 41 and 45 and in the tenth list element.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563556L, 50333348L, 33747848L, 134633584L, 134633596L, 134221072L, 134221828L, 134226060L,
                137889780L, 134571996L, 134571728L, 134571620L, 134590228L, 134699092L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578416L, component32(), 137444720L, component34(), 138354168L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 4217642099L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592100L, 134585260L, 134222661L, component43(), component44(), 134577792L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633720L, 60, 135574888L, 134832721L, listOf(3157673868L, 224624507L)),
    ),
    "AXVE0" to FieldItemFns(
        134648404L, 134648432L, 134910676L, 134911288L, 134632776L, 16417, 138171748L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466400L, 134468092L, null, 134472076L, 134911012L, 50348896L, 50348880L, 33816560L, 349,
            setOf(5, 3), listOf(2101712468L, 1505291428L, 3940206281L, 2300458453L),
            patchSites = setOf(135044528L, 135044668L, 135044696L, 135045140L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVE0's fly copy differs from the other non-J AX rows in slot 9, which is 50355424
            // instead of 50355440. Its slot 1, 134648640, reappears as slot 57 of its own flight
            // copy below. The healWarp override (134559032, 134558864, 134768060, 33705636) is
            // shared only with AXPE0.
            copy(
                134648640L, component2(), 134562340L, 135247704L, 134731332L, 134632752L, 134632764L,
                component8(), 50355424L, 138311968L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 577903940L, 4187328518L, 2684600858L, 2550641768L, 1542731784L,
                    790436042L, 3589799619L),
                component14(), component15(),
                healWarp!!.copy(134559032L, 134558864L, 134768060L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // AXVE0 is one of two rows that copy a flight base with sixty-five positional
            // arguments. Slots 48 to 55 pass through; slots 56, 57, 59, 60 and 61 are new; slots
            // 62 to 64 pass through; and slot 65 gets a five-element list. In every other flight
            // copy those fields keep the base values. Slot 42 here is 134222353, not the 134222661
            // of the other non-J AX rows.
            copy(
                50350240L, 33744984L, 33685508L, 50350192L, 33744976L, 33707828L, 33705636L, 50337648L,
                134562724L, 50333348L, 33747848L, 134632752L, 134632764L, 134220764L, 134221520L, 134225752L,
                137842700L, 134571164L, 134570896L, 134570788L, 134589396L, 134698132L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134577584L, component32(), 137397640L, component34(), 138304032L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3099244560L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134591268L, 134584428L, 134222353L, component43(), component44(), 134576960L, component46(),
                50341856L, component48(), component49(), component50(), component51(), component52(),
                component53(), component54(), component55(), 134582360L, 134648640L, component58(),
                134584544L, 134561712L, 134561668L, component62(), component63(), component64(),
                listOf(2733741088L, 2890733490L, 2391265216L, 1865352315L, 2990083968L),
            )
        },
        pc = PcFns(134632888L, 60, 135573908L, 134832385L, listOf(3157673868L, 1656837028L)),
    ),
    "AXPD1" to FieldItemFns(
        134649240L, 134649268L, 134911012L, 134911624L, 134633612L, 16417, 138220360L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911348L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045356L, 135045496L, 135045524L, 135045968L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPD1 relates to AXVD1 as AXPS1 relates to AXVS1: slots 1, 3, 6 and 7 are four
            // higher, and slot 10 (138361912) is 148 lower. Only the last list element changes, to
            // 3913333218.
            copy(
                134649476L, component2(), 134563176L, 135248648L, 134732408L, 134633588L, 134633600L,
                component8(), 50355440L, 138361912L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2096112520L, 4187328518L, 2684600858L, 2550641768L, 3286222474L,
                    790436042L, 3913333218L),
                component14(), component15(),
                healWarp!!.copy(134559864L, 134559696L, 134769168L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This copy again uses the FLIGHT_SAPPHIRE base. Against AXVD1's flight copy, slots 17
            // and 33 are 108 lower (137889672 against 137889780), and slot 35 is 148 lower,
            // matching the fly slot-10 gap. Slots 9, 12, 13, 18 to 22, 31, 40, 41 and 45 are four
            // higher, and the tenth list element is 3649029574.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563560L, 50333348L, 33747848L, 134633588L, 134633600L, 134221072L, 134221828L, 134226060L,
                137889672L, 134572000L, 134571732L, 134571624L, 134590232L, 134699096L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578420L, component32(), 137444612L, component34(), 138354020L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3649029574L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592104L, 134585264L, 134222661L, component43(), component44(), 134577796L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633724L, 60, 135574892L, 134832721L, listOf(3157673868L, 1867714965L)),
    ),
    "AXPD0" to FieldItemFns(
        134649240L, 134649268L, 134911012L, 134911624L, 134633612L, 16417, 138220360L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911348L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045356L, 135045496L, 135045524L, 135045968L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPD0 repeats AXPD1's row entirely. Its PcFns row (134633724, 60, 135574892,
            // 134832721) is identical to AXPD1's, and its first and third values are each 4 above
            // AXVD1's.
            copy(
                134649476L, component2(), 134563176L, 135248648L, 134732408L, 134633588L, 134633600L,
                component8(), 50355440L, 138361912L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 2096112520L, 4187328518L, 2684600858L, 2550641768L, 3286222474L,
                    790436042L, 3913333218L),
                component14(), component15(),
                healWarp!!.copy(134559864L, 134559696L, 134769168L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This flight copy is identical to AXPD1's. Slot 30, 33744936, equals fly slot 21 and
            // the last FLASH_PORTS scalar for this key, so the same number appears in three
            // records for one key.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563560L, 50333348L, 33747848L, 134633588L, 134633600L, 134221072L, 134221828L, 134226060L,
                137889672L, 134572000L, 134571732L, 134571624L, 134590232L, 134699096L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578420L, component32(), 137444612L, component34(), 138354020L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3649029574L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592104L, 134585264L, 134222661L, component43(), component44(), 134577796L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633724L, 60, 135574892L, 134832721L, listOf(3157673868L, 1867714965L)),
    ),
    "AXPE0" to FieldItemFns(
        134648408L, 134648436L, 134910676L, 134911288L, 134632780L, 16417, 138171836L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466400L, 134468092L, null, 134472076L, 134911012L, 50348896L, 50348880L, 33816560L, 349,
            setOf(5, 3), listOf(2101712468L, 1505291428L, 3940206281L, 2300458453L),
            patchSites = setOf(135044528L, 135044668L, 135044696L, 135045140L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPE0 follows AXVE0, with slots 1, 3, 6 and 7 four higher and slot 10 at 138312056,
            // which is 88 above AXVE0's. The last list element is 3506287426, and the healWarp
            // override matches AXVE0's.
            copy(
                134648644L, component2(), 134562344L, 135247704L, 134731332L, 134632756L, 134632768L,
                component8(), 50355424L, 138312056L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 577903940L, 4187328518L, 2684600858L, 2550641768L, 1542731784L,
                    790436042L, 3506287426L),
                component14(), component15(),
                healWarp!!.copy(134559032L, 134558864L, 134768060L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This is the second sixty-five-slot flight copy, here on FLIGHT_SAPPHIRE. Slot 57 is
            // 134648644, equal to this key's fly slot 1, just as slot 57 equals fly slot 1 for
            // AXVE0. Slots 56 and 59 are 4 above AXVE0's, and slots 60 and 61 (134561712,
            // 134561668) are the same in both E rows. The closing list matches AXVE0's in its
            // first three elements and differs in the last two.
            copy(
                50350240L, 33744984L, 33685508L, 50350192L, 33744976L, 33707828L, 33705636L, 50337648L,
                134562728L, 50333348L, 33747848L, 134632756L, 134632768L, 134220764L, 134221520L, 134225752L,
                137842588L, 134571168L, 134570900L, 134570792L, 134589400L, 134698136L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134577588L, component32(), 137397528L, component34(), 138304120L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 1442270408L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134591272L, 134584432L, 134222353L, component43(), component44(), 134576964L, component46(),
                50341856L, component48(), component49(), component50(), component51(), component52(),
                component53(), component54(), component55(), 134582364L, 134648644L, component58(),
                134584548L, 134561712L, 134561668L, component62(), component63(), component64(),
                listOf(2733741088L, 2890733490L, 2391265216L, 2157202688L, 2975004090L),
            )
        },
        pc = PcFns(134632892L, 60, 135573908L, 134832385L, listOf(3157673868L, 2811250360L)),
    ),
    "BPED0" to FieldItemFns(
        134862512L, 134862540L, 135095164L, 135096060L, 134844040L, 16417, 140068572L,
        listOf(2098005942L, 1369192896L, 1404993996L, 933164866L, 624075783L),
        PartyItemFns(
            134653212L, 134655152L, null, 134659336L, 135095680L, 33703148L, 33703145L, 33816560L, 377,
            setOf(5, 3), listOf(420641929L, 1137307322L, 3940206281L, 1975277936L),
            patchSites = setOf(135256772L, 135256856L, 135256884L, 135257312L),
        ),
        14,
        with(FLY_EMERALD) {
            // BPED0's fly copy has slot 9 set to 33803985, a value shared by every non-J BPE row.
            // Its healWarp override is 134761704, 134761540, 134965752 and 50355600, and the last
            // value equals flight slot 7, as in every FLY_EMERALD-based row. Slot 1, 134862764, is
            // also the first FLASH_PORTS value for this key.
            copy(
                134862764L, component2(), 136008620L, 135412092L, 134921452L, 134844016L, 134844028L,
                component8(), 33803985L, 140193396L, component11(), component12(),
                listOf(3170466803L, 3631461764L, 1264737220L, 4187328518L, 3120268711L, 2956445871L, 3435027527L,
                    790436042L, 2383619631L),
                component14(), component15(),
                healWarp!!.copy(134761704L, 134761540L, 134965752L, 50355600L),
            )
        },
        with(FLIGHT_EMERALD) {
            // This flight copy equals BPES0's except at slots 9, 12, 13, 17 to 22, 31, 33, 35, 40,
            // 41 and 45 and list position 10. Where slots 18 to 22 differ, they are exactly 8
            // higher (134775512 against 134775504). Slot 7 (50355600) and slot 30 (33780504) are
            // shared by every non-J BPE row.
            copy(
                33780560L, 33781136L, 33687088L, 50355648L, 33780544L, 50355596L, 50355600L, 50340544L,
                134766200L, 50335532L, 33783764L, 134844016L, 134844028L, 134245876L, 134246632L, 134250920L,
                139588056L, 134775512L, 134775244L, 134775136L, 134796688L, 134887360L,
                component23(), component24(), component25(), component26(), 33692604L, component28(),
                component29(), 33780504L, 134782652L, component32(), 139035304L, component34(), 140182972L,
                component36(), component37(), component38(),
                listOf(3120268711L, 2956445871L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3223905343L, 4154953308L, 2784943790L, 57816517L, 3394442727L),
                134798616L, 134790568L, 134247465L, component43(), component44(), 134782032L,
            )
        },
        pc = PcFns(134844180L, 63, 136164992L, 135033301L, listOf(4013332666L, 1649297872L)),
    ),
    "BPEF0" to FieldItemFns(
        134862500L, 134862528L, 135095196L, 135096092L, 134844028L, 16417, 140017004L,
        listOf(2098005942L, 1369192896L, 2800881570L, 933164866L, 624075783L),
        PartyItemFns(
            134653208L, 134655148L, null, 134659332L, 135095712L, 33703148L, 33703145L, 33816560L, 377,
            setOf(5, 3), listOf(2523982814L, 2371182584L, 3940206281L, 1975277936L),
            patchSites = setOf(135256804L, 135256888L, 135256916L, 135257344L),
        ),
        14,
        with(FLY_EMERALD) {
            // BPEF0's slot 1 is 134862752, which is 4 below BPES0's. Its healWarp override
            // (134761692, 134761528, 134965744, 50355600) differs from BPES0's only in the first
            // two values, each 4 lower. The second and seventh list elements are unique to this
            // key.
            copy(
                134862752L, component2(), 136008896L, 135412124L, 134921444L, 134844004L, 134844016L,
                component8(), 33803985L, 140141724L, component11(), component12(),
                listOf(3170466803L, 1657690375L, 1264737220L, 4187328518L, 3120268711L, 2956445871L, 2222492590L,
                    790436042L, 1880155035L),
                component14(), component15(),
                healWarp!!.copy(134761692L, 134761528L, 134965744L, 50355600L),
            )
        },
        with(FLIGHT_EMERALD) {
            // This flight copy repeats BPES0's first eight slots, slots 14 to 16, 27, 30, 42 and
            // slot 22 (134887352). Its other explicit slots are 4 below BPES0's, apart from slots
            // 17, 33 and 35. The tenth list element, 4158856792, is unique to this key.
            copy(
                33780560L, 33781136L, 33687088L, 50355648L, 33780544L, 50355596L, 50355600L, 50340544L,
                134766188L, 50335532L, 33783764L, 134844004L, 134844016L, 134245876L, 134246632L, 134250920L,
                139535252L, 134775500L, 134775232L, 134775124L, 134796676L, 134887352L,
                component23(), component24(), component25(), component26(), 33692604L, component28(),
                component29(), 33780504L, 134782640L, component32(), 138982500L, component34(), 140131380L,
                component36(), component37(), component38(),
                listOf(3120268711L, 2956445871L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 4158856792L, 4154953308L, 2784943790L, 57816517L, 3394442727L),
                134798604L, 134790556L, 134247465L, component43(), component44(), 134782020L,
            )
        },
        pc = PcFns(134844168L, 63, 136165252L, 135033325L, listOf(4013332666L, 488978157L)),
    ),
    "BPRF0" to FieldItemFns(
        134669708L, 134669736L, 134848740L, 134849404L, 134650376L, 16416, 138228516L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478528L, 134480468L, 134488812L, 134484632L, 134849064L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(1862788960L, 2300097350L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879372L, 134879400L, 134879428L, 134880068L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPRF0's fly copy sets slots 6 and 7 to 134650352 and 134650364, which BPGF0 shares.
            // Its list ends with 2045680652, which is also BPRD0's last element, while the second
            // and third elements (166312963, 188598734) appear nowhere else.
            copy(
                134670068L, component2(), 135416728L, 135018580L, 134719548L, 134650352L, 134650364L,
                135025908L, 33796265L, 138327196L, component11(), component12(),
                listOf(129940538L, 166312963L, 188598734L, 4187328518L, 17934446L, 3132511418L, 2045680652L),
            )
        },
        with(FLIGHT_FIRERED_REV0) {
            // This copy is built from FLIGHT_FIRERED_REV0 like BPRD0's, but its slots 14 to 16
            // (134246136 onward) match the FLIGHT_FIRERED_REV1-based copy of BPRS0 instead. Slot
            // 45 is 134588228, the same as BPGF0's.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571668L, 50335644L, 33782456L, 134650352L, 134650364L, 134246136L, 134246892L, 134251256L,
                138019312L, 134582328L, 134581892L, 134581764L, 134602864L, 134685424L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588840L, component32(), 137677560L, component34(), 138310172L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 979659512L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588228L,
            )
        },
        pc = PcFns(134650772L, 60, 135658876L, 134793345L, listOf(2864712006L, 1522377534L)),
    ),
    "AXVF1" to FieldItemFns(
        134649472L, 134649500L, 134911248L, 134911860L, 134633844L, 16417, 138203076L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911584L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045584L, 135045724L, 135045752L, 135046196L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVF1's fly copy uses the non-J AX values for slots 9 and 21, puts 134649708 in slot
            // 1, and uses a healWarp override of 134560100, 134559932, 134769400 and 33705636.
            // AXVF0, AXPF1 and AXPF0 share that override. The third list element, 3673991479, is
            // common to those four F rows.
            copy(
                134649708L, component2(), 134563408L, 135248876L, 134732640L, 134633820L, 134633832L,
                component8(), 50355440L, 138344132L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 3673991479L, 4187328518L, 2684600858L, 2550641768L, 2675856778L,
                    790436042L, 3440011467L),
                component14(), component15(),
                healWarp!!.copy(134560100L, 134559932L, 134769400L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // This flight copy sets slot 17 to 137870448 and slot 35 to 138336260. Slot 35 is 7872
            // below fly slot 10 (138344132), whereas AXVS1 shows a gap of 7928 between the same
            // two slots. The gap is therefore not a fixed offset, and each value is listed on its
            // own.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563792L, 50333348L, 33747848L, 134633820L, 134633832L, 134221072L, 134221828L, 134226060L,
                137870448L, 134572232L, 134571964L, 134571856L, 134590464L, 134699332L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578652L, component32(), 137425388L, component34(), 138336260L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 2371946617L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592336L, 134585496L, 134222661L, component43(), component44(), 134578028L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633956L, 60, 135575120L, 134832953L, listOf(3157673868L, 3060325786L)),
    ),
    "AXVF0" to FieldItemFns(
        134649472L, 134649500L, 134911248L, 134911860L, 134633844L, 16417, 138203076L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911584L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045584L, 135045724L, 135045752L, 135046196L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVF0 duplicates AXVF1, and both keys have identical BOX_SWAP_PORTS rows ending in
            // true. The first element of that BoxSwapFns list, 1128547049, appears only for these
            // two keys.
            copy(
                134649708L, component2(), 134563408L, 135248876L, 134732640L, 134633820L, 134633832L,
                component8(), 50355440L, 138344132L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 3673991479L, 4187328518L, 2684600858L, 2550641768L, 2675856778L,
                    790436042L, 3440011467L),
                component14(), component15(),
                healWarp!!.copy(134560100L, 134559932L, 134769400L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // This flight copy is identical to AXVF1's. Both rows pass FLIGHT_RUBY, so any change
            // to that base record reaches both keys through every componentN() slot, along with
            // every other row built on it.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563792L, 50333348L, 33747848L, 134633820L, 134633832L, 134221072L, 134221828L, 134226060L,
                137870448L, 134572232L, 134571964L, 134571856L, 134590464L, 134699332L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578652L, component32(), 137425388L, component34(), 138336260L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 2371946617L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592336L, 134585496L, 134222661L, component43(), component44(), 134578028L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633956L, 60, 135575120L, 134832953L, listOf(3157673868L, 3060325786L)),
    ),
    "AXPF1" to FieldItemFns(
        134649476L, 134649504L, 134911248L, 134911860L, 134633848L, 16417, 138201844L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911584L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045584L, 135045724L, 135045752L, 135046196L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPF1 keeps AXVF1's slot 9, slot 21 and healWarp override. Slots 1, 3, 6 and 7 are
            // four higher, and slot 10 is 138342900, which is 1232 lower. The list ends with
            // 3456914356.
            copy(
                134649712L, component2(), 134563412L, 135248876L, 134732640L, 134633824L, 134633836L,
                component8(), 50355440L, 138342900L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 3673991479L, 4187328518L, 2684600858L, 2550641768L, 2675856778L,
                    790436042L, 3456914356L),
                component14(), component15(),
                healWarp!!.copy(134560100L, 134559932L, 134769400L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This is the FLIGHT_SAPPHIRE copy for AXPF1. Slots 17 and 33 are 112 below AXVF1's
            // (137870336 against 137870448), and slot 35 is 138335028, which is 1232 below AXVF1's
            // and matches the fly slot-10 gap. List position 10 is 461414556.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563796L, 50333348L, 33747848L, 134633824L, 134633836L, 134221072L, 134221828L, 134226060L,
                137870336L, 134572236L, 134571968L, 134571860L, 134590468L, 134699336L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578656L, component32(), 137425276L, component34(), 138335028L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 461414556L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592340L, 134585500L, 134222661L, component43(), component44(), 134578032L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633960L, 60, 135575120L, 134832953L, listOf(3157673868L, 106270666L)),
    ),
    "AXPF0" to FieldItemFns(
        134649476L, 134649504L, 134911248L, 134911860L, 134633848L, 16417, 138201844L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466868L, 134468560L, null, 134472544L, 134911584L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(3628314340L, 28848392L, 3940206281L, 2300458453L),
            patchSites = setOf(135045584L, 135045724L, 135045752L, 135046196L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPF0 repeats AXPF1. Its FLASH_PORTS row likewise repeats AXPF1's: 135319728 is the
            // fourth value, and 135319800, which is 72 higher, is the only element of the list
            // that follows.
            copy(
                134649712L, component2(), 134563412L, 135248876L, 134732640L, 134633824L, 134633836L,
                component8(), 50355440L, 138342900L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 3673991479L, 4187328518L, 2684600858L, 2550641768L, 2675856778L,
                    790436042L, 3456914356L),
                component14(), component15(),
                healWarp!!.copy(134560100L, 134559932L, 134769400L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This is the same flight copy as AXPF1's. List positions 3, 4, 5 and 9 (1166394719,
            // 3257748831, 3251056062, 1151366104) are identical in every flight copy in this map.
            // Positions 6 to 8 hold one set of values in the FLIGHT_FIRERED_* and
            // FLIGHT_LEAFGREEN_* copies and another set in all the rest.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563796L, 50333348L, 33747848L, 134633824L, 134633836L, 134221072L, 134221828L, 134226060L,
                137870336L, 134572236L, 134571968L, 134571860L, 134590468L, 134699336L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578656L, component32(), 137425276L, component34(), 138335028L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 461414556L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592340L, 134585500L, 134222661L, component43(), component44(), 134578032L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633960L, 60, 135575120L, 134832953L, listOf(3157673868L, 106270666L)),
    ),
    "BPGF0" to FieldItemFns(
        134669708L, 134669736L, 134848696L, 134849360L, 134650376L, 16416, 138228064L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478528L, 134480468L, 134488812L, 134484632L, 134849020L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(1862788960L, 2300097350L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879328L, 134879356L, 134879384L, 134880024L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPGF0's fly copy shares slot 1 (134670068) and slots 6 and 7 with BPRF0. Slots 3, 4,
            // 5 and 8 are 40, 44, 44 and 44 lower. The list ends with 956515329, the same last
            // element as BPGD0's.
            copy(
                134670068L, component2(), 135416688L, 135018536L, 134719504L, 134650352L, 134650364L,
                135025864L, 33796265L, 138326744L, component11(), component12(),
                listOf(129940538L, 1278533784L, 2714371294L, 4187328518L, 17934446L, 3132511418L, 956515329L),
            )
        },
        with(FLIGHT_LEAFGREEN_REV0) {
            // This flight copy is built on FLIGHT_LEAFGREEN_REV0. Against BPRF0, slots 17 and 33
            // are 32 lower (138019280 against 138019312), and slot 35 is 452 lower (138309720
            // against 138310172), the same gaps as between BPGD0 and BPRD0.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571668L, 50335644L, 33782456L, 134650352L, 134650364L, 134246136L, 134246892L, 134251256L,
                138019280L, 134582328L, 134581892L, 134581764L, 134602864L, 134685424L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588840L, component32(), 137677528L, component34(), 138309720L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 1954204008L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588228L,
            )
        },
        pc = PcFns(134650772L, 60, 135658840L, 134793301L, listOf(2864712006L, 2942152181L)),
    ),
    "BPRI0" to FieldItemFns(
        134669496L, 134669524L, 134848528L, 134849192L, 134650164L, 16416, 138223336L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478548L, 134480488L, 134488832L, 134484652L, 134848852L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2960926632L, 1168644697L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879148L, 134879176L, 134879204L, 134879844L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPRI0's fly copy has 134669856 in slot 1 and 134650140 and 134650152 in slots 6 and
            // 7, values BPGI0 shares. The last list element matches BPRS0's (1763316638).
            copy(
                134669856L, component2(), 135416604L, 135018356L, 134719336L, 134650140L, 134650152L,
                135025684L, 33796265L, 138322332L, component11(), component12(),
                listOf(129940538L, 659681095L, 1204147484L, 4187328518L, 17934446L, 3132511418L, 1763316638L),
            )
        },
        with(FLIGHT_FIRERED_REV0) {
            // This copy is built on FLIGHT_FIRERED_REV0, with slots 14 to 16 equal to BPRD0's
            // (134246156 onward) and slot 45 set to 134588016, the same as BPGI0's. The PcFns list
            // below (2864712006, 1522377534) is also used by BPRS0, BPRD0 and BPRF0.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571456L, 50335644L, 33782456L, 134650140L, 134650152L, 134246156L, 134246912L, 134251276L,
                138014336L, 134582116L, 134581680L, 134581552L, 134602652L, 134685212L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588628L, component32(), 137672584L, component34(), 138305088L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 531446204L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588016L,
            )
        },
        pc = PcFns(134650560L, 60, 135658752L, 134793133L, listOf(2864712006L, 1522377534L)),
    ),
    "AXVI1" to FieldItemFns(
        134649256L, 134649284L, 134911004L, 134911616L, 134633628L, 16417, 138174456L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911340L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045320L, 135045460L, 135045488L, 135045932L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVI1's fly copy uses a healWarp override of 134559884, 134559716, 134769072 and
            // 33705636, shared by all four I AX rows. Its list's third element, 1490131275, is
            // common to those rows.
            copy(
                134649492L, component2(), 134563192L, 135248612L, 134732312L, 134633604L, 134633616L,
                component8(), 50355440L, 138315840L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 1490131275L, 4187328518L, 2684600858L, 2550641768L, 2412394955L,
                    790436042L, 221011747L),
                component14(), component15(),
                healWarp!!.copy(134559884L, 134559716L, 134769072L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // This copy is based on FLIGHT_RUBY. Slots 1 to 8 are equal to those of the other
            // non-J AX rows except AXVE0 and AXPE0, which start at 50350240 instead of 50350256.
            // Slot 17 is 137843964, and slot 35 is 7968 below fly slot 10.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563576L, 50333348L, 33747848L, 134633604L, 134633616L, 134221072L, 134221828L, 134226060L,
                137843964L, 134572016L, 134571748L, 134571640L, 134590248L, 134699112L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578436L, component32(), 137398904L, component34(), 138307872L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 2009450403L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592120L, 134585280L, 134222661L, component43(), component44(), 134577812L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633740L, 60, 135574964L, 134832709L, listOf(3157673868L, 2438908126L)),
    ),
    "AXVI0" to FieldItemFns(
        134649256L, 134649284L, 134911004L, 134911616L, 134633628L, 16417, 138174456L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911340L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045320L, 135045460L, 135045488L, 135045932L),
        ),
        14,
        with(FLY_RUBY) {
            // AXVI0 duplicates AXVI1 here and in every other map that lists both keys. The PcFns
            // list (3157673868, 2438908126) is also used by AXPS1 and AXPS0.
            copy(
                134649492L, component2(), 134563192L, 135248612L, 134732312L, 134633604L, 134633616L,
                component8(), 50355440L, 138315840L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 1490131275L, 4187328518L, 2684600858L, 2550641768L, 2412394955L,
                    790436042L, 221011747L),
                component14(), component15(),
                healWarp!!.copy(134559884L, 134559716L, 134769072L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_RUBY) {
            // This flight copy is identical to AXVI1's. Slots 40 and 41 (134592120, 134585280) are
            // 6840 apart, the same spacing as in AXVS1 (134592352, 134585512).
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563576L, 50333348L, 33747848L, 134633604L, 134633616L, 134221072L, 134221828L, 134226060L,
                137843964L, 134572016L, 134571748L, 134571640L, 134590248L, 134699112L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578436L, component32(), 137398904L, component34(), 138307872L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 2009450403L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592120L, 134585280L, 134222661L, component43(), component44(), 134577812L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633740L, 60, 135574964L, 134832709L, listOf(3157673868L, 2438908126L)),
    ),
    "BPEI0" to FieldItemFns(
        134862504L, 134862532L, 135095156L, 135096052L, 134844032L, 16417, 139984908L,
        listOf(2098005942L, 1369192896L, 1177850878L, 933164866L, 624075783L),
        PartyItemFns(
            134653212L, 134655152L, null, 134659336L, 135095672L, 33703148L, 33703145L, 33816560L, 377,
            setOf(5, 3), listOf(420641929L, 1137307322L, 3940206281L, 1975277936L),
            patchSites = setOf(135256752L, 135256836L, 135256864L, 135257292L),
        ),
        14,
        with(FLY_EMERALD) {
            // BPEI0 reuses BPES0's healWarp override and the last element of its fly list
            // (1930877156), but sets slot 3 to 136008588 and slot 10 to 140109992. Slot 9,
            // 33803985, is 820 above BPEJ0's 33803165.
            copy(
                134862756L, component2(), 136008588L, 135412072L, 134921444L, 134844008L, 134844020L,
                component8(), 33803985L, 140109992L, component11(), component12(),
                listOf(3170466803L, 3458094310L, 1264737220L, 4187328518L, 3120268711L, 2956445871L, 3192850119L,
                    790436042L, 1930877156L),
                component14(), component15(),
                healWarp!!.copy(134761696L, 134761532L, 134965744L, 50355600L),
            )
        },
        with(FLIGHT_EMERALD) {
            // This flight copy matches BPES0's in every explicit slot except 17, 33, 35 and list
            // position 10 (3969019149). Slots 40, 41 and 45 carry exactly the same values as
            // BPES0's.
            copy(
                33780560L, 33781136L, 33687088L, 50355648L, 33780544L, 50355596L, 50355600L, 50340544L,
                134766192L, 50335532L, 33783764L, 134844008L, 134844020L, 134245876L, 134246632L, 134250920L,
                139502060L, 134775504L, 134775236L, 134775128L, 134796680L, 134887352L,
                component23(), component24(), component25(), component26(), 33692604L, component28(),
                component29(), 33780504L, 134782644L, component32(), 138949308L, component34(), 140099328L,
                component36(), component37(), component38(),
                listOf(3120268711L, 2956445871L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 3969019149L, 4154953308L, 2784943790L, 57816517L, 3394442727L),
                134798608L, 134790560L, 134247465L, component43(), component44(), 134782024L,
            )
        },
        pc = PcFns(134844172L, 63, 136164976L, 135033293L, listOf(4013332666L, 1649297872L)),
    ),
    "BPGI0" to FieldItemFns(
        134669496L, 134669524L, 134848484L, 134849148L, 134650164L, 16416, 138222884L,
        listOf(3873327034L, 1853670078L, 3540870510L, 3289117192L, 2619788452L),
        PartyItemFns(
            134478548L, 134480488L, 134488832L, 134484652L, 134848808L, 33702532L, 33701929L, 33816560L, 375,
            setOf(2, 4), listOf(2960926632L, 1168644697L, 2022356295L, 3940206281L, 3273051424L),
            patchSites = setOf(134879104L, 134879132L, 134879160L, 134879800L),
        ),
        14,
        with(FLY_FIRERED_REV1) {
            // BPGI0's fly copy follows BPRI0, with slots 3, 4, 5 and 8 lower by 40, 44, 44 and 44.
            // The list ends with 1455334501, the last element of BPGS0's list.
            copy(
                134669856L, component2(), 135416564L, 135018312L, 134719292L, 134650140L, 134650152L,
                135025640L, 33796265L, 138321880L, component11(), component12(),
                listOf(129940538L, 2760900480L, 2022397785L, 4187328518L, 17934446L, 3132511418L, 1455334501L),
            )
        },
        with(FLIGHT_LEAFGREEN_REV0) {
            // This flight copy is built on FLIGHT_LEAFGREEN_REV0. Against BPRI0, only slot 17
            // (138014304, 32 lower), slot 33 (137672552, 32 lower), slot 35 (138304636, 452 lower)
            // and list position 10 differ.
            copy(
                33779256L, 33779832L, 33687100L, 50352016L, 33779236L, 50351960L, 50351964L, 50344000L,
                134571456L, 50335644L, 33782456L, 134650140L, 134650152L, 134246156L, 134246912L, 134251276L,
                138014304L, 134582116L, 134581680L, 134581552L, 134602652L, 134685212L,
                component23(), component24(), component25(), component26(), 33692616L, component28(),
                component29(), 33779196L, 134588628L, component32(), 137672552L, component34(), 138304636L,
                component36(), component37(), component38(),
                listOf(17934446L, 3132511418L, 1166394719L, 3257748831L, 3251056062L, 2665381068L, 1231280082L,
                    1231280082L, 1151366104L, 3391281210L, 297338298L, 4233064913L),
                component40(), component41(), component42(), component43(), component44(), 134588016L,
            )
        },
        pc = PcFns(134650560L, 60, 135658716L, 134793089L, listOf(2864712006L, 2942152181L)),
    ),
    "AXPI1" to FieldItemFns(
        134649260L, 134649288L, 134911004L, 134911616L, 134633632L, 16417, 138173596L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911340L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045320L, 135045460L, 135045488L, 135045932L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPI1's fly copy shares AXVI1's healWarp override and slots 9 and 21. Slots 1, 3, 6
            // and 7 are four higher, and slot 10 (138314980) is 860 below AXVI1's 138315840.
            copy(
                134649496L, component2(), 134563196L, 135248612L, 134732312L, 134633608L, 134633620L,
                component8(), 50355440L, 138314980L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 1490131275L, 4187328518L, 2684600858L, 2550641768L, 2412394955L,
                    790436042L, 237659228L),
                component14(), component15(),
                healWarp!!.copy(134559884L, 134559716L, 134769072L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // In this FLIGHT_SAPPHIRE copy, slot 35 is 138307012, which is again 860 below AXVI1's
            // flight slot 35, the same gap as fly slot 10. Slots 17 and 33 are 112 below AXVI1's.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563580L, 50333348L, 33747848L, 134633608L, 134633620L, 134221072L, 134221828L, 134226060L,
                137843852L, 134572020L, 134571752L, 134571644L, 134590252L, 134699116L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578440L, component32(), 137398792L, component34(), 138307012L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 2896009772L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592124L, 134585284L, 134222661L, component43(), component44(), 134577816L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633744L, 60, 135574964L, 134832709L, listOf(3157673868L, 4084114992L)),
    ),
    "AXPI0" to FieldItemFns(
        134649260L, 134649288L, 134911004L, 134911616L, 134633632L, 16417, 138173596L,
        listOf(2565845686L, 2192180267L, 2279656083L, 3620100230L, 2735114045L),
        PartyItemFns(
            134466860L, 134468552L, null, 134472536L, 134911340L, 50348912L, 50348896L, 33816560L, 349,
            setOf(5, 3), listOf(2997464213L, 401146450L, 3940206281L, 2300458453L),
            patchSites = setOf(135045320L, 135045460L, 135045488L, 135045932L),
        ),
        14,
        with(FLY_RUBY) {
            // AXPI0 repeats AXPI1 exactly. The last element of its PcFns list, 4084114992, appears
            // only in these two rows.
            copy(
                134649496L, component2(), 134563196L, 135248612L, 134732312L, 134633608L, 134633620L,
                component8(), 50355440L, 138314980L, component11(), component12(),
                listOf(2890733490L, 1865898922L, 1490131275L, 4187328518L, 2684600858L, 2550641768L, 2412394955L,
                    790436042L, 237659228L),
                component14(), component15(),
                healWarp!!.copy(134559884L, 134559716L, 134769072L, 33705636L),
                component17(), component18(), component19(), component20(), 33744936L,
            )
        },
        with(FLIGHT_SAPPHIRE) {
            // This is the last flight copy in the map and is identical to AXPI1's. mapOf with
            // several pairs keeps insertion order, so iterating this map visits the keys from
            // BPEJ0 to AXPI0 in the order written. If a key were repeated, the later pair would
            // replace the earlier one.
            copy(
                50350256L, 33744984L, 33685508L, 50350208L, 33744976L, 33707828L, 33705636L, 50337648L,
                134563580L, 50333348L, 33747848L, 134633608L, 134633620L, 134221072L, 134221828L, 134226060L,
                137843852L, 134572020L, 134571752L, 134571644L, 134590252L, 134699116L,
                component23(), component24(), component25(), component26(), 50341072L, component28(),
                component29(), 33744936L, 134578440L, component32(), 137398792L, component34(), 138307012L,
                component36(), component37(), component38(),
                listOf(2684600858L, 2550641768L, 1166394719L, 3257748831L, 3251056062L, 1176304460L, 1610560191L,
                    1610560191L, 1151366104L, 2896009772L, 2617089394L, 1146504592L, 357062192L, 450449846L),
                134592124L, 134585284L, 134222661L, component43(), component44(), 134577816L, component46(),
                50341856L,
            )
        },
        pc = PcFns(134633744L, 60, 135574964L, 134832709L, listOf(3157673868L, 4084114992L)),
    ),
)

/**
 * Each BoxSwapFns row takes four numbers and a three-element list. AX rows add a trailing true,
 * and BP rows leave that parameter at its declared default. The last list element splits the keys
 * into three groups: 87955921 for every J key, 4091802845 for every other BP key and 4227624696
 * for every other AX key. All forty FIELD_ITEMS_PORTS keys appear here, in the same order. The
 * fourth value is 33750460 for the AX J keys and 33751200 for every other AX key.
 */
val BOX_SWAP_PORTS: Map<String, BoxSwapFns> = mapOf(
    "BPEJ0" to BoxSwapFns(134646596L, 134669244L, 134652340L, 50354932L, listOf(1356058009L, 3282146128L, 87955921L)),
    "BPRJ1" to BoxSwapFns(134471244L, 134494472L, 134476828L, 50352048L, listOf(2093668223L, 3551873455L, 87955921L)),
    "BPRJ0" to BoxSwapFns(134471392L, 134494508L, 134476976L, 50352208L, listOf(2292075241L, 2233329473L, 87955921L)),
    "BPGJ1" to BoxSwapFns(134471244L, 134494472L, 134476828L, 50352048L, listOf(2378882969L, 3551873455L, 87955921L)),
    "BPGJ0" to BoxSwapFns(134471392L, 134494508L, 134476976L, 50352208L, listOf(1241380351L, 2233329473L, 87955921L)),
    "AXVJ1" to BoxSwapFns(134449272L, 134471300L, 134455232L, 33750460L, listOf(3385737288L, 2326790468L, 87955921L), true),
    "AXVJ0" to BoxSwapFns(134449272L, 134471300L, 134455232L, 33750460L, listOf(3385737288L, 2326790468L, 87955921L), true),
    "AXPJ1" to BoxSwapFns(134449272L, 134471300L, 134455232L, 33750460L, listOf(2474509146L, 2326790468L, 87955921L), true),
    "AXPJ0" to BoxSwapFns(134449272L, 134471300L, 134455232L, 33750460L, listOf(2474509146L, 2326790468L, 87955921L), true),
    "BPGD0" to BoxSwapFns(134473332L, 134496740L, 134478916L, 50351968L, listOf(2950903620L, 100268994L, 4091802845L)),
    "BPES0" to BoxSwapFns(134647812L, 134670640L, 134653556L, 50355604L, listOf(3464200523L, 80632504L, 4091802845L)),
    "BPRS0" to BoxSwapFns(134473312L, 134496720L, 134478896L, 50351968L, listOf(774397664L, 100268994L, 4091802845L)),
    "AXVS1" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(2263759980L, 3540416809L, 4227624696L), true),
    "AXVS0" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(2263759980L, 3540416809L, 4227624696L), true),
    "BPGS0" to BoxSwapFns(134473312L, 134496720L, 134478896L, 50351968L, listOf(3864609163L, 100268994L, 4091802845L)),
    "AXPS1" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(2496363670L, 3540416809L, 4227624696L), true),
    "AXPS0" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(2496363670L, 3540416809L, 4227624696L), true),
    "BPRD0" to BoxSwapFns(134473332L, 134496740L, 134478916L, 50351968L, listOf(1475452895L, 100268994L, 4091802845L)),
    "BPRE0" to BoxSwapFns(134473588L, 134496996L, 134479172L, 50352144L, listOf(1947643535L, 100268994L, 4091802845L)),
    "AXVD1" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(3351333092L, 3540416809L, 4227624696L), true),
    "AXVD0" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(3351333092L, 3540416809L, 4227624696L), true),
    "AXVE0" to BoxSwapFns(134460596L, 134482728L, 134466556L, 33751200L, listOf(300782149L, 3743323349L, 4227624696L), true),
    "AXPD1" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(496310133L, 3540416809L, 4227624696L), true),
    "AXPD0" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(496310133L, 3540416809L, 4227624696L), true),
    "AXPE0" to BoxSwapFns(134460596L, 134482728L, 134466556L, 33751200L, listOf(2464339311L, 3743323349L, 4227624696L), true),
    "BPED0" to BoxSwapFns(134647816L, 134670644L, 134653560L, 50355604L, listOf(505524993L, 80632504L, 4091802845L)),
    "BPEF0" to BoxSwapFns(134647812L, 134670640L, 134653556L, 50355604L, listOf(2658005054L, 80632504L, 4091802845L)),
    "BPRF0" to BoxSwapFns(134473292L, 134496700L, 134478876L, 50351968L, listOf(642400777L, 100268994L, 4091802845L)),
    "AXVF1" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(1128547049L, 3540416809L, 4227624696L), true),
    "AXVF0" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(1128547049L, 3540416809L, 4227624696L), true),
    "AXPF1" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(2148952058L, 3540416809L, 4227624696L), true),
    "AXPF0" to BoxSwapFns(134461064L, 134483228L, 134467024L, 33751200L, listOf(2148952058L, 3540416809L, 4227624696L), true),
    "BPGF0" to BoxSwapFns(134473292L, 134496700L, 134478876L, 50351968L, listOf(3312388629L, 100268994L, 4091802845L)),
    "BPRI0" to BoxSwapFns(134473312L, 134496720L, 134478896L, 50351968L, listOf(1064383441L, 100268994L, 4091802845L)),
    "AXVI1" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(1175478072L, 3540416809L, 4227624696L), true),
    "AXVI0" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(1175478072L, 3540416809L, 4227624696L), true),
    "BPEI0" to BoxSwapFns(134647816L, 134670644L, 134653560L, 50355604L, listOf(1784358880L, 80632504L, 4091802845L)),
    "BPGI0" to BoxSwapFns(134473312L, 134496720L, 134478896L, 50351968L, listOf(3746709682L, 100268994L, 4091802845L)),
    "AXPI1" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(1412767682L, 3540416809L, 4227624696L), true),
    "AXPI0" to BoxSwapFns(134461056L, 134483220L, 134467016L, 33751200L, listOf(1412767682L, 3540416809L, 4227624696L), true),
)

/**
 * This map holds rows only for BP keys and leaves out BPRE0, so get returns null for BPRE0 and for
 * every AX key. Each row passes fourteen scalars, the sixth always 9, followed by a nine-element
 * list. The list's seventh element is 4187328518 in every row, and its last two elements equal the
 * fifth and sixth fly-list elements for the key. Scalars 12 to 14 equal fly slots 5 to 7 for the
 * same key, and scalar 10 equals the fourth TRADE_EVO_PORTS value.
 */
val TM_PORTS: Map<String, TmFns> = mapOf(
    "BPEJ0" to TmFns(
        33803080L, 50356328L, 136014460L, 136011292L, 33803156L, 9, 135986872L, 50340708L, 134219072L,
        134765104L, 134764188L, 134919628L, 134842332L, 134842344L,
        listOf(3757583195L, 886226460L, 3566255140L, 2417039996L, 1664787666L, 993904367L, 4187328518L,
            3120268711L, 2956445871L),
    ),
    "BPRJ1" to TmFns(
        33795240L, 50355784L, 135422940L, 135419200L, 33796116L, 9, 135394088L, 50344084L, 134219072L,
        134570104L, 134569100L, 134717192L, 134648232L, 134648244L,
        listOf(1086803226L, 2856001791L, 3042224654L, 1184215463L, 3645712746L, 1605518257L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPRJ0" to TmFns(
        33795240L, 50355944L, 135423116L, 135419376L, 33796116L, 9, 135394264L, 50344244L, 134219076L,
        134570140L, 134569136L, 134717304L, 134648320L, 134648332L,
        listOf(1707918852L, 2856001791L, 3974578942L, 3031235782L, 3973682677L, 3330436993L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPGJ1" to TmFns(
        33795240L, 50355784L, 135422900L, 135419160L, 33796116L, 9, 135394048L, 50344084L, 134219072L,
        134570104L, 134569100L, 134717148L, 134648232L, 134648244L,
        listOf(2453197186L, 2856001791L, 473340095L, 1184215463L, 3645712746L, 341142045L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPGJ0" to TmFns(
        33795240L, 50355944L, 135423076L, 135419336L, 33796116L, 9, 135394224L, 50344244L, 134219076L,
        134570140L, 134569136L, 134717260L, 134648320L, 134648332L,
        listOf(1086803226L, 2856001791L, 1503489052L, 3031235782L, 3973682677L, 3674884645L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPGD0" to TmFns(
        33795376L, 50355688L, 135420776L, 135417012L, 33796256L, 9, 135392220L, 50344004L, 134219092L,
        134572028L, 134571024L, 134719312L, 134650160L, 134650172L,
        listOf(3504084472L, 2856001791L, 249892643L, 3526464567L, 2274458035L, 2473047569L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPES0" to TmFns(
        33803900L, 50357032L, 136014308L, 136011164L, 33803976L, 9, 135986688L, 50340548L, 134219072L,
        134766812L, 134765896L, 134921444L, 134844008L, 134844020L,
        listOf(887790118L, 886226460L, 297272755L, 1646810909L, 49190267L, 645149258L, 4187328518L,
            3120268711L, 2956445871L),
    ),
    "BPRS0" to TmFns(
        33795376L, 50355688L, 135421116L, 135417352L, 33796256L, 9, 135392560L, 50344004L, 134219072L,
        134572240L, 134571236L, 134719568L, 134650372L, 134650384L,
        listOf(1783719320L, 2856001791L, 3372529583L, 3526464567L, 3760712293L, 563966399L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPGS0" to TmFns(
        33795376L, 50355688L, 135421076L, 135417312L, 33796256L, 9, 135392520L, 50344004L, 134219072L,
        134572240L, 134571236L, 134719524L, 134650372L, 134650384L,
        listOf(737060002L, 2856001791L, 745000658L, 3526464567L, 3760712293L, 3173727867L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPRD0" to TmFns(
        33795376L, 50355688L, 135420816L, 135417052L, 33796256L, 9, 135392260L, 50344004L, 134219092L,
        134572028L, 134571024L, 134719356L, 134650160L, 134650172L,
        listOf(4124548838L, 2856001791L, 2810658194L, 3526464567L, 2274458035L, 265419221L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPED0" to TmFns(
        33803900L, 50357032L, 136014060L, 136010916L, 33803976L, 9, 135986440L, 50340548L, 134219072L,
        134766820L, 134765904L, 134921452L, 134844016L, 134844028L,
        listOf(489142244L, 886226460L, 2225682551L, 1646810909L, 335771507L, 2694712268L, 4187328518L,
            3120268711L, 2956445871L),
    ),
    "BPEF0" to TmFns(
        33803900L, 50357032L, 136014336L, 136011192L, 33803976L, 9, 135986716L, 50340548L, 134219072L,
        134766808L, 134765892L, 134921444L, 134844004L, 134844016L,
        listOf(1232323211L, 886226460L, 3585482138L, 1646810909L, 261362305L, 3022618066L, 4187328518L,
            3120268711L, 2956445871L),
    ),
    "BPRF0" to TmFns(
        33795376L, 50355688L, 135421004L, 135417240L, 33796256L, 9, 135392452L, 50344004L, 134219072L,
        134572220L, 134571216L, 134719548L, 134650352L, 134650364L,
        listOf(4026791269L, 2856001791L, 2810658194L, 3526464567L, 4019829139L, 2031634417L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPGF0" to TmFns(
        33795376L, 50355688L, 135420964L, 135417200L, 33796256L, 9, 135392412L, 50344004L, 134219072L,
        134572220L, 134571216L, 134719504L, 134650352L, 134650364L,
        listOf(3574103675L, 2856001791L, 249892643L, 3526464567L, 4019829139L, 3853387829L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPRI0" to TmFns(
        33795376L, 50355688L, 135420880L, 135417116L, 33796256L, 9, 135392328L, 50344004L, 134219092L,
        134572008L, 134571004L, 134719336L, 134650140L, 134650152L,
        listOf(1870990875L, 2856001791L, 3372529583L, 3526464567L, 2992113335L, 1259260112L, 4187328518L,
            17934446L, 3132511418L),
    ),
    "BPEI0" to TmFns(
        33803900L, 50357032L, 136014028L, 136010884L, 33803976L, 9, 135986408L, 50340548L, 134219072L,
        134766812L, 134765896L, 134921444L, 134844008L, 134844020L,
        listOf(31379182L, 886226460L, 1640644874L, 1646810909L, 49190267L, 4019173081L, 4187328518L,
            3120268711L, 2956445871L),
    ),
    "BPGI0" to TmFns(
        33795376L, 50355688L, 135420840L, 135417076L, 33796256L, 9, 135392288L, 50344004L, 134219092L,
        134572008L, 134571004L, 134719292L, 134650140L, 134650152L,
        listOf(775606049L, 2856001791L, 745000658L, 3526464567L, 2992113335L, 3619194644L, 4187328518L,
            17934446L, 3132511418L),
    ),
)

/**
 * This map has thirty-seven keys: every FIELD_ITEMS_PORTS key except BPRE0, AXVE0 and AXPE0. The
 * first value equals fly slot 1 for the key, the eighth equals fly slot 9, and the ninth equals
 * flight slot 30. The sixth value is the eighth plus 27 on BP rows (33803165 + 27 = 33803192) and
 * plus 4 on AX rows. The first element of the list argument is the fourth value plus 124 on BPE
 * rows (135491948 + 124 = 135492072) and plus 72 on every other row.
 */
val FLASH_PORTS: Map<String, FlashFns> = mapOf(
    "BPEJ0" to FlashFns(
        134860904L, 2152, 2184, 135491948L, 50354960L, 33803192L, listOf(135492072L, 135763920L), 33803165L,
        33779640L, listOf(3170466803L, 3463594612L, 3388398948L, 3085870537L),
    ),
    "BPRJ1" to FlashFns(
        134667836L, 2080, 2054, 135048532L, 50352068L, 33796152L, listOf(135048604L), 33796125L, 33778992L,
        listOf(129940538L, 2098975731L, 2423943269L),
    ),
    "BPRJ0" to FlashFns(
        134667972L, 2080, 2054, 135048440L, 50352228L, 33796152L, listOf(135048512L), 33796125L, 33778992L,
        listOf(129940538L, 2772548313L, 812460641L),
    ),
    "BPGJ1" to FlashFns(
        134667836L, 2080, 2054, 135048488L, 50352068L, 33796152L, listOf(135048560L), 33796125L, 33778992L,
        listOf(129940538L, 764866475L, 2511215590L),
    ),
    "BPGJ0" to FlashFns(
        134667972L, 2080, 2054, 135048396L, 50352228L, 33796152L, listOf(135048468L), 33796125L, 33778992L,
        listOf(129940538L, 3934439270L, 692074728L),
    ),
    "AXVJ1" to FlashFns(
        134637196L, 2056, 2088, 135297968L, 50349964L, 50355220L, listOf(135298040L), 50355216L, 33744264L,
        listOf(2890733490L, 2303911753L, 818247628L),
    ),
    "AXVJ0" to FlashFns(
        134637196L, 2056, 2088, 135297968L, 50349964L, 50355220L, listOf(135298040L), 50355216L, 33744264L,
        listOf(2890733490L, 2303911753L, 818247628L),
    ),
    "AXPJ1" to FlashFns(
        134637200L, 2056, 2088, 135297968L, 50349964L, 50355220L, listOf(135298040L), 50355216L, 33744264L,
        listOf(2890733490L, 2424305088L, 818247628L),
    ),
    "AXPJ0" to FlashFns(
        134637200L, 2056, 2088, 135297968L, 50349964L, 50355220L, listOf(135298040L), 50355216L, 33744264L,
        listOf(2890733490L, 2424305088L, 818247628L),
    ),
    "BPGD0" to FlashFns(
        134669876L, 2080, 2054, 135044280L, 50351988L, 33796292L, listOf(135044352L), 33796265L, 33779196L,
        listOf(129940538L, 3348585945L, 4216481687L),
    ),
    "BPES0" to FlashFns(
        134862756L, 2152, 2184, 135490836L, 50355632L, 33804012L, listOf(135490960L, 135763208L), 33803985L,
        33780504L, listOf(3170466803L, 2888320130L, 621006028L, 1305927018L),
    ),
    "BPRS0" to FlashFns(
        134670088L, 2080, 2054, 135044524L, 50351988L, 33796292L, listOf(135044596L), 33796265L, 33779196L,
        listOf(129940538L, 3912499649L, 2293728191L),
    ),
    "AXVS1" to FlashFns(
        134649724L, 2056, 2088, 135319724L, 50350188L, 50355444L, listOf(135319796L), 50355440L, 33744936L,
        listOf(2890733490L, 3939801672L, 2757811886L),
    ),
    "AXVS0" to FlashFns(
        134649724L, 2056, 2088, 135319724L, 50350188L, 50355444L, listOf(135319796L), 50355440L, 33744936L,
        listOf(2890733490L, 3939801672L, 2757811886L),
    ),
    "BPGS0" to FlashFns(
        134670088L, 2080, 2054, 135044480L, 50351988L, 33796292L, listOf(135044552L), 33796265L, 33779196L,
        listOf(129940538L, 3574765654L, 2372134972L),
    ),
    "AXPS1" to FlashFns(
        134649728L, 2056, 2088, 135319724L, 50350188L, 50355444L, listOf(135319796L), 50355440L, 33744936L,
        listOf(2890733490L, 4009816523L, 2757811886L),
    ),
    "AXPS0" to FlashFns(
        134649728L, 2056, 2088, 135319724L, 50350188L, 50355444L, listOf(135319796L), 50355440L, 33744936L,
        listOf(2890733490L, 4009816523L, 2757811886L),
    ),
    "BPRD0" to FlashFns(
        134669876L, 2080, 2054, 135044324L, 50351988L, 33796292L, listOf(135044396L), 33796265L, 33779196L,
        listOf(129940538L, 3880303940L, 4113488658L),
    ),
    "AXVD1" to FlashFns(
        134649472L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 3783019854L, 2757811886L),
    ),
    "AXVD0" to FlashFns(
        134649472L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 3783019854L, 2757811886L),
    ),
    "AXPD1" to FlashFns(
        134649476L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 3836225229L, 2757811886L),
    ),
    "AXPD0" to FlashFns(
        134649476L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 3836225229L, 2757811886L),
    ),
    "BPED0" to FlashFns(
        134862764L, 2152, 2184, 135490848L, 50355632L, 33804012L, listOf(135490972L, 135762960L), 33803985L,
        33780504L, listOf(3170466803L, 387654471L, 2394702286L, 3466932872L),
    ),
    "BPEF0" to FlashFns(
        134862752L, 2152, 2184, 135490880L, 50355632L, 33804012L, listOf(135491004L, 135763248L), 33803985L,
        33780504L, listOf(3170466803L, 759718932L, 844260032L, 3236298259L),
    ),
    "BPRF0" to FlashFns(
        134670068L, 2080, 2054, 135044516L, 50351988L, 33796292L, listOf(135044588L), 33796265L, 33779196L,
        listOf(129940538L, 3880303940L, 4113488658L),
    ),
    "AXVF1" to FlashFns(
        134649708L, 2056, 2088, 135319728L, 50350188L, 50355444L, listOf(135319800L), 50355440L, 33744936L,
        listOf(2890733490L, 2538455781L, 2757811886L),
    ),
    "AXVF0" to FlashFns(
        134649708L, 2056, 2088, 135319728L, 50350188L, 50355444L, listOf(135319800L), 50355440L, 33744936L,
        listOf(2890733490L, 2538455781L, 2757811886L),
    ),
    "AXPF1" to FlashFns(
        134649712L, 2056, 2088, 135319728L, 50350188L, 50355444L, listOf(135319800L), 50355440L, 33744936L,
        listOf(2890733490L, 2388709484L, 2757811886L),
    ),
    "AXPF0" to FlashFns(
        134649712L, 2056, 2088, 135319728L, 50350188L, 50355444L, listOf(135319800L), 50355440L, 33744936L,
        listOf(2890733490L, 2388709484L, 2757811886L),
    ),
    "BPGF0" to FlashFns(
        134670068L, 2080, 2054, 135044472L, 50351988L, 33796292L, listOf(135044544L), 33796265L, 33779196L,
        listOf(129940538L, 3348585945L, 4216481687L),
    ),
    "BPRI0" to FlashFns(
        134669856L, 2080, 2054, 135044292L, 50351988L, 33796292L, listOf(135044364L), 33796265L, 33779196L,
        listOf(129940538L, 3912499649L, 2293728191L),
    ),
    "AXVI1" to FlashFns(
        134649492L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 4093216961L, 2757811886L),
    ),
    "AXVI0" to FlashFns(
        134649492L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 4093216961L, 2757811886L),
    ),
    "BPEI0" to FlashFns(
        134862756L, 2152, 2184, 135490828L, 50355632L, 33804012L, listOf(135490952L, 135762944L), 33803985L,
        33780504L, listOf(3170466803L, 299574962L, 2621015105L, 3254355115L),
    ),
    "BPGI0" to FlashFns(
        134669856L, 2080, 2054, 135044248L, 50351988L, 33796292L, listOf(135044320L), 33796265L, 33779196L,
        listOf(129940538L, 3574765654L, 2372134972L),
    ),
    "AXPI1" to FlashFns(
        134649496L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 3296183888L, 2757811886L),
    ),
    "AXPI0" to FlashFns(
        134649496L, 2056, 2088, 135319464L, 50350188L, 50355444L, listOf(135319536L), 50355440L, 33744936L,
        listOf(2890733490L, 3296183888L, 2757811886L),
    ),
)

/**
 * This map has eighteen rows, one per BP key including BPRE0, and none for AX keys. Each row has
 * five scalars and a four-element list that starts with 2842752567. The fourth scalar equals the
 * tenth TM_PORTS scalar for the same key, and the fifth equals fly slot 6. The list's third
 * element equals the TM list's fifth element, and its last element equals the fly list's fifth.
 * BPRE0's third element, 3096624055, has no TM row to compare with.
 */
val TRADE_EVO_PORTS: Map<String, TradeEvoFns> = mapOf(
    "BPEJ0" to TradeEvoFns(
        134663004L, 135519044L, 50356008L, 134765104L, 134842332L,
        listOf(2842752567L, 2620941395L, 1664787666L, 3120268711L),
    ),
    "BPRJ1" to TradeEvoFns(
        134489376L, 135065412L, 50352940L, 134570104L, 134648232L,
        listOf(2842752567L, 2471780441L, 3645712746L, 17934446L),
    ),
    "BPRJ0" to TradeEvoFns(
        134489524L, 135065344L, 50353100L, 134570140L, 134648320L,
        listOf(2842752567L, 1819486209L, 3973682677L, 17934446L),
    ),
    "BPGJ1" to TradeEvoFns(
        134489376L, 135065368L, 50352940L, 134570104L, 134648232L,
        listOf(2842752567L, 823738788L, 3645712746L, 17934446L),
    ),
    "BPGJ0" to TradeEvoFns(
        134489524L, 135065300L, 50353100L, 134570140L, 134648320L,
        listOf(2842752567L, 1372933191L, 3973682677L, 17934446L),
    ),
    "BPGD0" to TradeEvoFns(
        134491588L, 135061276L, 50352844L, 134572028L, 134650160L,
        listOf(2842752567L, 1759384004L, 2274458035L, 17934446L),
    ),
    "BPES0" to TradeEvoFns(
        134664344L, 135517812L, 50356712L, 134766812L, 134844008L,
        listOf(2842752567L, 4292728363L, 49190267L, 3120268711L),
    ),
    "BPRS0" to TradeEvoFns(
        134491568L, 135061520L, 50352844L, 134572240L, 134650372L,
        listOf(2842752567L, 1822692969L, 3760712293L, 17934446L),
    ),
    "BPGS0" to TradeEvoFns(
        134491568L, 135061476L, 50352844L, 134572240L, 134650372L,
        listOf(2842752567L, 1389654196L, 3760712293L, 17934446L),
    ),
    "BPRD0" to TradeEvoFns(
        134491588L, 135061320L, 50352844L, 134572028L, 134650160L,
        listOf(2842752567L, 3471390612L, 2274458035L, 17934446L),
    ),
    "BPRE0" to TradeEvoFns(
        134491844L, 135060904L, 50353020L, 134571996L, 134650176L,
        listOf(2842752567L, 3119364633L, 3096624055L, 17934446L),
    ),
    "BPED0" to TradeEvoFns(
        134664348L, 135517820L, 50356712L, 134766820L, 134844016L,
        listOf(2842752567L, 4292728363L, 335771507L, 3120268711L),
    ),
    "BPEF0" to TradeEvoFns(
        134664344L, 135517852L, 50356712L, 134766808L, 134844004L,
        listOf(2842752567L, 2345211083L, 261362305L, 3120268711L),
    ),
    "BPRF0" to TradeEvoFns(
        134491548L, 135061512L, 50352844L, 134572220L, 134650352L,
        listOf(2842752567L, 3471390612L, 4019829139L, 17934446L),
    ),
    "BPGF0" to TradeEvoFns(
        134491548L, 135061468L, 50352844L, 134572220L, 134650352L,
        listOf(2842752567L, 1759384004L, 4019829139L, 17934446L),
    ),
    "BPRI0" to TradeEvoFns(
        134491568L, 135061288L, 50352844L, 134572008L, 134650140L,
        listOf(2842752567L, 1822692969L, 2992113335L, 17934446L),
    ),
    "BPEI0" to TradeEvoFns(
        134664348L, 135517804L, 50356712L, 134766812L, 134844008L,
        listOf(2842752567L, 1682740285L, 49190267L, 3120268711L),
    ),
    "BPGI0" to TradeEvoFns(
        134491568L, 135061244L, 50352844L, 134572008L, 134650140L,
        listOf(2842752567L, 1389654196L, 2992113335L, 17934446L),
    ),
)
