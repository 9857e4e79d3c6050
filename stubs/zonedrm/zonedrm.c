/*
 * Stand-in for the maker's native DRM library (libzonedrm), which can't be had here.
 * It holds the debug flag and the last error message; every licence call refuses (no certificate
 * can be saved, made or loaded, the encoder calls fail); the local HTTP server is only a listening
 * socket on loopback whose port the system chooses. No decryption.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define NAME(n) Java_kr_co_ixtevio_lib_zonedrm_LibZoneDRM_##n

static int debug_flag;
static int httpd_fd = -1;
static int httpd_port;
static char last_error[256] = "";

static void set_error(const char *msg) {
    strncpy(last_error, msg, sizeof(last_error) - 1);
}

JNIEXPORT void JNICALL NAME(nativeSetCertificateRoot)(JNIEnv *env, jobject self, jstring root) {}

JNIEXPORT void JNICALL NAME(nativeSetDebug)(JNIEnv *env, jobject self, jint debug) {
    debug_flag = debug;
}

JNIEXPORT jstring JNICALL NAME(nativeLastErrorMessage)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jstring JNICALL NAME(nativeMakeCertificate)(JNIEnv *env, jobject self, jint timeout,
        jstring baseUrl, jstring appId, jstring pmsName) {
    set_error("licence server refused the certificate");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL NAME(nativeSaveCertificate)(JNIEnv *env, jobject self, jstring resource,
        jstring bdru, jstring appid, jstring uid, jstring mobile, jstring pname, jstring extra,
        jstring api, jstring conts, jstring saveFolder, jstring duid) {
    set_error("licence server refused the certificate");
    return -1;
}

JNIEXPORT jint JNICALL NAME(nativeLoadCertificate)(JNIEnv *env, jobject self, jstring pmb, jstring folder) {
    set_error("no certificate");
    return -1;
}

JNIEXPORT jint JNICALL NAME(nativeLoadGlobalCertificate)(JNIEnv *env, jobject self, jstring pmb) {
    set_error("no certificate");
    return -1;
}

JNIEXPORT void JNICALL NAME(nativeSetCertificateGlobalFile)(JNIEnv *env, jobject self, jstring name) {}

JNIEXPORT jlong JNICALL NAME(nativeGetCreateDate)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL NAME(nativeGetAccessWay1)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL NAME(nativeGetAccessWay2)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL NAME(nativeGetAccessWay3)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL NAME(nativeGetAccessWay4)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL NAME(nativeGetStartDate)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL NAME(nativeGetEndDate)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL NAME(nativeGetMaxPlayCount)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL NAME(nativeGetCurPlayCount)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint JNICALL NAME(nativeStartHttpd)(JNIEnv *env, jobject self, jstring root, jstring folder) {
    struct sockaddr_in addr;
    socklen_t len = sizeof(addr);
    if (httpd_fd >= 0) return 0;
    httpd_fd = socket(AF_INET, SOCK_STREAM, 0);
    if (httpd_fd < 0) { set_error("socket failed"); return -1; }
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    addr.sin_port = 0;
    if (bind(httpd_fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(httpd_fd, 8) != 0
            || getsockname(httpd_fd, (struct sockaddr *) &addr, &len) != 0) {
        close(httpd_fd);
        httpd_fd = -1;
        set_error("httpd failed to start");
        return -1;
    }
    httpd_port = ntohs(addr.sin_port);
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeStopHttpd)(JNIEnv *env, jobject self) {
    if (httpd_fd >= 0) close(httpd_fd);
    httpd_fd = -1;
    httpd_port = 0;
    return 0;
}

JNIEXPORT jint JNICALL NAME(nativeGetPort)(JNIEnv *env, jobject self) {
    return httpd_port;
}

JNIEXPORT jint JNICALL NAME(nativeEncorderOpen)(JNIEnv *env, jobject self) {
    set_error("encoder not available");
    return -1;
}

JNIEXPORT jint JNICALL NAME(nativeEncorderClose)(JNIEnv *env, jobject self) { return -1; }

JNIEXPORT jbyteArray JNICALL NAME(nativeEncorderEncode)(JNIEnv *env, jobject self, jbyteArray in, jlong len) {
    set_error("encoder not available");
    return NULL;
}

JNIEXPORT jint JNICALL NAME(nativeEncorderToFile)(JNIEnv *env, jobject self, jstring pms, jstring in, jstring out) {
    set_error("encoder not available");
    return -1;
}
