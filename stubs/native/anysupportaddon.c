/*
 * Stand-in for the native add-on library (libanysupportaddon) that AddonNative loads on Samsung
 * One UI tablets; the real library cannot be had here. It keeps the screen information init
 * hands it (refusing sizes of 0 or less), reports readiness to the listener as onSignal(0),
 * answers with the parameter object as its session, and forgets it all on nativeEnd
 * (AddonNative.endScreenCapture).
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject session = NULL;

JNIEXPORT jobject JNICALL
Java_net_jallanor_anysupport_addon_AddonNative_nativeInit(JNIEnv *env, jobject self, jobject listener, jobject param)
{
    jclass pc = (*env)->GetObjectClass(env, param);
    jshort width = (*env)->GetShortField(env, param, (*env)->GetFieldID(env, pc, "mWidth", "S"));
    jshort height = (*env)->GetShortField(env, param, (*env)->GetFieldID(env, pc, "mHeight", "S"));
    if (width <= 0 || height <= 0)
        return NULL;
    pthread_mutex_lock(&lock);
    if (session != NULL)
        (*env)->DeleteGlobalRef(env, session);
    session = (*env)->NewGlobalRef(env, param);
    pthread_mutex_unlock(&lock);
    if (listener != NULL) {
        jclass lc = (*env)->GetObjectClass(env, listener);
        jmethodID m = (*env)->GetMethodID(env, lc, "onSignal", "(I)V");
        if (m != NULL)
            (*env)->CallVoidMethod(env, listener, m, (jint) 0);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
    }
    return param;
}

JNIEXPORT void JNICALL
Java_net_jallanor_anysupport_addon_AddonNative_nativeEnd(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (session != NULL) {
        (*env)->DeleteGlobalRef(env, session);
        session = NULL;
    }
    pthread_mutex_unlock(&lock);
}
