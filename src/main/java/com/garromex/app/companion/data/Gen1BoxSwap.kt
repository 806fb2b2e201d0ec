/*
 * Gives each game version a Gen1BoxCalls table of eight code addresses, five WRAM addresses, a box
 * layout and ROM patches to write as hex bytes. Entries are built by position, so the argument
 * order must match the Gen1BoxCalls constructor exactly. Within each entry, the first four patch
 * addresses repeat the third to sixth code addresses. The last two are the seventh and eighth,
 * mapped as 0x70000 + (value − 0x4000), so 0x78CD gives 0x738CD.
 */
package com.garromex.app.companion.data

/**
 * Per-version box-swap routine addresses, WRAM addresses and box layout; `baked` holds
 * ROM patches as (ROM address, hex bytes).
 */
val GEN1_BOX_CALLS_RED = Gen1BoxCalls(
    0x0405,
    0x35D6,
    0x3A68,
    0x391F,
    0x35EB,
    0x3F0F,
    0x78CD,
    0x7A29,
    0xCF91L,
    0xCF92L,
    0xCF95L,
    0xD36CL,
    0xD163L,
    GEN1_RED_BOXES,
    baked = listOf(
        0x3A68L to "f0b8f53e03e0b8ea0020cd",
        0x391FL to "21687b0601c3d635e5",
        0x35EBL to "c9",
        0x3F0FL to "fa6cd3e0ecfa6dd3e0ed7dea",
        0x738CDL to "cd7b785d542180dacd0e79fa26cc",
        0x73A29L to "3e0aea00003e01ea",
    ),
)

/**
 * Every WRAM address here sits 5 above the Red entry's, and so does the box layout (0xCF91 becomes
 * 0xCF96, 0xD36C becomes 0xD371). The code addresses shift by differing amounts, so each one must
 * be set separately.
 */
val GEN1_BOX_CALLS_RED_DE = Gen1BoxCalls(
    0x0405,
    0x35F0,
    0x3A82,
    0x3939,
    0x3605,
    0x3F29,
    0x78A6,
    0x7A02,
    0xCF96L,
    0xCF97L,
    0xCF9AL,
    0xD371L,
    0xD168L,
    GEN1_RED_DE_BOXES,
    baked = listOf(
        0x3A82L to "f0b8f53e03e0b8ea0020cd",
        0x3939L to "21667b0601c3f035e5",
        0x3605L to "c9",
        0x3F29L to "fa71d3e0ecfa72d3e0ed7dea",
        0x738A6L to "cd54785d542185dacde778fa26cc",
        0x73A02L to "3e0aea00003e01ea",
    ),
)

/**
 * The French, Italian and Spanish entries reuse the German WRAM addresses and GEN1_RED_DE_BOXES;
 * only their code addresses and patch bytes differ.
 */
val GEN1_BOX_CALLS_RED_BLUE_FR = Gen1BoxCalls(
    0x0405,
    0x35F3,
    0x3A85,
    0x393C,
    0x3608,
    0x3F2C,
    0x789E,
    0x7A10,
    0xCF96L,
    0xCF97L,
    0xCF9AL,
    0xD371L,
    0xD168L,
    GEN1_RED_DE_BOXES,
    baked = listOf(
        0x3A85L to "f0b8f53e03e0b8ea0020cd",
        0x393CL to "21d97b0601c3f335e5",
        0x3608L to "c9",
        0x3F2CL to "fa71d3e0ecfa72d3e0ed7dea",
        0x7389EL to "cd4c785d542185dacddf78fa26cc",
        0x73A10L to "3e0aea00003e01ea",
    ),
)

/**
 * Italian Red and the Italian Blue entry below share every address and differ in a single byte of
 * the second patch, so they are kept as two entries.
 */
val GEN1_BOX_CALLS_RED_IT = Gen1BoxCalls(
    0x0405,
    0x35EE,
    0x3A80,
    0x3937,
    0x3603,
    0x3F27,
    0x790E,
    0x7A69,
    0xCF96L,
    0xCF97L,
    0xCF9AL,
    0xD371L,
    0xD168L,
    GEN1_RED_DE_BOXES,
    baked = listOf(
        0x3A80L to "f0b8f53e03e0b8ea0020cd",
        0x3937L to "217e7b0601c3ee35e5",
        0x3603L to "c9",
        0x3F27L to "fa71d3e0ecfa72d3e0ed7dea",
        0x7390EL to "cdbc785d542185dacd4f79fa26cc",
        0x73A69L to "3e0aea00003e01ea",
    ),
)

val GEN1_BOX_CALLS_BLUE_IT = Gen1BoxCalls(
    0x0405,
    0x35EE,
    0x3A80,
    0x3937,
    0x3603,
    0x3F27,
    0x790E,
    0x7A69,
    0xCF96L,
    0xCF97L,
    0xCF9AL,
    0xD371L,
    0xD168L,
    GEN1_RED_DE_BOXES,
    baked = listOf(
        0x3A80L to "f0b8f53e03e0b8ea0020cd",
        0x3937L to "217d7b0601c3ee35e5",
        0x3603L to "c9",
        0x3F27L to "fa71d3e0ecfa72d3e0ed7dea",
        0x7390EL to "cdbc785d542185dacd4f79fa26cc",
        0x73A69L to "3e0aea00003e01ea",
    ),
)

val GEN1_BOX_CALLS_RED_BLUE_ES = Gen1BoxCalls(
    0x0405,
    0x35F5,
    0x3A87,
    0x393E,
    0x360A,
    0x3F2E,
    0x78BB,
    0x7A17,
    0xCF96L,
    0xCF97L,
    0xCF9AL,
    0xD371L,
    0xD168L,
    GEN1_RED_DE_BOXES,
    baked = listOf(
        0x3A87L to "f0b8f53e03e0b8ea0020cd",
        0x393EL to "21bb7b0601c3f535e5",
        0x360AL to "c9",
        0x3F2EL to "fa71d3e0ecfa72d3e0ed7dea",
        0x738BBL to "cd69785d542185dacdfc78fa26cc",
        0x73A17L to "3e0aea00003e01ea",
    ),
)

/**
 * Yellow passes two extra WRAM addresses before the patch list. The other entries leave these at
 * the constructor's defaults by naming baked. Yellow's first and last patches also have different
 * contents from the Red-family ones.
 */
val GEN1_BOX_CALLS_YELLOW = Gen1BoxCalls(
    0x0248,
    0x3E84,
    0x3A59,
    0x3914,
    0x3E97,
    0x3F54,
    0x7C16,
    0x7D65,
    0xCF90L,
    0xCF91L,
    0xCF94L,
    0xD36BL,
    0xD162L,
    GEN1_YELLOW_BOXES,
    0xD157L,
    0xD358L,
    listOf(
        0x3A59L to "f0b8f53e03cd7e3ecda473",
        0x3914L to "210f7a0601c3843ee5",
        0x3E97L to "c9",
        0x3F54L to "fa6bd3e0ecfa6cd3e0ed7dea",
        0x73C16L to "3eb6cd3637cd3e37cdc47b5d5421",
        0x73D65L to "cd9f7e3e02ea0040",
    ),
)

/**
 * German Yellow is Yellow with every WRAM and layout address shifted up by 5; for example, 0xD157
 * becomes 0xD15C.
 */
val GEN1_BOX_CALLS_YELLOW_DE = Gen1BoxCalls(
    0x0248,
    0x3E89,
    0x3A5E,
    0x3919,
    0x3E9C,
    0x3F59,
    0x7BF5,
    0x7D44,
    0xCF95L,
    0xCF96L,
    0xCF99L,
    0xD370L,
    0xD167L,
    GEN1_YELLOW_DE_BOXES,
    0xD15CL,
    0xD35DL,
    listOf(
        0x3A5EL to "f0b8f53e03cd833ecd9973",
        0x3919L to "21f2790601c3893ee5",
        0x3E9CL to "c9",
        0x3F59L to "fa70d3e0ecfa71d3e0ed7dea",
        0x73BF5L to "3eb6cd3b37cd4337cda37b5d5421",
        0x73D44L to "cd7e7e3e02ea0040",
    ),
)

/**
 * Green uses a box layout of its own, and its first code address differs from both the Red-family
 * and the Yellow values. Its WRAM addresses lie below those of every other entry.
 */
val GEN1_BOX_CALLS_GREEN_LANDAR = Gen1BoxCalls(
    0x1E22,
    0x3620,
    0x3AB2,
    0x3969,
    0x3635,
    0x3F3F,
    0x7D3D,
    0x7E9C,
    0xCF78L,
    0xCF79L,
    0xCF7CL,
    0xD2EBL,
    0xD123L,
    GEN1_GREEN_BOXES,
    baked = listOf(
        0x3AB2L to "f0b8f53e03e0b8ea0020cd",
        0x3969L to "211a7f0601c32036e5",
        0x3635L to "c9",
        0x3F3FL to "faebd2e0ecfaecd2e0ed7dea",
        0x73D3DL to "3eb6cd8837cd9037cdf97c5d5421",
        0x73E9CL to "3e0aea00003e01ea",
    ),
)
