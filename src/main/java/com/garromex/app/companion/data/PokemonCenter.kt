/*
 * Finds the special-pointer table and the Pokémon Center routines in a GBA ROM, then uses them to
 * run small center scripts in a running game. For agbcc builds it matches fixed byte signatures;
 * for gcc builds it reads Thumb instructions by pattern. Both paths produce a Found, and
 * find(Path) caches it per file key. Each center function takes a Found and GameCalls, checks the
 * field hooks through centerGate, re-checks the party slot through centerMon, and then writes a
 * script to a fixed buffer through runScript. Relearning uses two calls: centerRelearnStart first,
 * then centerRelearnFinish.
 */
package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Sucht in einer GBA-ROM die Special-Tabelle und die Routinen rund ums Pokémon-Center
 * (Heilen, Spitzname, Attacke vergessen/wiedererlernen).
 */
object PokemonCenter {

    /**
     * heal, nickname, forget and relearnSpecial are indices into the special table. specials,
     * otIdNotPlayers and windowFrame are absolute addresses. Both builders set heal to 0 because
     * the table they return always begins at the entry that points to the heal routine.
     */
    class Found(
        val specials: Long,
        val heal: Int,
        val nickname: Int?,
        val forget: Int?,
        val relearn: Relearn?,
        val otIdNotPlayers: Long?,
        val windowFrame: Long?,
        val var8004: Long,
        val varResult: Long,
        val healSong: Int,
        val forgetSong: Int,
        val relearnSpecial: Int? = null,
    ) {
        /**
         * The adjacent halfword variable, two bytes after var8004. For example, 0x0200177A gives
         * 0x0200177C.
         */
        val var8005: Long get() = var8004 + 2
    }

    /**
     * index is the special's table index. init and continueScript are Thumb code pointers, and
     * fieldCallback is an IWRAM address. centerRelearnFinish writes continueScript into
     * fieldCallback before it makes init the main callback.
     */
    class Relearn(
        val index: Int,
        val init: Long,
        val fieldCallback: Long,
        val continueScript: Long,
    )

    /**
     * The scan runs outside the lock; only the map access is synchronized. Any exception while
     * opening or reading the file becomes null, and that null is cached like a hit.
     */
    fun find(rom: Path): Found? {
        val k = fileKey(rom)
        /**
         * A containsKey test, so a cached null also counts as a hit and the file is not scanned
         * again.
         */
        synchronized(lock) { if (k in cache) return cache[k] }
        val found = runCatching { FileSystem.SYSTEM.openReadOnly(rom).use { find(FileLittleEndian(it)) } }.getOrNull()
        synchronized(lock) { cache[k] = found }
        return found
    }

    /**
     * Needs at least 0x1000 bytes. The four header bytes at 0xAC choose the songs for the gcc
     * path. A gcc result is used only when agbcc matching fails, and only if its (specials,
     * var8004) pair is listed in GCC_PROVEN.
     */
    fun find(rom: LittleEndianReader): Found? {
        if (rom.limit() < 0x1000) return null
        val code = asciiString(ByteArray(4) { rom[it + 0xAC] })
        val gcc = code.startsWith("BPR") || code.startsWith("BPG") || code.startsWith("PUV")
        return findAgbcc(rom, code) ?: findGcc(rom, gcc)?.takeIf { it.specials to it.var8004 in GCC_PROVEN }
    }

    /**
     * Every aligned word that is a Thumb pointer to a HEAL-matching function starts a run of
     * consecutive Thumb pointers. Runs of at least 200 entries, capped at 768, become candidate
     * tables. If there are none or there are several, the result is null.
     */
    private fun findAgbcc(rom: LittleEndianReader, code: String): Found? {
        val tables = mutableListOf<Pair<Int, Int>>()
        var at = 0
        while (at + 4 <= rom.limit()) {
            val w = word(rom, at)
            if (isThumbRom(w) && matches(rom, toCodeOffset(w), HEAL)) {
                var n = 0
                while (n < 768 && at + n * 4 + 4 <= rom.limit() && isThumbRom(word(rom, at + n * 4))) n++
                if (n >= 200) tables.add(at to n)
            }
            at += 4
        }
        val (t, n) = tables.singleOrNull() ?: return null
        return fromTable(rom, code, t, n)
    }

    /**
     * Applies the same checks as findAgbcc to one caller-given offset. The offset must be
     * word-aligned and in range, its first entry must point to HEAL code, and at least 200 Thumb
     * pointers must follow.
     */
    fun findAt(rom: LittleEndianReader, t: Int): Found? {
        if (rom.limit() < 0x1000 || t < 0 || t % 4 != 0 || t + 4 > rom.limit()) return null
        val code = asciiString(ByteArray(4) { rom[it + 0xAC] })
        val w = word(rom, t)
        if (!isThumbRom(w) || !matches(rom, toCodeOffset(w), HEAL)) return null
        var n = 0
        while (n < 768 && t + n * 4 + 4 <= rom.limit() && isThumbRom(word(rom, t + n * 4))) n++
        return if (n >= 200) fromTable(rom, code, t, n) else null
    }

    /**
     * Every later field depends on the forget entry. var8004 comes from the pc-relative load at
     * forget+6, and the load at forget+20 must equal var8004 + 2, or the whole table is rejected.
     */
    private fun fromTable(rom: LittleEndianReader, code: String, t: Int, n: Int): Found? {
        val fireRed = code.startsWith("BPR") || code.startsWith("BPG") || code.startsWith("PUV")
        val entries = (0 until n).map { word(rom, it * 4 + t) }

        // Index des einzigen Tabelleneintrags, dessen Funktion auf die Signatur passt
        fun only(sig: IntArray): Int? =
            entries.indices.filter { matches(rom, toCodeOffset(entries[it]), sig) }.singleOrNull()

        val forget = only(FORGET) ?: return null
        val forgetFn = toCodeOffset(entries[forget])
        val var8004 = literal(rom, forgetFn + 6)
        if (literal(rom, forgetFn + 20) != var8004 + 2) return null
        // The nickname entry is kept only if its load at +12 reads the same var8004.
        val nickname = only(NICKNAME)?.takeIf { literal(rom, toCodeOffset(entries[it]) + 12) == var8004 }
        val otIdFn = only(OT_ID)?.let { toCodeOffset(entries[it]) }?.takeIf { literal(rom, it + 8) == var8004 }
        // The OT-id routine's literal at +32 becomes varResult. Without that routine, varResult
        // falls back to var8004 + 16.
        val varResult = if (otIdFn != null) literal(rom, otIdFn + 32) else var8004 + 16
        // The relearn special is looked for only exactly three entries after forget.
        val relearnIndex = (forget + 3).takeIf { it < n && matches(rom, toCodeOffset(entries[it]), RELEARN) }
        val relearn = relearnIndex?.let { idx ->
            val task = literal(rom, toCodeOffset(entries[idx]) + 8)
            if (isThumbRom(task) && matches(rom, toCodeOffset(task), RELEARN_TASK)) {
                val taskFn = toCodeOffset(task)
                val init = literal(rom, taskFn + 18)
                val fieldCallback = literal(rom, taskFn + 24)
                val continueScript = literal(rom, taskFn + 26)
                if (isThumbRom(init) && isThumbRom(continueScript) && fieldCallback in 0x03000000L until 0x03008000L)
                    Relearn(idx, init, fieldCallback, continueScript)
                else null
            } else null
        }
        // Set only for AXV/AXP header codes. It prefers the verified relearn index and otherwise
        // takes a unique RELEARN match anywhere in the table.
        val relearnSpecial =
            if (code.startsWith("AXV") || code.startsWith("AXP")) relearn?.index ?: only(RELEARN) else null
        // Only for FireRed-style codes, and only if WINDOW_FRAME occurs exactly once in the whole
        // ROM.
        val windowFrame = if (fireRed) scan(rom, WINDOW_FRAME).singleOrNull() else null
        return Found(
            TC + t, 0, nickname, forget,
            relearn?.takeIf { !fireRed || windowFrame != null },
            otIdFn?.plus(TC), windowFrame?.plus(TC), var8004, varResult,
            if (fireRed) 0x100 else 0x170, if (fireRed) 0x10E else 0x17A, relearnSpecial,
        )
    }

    /**
     * The only gcc result find accepts. For example, specials 0x08294028 must come with var8004
     * 0x0200177A.
     */
    private val GCC_PROVEN = setOf(0x08294028L to 0x0200177AL)

    /**
     * Candidate tables are runs of special pointers, which may be ROM or mirror addresses, capped
     * at 1280 entries. Each run is trimmed to start at its first heal-like entry. Its forget
     * routine must match exactly once, and exactly one run may survive, or the result is null.
     */
    internal fun findGcc(rom: LittleEndianReader, fireRedSongs: Boolean): Found? {
        data class TableMatch(
            val offset: Int,
            val entries: LongArray,
            val forget: Int,
            val boxmonHelper: Int?,
            val var8004: Long,
        )

        // Lückenlose Folgen von Special-Zeigern als Tabellenkandidaten
        val candidates = mutableListOf<TableMatch>()
        var at = 0
        while (at + 4 <= rom.limit()) {
            if (!isSpecialPtr(word(rom, at))) { at += 4; continue }
            var n = 0
            // Always at least 1 here, because the word at `at` already passed isSpecialPtr. That
            // means `at += n * 4` always moves forward.
            while (n < 1280 && at + (n + 1) * 4 <= rom.limit() && isSpecialPtr(word(rom, at + n * 4))) n++
            if (n >= 200) {
                val words = LongArray(n) { word(rom, at + it * 4) }
                // The range 0..n-200 keeps at least 200 entries after trimming. For example, n =
                // 250 allows bm from 0 to 50.
                val bm = (0..n - 200).firstOrNull {
                    isThumbRom(words[it]) && looksLikeGccHeal(rom, toCodeOffset(words[it]))
                }
                if (bm != null) {
                    val v = if (bm != 0) words.copyOfRange(bm, n) else words
                    val forgetCands = v.indices.mapNotNull { i ->
                        matchGccForget(rom, specialFn(v[i]))?.let { Triple(i, it.first, it.second) }
                    }
                    if (forgetCands.size == 1) {
                        // helper is null when var8004 came from the forget routine's own halfword
                        // load rather than from its first callee.
                        val (forget, helper, var8004) = forgetCands[0]
                        candidates.add(TableMatch(at + bm * 4, v, forget, helper, var8004))
                    }
                }
            }
            at += n * 4
        }
        val hit = candidates.singleOrNull() ?: return null
        val v = hit.entries; val forget = hit.forget; val var8004 = hit.var8004
        // Tries forget+3 first. If that fails, it tries forget+1 through forget+8, without +3 and
        // capped at the last index, and takes the result only if exactly one matches.
        val relearn = matchGccRelearn(rom, forget + 3, v) ?: (forget + 1..minOf(v.size - 1, forget + 8))
            .filter { it != forget + 3 }.mapNotNull { matchGccRelearn(rom, it, v) }.singleOrNull()
        val oid = v.indices.mapNotNull { i ->
            val fn = specialFn(v[i])
            matchGccOtId(rom, fn, hit.boxmonHelper, var8004)?.let { fn to it }
        }.singleOrNull()
        // The OT-id routine's store address is passed to Found as varResult. Without a unique
        // OT-id routine, var8004 + 16 is used.
        val otId = oid?.first; val var8005 = oid?.second ?: (var8004 + 16)
        // The wrapper form is tried first. The inline form counts only if no single wrapper
        // matched.
        val nick = v.indices.filter { matchGccNicknameWrapper(rom, specialFn(v[it]), var8004) }.singleOrNull()
            ?: v.indices.filter { matchGccNicknameInline(rom, specialFn(v[it]), var8004) }.singleOrNull()
        return Found(TC + hit.offset, 0, nick, forget, relearn, otId?.plus(TC), null, var8004, var8005,
            if (fireRedSongs) 0x100 else 0x170, if (fireRedSongs) 0x10E else 0x17A)
    }

    /**
     * Looks for these features inside at most 128 bytes: a body of at least 24 bytes, at least one
     * BL, a mov or add of immediate 0x64 into any low register, and at least two EWRAM literal
     * loads.
     */
    private fun looksLikeGccHeal(rom: LittleEndianReader, f: Int): Boolean {
        val e = fnEnd(rom, f, limit = 128)
        if (e - f < 24) return false
        var call = false; var vramA = false; var ewram = 0
        var at = f
        while (at < e) {
            // A BL spans two halfwords, so both are skipped together and neither half is decoded
            // as its own instruction.
            if (blTarget(rom, at) != null) { call = true; at += 4; continue }
            val h = half(rom, at)
            if (h and 0xF8FF == 0x3064 || h and 0xF8FF == 0x2064) vramA = true
            if (literalOrNull(rom, at)?.let(::isEwram) == true) ewram++
            at += 2
        }
        return call && vramA && ewram >= 2
    }

    /**
     * The body must be 44 to 176 bytes long. It needs at least four BLs, an EWRAM literal, a cmp
     * with 2 or 3, and mov/add immediates x, x+4 and x+8 for some x from 12 to 36, such as 13, 17
     * and 21. var8004 comes from the first BL target.
     */
    private fun matchGccForget(rom: LittleEndianReader, f: Int): Pair<Int?, Long>? {
        val e = fnEnd(rom, f, limit = 176)
        if (e - f !in 44..176) return null
        val calls = mutableListOf<Int>()
        val consts = mutableSetOf<Int>()
        var ewram = false; var twoPlane = false; var cx = false
        var gcErn: Long? = null
        var at = f
        while (at < e) {
            val t = blTarget(rom, at)
            if (t != null) { calls.add(t); at += 4; continue }
            val h = half(rom, at)
            // mov or add with an 8-bit immediate into any low register. The immediate is recorded.
            if (h and 0xF800 == 0x2000 || h and 0xF800 == 0x3000) consts.add(h and 0xFF)
            if (h and 0xF8FF == 0x2802 || h and 0xF8FF == 0x2803) twoPlane = true
            if (h and 0xF8FF == 0x2064) cx = true
            val lit = literalOrNull(rom, at)
            if (lit != null && isEwram(lit)) {
                // erste EWRAM-Adresse, aus der direkt danach ein Halbwort geladen wird
                if (gcErn == null && at + 2 < e && half(rom, at + 2) and 0xFFC0 == 0x8800 &&
                    (half(rom, at + 2) shr 3 and 7) == (h shr 8 and 7)) gcErn = lit
                ewram = true
            }
            at += 2
        }
        if (calls.size < 4 || !ewram || !twoPlane) return null
        if ((12..36).none { it in consts && it + 4 in consts && it + 8 in consts }) return null
        val boxmonHelper = calls[0]
        val var8004 = extractVar8004FromBoxMonHelper(rom, boxmonHelper)
            ?: return if (cx && gcErn != null) Pair(null, gcErn) else null
        return Pair(boxmonHelper, var8004)
    }

    /**
     * The body must be 20 to 56 bytes long, with cmp #0xFE, mov #0x64 and at least two EWRAM
     * literals. It returns the first EWRAM literal that is read by an immediately following ldrh
     * from the same register. It can still return null when the other checks pass.
     */
    private fun extractVar8004FromBoxMonHelper(rom: LittleEndianReader, f: Int): Long? {
        if (f < 0 || f + 32 > rom.limit()) return null
        val e = fnEnd(rom, f, limit = 56)
        if (e - f !in 20..56) return null
        var sp = false; var cx = false
        var ewram = 0
        var gcErn: Long? = null
        var at = f
        while (at < e) {
            if (blTarget(rom, at) != null) { at += 4; continue }
            val h = half(rom, at)
            if (h and 0xF8FF == 0x28FE) sp = true
            if (h and 0xF8FF == 0x2064) cx = true
            val lit = literalOrNull(rom, at)
            if (lit != null && isEwram(lit)) {
                ewram++
                if (gcErn == null && at + 2 < e && half(rom, at + 2) and 0xFFC0 == 0x8800 &&
                    (half(rom, at + 2) shr 3 and 7) == (h shr 8 and 7)) gcErn = lit
            }
            at += 2
        }
        if (!sp || !cx || ewram < 2) return null
        return gcErn
    }

    /**
     * The special must be 22 to 60 bytes long and contain exactly three BLs, mov r1,#10, mov or
     * add r3,#16, and neg or mvn. The last Thumb literal loaded into r0 is the task function.
     */
    private fun matchGccRelearn(rom: LittleEndianReader, index: Int, entries: LongArray): Relearn? {
        if (index < 0 || index >= entries.size) return null
        var at = specialFn(entries[index])
        val e = fnEnd(rom, at, limit = 64)
        if (e - at !in 22..60) return null
        var task = 0L
        var calls = 0
        var movR1 = false; var movR3 = false; var negate = false
        while (at < e) {
            if (blTarget(rom, at) != null) { calls++; at += 4; continue }
            val h = half(rom, at)
            if (h == 0x210A) movR1 = true
            if (h == 0x2310 || h == 0x3310) movR3 = true
            if (h == 0x4240 || h and 0xFFC0 == 0x43C0) negate = true
            val lit = literalOrNull(rom, at)
            if (lit != null && h shr 8 and 7 == 0 && isThumbRom(lit)) task = lit
            at += 2
        }
        if (calls != 3 || task == 0L || !movR1 || !movR3 || !negate) return null

        // Die geladene Task-Funktion liefert Init, FieldCallback und Fortsetzung
        var g = toCodeOffset(task)
        val e2 = fnEnd(rom, g, limit = 64)
        if (e2 - g !in 22..60) return null
        var init = 0L; var fieldCallback = 0L; var continueScript = 0L
        var calls2 = 0
        var ewram = false
        while (g < e2) {
            if (blTarget(rom, g) != null) { calls2++; g += 4; continue }
            val h = half(rom, g)
            val lit = literalOrNull(rom, g)
            if (lit != null) {
                val reg = h shr 8 and 7
                // The else-if chain lets each literal fill at most one slot. The first EWRAM
                // literal only marks ewram, init is the first Thumb literal into r0, and
                // continueScript must come after fieldCallback.
                if (isEwram(lit) && !ewram) ewram = true
                else if (isThumbRom(lit) && reg == 0 && init == 0L) init = lit
                else if (isIwram(lit) && fieldCallback == 0L) fieldCallback = lit
                else if (isThumbRom(lit) && fieldCallback != 0L && continueScript == 0L) continueScript = lit
            }
            g += 2
        }
        return if (calls2 == 2 && ewram && init != 0L && fieldCallback != 0L && continueScript != 0L)
            Relearn(index, init, fieldCallback, continueScript)
        else null
    }

    /**
     * Returns the EWRAM address that receives a strh within the next three halfwords after its
     * literal load. loads bit 1 means an ldrh at offset 10 and bit 2 means an ldrh at offset 12,
     * each from any base register.
     */
    private fun matchGccOtId(rom: LittleEndianReader, f: Int, boxmonHelper: Int?, var8004: Long): Long? {
        val e = fnEnd(rom, f, limit = 80)
        if (e - f !in 24..80) return null
        val calls = mutableListOf<Int>()
        var loads = 0
        var usesVar8004 = false
        var store: Long? = null
        var at = f
        while (at < e) {
            val t = blTarget(rom, at)
            if (t != null) { calls.add(t); at += 4; continue }
            val h = half(rom, at)
            if (h and 0xFFC0 == 0x8940) loads = loads or 1
            if (h and 0xFFC0 == 0x8980) loads = loads or 2
            val lit = literalOrNull(rom, at)
            if (lit != null) {
                if (lit == var8004) usesVar8004 = true
                if (isEwram(lit)) {
                    // EWRAM-Adresse, in die kurz danach ein Halbwort geschrieben wird
                    val reg = h shr 8 and 7
                    for (k in 2..6 step 2) {
                        if (at + k < e) {
                            val h1 = half(rom, at + k)
                            if (h1 and 0xFFC0 == 0x8000 && h1 shr 3 and 7 == reg) {
                                store = lit
                                break
                            }
                        }
                    }
                }
            }
            at += 2
        }
        val result = store ?: return null
        // With a helper, the first BL must target it. Without one, the routine must load var8004
        // itself.
        if (boxmonHelper != null && calls.size in 2..3 && calls[0] == boxmonHelper &&
            (loads == 3 || calls.size == 3)) return result
        if (boxmonHelper == null && usesVar8004 && calls.size in 1..3 &&
            (loads == 3 || calls.size >= 2)) return result
        return null
    }

    /**
     * The special is a 12 to 22 byte stub with one BL and a Thumb literal into r0. Its callee must
     * be at least 48 bytes, load var8004, contain mov #0x64, and make at least three BLs.
     */
    private fun matchGccNicknameWrapper(rom: LittleEndianReader, f: Int, var8004: Long): Boolean {
        val e = fnEnd(rom, f, limit = 32)
        if (e - f !in 12..22) return false
        val calls = mutableListOf<Int>()
        var pool = false
        var at = f
        while (at < e) {
            val t = blTarget(rom, at)
            if (t != null) { calls.add(t); at += 4; continue }
            val h = half(rom, at)
            val lit = literalOrNull(rom, at)
            if (lit != null && h shr 8 and 7 == 0 && isThumbRom(lit)) pool = true
            at += 2
        }
        if (calls.size != 1 || !pool) return false
        val f2 = calls[0]
        val e2 = fnEnd(rom, f2, limit = 144)
        if (e2 - f2 < 48) return false
        var usesVar8004 = false; var sp = false; var calls2 = 0
        at = f2
        while (at < e2) {
            if (blTarget(rom, at) != null) { calls2++; at += 4; continue }
            val h = half(rom, at)
            if (h and 0xF8FF == 0x2064) sp = true
            if (literalOrNull(rom, at)?.let { it == var8004 } == true) usesVar8004 = true
            at += 2
        }
        return usesVar8004 && sp && calls2 >= 3
    }

    /**
     * The body must be at least 48 bytes and load var8004 and some Thumb pointer. It needs mov
     * #0x64, mov r0,#2 and at least four BLs.
     */
    private fun matchGccNicknameInline(rom: LittleEndianReader, f: Int, var8004: Long): Boolean {
        val e = fnEnd(rom, f, limit = 144)
        if (e - f < 48) return false
        var usesVar8004 = false; var sp = false; var cx = false; var calls = 0; var text = false
        var at = f
        while (at < e) {
            if (blTarget(rom, at) != null) { calls++; at += 4; continue }
            val h = half(rom, at)
            if (h and 0xF8FF == 0x2064) sp = true
            if (h == 0x2002) cx = true
            literalOrNull(rom, at)?.let {
                if (it == var8004) usesVar8004 = true
                if (isThumbRom(it)) text = true
            }
            at += 2
        }
        return usesVar8004 && sp && text && cx && calls >= 4
    }

    /**
     * Tries every halfword-aligned offset. The first two signature bytes are compared directly as
     * a quick filter before the full match.
     */
    private fun scan(rom: LittleEndianReader, s: IntArray): List<Int> {
        val out = mutableListOf<Int>()
        val b0 = s[0].toByte(); val b1 = s[1].toByte()
        var i = 0
        while (i + s.size <= rom.limit()) {
            if (rom[i] == b0 && rom[i + 1] == b1 && matches(rom, i, s)) out.add(i)
            i += 2
        }
        return out
    }

    private fun matches(rom: LittleEndianReader, at: Int, s: IntArray): Boolean {
        if (at < 0 || at + s.size > rom.limit()) return false
        // An ANY entry skips its byte. Every other entry must equal the unsigned ROM byte.
        for (k in s.indices) if (s[k] != ANY && rom[at + k].toInt() and 0xFF != s[k]) return false
        return true
    }

    /**
     * Unsigned 16-bit and 32-bit little-endian reads. The 32-bit value is returned as a Long so
     * addresses above 0x7FFFFFFF stay positive.
     */
    private fun half(rom: LittleEndianReader, at: Int) = rom.getShort(at).toInt() and 0xFFFF
    private fun word(rom: LittleEndianReader, at: Int): Long =
        rom.getInt(at).toLong() and 0xFFFFFFFFL

    // Wert, den `ldr rX, [pc, #imm]` an `at` lädt
    private fun literal(rom: LittleEndianReader, at: Int): Long {
        // The opcode is not checked here, so callers use it only at offsets where a signature
        // already fixed an ldr. For example, at = 0x102 with immediate 5 gives base 0x104 and
        // reads the word at 0x118.
        val base = (at + 4) and 3.inv()
        return word(rom, base + 4 * (half(rom, at) and 0xFF))
    }

    private fun literalOrNull(rom: LittleEndianReader, at: Int): Long? {
        val h = half(rom, at)
        // Only ldr Rd,[pc,#imm]. A literal that would lie outside the ROM gives null.
        if (h and 0xF800 != 0x4800) return null
        val base = (at + 4) and 3.inv()
        val lit = base + 4 * (h and 0xFF)
        return if (lit in 0..rom.limit() - 4) word(rom, lit) else null
    }

    // Ziel eines Thumb-BL aus zwei Halbwörtern
    private fun blTarget(rom: LittleEndianReader, f: Int): Int? {
        // The first half must have prefix 11110 and the second 11111. The 11-bit high field is
        // sign-extended and shifted by 12, and the low field is shifted by 1. For example, hi =
        // 0xF7FF gives -0x1000. The result is a relative file offset and may fall outside the ROM.
        if (f + 4 > rom.limit()) return null
        val hi = half(rom, f); val lo = half(rom, f + 2)
        if (hi and 0xF800 != 0xF000 || lo and 0xF800 != 0xF800) return null
        val blHi = hi and 0x7FF; val hiRef = blHi shl 12
        val hiSigned = if (hi and 0x400 != 0) hiRef - 0x800000 else hiRef
        val blLo = lo and 0x7FF; val loOfs = blLo shl 1
        return f + 4 + hiSigned + loOfs
    }

    // Geschätztes Funktionsende: höchstens `limit` Bytes, spätestens am ersten Literal-Pool
    private fun fnEnd(rom: LittleEndianReader, f: Int, limit: Int): Int {
        // An out-of-range start returns f itself, so every caller's length check fails. Each
        // pc-relative literal ahead of the current end pulls the end back to that literal, because
        // the pool follows the code.
        if (f < 0 || f >= rom.limit()) return f
        var hardLimit = minOf(rom.limit() - 2, f + limit)
        var at = f
        while (at < hardLimit) {
            val h = half(rom, at)
            if (h and 0xF800 == 0x4800) {
                val base = (at + 4) and 3.inv()
                val lit = base + 4 * (h and 0xFF)
                if (lit >= at + 2 && lit < hardLimit) hardLimit = lit
            }
            at += 2
        }
        return hardLimit
    }

    /**
     * ROM base address. File offset 0 maps to 0x08000000.
     */
    private const val TC = 0x08000000L

    // Hex-Signatur, "??" steht für ein beliebiges Byte
    private fun parseSignature(hex: String): IntArray {
        // Two hex characters make one byte, and a trailing odd character is ignored.
        val n = hex.length / 2
        val out = IntArray(n)
        for (i in 0 until n) {
            val b = hex.substring(2 * i, 2 * i + 2)
            out[i] = if (b == "??") ANY else b.toInt(16)
        }
        return out
    }

    /**
     * Clears the Thumb bit and subtracts the ROM base. For example, 0x08123457 gives 0x123456.
     */
    private fun toCodeOffset(w: Long) = ((w and 1L.inv()) - TC).toInt()
    private fun isEwram(a: Long) = a in 0x02000000L..0x0203FFFFL
    private fun isIwram(a: Long) = a in 0x03000000L..0x03007FFFL
    /**
     * An odd pointer into either 0x08000001–0x09FFFFFF or 0x0A000001–0x0BFFFFFF. specialFn
     * subtracts whichever base applies. For example, 0x0A000101 gives 0x100.
     */
    private fun isSpecialPtr(w: Long) = w and 1L == 1L &&
        (w in 0x08000001L..0x09FFFFFFL || w in 0x0A000001L..0x0BFFFFFFL)

    private fun isThumbRom(w: Long) = w and 1L == 1L && w in 0x08000001L..0x09FFFFFFL
    private fun specialFn(w: Long): Int {
        val off = w and 1L.inv()
        return (off - if (w < 0x0A000000L) TC else 0x0A000000L).toInt()
    }

    /**
     * -1 can never equal a byte masked to 0..255.
     */
    private const val ANY = -1

    /**
     * runScript writes to the same address, 0x0203FFD8.
     */
    const val SCRIPT = 0x0203FFD8L

    /**
     * HEAL is checked against the first entry of each agbcc candidate table. The other signatures
     * are checked against table entries or, for WINDOW_FRAME, against the whole ROM.
     */
    private val HEAL = parseSignature("f0b557464e464546e0b481b0002080462a480078804549d229498a466e466420444644435444201c")

    private val NICKNAME =
        parseSignature("70b556464d46444670b482b02648814600886421884641464143081c234e8019234a0221????????4946088841464143081c80191f498a4602215246????????")

    private val FORGET =
        parseSignature("70b5464640b416488046008864267043144d4019144c22780021????????41460888704340192178????????2488022c10d80b4801886420")

    private val RELEARN =
        parseSignature("00b581b0????????07480a21????????012040420021009100221023????????")

    private val RELEARN_TASK = parseSignature(
        "10b50006040e0948c17980200840002808d10748????????064907480860201c????????10bc01bc"
    )

    private val WINDOW_FRAME = parseSignature(
        "00b50748007802280ed1064a1078042108431070802189000020????????0be0????????????????????????802189000020f022????????852189000020e022????????"
    )
    private val OT_ID =
        parseSignature("10b5????????041c07480188642048430649401801210022????????844209d103490020")

    /**
     * Keyed by fileKey and guarded by lock. It holds null results too, and nothing in the object
     * removes entries.
     */
    private val cache = HashMap<String, Found?>()
    private val lock = Any()
}

private const val MON_PERSONALITY = 0
/**
 * getMonData field ids. Move slot k is read as monFieldShift + MON_MOVE1 + k.
 */
private const val MON_MOVE1 = 13
private const val MON_IS_EGG = 45
private const val MOVE_SURF = 57L

/**
 * Low byte first. For example, 0x10E becomes 0E 01.
 */
private fun le16(v: Int): ByteArray = byteArrayOf(v.toByte(), (v shr 8).toByte())

private fun le32(v: Long): ByteArray = ByteArray(4) { (v shr (it * 8)).toInt().toByte() }

/** Null when the hooks check out and the field is free; otherwise why no script may run. */
private fun centerGate(fns: FieldItemFns, busy: Boolean, g: GameCalls): CenterResult? =
    if (fns.pc != null && fieldItemCodeMatches(fns, g::read) && pcCodeMatches(fns.pc, g::read)) {
        // A caller-reported busy state, or a nonzero result from fieldControlsLocked, gives
        // NOT_NOW. A failed hook check gives FAILED instead.
        if (!busy && g.call(fns.fieldControlsLocked) == 0L) null else CenterResult.NOT_NOW
    } else {
        CenterResult.FAILED
    }

/** The party mon's address if the slot still holds the same non-egg mon, else the refusal. */
private fun centerMon(fns: FieldItemFns, slot: Int, personality: Long, g: GameCalls): Pair<Int?, CenterResult?> {
    val party = fns.party ?: return null to CenterResult.FAILED
    // The count byte is capped at 6. A slot at or beyond the count is treated as a party change.
    val count = (g.read(party.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
    if (slot in 0 until count) {
        val mon = (party.party + slot * party.monStride).toInt()
        // Only the low 32 bits of the personality are compared. A different value means the slot
        // now holds another mon.
        if ((g.call(party.getMonData, mon, MON_PERSONALITY) and 0xFFFFFFFFL) != personality) {
            return null to CenterResult.PARTY_CHANGED
        }
        if (g.call(party.getMonData, mon, party.isEggField()) != 0L) {
            return null to CenterResult.EGG
        }
        return mon to null
    }
    return null to CenterResult.PARTY_CHANGED
}

/** Copies the script to its fixed buffer and hands it to the game's script setup. */
private fun runScript(fns: FieldItemFns, script: ByteArray, g: GameCalls): CenterResult {
    // pc!! throws when pc is null. Every caller wraps this in runCatching, so that case ends as
    // FAILED or false.
    if (!g.write(0x0203FFD8L, script)) return CenterResult.FAILED
    val pc = fns.pc!!
    g.call(pc.setupScript, 0x0203FFD8)
    return CenterResult.OK
}

fun centerHeal(fns: FieldItemFns, c: PokemonCenter.Found, busy: Boolean, g: GameCalls): CenterResult = runCatching {
    // A return inside the runCatching block leaves centerHeal directly with the gate's result. Any
    // exception becomes FAILED.
    centerGate(fns, busy, g)?.let { return it }
    val s = byteArrayOf() + le16(c.heal) + byteArrayOf() + le16(c.healSong) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

fun centerNickname(
    fns: FieldItemFns, c: PokemonCenter.Found, slot: Int, personality: Long, busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    // Without a nickname special, the function fails before touching the game.
    val nick = c.nickname ?: return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    // Re-check the mon after the gates
    centerMon(fns, slot, personality, g).second?.let { return it }
    // A traded mon's nickname can't be changed
    c.otIdNotPlayers?.let {
        // The slot must be in var8004 before the OT-id routine runs. A nonzero byte at varResult
        // then means TRADED. Without that routine, this check is skipped.
        g.write(c.var8004, le16(slot))
        g.call(it)
        if (g.read(c.varResult, 1)[0].toInt() and 0xFF != 0) return CenterResult.TRADED
    }
    val s = byteArrayOf() + le16(slot) + byteArrayOf() + le16(nick) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

fun centerForget(
    fns: FieldItemFns, c: PokemonCenter.Found, slot: Int, personality: Long,
    moveIndex: Int, move: Int, busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    val forget = c.forget ?: return CenterResult.FAILED
    val p = fns.party ?: return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    val (addr, failed) = centerMon(fns, slot, personality, g)
    if (failed != null) return failed
    val field = p.monFieldShift + MON_MOVE1

    // All four moves are read before moveIndex is validated, and addr is non-null whenever failed
    // is null.
    val moves = (0 until 4).map { g.call(p.getMonData, addr!!, field + it) }
    if (moveIndex < 0 || moveIndex >= 4) return CenterResult.PARTY_CHANGED
    // A changed move, or an empty one, means the party changed since the caller looked.
    if (moves[moveIndex] != move.toLong() || move == 0) return CenterResult.PARTY_CHANGED
    // Refuse to forget the only move, or Surf when no other party mon knows it
    if (moves.count { it != 0L } <= 1) return CenterResult.LAST_MOVE
    // Skipped while HmFree.active. Otherwise every non-egg party mon except this slot is searched
    // for Surf. For example, with three mons and slot 1, slots 0 and 2 are checked.
    if (move.toLong() == MOVE_SURF && !HmFree.active) {
        val n = (g.read(p.partyCount, 1)[0].toInt() and 0xFF).coerceAtMost(6)
        val others = (0 until n).filter { it != slot }
        val otherSurfer = others.any { i ->
            val a = (p.party + i * p.monStride).toInt()
            g.call(p.getMonData, a, p.isEggField()) == 0L &&
                (0 until 4).any { g.call(p.getMonData, a, field + it) == MOVE_SURF }
        }
        if (!otherSurfer) return CenterResult.LAST_SURFER
    }
    val s = byteArrayOf() + le16(slot) + byteArrayOf() + le16(moveIndex) + byteArrayOf() +
        le16(forget) + byteArrayOf() + le16(c.forgetSong) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

fun centerRelearnScript(
    fns: FieldItemFns, c: PokemonCenter.Found, slot: Int, personality: Long, busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    // Only the agbcc path sets relearnSpecial, and only for AXV/AXP codes, so other ROMs get
    // FAILED.
    val special = c.relearnSpecial ?: return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    centerMon(fns, slot, personality, g).second?.let { return it }
    val s = byteArrayOf() + le16(slot) + byteArrayOf() + le16(special) + byteArrayOf()
    runScript(fns, s, g)
}.getOrElse { CenterResult.FAILED }

/**
 * Locks the controls and fades the screen out ahead of the relearn screen; the caller then
 * hands the slot to [centerRelearnFinish].
 */
fun centerRelearnStart(
    fns: FieldItemFns, c: PokemonCenter.Found, tm: TmFns, slot: Int, personality: Long,
    busy: Boolean, g: GameCalls,
): CenterResult = runCatching {
    // Both the relearn data and the TM hooks must check out before the controls are locked and the
    // screen faded.
    if (c.relearn == null || !tmCodeMatches(tm, g::read)) return CenterResult.FAILED
    centerGate(fns, busy, g)?.let { return it }
    centerMon(fns, slot, personality, g).second?.let { return it }
    g.call(tm.lockControls)
    g.call(tm.fadeScreen, 1, 0)
    CenterResult.OK
}.getOrElse { CenterResult.FAILED }

/**
 * Re-checks the mon, then leaves the overworld for the relearn screen. On failure the screen is
 * faded back in and the controls unlocked.
 */
fun centerRelearnFinish(
    fns: FieldItemFns, c: PokemonCenter.Found, tm: TmFns, slot: Int, personality: Long,
    g: GameCalls, leftField: Boolean = false,
): Boolean {
    // This early return also skips the fade-in and unlock in the also block below.
    if (leftField) {
        return false
    }
    val relearn = c.relearn ?: return false
    return runCatching {
        // Each step runs only if the one before succeeded: the re-check, writing the slot to
        // var8004, and running an empty script.
        if (centerMon(fns, slot, personality, g).second != null || !g.write(c.var8004, le16(slot)) ||
            runScript(fns, byteArrayOf(), g) != CenterResult.OK
        ) {
            false
        } else {
            // The window-frame routine runs only when it was found. On FireRed-style codes relearn
            // exists only if it was found.
            c.windowFrame?.let { g.call(it) }
            g.call(tm.cleanupOverworld)
            // continueScript must be stored in fieldCallback before init becomes the main
            // callback.
            g.write(relearn.fieldCallback, le32(relearn.continueScript))
            g.call(tm.setMainCallback2, relearn.init.toInt())
            true
        }
    }.getOrDefault(false).also { ok ->
        if (!ok) runCatching {
            g.call(tm.fadeScreen, 0, 0)
            g.call(tm.unlockControls)
        }
    }
}

/** Level-up moves the mon has reached but doesn't know, or null without a level-up list. */
fun relearnableMoves(
    tables: PokedexTables, guide: GuideTables?, species: Int, level: Int, known: Collection<Int>,
): List<Int>? =
    DexDetails.levelUp(tables, guide, species)?.let { moves ->
        moves.filter { it.level <= level && it.move != 0 && it.move !in known }
            .map { it.move }
            .distinct()
    }
