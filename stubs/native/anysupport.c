/*
 * Stand-in for the native session engine libanysupport (the JNI side of
 * net.jallanor.anysupport.Native.NativeAnySupport). It does not carry a real screen stream; it
 * joins the session relay (stubs/server/standin/Relay.java) at the address and port the KMS
 * handshake gave and passes the session's messages both ways.
 *
 * Wire format (both directions, TCP): frames of
 *   u32 length (big-endian, counts the type byte and the payload) | u8 type | payload
 * types:
 *   1 HELLO    payload "app" (this engine) or "agent" (the agent console), sent first
 *   2 MSG      a session message (NativeCommand JSON), no particular agent
 *   3 MSG_TO   u32 agent id | session message          (SendMobileExtensionByAgent)
 *   4 SCREEN   u32 width | u32 height | u32 buffer width | bytes (SetScreenData)
 *   5 ROTATION u32 angle                               (setRotation)
 *   6 SCALE    u32 percent                             (setScalePercent)
 *   7 INVITE   u32 connection type                     (inviteAgent)
 *   8 DUMMY    u32 connection type                     (dummyConnection)
 * Frames of type 2 and 3 from the relay go up through NativeAnySupport.jniCallbackMessage on the
 * thread that runs startAnySupport. When the relay connection drops (not by stopAnySupport) the
 * engine hands up {"cmd":9} (session lost); when it can't join, {"cmd":6} (connect fail).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>

#define F_HELLO 1
#define F_MSG 2
#define F_MSG_TO 3
#define F_SCREEN 4
#define F_ROTATION 5
#define F_SCALE 6
#define F_INVITE 7
#define F_DUMMY 8
#define MAX_FRAME (64u * 1024u * 1024u)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;           /* relay connection, -1 when not joined */
static int stop_pipe[2] = {-1, -1};
static volatile int running = 0;
static volatile int stop_requested = 0;

static int write_all(int fd, const uint8_t *p, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

static int read_all(int fd, uint8_t *p, size_t n) {
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        p += r;
        n -= (size_t) r;
    }
    return 0;
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t) (v >> 24); p[1] = (uint8_t) (v >> 16); p[2] = (uint8_t) (v >> 8); p[3] = (uint8_t) v;
}

static uint32_t get32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

/* Sends one frame: head (ints already encoded) then body; dropped when not joined. */
static void send_frame(int type, const uint8_t *head, size_t head_len, const uint8_t *body, size_t body_len) {
    uint8_t hdr[5];
    put32(hdr, (uint32_t) (1 + head_len + body_len));
    hdr[4] = (uint8_t) type;
    pthread_mutex_lock(&lock);
    if (sock >= 0) {
        if (write_all(sock, hdr, 5) != 0 || (head_len && write_all(sock, head, head_len) != 0)
                || (body_len && write_all(sock, body, body_len) != 0)) {
            shutdown(sock, SHUT_RDWR); /* the reader sees the drop */
        }
    }
    pthread_mutex_unlock(&lock);
}

static void send_int_frame(int type, int v) {
    uint8_t b[4];
    put32(b, (uint32_t) v);
    send_frame(type, b, 4, NULL, 0);
}

static void callback(JNIEnv *env, jobject thiz, const uint8_t *data, size_t len) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "jniCallbackMessage", "([BI)V");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
    (*env)->CallVoidMethod(env, thiz, mid, arr, (jint) 0);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
}

static void callback_str(JNIEnv *env, jobject thiz, const char *s) {
    callback(env, thiz, (const uint8_t *) s, strlen(s));
}

static int connect_relay(const char *host, int port) {
    char portstr[16];
    struct addrinfo hints, *res = NULL, *ai;
    int fd = -1;
    snprintf(portstr, sizeof portstr, "%d", port);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, portstr, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        int one = 1;
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    }
    return fd;
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_startAnySupport(JNIEnv *env, jobject thiz, jobject param) {
    jclass pcls = (*env)->GetObjectClass(env, param);
    jfieldID fip = (*env)->GetFieldID(env, pcls, "mAp2pServerIP", "Ljava/lang/String;");
    jfieldID fport = (*env)->GetFieldID(env, pcls, "mAp2pServerPort", "I");
    if (fip == NULL || fport == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring jip = (jstring) (*env)->GetObjectField(env, param, fip);
    int port = (*env)->GetIntField(env, param, fport);
    char host[256] = "";
    if (jip != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, jip, NULL);
        snprintf(host, sizeof host, "%s", c);
        (*env)->ReleaseStringUTFChars(env, jip, c);
    }

    pthread_mutex_lock(&lock);
    if (running) { /* one session at a time */
        pthread_mutex_unlock(&lock);
        callback_str(env, thiz, "{\"cmd\":6,\"agent\":-1,\"f\":{}}");
        return;
    }
    running = 1;
    stop_requested = 0;
    if (pipe(stop_pipe) != 0) {
        stop_pipe[0] = stop_pipe[1] = -1;
    }
    pthread_mutex_unlock(&lock);

    int fd = host[0] ? connect_relay(host, port) : -1;
    pthread_mutex_lock(&lock);
    if (fd >= 0 && stop_requested) {
        close(fd);
        fd = -1;
    }
    sock = fd;
    pthread_mutex_unlock(&lock);

    if (fd < 0) {
        int was_stopped = stop_requested;
        pthread_mutex_lock(&lock);
        running = 0;
        close(stop_pipe[0]); close(stop_pipe[1]);
        stop_pipe[0] = stop_pipe[1] = -1;
        pthread_mutex_unlock(&lock);
        if (!was_stopped) callback_str(env, thiz, "{\"cmd\":6,\"agent\":-1,\"f\":{}}");
        return;
    }
    send_frame(F_HELLO, (const uint8_t *) "app", 3, NULL, 0);

    uint8_t hdr[5];
    int lost = 0;
    for (;;) {
        struct pollfd pf[2];
        pf[0].fd = fd; pf[0].events = POLLIN; pf[0].revents = 0;
        pf[1].fd = stop_pipe[0]; pf[1].events = POLLIN; pf[1].revents = 0;
        int n = poll(pf, stop_pipe[0] >= 0 ? 2 : 1, 500);
        if (stop_requested) break;
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) continue;
        if (!(pf[0].revents & (POLLIN | POLLHUP | POLLERR))) continue;
        if (read_all(fd, hdr, 5) != 0) { lost = 1; break; }
        uint32_t len = get32(hdr);
        if (len < 1 || len > MAX_FRAME) { lost = 1; break; }
        uint32_t plen = len - 1;
        uint8_t *payload = malloc(plen ? plen : 1);
        if (payload == NULL || (plen && read_all(fd, payload, plen) != 0)) { free(payload); lost = 1; break; }
        if (hdr[4] == F_MSG) {
            callback(env, thiz, payload, plen);
        } else if (hdr[4] == F_MSG_TO && plen >= 4) {
            callback(env, thiz, payload + 4, plen - 4);
        }
        free(payload);
        if (stop_requested) break;
    }

    pthread_mutex_lock(&lock);
    if (sock >= 0) close(sock);
    sock = -1;
    running = 0;
    if (stop_pipe[0] >= 0) { close(stop_pipe[0]); close(stop_pipe[1]); }
    stop_pipe[0] = stop_pipe[1] = -1;
    int stopped = stop_requested;
    pthread_mutex_unlock(&lock);
    if (lost && !stopped) {
        callback_str(env, thiz, "{\"cmd\":9,\"agent\":-1,\"f\":{}}");
    }
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_stopAnySupport(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (running) {
        stop_requested = 1;
        if (stop_pipe[1] >= 0) {
            char b = 1;
            ssize_t w = write(stop_pipe[1], &b, 1);
            (void) w;
        }
        if (sock >= 0) shutdown(sock, SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_isRunning(JNIEnv *env, jobject thiz) {
    return running ? JNI_TRUE : JNI_FALSE;
}

static void send_bytes(JNIEnv *env, int type, const uint8_t *head, size_t head_len, jbyteArray data) {
    if (data == NULL) return;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    if (b == NULL) return;
    send_frame(type, head, head_len, (const uint8_t *) b, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_SendMobileExtension(JNIEnv *env, jobject thiz, jbyteArray data) {
    send_bytes(env, F_MSG, NULL, 0, data);
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_SendMobileExtensionByAgent(JNIEnv *env, jobject thiz, jint agentId, jbyteArray data) {
    uint8_t h[4];
    put32(h, (uint32_t) agentId);
    send_bytes(env, F_MSG_TO, h, 4, data);
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_SetScreenData(JNIEnv *env, jobject thiz, jbyteArray buffer, jint width, jint height, jint bufferWidth) {
    uint8_t h[12];
    put32(h, (uint32_t) width);
    put32(h + 4, (uint32_t) height);
    put32(h + 8, (uint32_t) bufferWidth);
    if (buffer == NULL) {
        send_frame(F_SCREEN, h, 12, NULL, 0);
    } else {
        send_bytes(env, F_SCREEN, h, 12, buffer);
    }
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_setRotation(JNIEnv *env, jobject thiz, jint v) {
    send_int_frame(F_ROTATION, v);
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_setScalePercent(JNIEnv *env, jobject thiz, jint v) {
    send_int_frame(F_SCALE, v);
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_dummyConnection(JNIEnv *env, jobject thiz, jint v) {
    send_int_frame(F_DUMMY, v);
}

JNIEXPORT void JNICALL Java_net_jallanor_anysupport_Native_NativeAnySupport_inviteAgent(JNIEnv *env, jobject thiz, jint v) {
    send_int_frame(F_INVITE, v);
}
