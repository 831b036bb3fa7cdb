/*
 * Stand-in for libhev-socks5-tunnel (the tun2socks library behind
 * com.belvetec.ang.service.TProxyService). A plain stand-in that lets the app's code run on the
 * JVM: start checks that the config file can be read and marks the tunnel running on the given
 * descriptor, stop marks it stopped, stats answer the four counters (tx packets, tx bytes,
 * rx packets, rx bytes) while running and null otherwise. No packet is moved.
 * Built by tools/build-native.sh with the machine's gcc (x86_64 and aarch64 alike).
 */
#include <jni.h>
#include <stdio.h>

static volatile int running = 0;
static volatile int tun_fd = -1;
static jlong counters[4];

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStartService(JNIEnv *env, jclass cls, jstring config_path, jint fd)
{
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    FILE *f = path ? fopen(path, "r") : NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!f) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ex) (*env)->ThrowNew(env, ex, "hev-socks5-tunnel: config not readable");
        return;
    }
    fclose(f);
    for (int i = 0; i < 4; i++) counters[i] = 0;
    tun_fd = fd;
    running = 1;
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStopService(JNIEnv *env, jclass cls)
{
    running = 0;
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls)
{
    if (!running) return NULL;
    jlongArray out = (*env)->NewLongArray(env, 4);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, 4, counters);
    return out;
}
