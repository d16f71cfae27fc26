/*
 * Stand-in for the camera maker's native client library libMediaClient (it can't be had here).
 * Only the natives the app's jobs call: jniInit, jniAddDevice, jniGetDeviceState, jniSetIOCtrl,
 * jniGetIOCtrl and jniGetDeviceIPAddress. Each command goes to the camera stand-in over TCP
 * (one connection per command: "<type> <length>\n<data>", answered by the reply, then closed).
 * The camera's address is the setting DVR_CAMERA_HOST (default 127.0.0.1), its command port
 * DVR_CAMERA_PORT (default 9003). The last reply to each command code is kept until it is read.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

#define CODES 256
#define STATE_PING 0

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *replies[CODES];
static char host[256] = "127.0.0.1";
static int port = 9003;

static int camera_connect(void) {
    struct addrinfo hints, *res;
    char service[16];
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, res->ai_socktype, 0);
    if (fd >= 0) {
        struct timeval tv = {5, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Sends one command and returns the camera's reply (malloc'd), or NULL when it can't be reached. */
static char *camera_call(int type, const char *data) {
    int fd = camera_connect();
    if (fd < 0) return NULL;
    size_t len = strlen(data);
    char head[32];
    int n = snprintf(head, sizeof head, "%d %zu\n", type, len);
    if (send(fd, head, n, 0) != n || (len > 0 && send(fd, data, len, 0) != (ssize_t) len)) {
        close(fd);
        return NULL;
    }
    size_t size = 0, cap = 256;
    char *reply = malloc(cap);
    ssize_t got;
    while ((got = recv(fd, reply + size, cap - size - 1, 0)) > 0) {
        size += got;
        if (cap - size < 2) reply = realloc(reply, cap *= 2);
    }
    close(fd);
    if (got < 0) {
        free(reply);
        return NULL;
    }
    reply[size] = 0;
    return reply;
}

JNIEXPORT void JNICALL Java_cn_allezo_camera_device_tool_AVAPIs_jniInit(JNIEnv *env, jclass cls) {
    const char *h = getenv("DVR_CAMERA_HOST");
    const char *p = getenv("DVR_CAMERA_PORT");
    pthread_mutex_lock(&lock);
    if (h && *h) snprintf(host, sizeof host, "%s", h);
    if (p && atoi(p) > 0) port = atoi(p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cn_allezo_camera_device_tool_AVAPIs_jniAddDevice(JNIEnv *env, jclass cls,
        jstring deviceId, jstring user, jstring password) {
    char *reply = camera_call(STATE_PING, "");
    free(reply);
    return reply ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_allezo_camera_device_tool_AVAPIs_jniGetDeviceState(JNIEnv *env, jclass cls,
        jstring deviceId) {
    char *reply = camera_call(STATE_PING, "");
    int state = reply != NULL && strcmp(reply, "1") == 0;
    free(reply);
    return state;
}

JNIEXPORT jint JNICALL Java_cn_allezo_camera_device_tool_AVAPIs_jniSetIOCtrl(JNIEnv *env, jclass cls,
        jstring deviceId, jint type, jstring data, jint size) {
    if (type <= 0 || type >= CODES) return -1;
    const char *text = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    char *reply = camera_call(type, text ? text : "");
    if (text) (*env)->ReleaseStringUTFChars(env, data, text);
    pthread_mutex_lock(&lock);
    free(replies[type]);
    replies[type] = reply;
    pthread_mutex_unlock(&lock);
    return reply ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_cn_allezo_camera_device_tool_AVAPIs_jniGetIOCtrl(JNIEnv *env, jclass cls,
        jstring deviceId, jint type) {
    if (type <= 0 || type >= CODES) return NULL;
    pthread_mutex_lock(&lock);
    char *reply = replies[type];
    replies[type] = NULL;
    pthread_mutex_unlock(&lock);
    if (reply == NULL) return NULL;
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}

JNIEXPORT jstring JNICALL Java_cn_allezo_camera_device_tool_AVAPIs_jniGetDeviceIPAddress(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, host);
    pthread_mutex_unlock(&lock);
    return result;
}
