/*
 * Stand-in for the native wake word engine (libIvw35.so), which can't be had here; the pom builds
 * it with gcc for the machine it runs on. The wake resource is the keywords' text, separated by
 * ';' or new lines; keyword i wakes at threshold i (parameter 101, default 60). Audio is 16 kHz
 * 16-bit PCM in 10 ms frames; the score is the RMS of the last 300 ms on a scale of 0 to 100
 * (full scale 16384). The first keyword whose threshold the score reaches is reported through
 * ivwzk.onCallMessage(keyId, score, MSG_HAVE_WAKEUP), and the window starts anew.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define MAX_KEYWORDS 16
#define FRAME_BYTES 320
#define WINDOW_FRAMES 30
#define PARAM_THRESHOLD 101
#define MSG_HAVE_WAKEUP 1280
#define ERROR_NO_RESOURCE 800016
#define ERROR_INVALID 800020
#define WOKEN 50

static int created = 0;
static int keyword_count = 0;
static int thresholds[MAX_KEYWORDS];
static double window[WINDOW_FRAMES];
static int window_filled = 0;
static int window_pos = 0;
static unsigned char pending[FRAME_BYTES];
static int pending_len = 0;

static void reset_window(void) {
    window_filled = 0;
    window_pos = 0;
    pending_len = 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_wakeup_ivwzk_JniCreate(JNIEnv *env, jclass cls, jbyteArray res, jint len) {
    jbyte *data;
    int i, in_word = 0;
    keyword_count = 0;
    created = 0;
    if (res == NULL || len <= 0) {
        return ERROR_NO_RESOURCE;
    }
    data = (*env)->GetByteArrayElements(env, res, NULL);
    for (i = 0; i < len && keyword_count < MAX_KEYWORDS; i++) {
        if (data[i] == ';' || data[i] == '\n' || data[i] == '\r') {
            in_word = 0;
        } else if (!in_word) {
            in_word = 1;
            thresholds[keyword_count++] = 60;
        }
    }
    (*env)->ReleaseByteArrayElements(env, res, data, JNI_ABORT);
    created = keyword_count > 0;
    reset_window();
    return created ? 0 : ERROR_NO_RESOURCE;
}

JNIEXPORT jint JNICALL Java_com_iflytek_wakeup_ivwzk_JniSetParam(JNIEnv *env, jclass cls, jint level, jint value, jint param) {
    if (level != PARAM_THRESHOLD || param < 0 || param >= keyword_count) {
        return ERROR_INVALID;
    }
    thresholds[param] = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_iflytek_wakeup_ivwzk_JniDestroy(JNIEnv *env, jclass cls) {
    created = 0;
    keyword_count = 0;
    reset_window();
    return 0;
}

/* Adds one frame's mean square; returns the keyword that wakes, or -1. */
static int add_frame(const unsigned char *frame, int *score) {
    double sum = 0, total = 0;
    int i;
    for (i = 0; i < FRAME_BYTES; i += 2) {
        short sample = (short) (frame[i] | (frame[i + 1] << 8));
        sum += (double) sample * sample;
    }
    window[window_pos] = sum / (FRAME_BYTES / 2);
    window_pos = (window_pos + 1) % WINDOW_FRAMES;
    if (window_filled < WINDOW_FRAMES) {
        window_filled++;
    }
    if (window_filled < WINDOW_FRAMES) {
        return -1;
    }
    for (i = 0; i < WINDOW_FRAMES; i++) {
        total += window[i];
    }
    *score = (int) (sqrt(total / WINDOW_FRAMES) * 100 / 16384);
    if (*score > 100) {
        *score = 100;
    }
    for (i = 0; i < keyword_count; i++) {
        if (*score >= thresholds[i]) {
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_iflytek_wakeup_ivwzk_JniProcessData(JNIEnv *env, jclass cls, jbyteArray audio, jint len) {
    jbyte *data;
    int i, ret = 0;
    if (!created) {
        return ERROR_NO_RESOURCE;
    }
    data = (*env)->GetByteArrayElements(env, audio, NULL);
    for (i = 0; i < len; i++) {
        int score = 0, keyword;
        pending[pending_len++] = (unsigned char) data[i];
        if (pending_len < FRAME_BYTES) {
            continue;
        }
        pending_len = 0;
        keyword = add_frame(pending, &score);
        if (keyword >= 0) {
            jmethodID onCallMessage = (*env)->GetStaticMethodID(env, cls, "onCallMessage", "(III)I");
            (*env)->CallStaticIntMethod(env, cls, onCallMessage, keyword, score, MSG_HAVE_WAKEUP);
            reset_window();
            ret = WOKEN;
        }
    }
    (*env)->ReleaseByteArrayElements(env, audio, data, JNI_ABORT);
    return ret;
}
