package com.garromex.app.companion.ui

import com.garromex.app.companion.data.EvoLink

/** One evolution [link] with the numbers at its from and to ends. */
class FamilyRow(val link: EvoLink, val fromNo: Int, val toNo: Int)
