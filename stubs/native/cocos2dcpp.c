/*
 * Stand-in for the C++ game (libcocos2dcpp.so): implements AppActivity's nativeCpp... methods.
 * Each call is printed and kept, as "name(arguments)", until Cocos2dxActivity.nativeGameCalls
 * reads it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>
#include <pthread.h>

static char calls[65536];
static size_t used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *fmt, ...) {
    char line[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    printf("game: %s\n", line);
    fflush(stdout);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    if (used + n + 2 < sizeof calls) {
        memcpy(calls + used, line, n);
        used += n;
        calls[used++] = '\n';
        calls[used] = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeGameCalls(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    calls[used] = 0;
    jstring s = (*env)->NewStringUTF(env, calls);
    used = 0;
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppResultPurchase(JNIEnv *env, jclass c, jint v) {
    record("nativeCppResultPurchase(%d)", v);
}
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppResultStory(JNIEnv *env, jclass c, jint v) {
    record("nativeCppResultStory(%d)", v);
}
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppResultGame(JNIEnv *env, jclass c, jint v) {
    record("nativeCppResultGame(%d)", v);
}
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppResultBackup(JNIEnv *env, jclass c) {
    record("nativeCppResultBackup()");
}
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppMakeFaceResult(JNIEnv *env, jclass c, jboolean v) {
    record("nativeCppMakeFaceResult(%s)", v ? "true" : "false");
}
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppSoundDuration(JNIEnv *env, jclass c, jint a, jint b) {
    record("nativeCppSoundDuration(%d, %d)", a, b);
}
JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_AppActivity_nativeCppRecordVoiceResult(JNIEnv *env, jclass c, jboolean v) {
    record("nativeCppRecordVoiceResult(%s)", v ? "true" : "false");
}
