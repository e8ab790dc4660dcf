/*
 * Stand-in for the app's native libraries (libClientManager.so; the other libraries in
 * NVRApplication.LIBS stay absent), written for this app from its calls. It plays the recorders
 * ("Hybrid NDVR") itself: a recorder is any TCP listener, connected while its server object is
 * started, with CHANNELS cameras, alarm outputs, presets and one recording per hour on the hour.
 * It also decodes and saves the frames that the SDK stand-in (stubs/java) streams for the cameras
 * of the SDK kind, and plays the files that either saves.
 *
 * Frames and files share the SDK stand-in's frame block (28 bytes, little-endian):
 *   "NVRF", width u16, height u16, red, green, blue, 0, pan s16, tilt s16, zoom s16, 0 s16, time ms s64.
 * A file is a header of any length followed by frame blocks. A frame is drawn as the channel's
 * colour with a white square placed by pan and tilt and sized by zoom, as width*height*3 bytes of
 * RGB24 (blue, green, red, bottom row first, as a 24-bit BMP holds it).
 * All state sits behind one lock, since drawing threads call in while the UI starts and stops.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <netdb.h>

#define MAX_DEVICES 32
#define MAX_CHANNELS 16
#define CHANNELS 4
#define OUTPUTS 4
#define PRESETS 3
#define MAX_FILES 25
#define FRAME_SIZE 28
#define FRAME_INTERVAL_MS 100
#define SAVE_DIR "/sdcard/NVRClient"
#define JFUNC(name) Java_com_dorneria_www_NVRApplication_native_1##name

static const int COLOURS[8] = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00, 0x6D4C41 };

struct frame { int width, height, colour, pan, tilt, zoom; long long time; };

struct decoder { int started, header, fresh, hasFrame; long long firstMs; struct frame last; };

struct device {
	int used;
	char name[128], ip[64];
	int port, recorder, fd, searching;
	int live[CHANNELS], subStream[CHANNELS];
	long long lastLive[CHANNELS];
	int pos[CHANNELS][3], moveCmd[CHANNELS];
	long long moveSince[CHANNELS];
	int doStatus[OUTPUTS];
	int fileCount[CHANNELS];
	long long fileBegin[CHANNELS][MAX_FILES];
	int playing[CHANNELS], playSub[CHANNELS];
	long long playFrom[CHANNELS], playEnd[CHANNELS], playWall[CHANNELS], lastPlay[CHANNELS];
	int saving[CHANNELS];
	long long saveFrom[CHANNELS];
	int decChannels;
	struct decoder dec[MAX_CHANNELS];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct device devices[MAX_DEVICES];
static FILE *saveFile = NULL;

static struct {
	struct frame *frames;
	int count, playing, paused, speed, lastShown;
	long long played, wall;
} local;

static long long now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

/* ---------------------------------------------------------------- frames */

static void put16(unsigned char *p, int v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static int get16(const unsigned char *p) { return (short) (p[0] | (p[1] << 8)); }

static void write_frame(unsigned char *p, const struct frame *f)
{
	memcpy(p, "NVRF", 4);
	put16(p + 4, f->width);
	put16(p + 6, f->height);
	p[8] = f->colour >> 16; p[9] = f->colour >> 8; p[10] = f->colour; p[11] = 0;
	put16(p + 12, f->pan);
	put16(p + 14, f->tilt);
	put16(p + 16, f->zoom);
	put16(p + 18, 0);
	for (int i = 0; i < 8; i++)
		p[20 + i] = (f->time >> (8 * i)) & 0xff;
}

static int read_frame(const unsigned char *p, struct frame *f)
{
	if (memcmp(p, "NVRF", 4) != 0)
		return 0;
	f->width = get16(p + 4) & 0xffff;
	f->height = get16(p + 6) & 0xffff;
	f->colour = (p[8] << 16) | (p[9] << 8) | p[10];
	f->pan = get16(p + 12);
	f->tilt = get16(p + 14);
	f->zoom = get16(p + 16);
	f->time = 0;
	for (int i = 7; i >= 0; i--)
		f->time = (f->time << 8) | p[20 + i];
	return f->width > 0 && f->height > 0 && f->width % 4 == 0;
}

/* Draws the frame into the Java buffer and sets decodeInfo to its size; returns its byte count. */
static int render(JNIEnv *env, const struct frame *f, jbyteArray out, jint outSize, jintArray info)
{
	int w = f->width, h = f->height, size = w * h * 3;
	if (out == NULL || info == NULL || size > outSize || size > (*env)->GetArrayLength(env, out))
		return 0;
	unsigned char *px = malloc(size);
	if (px == NULL)
		return 0;
	int side = w / 8 + clamp(f->zoom, 0, 100) * w / 400;
	int cx = w / 2 + clamp(f->pan, -100, 100) * (w - side) / 200;
	int cy = h / 2 - clamp(f->tilt, -100, 100) * (h - side) / 200;
	for (int y = 0; y < h; y++) {
		unsigned char *row = px + (size_t) (h - 1 - y) * w * 3;
		int inY = y >= cy - side / 2 && y < cy + side / 2;
		for (int x = 0; x < w; x++) {
			int c = (inY && x >= cx - side / 2 && x < cx + side / 2) ? 0xffffff : f->colour;
			row[x * 3] = c & 0xff;
			row[x * 3 + 1] = (c >> 8) & 0xff;
			row[x * 3 + 2] = (c >> 16) & 0xff;
		}
	}
	(*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) px);
	free(px);
	jint wh[2] = { w, h };
	(*env)->SetIntArrayRegion(env, info, 0, 2, wh);
	return size;
}

static void recorded_frame(struct frame *f, int channel, int sub, long long timeMs)
{
	memset(f, 0, sizeof(*f));
	f->width = sub ? 160 : 320;
	f->height = sub ? 120 : 240;
	f->colour = COLOURS[channel % 8];
	f->time = timeMs;
}

/* Creates SAVE_DIR/name.mp4, and the folder where it is missing. */
static FILE *create_save_file(const char *name)
{
	char path[512];
	mkdir("/sdcard", 0755);
	mkdir(SAVE_DIR, 0755);
	snprintf(path, sizeof(path), "%s/%s.mp4", SAVE_DIR, name);
	return fopen(path, "wb");
}

/* Writes the recorded frames from fromMs to toMs, one a second, to SAVE_DIR/name.mp4. */
static int write_recording(const char *name, int channel, int sub, long long fromMs, long long toMs)
{
	FILE *fp = create_save_file(name);
	if (fp == NULL)
		return 0;
	fwrite("NVRREC\0\0", 1, 8, fp);
	unsigned char block[FRAME_SIZE];
	struct frame f;
	for (long long t = fromMs; t <= toMs || t == fromMs; t += 1000) {
		recorded_frame(&f, channel, sub, t);
		write_frame(block, &f);
		fwrite(block, 1, FRAME_SIZE, fp);
	}
	fclose(fp);
	return 1;
}

/* ---------------------------------------------------------------- devices */

static int jname(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL)
		return 0;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return 0;
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf[0] != 0;
}

/* Finds the device by name, creating it when create is set; call with the lock held. */
static struct device *find_device(JNIEnv *env, jstring s, int create)
{
	char name[128];
	if (!jname(env, s, name, sizeof(name)))
		return NULL;
	struct device *free_slot = NULL;
	for (int i = 0; i < MAX_DEVICES; i++) {
		if (devices[i].used && strcmp(devices[i].name, name) == 0)
			return &devices[i];
		if (!devices[i].used && free_slot == NULL)
			free_slot = &devices[i];
	}
	if (!create || free_slot == NULL)
		return NULL;
	memset(free_slot, 0, sizeof(*free_slot));
	free_slot->used = 1;
	free_slot->fd = -1;
	snprintf(free_slot->name, sizeof(free_slot->name), "%s", name);
	return free_slot;
}

static struct device *connected_channel(JNIEnv *env, jstring s, int channel)
{
	struct device *d = find_device(env, s, 0);
	return (d != NULL && d->recorder && d->fd >= 0 && channel >= 0 && channel < CHANNELS) ? d : NULL;
}

static void release_device(struct device *d)
{
	if (!d->recorder && d->decChannels == 0)
		d->used = 0;
}

static int tcp_connect(const char *ip, int port)
{
	char service[16];
	struct addrinfo hints, *res;
	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(ip, service, &hints, &res) != 0)
		return -1;
	int fd = socket(res->ai_family, SOCK_STREAM, 0);
	if (fd >= 0) {
		fcntl(fd, F_SETFL, O_NONBLOCK);
		int rc = connect(fd, res->ai_addr, res->ai_addrlen);
		if (rc < 0 && errno == EINPROGRESS) {
			struct pollfd pfd = { fd, POLLOUT, 0 };
			int err = 0;
			socklen_t len = sizeof(err);
			rc = (poll(&pfd, 1, 3000) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) ? 0 : -1;
		}
		if (rc < 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

JNIEXPORT jint JNICALL JFUNC(AddDevice)(JNIEnv *env, jobject thiz, jstring name, jstring ip, jint port, jstring user, jstring password)
{
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 1);
	if (d != NULL) {
		d->recorder = 1;
		jname(env, ip, d->ip, sizeof(d->ip));
		d->port = port;
	}
	pthread_mutex_unlock(&lock);
	return d != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL JFUNC(DelDevice)(JNIEnv *env, jobject thiz, jstring name)
{
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 0);
	if (d != NULL) {
		if (d->fd >= 0)
			close(d->fd);
		d->fd = -1;
		d->recorder = 0;
		memset(d->live, 0, sizeof(d->live));
		memset(d->playing, 0, sizeof(d->playing));
		release_device(d);
	}
	pthread_mutex_unlock(&lock);
	return d != NULL ? 0 : -1;
}

JNIEXPORT jboolean JNICALL JFUNC(R_1startServerObj)(JNIEnv *env, jobject thiz, jstring name)
{
	char ip[64];
	int port;
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 0);
	if (d == NULL || !d->recorder || d->fd >= 0) {
		pthread_mutex_unlock(&lock);
		return d != NULL && d->fd >= 0;
	}
	snprintf(ip, sizeof(ip), "%s", d->ip);
	port = d->port;
	pthread_mutex_unlock(&lock);

	int fd = tcp_connect(ip, port);
	pthread_mutex_lock(&lock);
	d = find_device(env, name, 0);
	if (d != NULL && d->recorder && d->fd < 0)
		d->fd = fd;
	else if (fd >= 0)
		close(fd);
	int ok = d != NULL && d->fd >= 0;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(R_1stopServerObj)(JNIEnv *env, jobject thiz, jstring name)
{
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 0);
	int ok = d != NULL && d->fd >= 0;
	if (ok) {
		close(d->fd);
		d->fd = -1;
		memset(d->live, 0, sizeof(d->live));
		memset(d->playing, 0, sizeof(d->playing));
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(B_1startSearchObj)(JNIEnv *env, jobject thiz, jstring name)
{
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 0);
	if (d != NULL)
		d->searching = 1;
	pthread_mutex_unlock(&lock);
	return d != NULL;
}

JNIEXPORT jboolean JNICALL JFUNC(B_1stopSearchObj)(JNIEnv *env, jobject thiz, jstring name)
{
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 0);
	int ok = d != NULL && d->searching;
	if (d != NULL)
		d->searching = 0;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jobjectArray JNICALL JFUNC(R_1getServerObjCameraInfo)(JNIEnv *env, jobject thiz, jstring name)
{
	pthread_mutex_lock(&lock);
	int count = connected_channel(env, name, 0) != NULL ? CHANNELS : 0;
	pthread_mutex_unlock(&lock);
	jobjectArray names = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++) {
		char buf[32];
		snprintf(buf, sizeof(buf), "Channel %02d", i + 1);
		(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, buf));
	}
	return names;
}

/* ---------------------------------------------------------------- live view and PTZ */

static void ptz_position(struct device *d, int ch, long long now, int *p)
{
	memcpy(p, d->pos[ch], sizeof(d->pos[ch]));
	int delta = (int) ((now - d->moveSince[ch]) / 10);
	switch (d->moveCmd[ch]) {
	case 5: p[1] += delta; break;
	case 6: p[1] -= delta; break;
	case 7: p[0] += delta; break;
	case 8: p[0] -= delta; break;
	case 9: p[0] -= delta; p[1] += delta; break;
	case 10: p[0] += delta; p[1] += delta; break;
	case 11: p[0] -= delta; p[1] -= delta; break;
	case 12: p[0] += delta; p[1] -= delta; break;
	case 16: p[2] += delta; break;
	case 17: p[2] -= delta; break;
	default: break;
	}
	p[0] = clamp(p[0], -100, 100);
	p[1] = clamp(p[1], -100, 100);
	p[2] = clamp(p[2], 0, 100);
}

JNIEXPORT jboolean JNICALL JFUNC(R_1startChannel)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint stream)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	if (d != NULL) {
		d->live[ch] = 1;
		d->subStream[ch] = stream == 1;
		d->lastLive[ch] = 0;
	}
	pthread_mutex_unlock(&lock);
	return d != NULL;
}

JNIEXPORT jboolean JNICALL JFUNC(R_1stopChannel)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int ok = d != NULL && d->live[ch];
	if (ok)
		d->live[ch] = 0;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jint JNICALL JFUNC(R_1getRGBData)(JNIEnv *env, jobject thiz, jstring name, jint ch, jbyteArray rgb, jint size, jintArray info, jint timeout)
{
	int n = 0;
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	long long now = now_ms();
	if (d != NULL && d->live[ch] && now - d->lastLive[ch] >= FRAME_INTERVAL_MS) {
		struct frame f;
		int p[3];
		recorded_frame(&f, ch, d->subStream[ch], now);
		ptz_position(d, ch, now, p);
		f.pan = p[0]; f.tilt = p[1]; f.zoom = p[2];
		n = render(env, &f, rgb, size, info);
		d->lastLive[ch] = now;
	}
	pthread_mutex_unlock(&lock);
	return n;
}

static void preset_position(int preset, int *p)
{
	p[0] = -60 + 60 * (preset - 1);
	p[1] = 50 - 50 * (preset - 1);
	p[2] = 0;
}

/* PTZ_* command with 1 to start and 0 to stop; command 20 calls the preset numbered by arg. */
JNIEXPORT jboolean JNICALL JFUNC(R_1controlChannelPtzEx)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint command, jint arg)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int ok = d != NULL && (command != 20 || (arg >= 1 && arg <= PRESETS));
	if (ok) {
		long long now = now_ms();
		ptz_position(d, ch, now, d->pos[ch]);
		if (command == 20)
			preset_position(arg, d->pos[ch]);
		d->moveCmd[ch] = (command != 20 && arg == 1) ? command : 0;
		d->moveSince[ch] = now;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jint JNICALL JFUNC(R_1getChannelPresetTotall)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	pthread_mutex_lock(&lock);
	int n = connected_channel(env, name, ch) != NULL ? PRESETS : 0;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jobject JNICALL JFUNC(R_1getChannelPresetInfo)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint i)
{
	pthread_mutex_lock(&lock);
	int ok = connected_channel(env, name, ch) != NULL && i >= 0 && i < PRESETS;
	pthread_mutex_unlock(&lock);
	if (!ok)
		return NULL;
	char buf[32];
	jclass cls = (*env)->FindClass(env, "com/dorneria/www/tagPresetItem");
	jobject item = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	snprintf(buf, sizeof(buf), "Preset %d", i + 1);
	(*env)->SetObjectField(env, item, (*env)->GetFieldID(env, cls, "szPreName", "Ljava/lang/String;"), (*env)->NewStringUTF(env, buf));
	(*env)->SetIntField(env, item, (*env)->GetFieldID(env, cls, "nPresetNO", "I"), i + 1);
	return item;
}

/* ---------------------------------------------------------------- alarm outputs */

JNIEXPORT jobject JNICALL JFUNC(R_1getDoInformations)(JNIEnv *env, jobject thiz, jstring name)
{
	int status[OUTPUTS];
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, 0);
	if (d != NULL)
		memcpy(status, d->doStatus, sizeof(status));
	pthread_mutex_unlock(&lock);
	if (d == NULL)
		return NULL;
	jclass cls = (*env)->FindClass(env, "com/dorneria/www/tagDOInfo");
	jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jobjectArray names = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "szDOName", "[Ljava/lang/String;"));
	jintArray states = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "iDOStatus", "[I"));
	for (int i = 0; i < OUTPUTS; i++) {
		char buf[32];
		snprintf(buf, sizeof(buf), "Alarm Out %d", i + 1);
		(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, buf));
	}
	(*env)->SetIntArrayRegion(env, states, 0, OUTPUTS, status);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "iTotalDOCount", "I"), OUTPUTS);
	return info;
}

/* Toggles one output, then reports the change as the recorder does. */
JNIEXPORT jint JNICALL JFUNC(R_1controlDoStatus)(JNIEnv *env, jobject thiz, jstring name, jint index)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, 0);
	int ok = d != NULL && index >= 0 && index < OUTPUTS;
	if (ok)
		d->doStatus[index] = !d->doStatus[index];
	pthread_mutex_unlock(&lock);
	if (!ok)
		return -1;
	jclass cls = (*env)->FindClass(env, "com/dorneria/www/DOControlActivity");
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "doStatusChangedCallback", "()V"));
	return 0;
}

/* ---------------------------------------------------------------- recordings */

static long long systemtime_seconds(JNIEnv *env, jobject t)
{
	jclass cls = (*env)->GetObjectClass(env, t);
	struct tm tm;
	memset(&tm, 0, sizeof(tm));
	tm.tm_year = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "wYear", "I")) - 1900;
	tm.tm_mon = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "wMonth", "I")) - 1;
	tm.tm_mday = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "wDay", "I"));
	tm.tm_hour = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "wHour", "I"));
	tm.tm_min = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "wMinute", "I"));
	tm.tm_sec = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "wSecond", "I"));
	tm.tm_isdst = -1;
	return mktime(&tm);
}

static void set_systemtime(JNIEnv *env, jobject t, long long seconds)
{
	jclass cls = (*env)->GetObjectClass(env, t);
	time_t s = (time_t) seconds;
	struct tm tm;
	localtime_r(&s, &tm);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wYear", "I"), tm.tm_year + 1900);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wMonth", "I"), tm.tm_mon + 1);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wDayOfWeek", "I"), tm.tm_wday);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wDay", "I"), tm.tm_mday);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wHour", "I"), tm.tm_hour);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wMinute", "I"), tm.tm_min);
	(*env)->SetIntField(env, t, (*env)->GetFieldID(env, cls, "wSecond", "I"), tm.tm_sec);
}

/* Finds the recordings (one an hour, on the hour) that overlap begin..end; returns their count. */
JNIEXPORT jint JNICALL JFUNC(B_1getCameraFileList)(JNIEnv *env, jobject thiz, jstring name, jint ch, jobject begin, jobject end)
{
	if (begin == NULL || end == NULL)
		return 0;
	long long from = systemtime_seconds(env, begin), to = systemtime_seconds(env, end);
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int n = 0;
	if (d != NULL) {
		for (long long hour = from - from % 3600; hour < to && n < MAX_FILES; hour += 3600)
			d->fileBegin[ch][n++] = hour;
		d->fileCount[ch] = n;
	}
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jint JNICALL JFUNC(B_1getFileNumber)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int n = d != NULL ? d->fileCount[ch] : 0;
	pthread_mutex_unlock(&lock);
	return n;
}

static jobject file_info(JNIEnv *env, jstring name, jint ch, jint file)
{
	long long beginSec = -1;
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	if (d != NULL && file >= 0 && file < d->fileCount[ch])
		beginSec = d->fileBegin[ch][file];
	pthread_mutex_unlock(&lock);
	if (beginSec < 0)
		return NULL;
	jclass cls = (*env)->FindClass(env, "com/dorneria/www/tFileInfo");
	jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	const char *sig = "Lcom/dorneria/www/SYSTEMTIME;";
	set_systemtime(env, (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "stBeginTime", sig)), beginSec);
	set_systemtime(env, (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, cls, "stEndTime", sig)), beginSec + 3600);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "wFileIndex", "I"), file);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "iFileSize", "I"), 3600 * FRAME_SIZE);
	return info;
}

JNIEXPORT jobject JNICALL JFUNC(B_1findFileInfoViaIndex)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file)
{
	return file_info(env, name, ch, file);
}

JNIEXPORT jobject JNICALL JFUNC(B_1findFileInfoViaLocal)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file)
{
	return file_info(env, name, ch, file);
}

/* Position in ms of a playing recording: it plays in real time up to the file's end. */
static long long play_position(struct device *d, int ch, long long now)
{
	long long pos = d->playFrom[ch] + (now - d->playWall[ch]);
	return pos < d->playEnd[ch] ? pos : d->playEnd[ch];
}

static void finish_save(struct device *d, int ch, long long now)
{
	char name[256];
	time_t s = (time_t) (d->saveFrom[ch] / 1000);
	struct tm tm;
	localtime_r(&s, &tm);
	snprintf(name, sizeof(name), "%s_CH%02d_%02d%02d-%02d%02d%02d", d->name, ch + 1,
			tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec);
	write_recording(name, ch, d->playSub[ch], d->saveFrom[ch], play_position(d, ch, now));
	d->saving[ch] = 0;
}

JNIEXPORT jboolean JNICALL JFUNC(B_1questPlayFile)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file, jboolean sub)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int ok = d != NULL && file >= 0 && file < d->fileCount[ch];
	if (ok) {
		d->playing[ch] = 1;
		d->playSub[ch] = sub;
		d->playFrom[ch] = d->fileBegin[ch][file] * 1000;
		d->playEnd[ch] = d->playFrom[ch] + 3600 * 1000;
		d->playWall[ch] = now_ms();
		d->lastPlay[ch] = 0;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(B_1questStopFile)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int ok = d != NULL && d->playing[ch];
	if (ok) {
		if (d->saving[ch])
			finish_save(d, ch, now_ms());
		d->playing[ch] = 0;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(B_1questStartSave)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int ok = d != NULL && d->playing[ch] && !d->saving[ch];
	if (ok) {
		d->saving[ch] = 1;
		d->saveFrom[ch] = play_position(d, ch, now_ms());
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(B_1questStopSave)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file)
{
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	int ok = d != NULL && d->saving[ch];
	if (ok)
		finish_save(d, ch, now_ms());
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jint JNICALL JFUNC(B_1getRGBData)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint file, jbyteArray rgb, jint size, jintArray info, jint timeout)
{
	int n = 0;
	pthread_mutex_lock(&lock);
	struct device *d = connected_channel(env, name, ch);
	long long now = now_ms();
	if (d != NULL && d->playing[ch] && now - d->lastPlay[ch] >= FRAME_INTERVAL_MS) {
		struct frame f;
		recorded_frame(&f, ch, d->playSub[ch], play_position(d, ch, now));
		n = render(env, &f, rgb, size, info);
		d->lastPlay[ch] = now;
	}
	pthread_mutex_unlock(&lock);
	return n;
}

/* ---------------------------------------------------------------- decoding for the SDK's devices */

static struct decoder *find_decoder(JNIEnv *env, jstring name, int ch)
{
	struct device *d = find_device(env, name, 0);
	return (d != NULL && ch >= 0 && ch < d->decChannels) ? &d->dec[ch] : NULL;
}

JNIEXPORT jboolean JNICALL JFUNC(D_1dahuaAddDecObj)(JNIEnv *env, jobject thiz, jstring name, jint channels)
{
	pthread_mutex_lock(&lock);
	struct device *d = channels > 0 ? find_device(env, name, 1) : NULL;
	if (d != NULL) {
		d->decChannels = clamp(channels, 1, MAX_CHANNELS);
		memset(d->dec, 0, sizeof(d->dec));
	}
	pthread_mutex_unlock(&lock);
	return d != NULL;
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaDelDecObj)(JNIEnv *env, jobject thiz, jstring name)
{
	pthread_mutex_lock(&lock);
	struct device *d = find_device(env, name, 0);
	if (d != NULL) {
		d->decChannels = 0;
		release_device(d);
	}
	pthread_mutex_unlock(&lock);
	return d != NULL ? 0 : -1;
}

JNIEXPORT jboolean JNICALL JFUNC(D_1dahuaStart)(JNIEnv *env, jobject thiz, jstring name, jint ch, jint type)
{
	pthread_mutex_lock(&lock);
	struct decoder *dec = find_decoder(env, name, ch);
	if (dec != NULL) {
		memset(dec, 0, sizeof(*dec));
		dec->started = 1;
		dec->firstMs = -1;
	}
	pthread_mutex_unlock(&lock);
	return dec != NULL;
}

JNIEXPORT jboolean JNICALL JFUNC(D_1dahuaStop)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	pthread_mutex_lock(&lock);
	struct decoder *dec = find_decoder(env, name, ch);
	int ok = dec != NULL && dec->started;
	if (dec != NULL)
		dec->started = 0;
	pthread_mutex_unlock(&lock);
	return ok;
}

/* Takes a header block (0x6a/106) first, then blocks of frames (0x6b/107/108). */
JNIEXPORT jboolean JNICALL JFUNC(D_1dahuaInputData)(JNIEnv *env, jobject thiz, jstring name, jint ch, jbyteArray data, jint len, jint type)
{
	if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data))
		return JNI_FALSE;
	unsigned char *buf = malloc(len > 0 ? len : 1);
	if (buf == NULL)
		return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
	int ok = 0;
	pthread_mutex_lock(&lock);
	struct decoder *dec = find_decoder(env, name, ch);
	if (dec != NULL && dec->started) {
		if (type == 0x6a || type == 106) {
			dec->header = 1;
			ok = 1;
		} else if (dec->header && (type == 0x6b || type == 107 || type == 108)) {
			struct frame f;
			for (int off = 0; off + FRAME_SIZE <= len; off += FRAME_SIZE) {
				if (!read_frame(buf + off, &f))
					continue;
				if (dec->firstMs < 0)
					dec->firstMs = f.time;
				dec->last = f;
				dec->hasFrame = dec->fresh = ok = 1;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	free(buf);
	return ok;
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaGetDecData)(JNIEnv *env, jobject thiz, jstring name, jint ch, jbyteArray rgb, jint size, jintArray info, jint timeout)
{
	int n = 0;
	pthread_mutex_lock(&lock);
	struct decoder *dec = find_decoder(env, name, ch);
	if (dec != NULL && dec->started && dec->fresh) {
		n = render(env, &dec->last, rgb, size, info);
		dec->fresh = 0;
	}
	pthread_mutex_unlock(&lock);
	return n;
}

/* Seconds of stream decoded since the decoder started or its played time was reset. */
JNIEXPORT jlong JNICALL JFUNC(D_1dahuaGetPlayedTime)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	long long played = 0;
	pthread_mutex_lock(&lock);
	struct decoder *dec = find_decoder(env, name, ch);
	if (dec != NULL && dec->hasFrame && dec->firstMs >= 0)
		played = (dec->last.time - dec->firstMs) / 1000;
	pthread_mutex_unlock(&lock);
	return played;
}

static jint reset_decoder(JNIEnv *env, jstring name, jint ch, int playedTime, int buffer)
{
	pthread_mutex_lock(&lock);
	struct decoder *dec = find_decoder(env, name, ch);
	if (dec != NULL) {
		if (playedTime)
			dec->firstMs = -1;
		if (buffer)
			dec->fresh = 0;
	}
	pthread_mutex_unlock(&lock);
	return dec != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaResetPlayer)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	return reset_decoder(env, name, ch, 1, 1);
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaResetDHSyn)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	return reset_decoder(env, name, ch, 0, 0);
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaResetPlayedTime)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	return reset_decoder(env, name, ch, 1, 0);
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaClearBuffer)(JNIEnv *env, jobject thiz, jstring name, jint ch)
{
	return reset_decoder(env, name, ch, 0, 1);
}

/* ---------------------------------------------------------------- saving for the SDK's devices */

JNIEXPORT jboolean JNICALL JFUNC(D_1dahuaStartSave)(JNIEnv *env, jobject thiz, jstring name, jbyteArray header, jint len)
{
	char file[256];
	if (!jname(env, name, file, sizeof(file)) || header == NULL || len < 0 || len > (*env)->GetArrayLength(env, header))
		return JNI_FALSE;
	jbyte *h = (*env)->GetByteArrayElements(env, header, NULL);
	pthread_mutex_lock(&lock);
	if (saveFile != NULL)
		fclose(saveFile);
	saveFile = create_save_file(file);
	if (saveFile != NULL)
		fwrite(h, 1, len, saveFile);
	int ok = saveFile != NULL;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, header, h, JNI_ABORT);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(D_1dahuaSaveData)(JNIEnv *env, jobject thiz, jbyteArray data, jint len)
{
	if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data))
		return JNI_FALSE;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	int ok = saveFile != NULL && fwrite(b, 1, len, saveFile) == (size_t) len;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return ok;
}

JNIEXPORT jint JNICALL JFUNC(D_1dahuaStopSave)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int ok = saveFile != NULL;
	if (ok)
		fclose(saveFile);
	saveFile = NULL;
	pthread_mutex_unlock(&lock);
	return ok ? 0 : -1;
}

/* ---------------------------------------------------------------- local files */

static long long local_total(void)
{
	if (local.count == 0)
		return 0;
	long long span = local.frames[local.count - 1].time - local.frames[0].time;
	return span + (local.count > 1 ? span / (local.count - 1) : 1000);
}

/* Played time in ms; it runs at 2^speed while playing and not paused. */
static long long local_played(void)
{
	long long played = local.played;
	if (local.playing && !local.paused) {
		long long elapsed = now_ms() - local.wall;
		played += local.speed >= 0 ? elapsed << local.speed : elapsed >> -local.speed;
	}
	long long total = local_total();
	return played < total ? played : total;
}

static void local_commit(void)
{
	local.played = local_played();
	local.wall = now_ms();
}

static int local_index(void)
{
	long long t = local.count > 0 ? local.frames[0].time + local_played() : 0;
	int i = 0;
	while (i + 1 < local.count && local.frames[i + 1].time <= t)
		i++;
	return i;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1openFile)(JNIEnv *env, jobject thiz, jstring path)
{
	char file[512];
	if (!jname(env, path, file, sizeof(file)))
		return JNI_FALSE;
	FILE *fp = fopen(file, "rb");
	if (fp == NULL)
		return JNI_FALSE;
	fseek(fp, 0, SEEK_END);
	long size = ftell(fp);
	fseek(fp, 0, SEEK_SET);
	unsigned char *buf = malloc(size > 0 ? size : 1);
	size = buf != NULL ? (long) fread(buf, 1, size, fp) : 0;
	fclose(fp);
	struct frame *frames = malloc(sizeof(struct frame) * (size / FRAME_SIZE + 1));
	int count = 0;
	for (long off = 0; frames != NULL && off + FRAME_SIZE <= size;) {
		if (read_frame(buf + off, &frames[count])) {
			count++;
			off += FRAME_SIZE;
		} else {
			off++;
		}
	}
	free(buf);
	pthread_mutex_lock(&lock);
	free(local.frames);
	memset(&local, 0, sizeof(local));
	local.frames = frames;
	local.count = count;
	local.lastShown = -1;
	pthread_mutex_unlock(&lock);
	return count > 0;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1play)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int ok = local.count > 0;
	if (ok) {
		local_commit();
		local.playing = 1;
		local.paused = 0;
		local.lastShown = -1;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1pause)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int ok = local.playing;
	if (ok) {
		local_commit();
		local.paused = 1;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1stop)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int ok = local.playing;
	local.playing = local.paused = 0;
	local.played = 0;
	local.speed = 0;
	pthread_mutex_unlock(&lock);
	return ok;
}

static jboolean local_speed(int step)
{
	pthread_mutex_lock(&lock);
	int ok = local.playing;
	if (ok) {
		local_commit();
		local.speed = clamp(local.speed + step, -4, 4);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1fast)(JNIEnv *env, jobject thiz)
{
	return local_speed(1);
}

JNIEXPORT jboolean JNICALL JFUNC(P_1slow)(JNIEnv *env, jobject thiz)
{
	return local_speed(-1);
}

/* Pauses on the frame step away from the current one; returns its number. */
static jint local_step(int step)
{
	pthread_mutex_lock(&lock);
	int i = -1;
	if (local.playing) {
		i = clamp(local_index() + step, 0, local.count - 1);
		local.paused = 1;
		local.played = local.frames[i].time - local.frames[0].time;
	}
	pthread_mutex_unlock(&lock);
	return i;
}

JNIEXPORT jint JNICALL JFUNC(P_1nextFrame)(JNIEnv *env, jobject thiz)
{
	return local_step(1);
}

JNIEXPORT jint JNICALL JFUNC(P_1upframe)(JNIEnv *env, jobject thiz)
{
	return local_step(-1);
}

JNIEXPORT jlong JNICALL JFUNC(P_1getCurrentFrameNum)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int i = local.count > 0 ? local_index() : -1;
	pthread_mutex_unlock(&lock);
	return i;
}

JNIEXPORT jlong JNICALL JFUNC(P_1getTotalFileTime)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	long long total = local_total();
	pthread_mutex_unlock(&lock);
	return total;
}

JNIEXPORT jlong JNICALL JFUNC(P_1getPlayedTime)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	long long played = local_played();
	pthread_mutex_unlock(&lock);
	return played;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1setPlayedTime)(JNIEnv *env, jobject thiz, jlong played)
{
	pthread_mutex_lock(&lock);
	int ok = local.count > 0 && played >= 0 && played <= local_total();
	if (ok) {
		local.played = played;
		local.wall = now_ms();
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1isEnd)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int end = local.count > 0 && local_played() >= local_total();
	pthread_mutex_unlock(&lock);
	return end;
}

JNIEXPORT jboolean JNICALL JFUNC(P_1playStatus)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	int playing = local.playing && !local.paused;
	pthread_mutex_unlock(&lock);
	return playing;
}

/* The frame at the played time, once each time it changes. */
JNIEXPORT jint JNICALL JFUNC(P_1getRGBData)(JNIEnv *env, jobject thiz, jbyteArray rgb, jint size, jintArray info, jint timeout)
{
	int n = 0;
	pthread_mutex_lock(&lock);
	if (local.playing && local.count > 0) {
		int i = local_index();
		if (i != local.lastShown) {
			n = render(env, &local.frames[i], rgb, size, info);
			local.lastShown = i;
		}
	}
	pthread_mutex_unlock(&lock);
	return n;
}
