/*
 * Stand-in for the scanner vendor's closed native library "decode", which can't be had. It holds
 * the JNI functions that FrameHandler and LicenseKeyChecker declare:
 * - verifySDK accepts no key and sets no key part, so the licence check stays in force;
 * - decode, qrDecode and dmtxDecode find nothing and return null.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_talnovia_android_scanner_library_service_LicenseKeyChecker_verifySDK(JNIEnv *env, jobject checker, jstring key)
{
}

JNIEXPORT jstring JNICALL
Java_com_talnovia_android_scanner_library_FrameHandler_decode(JNIEnv *env, jobject handler, jbyteArray data,
        jbyteArray key1, jbyteArray key2, jint width, jint height, jint format)
{
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_talnovia_android_scanner_library_FrameHandler_qrDecode(JNIEnv *env, jobject handler, jbyteArray data,
        jint width, jint height)
{
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_talnovia_android_scanner_library_FrameHandler_dmtxDecode(JNIEnv *env, jobject handler, jbyteArray data,
        jint width, jint height)
{
    return NULL;
}
