/*
 * Stand-in for the native player library (libzoneplayer, the ffmpeg-based decoder and renderer),
 * which is not rebuilt here: the JNI methods of kr.co.ixtevio.zoneplayer.core.Zoneplayer. It
 * decodes and renders nothing. A data source is a local file (path or file:// URI) whose length
 * stands for its duration at a nominal 1 Mbit/s; play, pause, seek, stop and the rate move a
 * clock, and a thread reports the time to Zoneplayer.onUpdateTime while playing.
 * Commands keep the value written by their setter (lParam1 = 1) and return it to their getter.
 * Built by build/native.sh.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define BYTES_PER_SECOND 125000
#define TICK_US 200000
#define COMMANDS 512
#define COMMAND_RATE 100

typedef struct {
    jweak self;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int opened, playing, finished, thread_running;
    jlong position_us, duration_us, last_tick_us;
    double rate;
    int width, height;
    char settings[COMMANDS][64];
} Player;

static JavaVM *vm;
static jfieldID native_player;
static jmethodID on_update_time, set_streams_info;
static jclass stream_info_class;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    return JNI_VERSION_1_6;
}

static Player *player(JNIEnv *env, jobject thiz)
{
    return (Player *) (intptr_t) (*env)->GetLongField(env, thiz, native_player);
}

static jlong now_us(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* Moves the position by the time played since the last tick; called with the lock held. */
static void advance(Player *p)
{
    jlong now = now_us();
    if (p->playing) {
        p->position_us += (jlong) ((now - p->last_tick_us) * p->rate);
        if (p->position_us >= p->duration_us) {
            p->position_us = p->duration_us;
            p->finished = 1;
            p->playing = 0;
        }
    }
    p->last_tick_us = now;
}

/* Calls Zoneplayer.onUpdateTime(current, duration, finished); called without the lock. */
static void update_time(JNIEnv *env, Player *p, jlong position_us, jlong duration_us, int finished)
{
    jobject self = (*env)->NewLocalRef(env, p->self);
    if (self == NULL) return;
    (*env)->CallVoidMethod(env, self, on_update_time, position_us, duration_us, (jboolean) finished);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, self);
}

static void *play_thread(void *arg)
{
    Player *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    pthread_mutex_lock(&p->lock);
    while (p->playing) {
        jlong until = now_us() + TICK_US;
        struct timespec t = { until / 1000000, (until % 1000000) * 1000 };
        pthread_cond_timedwait(&p->cond, &p->lock, &t);
        if (!p->playing) break;
        advance(p);
        jlong position = p->position_us, duration = p->duration_us;
        int finished = p->finished;
        pthread_mutex_unlock(&p->lock);
        update_time(env, p, position, duration, finished);
        pthread_mutex_lock(&p->lock);
    }
    p->thread_running = 0;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Stops playing and waits for the time thread to end; called with the lock held. */
static void halt(Player *p)
{
    advance(p);
    p->playing = 0;
    pthread_cond_broadcast(&p->cond);
    while (p->thread_running) pthread_cond_wait(&p->cond, &p->lock);
}

/* Returns 0 with the lock held if a data source is open, else throws NotPlayingException. */
static int lock_opened(JNIEnv *env, Player *p)
{
    pthread_mutex_lock(&p->lock);
    if (p->opened) return 0;
    pthread_mutex_unlock(&p->lock);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "kr/co/ixtevio/zoneplayer/core/NotPlayingException"),
            "no data source is open");
    return -1;
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_initNative(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    native_player = (*env)->GetFieldID(env, cls, "mNativePlayer", "J");
    on_update_time = (*env)->GetMethodID(env, cls, "onUpdateTime", "(JJZ)V");
    set_streams_info = (*env)->GetMethodID(env, cls, "setStreamsInfo",
            "([Lkr/co/ixtevio/zoneplayer/core/ZoneplayerStreamInfo;)V");
    if (stream_info_class == NULL)
        stream_info_class = (*env)->NewGlobalRef(env,
                (*env)->FindClass(env, "kr/co/ixtevio/zoneplayer/core/ZoneplayerStreamInfo"));
    Player *p = calloc(1, sizeof(Player));
    if (p == NULL) return -ENOMEM;
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&p->cond, &attr);
    pthread_mutex_init(&p->lock, NULL);
    p->rate = 1.0;
    p->self = (*env)->NewWeakGlobalRef(env, thiz);
    (*env)->SetLongField(env, thiz, native_player, (jlong) (intptr_t) p);
    return 0;
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_deallocNative(JNIEnv *env, jobject thiz)
{
    Player *p = player(env, thiz);
    if (p == NULL) return;
    pthread_mutex_lock(&p->lock);
    halt(p);
    pthread_mutex_unlock(&p->lock);
    (*env)->SetLongField(env, thiz, native_player, 0);
    (*env)->DeleteWeakGlobalRef(env, p->self);
    pthread_cond_destroy(&p->cond);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_setDataSourceNative(JNIEnv *env, jobject thiz,
        jstring location, jobject headers, jint width, jint height, jint fps)
{
    Player *p = player(env, thiz);
    const char *url = (*env)->GetStringUTFChars(env, location, NULL);
    const char *path = strncmp(url, "file://", 7) == 0 ? url + 7 : url;
    struct stat st;
    int status = stat(path, &st) != 0 ? -errno : S_ISDIR(st.st_mode) ? -EISDIR : 0;
    (*env)->ReleaseStringUTFChars(env, location, url);
    pthread_mutex_lock(&p->lock);
    halt(p);
    p->opened = status == 0;
    p->finished = 0;
    p->position_us = 0;
    p->duration_us = status == 0 ? st.st_size * 1000000LL / BYTES_PER_SECOND : 0;
    p->width = width > 0 ? width : 0;
    p->height = height > 0 ? height : 0;
    pthread_mutex_unlock(&p->lock);
    if (status == 0) /* nothing is demuxed, so no stream is known */
        (*env)->CallVoidMethod(env, thiz, set_streams_info, (*env)->NewObjectArray(env, 0, stream_info_class, NULL));
    return status;
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_resumeNative(JNIEnv *env, jobject thiz)
{
    Player *p = player(env, thiz);
    if (lock_opened(env, p) != 0) return;
    advance(p);
    p->playing = 1;
    if (!p->thread_running) {
        pthread_t thread;
        pthread_attr_t attr;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        p->thread_running = pthread_create(&thread, &attr, play_thread, p) == 0;
        pthread_attr_destroy(&attr);
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_pauseNative(JNIEnv *env, jobject thiz)
{
    Player *p = player(env, thiz);
    if (lock_opened(env, p) != 0) return;
    halt(p);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_seekNative(JNIEnv *env, jobject thiz, jlong msec)
{
    Player *p = player(env, thiz);
    if (lock_opened(env, p) != 0) return;
    advance(p);
    jlong position = msec * 1000;
    p->position_us = position < 0 ? 0 : position > p->duration_us ? p->duration_us : position;
    p->finished = 0;
    jlong duration = p->duration_us;
    position = p->position_us;
    pthread_mutex_unlock(&p->lock);
    update_time(env, p, position, duration, 0);
}

JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_stopNative(JNIEnv *env, jobject thiz)
{
    Player *p = player(env, thiz);
    pthread_mutex_lock(&p->lock);
    halt(p);
    p->opened = 0;
    p->position_us = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_isPlayingNative(JNIEnv *env, jobject thiz)
{
    Player *p = player(env, thiz);
    pthread_mutex_lock(&p->lock);
    advance(p);
    int playing = p->playing;
    pthread_mutex_unlock(&p->lock);
    return playing;
}

/* Nothing is decoded: the size asked for in setDataSource, or 0. */
JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_widthNative(JNIEnv *env, jobject thiz)
{
    return player(env, thiz)->width;
}

JNIEXPORT jint JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_heightNative(JNIEnv *env, jobject thiz)
{
    return player(env, thiz)->height;
}

/* The renderer is not rebuilt: no frame is drawn. */
JNIEXPORT void JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_render(JNIEnv *env, jobject thiz, jobject surface)
{
}

JNIEXPORT jstring JNICALL Java_kr_co_ixtevio_zoneplayer_core_Zoneplayer_CommandNative(JNIEnv *env, jobject thiz,
        jlong command, jlong param1, jlong param2, jlong param3, jstring param4, jstring param5, jstring param6)
{
    Player *p = player(env, thiz);
    char value[64] = "";
    pthread_mutex_lock(&p->lock);
    if (command >= 0 && command < COMMANDS) {
        if (param1 == 1) {
            const char *text = param4 ? (*env)->GetStringUTFChars(env, param4, NULL) : NULL;
            if (text && *text) snprintf(p->settings[command], sizeof p->settings[command], "%s", text);
            else snprintf(p->settings[command], sizeof p->settings[command], "%lld", (long long) param2);
            if (text) (*env)->ReleaseStringUTFChars(env, param4, text);
            if (command == COMMAND_RATE) {
                advance(p);
                p->rate = atof(p->settings[command]);
            }
        } else {
            snprintf(value, sizeof value, "%s", p->settings[command]);
        }
    }
    pthread_mutex_unlock(&p->lock);
    return (*env)->NewStringUTF(env, value);
}
