/*
 * Holds fixed lookup data and no logic: Int and Long constants, a catalog of 200 story events, and
 * a table giving, per trainer id, the flag ids tied to that trainer's defeat. Each value is built
 * once at initialization and only read afterwards. Event entries carry ids 1 to 200 in order, a
 * StoryKind, four Ints, a Long, a label string and a list of trainer ids. Every FRAME entry holds
 * -1 in its last two Int slots, while OBJECT and COORD entries hold non-negative values there. The
 * trainer-id lists link the two tables: event 6 lists 266, and the win entry for 266 yields 0x4F1
 * and 0x868, but many listed ids, such as 30, 601 or 656, have no win entry, so a lookup must
 * handle a miss.
 */
package com.garromex.app.companion.data.coop

/**
 * Every trainer id in both tables falls between 30 and 769, all below this count of 855. This
 * constant and the others here are internal, so only this module can refer to them, while the two
 * lists below are public.
 */
internal const val COOP_TRAINERS_COUNT = 855
/**
 * A run of COOP_TRAINERS_COUNT flags starting here covers 0x500 through 0x856 (1280 + 855 - 1 =
 * 2134, which is 0x856). None of the flag ids in COOP_TRAINER_WINS falls in that run: 0x4F0 to
 * 0x4FE sit just below it and 0x867 to 0x86E just above it. The low ids 0x7D, 0x7E, 0x82, 0x8B and
 * 0xD3 are far below it, so the win flags and this run never overlap.
 */
internal const val COOP_TRAINER_FLAGS_START = 0x500
/**
 * Typed Long. Adding an Int offset such as COOP_SB1_FLAGS_OFF to it promotes the sum to Long under
 * Kotlin's arithmetic rules, so the combined value keeps the Long type.
 */
internal const val COOP_SAVEBLOCK1_PTR = 0x3005D8CL
/**
 * An Int, unlike the Long constants around it, so any status value compared with it has to be read
 * as an Int.
 */
internal const val COOP_SAVE_STATUS_OK = 1
/**
 * A Long, like COOP_SAVEBLOCK1_PTR and COOP_PLAYER_PARTY_COUNT. The table data below does not use
 * it, so nothing in the catalogs depends on its value.
 */
internal const val COOP_TRY_SAVING_DATA = 0x8153338L
/**
 * An Int offset kept apart from the Long pointer constant, so the base and the offset are combined
 * only where they are used. In decimal, 0x1270 is 4720.
 */
internal const val COOP_SB1_FLAGS_OFF = 0x1270                 // SaveBlock1.flags
/**
 * Declared Long like the pointer-style constants, not Int like the COOP_SB1_FLAGS_OFF offset, so
 * it is not meant to be added to the value of COOP_SAVEBLOCK1_PTR.
 */
internal const val COOP_PLAYER_PARTY_COUNT = 0x20244E9L       // gPlayerPartyCount
/** Story event catalog. */
val COOP_STORY_EVENTS: List<StoryEvent> = listOf(
    StoryEvent(1, StoryKind.OBJECT, 24, 24, 16, 9, 0x82339EBL, "AquaHideout_B1F_EventScript_Electrode1", listOf()),
    StoryEvent(2, StoryKind.OBJECT, 24, 24, 16, 10, 0x8233A38L, "AquaHideout_B1F_EventScript_Electrode2", listOf()),
    StoryEvent(3, StoryKind.OBJECT, 24, 25, 23, 19, 0x8233E09L, "AquaHideout_B2F_EventScript_Matt", listOf(30)),
    StoryEvent(4, StoryKind.FRAME, 26, 50, -1, -1, 0x82661F3L, "BattleFrontier_ReceptionGate_EventScript_FirstTimeEntering", listOf()),
    StoryEvent(5, StoryKind.FRAME, 25, 28, -1, -1, 0x823B829L, "ContestHall_EventScript_Contest", listOf()),
    StoryEvent(6, StoryKind.OBJECT, 3, 3, 4, 3, 0x81FC7C2L, "DewfordTown_Gym_EventScript_Brawly", listOf(266)),
    StoryEvent(7, StoryKind.FRAME, 16, 4, -1, -1, 0x8228A1EL, "EverGrandeCity_ChampionsRoom_EventScript_EnterRoom", listOf(335)),
    StoryEvent(8, StoryKind.OBJECT, 16, 3, 6, 5, 0x82286F3L, "EverGrandeCity_DrakesRoom_EventScript_Drake", listOf(264)),
    StoryEvent(9, StoryKind.FRAME, 16, 3, -1, -1, 0x82286C5L, "EverGrandeCity_DrakesRoom_EventScript_WalkInCloseDoor", listOf()),
    StoryEvent(10, StoryKind.OBJECT, 16, 2, 6, 5, 0x8228469L, "EverGrandeCity_GlaciasRoom_EventScript_Glacia", listOf(263)),
    StoryEvent(11, StoryKind.FRAME, 16, 2, -1, -1, 0x822843BL, "EverGrandeCity_GlaciasRoom_EventScript_WalkInCloseDoor", listOf()),
    StoryEvent(12, StoryKind.OBJECT, 16, 1, 6, 5, 0x82281CBL, "EverGrandeCity_PhoebesRoom_EventScript_Phoebe", listOf(262)),
    StoryEvent(13, StoryKind.FRAME, 16, 1, -1, -1, 0x822819DL, "EverGrandeCity_PhoebesRoom_EventScript_WalkInCloseDoor", listOf()),
    StoryEvent(14, StoryKind.OBJECT, 16, 0, 6, 5, 0x8227F64L, "EverGrandeCity_SidneysRoom_EventScript_Sidney", listOf(261)),
    StoryEvent(15, StoryKind.FRAME, 16, 0, -1, -1, 0x8227F57L, "EverGrandeCity_SidneysRoom_EventScript_WalkInCloseDoor", listOf()),
    StoryEvent(16, StoryKind.COORD, 26, 56, 9, 18, 0x8267C98L, "FarawayIsland_Entrance_EventScript_SetCloudsWeather", listOf()),
    StoryEvent(17, StoryKind.COORD, 26, 56, 10, 20, 0x8267C9DL, "FarawayIsland_Entrance_EventScript_ClearWeather", listOf()),
    StoryEvent(18, StoryKind.OBJECT, 12, 1, 15, 2, 0x82165C8L, "FortreeCity_Gym_EventScript_Winona", listOf(270)),
    StoryEvent(19, StoryKind.COORD, 25, 40, 3, 1, 0x823BF04L, "InsideOfTruck_EventScript_SetIntroFlags", listOf()),
    StoryEvent(20, StoryKind.COORD, 24, 13, 13, 15, 0x82306BBL, "JaggedPass_EventScript_OpenMagmaHideout", listOf()),
    StoryEvent(21, StoryKind.COORD, 0, 12, 6, 3, 0x81EA6FAL, "LavaridgeTown_EventScript_HotSpringsTrigger", listOf()),
    StoryEvent(22, StoryKind.FRAME, 0, 12, -1, -1, 0x81EA551L, "LavaridgeTown_EventScript_RivalGiveGoGoggles", listOf()),
    StoryEvent(23, StoryKind.OBJECT, 4, 1, 13, 9, 0x81FE78CL, "LavaridgeTown_Gym_1F_EventScript_Flannery", listOf(268)),
    StoryEvent(24, StoryKind.OBJECT, 0, 5, 27, 7, 0x81E2DDEL, "LilycoveCity_EventScript_Rival", listOf(665, 666, 664, 662, 663, 661)),
    StoryEvent(25, StoryKind.FRAME, 13, 4, -1, -1, 0x821A255L, "LilycoveCity_ContestLobby_EventScript_TryDoContestArtist", listOf()),
    StoryEvent(26, StoryKind.FRAME, 13, 4, -1, -1, 0x821A427L, "LilycoveCity_ContestLobby_EventScript_TryDoLinkContestArtist", listOf()),
    StoryEvent(27, StoryKind.FRAME, 13, 3, -1, -1, 0x8219808L, "LilycoveCity_LilycoveMuseum_2F_EventScript_ShowExhibitHall", listOf()),
    StoryEvent(28, StoryKind.FRAME, 13, 9, -1, -1, 0x821C79AL, "LilycoveCity_PokemonTrainerFanClub_EventScript_MeetFirstFans", listOf()),
    StoryEvent(29, StoryKind.COORD, 0, 9, 8, 9, 0x81E81F9L, "LittlerootTown_EventScript_GiveRunningShoesTrigger4", listOf()),
    StoryEvent(30, StoryKind.COORD, 0, 9, 9, 9, 0x81E8205L, "LittlerootTown_EventScript_GiveRunningShoesTrigger5", listOf()),
    StoryEvent(31, StoryKind.COORD, 0, 9, 10, 1, 0x81E8091L, "LittlerootTown_EventScript_NeedPokemonTriggerLeft", listOf()),
    StoryEvent(32, StoryKind.COORD, 0, 9, 10, 2, 0x81E81BBL, "LittlerootTown_EventScript_GiveRunningShoesTrigger0", listOf()),
    StoryEvent(33, StoryKind.COORD, 0, 9, 10, 9, 0x81E81E1L, "LittlerootTown_EventScript_GiveRunningShoesTrigger2", listOf()),
    StoryEvent(34, StoryKind.COORD, 0, 9, 11, 1, 0x81E811FL, "LittlerootTown_EventScript_GoSaveBirchTrigger", listOf()),
    StoryEvent(35, StoryKind.COORD, 0, 9, 11, 1, 0x81E80EFL, "LittlerootTown_EventScript_NeedPokemonTriggerRight", listOf()),
    StoryEvent(36, StoryKind.COORD, 0, 9, 11, 2, 0x81E81CEL, "LittlerootTown_EventScript_GiveRunningShoesTrigger1", listOf()),
    StoryEvent(37, StoryKind.COORD, 0, 9, 11, 9, 0x81E81EDL, "LittlerootTown_EventScript_GiveRunningShoesTrigger3", listOf()),
    StoryEvent(38, StoryKind.FRAME, 0, 9, -1, -1, 0x81E7FB1L, "LittlerootTown_EventScript_BeginDexUpgradeScene", listOf()),
    StoryEvent(39, StoryKind.FRAME, 0, 9, -1, -1, 0x81E7EF9L, "LittlerootTown_EventScript_StepOffTruckFemale", listOf()),
    StoryEvent(40, StoryKind.FRAME, 0, 9, -1, -1, 0x81E7EDBL, "LittlerootTown_EventScript_StepOffTruckMale", listOf()),
    StoryEvent(41, StoryKind.COORD, 1, 0, 7, 3, 0x81F78BEL, "LittlerootTown_BrendansHouse_1F_EventScript_MeetRival0", listOf()),
    StoryEvent(42, StoryKind.COORD, 1, 0, 8, 4, 0x81F78CAL, "LittlerootTown_BrendansHouse_1F_EventScript_MeetRival1", listOf()),
    StoryEvent(43, StoryKind.COORD, 1, 0, 8, 8, 0x81F78A3L, "LittlerootTown_BrendansHouse_1F_EventScript_GoSeeRoom", listOf()),
    StoryEvent(44, StoryKind.COORD, 1, 0, 9, 3, 0x81F78D6L, "LittlerootTown_BrendansHouse_1F_EventScript_MeetRival2", listOf()),
    StoryEvent(45, StoryKind.FRAME, 1, 0, -1, -1, 0x81F783CL, "LittlerootTown_BrendansHouse_1F_EventScript_EnterHouseMovingIn", listOf()),
    StoryEvent(46, StoryKind.FRAME, 1, 0, -1, -1, 0x81F7814L, "LittlerootTown_BrendansHouse_1F_EventScript_GoUpstairsToSetClock", listOf()),
    StoryEvent(47, StoryKind.FRAME, 1, 0, -1, -1, 0x81F784DL, "LittlerootTown_BrendansHouse_1F_EventScript_PetalburgGymReport", listOf()),
    StoryEvent(48, StoryKind.FRAME, 1, 0, -1, -1, 0x81F785EL, "LittlerootTown_BrendansHouse_1F_EventScript_YoureNewNeighbor", listOf()),
    StoryEvent(49, StoryKind.FRAME, 1, 0, -1, -1, 0x8292AF2L, "PlayersHouse_1F_EventScript_GetSSTicketAndSeeLatiTV", listOf()),
    StoryEvent(50, StoryKind.COORD, 1, 2, 1, 3, 0x81F8A67L, "LittlerootTown_MaysHouse_1F_EventScript_MeetRival0", listOf()),
    StoryEvent(51, StoryKind.COORD, 1, 2, 2, 4, 0x81F8A73L, "LittlerootTown_MaysHouse_1F_EventScript_MeetRival1", listOf()),
    StoryEvent(52, StoryKind.COORD, 1, 2, 2, 8, 0x81F8A4CL, "LittlerootTown_MaysHouse_1F_EventScript_GoSeeRoom", listOf()),
    StoryEvent(53, StoryKind.COORD, 1, 2, 3, 3, 0x81F8A7FL, "LittlerootTown_MaysHouse_1F_EventScript_MeetRival2", listOf()),
    StoryEvent(54, StoryKind.FRAME, 1, 2, -1, -1, 0x81F898CL, "LittlerootTown_MaysHouse_1F_EventScript_EnterHouseMovingIn", listOf()),
    StoryEvent(55, StoryKind.FRAME, 1, 2, -1, -1, 0x81F8964L, "LittlerootTown_MaysHouse_1F_EventScript_GoUpstairsToSetClock", listOf()),
    StoryEvent(56, StoryKind.FRAME, 1, 2, -1, -1, 0x81F899DL, "LittlerootTown_MaysHouse_1F_EventScript_PetalburgGymReport", listOf()),
    StoryEvent(57, StoryKind.FRAME, 1, 2, -1, -1, 0x81F89AEL, "LittlerootTown_MaysHouse_1F_EventScript_YoureNewNeighbor", listOf()),
    StoryEvent(58, StoryKind.FRAME, 1, 4, -1, -1, 0x81F9F62L, "LittlerootTown_ProfessorBirchsLab_EventScript_ChooseJohtoStarter", listOf()),
    StoryEvent(59, StoryKind.FRAME, 1, 4, -1, -1, 0x81F9E67L, "LittlerootTown_ProfessorBirchsLab_EventScript_GivePokedexEvent", listOf()),
    StoryEvent(60, StoryKind.FRAME, 1, 4, -1, -1, 0x81F9DDBL, "LittlerootTown_ProfessorBirchsLab_EventScript_GiveStarterEvent", listOf()),
    StoryEvent(61, StoryKind.FRAME, 1, 4, -1, -1, 0x81F9E80L, "LittlerootTown_ProfessorBirchsLab_EventScript_UpgradeToNationalDex", listOf()),
    StoryEvent(62, StoryKind.OBJECT, 24, 91, 16, 21, 0x823A560L, "MagmaHideout_4F_EventScript_Maxie", listOf(601)),
    StoryEvent(63, StoryKind.OBJECT, 0, 2, 8, 6, 0x81DF452L, "MauvilleCity_EventScript_Wally", listOf(656)),
    StoryEvent(64, StoryKind.OBJECT, 10, 0, 5, 2, 0x820DEEBL, "MauvilleCity_Gym_EventScript_Wattson", listOf(267)),
    StoryEvent(65, StoryKind.COORD, 24, 0, 14, 18, 0x822BD5FL, "MeteorFalls_1F_1R_EventScript_MagmaStealsMeteoriteScene", listOf()),
    StoryEvent(66, StoryKind.COORD, 0, 6, 40, 25, 0x81E4B41L, "MossdeepCity_EventScript_TeamMagmaEnterSpaceCenter", listOf()),
    StoryEvent(67, StoryKind.FRAME, 14, 11, -1, -1, 0x8276C9DL, "CableClub_EventScript_ExitMinigameRoom", listOf()),
    StoryEvent(68, StoryKind.OBJECT, 14, 0, 23, 7, 0x8220898L, "MossdeepCity_Gym_EventScript_TateAndLiza", listOf(271)),
    StoryEvent(69, StoryKind.FRAME, 14, 10, -1, -1, 0x8223DBFL, "MossdeepCity_SpaceCenter_2F_EventScript_ThreeMagmaGrunts", listOf()),
    StoryEvent(70, StoryKind.FRAME, 14, 7, -1, -1, 0x82227CAL, "MossdeepCity_StevensHouse_EventScript_StevenGivesDive", listOf()),
    StoryEvent(71, StoryKind.OBJECT, 24, 12, 13, 6, 0x822EE0BL, "MtChimney_EventScript_Maxie", listOf(602)),
    StoryEvent(72, StoryKind.FRAME, 19, 1, -1, -1, 0x822AC27L, "MtChimney_CableCarStation_EventScript_ExitCableCar", listOf()),
    StoryEvent(73, StoryKind.COORD, 24, 21, 22, 27, 0x8231FF2L, "MtPyre_Exterior_EventScript_SunTrigger", listOf()),
    StoryEvent(74, StoryKind.COORD, 24, 21, 24, 21, 0x8231FEDL, "MtPyre_Exterior_EventScript_FogTrigger", listOf()),
    StoryEvent(75, StoryKind.COORD, 24, 22, 22, 7, 0x8232018L, "MtPyre_Summit_EventScript_TeamAquaTrigger0", listOf()),
    StoryEvent(76, StoryKind.COORD, 24, 22, 22, 9, 0x82321ECL, "MtPyre_Summit_EventScript_ArchieMaxieTrigger0", listOf()),
    StoryEvent(77, StoryKind.COORD, 24, 22, 23, 7, 0x8232024L, "MtPyre_Summit_EventScript_TeamAquaTrigger1", listOf()),
    StoryEvent(78, StoryKind.COORD, 24, 22, 23, 9, 0x82321F8L, "MtPyre_Summit_EventScript_ArchieMaxieTrigger1", listOf()),
    StoryEvent(79, StoryKind.COORD, 24, 22, 24, 7, 0x8232030L, "MtPyre_Summit_EventScript_TeamAquaTrigger2", listOf()),
    StoryEvent(80, StoryKind.COORD, 24, 22, 24, 9, 0x8232204L, "MtPyre_Summit_EventScript_ArchieMaxieTrigger2", listOf()),
    StoryEvent(81, StoryKind.COORD, 24, 52, 4, 2, 0x82372FFL, "NewMauville_Entrance_EventScript_Door", listOf()),
    StoryEvent(82, StoryKind.COORD, 24, 53, 33, 6, 0x8237725L, "NewMauville_Inside_EventScript_RedButton", listOf()),
    StoryEvent(83, StoryKind.OBJECT, 24, 53, 6, 11, 0x82377FCL, "NewMauville_Inside_EventScript_Voltorb2", listOf()),
    StoryEvent(84, StoryKind.OBJECT, 24, 53, 13, 10, 0x8237849L, "NewMauville_Inside_EventScript_Voltorb3", listOf()),
    StoryEvent(85, StoryKind.OBJECT, 24, 53, 25, 18, 0x82377AFL, "NewMauville_Inside_EventScript_Voltorb1", listOf()),
    StoryEvent(86, StoryKind.COORD, 0, 10, 0, 10, 0x81E903FL, "OldaleTown_EventScript_BlockedPath", listOf()),
    StoryEvent(87, StoryKind.COORD, 0, 10, 8, 19, 0x81E9086L, "OldaleTown_EventScript_RivalTrigger1", listOf()),
    StoryEvent(88, StoryKind.COORD, 0, 10, 9, 19, 0x81E90A6L, "OldaleTown_EventScript_RivalTrigger2", listOf()),
    StoryEvent(89, StoryKind.COORD, 0, 10, 10, 19, 0x81E90C6L, "OldaleTown_EventScript_RivalTrigger3", listOf()),
    StoryEvent(90, StoryKind.COORD, 0, 0, 4, 10, 0x81DC691L, "PetalburgCity_EventScript_Scott0", listOf()),
    StoryEvent(91, StoryKind.COORD, 0, 0, 4, 11, 0x81DC6A7L, "PetalburgCity_EventScript_Scott1", listOf()),
    StoryEvent(92, StoryKind.COORD, 0, 0, 4, 12, 0x81DC6BDL, "PetalburgCity_EventScript_Scott2", listOf()),
    StoryEvent(93, StoryKind.COORD, 0, 0, 4, 13, 0x81DC6D3L, "PetalburgCity_EventScript_Scott3", listOf()),
    StoryEvent(94, StoryKind.COORD, 0, 0, 8, 10, 0x81DC49AL, "PetalburgCity_EventScript_ShowGymToPlayer0", listOf()),
    StoryEvent(95, StoryKind.COORD, 0, 0, 8, 11, 0x81DC4A6L, "PetalburgCity_EventScript_ShowGymToPlayer1", listOf()),
    StoryEvent(96, StoryKind.COORD, 0, 0, 8, 12, 0x81DC4B2L, "PetalburgCity_EventScript_ShowGymToPlayer2", listOf()),
    StoryEvent(97, StoryKind.COORD, 0, 0, 8, 13, 0x81DC4BEL, "PetalburgCity_EventScript_ShowGymToPlayer3", listOf()),
    StoryEvent(98, StoryKind.FRAME, 0, 0, -1, -1, 0x81DC390L, "PetalburgCity_EventScript_WalkToWallyHouse", listOf()),
    StoryEvent(99, StoryKind.FRAME, 0, 0, -1, -1, 0x81DC32EL, "PetalburgCity_EventScript_WallyTutorial", listOf()),
    StoryEvent(100, StoryKind.OBJECT, 8, 1, 4, 2, 0x82049F1L, "PetalburgCity_Gym_EventScript_Norman", listOf(269)),
    StoryEvent(101, StoryKind.FRAME, 8, 1, -1, -1, 0x82049A4L, "PetalburgCity_Gym_EventScript_ReturnFromWallyTutorial", listOf()),
    StoryEvent(102, StoryKind.FRAME, 8, 0, -1, -1, 0x8204251L, "PetalburgCity_WallysHouse_EventScript_GiveHMSurf", listOf()),
    StoryEvent(103, StoryKind.COORD, 24, 11, 26, 23, 0x822DFD7L, "PetalburgWoods_EventScript_DevonResearcherLeft", listOf()),
    StoryEvent(104, StoryKind.COORD, 24, 11, 27, 23, 0x822E079L, "PetalburgWoods_EventScript_DevonResearcherRight", listOf()),
    StoryEvent(105, StoryKind.COORD, 0, 16, 6, 15, 0x81EBD64L, "Route101_EventScript_PreventExitWest", listOf()),
    StoryEvent(106, StoryKind.COORD, 0, 16, 7, 13, 0x81EBD7AL, "Route101_EventScript_PreventExitNorth", listOf()),
    StoryEvent(107, StoryKind.COORD, 0, 16, 10, 18, 0x81EBD4EL, "Route101_EventScript_PreventExitSouth", listOf()),
    StoryEvent(108, StoryKind.COORD, 0, 16, 10, 19, 0x81EBCDEL, "Route101_EventScript_StartBirchRescue", listOf()),
    StoryEvent(109, StoryKind.FRAME, 0, 16, -1, -1, 0x81EBCD5L, "Route101_EventScript_HideMapNamePopup", listOf()),
    StoryEvent(110, StoryKind.OBJECT, 0, 18, 10, 3, 0x81EC3C1L, "Route103_EventScript_Rival", listOf(532, 535, 529, 523, 526, 520)),
    StoryEvent(111, StoryKind.COORD, 0, 19, 17, 51, 0x81ECCB3L, "Route104_EventScript_RivalTrigger", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(112, StoryKind.OBJECT, 0, 19, 17, 50, 0x81ECC9EL, "Route104_EventScript_Rival", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(113, StoryKind.FRAME, 0, 19, -1, -1, 0x81ECC47L, "Route104_EventScript_StartSailToDewford", listOf()),
    StoryEvent(114, StoryKind.FRAME, 0, 20, -1, -1, 0x8273D1FL, "AbnormalWeather_EventScript_EndEventAndCleanup_1", listOf()),
    StoryEvent(115, StoryKind.COORD, 0, 25, 7, 85, 0x81EF9CBL, "Route110_EventScript_BirchScene1", listOf()),
    StoryEvent(116, StoryKind.COORD, 0, 25, 8, 85, 0x81EF9D6L, "Route110_EventScript_BirchScene2", listOf()),
    StoryEvent(117, StoryKind.COORD, 0, 25, 9, 85, 0x81EF9E1L, "Route110_EventScript_BirchScene3", listOf()),
    StoryEvent(118, StoryKind.COORD, 0, 25, 10, 85, 0x81EF9ECL, "Route110_EventScript_BirchScene4", listOf()),
    StoryEvent(119, StoryKind.COORD, 0, 25, 28, 92, 0x81EF661L, "Route110_EventScript_CyclingChallengeEnd", listOf()),
    StoryEvent(120, StoryKind.COORD, 0, 25, 33, 56, 0x81EF74DL, "Route110_EventScript_RivalTrigger1", listOf(533, 536, 530, 524, 527, 521)),
    StoryEvent(121, StoryKind.COORD, 0, 25, 34, 56, 0x81EF758L, "Route110_EventScript_RivalTrigger2", listOf(533, 536, 530, 524, 527, 521)),
    StoryEvent(122, StoryKind.COORD, 0, 25, 35, 56, 0x81EF763L, "Route110_EventScript_RivalTrigger3", listOf(533, 536, 530, 524, 527, 521)),
    StoryEvent(123, StoryKind.FRAME, 0, 25, -1, -1, 0x81EF2A1L, "Route110_EventScript_BeginCylcingRoadChallenge", listOf()),
    StoryEvent(124, StoryKind.COORD, 29, 0, 4, 7, 0x826A3F8L, "Route110_TrickHouseEntrance_EventScript_TrickMasterHiding", listOf()),
    StoryEvent(125, StoryKind.FRAME, 29, 0, -1, -1, 0x8269CF8L, "Route110_TrickHouseEntrance_EventScript_BeginChallenge", listOf()),
    StoryEvent(126, StoryKind.FRAME, 29, 9, -1, -1, 0x826E1CAL, "Route110_TrickHousePuzzle7_EventScript_ClearState2", listOf()),
    StoryEvent(127, StoryKind.COORD, 0, 26, 7, 63, 0x81F0FB0L, "Route111_EventScript_SunTrigger", listOf()),
    StoryEvent(128, StoryKind.COORD, 0, 26, 10, 61, 0x81F0FBDL, "Route111_EventScript_SandstormTrigger", listOf()),
    StoryEvent(129, StoryKind.FRAME, 0, 26, -1, -1, 0x81F0E60L, "Route111_EventScript_MirageTowerDisappear", listOf()),
    StoryEvent(130, StoryKind.FRAME, 19, 0, -1, -1, 0x822AAF3L, "Route112_CableCarStation_EventScript_ExitCableCar", listOf()),
    StoryEvent(131, StoryKind.COORD, 20, 1, 5, 4, 0x822AF66L, "Route114_FossilManiacsTunnel_EventScript_ManiacMentionCaveIn", listOf()),
    StoryEvent(132, StoryKind.COORD, 0, 31, 47, 9, 0x81F2D95L, "Route116_EventScript_BrineyTrigger", listOf()),
    StoryEvent(133, StoryKind.COORD, 0, 33, 43, 11, 0x81F3E8EL, "Route118_EventScript_StevenTrigger0", listOf()),
    StoryEvent(134, StoryKind.COORD, 0, 33, 44, 11, 0x81F3EAEL, "Route118_EventScript_StevenTrigger1", listOf()),
    StoryEvent(135, StoryKind.COORD, 0, 33, 45, 11, 0x81F3EC4L, "Route118_EventScript_StevenTrigger2", listOf()),
    StoryEvent(136, StoryKind.COORD, 0, 34, 25, 31, 0x81F4472L, "Route119_EventScript_RivalTrigger1", listOf(534, 537, 531, 525, 528, 522)),
    StoryEvent(137, StoryKind.COORD, 0, 34, 26, 31, 0x81F447DL, "Route119_EventScript_RivalTrigger2", listOf(534, 537, 531, 525, 528, 522)),
    StoryEvent(138, StoryKind.OBJECT, 0, 35, 13, 15, 0x81F5641L, "Route120_EventScript_Steven", listOf()),
    StoryEvent(139, StoryKind.COORD, 0, 36, 25, 5, 0x81F5E18L, "Route121_EventScript_AquaGruntsMoveOut", listOf()),
    StoryEvent(140, StoryKind.FRAME, 23, 0, -1, -1, 0x822BBCBL, "Route121_SafariZoneEntrance_EventScript_ExitSafariZone", listOf()),
    StoryEvent(141, StoryKind.FRAME, 0, 43, -1, -1, 0x81F6B57L, "Route128_EventScript_KyogreAwakenedScene", listOf()),
    StoryEvent(142, StoryKind.COORD, 0, 3, 12, 53, 0x81E0DF3L, "RustboroCity_EventScript_RivalTrigger0", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(143, StoryKind.COORD, 0, 3, 13, 53, 0x81E0E33L, "RustboroCity_EventScript_RivalTrigger1", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(144, StoryKind.COORD, 0, 3, 14, 53, 0x81E0E73L, "RustboroCity_EventScript_RivalTrigger2", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(145, StoryKind.COORD, 0, 3, 15, 53, 0x81E0EB3L, "RustboroCity_EventScript_RivalTrigger3", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(146, StoryKind.COORD, 0, 3, 16, 53, 0x81E0EF3L, "RustboroCity_EventScript_RivalTrigger4", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(147, StoryKind.COORD, 0, 3, 17, 53, 0x81E0F33L, "RustboroCity_EventScript_RivalTrigger5", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(148, StoryKind.COORD, 0, 3, 18, 53, 0x81E0F73L, "RustboroCity_EventScript_RivalTrigger6", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(149, StoryKind.COORD, 0, 3, 19, 53, 0x81E0FB3L, "RustboroCity_EventScript_RivalTrigger7", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(150, StoryKind.COORD, 0, 3, 23, 20, 0x81E095AL, "RustboroCity_EventScript_StolenGoodsTrigger0", listOf()),
    StoryEvent(151, StoryKind.COORD, 0, 3, 23, 21, 0x81E0971L, "RustboroCity_EventScript_StolenGoodsTrigger1", listOf()),
    StoryEvent(152, StoryKind.COORD, 0, 3, 23, 22, 0x81E0988L, "RustboroCity_EventScript_StolenGoodsTrigger2", listOf()),
    StoryEvent(153, StoryKind.COORD, 0, 3, 23, 23, 0x81E099FL, "RustboroCity_EventScript_StolenGoodsTrigger3", listOf()),
    StoryEvent(154, StoryKind.COORD, 0, 3, 23, 24, 0x81E09B6L, "RustboroCity_EventScript_StolenGoodsTrigger4", listOf()),
    StoryEvent(155, StoryKind.COORD, 0, 3, 29, 10, 0x81E0B0AL, "RustboroCity_EventScript_HelpGetGoodsTrigger1", listOf()),
    StoryEvent(156, StoryKind.COORD, 0, 3, 30, 9, 0x81E0AFEL, "RustboroCity_EventScript_HelpGetGoodsTrigger0", listOf()),
    StoryEvent(157, StoryKind.COORD, 0, 3, 30, 9, 0x81E0C2BL, "RustboroCity_EventScript_ReturnGoodsTrigger0", listOf()),
    StoryEvent(158, StoryKind.COORD, 0, 3, 30, 11, 0x81E0B16L, "RustboroCity_EventScript_HelpGetGoodsTrigger2", listOf()),
    StoryEvent(159, StoryKind.COORD, 0, 3, 30, 11, 0x81E0C43L, "RustboroCity_EventScript_ReturnGoodsTrigger2", listOf()),
    StoryEvent(160, StoryKind.COORD, 0, 3, 30, 12, 0x81E0B22L, "RustboroCity_EventScript_HelpGetGoodsTrigger3", listOf()),
    StoryEvent(161, StoryKind.COORD, 0, 3, 30, 12, 0x81E0C4FL, "RustboroCity_EventScript_ReturnGoodsTrigger3", listOf()),
    StoryEvent(162, StoryKind.COORD, 0, 3, 31, 10, 0x81E0C37L, "RustboroCity_EventScript_ReturnGoodsTrigger1", listOf()),
    StoryEvent(163, StoryKind.OBJECT, 0, 3, 16, 50, 0x81E0DB8L, "RustboroCity_EventScript_Rival", listOf(768, 769, 600, 592, 599, 593)),
    StoryEvent(164, StoryKind.FRAME, 0, 3, -1, -1, 0x81E0715L, "RustboroCity_EventScript_ScientistAddMatchCall", listOf()),
    StoryEvent(165, StoryKind.FRAME, 11, 2, -1, -1, 0x821246EL, "RustboroCity_DevonCorp_3F_EventScript_MeetPresident", listOf()),
    StoryEvent(166, StoryKind.OBJECT, 11, 3, 5, 2, 0x8212F31L, "RustboroCity_Gym_EventScript_Roxanne", listOf(265)),
    StoryEvent(167, StoryKind.COORD, 24, 4, 9, 4, 0x822D083L, "RusturfTunnel_EventScript_AquaGruntBackUp", listOf()),
    StoryEvent(168, StoryKind.COORD, 24, 4, 23, 4, 0x822D071L, "RusturfTunnel_EventScript_TunnelBlockagePos1", listOf()),
    StoryEvent(169, StoryKind.COORD, 24, 4, 25, 4, 0x822D077L, "RusturfTunnel_EventScript_TunnelBlockagePos2", listOf()),
    StoryEvent(170, StoryKind.COORD, 24, 4, 25, 5, 0x822D07DL, "RusturfTunnel_EventScript_TunnelBlockagePos3", listOf()),
    StoryEvent(171, StoryKind.FRAME, 24, 4, -1, -1, 0x822CEAEL, "RusturfTunnel_EventScript_ClearTunnelScene", listOf()),
    StoryEvent(172, StoryKind.FRAME, 25, 41, -1, -1, 0x823C07DL, "SSTidalCorridor_EventScript_ArrivedInSlateport", listOf()),
    StoryEvent(173, StoryKind.FRAME, 25, 41, -1, -1, 0x823C015L, "SSTidalCorridor_EventScript_DepartLilycoveForSlateport", listOf()),
    StoryEvent(174, StoryKind.FRAME, 25, 41, -1, -1, 0x823BFFFL, "SSTidalCorridor_EventScript_DepartSlateportForLilycove", listOf()),
    StoryEvent(175, StoryKind.FRAME, 25, 41, -1, -1, 0x823C067L, "SSTidalCorridor_EventScript_HalfwayToLilycove", listOf()),
    StoryEvent(176, StoryKind.FRAME, 25, 41, -1, -1, 0x823C219L, "SSTidalCorridor_EventScript_ScottScene", listOf()),
    StoryEvent(177, StoryKind.FRAME, 26, 3, -1, -1, 0x823D28EL, "SafariZone_South_EventScript_EnterSafariZone", listOf()),
    StoryEvent(178, StoryKind.COORD, 24, 36, 17, 42, 0x8234DC9L, "SeafloorCavern_Room9_EventScript_ArchieAwakenKyogre", listOf(34)),
    StoryEvent(179, StoryKind.FRAME, 24, 78, -1, -1, 0x8239304L, "SkyPillar_Outside_EventScript_WallaceScene", listOf()),
    StoryEvent(180, StoryKind.COORD, 24, 85, 14, 9, 0x823979AL, "SkyPillar_Top_EventScript_AwakenRayquaza", listOf()),
    StoryEvent(181, StoryKind.COORD, 0, 1, 10, 13, 0x81DD5DCL, "SlateportCity_EventScript_ScottBattleTentScene", listOf()),
    StoryEvent(182, StoryKind.FRAME, 0, 1, -1, -1, 0x81DCD1CL, "SlateportCity_EventScript_ScottScene", listOf()),
    StoryEvent(183, StoryKind.COORD, 9, 9, 8, 11, 0x820C9BBL, "SlateportCity_Harbor_EventScript_AquaEscapeTrigger0", listOf()),
    StoryEvent(184, StoryKind.COORD, 9, 9, 8, 12, 0x820C9C7L, "SlateportCity_Harbor_EventScript_AquaEscapeTrigger1", listOf()),
    StoryEvent(185, StoryKind.COORD, 9, 9, 8, 13, 0x820C9D3L, "SlateportCity_Harbor_EventScript_AquaEscapeTrigger2", listOf()),
    StoryEvent(186, StoryKind.COORD, 9, 9, 8, 14, 0x820C9DFL, "SlateportCity_Harbor_EventScript_AquaEscapeTrigger3", listOf()),
    StoryEvent(187, StoryKind.COORD, 9, 7, 9, 7, 0x820AD9FL, "SlateportCity_OceanicMuseum_1F_EventScript_PayEntranceFeeLeft", listOf()),
    StoryEvent(188, StoryKind.COORD, 9, 7, 10, 7, 0x820ADB0L, "SlateportCity_OceanicMuseum_1F_EventScript_PayEntranceFeeRight", listOf()),
    StoryEvent(189, StoryKind.FRAME, 0, 7, -1, -1, 0x81E5926L, "SootopolisCity_EventScript_StartLegendariesScene", listOf()),
    StoryEvent(190, StoryKind.FRAME, 0, 7, -1, -1, 0x81E5BFEL, "SootopolisCity_EventScript_StartRayquazaScene", listOf()),
    StoryEvent(191, StoryKind.OBJECT, 15, 0, 8, 2, 0x8224F44L, "SootopolisCity_Gym_1F_EventScript_Juan", listOf(272)),
    StoryEvent(192, StoryKind.FRAME, 15, 0, -1, -1, 0x8224F29L, "SootopolisCity_Gym_1F_EventScript_FallThroughIce", listOf()),
    StoryEvent(193, StoryKind.FRAME, 15, 0, -1, -1, 0x8224EEDL, "SootopolisCity_Gym_1F_EventScript_UnlockFirstStairs", listOf()),
    StoryEvent(194, StoryKind.FRAME, 15, 0, -1, -1, 0x8224F01L, "SootopolisCity_Gym_1F_EventScript_UnlockSecondStairs", listOf()),
    StoryEvent(195, StoryKind.FRAME, 15, 0, -1, -1, 0x8224F15L, "SootopolisCity_Gym_1F_EventScript_UnlockThirdStairs", listOf()),
    StoryEvent(196, StoryKind.FRAME, 15, 13, -1, -1, 0x82279B7L, "SootopolisCity_MysteryEventsHouse_1F_EventScript_OldManCommentOnBattle", listOf()),
    StoryEvent(197, StoryKind.COORD, 26, 60, 9, 6, 0x8268229L, "TrainerHill_Entrance_EventScript_EntryTrigger", listOf()),
    StoryEvent(198, StoryKind.COORD, 24, 43, 2, 23, 0x8235DAFL, "VictoryRoad_1F_EventScript_WallyBattleTrigger1", listOf(519)),
    StoryEvent(199, StoryKind.COORD, 24, 43, 3, 23, 0x8235DC8L, "VictoryRoad_1F_EventScript_WallyBattleTrigger2", listOf(519)),
    StoryEvent(200, StoryKind.OBJECT, 24, 43, 31, 9, 0x8235E35L, "VictoryRoad_1F_EventScript_ExitWally", listOf(657))
)
// trainerId -> flag ids set when that trainer is defeated.
val COOP_TRAINER_WINS: List<TrainerWin> = listOf(
    TrainerWin(261, listOf(0x4FB)),
    TrainerWin(262, listOf(0x4FC)),
    TrainerWin(263, listOf(0x4FD)),
    TrainerWin(264, listOf(0x4FE)),
    TrainerWin(265, listOf(0x4F0, 0x867)),
    TrainerWin(266, listOf(0x4F1, 0x868)),
    TrainerWin(267, listOf(0x4F2, 0x869)),
    TrainerWin(268, listOf(0x4F3, 0x86A)),
    TrainerWin(269, listOf(0x4F4, 0x86B)),
    TrainerWin(270, listOf(0x4F5, 0x86C)),
    TrainerWin(271, listOf(0x4F6, 0x86D)),
    TrainerWin(272, listOf(0x4F7, 0x86E)),
    TrainerWin(519, listOf(0x7E)),
    TrainerWin(520, listOf(0x82)),
    TrainerWin(523, listOf(0x82)),
    TrainerWin(526, listOf(0x82)),
    TrainerWin(529, listOf(0x82)),
    TrainerWin(532, listOf(0x82)),
    TrainerWin(535, listOf(0x82)),
    TrainerWin(592, listOf(0x7D, 0xD3)),
    TrainerWin(593, listOf(0x7D, 0xD3)),
    TrainerWin(599, listOf(0x7D, 0xD3)),
    TrainerWin(600, listOf(0x7D, 0xD3)),
    TrainerWin(602, listOf(0x8B)),
    TrainerWin(768, listOf(0x7D, 0xD3)),
    TrainerWin(769, listOf(0x7D, 0xD3))
)
