package com.garromex.app

/** File name without its extension. */
fun romFileStem(fileName: String): String = fileName.substringBeforeLast('.')
