/*
 * Stand-in for the native game engine libmango (the game itself is not rebuilt here).
 *
 * It keeps the engine's global table (engineSet/GetGlobalInt/String: set values read back, an
 * unknown int is 0 and an unknown string null) and records every other call it receives as one
 * line, its name and arguments separated by spaces, appended to the string global "calls".
 * Setting "calls" clears it. Nothing more.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct global {
    char *key;
    int isString;
    int intValue;
    char *stringValue;
    struct global *next;
};

static struct global *globals = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The entry of key and kind, created when create is set; call with lock held. */
static struct global *find(const char *key, int isString, int create) {
    struct global *g;
    for (g = globals; g != NULL; g = g->next) {
        if (g->isString == isString && strcmp(g->key, key) == 0) return g;
    }
    if (!create) return NULL;
    g = calloc(1, sizeof(struct global));
    g->key = strdup(key);
    g->isString = isString;
    g->next = globals;
    globals = g;
    return g;
}

/* Appends one line to "calls". */
static void record(const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof(line), fmt, ap);
    va_end(ap);

    pthread_mutex_lock(&lock);
    struct global *g = find("calls", 1, 1);
    size_t old = g->stringValue ? strlen(g->stringValue) : 0;
    char *s = malloc(old + strlen(line) + 2);
    if (old) memcpy(s, g->stringValue, old);
    strcpy(s + old, line);
    strcat(s + old, "\n");
    free(g->stringValue);
    g->stringValue = s;
    pthread_mutex_unlock(&lock);
}

/* A Java string as a new C string ("null" for null); free it after use. */
static char *text(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_engineSetGlobalInt(JNIEnv *env, jclass c, jstring key, jint value) {
    char *k = text(env, key);
    pthread_mutex_lock(&lock);
    find(k, 0, 1)->intValue = value;
    pthread_mutex_unlock(&lock);
    free(k);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_engineSetGlobalString(JNIEnv *env, jclass c, jstring key, jstring value) {
    char *k = text(env, key);
    char *v = strcmp(k, "calls") == 0 ? strdup("") : value == NULL ? NULL : text(env, value);
    pthread_mutex_lock(&lock);
    struct global *g = find(k, 1, 1);
    free(g->stringValue);
    g->stringValue = v;
    pthread_mutex_unlock(&lock);
    free(k);
}

JNIEXPORT jint JNICALL Java_com_tordetix_mango_ndk_NDKMain_engineGetGlobalInt(JNIEnv *env, jclass c, jstring key) {
    char *k = text(env, key);
    pthread_mutex_lock(&lock);
    struct global *g = find(k, 0, 0);
    jint r = g ? g->intValue : 0;
    pthread_mutex_unlock(&lock);
    free(k);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_tordetix_mango_ndk_NDKMain_engineGetGlobalString(JNIEnv *env, jclass c, jstring key) {
    char *k = text(env, key);
    pthread_mutex_lock(&lock);
    struct global *g = find(k, 1, 0);
    jstring r = NULL;
    if (g != NULL && g->stringValue != NULL) r = (*env)->NewStringUTF(env, g->stringValue);
    pthread_mutex_unlock(&lock);
    free(k);
    return r;
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_sendEvent(JNIEnv *env, jclass c, jint event, jstring data) {
    char *d = text(env, data);
    record("sendEvent %d %s", event, d);
    free(d);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_WndTouchEventProc(JNIEnv *env, jclass c, jint action, jint x, jint y) {
    record("WndTouchEventProc %d %d %d", action, x, y);
}

/* The values of a Java int or float array, joined by commas. */
static void join(JNIEnv *env, jarray array, int floats, char *out, size_t size) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    size_t used = 0;
    out[0] = '\0';
    for (jsize i = 0; i < n && used < size; i++) {
        if (floats) {
            jfloat v;
            (*env)->GetFloatArrayRegion(env, (jfloatArray) array, i, 1, &v);
            used += snprintf(out + used, size - used, i ? ",%g" : "%g", v);
        } else {
            jint v;
            (*env)->GetIntArrayRegion(env, (jintArray) array, i, 1, &v);
            used += snprintf(out + used, size - used, i ? ",%d" : "%d", v);
        }
    }
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_MultiWndTouchEventProc(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys, jint action) {
    char i[1024], x[1024], y[1024];
    join(env, ids, 0, i, sizeof(i));
    join(env, xs, 1, x, sizeof(x));
    join(env, ys, 1, y, sizeof(y));
    record("MultiWndTouchEventProc %s %s %s %d", i, x, y, action);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_WndKeyEventProc(JNIEnv *env, jclass c, jint keyCode, jint event) {
    record("WndKeyEventProc %d %d", keyCode, event);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_gmaincreate(JNIEnv *env, jclass c, jint w, jint h) {
    record("gmaincreate %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_gmaininitialization(JNIEnv *env, jclass c, jint w, jint h,
        jstring basedir, jstring deviceId, jstring deviceModel, jstring apiKey, jstring extraParam, jstring userId,
        jstring channel, jstring appPackageName, jobject am, jint osVer) {
    char *s[8];
    jstring j[8] = { basedir, deviceId, deviceModel, apiKey, extraParam, userId, channel, appPackageName };
    for (int i = 0; i < 8; i++) s[i] = text(env, j[i]);
    record("gmaininitialization %d %d %s %s %s %s %s %s %s %s %d", w, h, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], osVer);
    for (int i = 0; i < 8; i++) free(s[i]);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_gmaininitgl(JNIEnv *env, jclass c) {
    record("gmaininitgl");
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_gmainloop(JNIEnv *env, jclass c) {
    record("gmainloop");
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_resumeVM(JNIEnv *env, jclass c, jlong vm, jboolean ok) {
    record("resumeVM %lld %s", (long long) vm, ok ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_NDKMain_gmaindestroy(JNIEnv *env, jclass c) {
    record("gmaindestroy");
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_TextInputEngine_onInputCanceled(JNIEnv *env, jclass c, jlong source) {
    record("onInputCanceled %lld", (long long) source);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_TextInputEngine_onInputAccepted(JNIEnv *env, jclass c, jlong source, jstring t) {
    char *s = text(env, t);
    record("onInputAccepted %lld %s", (long long) source, s);
    free(s);
}

JNIEXPORT void JNICALL Java_com_tordetix_mango_ndk_HttpEngine_onHttpRequestOver(JNIEnv *env, jclass c, jlong vm, jboolean ok) {
    record("onHttpRequestOver %lld %s", (long long) vm, ok ? "true" : "false");
}
