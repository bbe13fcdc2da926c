/*
 * Stand-in for libhero, the game's native engine, which is not part of this repository.
 * It binds the natives that the Java code declares and does only what lets that code run:
 * createNativeInstance makes and keeps the PlatformProxy of the activity, the first frame of an
 * instance removes the splash screen (the engine has loaded), and the push notification natives
 * print what they receive.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_INSTANCES 64

static jobject g_proxies[MAX_INSTANCES];
static int g_frames[MAX_INSTANCES];
static int g_instance_count = 0;

JNIEXPORT jint JNICALL Java_com_king_hero_PlatformProxy_createNativeInstance(JNIEnv *env, jclass proxy_class, jobject activity)
{
	if (g_instance_count + 1 >= MAX_INSTANCES) {
		return 0;
	}
	jmethodID ctor = (*env)->GetMethodID(env, proxy_class, "<init>", "(Lcom/king/hero/HeroActivity;)V");
	jobject proxy = (*env)->NewObject(env, proxy_class, ctor, activity);
	if (proxy == NULL) {
		return 0;
	}
	int handle = ++g_instance_count;
	g_proxies[handle] = (*env)->NewGlobalRef(env, proxy);
	g_frames[handle] = 0;
	return handle;
}

JNIEXPORT void JNICALL Java_com_king_core_GameActivity_onFrame(JNIEnv *env, jobject activity, jint instance)
{
	if (instance <= 0 || instance > g_instance_count) {
		return;
	}
	if (g_frames[instance]++ == 0) {
		jobject proxy = g_proxies[instance];
		jclass proxy_class = (*env)->GetObjectClass(env, proxy);
		jmethodID remove = (*env)->GetMethodID(env, proxy_class, "removeSplashScreen", "()V");
		(*env)->CallVoidMethod(env, proxy, remove);
	}
}

static void print_strings(JNIEnv *env, const char *name, jstring *strings, int count)
{
	fprintf(stderr, "libhero: %s(", name);
	for (int i = 0; i < count; i++) {
		const char *s = strings[i] != NULL ? (*env)->GetStringUTFChars(env, strings[i], NULL) : NULL;
		fprintf(stderr, "%s%s", i > 0 ? ", " : "", s != NULL ? s : "null");
		if (s != NULL) {
			(*env)->ReleaseStringUTFChars(env, strings[i], s);
		}
	}
	fprintf(stderr, ")\n");
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_king_core_PushNotificationSystem_onNotificationReceived(JNIEnv *env, jclass cls, jstring uuid, jstring title, jstring body, jstring data)
{
	jstring strings[] = { uuid, title, body, data };
	print_strings(env, "onNotificationReceived", strings, 4);
}

JNIEXPORT void JNICALL Java_com_king_core_PushNotificationSystem_onNotificationClicked(JNIEnv *env, jclass cls, jstring uuid, jstring title, jstring body, jstring data)
{
	jstring strings[] = { uuid, title, body, data };
	print_strings(env, "onNotificationClicked", strings, 4);
}

JNIEXPORT void JNICALL Java_com_king_core_PushNotificationSystem_onDeviceIdRegistered(JNIEnv *env, jclass cls, jstring deviceId)
{
	jstring strings[] = { deviceId };
	print_strings(env, "onDeviceIdRegistered", strings, 1);
}
