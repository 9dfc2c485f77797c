/*
 * Native core of the SDK, called through tv.newtv.ottsdk.common.NativeApi.
 * It keeps the SDK's settings (key-value store, server address table, app credentials, device id)
 * and talks HTTP to the back-end services. One mutex guards the state.
 */
#include <ctype.h>
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define LOG_LEVEL_DEBUG 3
#define LOG_LEVEL_WARN 5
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
    struct log_item *logs;   /* log queue, oldest first */
    int log_busy;            /* the worker is sending one */
    char *ad_folder;         /* where preloaded hot ads are saved */
} g = {.debug_level = LOG_LEVEL_ERROR};

typedef struct log_item {
    int level;
    char *content;
    struct log_item *next;
} log_item;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t log_cond = PTHREAD_COND_INITIALIZER;

/* Writes a native log line to stderr when its level is at or above the debug level. */
static void nlog(int level, const char *fmt, ...) {
    if (level < g.debug_level) {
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

static int download_config(const char *boot);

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
    char *boot = store_get("EXT_SET_BOOT_SERVER_ADDRESS");
    int ret = is_empty(boot) ? 0 : download_config(boot);
    free(boot);
    return ret;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_setDebugLevel(
        JNIEnv *env, jclass cls, jint level) {
    pthread_mutex_lock(&lock);
    g.debug_level = level;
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

/* ---------------- HTTP ---------------- */

typedef struct {
    char *s;
    size_t n, cap;
} sbuf;

static void sb_addn(sbuf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = '\0';
}

static void sb_add(sbuf *b, const char *s) {
    sb_addn(b, s, strlen(s));
}

/* Appends s URL-encoded. */
static void sb_enc(sbuf *b, const char *s) {
    static const char hex[] = "0123456789ABCDEF";
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') {
            sb_addn(b, (const char *) &c, 1);
        } else {
            char esc[3] = {'%', hex[c >> 4], hex[c & 15]};
            sb_addn(b, esc, 3);
        }
    }
}

/* Appends "&key=value" (no '&' first) with the value URL-encoded; a null value is sent empty. */
static void q_add(sbuf *b, const char *key, const char *value) {
    if (b->n > 0) {
        sb_add(b, "&");
    }
    sb_add(b, key);
    sb_add(b, "=");
    sb_enc(b, value);
}

static void q_add_int(sbuf *b, const char *key, int value) {
    char text[16];
    snprintf(text, sizeof(text), "%d", value);
    q_add(b, key, text);
}

/*
 * GETs an http:// URL. Returns the HTTP status with the body in *body (length in *len), or -1
 * when the URL is bad or the server can't be reached.
 */
static int http_get(const char *url, char **body, size_t *len) {
    *body = NULL;
    *len = 0;
    if (url == NULL || strncmp(url, "http://", 7) != 0) {
        nlog(LOG_LEVEL_ERROR, "unsupported url %s", url ? url : "(null)");
        return -1;
    }
    const char *host_start = url + 7;
    const char *path = strchr(host_start, '/');
    if (path == NULL) {
        path = host_start + strlen(host_start);
    }
    char host[256], port[8] = "80";
    size_t host_len = (size_t) (path - host_start);
    if (host_len == 0 || host_len >= sizeof(host)) {
        return -1;
    }
    memcpy(host, host_start, host_len);
    host[host_len] = '\0';
    char *colon = strrchr(host, ':');
    if (colon) {
        *colon = '\0';
        snprintf(port, sizeof(port), "%s", colon + 1);
    }

    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        nlog(LOG_LEVEL_ERROR, "cannot resolve %s", host);
        return -1;
    }
    int fd = -1;
    for (struct addrinfo *ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0) {
        nlog(LOG_LEVEL_ERROR, "cannot reach %s", url);
        return -1;
    }
    struct timeval timeout = {30, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));

    sbuf req = {0};
    sb_add(&req, "GET ");
    sb_add(&req, *path ? path : "/");
    sb_add(&req, " HTTP/1.0\r\nHost: ");
    sb_addn(&req, host_start, host_len);
    sb_add(&req, "\r\nConnection: close\r\n\r\n");
    size_t sent = 0;
    while (sent < req.n) {
        ssize_t w = send(fd, req.s + sent, req.n - sent, MSG_NOSIGNAL);
        if (w <= 0) {
            break;
        }
        sent += (size_t) w;
    }
    free(req.s);

    sbuf resp = {0};
    char chunk[8192];
    ssize_t r;
    while ((r = recv(fd, chunk, sizeof(chunk), 0)) > 0) {
        sb_addn(&resp, chunk, (size_t) r);
    }
    close(fd);
    nlog(LOG_LEVEL_DEBUG, "GET %s", url);

    int status = -1;
    char *head_end = resp.s ? strstr(resp.s, "\r\n\r\n") : NULL;
    if (head_end == NULL || sscanf(resp.s, "HTTP/%*s %d", &status) != 1) {
        nlog(LOG_LEVEL_ERROR, "no answer from %s", url);
        free(resp.s);
        return -1;
    }
    size_t offset = (size_t) (head_end + 4 - resp.s);
    *len = resp.n - offset;
    *body = malloc(*len + 1);
    memcpy(*body, head_end + 4, *len);
    (*body)[*len] = '\0';
    free(resp.s);
    return status;
}

/*
 * GETs <address>[path]?<query>. Returns 0 with a 200 answer's body in *body, -1 when the server
 * can't be reached, else the HTTP status (body kept too).
 */
static int get_from(const char *address, const char *path, const char *query, char **body) {
    sbuf url = {0};
    sb_add(&url, address);
    if (path) {
        sb_add(&url, path);
    }
    if (query && *query) {
        sb_add(&url, strchr(url.s, '?') ? "&" : "?");
        sb_add(&url, query);
    }
    size_t len;
    int status = http_get(url.s, body, &len);
    if (status > 0 && status != 200) {
        nlog(LOG_LEVEL_WARN, "%s answered %d", url.s, status);
    }
    free(url.s);
    return status == 200 ? 0 : status;
}

/* get_from the address that the table holds under addr_key; -1 when it holds none. */
static int call_service(const char *addr_key, const char *path, const char *query, char **body) {
    *body = NULL;
    char *address = address_get(addr_key);
    if (address == NULL) {
        nlog(LOG_LEVEL_ERROR, "no server address for %s", addr_key);
        return -1;
    }
    int ret = get_from(address, path, query, body);
    free(address);
    return ret;
}

/* ---------------- boot configuration and login ---------------- */

/* The store key of each MAC type: 1 wlan, 2 eth, 3 Bluetooth. */
static const char *mac_key_by_type[] = {NULL, "WLAN_MAC", "ETH_MAC", "BT_MAC"};

/* The MAC that login sends: PRIORITY_MAC_TYPE's, else the first of LOGIN_MAC, WLAN_MAC, ETH_MAC. */
static char *login_mac(void) {
    static const char *order[] = {"LOGIN_MAC", "WLAN_MAC", "ETH_MAC"};
    char *priority = store_get("PRIORITY_MAC_TYPE");
    int type = priority ? atoi(priority) : 0;
    free(priority);
    if (type >= 1 && type <= 3) {
        return store_get(mac_key_by_type[type]);
    }
    for (int i = 0; i < 3; i++) {
        char *mac = store_get(order[i]);
        if (!is_empty(mac)) {
            return mac;
        }
        free(mac);
    }
    return NULL;
}

/* Downloads the configuration from the boot server into the address table. */
static int download_config(const char *boot) {
    char *mac = store_get("L1LoginMac");
    if (is_empty(mac)) {
        free(mac);
        mac = login_mac();
    }
    sbuf query = {0};
    pthread_mutex_lock(&lock);
    q_add(&query, "mac", mac);
    q_add(&query, "channelCode", g.channel_code);
    pthread_mutex_unlock(&lock);
    free(mac);
    char *body;
    int ret = get_from(boot, NULL, query.s, &body);
    free(query.s);
    if (ret != 0) {
        nlog(LOG_LEVEL_ERROR, "configuration download failed: %d", ret);
        free(body);
        return ret;
    }
    pthread_mutex_lock(&lock);
    for (char *save = NULL, *line = strtok_r(body, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        char *eq = strchr(line, '=');
        if (eq && eq != line) {
            *eq = '\0';
            kv_set(&g.addrs, line, eq + 1);
            kv_set(&g.config, line, eq + 1);
        }
    }
    pthread_mutex_unlock(&lock);
    free(body);
    return 0;
}

JNIEXPORT jstring JNICALL Java_tv_newtv_ottsdk_common_NativeApi_loginDeviceLogin(JNIEnv *env, jclass cls) {
    char *mac = login_mac();
    char *license = store_get("DEVICE_LICENSE");
    sbuf query = {0};
    pthread_mutex_lock(&lock);
    q_add(&query, "appKey", g.app_key);
    q_add(&query, "appSecret", g.app_secret);
    q_add(&query, "channelCode", g.channel_code);
    q_add(&query, "deviceId", g.device_id);
    pthread_mutex_unlock(&lock);
    q_add(&query, "mac", mac);
    q_add(&query, "license", license);
    free(mac);
    free(license);
    char *body;
    int ret = call_service("OTTLOGIN.DEVICELOGIN", NULL, query.s, &body);
    free(query.s);
    jstring result = (ret == 0 && body) ? (*env)->NewStringUTF(env, body) : NULL;
    free(body);
    return result;
}

/* ---------------- content (EPG), upgrade, check ---------------- */

/* Calls the service and puts a 200 answer's body into buffer.result; frees query. */
static int call_into(JNIEnv *env, const char *addr_key, const char *path, sbuf *query, jobject buffer) {
    char *body;
    int ret = call_service(addr_key, path, query->s, &body);
    if (ret == 0) {
        set_result(env, buffer, body);
    }
    free(body);
    free(query->s);
    return ret;
}

/* Adds a Java string parameter to the query. */
static void q_add_j(JNIEnv *env, sbuf *query, const char *key, jstring value) {
    char *v = jstr(env, value);
    q_add(query, key, v);
    free(v);
}

/* A service call whose query is one string parameter (none when key is NULL). */
static int call_one(JNIEnv *env, const char *addr_key, const char *path, const char *key, jstring value,
                    jobject buffer) {
    sbuf query = {0};
    if (key) {
        q_add_j(env, &query, key, value);
    }
    return call_into(env, addr_key, path, &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetPanelList(JNIEnv *env, jclass cls, jobject buffer) {
    return call_one(env, "CMS", "/panel", NULL, NULL, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetPageInfo(
        JNIEnv *env, jclass cls, jstring pageId, jobject buffer) {
    return call_one(env, "CMS", "/page", "pageId", pageId, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetContentDetail(
        JNIEnv *env, jclass cls, jstring contentId, jobject buffer) {
    return call_one(env, "CMS", "/content", "contentId", contentId, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetDetailSubContent(
        JNIEnv *env, jclass cls, jstring contentId, jstring contentType, jobject buffer) {
    sbuf query = {0};
    q_add_j(env, &query, "contentId", contentId);
    q_add_j(env, &query, "contentType", contentType);
    return call_into(env, "CMS", "/subcontent", &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetCategoryTree(
        JNIEnv *env, jclass cls, jstring searchFlag, jobject buffer) {
    return call_one(env, "CMS", "/categorytree", "searchFlag", searchFlag, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetCategoryContent(
        JNIEnv *env, jclass cls, jstring categoryId, jobject buffer) {
    return call_one(env, "CMS", "/categorycontent", "categoryId", categoryId, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetCornerList(JNIEnv *env, jclass cls, jobject buffer) {
    return call_one(env, "CMS", "/corner", NULL, NULL, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetSystemResource(
        JNIEnv *env, jclass cls, jstring type, jstring modelCode, jobject buffer) {
    sbuf query = {0};
    q_add_j(env, &query, "type", type);
    q_add_j(env, &query, "modelCode", modelCode);
    return call_into(env, "CMS", "/resource", &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetAlternateList(
        JNIEnv *env, jclass cls, jstring contentId, jobject buffer) {
    return call_one(env, "CMS", "/alternate", "contentId", contentId, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetAppListBySpeech(JNIEnv *env, jclass cls, jobject buffer) {
    return call_one(env, "CMS", "/speechapps", NULL, NULL, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetFilterKeywords(
        JNIEnv *env, jclass cls, jstring categoryId, jobject buffer) {
    return call_one(env, "CMS", "/keywords", "categoryId", categoryId, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_epgGetSearch(
        JNIEnv *env, jclass cls, jstring filterFlags, jint page, jint pagesize, jobject buffer) {
    sbuf query = {0};
    char *filters = jstr(env, filterFlags);
    if (!is_empty(filters)) {
        sb_add(&query, filters); /* already URL-encoded by utils.mapToHttpQuery */
    }
    free(filters);
    q_add_int(&query, "page", page);
    q_add_int(&query, "pageSize", pagesize);
    return call_into(env, "CMS", "/search", &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_upgradeGetInfo(
        JNIEnv *env, jclass cls, jint upgradeType, jint macType, jint verCode, jobject buffer) {
    char *mac = (macType >= 1 && macType <= 3) ? store_get(mac_key_by_type[macType]) : login_mac();
    sbuf query = {0};
    q_add_int(&query, "upgradeType", upgradeType);
    q_add(&query, "mac", mac);
    q_add_int(&query, "versionCode", verCode);
    free(mac);
    pthread_mutex_lock(&lock);
    q_add(&query, "channelCode", g.channel_code);
    pthread_mutex_unlock(&lock);
    return call_into(env, "UPGRADE", NULL, &query, buffer);
}

JNIEXPORT jboolean JNICALL Java_tv_newtv_ottsdk_common_NativeApi_checkQuery(
        JNIEnv *env, jclass cls, jstring appId, jstring id, jstring type) {
    sbuf query = {0};
    q_add_j(env, &query, "appId", appId);
    q_add_j(env, &query, "id", id);
    q_add_j(env, &query, "type", type);
    char *body;
    int ret = call_service("CHECK", NULL, query.s, &body);
    free(query.s);
    jboolean yes = ret == 0 && body && strncmp(body, "true", 4) == 0 && strspn(body + 4, " \r\n") == strlen(body + 4);
    free(body);
    return yes;
}

/* ---------------- logs ---------------- */

/* Sends the queued logs to the LOG service in order, one at a time. */
static void *log_worker(void *arg) {
    pthread_mutex_lock(&lock);
    for (;;) {
        while (g.logs == NULL) {
            pthread_cond_wait(&log_cond, &lock);
        }
        log_item *item = g.logs;
        g.logs = item->next;
        g.log_busy = 1;
        pthread_mutex_unlock(&lock);

        sbuf query = {0};
        q_add_int(&query, "level", item->level);
        q_add(&query, "content", item->content);
        char *body;
        int ret = call_service("LOG", NULL, query.s, &body);
        if (ret != 0) {
            nlog(LOG_LEVEL_ERROR, "log upload failed: %d", ret);
        }
        free(body);
        free(query.s);
        free(item->content);
        free(item);

        pthread_mutex_lock(&lock);
        g.log_busy = 0;
        pthread_cond_broadcast(&log_cond);
    }
    return NULL;
}

static void start_log_worker(void) {
    pthread_t thread;
    pthread_create(&thread, NULL, log_worker, NULL);
    pthread_detach(thread);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_logUpload(
        JNIEnv *env, jclass cls, jint logLevel, jstring logStr) {
    static pthread_once_t worker_once = PTHREAD_ONCE_INIT;
    char *content = jstr(env, logStr);
    if (content == NULL) {
        return -1;
    }
    pthread_once(&worker_once, start_log_worker);
    log_item *item = malloc(sizeof(log_item));
    item->level = logLevel;
    item->content = content;
    item->next = NULL;
    pthread_mutex_lock(&lock);
    log_item **tail = &g.logs;
    while (*tail) {
        tail = &(*tail)->next;
    }
    *tail = item;
    pthread_cond_broadcast(&log_cond);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_logWait(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (g.logs != NULL || g.log_busy) {
        pthread_cond_wait(&log_cond, &lock);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* ---------------- ads ---------------- */

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_adGetAD(
        JNIEnv *env, jclass cls, jstring extParams, jobject buffer) {
    sbuf query = {0};
    char *params = jstr(env, extParams);
    sb_add(&query, params ? params : ""); /* already URL-encoded by utils.mapToHttpQuery */
    free(params);
    return call_into(env, "AD", "/get", &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_adReport(JNIEnv *env, jclass cls, jstring mapStr) {
    char *query = jstr(env, mapStr);
    char *body;
    int ret = call_service("AD", "/report", query, &body);
    free(query);
    free(body);
    return ret;
}

/* The path under which a hot ad's material is saved: the folder and a hash of its URL. */
static char *local_ad_path(const char *url) {
    unsigned long long hash = 1469598103934665603ULL;
    for (const char *p = url; *p; p++) {
        hash = (hash ^ (unsigned char) *p) * 1099511628211ULL;
    }
    pthread_mutex_lock(&lock);
    char *path = NULL;
    if (g.ad_folder) {
        path = malloc(strlen(g.ad_folder) + 24);
        sprintf(path, "%s/%016llx", g.ad_folder, hash);
    }
    pthread_mutex_unlock(&lock);
    return path;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_adEnablePreloadHotAd(
        JNIEnv *env, jclass cls, jstring path) {
    char *folder = jstr(env, path);
    if (is_empty(folder)) {
        free(folder);
        return -1;
    }
    mkdir(folder, 0755);
    pthread_mutex_lock(&lock);
    free(g.ad_folder);
    g.ad_folder = folder;
    pthread_mutex_unlock(&lock);

    char *list;
    int ret = call_service("AD", "/hot", NULL, &list);
    for (char *save = NULL, *url = ret == 0 ? strtok_r(list, "\r\n", &save) : NULL; url;
         url = strtok_r(NULL, "\r\n", &save)) {
        char *material;
        size_t len;
        int status = http_get(url, &material, &len);
        char *file = local_ad_path(url);
        FILE *f = status == 200 && file ? fopen(file, "wb") : NULL;
        if (f) {
            fwrite(material, 1, len, f);
            fclose(f);
        } else {
            nlog(LOG_LEVEL_ERROR, "hot ad %s not saved: %d", url, status);
        }
        free(file);
        free(material);
    }
    free(list);
    return ret;
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_adGetLocalAd(
        JNIEnv *env, jclass cls, jstring url, jobject buffer) {
    char *u = jstr(env, url);
    char *file = u ? local_ad_path(u) : NULL;
    free(u);
    struct stat st;
    int ret = (file && stat(file, &st) == 0) ? 0 : -1;
    if (ret == 0) {
        set_result(env, buffer, file);
    }
    free(file);
    return ret;
}

/* ---------------- pay ---------------- */

static void query_put(void *ctx, const char *key, const char *value) {
    q_add((sbuf *) ctx, key, value);
}

/* A PAY call that sends the Map's entries. */
static int pay_call(JNIEnv *env, const char *path, jobject params, jobject buffer) {
    sbuf query = {0};
    map_each(env, params, query_put, &query);
    return call_into(env, "PAY", path, &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payScanPay(
        JNIEnv *env, jclass cls, jint paytype, jobject params, jobject buffer) {
    sbuf query = {0};
    q_add_int(&query, "payType", paytype);
    map_each(env, params, query_put, &query);
    return call_into(env, "PAY", "/scanpay", &query, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payPaPay(
        JNIEnv *env, jclass cls, jobject params, jobject buffer) {
    return pay_call(env, "/papay", params, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payPaPayActive(
        JNIEnv *env, jclass cls, jobject params, jobject buffer) {
    return pay_call(env, "/papayactive", params, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payQueryPaPayOrder(
        JNIEnv *env, jclass cls, jstring orderNumber, jobject buffer) {
    return call_one(env, "PAY", "/papayorder", "orderNumber", orderNumber, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payUnifyRefund(
        JNIEnv *env, jclass cls, jobject params, jobject buffer) {
    return pay_call(env, "/refund", params, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payQueryOrder(
        JNIEnv *env, jclass cls, jobject params, jobject buffer) {
    return pay_call(env, "/queryorder", params, buffer);
}

JNIEXPORT jint JNICALL Java_tv_newtv_ottsdk_common_NativeApi_payGetOrderFlow(
        JNIEnv *env, jclass cls, jobject params, jobject buffer) {
    return pay_call(env, "/orderflow", params, buffer);
}

/* ---------------- user centre ---------------- */

/* A UC call with the stored client; the body, or null with errorCode and errorMsg set. */
static jstring uc_call(JNIEnv *env, const char *path, jstring openId, jstring mobile, jobject buffer) {
    sbuf query = {0};
    char *id = store_get("UC_CLIENT_ID"), *secret = store_get("UC_CLIENT_SECRET");
    q_add(&query, "clientId", id);
    q_add(&query, "clientSecret", secret);
    q_add_j(env, &query, "openId", openId);
    q_add_j(env, &query, "mobile", mobile);
    free(id);
    free(secret);
    char *body;
    int ret = call_service("UC", path, query.s, &body);
    free(query.s);
    jstring result = NULL;
    if (ret == 0) {
        result = (*env)->NewStringUTF(env, body);
    } else if (buffer) {
        jclass cls = (*env)->GetObjectClass(env, buffer);
        (*env)->SetIntField(env, buffer, (*env)->GetFieldID(env, cls, "errorCode", "I"), ret);
        set_string_field(env, buffer, "errorMsg", body ? body : "the user centre can't be reached");
    }
    free(body);
    return result;
}

JNIEXPORT jstring JNICALL Java_tv_newtv_ottsdk_common_NativeApi_ucACFGetAccessToken(
        JNIEnv *env, jclass cls, jstring openId, jstring mobile, jobject buffer) {
    return uc_call(env, "/token", openId, mobile, buffer);
}

JNIEXPORT jstring JNICALL Java_tv_newtv_ottsdk_common_NativeApi_ucACFGetUserId(
        JNIEnv *env, jclass cls, jstring openId, jstring mobile, jobject buffer) {
    return uc_call(env, "/userid", openId, mobile, buffer);
}
