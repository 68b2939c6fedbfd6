/*
 * Stand-in for the DioTTS native engine (libdiotts-mini-elritix.so), a licensed engine that is
 * not part of this project. Only its licence check is here, and it refuses every OEM key, so
 * nothing behind the check runs.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_cylazo_diotts_DioTTS_1Java_PTTS_1SetOemKey(JNIEnv *env, jobject o, jstring key) {
    return -1;
}
