/*
 * Stand-in for iKlib, the app's native offline engine, which can't be had here. It holds only the
 * jniInterface members that the app calls: an in-memory store that answers the offline services,
 * config variables kept in the app's preferences (through systemInteraction), a local install and a
 * synchronisation run in a few short steps, since the sync server can't be had either.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define SYNC_STEPS 5
#define KC_SCREEN_PREFIX "/kc/MyConfig/"

typedef struct entry {
    char *path;
    char *body;
    size_t length;
    struct entry *next;
} entry;

typedef struct {
    int status;
    char *body;
    size_t length;
} response;

static entry *store;
static pthread_mutex_t store_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int installed, syncing, cancelled;

/* The URL's path, without its query or fragment. */
static char *url_path(const char *url) {
    const char *path = strstr(url, "://");
    path = path ? strchr(path + 3, '/') : url;
    if (!path) path = "/";
    return strndup(path, strcspn(path, "?#"));
}

static entry **find_entry(const char *path) {
    entry **e = &store;
    while (*e && strcmp((*e)->path, path)) e = &(*e)->next;
    return e;
}

static response *new_response(int status, const char *body, size_t length) {
    response *r = malloc(sizeof *r);
    r->status = status;
    r->body = strndup(body, length);
    r->length = length;
    return r;
}

static jlong dispatch(JNIEnv *env, jstring jurl, jstring jmethod, jstring jbody) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *method = (*env)->GetStringUTFChars(env, jmethod, NULL);
    const char *body = jbody ? (*env)->GetStringUTFChars(env, jbody, NULL) : NULL;
    char *path = url_path(url);
    response *r;
    pthread_mutex_lock(&store_lock);
    entry **e = find_entry(path);
    if (!strcmp(method, "POST") || !strcmp(method, "PUT")) {
        if (*e) {
            free((*e)->body);
        } else {
            *e = calloc(1, sizeof **e);
            (*e)->path = strdup(path);
        }
        (*e)->length = body ? strlen(body) : 0;
        (*e)->body = strndup(body ? body : "", (*e)->length);
        r = new_response(200, (*e)->body, (*e)->length);
    } else if (!strcmp(method, "GET")) {
        r = *e ? new_response(200, (*e)->body, (*e)->length) : new_response(404, "", 0);
    } else if (!strcmp(method, "DELETE")) {
        r = new_response(*e ? 200 : 404, "", 0);
        if (*e) {
            entry *removed = *e;
            *e = removed->next;
            free(removed->path);
            free(removed->body);
            free(removed);
        }
    } else {
        r = new_response(405, "", 0);
    }
    pthread_mutex_unlock(&store_lock);
    free(path);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    (*env)->ReleaseStringUTFChars(env, jmethod, method);
    if (body) (*env)->ReleaseStringUTFChars(env, jbody, body);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jlong JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1DispatchOfflineServicesApiKleeCommerce(
        JNIEnv *env, jclass cls, jlong libHandle, jstring url, jstring method, jstring body, jstring headers) {
    return dispatch(env, url, method, body);
}

JNIEXPORT jlong JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1DispatchOfflineServicesInternal(
        JNIEnv *env, jclass cls, jlong libHandle, jstring url, jstring method, jstring body, jstring headers) {
    return dispatch(env, url, method, body);
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetStatus(
        JNIEnv *env, jclass cls, jlong handle) {
    return ((response *) (intptr_t) handle)->status;
}

JNIEXPORT jbyteArray JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetBody(
        JNIEnv *env, jclass cls, jlong handle) {
    response *r = (response *) (intptr_t) handle;
    jbyteArray body = (*env)->NewByteArray(env, (jsize) r->length);
    (*env)->SetByteArrayRegion(env, body, 0, (jsize) r->length, (const jbyte *) r->body);
    return body;
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetHeader(
        JNIEnv *env, jclass cls, jlong handle, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int contentType = !strcasecmp(name, "Content-Type");
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return contentType ? (*env)->NewStringUTF(env, "application/json") : NULL;
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1GetFullHeadersString(
        JNIEnv *env, jclass cls, jlong handle) {
    char headers[96];
    snprintf(headers, sizeof headers, "Content-Type: application/json\nContent-Length: %zu",
             ((response *) (intptr_t) handle)->length);
    return (*env)->NewStringUTF(env, headers);
}

JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1HttpResponse_1Delete(
        JNIEnv *env, jclass cls, jlong handle) {
    response *r = (response *) (intptr_t) handle;
    if (r) {
        free(r->body);
        free(r);
    }
    return 0;
}

/* Config variables live in the app's preferences, read and written by systemInteraction. */
static jclass system_interaction(JNIEnv *env) {
    return (*env)->FindClass(env, "commerce/kleegroup/com/iklib/systemInteraction");
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1GetConfigVariable(
        JNIEnv *env, jclass cls, jstring name) {
    jclass si = system_interaction(env);
    jmethodID get = (*env)->GetStaticMethodID(env, si, "getPreference", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, si, get, name);
}

JNIEXPORT void JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1SetConfigVariable(
        JNIEnv *env, jclass cls, jstring name, jstring value) {
    jclass si = system_interaction(env);
    jmethodID set = (*env)->GetStaticMethodID(env, si, "setPreference", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, si, set, name, value);
}

JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1GetVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "iKlib stand-in 1.0");
}

/* Calls callbackObject.<callbackMethodName>(String) with one <key>value</key> message. */
static void report(JNIEnv *env, jobject callback, jmethodID method, const char *message) {
    (*env)->CallVoidMethod(env, callback, method, (*env)->NewStringUTF(env, message));
}

static jmethodID callback_method(JNIEnv *env, jobject callback, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), name, "(Ljava/lang/String;)V");
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return method;
}

/* Called as K_InstallDB(user, password, callbackObject, callbackMethodName). */
JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1InstallDB(
        JNIEnv *env, jclass cls, jstring user, jstring password, jobject callback, jstring callbackName) {
    jmethodID method = callback_method(env, callback, callbackName);
    if (!method) return -1;
    if (!(*env)->GetStringUTFLength(env, user) || !(*env)->GetStringUTFLength(env, password)) {
        report(env, callback, method, "<status>error</status><message>user and password are required</message>");
        return -1;
    }
    installed = 1;
    report(env, callback, method, "<status>done</status>");
    return 0;
}

/* Called as K_Replicate(callbackObject, callbackMethodName). */
JNIEXPORT jint JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1Replicate(
        JNIEnv *env, jclass cls, jobject callback, jstring callbackName) {
    jmethodID method = callback_method(env, callback, callbackName);
    if (!method) return -1;
    if (!installed) {
        report(env, callback, method, "<status>error</status><message>no database is installed</message>");
        return -1;
    }
    cancelled = 0;
    syncing = 1;
    for (int step = 1; step <= SYNC_STEPS; step++) {
        usleep(200000);
        if (cancelled) break;
        char message[64];
        snprintf(message, sizeof message, "<step>%d</step><status>running</status>", step);
        report(env, callback, method, message);
    }
    syncing = 0;
    report(env, callback, method, cancelled ? "<status>cancelled</status>" : "<status>done</status>");
    return cancelled ? 1 : 0;
}

JNIEXPORT void JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1CancelSync(JNIEnv *env, jclass cls) {
    cancelled = 1;
}

JNIEXPORT jboolean JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1IsAutoSyncEnabled(JNIEnv *env, jclass cls) {
    return installed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_K_1IsAutoSyncConnected(JNIEnv *env, jclass cls) {
    return syncing ? JNI_TRUE : JNI_FALSE;
}

/* The part after /kc/MyConfig/, query included, as a route starting with '/'; "" when nothing follows. */
JNIEXPORT jstring JNICALL Java_commerce_kleegroup_com_iklib_jniInterface_RemapKCScreenUrlToReactRoute(
        JNIEnv *env, jclass cls, jstring jurl) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *screen = strstr(url, KC_SCREEN_PREFIX);
    char *route = calloc(1, strlen(url) + 2);
    if (screen && screen[strlen(KC_SCREEN_PREFIX)]) {
        route[0] = '/';
        strcpy(route + 1, screen + strlen(KC_SCREEN_PREFIX));
    }
    jstring result = (*env)->NewStringUTF(env, route);
    free(route);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return result;
}
