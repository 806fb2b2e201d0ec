package com.garromex.app.companion.data

/** Special base-power rules for moves whose power depends on battle state. */
enum class PowerRule { FACADE, ERUPTION, FLAIL, MAGNITUDE, SMELLINGSALT, ROLLOUT,
  FURY_CUTTER, REVENGE, WAKE_UP_SLAP, BRINE, WRING_OUT, GYRO_BALL, ELECTRO_BALL,
  PAYBACK, HEX, VENOSHOCK, ACROBATICS, STORED_POWER, ECHOED_VOICE }
