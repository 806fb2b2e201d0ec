/*
 * Stand-in for the 3DS emulator engine (libpk_n3ds.so), not the engine. It runs no game code:
 * probe reads the cartridge header, run keeps the game's header and a RAM laid out as the
 * process's memory (code 0x00100000, heap 0x08000000, linear heap 0x14000000) and counts frames
 * at 60 a second until stop, memory reads and writes are answered from that RAM, screenshots are
 * blank (opaque black), and states are snapshots of the RAM. Everything else gives the neutral
 * answer. Built by pom.xml with gcc into target/native/libpk_n3ds.so.
 */
#include "standin.h"
#include <unistd.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_garromex_app_n3ds_N3dsNative_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

#define STATUS_OK 0
#define STATUS_NOT_A_CART 1
#define STATUS_ENCRYPTED 8

static const char MAGIC[8] = {'G', 'M', 'X', '3', 'D', 'S', 'S', '1'};
static Memory mem;
static uint32_t tag;
static volatile int running, stopping, paused;
static volatile int64_t frameCount;
static int buttons, speed = 100, volume = 1000, resolution = 1, customTextures;
static float stickX, stickY;
static char *userRoot;

static uint64_t le64(const uint8_t *p) { uint64_t v = 0; for (int i = 7; i >= 0; i--) v = v << 8 | p[i]; return v; }
static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* The first 0x4000 bytes of the image, or NULL. */
static uint8_t *head(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    uint8_t *p = calloc(0x4000, 1);
    *len = fread(p, 1, 0x4000, f);
    fclose(f);
    return p;
}

FN(jboolean, init, jstring userDir, jclass utils) {
    free(userRoot);
    userRoot = jstr(env, userDir);
    return userRoot != NULL;
}

/* "status\tprogram id in hex\ttitle"; the title is left empty (it sits in the encrypted-or-not ExeFS). */
FN(jstring, probe, jstring path) {
    char *p = jstr(env, path);
    size_t len = 0;
    uint8_t *h = p ? head(p, &len) : NULL;
    free(p);
    if (!h) return NULL;
    char out[64];
    const uint8_t *ncch = NULL;
    if (len >= 0x200 && memcmp(h + 0x100, "NCSD", 4) == 0) {
        uint32_t at = le32(h + 0x120) * 0x200u;  /* partition 0, in media units */
        if (at + 0x200 <= len && memcmp(h + at + 0x100, "NCCH", 4) == 0) ncch = h + at;
    } else if (len >= 0x200 && memcmp(h + 0x100, "NCCH", 4) == 0) {
        ncch = h;
    }
    if (!ncch) {
        snprintf(out, sizeof out, "%d\t\t", STATUS_NOT_A_CART);
    } else {
        int plain = ncch[0x18F] & 0x04;  /* NoCrypto */
        snprintf(out, sizeof out, "%d\t%016llx\t", plain ? STATUS_OK : STATUS_ENCRYPTED,
                 (unsigned long long)le64(ncch + 0x118));
    }
    free(h);
    return (*env)->NewStringUTF(env, out);
}

FN(jint, run, jstring path, jint oneSurfaceLayout, jboolean useSecond) {
    char *p = jstr(env, path);
    size_t len = 0;
    uint8_t *h = p ? head(p, &len) : NULL;
    free(p);
    if (!h || len == 0) { free(h); return -1; }
    mem_free(&mem);
    mem_add(&mem, 0x00100000, 0x00400000, 0x00400000, NULL, 1);
    mem_add(&mem, 0x08000000, 0x02000000, 0x02000000, NULL, 1);
    mem_add(&mem, 0x14000000, 0x01000000, 0x01000000, NULL, 1);
    tag = fnv(h, len);
    free(h);
    frameCount = 0;
    stopping = 0;
    running = 1;
    while (!stopping) {
        usleep(16667);
        if (!paused) frameCount++;
    }
    running = 0;
    return 0;
}
FN(void, stop) { stopping = 1; }
FN(void, setPaused, jboolean on) { paused = on; }
FN(jlong, frames) { return frameCount; }
FN(jdouble, gameFps) { return running && !paused ? 60.0 * speed / 100 : 0.0; }

FN(jbyteArray, readMemory, jintArray ranges) { return running ? read_ranges(env, &mem, ranges) : NULL; }
FN(jboolean, writeMemory, jint address, jbyteArray data) { return running && write_mem(env, &mem, (uint32_t)address, data); }

FN(jboolean, saveState, jstring path) {
    char *p = jstr(env, path);
    int ok = p && running && state_save(&mem, p, MAGIC, tag);
    free(p);
    return ok;
}
FN(jboolean, loadState, jstring path) {
    char *p = jstr(env, path);
    int ok = p && running && state_load(&mem, p, MAGIC, tag);
    free(p);
    return ok;
}

FN(jintArray, screenshot, jint width, jint height, jboolean bottom) {
    if (!running || width <= 0 || height <= 0) return NULL;
    jintArray a = (*env)->NewIntArray(env, width * height);
    if (!a) return NULL;
    jint *px = (*env)->GetIntArrayElements(env, a, NULL);
    blank((uint32_t *)px, (size_t)width * height);
    (*env)->ReleaseIntArrayElements(env, a, px, 0);
    return a;
}

FN(jstring, modules, jint root) { return NULL; }
FN(void, setButtons, jint bits) { buttons = bits; }
FN(void, setCustomTextures, jboolean on) { customTextures = on; }
FN(void, setResolution, jint factor) { resolution = factor; }
FN(void, setSpeed, jint percent) { speed = percent; }
FN(void, setStick, jfloat x, jfloat y) { stickX = x; stickY = y; }
FN(void, setSurface, jint which, jobject surface) {}
FN(void, setVolume, jint thousandths) { volume = thousandths; }
FN(void, touch, jint which, jint x, jint y, jint action) {}
