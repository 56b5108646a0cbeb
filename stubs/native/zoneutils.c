/*
 * Stand-in for the player's native CPU probe library (libzoneutils), which is not rebuilt here:
 * the JNI methods of kr.co.ixtevio.zoneplayer.core.NativeTester, answered for the CPU this
 * file is compiled for. Built by build/native.sh.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_kr_co_ixtevio_zoneplayer_core_NativeTester_isNeon(JNIEnv *env, jobject thiz)
{
#if defined(__ARM_NEON) || defined(__ARM_NEON__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

/* Commands (e.g. 350, process nice) tune the native decoder, which this stand-in has not. */
JNIEXPORT jstring JNICALL Java_kr_co_ixtevio_zoneplayer_core_NativeTester_CommandNative(JNIEnv *env, jobject thiz,
        jlong command, jlong param1, jlong param2, jlong param3, jstring param4, jstring param5, jstring param6)
{
    return (*env)->NewStringUTF(env, "");
}
