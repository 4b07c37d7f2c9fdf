/*
 * Stand-in for the native synthesizer "tts" (libtts.so) that com.belsalor.tts.SynthProxy loads.
 * The real engine can't be had here. This one keeps the parameters SynthProxy sets and renders
 * text as plain tones: one per letter, digit or other character, silence for spaces and ASCII
 * punctuation. Pitch, speed and volume come from the stored parameters.
 */
#include <jni.h>
#include <math.h>

#define SAMPLE_RATE 16000
#define ENCODING_PCM_16BIT 2 /* android.media.AudioFormat */
#define PARAM_COUNT 0x0600

#define PARAMETER_SPEED 0x0502
#define PARAMETER_PITCH 0x0503
#define PARAMETER_VOLUME 0x0504

static int params[PARAM_COUNT];
static volatile int stopped;
static int created; /* one engine, shared by every SynthProxy; it can't speak once destroyed */

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniCreate(JNIEnv *env, jclass cls,
        jobject assetManager, jstring language) {
    created = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniDestory(JNIEnv *env, jclass cls) {
    created = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniSetParam(JNIEnv *env, jclass cls,
        jint id, jint value) {
    if (id < 0 || id >= PARAM_COUNT) return -1;
    params[id] = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniGetParam(JNIEnv *env, jclass cls,
        jint id) {
    return id < 0 || id >= PARAM_COUNT ? -1 : params[id];
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniStop(JNIEnv *env, jclass cls) {
    stopped = 1;
    return 0;
}

/* Hands len bytes of pcm to callback.audioAvailable; returns its status. */
static jint flush(JNIEnv *env, jobject callback, jmethodID audio, const jbyte *pcm, jint len) {
    jbyteArray buffer = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, buffer, 0, len, pcm);
    jint status = (*env)->CallIntMethod(env, callback, audio, buffer, 0, len);
    (*env)->DeleteLocalRef(env, buffer);
    return status;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniSpeak(JNIEnv *env, jclass cls,
        jstring text, jobject callback) {
    jclass type = (*env)->GetObjectClass(env, callback);
    jmethodID start = (*env)->GetMethodID(env, type, "start", "(III)I");
    jmethodID audio = (*env)->GetMethodID(env, type, "audioAvailable", "([BII)I");
    jmethodID done = (*env)->GetMethodID(env, type, "done", "()I");
    jmethodID maxSize = (*env)->GetMethodID(env, type, "getMaxBufferSize", "()I");

    stopped = 0;
    if (!created) return -1;
    if ((*env)->CallIntMethod(env, callback, start, SAMPLE_RATE, ENCODING_PCM_16BIT, 1) != 0)
        return -1;
    jint size = (*env)->CallIntMethod(env, callback, maxSize) & ~1;
    if (size <= 0) return -1;

    /* Speed, pitch and volume run from -32768 to 32767; 0 is the middle of each range. */
    double seconds = 0.12 * (1.0 - params[PARAMETER_SPEED] / 65536.0);
    double base = 220.0 * pow(2.0, params[PARAMETER_PITCH] / 32768.0);
    double amplitude = (params[PARAMETER_VOLUME] + 32768) / 65535.0 * 12000.0;
    int samplesPerChar = (int) (seconds * SAMPLE_RATE);

    jsize count = (*env)->GetStringLength(env, text);
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    jbyte pcm[size];
    jint filled = 0, status = 0;
    for (jsize i = 0; i < count && !stopped && status == 0; i++) {
        jchar c = chars[i];
        int silent = c <= ' ' || (c < 128 && !((c >= '0' && c <= '9') || ((c | 32) >= 'a' && (c | 32) <= 'z')));
        double frequency = base * pow(2.0, (c % 12) / 12.0); /* one of twelve semitones */
        for (int n = 0; n < samplesPerChar && !stopped && status == 0; n++) {
            short sample = silent ? 0 : (short) (amplitude * sin(2.0 * M_PI * frequency * n / SAMPLE_RATE));
            pcm[filled++] = (jbyte) (sample & 0xff);
            pcm[filled++] = (jbyte) (sample >> 8);
            if (filled == size) {
                status = flush(env, callback, audio, pcm, filled);
                filled = 0;
            }
        }
    }
    (*env)->ReleaseStringChars(env, text, chars);
    if (stopped || status != 0) return -1;
    if (filled > 0 && flush(env, callback, audio, pcm, filled) != 0) return -1;
    return (*env)->CallIntMethod(env, callback, done);
}
