package com.garromex.app.companion.data

/** One span of the Gen5 flag bank: flags `first..last`, stored at `addr`. */
class Gen5FlagBank(val first: Int, val last: Int, val addr: Long)
