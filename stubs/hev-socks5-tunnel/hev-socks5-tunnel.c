/*
 * Stand-in for the native packet forwarder library hev-socks5-tunnel, which is
 * a device-level piece that can't be had here. The Maven build compiles this
 * file with gcc into libhev-socks5-tunnel.so, and it is used by
 * app.gus.vpncore.tunnel.PacketForwarder. It reads the tun descriptor and
 * counts bytes, but forwards nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t worker;
static int worker_started;      /* guarded by lock */
static int running;             /* accessed with __atomic builtins */
static int tun_fd = -1;
static jlong stats[4];          /* sent pkts, sent bytes, recv pkts, recv bytes */

static int config_ok(const char *path)
{
    char line[512];
    int found = 0;
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    while (!found && fgets(line, sizeof line, f))
        found = strstr(line, "tunnel:") != NULL;
    fclose(f);
    return found;
}

static void *forward_loop(void *arg)
{
    char buf[65536];
    (void)arg;
    while (__atomic_load_n(&running, __ATOMIC_SEQ_CST)) {
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n > 0) {
            __atomic_add_fetch(&stats[0], 1, __ATOMIC_SEQ_CST);
            __atomic_add_fetch(&stats[1], (jlong)n, __ATOMIC_SEQ_CST);
        } else if (n == 0 || errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) {
            usleep(20000);
        } else {
            break; /* read error: the forwarder exits */
        }
    }
    __atomic_store_n(&running, 0, __ATOMIC_SEQ_CST);
    return NULL; /* the fd belongs to the caller: never closed here */
}

JNIEXPORT jboolean JNICALL
Java_app_gus_vpncore_tunnel_PacketForwarder_TProxyStartService(JNIEnv *env, jclass cls,
                                                               jstring config_path, jint fd)
{
    const char *path;
    int ok;
    (void)cls;
    if (config_path == NULL)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, config_path, NULL);
    if (path == NULL)
        return JNI_FALSE;
    ok = config_ok(path);
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!ok)
        return JNI_FALSE;

    pthread_mutex_lock(&lock);
    if (__atomic_load_n(&running, __ATOMIC_SEQ_CST)) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    if (worker_started) { /* reap a thread that exited on its own */
        pthread_join(worker, NULL);
        worker_started = 0;
    }
    for (int i = 0; i < 4; i++)
        __atomic_store_n(&stats[i], 0, __ATOMIC_SEQ_CST);
    tun_fd = fd;
    __atomic_store_n(&running, 1, __ATOMIC_SEQ_CST);
    if (pthread_create(&worker, NULL, forward_loop, NULL) != 0) {
        __atomic_store_n(&running, 0, __ATOMIC_SEQ_CST);
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    worker_started = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_app_gus_vpncore_tunnel_PacketForwarder_TProxyStopService(JNIEnv *env, jclass cls)
{
    int was_running;
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    was_running = __atomic_exchange_n(&running, 0, __ATOMIC_SEQ_CST);
    if (worker_started) {
        pthread_join(worker, NULL);
        worker_started = 0;
    }
    pthread_mutex_unlock(&lock);
    return was_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_app_gus_vpncore_tunnel_PacketForwarder_TProxyIsRunning(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return __atomic_load_n(&running, __ATOMIC_SEQ_CST) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL
Java_app_gus_vpncore_tunnel_PacketForwarder_TProxyGetStats(JNIEnv *env, jclass cls)
{
    jlong values[4];
    jlongArray result;
    (void)cls;
    for (int i = 0; i < 4; i++)
        values[i] = __atomic_load_n(&stats[i], __ATOMIC_SEQ_CST);
    result = (*env)->NewLongArray(env, 4);
    if (result != NULL)
        (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}
