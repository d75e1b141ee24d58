/*
 * Stand-in for the native face library "leonface" (ncnn face detection, landmarks, fingerprint
 * and the inswapper face swap, built for Android only), with the JNI functions that
 * media/FaceId.kt and media/FaceGpu.kt declare. It runs no network: a "face" is the box of
 * skin-toned pixels, its fingerprint a colour histogram of that box, and a swap repaints the box
 * in a tone taken from the latent, keeping each pixel's lightness. Loading checks that the pack's
 * files are there. Built with the machine's gcc during the Maven build (pom.xml) into
 * target/native/libleonface.so, which the tests find through LD_LIBRARY_PATH.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

static int has_file(JNIEnv *env, jstring dir, const char *name) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", d, name);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    FILE *f = fopen(path, "rb");
    if (f) fclose(f);
    return f != NULL;
}

static int skin(int r, int g, int b) { return r > 90 && r > g && g > b && r - b > 30; }

/* The box of skin pixels (x0, y0, x1, y1) and the share of skin inside it; 0 when there is none. */
static int find_face(const unsigned char *p, int w, int h, int stride, int bpp, int argb, int box[4], float *score) {
    int n = 0;
    box[0] = w; box[1] = h; box[2] = -1; box[3] = -1;
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
        const unsigned char *q = p + y * stride + x * bpp;
        int r, g, b;
        if (argb) { unsigned int c = *(const unsigned int *)q; r = c >> 16 & 255; g = c >> 8 & 255; b = c & 255; }
        else { r = q[0]; g = q[1]; b = q[2]; }
        if (!skin(r, g, b)) continue;
        n++;
        if (x < box[0]) box[0] = x;
        if (y < box[1]) box[1] = y;
        if (x > box[2]) box[2] = x;
        if (y > box[3]) box[3] = y;
    }
    if (n < 16) return 0;
    *score = (float)n / ((box[2] - box[0] + 1) * (box[3] - box[1] + 1));
    return 1;
}

/* ---- FaceId ---- */

JNIEXPORT jstring JNICALL Java_com_example_leoncommunity_media_FaceId_load(JNIEnv *env, jclass c, jstring dir) {
    return has_file(env, dir, "det320.ncnn.param") && has_file(env, dir, "det320.ncnn.bin") ? (*env)->NewStringUTF(env, "cpu") : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_example_leoncommunity_media_FaceId_loadPrint(JNIEnv *env, jclass c, jstring dir) {
    return has_file(env, dir, "w600k_r50.ncnn.param") && has_file(env, dir, "w600k_r50.ncnn.bin");
}

JNIEXPORT void JNICALL Java_com_example_leoncommunity_media_FaceId_analyze(JNIEnv *env, jclass c, jobject buf,
        jint w, jint h, jint stride, jint rotation, jboolean print, jfloatArray out) {
    const unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
    jfloat *o = (*env)->GetFloatArrayElements(env, out, NULL);
    double t0 = now_ms();
    int box[4]; float score = 0;
    int faces = p && find_face(p, w, h, stride, 4, 0, box, &score);
    o[0] = (float)faces;
    if (faces) {
        for (int i = 0; i < 4; i++) o[1 + i] = (float)box[i];
        o[5] = score;
        /* points 6..227: the box's centre repeated, a stand-in for the landmarks */
        for (int i = 6; i < 228; i += 2) { o[i] = (box[0] + box[2]) / 2.f; o[i + 1] = (box[1] + box[3]) / 2.f; }
    }
    double t1 = now_ms();
    if (faces && print) {
        /* 8x8x8 colour histogram of the box, unit length */
        float *f = o + 228, s = 0;
        for (int y = box[1]; y <= box[3]; y++) for (int x = box[0]; x <= box[2]; x++) {
            const unsigned char *q = p + y * stride + x * 4;
            f[(q[0] >> 5) * 64 + (q[1] >> 5) * 8 + (q[2] >> 5)] += 1;
        }
        for (int i = 0; i < 512; i++) s += f[i] * f[i];
        for (int i = 0; i < 512 && s > 0; i++) f[i] /= sqrtf(s);
    }
    o[740] = (float)(t1 - t0);
    o[741] = (float)(now_ms() - t1);
    o[742] = 0;
    (*env)->ReleaseFloatArrayElements(env, out, o, 0);
}

static int swap_frames;

JNIEXPORT jstring JNICALL Java_com_example_leoncommunity_media_FaceId_loadSwap(JNIEnv *env, jclass c, jstring dir) {
    int ok = has_file(env, dir, "inswapper_128.ncnn.param") && has_file(env, dir, "inswapper_128.ncnn.bin");
    return (*env)->NewStringUTF(env, ok ? "cpu" : "failed");
}

JNIEXPORT void JNICALL Java_com_example_leoncommunity_media_FaceId_resetSwap(JNIEnv *env, jclass c) { swap_frames = 0; }

JNIEXPORT jint JNICALL Java_com_example_leoncommunity_media_FaceId_swapFrame(JNIEnv *env, jclass c, jintArray px,
        jint w, jint h, jfloatArray latent, jfloatArray ms) {
    double t0 = now_ms();
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    jfloat *l = (*env)->GetFloatArrayElements(env, latent, NULL);
    int box[4]; float score;
    int faces = find_face((const unsigned char *)p, w, h, w * 4, 4, 1, box, &score);
    double t1 = now_ms();
    if (faces) {
        /* the made-up face's tone from the latent's first values */
        float tone[3];
        for (int i = 0; i < 3; i++) tone[i] = 0.55f + 0.45f * tanhf(l[i] * 8);
        for (int y = box[1]; y <= box[3]; y++) for (int x = box[0]; x <= box[2]; x++) {
            unsigned int v = (unsigned int)p[y * w + x];
            int r = v >> 16 & 255, g = v >> 8 & 255, b = v & 255;
            if (!skin(r, g, b)) continue;
            float lum = (0.299f * r + 0.587f * g + 0.114f * b) / 255.f;
            int o[3];
            for (int i = 0; i < 3; i++) { float z = 255.f * tone[i] * lum * 1.4f; o[i] = z > 255 ? 255 : (int)z; }
            p[y * w + x] = (jint)(0xFF000000u | o[0] << 16 | o[1] << 8 | o[2]);
        }
        swap_frames++;
    }
    (*env)->ReleaseFloatArrayElements(env, latent, l, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    jfloat *m = (*env)->GetFloatArrayElements(env, ms, NULL);
    jsize n = (*env)->GetArrayLength(env, ms);
    if (n > 0) m[0] = (float)(t1 - t0);
    if (n > 1) m[1] = (float)(now_ms() - t1);
    (*env)->ReleaseFloatArrayElements(env, ms, m, 0);
    return faces;
}

/* ---- FaceGpu ---- */

JNIEXPORT jstring JNICALL Java_com_example_leoncommunity_media_FaceGpu_load(JNIEnv *env, jclass c, jstring param, jstring bin) {
    const char *a = (*env)->GetStringUTFChars(env, param, NULL), *b = (*env)->GetStringUTFChars(env, bin, NULL);
    FILE *f = fopen(a, "rb"), *g = fopen(b, "rb");
    const char *r = f && g ? "cpu" : "";
    if (f) fclose(f);
    if (g) fclose(g);
    (*env)->ReleaseStringUTFChars(env, param, a);
    (*env)->ReleaseStringUTFChars(env, bin, b);
    return (*env)->NewStringUTF(env, r);
}

/* out = cond where mask is 1, w where it is 0, blended between */
JNIEXPORT jboolean JNICALL Java_com_example_leoncommunity_media_FaceGpu_run(JNIEnv *env, jclass c,
        jfloatArray cond, jfloatArray mask, jfloatArray w, jfloatArray out) {
    jsize n = (*env)->GetArrayLength(env, out);
    if ((*env)->GetArrayLength(env, cond) < n || (*env)->GetArrayLength(env, mask) < n || (*env)->GetArrayLength(env, w) < n) return JNI_FALSE;
    jfloat *a = (*env)->GetFloatArrayElements(env, cond, NULL), *m = (*env)->GetFloatArrayElements(env, mask, NULL);
    jfloat *b = (*env)->GetFloatArrayElements(env, w, NULL), *o = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) o[i] = a[i] * m[i] + b[i] * (1 - m[i]);
    (*env)->ReleaseFloatArrayElements(env, cond, a, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, mask, m, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, w, b, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, o, 0);
    return JNI_TRUE;
}
