/*
 * Stand-in for the emulator engines, not an engine: the memory and snapshot helpers that the
 * stand-in libraries libgarromex.so, libpk_n3ds.so and libpk_wii.so share. A console's memory
 * is a list of regions at their bus addresses; a snapshot is the writable regions, page by page,
 * with the pages that are all zero left out.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define PAGE 4096u
#define MAX_REGIONS 12

typedef struct {
    uint32_t base;     /* first bus address */
    uint32_t span;     /* bus addresses it answers to (mirrors when larger than size) */
    uint32_t size;     /* bytes behind it */
    uint8_t *data;
    int writable;      /* a snapshot keeps it and writes reach it */
    int alias;         /* same data as an earlier region: kept once */
    int owned;         /* allocated here, freed by mem_free */
} Region;

typedef struct {
    Region r[MAX_REGIONS];
    int n;
} Memory;

static void mem_add(Memory *m, uint32_t base, uint32_t span, uint32_t size, uint8_t *data, int writable) {
    Region *r = &m->r[m->n++];
    r->base = base; r->span = span; r->size = size; r->writable = writable; r->alias = 0;
    r->owned = data == NULL;
    r->data = data ? data : calloc(size ? size : 1, 1);
}

/* Another window on the data of region i (e.g. an uncached mirror). */
static void mem_alias(Memory *m, int i, uint32_t base) {
    Region *r = &m->r[m->n++];
    *r = m->r[i];
    r->base = base;
    r->alias = 1;
    r->owned = 0;
}

static void mem_free(Memory *m) {
    for (int i = 0; i < m->n; i++)
        if (m->r[i].owned) free(m->r[i].data);
    m->n = 0;
}

/* The bytes behind [addr, addr+len) when they lie in one region, else NULL. */
static uint8_t *mem_at(Memory *m, uint64_t addr, uint32_t len, int forWrite) {
    for (int i = 0; i < m->n; i++) {
        Region *r = &m->r[i];
        if (addr < r->base || addr >= (uint64_t)r->base + r->span) continue;
        if (forWrite && !r->writable) return NULL;
        uint64_t off = addr - r->base;
        if ((r->size & (r->size - 1)) == 0) off &= r->size - 1;  /* power of two: mirrored */
        if (off + len > r->size) return NULL;
        return r->data + off;
    }
    return NULL;
}

/* --- snapshots ----------------------------------------------------------------------------- */

typedef struct { uint8_t *p; size_t len, cap; } Buf;

static void buf_put(Buf *b, const void *src, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 4096;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, src, n);
    b->len += n;
}

static void buf_u32(Buf *b, uint32_t v) { buf_put(b, &v, 4); }

static int all_zero(const uint8_t *p, size_t n) {
    for (size_t i = 0; i < n; i++) if (p[i]) return 0;
    return 1;
}

/* Appends the writable regions: base, size, then (page index, bytes) for each non-zero page, then ~0. */
static void mem_snapshot(Memory *m, Buf *b) {
    for (int i = 0; i < m->n; i++) {
        Region *r = &m->r[i];
        if (!r->writable || r->alias) continue;
        buf_u32(b, r->base);
        buf_u32(b, r->size);
        for (uint32_t off = 0; off < r->size; off += PAGE) {
            uint32_t n = r->size - off < PAGE ? r->size - off : PAGE;
            if (all_zero(r->data + off, n)) continue;
            buf_u32(b, off / PAGE);
            buf_put(b, r->data + off, n);
        }
        buf_u32(b, 0xFFFFFFFFu);
    }
}

static int rd_u32(const uint8_t *p, size_t len, size_t *at, uint32_t *v) {
    if (*at + 4 > len) return 0;
    memcpy(v, p + *at, 4);
    *at += 4;
    return 1;
}

/* Restores what mem_snapshot wrote; 0 (memory untouched) when the layout differs or it is cut short. */
static int mem_restore(Memory *m, const uint8_t *p, size_t len) {
    size_t at = 0;
    /* a dry run first, so a damaged snapshot leaves the memory as it was */
    for (int pass = 0; pass < 2; pass++) {
        at = 0;
        for (int i = 0; i < m->n; i++) {
            Region *r = &m->r[i];
            if (!r->writable || r->alias) continue;
            uint32_t base, size, page;
            if (!rd_u32(p, len, &at, &base) || !rd_u32(p, len, &at, &size)) return 0;
            if (base != r->base || size != r->size) return 0;
            if (pass) memset(r->data, 0, r->size);
            for (;;) {
                if (!rd_u32(p, len, &at, &page)) return 0;
                if (page == 0xFFFFFFFFu) break;
                uint64_t off = (uint64_t)page * PAGE;
                if (off >= r->size) return 0;
                uint32_t n = r->size - off < PAGE ? r->size - (uint32_t)off : PAGE;
                if (at + n > len) return 0;
                if (pass) memcpy(r->data + off, p + at, n);
                at += n;
            }
        }
    }
    return 1;
}

/* --- files and JNI ------------------------------------------------------------------------- */

static int write_file(const char *path, const void *p, size_t n) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    int ok = fwrite(p, 1, n, f) == n;
    return fclose(f) == 0 && ok;
}

/* The whole file in a malloc'd block (NUL-terminated past *len), or NULL. */
static uint8_t *read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Buf b = {0};
    uint8_t tmp[65536];
    size_t n;
    while ((n = fread(tmp, 1, sizeof tmp, f)) > 0) buf_put(&b, tmp, n);
    fclose(f);
    buf_put(&b, "", 1);
    *len = b.len - 1;
    return b.p;
}

/* A state file: an 8-byte magic, a tag naming what was loaded, then the snapshot. */
static int state_save(Memory *m, const char *path, const char magic[8], uint32_t tag) {
    Buf b = {0};
    buf_put(&b, magic, 8);
    buf_u32(&b, tag);
    mem_snapshot(m, &b);
    int ok = write_file(path, b.p, b.len);
    free(b.p);
    return ok;
}

static int state_load(Memory *m, const char *path, const char magic[8], uint32_t tag) {
    size_t len = 0;
    uint8_t *p = read_file(path, &len);
    if (!p) return 0;
    uint32_t t;
    int ok = len >= 12 && memcmp(p, magic, 8) == 0 && (memcpy(&t, p + 8, 4), t == tag)
        && mem_restore(m, p + 12, len - 12);
    free(p);
    return ok;
}

/* FNV-1a over the loaded image, so a state only goes back onto the game it came from. */
static uint32_t fnv(const uint8_t *p, size_t n) {
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < n; i++) { h ^= p[i]; h *= 16777619u; }
    return h;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jbyteArray jbytes(JNIEnv *env, const void *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* Memory read for (address, length) pairs, one after another; NULL when any range is unmapped. */
static jbyteArray read_ranges(JNIEnv *env, Memory *m, jintArray ranges) {
    if (!ranges) return NULL;
    jsize n = (*env)->GetArrayLength(env, ranges);
    jint *r = (*env)->GetIntArrayElements(env, ranges, NULL);
    Buf b = {0};
    int ok = 1;
    for (jsize i = 0; ok && i + 1 < n; i += 2) {
        uint8_t *src = r[i + 1] >= 0 ? mem_at(m, (uint32_t)r[i], (uint32_t)r[i + 1], 0) : NULL;
        if (src) buf_put(&b, src, (size_t)r[i + 1]); else ok = 0;
    }
    (*env)->ReleaseIntArrayElements(env, ranges, r, JNI_ABORT);
    jbyteArray out = ok ? jbytes(env, b.p, b.len) : NULL;
    free(b.p);
    return out;
}

static jboolean write_mem(JNIEnv *env, Memory *m, uint64_t addr, jbyteArray data) {
    if (!data) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, data);
    uint8_t *dst = mem_at(m, addr, (uint32_t)n, 1);
    if (!dst) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)dst);
    return JNI_TRUE;
}

/* Silence: zeros into out; the count of shorts written. */
static jint silence(JNIEnv *env, jshortArray out, int64_t *pending) {
    if (!out) return 0;
    jsize n = (*env)->GetArrayLength(env, out);
    if (*pending < n) n = (jsize)*pending;
    n &= ~1;  /* whole stereo frames */
    if (n <= 0) return 0;
    jshort *p = (*env)->GetShortArrayElements(env, out, NULL);
    memset(p, 0, (size_t)n * sizeof(jshort));
    (*env)->ReleaseShortArrayElements(env, out, p, 0);
    *pending -= n;
    return n;
}

/* A blank picture in 32-bit pixels: opaque black, the same bytes as RGBA and as ARGB ints. */
static void blank(uint32_t *px, size_t n) {
    for (size_t i = 0; i < n; i++) px[i] = 0xFF000000u;
}

#endif
