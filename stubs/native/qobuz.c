/*
 * Stands in for libqobuz, the native streaming/import library that QobuzLib loads.
 *
 * A JNI shim only: it exports every native method that QobuzLib, QobuzPlayer and QobuzImport
 * declare (44 instance methods) and forwards each to the static method of the same name and
 * arguments (minus the receiver) of the Java worker standin.natives.NativeLib, which does the
 * work. The worker class and the method ids are resolved once in JNI_OnLoad, on the Java thread
 * that loads the library, so that the class comes from the app's class loader. No threads are
 * started here.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libqobuz.so qobuz.c
 */
#include <jni.h>

#define WORKER "standin/natives/NativeLib"
#define STR "Ljava/lang/String;"

/* Worker methods, in the order of the ids below. */
static const struct { const char *name, *sig; } METHODS[] = {
	/* QobuzLib */
	{ "cSetCacheSize", "(D)V" },
	{ "cGetCacheCurrentSize", "()D" },
	{ "cGetImportCurrentSize", "()D" },
	{ "cGetCacheLimitSize", "()D" },
	{ "cGetImportLimitSize", "()D" },
	{ "cGetLibVersion", "()" STR },
	{ "cInit", "(" STR ")V" },
	{ "cRelease", "()V" },
	{ "cSetMaxDownloads", "(I)V" },
	{ "cRemoveFiles", "(ZZ)V" },
	{ "cResetSettings", "()V" },
	{ "cGetLocalFiles", "(ZZ)V" },
	{ "cSetOfflineMode", "(Z)V" },
	/* QobuzPlayer */
	{ "cPlay", "(IZI)V" },
	{ "cPause", "(I)V" },
	{ "cDeleteSound", "(I)V" },
	{ "cCreateSound", "(" STR ")I" },
	{ "cResetSound", "(I" STR ")I" },
	{ "cGetLength", "(I)I" },
	{ "cGetPosition", "(I)I" },
	{ "cGetPaused", "(I)Z" },
	{ "cSetPosition", "(II)V" },
	{ "cGetStarving", "(I)Z" },
	{ "cGetPlaying", "(I)Z" },
	{ "cGetVolume", "(I)D" },
	{ "cSetVolume", "(IF)V" },
	{ "cGetRanges", "(I)[F" },
	{ "cSetMuted", "(IZ)V" },
	{ "cGetMuted", "(I)Z" },
	{ "cGetState", "(I)I" },
	{ "cSetFileUrl", "(" STR "JII" STR STR ")V" },
	{ "cGetPendingData", "(I)" STR },
	{ "cGetCacheState", "(JI)Z" },
	{ "cGetFmodStateError", "()I" },
	{ "cGetFmodStateMax", "()I" },
	{ "cGetFmodStateForceInt", "()I" },
	/* QobuzImport (its cSetFileUrl shares the player's) */
	{ "cAddFile", "(" STR "JI" STR ")V" },
	{ "cgetDownLoadQueue", "()V" },
	{ "cAllowDownload", "(Z)V" },
	{ "cResumeDownloads", "()V" },
	{ "cPauseDownloads", "()V" },
	{ "cRemoveFile", "(" STR "JI)V" },
	{ "cGetImportState", "(" STR "JI)I" },
};

enum {
	SET_CACHE_SIZE, GET_CACHE_CURRENT_SIZE, GET_IMPORT_CURRENT_SIZE, GET_CACHE_LIMIT_SIZE,
	GET_IMPORT_LIMIT_SIZE, GET_LIB_VERSION, INIT, RELEASE, SET_MAX_DOWNLOADS, REMOVE_FILES,
	RESET_SETTINGS, GET_LOCAL_FILES, SET_OFFLINE_MODE,
	PLAY, PAUSE, DELETE_SOUND, CREATE_SOUND, RESET_SOUND, GET_LENGTH, GET_POSITION, GET_PAUSED,
	SET_POSITION, GET_STARVING, GET_PLAYING, GET_VOLUME, SET_VOLUME, GET_RANGES, SET_MUTED,
	GET_MUTED, GET_STATE, SET_FILE_URL, GET_PENDING_DATA, GET_CACHE_STATE, GET_STATE_ERROR,
	GET_STATE_MAX, GET_STATE_FORCEINT,
	ADD_FILE, GET_DOWNLOAD_QUEUE, ALLOW_DOWNLOAD, RESUME_DOWNLOADS, PAUSE_DOWNLOADS, REMOVE_FILE,
	GET_IMPORT_STATE,
	METHOD_COUNT
};

_Static_assert(sizeof METHODS / sizeof METHODS[0] == METHOD_COUNT, "one method per id");

static jclass worker;
static jmethodID ids[METHOD_COUNT];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass local;
	int i;

	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	local = (*env)->FindClass(env, WORKER);
	if (local == NULL)
		return JNI_ERR;
	worker = (jclass) (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	for (i = 0; i < METHOD_COUNT; i++) {
		ids[i] = (*env)->GetStaticMethodID(env, worker, METHODS[i].name, METHODS[i].sig);
		if (ids[i] == NULL)
			return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}

/* One exported function per native method; an exception thrown by the worker stays pending and
 * is rethrown to the Java caller when the native method returns. */
#define FWD(name, ret, call, id, params, ...) \
	JNIEXPORT ret JNICALL name params { return (*env)->call(env, worker, ids[id], ##__VA_ARGS__); }
#define VFWD(name, call, id, params, ...) \
	JNIEXPORT void JNICALL name params { (*env)->call(env, worker, ids[id], ##__VA_ARGS__); }
#define ARGS(...) (JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define LIB(method) Java_com_zalnorex_qobuz_global_QobuzLib_##method
#define PLAYER(method) Java_com_zalnorex_qobuz_player_QobuzPlayer_##method
#define IMPORT(method) Java_com_zalnorex_qobuz_download_QobuzImport_##method

/* QobuzLib */
VFWD(LIB(cSetCacheSize), CallStaticVoidMethod, SET_CACHE_SIZE, ARGS(jdouble size), size)
FWD(LIB(cGetCacheCurrentSize), jdouble, CallStaticDoubleMethod, GET_CACHE_CURRENT_SIZE, ARGS())
FWD(LIB(cGetImportCurrentSize), jdouble, CallStaticDoubleMethod, GET_IMPORT_CURRENT_SIZE, ARGS())
FWD(LIB(cGetCacheLimitSize), jdouble, CallStaticDoubleMethod, GET_CACHE_LIMIT_SIZE, ARGS())
FWD(LIB(cGetImportLimitSize), jdouble, CallStaticDoubleMethod, GET_IMPORT_LIMIT_SIZE, ARGS())
FWD(LIB(cGetLibVersion), jobject, CallStaticObjectMethod, GET_LIB_VERSION, ARGS())
VFWD(LIB(cInit), CallStaticVoidMethod, INIT, ARGS(jstring userId), userId)
VFWD(LIB(cRelease), CallStaticVoidMethod, RELEASE, ARGS())
VFWD(LIB(cSetMaxDownloads), CallStaticVoidMethod, SET_MAX_DOWNLOADS, ARGS(jint max), max)
VFWD(LIB(cRemoveFiles), CallStaticVoidMethod, REMOVE_FILES, ARGS(jboolean imported, jboolean cached),
	imported, cached)
VFWD(LIB(cResetSettings), CallStaticVoidMethod, RESET_SETTINGS, ARGS())
VFWD(LIB(cGetLocalFiles), CallStaticVoidMethod, GET_LOCAL_FILES, ARGS(jboolean imported, jboolean cached),
	imported, cached)
VFWD(LIB(cSetOfflineMode), CallStaticVoidMethod, SET_OFFLINE_MODE, ARGS(jboolean offline), offline)

/* QobuzPlayer */
VFWD(PLAYER(cPlay), CallStaticVoidMethod, PLAY, ARGS(jint sound, jboolean gapless, jint parent),
	sound, gapless, parent)
VFWD(PLAYER(cPause), CallStaticVoidMethod, PAUSE, ARGS(jint sound), sound)
VFWD(PLAYER(cDeleteSound), CallStaticVoidMethod, DELETE_SOUND, ARGS(jint sound), sound)
FWD(PLAYER(cCreateSound), jint, CallStaticIntMethod, CREATE_SOUND, ARGS(jstring url), url)
FWD(PLAYER(cResetSound), jint, CallStaticIntMethod, RESET_SOUND, ARGS(jint sound, jstring url), sound, url)
FWD(PLAYER(cGetLength), jint, CallStaticIntMethod, GET_LENGTH, ARGS(jint sound), sound)
FWD(PLAYER(cGetPosition), jint, CallStaticIntMethod, GET_POSITION, ARGS(jint sound), sound)
FWD(PLAYER(cGetPaused), jboolean, CallStaticBooleanMethod, GET_PAUSED, ARGS(jint sound), sound)
VFWD(PLAYER(cSetPosition), CallStaticVoidMethod, SET_POSITION, ARGS(jint sound, jint millis), sound, millis)
FWD(PLAYER(cGetStarving), jboolean, CallStaticBooleanMethod, GET_STARVING, ARGS(jint sound), sound)
FWD(PLAYER(cGetPlaying), jboolean, CallStaticBooleanMethod, GET_PLAYING, ARGS(jint sound), sound)
FWD(PLAYER(cGetVolume), jdouble, CallStaticDoubleMethod, GET_VOLUME, ARGS(jint sound), sound)
/* a float travels through the varargs as a double, as JNI expects */
VFWD(PLAYER(cSetVolume), CallStaticVoidMethod, SET_VOLUME, ARGS(jint sound, jfloat volume),
	sound, (jdouble) volume)
FWD(PLAYER(cGetRanges), jobject, CallStaticObjectMethod, GET_RANGES, ARGS(jint sound), sound)
VFWD(PLAYER(cSetMuted), CallStaticVoidMethod, SET_MUTED, ARGS(jint sound, jboolean muted), sound, muted)
FWD(PLAYER(cGetMuted), jboolean, CallStaticBooleanMethod, GET_MUTED, ARGS(jint sound), sound)
FWD(PLAYER(cGetState), jint, CallStaticIntMethod, GET_STATE, ARGS(jint sound), sound)
VFWD(PLAYER(cSetFileUrl), CallStaticVoidMethod, SET_FILE_URL,
	ARGS(jstring repository, jlong trackId, jint format, jint newFormat, jstring url, jstring json),
	repository, trackId, format, newFormat, url, json)
FWD(PLAYER(cGetPendingData), jobject, CallStaticObjectMethod, GET_PENDING_DATA, ARGS(jint sound), sound)
FWD(PLAYER(cGetCacheState), jboolean, CallStaticBooleanMethod, GET_CACHE_STATE,
	ARGS(jlong trackId, jint format), trackId, format)
FWD(PLAYER(cGetFmodStateError), jint, CallStaticIntMethod, GET_STATE_ERROR, ARGS())
FWD(PLAYER(cGetFmodStateMax), jint, CallStaticIntMethod, GET_STATE_MAX, ARGS())
FWD(PLAYER(cGetFmodStateForceInt), jint, CallStaticIntMethod, GET_STATE_FORCEINT, ARGS())

/* QobuzImport */
VFWD(IMPORT(cAddFile), CallStaticVoidMethod, ADD_FILE,
	ARGS(jstring repository, jlong trackId, jint quality, jstring path), repository, trackId, quality, path)
VFWD(IMPORT(cgetDownLoadQueue), CallStaticVoidMethod, GET_DOWNLOAD_QUEUE, ARGS())
VFWD(IMPORT(cAllowDownload), CallStaticVoidMethod, ALLOW_DOWNLOAD, ARGS(jboolean allowed), allowed)
VFWD(IMPORT(cResumeDownloads), CallStaticVoidMethod, RESUME_DOWNLOADS, ARGS())
VFWD(IMPORT(cPauseDownloads), CallStaticVoidMethod, PAUSE_DOWNLOADS, ARGS())
VFWD(IMPORT(cSetFileUrl), CallStaticVoidMethod, SET_FILE_URL,
	ARGS(jstring repository, jlong trackId, jint format, jint newFormat, jstring url, jstring json),
	repository, trackId, format, newFormat, url, json)
VFWD(IMPORT(cRemoveFile), CallStaticVoidMethod, REMOVE_FILE,
	ARGS(jstring repository, jlong trackId, jint format), repository, trackId, format)
FWD(IMPORT(cGetImportState), jint, CallStaticIntMethod, GET_IMPORT_STATE,
	ARGS(jstring repository, jlong trackId, jint quality), repository, trackId, quality)
