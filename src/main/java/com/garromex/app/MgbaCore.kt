/*
 * Declares the Kotlin side of the app's JNI bridge to the native garromex library as one object
 * holding Int constants and `external` functions whose bodies live in that library. The init block
 * loads the library, so it must succeed before any external function can run. The first call that
 * reaches MgbaCore triggers that load, including calls forwarded by MgbaEmulatorCore,
 * MgbaLinkEngine and MgbaPartnerCore. Constants are grouped by prefix (FIELD_, FLIGHT_,
 * NDS_ACTION_, PLATFORM_, STATE_), and each group is its own numeric space. If the loaded library
 * has no symbol for a declared function, the JVM throws UnsatisfiedLinkError when that function is
 * first called, not at load time.
 */
package com.garromex.app

import com.garromex.app.companion.i18n.AppLanguage
import java.nio.ByteBuffer

object MgbaCore {
    /**
     * The 19 FIELD_ values are distinct powers of two from 1 (2^0) through 262144 (2^18), so any
     * combination fits in one Int and a single flag is tested with `(mask and FIELD_X) != 0`. For
     * example, FIELD_KNOWN or FIELD_TEXT gives 1 or 8 = 9. Any new flag must take an unused bit,
     * starting at 524288, or it will collide with an existing one.
     */
    const val FIELD_AVATAR = 128
    const val FIELD_BATTLE = 4
    const val FIELD_BATTLE_INPUT = 1024
    const val FIELD_BIKE = 16
    const val FIELD_DARK_BOTTOM = 65536
    const val FIELD_DARK_TOP = 32768
    const val FIELD_KNOWN = 1
    const val FIELD_LOCKED = 2
    const val FIELD_MENU = 512
    const val FIELD_SCREEN = 256
    const val FIELD_SURF = 64
    const val FIELD_TEXT = 8
    const val FIELD_TOP_ONLY = 131072
    const val FIELD_TOUCH = 2048
    const val FIELD_TOUCH_BATTLE_MENU = 4096
    const val FIELD_TOUCH_FADES = 16384
    const val FIELD_TOUCH_ONLY = 8192
    const val FIELD_WILD_HELD = 32
    const val FIELD_WINDOW = 262144
    /**
     * FLIGHT_ codes span -4..-1 and 0..4. FLIGHT_OK and FLIGHT_IDLE are both 0, so a value of 0
     * cannot tell them apart. A `when` that lists both only ever takes the first of the two
     * branches for 0.
     */
    const val FLIGHT_BUSY = -2
    const val FLIGHT_DISMOUNT = 4
    const val FLIGHT_FLYING = 2
    const val FLIGHT_IDLE = 0
    const val FLIGHT_LANDING = 3
    const val FLIGHT_NOT_CONFIGURED = -1
    const val FLIGHT_NOT_NOW = -3
    const val FLIGHT_NOT_ON_FOOT = -4
    const val FLIGHT_OK = 0
    const val FLIGHT_TAKING_OFF = 1
    /**
     * The NDS_ACTION_ values are 1 through 5, listed here alphabetically rather than numerically.
     * None of them is 0, so 0 never matches an action.
     */
    const val NDS_ACTION_FLY = 3
    const val NDS_ACTION_FLY_CHECK = 2
    const val NDS_ACTION_ITEM = 4
    const val NDS_ACTION_PC = 1
    const val NDS_ACTION_TRADE_EVO = 5
    /**
     * PLATFORM_GBA is 0, so an Int that was never set compares equal to it. Code that must tell
     * "unset" apart from GBA needs a separate check.
     */
    const val PLATFORM_GB = 1
    const val PLATFORM_GBA = 0
    const val PLATFORM_NDS = 2
    /**
     * STATE_OTHER_CORE has the same numeric value as PLATFORM_NDS. Compare it only against values
     * from the same source, never across groups.
     */
    const val STATE_OTHER_CORE = 2

    /**
     * This runs once, on first access to MgbaCore, which includes the first call through any
     * wrapper that forwards here. On Android it loads libgarromex.so. If loading fails, the
     * initializer throws and every later access to MgbaCore fails too.
     */
    init { System.loadLibrary("garromex") }

    /** DS firmware language index for the app language; any other language maps to 1. */
    fun dsFirmwareLanguage(lang: AppLanguage): Int = when (lang) {
        // Branches are checked in order. For example, AppLanguage.FR returns 2. A language with no
        // branch falls to `else` and returns 1, which no named branch returns.
        AppLanguage.JA -> 0
        AppLanguage.FR -> 2
        AppLanguage.DE -> 3
        AppLanguage.IT -> 4
        AppLanguage.ES -> 5
        else -> 1
    }

    /**
     * All pk7z functions except pk7zOpen take a Long handle, and the per-entry ones also take an
     * Int index. pk7zOpen is the only one that takes a path, and it returns a LongArray rather
     * than a single Long.
     */
    external fun pk7zClose(handle: Long)
    external fun pk7zCount(handle: Long): Int
    external fun pk7zExtract(handle: Long, index: Int, outPath: String): Int
    external fun pk7zIsDir(handle: Long, index: Int): Boolean
    external fun pk7zName(handle: Long, index: Int): String
    external fun pk7zOpen(path: String): LongArray
    external fun pkBattleMenuHidden(): Int
    external fun pkBattleMenuHide(mode: Int, battleTypeFlags: Int)
    external fun pkBattleMenuSignWhy(): Int
    /**
     * `fn` is a Long while every argument is an Int, and the result is a Long. pkCall6 has the
     * same shape with two more Int arguments.
     */
    external fun pkCall(fn: Long, a0: Int, a1: Int, a2: Int, a3: Int): Long
    external fun pkCall6(fn: Long, a0: Int, a1: Int, a2: Int, a3: Int, a4: Int, a5: Int): Long
    external fun pkCallSafe(): Boolean
    external fun pkCheatsApply(text: String): Int
    external fun pkCheatsCheck(code: String, type: Int, directive: String): String
    external fun pkCoopAddMoney(amount: Int): Int
    external fun pkCoopBattleStarting(): Boolean
    external fun pkCoopEvolve(slot: Int): Int
    external fun pkCoopGiveMon(mon: ByteArray): Int
    external fun pkCoopInstall(): Boolean
    external fun pkCoopJoinKind(): Int
    external fun pkCoopJoinTrainers(): IntArray
    external fun pkCoopLinkBadBlocks(): ByteArray
    external fun pkCoopLinkBegin(
        master: Boolean, kind: Int, trainerA: Int, trainerB: Int, name: ByteArray,
        gender: Int, otId: Int,
    ): Boolean
    external fun pkCoopLinkCaught(): ByteArray
    /**
     * The return type is nullable, so Kotlin callers must handle null. MgbaLinkEngine.diag maps
     * null to an empty string.
     */
    external fun pkCoopLinkDiag(): String?
    external fun pkCoopLinkGive(block: ByteArray): Boolean
    external fun pkCoopLinkHostGo(name: ByteArray, gender: Int, otId: Int): Boolean
    external fun pkCoopLinkHostHold(): Boolean
    external fun pkCoopLinkInstall(): Boolean
    external fun pkCoopLinkLeave(blackout: Boolean)
    /**
     * This returns an Int, unlike pkCoopLinkHostGo which returns a Boolean. It takes the same
     * kind/trainerA/trainerB arguments as pkCoopLinkBegin, but no master flag.
     */
    external fun pkCoopLinkPartnerGo(kind: Int, trainerA: Int, trainerB: Int, name: ByteArray, gender: Int, otId: Int): Int
    external fun pkCoopLinkRefused(): String
    external fun pkCoopLinkReset()
    external fun pkCoopLinkResult(): ByteArray
    external fun pkCoopLinkState(): Int
    external fun pkCoopLinkTake(): ByteArray
    external fun pkCoopOnFreeField(): Boolean
    external fun pkCoopPartnerFree(): Boolean
    external fun pkCoopPrize(id: Int, single: Boolean): Int
    external fun pkCoopRefused(): String
    external fun pkCoopReleaseScript(): Int
    external fun pkCoopRemoveItem(item: Int, count: Int): Int
    external fun pkCoopSaveGame(): Int
    external fun pkCoopSetTrainerFlag(id: Int): Int
    external fun pkCoopStoryArm(trainerId: Int): Boolean
    external fun pkCoopStoryCancel(): Boolean
    external fun pkCoopStoryDisarm()
    external fun pkCoopStoryGo(master: Boolean, name: ByteArray, gender: Int, otId: Int): Boolean
    external fun pkCoopStoryState(): Int
    external fun pkCoopUninstall()
    external fun pkCoopWhiteOut(): Int
    external fun pkCoopWritePartyMon(slot: Int, mon: ByteArray): Int
    external fun pkDeinit()
    external fun pkFieldConfigure(crc: Int, wildFlag: Int, wildOff: Boolean)
    external fun pkFieldKnows(crc: Int): Boolean
    external fun pkFieldState(runIndoors: Boolean, wildKeep: Int): Int
    external fun pkFinishSave(maxFrames: Int): Int
    /**
     * This setter accepts null, as do pkFlightConfigure, pkFollowerSet, pkGbFollowSet,
     * pkLookRefresh, pkRideSet and pkPartnerSet. A Kotlin null reaches the native side as a null
     * reference, not as an empty array.
     */
    external fun pkFlightArea(bits: ByteArray?)
    external fun pkFlightAreaTurned(): Boolean
    external fun pkFlightConfigure(words: IntArray?)
    external fun pkFlightLand()
    external fun pkFlightRoute(dirs: ByteArray): Int
    external fun pkFlightRouteDone(): Int
    external fun pkFlightState(): Int
    external fun pkFlightTakeOff(): Int
    external fun pkFollowerSet(frames: ByteArray?, pal: ByteArray?)
    external fun pkFollowerShow(on: Boolean)
    external fun pkGbCallAt(at: Int, fn: Int, a: Int, b: Int, hl: Int): Boolean
    external fun pkGbFollowInfo(): String?
    external fun pkGbFollowRuns(): Boolean
    external fun pkGbFollowSet(argb: IntArray?)
    external fun pkGbFollowShow(on: Boolean)
    external fun pkInit(romPath: String, savePath: String): Boolean
    external fun pkLoadState(path: String): Boolean
    external fun pkLookRefresh(pal: ByteArray?): Boolean
    external fun pkNdsAction(action: Int, a0: Int, a1: Int, a2: Int, a3: Int): Int
    external fun pkNdsActionResults(seq: Int): IntArray
    external fun pkNdsActionStatus(seq: Int): Int
    external fun pkNdsBgm(): Int
    external fun pkNdsBgmState(): Int
    /**
     * Returns a java.nio.ByteBuffer, as do pkVideoBuffer and pkWideBuffer. Reading it uses
     * ByteBuffer's own position and limit.
     */
    external fun pkNdsBottomBuffer(): ByteBuffer
    external fun pkNdsCheats(words: IntArray, lengths: IntArray): Int
    external fun pkNdsCodeWrite(addr: Long, bytes: ByteArray): Boolean
    external fun pkNdsCore(): Int
    external fun pkNdsCpuBoost(on: Boolean)
    external fun pkNdsExpShare(mode: Int, mask: Int)
    external fun pkNdsFade(): Int
    external fun pkNdsGlFrameInfo(timestamp: Long, out: IntArray): Boolean
    external fun pkNdsGlPresented(): Boolean
    /**
     * `surface` is typed Any?, so the compiler accepts any object or null here. The argument's
     * real type is not checked on the Kotlin side.
     */
    external fun pkNdsGlSetWindow(surface: Any?)
    external fun pkNdsGpuSupported(): Int
    external fun pkNdsGpuWaits(): Boolean
    external fun pkNdsHmFree(on: Boolean)
    external fun pkNdsHmOwned(mask: Int)
    external fun pkNdsItemEffect(heal: Int, healDiv: Int, revive: Int, statusMask: Int, pp: Int, ppAll: Int)
    external fun pkNdsKeepItcm(addr: Int, bytes: ByteArray)
    external fun pkNdsKeepStartMenu(on: Boolean)
    external fun pkNdsKitArm9(size: Int)
    external fun pkNdsKitPort(base: Int, code: String, revision: Int, words: IntArray): Boolean
    external fun pkNdsLevelCap(level: Int)
    external fun pkNdsMusicFade(frames: Int)
    /**
     * Same shape as pkReadAudio and pkRenderReadAudio: the caller supplies the ShortArray and gets
     * an Int back.
     */
    external fun pkNdsMusicRead(out: ShortArray): Int
    external fun pkNdsMusicStart(): Boolean
    external fun pkNdsMusicStop()
    external fun pkNdsOtherVersion(quads: IntArray)
    external fun pkNdsScale(): Int
    external fun pkNdsSetCore(core: Int)
    external fun pkNdsSetDraw(draw: Boolean, drawNext: Boolean)
    external fun pkNdsSetLanguage(language: Int)
    external fun pkNdsSetScale(scale: Int)
    external fun pkNdsTouch(down: Boolean, x: Int, y: Int)
    external fun pkNdsWildRates(triples: IntArray)
    external fun pkPartnerPlace(
        visible: Boolean, fineX: Int, fineY: Int, frame: Int, hflip: Boolean,
        blobFrame: Int, bob: Int,
    )
    external fun pkPartnerSelf(): IntArray?
    external fun pkPartnerSet(art: ByteArray?)
    external fun pkPlatform(): Int
    external fun pkReadAudio(out: ShortArray): Int
    /**
     * pkReadBytes returns a ByteArray, while pkReadInto and pkRenderReadBytes differ in shape.
     * pkReadInto takes a caller-owned array and reports success as a Boolean, so repeated reads
     * can reuse one buffer.
     */
    external fun pkReadBytes(addr: Long, len: Int): ByteArray
    external fun pkReadInto(addr: Long, dst: ByteArray): Boolean
    external fun pkRenderDeinit()
    external fun pkRenderForceSong(addr: Long, songId: Int, alt: Int): Boolean
    external fun pkRenderGbCall(fn: Int, a: Int, c: Int, ret: Int): Boolean
    external fun pkRenderGbPark(spin: Int): Boolean
    /**
     * pkRenderInit takes only a ROM path, whereas pkInit also takes a save path. The other
     * pkRender* functions (RunFrame, ReadAudio, ReadBytes, SampleRate, Deinit) are declared
     * separately from their pk* counterparts.
     */
    external fun pkRenderInit(romPath: String): Boolean
    external fun pkRenderPark(spin: Long): Boolean
    external fun pkRenderReadAudio(out: ShortArray): Int
    external fun pkRenderReadBytes(addr: Long, len: Int): ByteArray
    external fun pkRenderRunFrame()
    external fun pkRenderSampleRate(): Int
    external fun pkRepalette(from: ByteArray, to: ByteArray): Int
    external fun pkRewindDrop()
    external fun pkRideSet(frames: ByteArray?, pal: ByteArray?, width: Int)
    external fun pkRideShow(on: Boolean)
    /**
     * Takes three IntArrays and one ByteArray and returns an Int. pkRomUnblock takes no arguments.
     */
    external fun pkRomBlocks(addrs: IntArray, lens: IntArray, crcs: IntArray, data: ByteArray): Int
    external fun pkRomCode(): String
    external fun pkRomPatch(expectAddr: Long, expect: ByteArray, addr: Long, value: ByteArray): Boolean
    external fun pkRomRead(off: Long, len: Int): ByteArray
    external fun pkRomSize(): Long
    external fun pkRomUnblock()
    external fun pkRomUnpatch()
    external fun pkRunFrame()
    external fun pkSampleRate(): Int
    external fun pkSaveDirty(): Boolean
    external fun pkSaveState(path: String): Boolean
    /**
     * The rate is passed as a Double, while pkSampleRate and pkRenderSampleRate return an Int.
     */
    external fun pkSetAudioRate(rate: Double)
    external fun pkSetClockOffset(seconds: Long)
    external fun pkSetKeys(mask: Int)
    external fun pkSetRewind(entries: Int)
    external fun pkSetRewinding(on: Boolean)
    external fun pkSetTint(r: Int, g: Int, b: Int)
    external fun pkStateMatchesSave(path: String): Int
    external fun pkVideoBuffer(): ByteBuffer
    external fun pkVideoHeight(): Int
    external fun pkVideoWidth(): Int
    /**
     * The pkWide*, pkFieldConfigure and pkFieldKnows functions are keyed by an Int crc.
     * pkWideAddDerived also takes a second crc and a row IntArray, the same type pkWideRow
     * returns.
     */
    external fun pkWideAddDerived(crc: Int, baseCrc: Int, row: IntArray): Boolean
    external fun pkWideBuffer(): ByteBuffer
    external fun pkWideConfigure(crc: Int)
    external fun pkWideFault(): Int
    external fun pkWideHeight(): Int
    external fun pkWideInBattle(): Boolean
    external fun pkWideInMenu(): Boolean
    external fun pkWideKnows(crc: Int): Boolean
    external fun pkWideMenuWide(wide: Boolean)
    external fun pkWideRow(crc: Int): IntArray
    external fun pkWideScene(): Int
    external fun pkWideSetDraw(draw: Boolean)
    external fun pkWideSetView(x: Int, y: Int, w: Int, h: Int)
    external fun pkWideSkipped(): Boolean
    external fun pkWideWantsClose(): Boolean
    external fun pkWideWidth(): Int
    /**
     * Reports its result as a Boolean, like pkReadInto and pkNdsCodeWrite.
     */
    external fun pkWriteBytes(addr: Long, bytes: ByteArray): Boolean
}
