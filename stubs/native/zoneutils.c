/*
 * Stand-in for the player's native CPU probe library (libzoneutils), which is not rebuilt here:
 * the JNI methods of kr.co.ixtevio.zoneplayer.core.NativeTester, answered for the CPU this
 * file is compiled for. Built by build/native.sh.
 */
#include <jni.h>

/* NativeTester's ANDROID_CPU_FAMILY_* values. */
enum { CPU_UNKNOWN, CPU_ARM, CPU_X86, CPU_MIPS, CPU_ARM64, CPU_X86_64, CPU_MIPS64 };

JNIEXPORT jboolean JNICALL Java_kr_co_ixtevio_zoneplayer_core_NativeTester_isNeon(JNIEnv *env, jobject thiz)
{
#if defined(__ARM_NEON) || defined(__ARM_NEON__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_NativeTester_CPUFamily(JNIEnv *env, jobject thiz)
{
#if defined(__aarch64__)
    return CPU_ARM64;
#elif defined(__arm__)
    return CPU_ARM;
#elif defined(__x86_64__)
    return CPU_X86_64;
#elif defined(__i386__)
    return CPU_X86;
#elif defined(__mips64)
    return CPU_MIPS64;
#elif defined(__mips__)
    return CPU_MIPS;
#else
    return CPU_UNKNOWN;
#endif
}

/* Commands (e.g. 350, process nice) tune the native decoder, which this stand-in has not. */
JNIEXPORT jstring JNICALL Java_kr_co_ixtevio_zoneplayer_core_NativeTester_CommandNative(JNIEnv *env, jobject thiz,
        jlong command, jlong param1, jlong param2, jlong param3, jstring param4, jstring param5, jstring param6)
{
    return (*env)->NewStringUTF(env, "");
}
