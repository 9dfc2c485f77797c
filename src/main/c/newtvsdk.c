/*
 * Native core of the SDK, called through tv.newtv.ottsdk.common.NativeApi.
 * It keeps the SDK's settings (key-value store, server address table, app credentials, device id)
 * and talks HTTP to the back-end services. One mutex guards the state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOG_LEVEL_DEBUG 3
#define LOG_LEVEL_ERROR 6

typedef struct entry {
    char *key;
    char *value;
    struct entry *next;
} entry;

static struct {
    entry *store;    /* setData values */
    entry *addrs;    /* server address table */
    entry *config;   /* downloaded configuration */
    char *app_key;
    char *channel_code;
    char *app_secret;
    char *device_id;
    int debug_level;
} g = {0};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int debug_level_set = 0;

/* Writes a native log line to stderr when its level is at or above the debug level. */
static void nlog(int level, const char *fmt, ...) {
    int threshold = debug_level_set ? g.debug_level : LOG_LEVEL_ERROR;
    if (level < threshold) {
        return;
    }
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "newtvsdk native: ");
    vfprintf(stderr, fmt, ap);
    fprintf(stderr, "\n");
    va_end(ap);
}

static char *dup_str(const char *s) {
    return s ? strdup(s) : NULL;
}

static int is_empty(const char *s) {
    return s == NULL || *s == '\0';
}

/* Sets key to value in the list; a null value removes the key. Call with the lock held. */
static void kv_set(entry **list, const char *key, const char *value) {
    entry **p = list;
    while (*p && strcmp((*p)->key, key) != 0) {
        p = &(*p)->next;
    }
    if (*p) {
        entry *old = *p;
        if (value) {
            free(old->value);
            old->value = strdup(value);
        } else {
            *p = old->next;
            free(old->key);
            free(old->value);
            free(old);
        }
    } else if (value) {
        entry *e = malloc(sizeof(entry));
        e->key = strdup(key);
        e->value = strdup(value);
        e->next = NULL;
        *p = e;
    }
}

/* Returns the key's value in the list, or NULL. Call with the lock held. */
static const char *kv_get(entry *list, const char *key) {
    for (; list; list = list->next) {
        if (strcmp(list->key, key) == 0) {
            return list->value;
        }
    }
    return NULL;
}

/* A copy of a store value, or NULL when it is unset. */
static char *store_get(const char *key) {
    pthread_mutex_lock(&lock);
    char *value = dup_str(kv_get(g.store, key));
    pthread_mutex_unlock(&lock);
    return value;
}

/* A copy of a server address, or NULL when the table has none. */
static char *address_get(const char *key) {
    pthread_mutex_lock(&lock);
    char *value = dup_str(kv_get(g.addrs, key));
    pthread_mutex_unlock(&lock);
    return value;
}

/* ---------------- JNI helpers ---------------- */

static char *jstr(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void set_string_field(JNIEnv *env, jobject obj, const char *name, const char *value) {
    if (obj == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring text = value ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, obj, field, text);
}

static void set_result(JNIEnv *env, jobject buffer, const char *value) {
    set_string_field(env, buffer, "result", value);
}

typedef void (*pair_fn)(void *ctx, const char *key, const char *value);

/* Calls fn for each entry of a java.util.Map<String, String>. */
static void map_each(JNIEnv *env, jobject map, pair_fn fn, void *ctx) {
    if (map == NULL) {
        return;
    }
    jclass map_cls = (*env)->FindClass(env, "java/util/Map");
    jmethodID key_set = (*env)->GetMethodID(env, map_cls, "keySet", "()Ljava/util/Set;");
    jmethodID get = (*env)->GetMethodID(env, map_cls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jclass set_cls = (*env)->FindClass(env, "java/util/Set");
    jmethodID to_array = (*env)->GetMethodID(env, set_cls, "toArray", "()[Ljava/lang/Object;");
    jobjectArray keys = (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, map, key_set), to_array);
    jsize n = (*env)->GetArrayLength(env, keys);
    for (jsize i = 0; i < n; i++) {
        jstring k = (*env)->GetObjectArrayElement(env, keys, i);
        jstring v = (*env)->CallObjectMethod(env, map, get, k);
        char *key = jstr(env, k);
        char *value = jstr(env, v);
        if (key) {
            fn(ctx, key, value);
        }
        free(key);
        free(value);
        (*env)->DeleteLocalRef(env, k);
        if (v) {
            (*env)->DeleteLocalRef(env, v);
        }
    }
}

/* ---------------- device id ---------------- */

/* Reads the device id kept in <APP_FILE_PATH>/ini/deviceid, or generates and writes one. */
static char *load_device_id(void) {
    char *dir = store_get("APP_FILE_PATH");
    char path[4096] = "";
    char id[128] = "";
    if (dir) {
        snprintf(path, sizeof(path), "%s/ini/deviceid", dir);
        free(dir);
        FILE *f = fopen(path, "r");
        if (f) {
            if (fgets(id, sizeof(id), f) == NULL) {
                id[0] = '\0';
            }
            fclose(f);
            id[strcspn(id, "\r\n")] = '\0';
        }
    }
    if (id[0] == '\0') {
        unsigned char raw[16];
        FILE *r = fopen("/dev/urandom", "rb");
        if (r == NULL || fread(raw, 1, sizeof(raw), r) != sizeof(raw)) {
            for (size_t i = 0; i < sizeof(raw); i++) {
                raw[i] = (unsigned char) rand();
            }
        }
        if (r) {
            fclose(r);
        }
        for (size_t i = 0; i < sizeof(raw); i++) {
            sprintf(id + 2 * i, "%02x", raw[i]);
        }
        if (path[0]) {
            FILE *f = fopen(path, "w");
            if (f) {
                fputs(id, f);
                fclose(f);
            } else {
                nlog(LOG_LEVEL_ERROR, "cannot write %s", path);
            }
        }
    }
    return strdup(id);
}

/* ---------------- settings ---------------- */

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_init(
        JNIEnv *env, jclass cls, jstring appKey, jstring channelCode, jstring appSecret, jstring deviceId) {
    char *key = jstr(env, appKey);
    char *channel = jstr(env, channelCode);
    if (is_empty(key) || is_empty(channel)) {
        nlog(LOG_LEVEL_ERROR, "init: appKey and channelCode are required");
        free(key);
        free(channel);
        return -1;
    }
    char *device = jstr(env, deviceId);
    if (is_empty(device)) {
        free(device);
        device = load_device_id();
    }
    pthread_mutex_lock(&lock);
    free(g.app_key);
    free(g.channel_code);
    free(g.app_secret);
    free(g.device_id);
    g.app_key = key;
    g.channel_code = channel;
    g.app_secret = jstr(env, appSecret);
    g.device_id = device;
    pthread_mutex_unlock(&lock);
    nlog(LOG_LEVEL_DEBUG, "init: deviceId %s", device);
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_setDebugLevel(
        JNIEnv *env, jclass cls, jint level) {
    pthread_mutex_lock(&lock);
    g.debug_level = level;
    debug_level_set = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_setData(
        JNIEnv *env, jclass cls, jstring key, jstring value) {
    char *k = jstr(env, key);
    if (k == NULL) {
        return -1;
    }
    char *v = jstr(env, value);
    pthread_mutex_lock(&lock);
    kv_set(&g.store, k, v);
    pthread_mutex_unlock(&lock);
    free(k);
    free(v);
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_getData(
        JNIEnv *env, jclass cls, jstring key, jobject buffer) {
    char *k = jstr(env, key);
    if (k == NULL) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    const char *v = kv_get(g.store, k);
    if (v == NULL) {
        v = kv_get(g.config, k);
    }
    char *value = dup_str(v);
    pthread_mutex_unlock(&lock);
    free(k);
    if (value == NULL) {
        return -1;
    }
    set_result(env, buffer, value);
    free(value);
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_getServerAddress(
        JNIEnv *env, jclass cls, jstring apiName, jobject buffer) {
    char *k = jstr(env, apiName);
    if (k == NULL) {
        return -1;
    }
    char *value = address_get(k);
    free(k);
    if (value == NULL) {
        return -1;
    }
    set_result(env, buffer, value);
    free(value);
    return 0;
}

static void address_put(void *ctx, const char *key, const char *value) {
    kv_set(&g.addrs, key, value);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_setServerAddress(
        JNIEnv *env, jclass cls, jobject addrs) {
    pthread_mutex_lock(&lock);
    map_each(env, addrs, address_put, NULL);
    pthread_mutex_unlock(&lock);
    return 0;
}
