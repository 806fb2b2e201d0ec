/*
 * Stand-in for the Wii emulator engine (libpk_wii.so), not the engine. It runs no game code:
 * probe reads the disc header (ISO/GCM and WBFS), run keeps the disc header and a RAM laid out as
 * the console's memory (MEM1 0x80000000 with its mirror 0xC0000000, MEM2 0x90000000 with
 * 0xD0000000; the disc id at 0x80000000 as the apploader leaves it) and counts frames at 60 a
 * second until stop, memory reads are answered from that RAM, audio is silence and states are
 * snapshots of the RAM. Everything else gives the neutral answer. Built by pom.xml with gcc into
 * target/native/libpk_wii.so; the app loads it only when FeatureFlags.wii() is on.
 */
#include "standin.h"
#include <unistd.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_garromex_app_wii_WiiNative_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

#define PLATFORM_GAMECUBE 0
#define PLATFORM_WII 2
#define RATE 48000

static const char MAGIC[8] = {'G', 'M', 'X', 'W', 'I', 'I', 'S', '1'};
static Memory mem;
static uint32_t tag;
static volatile int running, stopping, paused;
static volatile int64_t frameCount;
static int64_t pending;
static int buttons, speed = 100;
static float pointerX, pointerY;
static int pointerOn;

/* The 0x80-byte disc header of an ISO/GCM or WBFS image into out; 0 when it is neither. */
static int disc_header(const char *path, uint8_t out[0x80]) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    uint8_t h[0x280] = {0};
    size_t n = fread(h, 1, sizeof h, f);
    fclose(f);
    const uint8_t *d = n >= 4 && memcmp(h, "WBFS", 4) == 0 ? h + 0x200 : h;
    if ((size_t)(d - h) + 0x80 > n) return 0;
    uint32_t wii = (uint32_t)d[0x18] << 24 | d[0x19] << 16 | d[0x1A] << 8 | d[0x1B];
    uint32_t gc = (uint32_t)d[0x1C] << 24 | d[0x1D] << 16 | d[0x1E] << 8 | d[0x1F];
    if (wii != 0x5D1C9EA3u && gc != 0xC2339F3Du) return 0;
    memcpy(out, d, 0x80);
    return 1;
}

FN(jboolean, init, jstring userDir, jstring sysDir, jboolean debugLog) { return userDir != NULL; }

/* "id\tplatform\ttitle" */
FN(jstring, probe, jstring path) {
    char *p = jstr(env, path);
    uint8_t d[0x80];
    int ok = p && disc_header(p, d);
    free(p);
    if (!ok) return NULL;
    char id[7] = {0}, title[65] = {0}, out[96];
    memcpy(id, d, 6);
    memcpy(title, d + 0x20, 64);
    int wii = d[0x18] == 0x5D;
    snprintf(out, sizeof out, "%s\t%d\t%s", id, wii ? PLATFORM_WII : PLATFORM_GAMECUBE, title);
    return (*env)->NewStringUTF(env, out);
}

/* Files inside the (encrypted) disc partitions are not read by the stand-in. */
FN(jbyteArray, readDiscFile, jstring disc, jstring file, jint maxBytes) { return NULL; }

FN(jint, run, jstring path) {
    char *p = jstr(env, path);
    uint8_t d[0x80];
    int ok = p && disc_header(p, d);
    free(p);
    if (!ok) return -1;
    mem_free(&mem);
    mem_add(&mem, 0x80000000u, 0x01800000, 0x01800000, NULL, 1);
    mem_add(&mem, 0x90000000u, 0x04000000, 0x04000000, NULL, 1);
    mem_alias(&mem, 0, 0xC0000000u);
    mem_alias(&mem, 1, 0xD0000000u);
    memcpy(mem.r[0].data, d, 0x20);
    tag = fnv(d, 0x80);
    frameCount = 0;
    pending = 0;
    stopping = 0;
    running = 1;
    while (!stopping) {
        usleep(16667);
        if (paused) continue;
        frameCount++;
        pending += RATE / 60 * 2;
        if (pending > RATE) pending = RATE;
    }
    running = 0;
    return 0;
}
FN(void, stop) { stopping = 1; }
FN(void, setPaused, jboolean on) { paused = on; }
FN(jlong, frames) { return frameCount; }
FN(jint, sampleRate) { return RATE; }
FN(jint, audio, jshortArray out) { return silence(env, out, &pending); }

FN(jbyteArray, readMemory, jintArray ranges) { return running ? read_ranges(env, &mem, ranges) : NULL; }

FN(void, saveState, jstring path) {
    char *p = jstr(env, path);
    if (p && running) state_save(&mem, p, MAGIC, tag);
    free(p);
}
FN(void, loadState, jstring path) {
    char *p = jstr(env, path);
    if (p && running) state_load(&mem, p, MAGIC, tag);
    free(p);
}

FN(void, setSurface, jobject surface) {}
FN(void, setSpeed, jint percent) { speed = percent; }
FN(void, setButtons, jint bits) { buttons = bits; }
FN(void, setPointer, jfloat x, jfloat y, jboolean on) { pointerX = x; pointerY = y; pointerOn = on; }
