/*
 * Stand-in for the native library libPEMSDK that dorvaza/pem/sdk/PEMSDK.java loads (the client of
 * a PEM camera-stream server). There is no camera server here: every call succeeds, and playing
 * gives a plain picture of 352 x 288 pixels, a colour gradient with a light bar moving across it,
 * ten frames a second.
 *
 * Everything reaches Java through the PEMSDK object's own `handler`, from a stream thread, so the
 * listeners run on the thread that built the PEMSDK:
 *  - what 20 (STATE_INIT) with arg1 = width, arg2 = height, once when the stream starts;
 *  - what 40 (STATE_PLAYING) with obj = one frame, a byte[] of width x height x 3 bytes
 *    (R, G, B for each pixel, row by row).
 * tcsGetLastNetSpeed gives the bytes the last frame would take in a compressed stream of about
 * 45 KB a second. The stand-in camera has no microphone, so nothing is written to an AudioTrack
 * passed in.
 *
 * Built with gcc from the .c files of stubs/pemsdk into libPEMSDK.so (-shared -fPIC, with the JNI
 * headers of $JAVA_HOME/include and $JAVA_HOME/include/linux).
 */
#include <jni.h>
#include <pthread.h>
#include <time.h>

#define VIDEO_WIDTH 352
#define VIDEO_HEIGHT 288
#define FRAME_INTERVAL_MS 100

/* Message codes of PEMSDK's handler */
#define MSG_RECT 20
#define MSG_FRAME 40

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The stream thread and the PEMSDK object it posts to */
static JavaVM *jvm;
static pthread_t stream_thread;
static int streaming = 0;
static volatile int stop_requested = 0;
static jobject stream_sdk;

static int last_bytes = 0;

static void fill_frame(unsigned char *rgb, int frame_no)
{
	int x, y;
	int bar = (frame_no * 8) % VIDEO_WIDTH;

	for (y = 0; y < VIDEO_HEIGHT; y++) {
		for (x = 0; x < VIDEO_WIDTH; x++) {
			unsigned char *p = rgb + (y * VIDEO_WIDTH + x) * 3;
			int d = x - bar;

			if (d >= 0 && d < 12) {
				p[0] = 240;
				p[1] = 240;
				p[2] = 240;
			} else {
				p[0] = (unsigned char)(x * 255 / (VIDEO_WIDTH - 1));
				p[1] = (unsigned char)(y * 255 / (VIDEO_HEIGHT - 1));
				p[2] = 128;
			}
		}
	}
}

/* Hands a message to the PEMSDK's handler; returns 0 when Java threw. */
static int post(JNIEnv *env, jobject handler, jobject msg, jmethodID send)
{
	if (msg == NULL || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 0;
	}
	(*env)->CallBooleanMethod(env, handler, send, msg);
	(*env)->DeleteLocalRef(env, msg);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 0;
	}
	return 1;
}

static void *stream_main(void *arg)
{
	JNIEnv *env;
	jclass sdk_class, handler_class;
	jfieldID handler_field;
	jobject handler;
	jmethodID obtain_rect, obtain_frame, send;
	static unsigned char rgb[VIDEO_WIDTH * VIDEO_HEIGHT * 3];
	struct timespec interval = { 0, FRAME_INTERVAL_MS * 1000000L };
	int frame_no = 0;

	(void)arg;
	/* A daemon thread, so a stream left running does not keep the VM from exiting. */
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	sdk_class = (*env)->GetObjectClass(env, stream_sdk);
	handler_field = (*env)->GetFieldID(env, sdk_class, "handler", "Landroid/os/Handler;");
	if (handler_field == NULL)
		goto done;
	handler = (*env)->GetObjectField(env, stream_sdk, handler_field);
	if (handler == NULL)
		goto done;
	handler_class = (*env)->GetObjectClass(env, handler);
	obtain_rect = (*env)->GetMethodID(env, handler_class, "obtainMessage", "(III)Landroid/os/Message;");
	obtain_frame = (*env)->GetMethodID(env, handler_class, "obtainMessage",
			"(ILjava/lang/Object;)Landroid/os/Message;");
	send = (*env)->GetMethodID(env, handler_class, "sendMessage", "(Landroid/os/Message;)Z");
	if (obtain_rect == NULL || obtain_frame == NULL || send == NULL)
		goto done;

	if (!post(env, handler, (*env)->CallObjectMethod(env, handler, obtain_rect, MSG_RECT, VIDEO_WIDTH, VIDEO_HEIGHT), send))
		goto done;
	while (!stop_requested) {
		jbyteArray frame;

		fill_frame(rgb, frame_no);
		frame = (*env)->NewByteArray(env, sizeof(rgb));
		if (frame == NULL)
			break;
		(*env)->SetByteArrayRegion(env, frame, 0, sizeof(rgb), (const jbyte *)rgb);
		pthread_mutex_lock(&lock);
		last_bytes = 4096 + (frame_no % 10) * 100;
		pthread_mutex_unlock(&lock);
		if (!post(env, handler, (*env)->CallObjectMethod(env, handler, obtain_frame, MSG_FRAME, frame), send))
			break;
		(*env)->DeleteLocalRef(env, frame);
		frame_no++;
		nanosleep(&interval, NULL);
	}
done:
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void stop_stream(JNIEnv *env)
{
	if (!streaming)
		return;
	stop_requested = 1;
	pthread_join(stream_thread, NULL);
	streaming = 0;
	(*env)->DeleteGlobalRef(env, stream_sdk);
	stream_sdk = NULL;
}

static jint start_stream(JNIEnv *env, jobject sdk)
{
	stop_stream(env);
	if ((*env)->GetJavaVM(env, &jvm) != JNI_OK)
		return -1;
	stream_sdk = (*env)->NewGlobalRef(env, sdk);
	stop_requested = 0;
	pthread_mutex_lock(&lock);
	last_bytes = 0;
	pthread_mutex_unlock(&lock);
	if (pthread_create(&stream_thread, NULL, stream_main, NULL) != 0) {
		(*env)->DeleteGlobalRef(env, stream_sdk);
		stream_sdk = NULL;
		return -1;
	}
	streaming = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsInit(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsLogin(JNIEnv *env, jobject self, jstring addr,
		jshort port, jstring username, jstring password)
{
	return 0;
}

/* There is no network to even out, so the cache time is taken and not needed. */
JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsSetStreamBuf(JNIEnv *env, jobject self, jint cache_time)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsPlay(JNIEnv *env, jobject self, jbyteArray dev,
		jbyteArray cha, jobject audio_track)
{
	return start_stream(env, self);
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsStop(JNIEnv *env, jobject self)
{
	stop_stream(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsLogout(JNIEnv *env, jobject self)
{
	stop_stream(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsQuit(JNIEnv *env, jobject self)
{
	stop_stream(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_dorvaza_pem_sdk_PEMSDK_tcsGetLastNetSpeed(JNIEnv *env, jobject self)
{
	int bytes;

	pthread_mutex_lock(&lock);
	bytes = last_bytes;
	pthread_mutex_unlock(&lock);
	return bytes;
}
