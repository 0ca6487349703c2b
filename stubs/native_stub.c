/*
 * Stand-in for the SDK's native library and the risk server behind it, which can't be had. It is
 * built as lib<entry 500 of RiskSdkImpl's table>.so. SdkStarter.v starts the SDK with a fresh
 * key/value store as its handle; the reports the server would get are written through
 * android.util.Log under the tag below, one line each.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "RiskNativeStub"

typedef struct entry {
    char *key;
    char *value;
    struct entry *next;
} entry;

typedef struct {
    char *s;
    size_t n;
} buf;

static void put(buf *b, const char *text) {
    size_t len = strlen(text);
    b->s = realloc(b->s, b->n + len + 1);
    memcpy(b->s + b->n, text, len + 1);
    b->n += len;
}

static void put_long(buf *b, long long value) {
    char text[32];
    snprintf(text, sizeof text, "%lld", value);
    put(b, text);
}

static void put_string(JNIEnv *env, buf *b, jstring str) {
    if (str == NULL) {
        put(b, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    put(b, chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

static char *copy_string(JNIEnv *env, jstring str) {
    if (str == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return copy;
}

/* Writes the line with android.util.Log.i and frees it. */
static void report(JNIEnv *env, buf *b) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, b->s));
    free(b->s);
}

static entry *find(jlong handle, const char *key) {
    entry *e = ((entry *) (intptr_t) handle)->next;
    while (e != NULL && strcmp(e->key, key) != 0) e = e->next;
    return e;
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_util_SdkStarter_v(JNIEnv *env, jclass cls, jint version, jobject context) {
    jclass impl = (*env)->FindClass(env, "com/dx/mobile/risk/util/RiskSdkImpl");
    jobject instance = (*env)->GetStaticObjectField(env, impl,
            (*env)->GetStaticFieldID(env, impl, "instance", "Lcom/dx/mobile/risk/util/RiskSdkImpl;"));
    /* The store's head entry is never used for a key; its address is the handle. */
    entry *store = calloc(1, sizeof(entry));
    (*env)->SetObjectField(env, instance, (*env)->GetFieldID(env, impl, "context", "Landroid/content/Context;"), context);
    (*env)->SetLongField(env, instance, (*env)->GetFieldID(env, impl, "handle", "J"), (jlong) (intptr_t) store);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_util_NativeBridge_eda9fef(JNIEnv *env, jclass cls, jlong handle, jstring key, jstring value) {
    if (handle == 0 || key == NULL) return;
    char *k = copy_string(env, key);
    entry *e = find(handle, k);
    if (e == NULL) {
        e = calloc(1, sizeof(entry));
        e->key = k;
        e->next = ((entry *) (intptr_t) handle)->next;
        ((entry *) (intptr_t) handle)->next = e;
    } else {
        free(k);
        free(e->value);
    }
    e->value = copy_string(env, value);
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_util_NativeBridge_ef13fa9(JNIEnv *env, jclass cls, jlong handle, jstring key) {
    if (handle == 0 || key == NULL) return NULL;
    char *k = copy_string(env, key);
    entry *e = find(handle, k);
    free(k);
    return e == NULL || e->value == NULL ? NULL : (*env)->NewStringUTF(env, e->value);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_util_NativeBridge_e5ba099(JNIEnv *env, jclass cls, jlong handle, jstring name, jobjectArray dimensions, jlong value) {
    buf b = {NULL, 0};
    put(&b, "event handle=");
    put_long(&b, handle);
    put(&b, " name=");
    put_string(env, &b, name);
    put(&b, " dimensions=");
    if (dimensions == NULL) {
        put(&b, "null");
    } else {
        put(&b, "[");
        jsize count = (*env)->GetArrayLength(env, dimensions);
        for (jsize i = 0; i < count; i++) {
            if (i > 0) put(&b, ", ");
            put_string(env, &b, (jstring) (*env)->GetObjectArrayElement(env, dimensions, i));
        }
        put(&b, "]");
    }
    put(&b, " value=");
    put_long(&b, value);
    report(env, &b);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_util_NativeBridge_e63ee40(JNIEnv *env, jclass cls, jlong allowPrivacyList) {
    buf b = {NULL, 0};
    put(&b, "privacy allowPrivacyList=");
    put_long(&b, allowPrivacyList);
    report(env, &b);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_util_NativeBridge_e513ceb(JNIEnv *env, jclass cls, jint type, jint code, jstring message) {
    buf b = {NULL, 0};
    put(&b, "risk type=");
    put_long(&b, type);
    put(&b, " code=");
    put_long(&b, code);
    put(&b, " message=");
    put_string(env, &b, message);
    report(env, &b);
}
