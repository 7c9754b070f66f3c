/*
 * Stand-in for the native RTMP library ("rtmp") behind com.le.share.streaming.rtmp.RtmpPublisher:
 * its JNI methods written over Debian's librtmp (librtmp-dev). It publishes for real: connect and
 * open a publish stream, send the AVC and AAC sequence headers, H.264 and AAC tags, close, and
 * report the peer's address. One connection per process, as the Java side uses it; the send
 * threads of audio and video share it under one lock.
 */
#include <jni.h>
#include <librtmp/rtmp.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

#define FN(name) Java_com_le_share_streaming_rtmp_RtmpPublisher_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static RTMP *rtmp;
static char *rtmp_url; /* librtmp keeps pointers into the URL it was given */

/* Sends one FLV tag body as an RTMP message; 1 on success. Caller holds the lock. */
static int send_tag(int type, int channel, const unsigned char *body, int size, uint32_t ts)
{
    RTMPPacket packet;
    int ok;
    if (rtmp == NULL || !RTMP_IsConnected(rtmp) || !RTMPPacket_Alloc(&packet, size))
        return 0;
    RTMPPacket_Reset(&packet);
    packet.m_packetType = type;
    packet.m_nChannel = channel;
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_nTimeStamp = ts;
    packet.m_hasAbsTimestamp = 0;
    packet.m_nInfoField2 = rtmp->m_stream_id;
    packet.m_nBodySize = size;
    memcpy(packet.m_body, body, size);
    ok = RTMP_SendPacket(rtmp, &packet, FALSE);
    RTMPPacket_Free(&packet);
    return ok ? 1 : 0;
}

static void close_locked(void)
{
    if (rtmp != NULL) {
        RTMP_Close(rtmp);
        RTMP_Free(rtmp);
        rtmp = NULL;
    }
    free(rtmp_url);
    rtmp_url = NULL;
}

/* 0 when connected with a publish stream open, -1 otherwise. */
JNIEXPORT jint JNICALL FN(rtmpconnect)(JNIEnv *env, jclass clazz, jstring url)
{
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    int result = -1;
    pthread_mutex_lock(&lock);
    close_locked();
    rtmp_url = strdup(chars);
    rtmp = RTMP_Alloc();
    RTMP_Init(rtmp);
    rtmp->Link.timeout = 10;
    if (RTMP_SetupURL(rtmp, rtmp_url)) {
        RTMP_EnableWrite(rtmp);
        if (RTMP_Connect(rtmp, NULL) && RTMP_ConnectStream(rtmp, 0))
            result = 0;
    }
    if (result != 0)
        close_locked();
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return result;
}

JNIEXPORT void JNICALL FN(rtmpclose)(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&lock);
    close_locked();
    pthread_mutex_unlock(&lock);
}

/* AVC sequence header (AVCDecoderConfigurationRecord) from one SPS and one PPS. */
JNIEXPORT void JNICALL FN(openvideo)(JNIEnv *env, jclass clazz, jbyteArray jsps, jint spsLen,
                                     jbyteArray jpps, jint ppsLen)
{
    unsigned char *body = malloc(16 + spsLen + ppsLen);
    jbyte *sps = (*env)->GetByteArrayElements(env, jsps, NULL);
    jbyte *pps = (*env)->GetByteArrayElements(env, jpps, NULL);
    int i = 0;
    body[i++] = 0x17; /* key frame, AVC */
    body[i++] = 0x00; /* sequence header */
    body[i++] = 0; body[i++] = 0; body[i++] = 0;
    body[i++] = 0x01; /* configurationVersion */
    body[i++] = spsLen > 3 ? sps[1] : 0x42; /* profile, compatibility, level */
    body[i++] = spsLen > 3 ? sps[2] : 0;
    body[i++] = spsLen > 3 ? sps[3] : 0x1e;
    body[i++] = 0xff; /* 4-byte NAL lengths */
    body[i++] = 0xe1; /* one SPS */
    body[i++] = (spsLen >> 8) & 0xff;
    body[i++] = spsLen & 0xff;
    memcpy(body + i, sps, spsLen);
    i += spsLen;
    body[i++] = 0x01; /* one PPS */
    body[i++] = (ppsLen >> 8) & 0xff;
    body[i++] = ppsLen & 0xff;
    memcpy(body + i, pps, ppsLen);
    i += ppsLen;
    (*env)->ReleaseByteArrayElements(env, jsps, sps, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, jpps, pps, JNI_ABORT);
    pthread_mutex_lock(&lock);
    send_tag(RTMP_PACKET_TYPE_VIDEO, 0x06, body, i, 0);
    pthread_mutex_unlock(&lock);
    free(body);
}

/* Offset just past the next 00 00 01 at or after from, or -1. */
static int next_unit(const unsigned char *d, int from, int size)
{
    int i;
    for (i = from; i + 2 < size; i++)
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)
            return i + 3;
    return -1;
}

/* H.264 tag: the Annex-B units of data, each with a 4-byte length prefix instead of its start code. */
JNIEXPORT jint JNICALL FN(sendvideo)(JNIEnv *env, jclass clazz, jbyteArray jdata, jint size,
                                     jboolean keyFrame, jint ts)
{
    unsigned char *data = (unsigned char *) (*env)->GetByteArrayElements(env, jdata, NULL);
    /* every unit has a start code of at least 3 bytes, so 5 + size + size/3 bounds the body */
    unsigned char *body = malloc(5 + size + size / 3 + 4);
    int n = 0, start = next_unit(data, 0, size), result;
    body[n++] = keyFrame ? 0x17 : 0x27;
    body[n++] = 0x01; /* NAL units */
    body[n++] = 0; body[n++] = 0; body[n++] = 0; /* composition time */
    while (start >= 0 && start < size) {
        int next = next_unit(data, start, size);
        int end = next < 0 ? size : next - 3;
        int len;
        while (end > start && data[end - 1] == 0)
            end--;
        len = end - start;
        body[n++] = (len >> 24) & 0xff;
        body[n++] = (len >> 16) & 0xff;
        body[n++] = (len >> 8) & 0xff;
        body[n++] = len & 0xff;
        memcpy(body + n, data + start, len);
        n += len;
        start = next;
    }
    (*env)->ReleaseByteArrayElements(env, jdata, (jbyte *) data, JNI_ABORT);
    pthread_mutex_lock(&lock);
    result = n > 5 ? send_tag(RTMP_PACKET_TYPE_VIDEO, 0x06, body, n, (uint32_t) ts) : 0;
    pthread_mutex_unlock(&lock);
    free(body);
    return result;
}

static unsigned char audio_flags = 0xAF;

/* AAC sequence header: AudioSpecificConfig for AAC-LC at the sample rate and channel count. */
JNIEXPORT void JNICALL FN(openaudio)(JNIEnv *env, jclass clazz, jint sampleRate, jint sampleBits,
                                     jint channels)
{
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                                16000, 12000, 11025, 8000, 7350};
    unsigned char body[4];
    int index = 4, i;
    for (i = 0; i < 13; i++)
        if (rates[i] == sampleRate)
            index = i;
    /* AAC; FLV always states 44 kHz and stereo for AAC, the real values are in the config */
    audio_flags = 0xA0 | 0x0C | (sampleBits == 16 ? 0x02 : 0) | 0x01;
    body[0] = audio_flags;
    body[1] = 0x00;
    body[2] = (2 << 3) | (index >> 1);
    body[3] = ((index & 1) << 7) | ((channels & 0x0f) << 3);
    pthread_mutex_lock(&lock);
    send_tag(RTMP_PACKET_TYPE_AUDIO, 0x04, body, 4, 0);
    pthread_mutex_unlock(&lock);
}

/* AAC tag holding one raw AAC frame. */
JNIEXPORT jint JNICALL FN(sendaudio)(JNIEnv *env, jclass clazz, jbyteArray jdata, jint size, jint ts)
{
    unsigned char *body = malloc(size + 2);
    int result;
    body[0] = audio_flags;
    body[1] = 0x01;
    (*env)->GetByteArrayRegion(env, jdata, 0, size, (jbyte *) body + 2);
    pthread_mutex_lock(&lock);
    result = send_tag(RTMP_PACKET_TYPE_AUDIO, 0x04, body, size + 2, (uint32_t) ts);
    pthread_mutex_unlock(&lock);
    free(body);
    return result;
}

/* Address of the connected server, "" when there is no connection. */
JNIEXPORT jstring JNICALL FN(getserveripaddress)(JNIEnv *env, jobject thiz)
{
    char text[INET6_ADDRSTRLEN] = "";
    struct sockaddr_storage addr;
    socklen_t len = sizeof(addr);
    pthread_mutex_lock(&lock);
    if (rtmp != NULL && RTMP_IsConnected(rtmp)
            && getpeername(RTMP_Socket(rtmp), (struct sockaddr *) &addr, &len) == 0) {
        if (addr.ss_family == AF_INET)
            inet_ntop(AF_INET, &((struct sockaddr_in *) &addr)->sin_addr, text, sizeof(text));
        else if (addr.ss_family == AF_INET6)
            inet_ntop(AF_INET6, &((struct sockaddr_in6 *) &addr)->sin6_addr, text, sizeof(text));
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}
