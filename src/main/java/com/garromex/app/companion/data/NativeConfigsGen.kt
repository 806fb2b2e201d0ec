/*
 * Declares the game configs as top-level slots and resolves them so that an unset one comes back
 * as null instead of an exception. Retail and hack configs are lateinit vars. Each localized port
 * is a property delegated to the Lazy from nativePort, whose initializer throws
 * UninitializedPropertyAccessException, the same exception an unset lateinit var gives.
 * unlessUnassigned turns that exception into null, and sameAs builds on it to compare by identity.
 * RETAIL_PORTS holds suppliers rather than values, so building the map reads no port; calling a
 * supplier does read it, and wrapping the call in unlessUnassigned gives null instead of a throw.
 */
package com.garromex.app.companion.data

/**
 * Whether this is the config [known] reads, by identity. False for a null config and while [known]
 * is not assigned: none of the configs below is assigned in the tree, and reading one throws.
 */
internal inline infix fun NativeConfig?.sameAs(known: () -> NativeConfig): Boolean =
    this != null && this === unlessUnassigned(known)

/** [read], or null while a config it reads is not assigned (none below is, in the tree): a game without its tables. */
internal inline fun <T> unlessUnassigned(read: () -> T?): T? =
    try { read() } catch (e: UninitializedPropertyAccessException) { null }

// Retail game configs.
internal lateinit var NATIVE_FIRERED_REV0: NativeConfig

/**
 * sameAs compares only by identity and never calls equals. If this slot and NATIVE_FIRERED_REV0
 * were assigned the same instance, that config would match both slots.
 */
internal lateinit var NATIVE_FIRERED_REV1: NativeConfig

internal lateinit var NATIVE_FIRERED_REV0_RETAIL: NativeConfig

internal lateinit var NATIVE_LEAFGREEN_REV0: NativeConfig

internal lateinit var NATIVE_LEAFGREEN_REV1: NativeConfig

internal lateinit var NATIVE_LEAFGREEN_REV0_RETAIL: NativeConfig

internal lateinit var NATIVE_LEAFGREEN_REV1_RETAIL: NativeConfig

/**
 * A direct read before assignment throws UninitializedPropertyAccessException. By contrast,
 * unlessUnassigned { NATIVE_EMERALD } yields null and config sameAs { NATIVE_EMERALD } yields
 * false.
 */
internal lateinit var NATIVE_EMERALD: NativeConfig

internal lateinit var NATIVE_EMERALD_RETAIL: NativeConfig

/**
 * sameAs reads the slot inside its lambda on every call and caches nothing. So assigning this slot
 * after a check has run changes the answer of later checks only.
 */
internal lateinit var NATIVE_EMERALD_ES: NativeConfig

internal lateinit var NATIVE_EMERALD_DE: NativeConfig

internal lateinit var NATIVE_EMERALD_FR: NativeConfig

internal lateinit var NATIVE_EMERALD_IT: NativeConfig

internal lateinit var NATIVE_EMERALD_JA: NativeConfig

internal lateinit var NATIVE_RUBY: NativeConfig

internal lateinit var NATIVE_SAPPHIRE: NativeConfig

// Lazily built configs for the localized retail releases, per game code and revision.
internal val NATIVE_PORT_BPRD0 by nativePort("bprd0", "English", "AXVE", "AXVE", "firered-v1.0")

/**
 * Kotlin's default lazy is synchronized and caches only a returned value. Because the initializer
 * throws, nothing is cached, and every read runs it again and throws a new exception.
 */
internal val NATIVE_PORT_BPRF0 by nativePort("bprf0", "French", "AXVE", "AXVE", "firered-v1.0")

internal val NATIVE_PORT_BPRI0 by nativePort("bpri0", "Italian", "AXVE", "AXVE", "firered-v1.0")

internal val NATIVE_PORT_BPRJ0 by nativePort("bprj0", "Japanese", "AXVE", "AXVE", "firered-v1.0")

/**
 * RETAIL_PORTS does not reach this property, because its BPRJ entry supplies the revision-0 port.
 * Only code that names this property reads it, and the same holds for every port below whose name
 * ends in 1.
 */
internal val NATIVE_PORT_BPRJ1 by nativePort("bprj1", "Japanese", "AXVE", "AXVE", "firered-v1.0")

internal val NATIVE_PORT_BPRS0 by nativePort("bprs0", "Spanish", "AXVE", "AXVE", "firered-v1.0")

internal val NATIVE_PORT_BPGD0 by nativePort("bpgd0", "German", "BPEG", "BPEG", "leafgreen-v1.0")

internal val NATIVE_PORT_BPGF0 by nativePort("bpgf0", "French", "BPEF", "BPEF", "leafgreen-v1.0")

internal val NATIVE_PORT_BPGI0 by nativePort("bpgi0", "Italian", "BPEI", "BPEI", "leafgreen-v1.0")

internal val NATIVE_PORT_BPGJ0 by nativePort("bpgj0", "Japanese", "BPEJ", "BPEJ", "leafgreen-v1.0")

internal val NATIVE_PORT_BPGJ1 by nativePort("bpgj1", "Japanese", "BPEJ", "BPEJ", "leafgreen-v1.0")

internal val NATIVE_PORT_BPGS0 by nativePort("bpgs0", "Spanish", "BPEW", "BPEW", "leafgreen-v1.0")

internal val NATIVE_PORT_AXVD0 by nativePort("axvd0", "German", "AXVE", "AXVE", "ruby-v1.0")

internal val NATIVE_PORT_AXVD1 by nativePort("axvd1", "German", "AXVE", "AXVE", "ruby-v1.0")

/**
 * Trace: reading this throws with a message that starts "NATIVE_PORT_AXVE0 (English AXVE/AXVP on",
 * then has the base argument, then ends "is not set". That is the upper-cased key followed by the
 * other four arguments in order.
 */
internal val NATIVE_PORT_AXVE0 by nativePort("axve0", "English", "AXVE", "AXVP", "ruby-v1.0")

internal val NATIVE_PORT_AXVF0 by nativePort("axvf0", "French", "AXVE", "AXVF", "ruby-v1.0")

internal val NATIVE_PORT_AXVF1 by nativePort("axvf1", "French", "AXVE", "AXVF", "ruby-v1.0")

internal val NATIVE_PORT_AXVI0 by nativePort("axvi0", "Italian", "AXVE", "AXVI", "ruby-v1.0")

internal val NATIVE_PORT_AXVI1 by nativePort("axvi1", "Italian", "AXVE", "AXVI", "ruby-v1.0")

internal val NATIVE_PORT_AXVJ0 by nativePort("axvj0", "Japanese", "AXVE", "AXVJ", "ruby-v1.0")

internal val NATIVE_PORT_AXVJ1 by nativePort("axvj1", "Japanese", "AXVE", "AXVJ", "ruby-v1.0")

internal val NATIVE_PORT_AXVS0 by nativePort("axvs0", "Spanish", "AXVE", "AXVS", "ruby-v1.0")

internal val NATIVE_PORT_AXVS1 by nativePort("axvs1", "Spanish", "AXVE", "AXVS", "ruby-v1.0")

internal val NATIVE_PORT_AXPD0 by nativePort("axpd0", "German", "AXPE", "AXPE", "sapphire-v1.0")

internal val NATIVE_PORT_AXPD1 by nativePort("axpd1", "German", "AXPE", "AXPE", "sapphire-v1.0")

/**
 * RETAIL_PORTS reaches this property under the key AXPE. The lambda there reads it only when
 * invoked, so a failed read surfaces at that call and not when the map is built.
 */
internal val NATIVE_PORT_AXPE0 by nativePort("axpe0", "English", "AXPE", "AXPP", "sapphire-v1.0")

internal val NATIVE_PORT_AXPF0 by nativePort("axpf0", "French", "AXPE", "AXPF", "sapphire-v1.0")

internal val NATIVE_PORT_AXPF1 by nativePort("axpf1", "French", "AXPE", "AXPF", "sapphire-v1.0")

internal val NATIVE_PORT_AXPI0 by nativePort("axpi0", "Italian", "AXPE", "AXPI", "sapphire-v1.0")

internal val NATIVE_PORT_AXPI1 by nativePort("axpi1", "Italian", "AXPE", "AXPI", "sapphire-v1.0")

internal val NATIVE_PORT_AXPJ0 by nativePort("axpj0", "Japanese", "AXPE", "AXPJ", "sapphire-v1.0")

internal val NATIVE_PORT_AXPJ1 by nativePort("axpj1", "Japanese", "AXPE", "AXPJ", "sapphire-v1.0")

internal val NATIVE_PORT_AXPS0 by nativePort("axps0", "Spanish", "AXPE", "AXPS", "sapphire-v1.0")

/**
 * As with every port here, the key argument is this property's name suffix in lower case.
 * nativePort upper-cases it back, so a mismatched key would show only as a wrong name in the
 * exception message.
 */
internal val NATIVE_PORT_AXPS1 by nativePort("axps1", "Spanish", "AXPE", "AXPS", "sapphire-v1.0")

// ROM hack configs.
internal lateinit var NATIVE_AMETHYST: NativeConfig

/**
 * Kotlin allows ::NATIVE_AMETHYST_V1_4_1.isInitialized only where the property is lexically
 * accessible, which for a top-level var means this file. Elsewhere, probing the slot goes through
 * the catch in unlessUnassigned.
 */
internal lateinit var NATIVE_AMETHYST_V1_4_1: NativeConfig

internal lateinit var NATIVE_AMETHYST_V1_4_3: NativeConfig

internal lateinit var NATIVE_AZOTH: NativeConfig

internal lateinit var NATIVE_CELIA: NativeConfig

internal lateinit var NATIVE_CERULEUM: NativeConfig

internal lateinit var NATIVE_CERULEUM_ALT: NativeConfig

internal lateinit var NATIVE_CRESTFALL: NativeConfig

internal lateinit var NATIVE_DREAMSTONE: NativeConfig

/**
 * Each versioned slot is its own var. A config held here matches sameAs against an unversioned
 * sibling only if that sibling holds the very same instance.
 */
internal lateinit var NATIVE_ELITE_REDUX_V2_65_4_1B: NativeConfig

internal lateinit var NATIVE_ELITE_REDUX_V2_65_3B: NativeConfig

internal lateinit var NATIVE_EMERALD_KAIZO: NativeConfig

internal lateinit var NATIVE_EMERALD_LEGACY: NativeConfig

internal lateinit var NATIVE_EMERALD_ROGUE: NativeConfig

internal lateinit var NATIVE_EPSILON_EMERALD: NativeConfig

internal lateinit var NATIVE_EPSILON_EMERALD_V1_0_3: NativeConfig

internal lateinit var NATIVE_EPSILON_EMERALD_V1_0_4: NativeConfig

internal lateinit var NATIVE_EPSILON_EMERALD_V1_0_5: NativeConfig

internal lateinit var NATIVE_FRLG_PLUS: NativeConfig

internal lateinit var NATIVE_GAIA_V3_2: NativeConfig

internal lateinit var NATIVE_GEN3_EVOLVED: NativeConfig

internal lateinit var NATIVE_GEN3_EVOLVED_V1_0_17: NativeConfig

internal lateinit var NATIVE_GEN3_EVOLVED_V1_0_26: NativeConfig

internal lateinit var NATIVE_GEN3_EVOLVED_V1_0_0: NativeConfig

internal lateinit var NATIVE_GLAZED: NativeConfig

internal lateinit var NATIVE_GS_CHRONICLES: NativeConfig

internal lateinit var NATIVE_HEART_AND_SOUL: NativeConfig

internal lateinit var NATIVE_HNS_LEGENDS: NativeConfig

/**
 * sameAs accepts a nullable receiver and checks it first, so a null lookup result compares false
 * against this slot without reading it at all.
 */
internal lateinit var NATIVE_HEART_AND_SOUL_DE: NativeConfig

internal lateinit var NATIVE_HNS_LEGENDS_M8_1B: NativeConfig

internal lateinit var NATIVE_HNS_LEGENDS_M9_17F: NativeConfig

internal lateinit var NATIVE_IMPERIUM: NativeConfig

internal lateinit var NATIVE_LAZARUS: NativeConfig

internal lateinit var NATIVE_MARIOMON_V1_5_1: NativeConfig

internal lateinit var NATIVE_MARIOMON_V1_5_2: NativeConfig

internal lateinit var NATIVE_MARIOMON_V1_3: NativeConfig

internal lateinit var NATIVE_MARIOMON_V1_2_2: NativeConfig

internal lateinit var NATIVE_MARIOMON_V1_2_1: NativeConfig

internal lateinit var NATIVE_MERCURY_DE_B28: NativeConfig

internal lateinit var NATIVE_MODERN_EMERALD: NativeConfig

internal lateinit var NATIVE_MONOMYTH: NativeConfig

internal lateinit var NATIVE_MONOMYTH_V1_1: NativeConfig

internal lateinit var NATIVE_MONOMYTH_V1_2: NativeConfig

internal lateinit var NATIVE_ODYSSEY: NativeConfig

internal lateinit var NATIVE_OOPS_ALL_EEVEES: NativeConfig

internal lateinit var NATIVE_ORANGE_ISLANDS: NativeConfig

internal lateinit var NATIVE_PETALBURG_DYNASTY: NativeConfig

internal lateinit var NATIVE_PISCES: NativeConfig

internal lateinit var NATIVE_PLATINUM_EMERALD: NativeConfig

internal lateinit var NATIVE_QUETZAL: NativeConfig

internal lateinit var NATIVE_QUETZAL_ES: NativeConfig

internal lateinit var NATIVE_QUETZAL_V1: NativeConfig

internal lateinit var NATIVE_QUETZAL_ES_V1: NativeConfig

internal lateinit var NATIVE_QUETZAL_DE_V1: NativeConfig

/**
 * A lateinit var of non-null type cannot be set back to null, so it cannot be cleared once
 * assigned. From then on, unlessUnassigned returns the held config.
 */
internal lateinit var NATIVE_QUETZAL_V084: NativeConfig

internal lateinit var NATIVE_QUETZAL_V084_ES: NativeConfig

internal lateinit var NATIVE_QUETZAL_MOEMON_V084: NativeConfig

internal lateinit var NATIVE_QUETZAL_MOEMON_V084_ES: NativeConfig

internal lateinit var NATIVE_RADICAL_RED_V4_1: NativeConfig

internal lateinit var NATIVE_RECHARGED_EMERALD: NativeConfig

internal lateinit var NATIVE_RECHARGED_EMERALD_V2_2_5: NativeConfig

internal lateinit var NATIVE_RECHARGED_EMERALD_V2_2_8: NativeConfig

internal lateinit var NATIVE_RECHARGED_EMERALD_REBALANCED_V2_2_8: NativeConfig

internal lateinit var NATIVE_RECHARGED_YELLOW_V1_8_0: NativeConfig

internal lateinit var NATIVE_RECHARGED_YELLOW_V1_9_0: NativeConfig

internal lateinit var NATIVE_RECHARGED_YELLOW_V1_9_4: NativeConfig

internal lateinit var NATIVE_RECHARGED_YELLOW_V1_9_7: NativeConfig

internal lateinit var NATIVE_RECORDKEEPERS: NativeConfig

internal lateinit var NATIVE_RHYTHM: NativeConfig

internal lateinit var NATIVE_RHYTHM_V1_6_0: NativeConfig

internal lateinit var NATIVE_ROWE: NativeConfig

internal lateinit var NATIVE_ROYAL_SAPPHIRE: NativeConfig

internal lateinit var NATIVE_EMERALD_SEAGLASS: NativeConfig

/**
 * Reads of this slot are plain field reads with no locking, unlike the lazy ports above. A value
 * assigned on one thread is not guaranteed to be visible on another beyond what the caller's own
 * synchronization provides.
 */
internal lateinit var NATIVE_SOULGOLD: NativeConfig

internal lateinit var NATIVE_SOULGOLD_V1_2: NativeConfig

internal lateinit var NATIVE_SOULGOLD_V1_2B: NativeConfig

internal lateinit var NATIVE_SOULGOLD_V1_2_DE_ALPHA1: NativeConfig

internal lateinit var NATIVE_SOULGOLD_V1_2C: NativeConfig

internal lateinit var NATIVE_SOULGOLD_V1_2_1: NativeConfig

internal lateinit var NATIVE_SUPER_DARK_WORSHIP: NativeConfig

internal lateinit var NATIVE_SWORD_SHIELD: NativeConfig

internal lateinit var NATIVE_TEAM_ROCKET: NativeConfig

internal lateinit var NATIVE_TEAM_ROCKET_V3: NativeConfig

internal lateinit var NATIVE_TEAM_ROCKET_V3_1: NativeConfig

internal lateinit var NATIVE_TMT2: NativeConfig

internal lateinit var NATIVE_ULTRA_VIOLET: NativeConfig

internal lateinit var NATIVE_ASH_GRAY: NativeConfig

internal lateinit var NATIVE_CLOVER: NativeConfig

internal lateinit var NATIVE_CRYSTAL_ADVANCE_REDUX: NativeConfig

internal lateinit var NATIVE_ELYSIUM_A: NativeConfig

internal lateinit var NATIVE_ELYSIUM_B: NativeConfig

internal lateinit var NATIVE_GHOST_GREY: NativeConfig

internal lateinit var NATIVE_GHOST_GREY_V1_0_1: NativeConfig

internal lateinit var NATIVE_LETS_GO_PIKACHU: NativeConfig

internal lateinit var NATIVE_LETS_GO_EEVEE: NativeConfig

internal lateinit var NATIVE_ROCKET_EDITION: NativeConfig

/**
 * The catch in unlessUnassigned is narrow: only UninitializedPropertyAccessException becomes null.
 * Any other exception thrown while reading a slot like this still reaches the caller.
 */
internal lateinit var NATIVE_UNBOUND: NativeConfig

internal lateinit var NATIVE_UNBOUND_WITH_DEX: NativeConfig

internal lateinit var NATIVE_UNBOUND_FR: NativeConfig

internal lateinit var NATIVE_UNBOUND_IT: NativeConfig

internal lateinit var NATIVE_UNBOUND_ES: NativeConfig

/**
 * Nothing in this file lists the slots. A new config needs its own lateinit var here, and identity
 * checks against it need a sameAs call that names it.
 */
internal lateinit var NATIVE_WISHES: NativeConfig

// Game code -> supplier of the matching retail port config.
internal val RETAIL_PORTS: Map<String, () -> NativeConfig> = (mapOf(
    "BPRD" to { NATIVE_PORT_BPRD0 },
    "BPRF" to { NATIVE_PORT_BPRF0 },
    "BPRI" to { NATIVE_PORT_BPRI0 },
    "BPRJ" to { NATIVE_PORT_BPRJ0 },
    "BPRS" to { NATIVE_PORT_BPRS0 },
    "BPGD" to { NATIVE_PORT_BPGD0 },
    "BPGF" to { NATIVE_PORT_BPGF0 },
    "BPGI" to { NATIVE_PORT_BPGI0 },
    "BPGJ" to { NATIVE_PORT_BPGJ0 },
    "BPGS" to { NATIVE_PORT_BPGS0 },
    "AXVD" to { NATIVE_PORT_AXVD0 },
    "AXVE" to { NATIVE_PORT_AXVE0 },
    "AXVF" to { NATIVE_PORT_AXVF0 },
    "AXVI" to { NATIVE_PORT_AXVI0 },
    "AXVJ" to { NATIVE_PORT_AXVJ0 },
    "AXVS" to { NATIVE_PORT_AXVS0 },
    "AXPD" to { NATIVE_PORT_AXPD0 },
    "AXPE" to { NATIVE_PORT_AXPE0 },
    "AXPF" to { NATIVE_PORT_AXPF0 },
    "AXPI" to { NATIVE_PORT_AXPI0 },
    "AXPJ" to { NATIVE_PORT_AXPJ0 },
    "AXPS" to { NATIVE_PORT_AXPS0 }
))

// Base config keys that override kits are built on.
internal val KIT_BASE_KEYS: List<String> = listOf("firered", "emerald", "ruby")

/**
 * The config of a localized retail release ([key] is the NATIVE_PORT_ name in lower case), built on
 * the [base] build of [code] with the [textCode] text. The tree holds no port tables, so, like the
 * lateinit NATIVE_* configs above, a port reads as unset: reading one throws.
 */
internal fun nativePort(key: String, language: String, code: String, textCode: String, base: String): Lazy<NativeConfig> =
    lazy { throw UninitializedPropertyAccessException("NATIVE_PORT_${key.uppercase()} ($language $code/$textCode on $base) is not set") }
