/*
 * Stand-in for libgrid_android, the game's native engine, which is not rebuilt here. It holds the
 * Java side's native methods only: NativeCheck.deriveTables reads grid.exe in the folder it is
 * handed, and each PadBridge call writes one line with its arguments to standard error, or to the
 * file that GRID_NATIVE_LOG names, where the tests read it.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *out(void) {
    static FILE *log;
    if (log == NULL) {
        const char *name = getenv("GRID_NATIVE_LOG");
        log = name == NULL ? NULL : fopen(name, "a");
        if (log == NULL) log = stderr;
        setvbuf(log, NULL, _IOLBF, 0);
    }
    return log;
}

JNIEXPORT jstring JNICALL
Java_org_zalnovo_grid_NativeCheck_deriveTables(JNIEnv *env, jclass cls, jstring folder) {
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    char path[4096];
    char error[4352];
    snprintf(path, sizeof path, "%s/grid.exe", dir);
    (*env)->ReleaseStringUTFChars(env, folder, dir);

    FILE *exe = fopen(path, "rb");
    if (exe == NULL) {
        snprintf(error, sizeof error, "cannot open %s: %s", path, strerror(errno));
        return (*env)->NewStringUTF(env, error);
    }
    char buffer[65536];
    while (fread(buffer, 1, sizeof buffer, exe) == sizeof buffer) {
    }
    int failed = ferror(exe);
    fclose(exe);
    if (failed) {
        snprintf(error, sizeof error, "cannot read %s", path);
        return (*env)->NewStringUTF(env, error);
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_org_zalnovo_grid_PadBridge_nativeConnected(JNIEnv *env, jclass cls, jint device, jstring name,
                                                jint vendor, jint product) {
    const char *text = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    fprintf(out(), "pad connected %d %s %04x:%04x\n", device, text == NULL ? "(null)" : text,
            vendor, product);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, name, text);
}

JNIEXPORT void JNICALL
Java_org_zalnovo_grid_PadBridge_nativeDisconnected(JNIEnv *env, jclass cls, jint device) {
    fprintf(out(), "pad disconnected %d\n", device);
}

JNIEXPORT void JNICALL
Java_org_zalnovo_grid_PadBridge_nativeKey(JNIEnv *env, jclass cls, jint device, jint key,
                                          jboolean down) {
    fprintf(out(), "pad key %d %d %s\n", device, key, down ? "down" : "up");
}

JNIEXPORT void JNICALL
Java_org_zalnovo_grid_PadBridge_nativeSystemKey(JNIEnv *env, jclass cls, jint key, jboolean down) {
    fprintf(out(), "system key %d %s\n", key, down ? "down" : "up");
}

JNIEXPORT void JNICALL
Java_org_zalnovo_grid_PadBridge_nativeMotion(JNIEnv *env, jclass cls, jint device, jfloat leftX,
                                             jfloat leftY, jfloat rightX, jfloat rightY,
                                             jfloat leftTrigger, jfloat rightTrigger, jfloat hatX,
                                             jfloat hatY) {
    fprintf(out(), "pad motion %d left %.3f %.3f right %.3f %.3f triggers %.3f %.3f hat %.0f %.0f\n",
            device, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger, hatX, hatY);
}
