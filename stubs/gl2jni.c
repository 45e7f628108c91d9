/* Stand-in for libgl2jni, the game's native engine, which is not part of this project.
 * It implements the natives of both editions' GL2JNILib, draws nothing, and writes each
 * call with its arguments to android.util.Log under the tag "gl2jni". */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "gl2jni"), (*env)->NewStringUTF(env, text));
}

static void init(JNIEnv *env, jobject activity, jint width, jint height)
{
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "getName", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, type, getName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char text[256];
    snprintf(text, sizeof text, "init %s %d %d", chars, width, height);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    say(env, text);
}

static void touch(JNIEnv *env, const char *what, jint x, jint y)
{
    char text[64];
    snprintf(text, sizeof text, "%s %d %d", what, x, y);
    say(env, text);
}

static void step(JNIEnv *env, jint milliSec)
{
    char text[32];
    snprintf(text, sizeof text, "step %d", milliSec);
    say(env, text);
}

#define NATIVES(PKG) \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_init(JNIEnv *env, jclass c, jobject a, jint w, jint h) { init(env, a, w, h); } \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_step(JNIEnv *env, jclass c, jint ms) { step(env, ms); } \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_pause(JNIEnv *env, jclass c) { say(env, "pause"); } \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_resume(JNIEnv *env, jclass c) { say(env, "resume"); } \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_onTouchBegin(JNIEnv *env, jclass c, jint x, jint y) { touch(env, "onTouchBegin", x, y); } \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_onTouchMove(JNIEnv *env, jclass c, jint x, jint y) { touch(env, "onTouchMove", x, y); } \
JNIEXPORT void JNICALL Java_com_eltario_##PKG##_GL2JNILib_onTouchEnd(JNIEnv *env, jclass c, jint x, jint y) { touch(env, "onTouchEnd", x, y); }

NATIVES(poolbarfree)
NATIVES(poolbar)
