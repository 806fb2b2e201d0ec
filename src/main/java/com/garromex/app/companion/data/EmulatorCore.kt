package com.garromex.app.companion.data

/**
 * Доступ к памяти и ROM ядра эмулятора.
 */
interface EmulatorCore {
    /**
     * Returns one of the PLATFORM_ constants, or -1 when no core is available, as None does.
     */
    fun platform(): Int                                 // PLATFORM_GBA / PLATFORM_GB / PLATFORM_NDS или -1
    /** Читает len байт по адресу; null — адрес/ядро недоступны. */
    fun readBytes(addr: Long, len: Int): ByteArray?
    /** Читает байты по адресу в буфер; false — не удалось. */
    fun readInto(addr: Long, dst: ByteArray): Boolean
    /** Код игры запущенного ROM; null — нет ROM. */
    fun romCode(): String?
    /** Читает len байт из ROM-образа по смещению off; null — недоступно. */
    fun romRead(off: Long, len: Int): ByteArray?
    /** Размер ROM-образа в байтах; 0 — нет. */
    fun romSize(): Long

    /**
     * current is volatile so a core swapped on one thread is seen by readers on others; None keeps
     * it non-null.
     */
    companion object {
        const val PLATFORM_GBA = 0
        const val PLATFORM_GB = 1
        const val PLATFORM_NDS = 2

        /** Текущее ядро. По умолчанию — None. */
        @Volatile var current: EmulatorCore = None
    }

    /** Заглушка: ядро недоступно. */
    object None : EmulatorCore {
        override fun platform() = -1
        override fun readBytes(addr: Long, len: Int): ByteArray? = null
        override fun readInto(addr: Long, dst: ByteArray): Boolean = false
        override fun romCode(): String? = null
        override fun romRead(off: Long, len: Int): ByteArray? = null
        override fun romSize(): Long = 0L
    }
}
