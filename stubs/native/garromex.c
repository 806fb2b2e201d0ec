/*
 * Stand-in for the emulator engine (libgarromex.so: the GBA/GB/NDS cores, the render core, the
 * linked cores, the PC core, the co-op lock hook and the GPU clock latch), not the engine. It
 * runs no game code: it keeps the loaded ROM and a RAM laid out as the console's memory map,
 * answers memory reads and writes from them, gives blank frames (opaque black; a DS touch screen's grey) and silence, and
 * saves and loads states as snapshots of that memory; rewind is a ring of such snapshots and
 * cheats are accepted and stored; ROM blocks (the worn look, a wild pin) are written over the
 * loaded ROM where its bytes match, and put back. EXPAND's registry keeps the wide rows the app
 * adds (pkWideAddDerived; the engine's own tables are not here), and a game configured by one draws
 * its wide view as a blank frame of the window's size. Everything else gives the neutral answer (0,
 * false, empty, null). Built by pom.xml with gcc into target/native/libgarromex.so.
 *
 * Memory map (bus addresses, as the callers read them):
 *   GBA: BIOS 0x00000000, EWRAM 0x02000000 (256 KiB), IWRAM 0x03000000 (32 KiB), I/O 0x04000000,
 *        palette 0x05000000, VRAM 0x06000000, OAM 0x07000000, ROM 0x08000000 (mirrors 0x0A/0x0C),
 *        save memory 0x0E000000 (the save file, 128 KiB when there is none).
 *   GB:  the 64 KiB bus, ROM banks 0-1 at 0x0000, cartridge RAM (the save file) at 0xA000.
 *   NDS: ITCM 0x01000000, main RAM 0x02000000 (4 MiB; the ARM9 binary at its load address and the
 *        cartridge header at 0x027FFE00), shared WRAM 0x03000000, I/O, palette, VRAM, OAM, the
 *        cart ROM read-only at 0x08000000 (as the core answers reads of the cart, its header
 *        first), and the save file at 0x0E000000 (no bus address on the console; kept there for
 *        snapshots).
 */
#include "standin.h"

#define PLATFORM_GBA 0
#define PLATFORM_GB 1
#define PLATFORM_NDS 2
#define STATE_OTHER_CORE 2

typedef struct {
    int loaded, platform;
    uint8_t *rom;
    size_t romLen;
    char *savePath;
    Memory mem;
    uint8_t *sram, *flushed;   /* save memory and what the save file last held */
    uint32_t sramSize;
    double rate;
    int64_t pending;           /* audio shorts owed since the last read */
    uint64_t frames;
    int keys;
    /* The ROM blocks written over the ROM (the worn look, a wild pin): offset, length and the
       bytes each covered, put back by pkRomUnblock or the next pkRomBlocks. */
    int blocks;
    uint32_t blockOff[64], blockLen[64];
    uint8_t *blockWas[64];
} Core;

static const char MAGIC[8] = {'G', 'M', 'X', 'S', 'T', 'U', 'B', '1'};

static uint32_t crc32_of(const uint8_t *p, size_t n) {
    uint32_t c = 0xFFFFFFFFu;
    for (size_t i = 0; i < n; i++) {
        c ^= p[i];
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1u)));
    }
    return ~c;
}

/* Puts back the ROM bytes the blocks covered, last first. */
static void rom_unblock(Core *c) {
    while (c->blocks > 0) {
        int i = --c->blocks;
        memcpy(c->rom + c->blockOff[i], c->blockWas[i], c->blockLen[i]);
        free(c->blockWas[i]);
    }
}

static void core_close(Core *c) {
    if (!c->loaded) return;
    rom_unblock(c);
    mem_free(&c->mem);
    free(c->rom); free(c->sram); free(c->flushed); free(c->savePath);
    double rate = c->rate;
    memset(c, 0, sizeof *c);
    c->rate = rate;
}

static int ends_with(const char *s, const char *ext) {
    size_t n = strlen(s), e = strlen(ext);
    return n >= e && strcasecmp(s + n - e, ext) == 0;
}

static int detect(const char *path, const uint8_t *rom, size_t len) {
    if (ends_with(path, ".gba")) return PLATFORM_GBA;
    if (ends_with(path, ".gb") || ends_with(path, ".gbc")) return PLATFORM_GB;
    if (ends_with(path, ".nds") || ends_with(path, ".dsi")) return PLATFORM_NDS;
    if (len > 0xB2 && rom[0xB2] == 0x96) return PLATFORM_GBA;
    if (len > 0x108 && rom[0x104] == 0xCE && rom[0x105] == 0xED) return PLATFORM_GB;
    return len >= 0x200 ? PLATFORM_NDS : PLATFORM_GBA;
}

static uint32_t rd32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* Loads the ROM and the save file and lays out the memory; 0 when the ROM can't be read. */
static int core_open(Core *c, const char *romPath, const char *savePath) {
    core_close(c);
    size_t len = 0;
    uint8_t *rom = read_file(romPath, &len);
    if (!rom || len == 0) { free(rom); return 0; }
    c->rom = rom; c->romLen = len;
    c->platform = detect(romPath, rom, len);
    c->savePath = savePath ? strdup(savePath) : NULL;
    size_t saveLen = 0;
    uint8_t *save = savePath ? read_file(savePath, &saveLen) : NULL;
    c->sramSize = saveLen ? (uint32_t)saveLen : (c->platform == PLATFORM_GB ? 0x8000 : 0x20000);
    c->sram = calloc(c->sramSize, 1);
    if (save) memcpy(c->sram, save, saveLen);
    free(save);
    c->flushed = malloc(c->sramSize);
    memcpy(c->flushed, c->sram, c->sramSize);
    Memory *m = &c->mem;
    if (c->platform == PLATFORM_GBA) {
        mem_add(m, 0x00000000, 0x4000, 0x4000, NULL, 0);
        mem_add(m, 0x02000000, 0x1000000, 0x40000, NULL, 1);
        mem_add(m, 0x03000000, 0x1000000, 0x8000, NULL, 1);
        mem_add(m, 0x04000000, 0x400, 0x400, NULL, 1);
        mem_add(m, 0x05000000, 0x1000000, 0x400, NULL, 1);
        mem_add(m, 0x06000000, 0x18000, 0x18000, NULL, 1);
        mem_add(m, 0x07000000, 0x1000000, 0x400, NULL, 1);
        mem_add(m, 0x08000000, 0x2000000, (uint32_t)len, rom, 0);
        mem_alias(m, 7, 0x0A000000);
        mem_alias(m, 7, 0x0C000000);
        mem_add(m, 0x0E000000, 0x1000000, c->sramSize, c->sram, 1);
    } else if (c->platform == PLATFORM_GB) {
        mem_add(m, 0xA000, 0x2000, c->sramSize, c->sram, 1);
        mem_add(m, 0x0000, 0x10000, 0x10000, NULL, 1);
        memcpy(m->r[1].data, rom, len < 0x8000 ? len : 0x8000);
    } else {
        mem_add(m, 0x01000000, 0x1000000, 0x8000, NULL, 1);
        mem_add(m, 0x02000000, 0x1000000, 0x400000, NULL, 1);
        mem_add(m, 0x03000000, 0x1000000, 0x8000, NULL, 1);
        mem_add(m, 0x04000000, 0x2000, 0x2000, NULL, 1);
        mem_add(m, 0x05000000, 0x1000000, 0x800, NULL, 1);
        mem_add(m, 0x06000000, 0x1000000, 0x100000, NULL, 1);
        mem_add(m, 0x07000000, 0x1000000, 0x800, NULL, 1);
        mem_add(m, 0x0E000000, 0x1000000, c->sramSize, c->sram, 1);
        mem_add(m, 0x08000000, 0x2000000, (uint32_t)len, rom, 0);
        uint8_t *ram = m->r[1].data;
        if (len >= 0x200) {
            memcpy(ram + 0x3FFE00, rom, 0x170);
            uint32_t off = rd32(rom + 0x20), at = rd32(rom + 0x28), size = rd32(rom + 0x2C);
            if (at >= 0x02000000 && at < 0x02400000 && size <= 0x02400000 - at && off < len)
                memcpy(ram + (at - 0x02000000), rom + off, size < len - off ? size : len - off);
        }
    }
    if (c->rate <= 0) c->rate = 32768;
    c->keys = 0;
    c->loaded = 1;
    return 1;
}

static uint32_t core_tag(Core *c) { return fnv(c->rom, c->romLen) ^ (uint32_t)c->platform; }

static int save_dirty(Core *c) { return c->loaded && memcmp(c->sram, c->flushed, c->sramSize) != 0; }

static void save_flush(Core *c) {
    if (!save_dirty(c) || !c->savePath) return;
    if (write_file(c->savePath, c->sram, c->sramSize)) memcpy(c->flushed, c->sram, c->sramSize);
}

static void core_frame(Core *c) {
    if (!c->loaded) return;
    c->frames++;
    c->pending += (int64_t)(c->rate / 60.0) * 2;
    if (c->pending > 48000) c->pending = 48000;
}

static int video_w(Core *c) { return !c->loaded ? 0 : c->platform == PLATFORM_GB ? 160 : c->platform == PLATFORM_NDS ? 256 : 240; }
static int video_h(Core *c) { return !c->loaded ? 0 : c->platform == PLATFORM_GB ? 144 : c->platform == PLATFORM_NDS ? 192 : 160; }

static uint32_t video[256 * 192], bottom[256 * 192];

/* A frame is a plain placeholder of one colour with the same bytes as RGBA and as ARGB ints: the picture opaque black,
   a DS touch screen grey, so that a try sees where the layout puts it against the black around it. */
static jobject frame_buffer(JNIEnv *env, uint32_t *px, int w, int h, uint32_t colour) {
    if (w <= 0 || h <= 0) { w = 256; h = 192; }
    for (size_t i = 0; i < (size_t)w * h; i++) px[i] = colour;
    return (*env)->NewDirectByteBuffer(env, px, (jlong)w * h * 4);
}

/* EXPAND: the rows added through pkWideAddDerived (a game kit's, a proven hack's), by the ROM's CRC; the wide view and
   the field reads know such a ROM on its base build's engine. The configured game (0: off) draws, from the frame after
   pkWideSetView, a window of that size (up to 800x800), blank here; 0x0 while none is set. */
#define WIDE_ROWS 64
#define WIDE_MAX 800
static struct { jint crc; jint *row; jsize len; } wideRows[WIDE_ROWS];
static int wideRowCount;
static jint wideGame, viewW, viewH, wideW, wideH;
static uint32_t wideFrame[WIDE_MAX * WIDE_MAX];

static int wide_row(jint crc) {
    for (int i = 0; i < wideRowCount; i++) if (wideRows[i].crc == crc) return i;
    return -1;
}

static void wide_off(void) { wideGame = viewW = viewH = wideW = wideH = 0; }

static jbyteArray read_bytes(JNIEnv *env, Core *c, jlong addr, jint len) {
    uint8_t *p = c->loaded && len >= 0 ? mem_at(&c->mem, (uint64_t)addr, (uint32_t)len, 0) : NULL;
    return p ? jbytes(env, p, (size_t)len) : NULL;
}

/* --- the main core ------------------------------------------------------------------------- */

static Core core;

/* Rewind: the newest snapshots, at most `rewindCap` of them and REWIND_BYTES in all. */
#define REWIND_BYTES (64u << 20)
static Buf *ring;
static int rewindCap, ringHead, ringCount, rewinding;
static size_t ringBytes;

static void ring_clear(void) {
    for (int i = 0; i < rewindCap; i++) { free(ring[i].p); ring[i] = (Buf){0}; }
    ringHead = ringCount = 0;
    ringBytes = 0;
}

static void ring_drop_oldest(void) {
    int i = (ringHead - ringCount + rewindCap) % rewindCap;
    ringBytes -= ring[i].len;
    free(ring[i].p); ring[i] = (Buf){0};
    ringCount--;
}

static void ring_step(void) {
    if (rewindCap <= 0 || !core.loaded) return;
    if (rewinding) {
        if (ringCount == 0) return;
        ringHead = (ringHead - 1 + rewindCap) % rewindCap;
        mem_restore(&core.mem, ring[ringHead].p, ring[ringHead].len);
        ringBytes -= ring[ringHead].len;
        free(ring[ringHead].p); ring[ringHead] = (Buf){0};
        ringCount--;
        return;
    }
    if (ringCount == rewindCap) ring_drop_oldest();
    Buf b = {0};
    mem_snapshot(&core.mem, &b);
    ring[ringHead] = b;
    ringHead = (ringHead + 1) % rewindCap;
    ringCount++;
    ringBytes += b.len;
    while (ringBytes > REWIND_BYTES && ringCount > 1) ring_drop_oldest();
}

static char *cheats;        /* the last cheat text applied */
static jint *ndsCheats;     /* the last DS cheat words */
static jsize ndsCheatWords;
static jlong clockOffset;
static int ndsCore, ndsScale = 1, ndsLanguage = 1;

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_garromex_app_MgbaCore_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static void undo_drop(void);

FN(jboolean, pkInit, jstring romPath, jstring savePath) {
    undo_drop();
    wide_off();                    /* and with EXPAND off */
    free(cheats); cheats = NULL;   /* a game opens without cheats */
    char *rom = jstr(env, romPath), *save = jstr(env, savePath);
    ring_clear();
    int ok = rom && core_open(&core, rom, save && *save ? save : NULL);
    free(rom); free(save);
    return ok;
}
FN(void, pkDeinit) { save_flush(&core); ring_clear(); undo_drop(); wide_off(); core_close(&core); }
FN(jint, pkPlatform) { return core.loaded ? core.platform : -1; }
FN(void, pkRunFrame) {
    core_frame(&core);
    ring_step();
    wideW = core.loaded && wideGame && viewW && viewH ? viewW : 0;
    wideH = wideW ? viewH : 0;
}
FN(void, pkSetKeys, jint mask) {
    core.keys = mask;
    uint8_t *reg = core.loaded && core.platform != PLATFORM_GB ? mem_at(&core.mem, 0x04000130, 2, 1) : NULL;
    if (reg) { uint16_t v = ~mask & 0x3FF; memcpy(reg, &v, 2); }  /* KEYINPUT, active low */
}
FN(jobject, pkVideoBuffer) { return frame_buffer(env, video, video_w(&core), video_h(&core), 0xFF000000u); }
FN(jint, pkVideoWidth) { return video_w(&core); }
FN(jint, pkVideoHeight) { return video_h(&core); }
FN(jobject, pkNdsBottomBuffer) { return frame_buffer(env, bottom, 256, 192, 0xFF686868u); }
FN(void, pkSetAudioRate, jdouble rate) { if (rate > 0) core.rate = rate; }
FN(jint, pkSampleRate) { return (jint)(core.rate > 0 ? core.rate : 32768); }
FN(jint, pkReadAudio, jshortArray out) { return silence(env, out, &core.pending); }

FN(jbyteArray, pkReadBytes, jlong addr, jint len) { return read_bytes(env, &core, addr, len); }
FN(jboolean, pkReadInto, jlong addr, jbyteArray dst) {
    if (!dst || !core.loaded) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, dst);
    uint8_t *p = mem_at(&core.mem, (uint64_t)addr, (uint32_t)n, 0);
    if (!p) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *)p);
    return JNI_TRUE;
}
FN(jboolean, pkWriteBytes, jlong addr, jbyteArray bytes) { return core.loaded && write_mem(env, &core.mem, (uint64_t)addr, bytes); }
FN(jboolean, pkNdsCodeWrite, jlong addr, jbyteArray bytes) { return core.loaded && write_mem(env, &core.mem, (uint64_t)addr, bytes); }
FN(void, pkNdsKeepItcm, jint addr, jbyteArray bytes) { if (core.loaded) write_mem(env, &core.mem, (uint32_t)addr, bytes); }

FN(jstring, pkRomCode) {
    char code[17] = {0};
    if (core.loaded && core.platform == PLATFORM_GBA && core.romLen >= 0xB0) memcpy(code, core.rom + 0xAC, 4);
    else if (core.loaded && core.platform == PLATFORM_NDS && core.romLen >= 0x10) memcpy(code, core.rom + 0x0C, 4);
    else if (core.loaded && core.platform == PLATFORM_GB && core.romLen >= 0x144) memcpy(code, core.rom + 0x134, 16);
    for (int i = 0; i < 16; i++) if (code[i] && (code[i] < 0x20 || code[i] > 0x7E)) code[i] = 0;
    return (*env)->NewStringUTF(env, code);
}
FN(jlong, pkRomSize) { return core.loaded ? (jlong)core.romLen : 0; }
FN(jbyteArray, pkRomRead, jlong off, jint len) {
    if (!core.loaded || off < 0 || len < 0 || (uint64_t)off + (uint64_t)len > core.romLen) return NULL;
    return jbytes(env, core.rom + off, (size_t)len);
}

/* ROM patches: each write is checked against the expected bytes and can be undone. */
typedef struct { uint8_t *at; uint8_t *old; size_t n; } Undo;
static Undo *undo;
static int undoCount;

static uint8_t *rom_at(jlong addr, size_t n) {
    if (core.platform == PLATFORM_NDS) return mem_at(&core.mem, (uint64_t)addr, (uint32_t)n, 1);
    uint64_t off = core.platform == PLATFORM_GBA && addr >= 0x08000000 ? (uint64_t)addr & 0x1FFFFFF : (uint64_t)addr;
    return off + n <= core.romLen ? core.rom + off : NULL;
}
FN(jboolean, pkRomPatch, jlong expectAddr, jbyteArray expect, jlong addr, jbyteArray value) {
    if (!core.loaded || !expect || !value) return JNI_FALSE;
    jsize en = (*env)->GetArrayLength(env, expect), vn = (*env)->GetArrayLength(env, value);
    uint8_t *e = rom_at(expectAddr, en), *v = rom_at(addr, vn);
    if (!e || !v) return JNI_FALSE;
    jbyte *want = (*env)->GetByteArrayElements(env, expect, NULL);
    int same = memcmp(e, want, en) == 0;
    (*env)->ReleaseByteArrayElements(env, expect, want, JNI_ABORT);
    if (!same) return JNI_FALSE;
    undo = realloc(undo, sizeof(Undo) * (undoCount + 1));
    undo[undoCount].at = v; undo[undoCount].n = vn;
    undo[undoCount].old = malloc(vn ? vn : 1); memcpy(undo[undoCount].old, v, vn);
    undoCount++;
    (*env)->GetByteArrayRegion(env, value, 0, vn, (jbyte *)v);
    return JNI_TRUE;
}
static void undo_run(int put_back) {
    while (undoCount > 0) {
        Undo *u = &undo[--undoCount];
        if (put_back) memcpy(u->at, u->old, u->n);
        free(u->old);
    }
}
static void undo_drop(void) { undo_run(0); }
FN(void, pkRomUnpatch) { undo_run(core.loaded); }

FN(jboolean, pkSaveState, jstring path) {
    char *p = jstr(env, path);
    int ok = p && core.loaded && state_save(&core.mem, p, MAGIC, core_tag(&core));
    free(p);
    return ok;
}
FN(jboolean, pkLoadState, jstring path) {
    char *p = jstr(env, path);
    int ok = p && core.loaded && state_load(&core.mem, p, MAGIC, core_tag(&core));
    free(p);
    return ok;
}
/* 1: the state holds the save memory as the save file has it now, 0: it doesn't, 2: not a state of this core. */
FN(jint, pkStateMatchesSave, jstring path) {
    char *p = jstr(env, path);
    size_t len = 0;
    uint8_t *s = p ? read_file(p, &len) : NULL;
    free(p);
    if (!s || len < 12 || memcmp(s, MAGIC, 8) != 0) { free(s); return STATE_OTHER_CORE; }
    int match = 0;
    if (core.loaded) {
        /* restore into a copy of the memory whose regions are fresh buffers, then compare the save */
        Memory copy = core.mem;
        uint8_t *sram = NULL;
        for (int i = 0; i < copy.n; i++) {
            if (!copy.r[i].writable || copy.r[i].alias) continue;
            copy.r[i].data = calloc(copy.r[i].size, 1);
            if (core.mem.r[i].data == core.sram) sram = copy.r[i].data;
        }
        match = mem_restore(&copy, s + 12, len - 12) && sram && memcmp(sram, core.flushed, core.sramSize) == 0;
        for (int i = 0; i < copy.n; i++) if (copy.r[i].writable && !copy.r[i].alias) free(copy.r[i].data);
    }
    free(s);
    return match;
}
FN(jboolean, pkSaveDirty) { return save_dirty(&core); }
FN(jint, pkFinishSave, jint maxFrames) { save_flush(&core); return 0; }

FN(void, pkSetRewind, jint entries) {
    ring_clear();
    free(ring);
    rewindCap = entries > 0 ? entries : 0;
    ring = rewindCap ? calloc(rewindCap, sizeof(Buf)) : NULL;
}
FN(void, pkSetRewinding, jboolean on) { rewinding = on; }
FN(void, pkRewindDrop) { if (ring) ring_clear(); }

/* Cheats: a line of hex digits (with spaces, ':' or '+') is taken; the text is kept as applied. */
FN(jstring, pkCheatsCheck, jstring code, jint type, jstring directive) {
    char *c = jstr(env, code), *d = jstr(env, directive);
    Buf b = {0};
    buf_put(&b, d ? d : "", d ? strlen(d) : 0);
    buf_put(&b, "\n", 1);
    for (char *line = c; line && *line;) {
        char *end = strchr(line, '\n');
        size_t n = end ? (size_t)(end - line) : strlen(line);
        int ok = 0, bad = 0;
        for (size_t i = 0; i < n; i++) {
            char ch = line[i];
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) ok = 1;
            else if (ch != ' ' && ch != ':' && ch != '+' && ch != '\r' && ch != '\t') bad = 1;
        }
        buf_put(&b, ok && !bad ? "1" : "0", 1);
        line = end ? end + 1 : NULL;
    }
    buf_put(&b, "", 1);
    jstring out = (*env)->NewStringUTF(env, (char *)b.p);
    free(b.p); free(c); free(d);
    return out;
}
FN(jint, pkCheatsApply, jstring text) {
    free(cheats);
    cheats = jstr(env, text);
    int n = 0;
    for (char *p = cheats; p && *p; p++) if ((p == cheats || p[-1] == '\n') && *p != '\n') n++;
    return n;
}
/* The cheat text last applied, null when none since the game opened (read by the tests' StandInCheats). */
JNIEXPORT jstring JNICALL Java_com_garromex_app_StandInCheats_applied(JNIEnv *env, jobject self) {
    return cheats ? (*env)->NewStringUTF(env, cheats) : NULL;
}
FN(jint, pkNdsCheats, jintArray words, jintArray lengths) {
    free(ndsCheats); ndsCheats = NULL; ndsCheatWords = 0;
    if (!words || !lengths) return 0;
    ndsCheatWords = (*env)->GetArrayLength(env, words);
    ndsCheats = malloc(sizeof(jint) * (ndsCheatWords ? ndsCheatWords : 1));
    (*env)->GetIntArrayRegion(env, words, 0, ndsCheatWords, ndsCheats);
    return (*env)->GetArrayLength(env, lengths);
}

FN(void, pkSetClockOffset, jlong seconds) { clockOffset = seconds; }
FN(jint, pkNdsCore) { return ndsCore; }
FN(void, pkNdsSetCore, jint c) { ndsCore = c; }
FN(jint, pkNdsScale) { return ndsScale; }
FN(void, pkNdsSetScale, jint scale) { ndsScale = scale; }
FN(void, pkNdsSetLanguage, jint language) { ndsLanguage = language; }

/* --- the render core (music): a second core of its own ------------------------------------- */

static Core render;

FN(jboolean, pkRenderInit, jstring romPath) {
    char *rom = jstr(env, romPath);
    int ok = rom && core_open(&render, rom, NULL);
    free(rom);
    return ok;
}
FN(void, pkRenderDeinit) { core_close(&render); }
FN(void, pkRenderRunFrame) { core_frame(&render); }
FN(jint, pkRenderSampleRate) { return (jint)(render.rate > 0 ? render.rate : 32768); }
FN(jint, pkRenderReadAudio, jshortArray out) { return silence(env, out, &render.pending); }
FN(jbyteArray, pkRenderReadBytes, jlong addr, jint len) { return read_bytes(env, &render, addr, len); }
FN(jboolean, pkRenderForceSong, jlong addr, jint songId, jint alt) { return JNI_FALSE; }
FN(jboolean, pkRenderGbCall, jint fn, jint a, jint c, jint ret) { return JNI_FALSE; }
FN(jboolean, pkRenderGbPark, jint spin) { return JNI_FALSE; }
FN(jboolean, pkRenderPark, jlong spin) { return JNI_FALSE; }

/* --- 7z: no reader here; the caller falls back to its own on a LinkageError ----------------- */

static void no_7z(JNIEnv *env) {
    jclass e = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
    if (e) (*env)->ThrowNew(env, e, "the stand-in engine has no 7z reader");
}
FN(jlongArray, pk7zOpen, jstring path) { no_7z(env); return NULL; }
FN(jint, pk7zCount, jlong handle) { no_7z(env); return 0; }
FN(jint, pk7zExtract, jlong handle, jint index, jstring outPath) { no_7z(env); return -1; }
FN(jboolean, pk7zIsDir, jlong handle, jint index) { no_7z(env); return JNI_FALSE; }
FN(jstring, pk7zName, jlong handle, jint index) { no_7z(env); return NULL; }
FN(void, pk7zClose, jlong handle) {}

/* --- what needs the game's code running: neutral answers ----------------------------------- */

static jintArray no_ints(JNIEnv *env) { return (*env)->NewIntArray(env, 0); }
static jbyteArray no_bytes(JNIEnv *env) { return (*env)->NewByteArray(env, 0); }
static jstring no_text(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

FN(jint, pkBattleMenuHidden) { return 0; }
FN(void, pkBattleMenuHide, jint mode, jint battleTypeFlags) {}
FN(jint, pkBattleMenuSignWhy) { return 0; }
FN(jlong, pkCall, jlong fn, jint a0, jint a1, jint a2, jint a3) { return 0; }
FN(jlong, pkCall6, jlong fn, jint a0, jint a1, jint a2, jint a3, jint a4, jint a5) { return 0; }
FN(jboolean, pkCallSafe) { return JNI_FALSE; }
FN(jint, pkCoopAddMoney, jint amount) { return 0; }
FN(jboolean, pkCoopBattleStarting) { return JNI_FALSE; }
FN(jint, pkCoopEvolve, jint slot) { return 0; }
FN(jint, pkCoopGiveMon, jbyteArray mon) { return 0; }
FN(jboolean, pkCoopInstall) { return JNI_FALSE; }
FN(jint, pkCoopJoinKind) { return 0; }
FN(jintArray, pkCoopJoinTrainers) { return no_ints(env); }
FN(jbyteArray, pkCoopLinkBadBlocks) { return no_bytes(env); }
FN(jboolean, pkCoopLinkBegin, jboolean master, jint kind, jint trainerA, jint trainerB, jbyteArray name, jint gender, jint otId) { return JNI_FALSE; }
FN(jbyteArray, pkCoopLinkCaught) { return no_bytes(env); }
FN(jstring, pkCoopLinkDiag) { return NULL; }
FN(jboolean, pkCoopLinkGive, jbyteArray block) { return JNI_FALSE; }
FN(jboolean, pkCoopLinkHostGo, jbyteArray name, jint gender, jint otId) { return JNI_FALSE; }
FN(jboolean, pkCoopLinkHostHold) { return JNI_FALSE; }
FN(jboolean, pkCoopLinkInstall) { return JNI_FALSE; }
FN(void, pkCoopLinkLeave, jboolean blackout) {}
FN(jint, pkCoopLinkPartnerGo, jint kind, jint trainerA, jint trainerB, jbyteArray name, jint gender, jint otId) { return 0; }
FN(jstring, pkCoopLinkRefused) { return no_text(env); }
FN(void, pkCoopLinkReset) {}
FN(jbyteArray, pkCoopLinkResult) { return no_bytes(env); }
FN(jint, pkCoopLinkState) { return 0; }
FN(jbyteArray, pkCoopLinkTake) { return no_bytes(env); }
FN(jboolean, pkCoopOnFreeField) { return JNI_FALSE; }
FN(jboolean, pkCoopPartnerFree) { return JNI_FALSE; }
FN(jint, pkCoopPrize, jint id, jboolean single) { return 0; }
FN(jstring, pkCoopRefused) { return no_text(env); }
FN(jint, pkCoopReleaseScript) { return 0; }
FN(jint, pkCoopRemoveItem, jint item, jint count) { return 0; }
FN(jint, pkCoopSaveGame) { return 0; }
FN(jint, pkCoopSetTrainerFlag, jint id) { return 0; }
FN(jboolean, pkCoopStoryArm, jint trainerId) { return JNI_FALSE; }
FN(jboolean, pkCoopStoryCancel) { return JNI_FALSE; }
FN(void, pkCoopStoryDisarm) {}
FN(jboolean, pkCoopStoryGo, jboolean master, jbyteArray name, jint gender, jint otId) { return JNI_FALSE; }
FN(jint, pkCoopStoryState) { return 0; }
FN(void, pkCoopUninstall) {}
FN(jint, pkCoopWhiteOut) { return 0; }
FN(jint, pkCoopWritePartyMon, jint slot, jbyteArray mon) { return 0; }
FN(void, pkFieldConfigure, jint crc, jint wildFlag, jboolean wildOff) {}
FN(jboolean, pkFieldKnows, jint crc) { return wide_row(crc) >= 0; }
FN(jint, pkFieldState, jboolean runIndoors, jint wildKeep) { return 0; }
FN(void, pkFlightArea, jbyteArray bits) {}
FN(jboolean, pkFlightAreaTurned) { return JNI_FALSE; }
FN(void, pkFlightConfigure, jintArray words) {}
FN(void, pkFlightLand) {}
FN(jint, pkFlightRoute, jbyteArray dirs) { return 0; }
FN(jint, pkFlightRouteDone) { return 0; }
FN(jint, pkFlightState) { return 0; }
FN(jint, pkFlightTakeOff) { return -1; /* FLIGHT_NOT_CONFIGURED */ }
FN(void, pkFollowerSet, jbyteArray frames, jbyteArray pal) {}
FN(void, pkFollowerShow, jboolean on) {}
FN(jboolean, pkGbCallAt, jint at, jint fn, jint a, jint b, jint hl) { return JNI_FALSE; }
FN(jstring, pkGbFollowInfo) { return NULL; }
FN(jboolean, pkGbFollowRuns) { return JNI_FALSE; }
FN(void, pkGbFollowSet, jintArray argb) {}
FN(void, pkGbFollowShow, jboolean on) {}
FN(jboolean, pkLookRefresh, jbyteArray pal) { return JNI_FALSE; }
FN(jint, pkNdsAction, jint action, jint a0, jint a1, jint a2, jint a3) { return 0; }
FN(jintArray, pkNdsActionResults, jint seq) { return no_ints(env); }
FN(jint, pkNdsActionStatus, jint seq) { return 0; }
FN(jint, pkNdsBgm) { return 0; }
FN(jint, pkNdsBgmState) { return 0; }
FN(void, pkNdsCpuBoost, jboolean on) {}
FN(void, pkNdsExpShare, jint mode, jint mask) {}
FN(jint, pkNdsFade) { return 0; }
FN(jboolean, pkNdsGlFrameInfo, jlong timestamp, jintArray out) { return JNI_FALSE; }
FN(jboolean, pkNdsGlPresented) { return JNI_FALSE; }
FN(void, pkNdsGlSetWindow, jobject surface) {}
FN(jint, pkNdsGpuSupported) { return 0; }
FN(jboolean, pkNdsGpuWaits) { return JNI_FALSE; }
FN(void, pkNdsHmFree, jboolean on) {}
FN(void, pkNdsHmOwned, jint mask) {}
FN(void, pkNdsItemEffect, jint heal, jint healDiv, jint revive, jint statusMask, jint pp, jint ppAll) {}
FN(void, pkNdsKeepStartMenu, jboolean on) {}
FN(void, pkNdsKitArm9, jint size) {}
FN(jboolean, pkNdsKitPort, jint base, jstring code, jint revision, jintArray words) { return JNI_FALSE; }
FN(void, pkNdsLevelCap, jint level) {}
FN(void, pkNdsMusicFade, jint frames) {}
FN(jint, pkNdsMusicRead, jshortArray out) { return 0; }
FN(jboolean, pkNdsMusicStart) { return JNI_FALSE; }
FN(void, pkNdsMusicStop) {}
FN(void, pkNdsOtherVersion, jintArray quads) {}
FN(void, pkNdsSetDraw, jboolean draw, jboolean drawNext) {}
FN(void, pkNdsTouch, jboolean down, jint x, jint y) {}
FN(void, pkNdsWildRates, jintArray triples) {}
FN(void, pkPartnerPlace, jboolean visible, jint fineX, jint fineY, jint frame, jboolean hflip, jint blobFrame, jint bob) {}
FN(jintArray, pkPartnerSelf) { return NULL; }
FN(void, pkPartnerSet, jbyteArray art) {}
FN(jint, pkRepalette, jbyteArray from, jbyteArray to) { return 0; }
FN(void, pkRideSet, jbyteArray frames, jbyteArray pal, jint width) {}
FN(void, pkRideShow, jboolean on) {}
/*
 * Replaces the ROM blocks in place with these: block i covers lens[i] bytes at bus address
 * addrs[i] whose CRC-32 is crcs[i], and takes its bytes in turn from data. Nothing is written
 * unless every block lies in the GBA ROM and matches its CRC; answers the count, or -1.
 */
FN(jint, pkRomBlocks, jintArray addrs, jintArray lens, jintArray crcs, jbyteArray data) {
    Core *c = &core;
    rom_unblock(c);
    jsize n = (*env)->GetArrayLength(env, addrs);
    if (!c->loaded || c->platform != PLATFORM_GBA || n > 64 || (*env)->GetArrayLength(env, lens) != n ||
        (*env)->GetArrayLength(env, crcs) != n) return -1;
    jsize dataLen = (*env)->GetArrayLength(env, data);
    jint *a = (*env)->GetIntArrayElements(env, addrs, NULL);
    jint *l = (*env)->GetIntArrayElements(env, lens, NULL);
    jint *k = (*env)->GetIntArrayElements(env, crcs, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = 1;
    int64_t at = 0;
    for (jsize i = 0; i < n && ok; i++) {
        int64_t off = (int64_t)(uint32_t)a[i] - 0x08000000;
        ok = l[i] >= 0 && off >= 0 && off + l[i] <= (int64_t)c->romLen && at + l[i] <= dataLen &&
            crc32_of(c->rom + off, (size_t)l[i]) == (uint32_t)k[i];
        at += l[i];
    }
    at = 0;
    for (jsize i = 0; i < n && ok; i++) {
        uint32_t off = (uint32_t)a[i] - 0x08000000;
        c->blockOff[i] = off;
        c->blockLen[i] = (uint32_t)l[i];
        c->blockWas[i] = malloc(l[i] ? (size_t)l[i] : 1);
        memcpy(c->blockWas[i], c->rom + off, (size_t)l[i]);
        memcpy(c->rom + off, d + at, (size_t)l[i]);
        c->blocks = i + 1;
        at += l[i];
    }
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, crcs, k, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, lens, l, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, addrs, a, JNI_ABORT);
    return ok ? n : -1;
}
FN(void, pkRomUnblock) { rom_unblock(&core); }
FN(void, pkSetTint, jint r, jint g, jint b) {}
FN(jboolean, pkWideAddDerived, jint crc, jint baseCrc, jintArray row) {
    int i = wide_row(crc);
    if (!row || (i < 0 && wideRowCount == WIDE_ROWS)) return JNI_FALSE;
    if (i < 0) { i = wideRowCount++; wideRows[i].crc = crc; } else free(wideRows[i].row);
    wideRows[i].len = (*env)->GetArrayLength(env, row);
    wideRows[i].row = malloc(sizeof(jint) * (wideRows[i].len + 1));
    (*env)->GetIntArrayRegion(env, row, 0, wideRows[i].len, wideRows[i].row);
    return JNI_TRUE;
}
FN(jobject, pkWideBuffer) { return frame_buffer(env, wideFrame, wideW, wideH, 0xFF000000u); }
FN(void, pkWideConfigure, jint crc) { wide_off(); wideGame = wide_row(crc) >= 0 ? crc : 0; }
FN(jint, pkWideFault) { return 0; }
FN(jint, pkWideHeight) { return wideH; }
FN(jboolean, pkWideInBattle) { return JNI_FALSE; }
FN(jboolean, pkWideInMenu) { return JNI_FALSE; }
FN(jboolean, pkWideKnows, jint crc) { return wide_row(crc) >= 0; }
FN(void, pkWideMenuWide, jboolean wide) {}
FN(jintArray, pkWideRow, jint crc) {
    int i = wide_row(crc);
    if (i < 0) return no_ints(env);
    jintArray a = (*env)->NewIntArray(env, wideRows[i].len);
    (*env)->SetIntArrayRegion(env, a, 0, wideRows[i].len, wideRows[i].row);
    return a;
}
FN(jint, pkWideScene) { return 0; }
FN(void, pkWideSetDraw, jboolean draw) {}
FN(void, pkWideSetView, jint x, jint y, jint w, jint h) {
    viewW = w < 0 ? 0 : w > WIDE_MAX ? WIDE_MAX : w;
    viewH = h < 0 ? 0 : h > WIDE_MAX ? WIDE_MAX : h;
}
FN(jboolean, pkWideSkipped) { return JNI_FALSE; }
FN(jboolean, pkWideWantsClose) { return JNI_FALSE; }
FN(jint, pkWideWidth) { return wideW; }
#undef FN

/* --- LinkCore: linked cores, one per game index -------------------------------------------- */

#define LFN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_garromex_app_LinkCore_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

static Core *links;
static int linkCount;
static double linkRate = 32768;

static Core *link_at(int game) { return game >= 0 && game < linkCount && links[game].loaded ? &links[game] : NULL; }

static void links_close(void) {
    for (int i = 0; i < linkCount; i++) { save_flush(&links[i]); core_close(&links[i]); }
    free(links); links = NULL; linkCount = 0;
}

LFN(jboolean, pkLinkOpen, jobjectArray roms, jobjectArray saves) {
    links_close();
    if (!roms) return JNI_FALSE;
    int n = (*env)->GetArrayLength(env, roms), ns = saves ? (*env)->GetArrayLength(env, saves) : 0;
    links = calloc(n ? n : 1, sizeof(Core));
    linkCount = n;
    int ok = n > 0;
    for (int i = 0; i < n; i++) {
        char *rom = jstr(env, (*env)->GetObjectArrayElement(env, roms, i));
        char *save = i < ns ? jstr(env, (*env)->GetObjectArrayElement(env, saves, i)) : NULL;
        links[i].rate = linkRate;
        ok = ok && rom && core_open(&links[i], rom, save && *save ? save : NULL);
        free(rom); free(save);
    }
    if (!ok) links_close();
    return ok;
}
LFN(jint, pkLinkVideoWidth, jint game) { Core *c = link_at(game); return c ? video_w(c) : 0; }
LFN(jint, pkLinkVideoHeight, jint game) { Core *c = link_at(game); return c ? video_h(c) : 0; }
/* The cable in multiplayer mode: after each frame every GBA's SIOMULTI0-3 (0x04000120) holds the
   words the games put in their SIOMLT_SEND (0x0400012A), 0xFFFF for an empty place. */
LFN(jboolean, pkLinkRunFrame) {
    uint16_t sent[4] = {0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF};
    for (int i = 0; i < linkCount; i++) {
        core_frame(&links[i]);
        uint8_t *send = links[i].platform == PLATFORM_GBA ? mem_at(&links[i].mem, 0x0400012A, 2, 0) : NULL;
        if (send && i < 4) memcpy(&sent[i], send, 2);
    }
    for (int i = 0; i < linkCount; i++) {
        uint8_t *multi = links[i].platform == PLATFORM_GBA ? mem_at(&links[i].mem, 0x04000120, 8, 1) : NULL;
        if (multi) memcpy(multi, sent, 8);
    }
    return linkCount > 0;
}
LFN(jboolean, pkLinkCopyVideo, jint game, jobject dst) {
    Core *c = link_at(game);
    uint32_t *px = dst ? (*env)->GetDirectBufferAddress(env, dst) : NULL;
    if (!c || !px) return JNI_FALSE;
    size_t n = (size_t)video_w(c) * video_h(c);
    if ((size_t)(*env)->GetDirectBufferCapacity(env, dst) < n * 4) return JNI_FALSE;
    blank(px, n);
    return JNI_TRUE;
}
LFN(jboolean, pkLinkSaving) { return JNI_FALSE; }
LFN(jstring, pkLinkStatus) { return (*env)->NewStringUTF(env, ""); }
LFN(jint, pkLinkReadAudio, jint game, jshortArray out) { Core *c = link_at(game); return c ? silence(env, out, &c->pending) : 0; }
LFN(void, pkLinkSetAudioRate, jdouble rate) {
    if (rate <= 0) return;
    linkRate = rate;
    for (int i = 0; i < linkCount; i++) links[i].rate = rate;
}
LFN(jint, pkLinkSampleRate) { return (jint)linkRate; }
LFN(void, pkLinkSetKeys, jint game, jint mask) { Core *c = link_at(game); if (c) c->keys = mask; }
LFN(void, pkLinkClose, jint maxFrames) { links_close(); }
#undef LFN

/* --- PcCore: keeps the game it was started with; blank picture, silence, states of that ----- */

#define PFN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_garromex_app_PcCore_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

static char *pcGame;
static int pcW, pcH, pcKeys, pcZoom;
static int64_t pcPending;
static const char PC_MAGIC[8] = {'G', 'M', 'X', 'P', 'C', 'S', 'T', '1'};

PFN(void, pcInput, jint mask) { pcKeys = mask; }
PFN(jint, pcFrame, jint viewWidth, jint viewHeight) {
    if (!pcGame) return 0;
    pcW = viewWidth; pcH = viewHeight;
    pcPending += 44100 / 60 * 2;
    if (pcPending > 48000) pcPending = 48000;
    return 0;
}
PFN(jintArray, pcPicture) {
    jintArray a = (*env)->NewIntArray(env, 4);
    jint r[4] = {0, 0, pcW, pcH};
    (*env)->SetIntArrayRegion(env, a, 0, 4, r);
    return a;
}
PFN(jbyteArray, pcMailbox) { return NULL; }
PFN(jboolean, pcStateWriting) { return JNI_FALSE; }
PFN(jint, pcSampleRate) { return 44100; }
PFN(jint, pcAudio, jshortArray buf) { return silence(env, buf, &pcPending); }
PFN(jboolean, pcStart, jstring core, jstring game, jstring systemDir, jstring saveDir) {
    free(pcGame);
    pcGame = jstr(env, game);
    FILE *f = pcGame ? fopen(pcGame, "r") : NULL;  /* a file or a folder */
    if (f) fclose(f); else { free(pcGame); pcGame = NULL; }
    pcPending = 0;
    return pcGame != NULL;
}
PFN(void, pcSetZoom, jint level) { pcZoom = level; }
PFN(void, pcStop) { free(pcGame); pcGame = NULL; }
PFN(jboolean, pcSaveState, jstring path, jstring sidecar, jstring sidecarText) {
    if (!pcGame) return JNI_FALSE;
    char *p = jstr(env, path), *s = jstr(env, sidecar), *t = jstr(env, sidecarText);
    Buf b = {0};
    buf_put(&b, PC_MAGIC, 8);
    buf_put(&b, pcGame, strlen(pcGame));
    int ok = p && write_file(p, b.p, b.len) && (!s || !t || write_file(s, t, strlen(t)));
    free(b.p); free(p); free(s); free(t);
    return ok;
}
PFN(jboolean, pcLoadState, jstring path) {
    char *p = jstr(env, path);
    size_t len = 0;
    uint8_t *d = p && pcGame ? read_file(p, &len) : NULL;
    int ok = d && len == 8 + strlen(pcGame) && memcmp(d, PC_MAGIC, 8) == 0 && memcmp(d + 8, pcGame, len - 8) == 0;
    free(d); free(p);
    return ok;
}
PFN(jboolean, pcRuby, jstring code) { return JNI_FALSE; }
#undef PFN

/* --- CoopLockNative: no story hook to install ---------------------------------------------- */

#define CFN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_garromex_app_CoopLockNative_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
CFN(void, cancel) {}
CFN(jint, go, jint id) { return -1; }
CFN(jintArray, held) { return (*env)->NewIntArray(env, 0); }
CFN(jint, install) { return 0; }
CFN(void, setActive, jboolean on) {}
CFN(void, uninstall) {}
#undef CFN

/* --- GpuClocks: the device keeps its clocks ------------------------------------------------ */

JNIEXPORT jboolean JNICALL Java_com_garromex_app_GpuClocks_pkGpuFullClocks(JNIEnv *env, jobject self, jboolean on) {
    return JNI_FALSE;
}

/* --- Z3dsFile: no decoder for the compressed payload --------------------------------------- */

JNIEXPORT jbyteArray JNICALL Java_com_garromex_app_n3ds_Z3dsFile_nativeHead(JNIEnv *env, jclass cls, jbyteArray input, jint len, jint want) {
    return NULL;
}
