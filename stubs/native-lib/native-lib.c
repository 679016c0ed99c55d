/*
 * Stand-in for native-lib, the app's own native RTSP client, FFmpeg decoder, renderer and audio
 * player (not available here). It gives every native method of RTSPSession and AudioSession its
 * entry point and keeps each session's settings in a small object whose address is the handle.
 * It opens no connection, decodes and draws nothing, and raises no event of its own. An Eric
 * (type 4) playback's time stands still until a start names its channel, as the recorder's does.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

typedef struct Session {
    int type, port, streams, speed, started, paused, audio, qr, chan, ericWait;
    long long playFrom, playTo, clockStart, clockBase, pausedAt;
    struct Session *next;
} Session;

static long long nextSessionId = 1;
/* Every open session: one Eric start names the channels of several. */
static Session *sessions;

static long long nowMillis(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static Session *sess(jlong h) { return (Session *)(intptr_t)h; }

static jlong newSession(jint port, jint type, jboolean qr)
{
    Session *s = calloc(1, sizeof(Session));
    s->port = port;
    s->type = type;
    s->qr = qr;
    s->speed = 1;
    s->next = sessions;
    sessions = s;
    return (jlong)(intptr_t)s;
}

static void freeSession(jlong h)
{
    Session **p = &sessions;
    while (*p != sess(h))
        p = &(*p)->next;
    *p = sess(h)->next;
    free(sess(h));
}

/* ---- RTSPSession ---- */
#define RTSP(name) Java_com_melmetec_secureguardclient_Lib_RTSPSession_##name

JNIEXPORT void JNICALL RTSP(initFFMPEG)(JNIEnv *e, jclass c) {}
JNIEXPORT jint JNICALL RTSP(initAudioPlayer)(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT jlong JNICALL RTSP(createNativeObject)(JNIEnv *e, jobject o, jbyteArray addr, jint port,
        jint type, jbyteArray meth, jlong chanInfo, jboolean qr)
{
    return newSession(port, type, qr);
}

JNIEXPORT void JNICALL RTSP(destroyNativeObject)(JNIEnv *e, jobject o, jlong h) { freeSession(h); }

JNIEXPORT void JNICALL RTSP(setNativeWindow)(JNIEnv *e, jobject o, jlong h, jobject surface, jint cx, jint cy) {}

JNIEXPORT jlong JNICALL RTSP(startSession)(JNIEnv *e, jobject o, jlong h, jint streams, jobject surface,
        jint cx, jint cy)
{
    Session *s = sess(h);
    s->streams = streams;
    s->started = 1;
    s->paused = 0;
    s->clockStart = nowMillis();
    s->clockBase = 0;
    return nextSessionId++;
}

JNIEXPORT void JNICALL RTSP(endSession)(JNIEnv *e, jobject o, jlong h) { sess(h)->started = 0; }

/* While paused the played time stands still. */
JNIEXPORT void JNICALL RTSP(pauseSession)(JNIEnv *e, jobject o, jlong h)
{
    Session *s = sess(h);
    if (!s->paused)
        s->pausedAt = nowMillis();
    s->paused = 1;
}

JNIEXPORT void JNICALL RTSP(resumeSession)(JNIEnv *e, jobject o, jlong h)
{
    Session *s = sess(h);
    if (s->paused)
        s->clockStart += nowMillis() - s->pausedAt;
    s->paused = 0;
}

JNIEXPORT void JNICALL RTSP(enableAudio)(JNIEnv *e, jobject o, jlong h, jboolean on) { sess(h)->audio = on; }

JNIEXPORT void JNICALL RTSP(setGetParamState)(JNIEnv *e, jobject o, jlong h, jint state, jint step) {}

JNIEXPORT void JNICALL RTSP(setSearchState)(JNIEnv *e, jobject o, jlong h, jint mode, jlong time, jint hms,
        jint ymd) {}

JNIEXPORT void JNICALL RTSP(playbackSeek)(JNIEnv *e, jobject o, jlong h, jlong time)
{
    Session *s = sess(h);
    s->clockBase = time - s->playFrom;
    s->clockStart = nowMillis();
}

/* Milliseconds of media played since playback started, at the set speed; a Tank (QR) stream's
 * frames carry their own time, so there it is the playback start plus that. */
JNIEXPORT jlong JNICALL RTSP(getFrameTime)(JNIEnv *e, jobject o, jlong h)
{
    Session *s = sess(h);
    long long played = s->clockBase;
    if (s->started && !s->ericWait)
        played += ((s->paused ? s->pausedAt : nowMillis()) - s->clockStart) * s->speed;
    return s->qr ? s->playFrom + played : played;
}

JNIEXPORT void JNICALL RTSP(setNumStreams)(JNIEnv *e, jobject o, jlong h, jint streams) { sess(h)->streams = streams; }

JNIEXPORT void JNICALL RTSP(setPlayback)(JNIEnv *e, jobject o, jlong h, jbyteArray meth, jlong from, jlong to,
        jint speed)
{
    Session *s = sess(h);
    s->playFrom = from;
    s->playTo = to;
    s->speed = speed;
    s->clockBase = 0;
    s->ericWait = s->type == 4;
}

JNIEXPORT void JNICALL RTSP(setPlaybackSpeed)(JNIEnv *e, jobject o, jlong h, jint speed)
{
    Session *s = sess(h);
    long long now = nowMillis();
    s->clockBase += (now - s->clockStart) * s->speed;
    s->clockStart = now;
    s->speed = speed;
}

JNIEXPORT void JNICALL RTSP(setStreamInfo)(JNIEnv *e, jobject o, jlong h, jbyteArray addr, jint port, jint type,
        jbyteArray meth, jlong chanInfo, jboolean qr)
{
    sess(h)->port = port;
    sess(h)->type = type;
    sess(h)->qr = qr;
}

JNIEXPORT void JNICALL RTSP(setUserPassChanStrm)(JNIEnv *e, jobject o, jlong h, jbyteArray user, jbyteArray pw,
        jint chan, jint strm) { sess(h)->chan = chan; }

JNIEXPORT void JNICALL RTSP(setProfileTalk)(JNIEnv *e, jobject o, jlong h, jbyteArray meth) {}

/* Starts the waiting playback of each channel that the bits name (bit 0 is channel 1) on the
 * same recorder. */
JNIEXPORT void JNICALL RTSP(startPlaybackEric)(JNIEnv *e, jobject o, jlong h, jlong chans)
{
    for (Session *s = sessions; s; s = s->next)
        if (s->ericWait && s->port == sess(h)->port && s->chan > 0 && ((chans >> (s->chan - 1)) & 1)) {
            s->ericWait = 0;
            s->clockStart = nowMillis();
        }
}

JNIEXPORT void JNICALL RTSP(sendPtzCmd)(JNIEnv *e, jobject o, jlong h, jint cmd, jint arg) {}

JNIEXPORT void JNICALL RTSP(setTankVideoCodec)(JNIEnv *e, jobject o, jlong h, jint fmt) {}

JNIEXPORT void JNICALL RTSP(processTankVideo)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint len, jlong time) {}

JNIEXPORT void JNICALL RTSP(processTankAudioIn)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint len, jlong time,
        jint rate, jboolean bigEndian, jboolean stereo, jint bits) {}

/* ---- AudioSession ---- */
#define AUDIO(name) Java_com_melmetec_secureguardclient_Lib_AudioSession_##name

JNIEXPORT jlong JNICALL AUDIO(createNativeObject)(JNIEnv *e, jobject o, jbyteArray addr, jint port, jint type,
        jbyteArray uri, jlong flags, jint site, jint chan, jlong rtsp)
{
    return newSession(port, type, JNI_FALSE);
}

JNIEXPORT void JNICALL AUDIO(destroyNativeObject)(JNIEnv *e, jobject o, jlong h) { freeSession(h); }

JNIEXPORT void JNICALL AUDIO(setStreamInfo)(JNIEnv *e, jobject o, jlong h, jbyteArray addr, jint port, jint type,
        jbyteArray uri, jlong flags, jint site, jint chan, jlong rtsp)
{
    sess(h)->port = port;
    sess(h)->type = type;
}

JNIEXPORT jboolean JNICALL AUDIO(startAudioStream)(JNIEnv *e, jobject o, jlong h)
{
    sess(h)->started = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL AUDIO(sendAudioData)(JNIEnv *e, jobject o, jlong h, jbyteArray data) {}

JNIEXPORT void JNICALL AUDIO(sendBufferRemainData)(JNIEnv *e, jobject o, jlong h) {}

JNIEXPORT void JNICALL AUDIO(endSession)(JNIEnv *e, jobject o, jlong h) { sess(h)->started = 0; }
