/*
 * Stand-in for the native engine libengine2: every native of com.evvofen.dagor.Dagor, with no game in it.
 * Init returns 0 when <root><pak> opens, else 1; GetMainWindow gives 1; MainLoop gives 0 until an ESC (27)
 * press was queued or Shutdown ran, then 1. Each call appends one line with its name and arguments to
 * <root>engine2.log (from Init on, once the root is known), so a run sees what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char root[4096];
static volatile int done;

static void journal(const char *fmt, ...)
{
	char path[4200];
	FILE *f;
	va_list ap;
	if (!root[0])
		return;
	snprintf(path, sizeof path, "%sengine2.log", root);
	f = fopen(path, "a");
	if (!f)
		return;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evvofen_dagor_Dagor_##name

FN(jint, Init)(JNIEnv *env, jclass c, jstring jroot, jstring jpak)
{
	const char *r = (*env)->GetStringUTFChars(env, jroot, 0);
	const char *p = (*env)->GetStringUTFChars(env, jpak, 0);
	char pak[8400];
	FILE *f;
	snprintf(root, sizeof root, "%s", r);
	snprintf(pak, sizeof pak, "%s%s", r, p);
	f = fopen(pak, "rb");
	done = 0;
	journal("Init %s %s", r, p);
	(*env)->ReleaseStringUTFChars(env, jroot, r);
	(*env)->ReleaseStringUTFChars(env, jpak, p);
	if (!f)
		return 1;
	fclose(f);
	return 0;
}

FN(jint, MainLoop)(JNIEnv *env, jclass c) { journal("MainLoop"); return done ? 1 : 0; }
FN(void, Shutdown)(JNIEnv *env, jclass c) { journal("Shutdown"); done = 1; }
FN(jint, PauseGame)(JNIEnv *env, jclass c) { journal("PauseGame"); return 0; }
FN(void, ReInit)(JNIEnv *env, jclass c) { journal("ReInit"); }
FN(void, Render)(JNIEnv *env, jclass c) { journal("Render"); }
FN(void, Update)(JNIEnv *env, jclass c) { journal("Update"); }
FN(jint, GetMainWindow)(JNIEnv *env, jclass c) { journal("GetMainWindow"); return 1; }

FN(void, QueueKeyEvent)(JNIEnv *env, jclass c, jint window, jint key, jint type)
{
	journal("QueueKeyEvent %d %d %d", window, key, type);
	if (key == 27 && type == 1)
		done = 1;
}

FN(void, QueueTrackballEvent)(JNIEnv *env, jclass c, jint window, jint action, jfloat dx, jfloat dy)
{
	journal("QueueTrackballEvent %d %d %g %g", window, action, dx, dy);
}

FN(void, QueueMotionEvent)(JNIEnv *env, jclass c, jint window, jint pointer, jint type, jfloat x, jfloat y, jfloat size)
{
	journal("QueueMotionEvent %d %d %d %g %g %g", window, pointer, type, x, y, size);
}

FN(void, OnServerResponse)(JNIEnv *env, jclass c, jint code, jint message) { journal("OnServerResponse %d %d", code, message); }
FN(void, OnPurchaseResponse)(JNIEnv *env, jclass c, jint code) { journal("OnPurchaseResponse %d", code); }
FN(void, AddMoney)(JNIEnv *env, jclass c, jint value) { journal("AddMoney %d", value); }
FN(void, EnablePromo)(JNIEnv *env, jclass c, jboolean on) { journal("EnablePromo %d", on); }

FN(void, BuyItem)(JNIEnv *env, jclass c, jstring item, jint quantity, jboolean save)
{
	const char *s = (*env)->GetStringUTFChars(env, item, 0);
	journal("BuyItem %s %d %s", s, quantity, save ? "true" : "false");
	(*env)->ReleaseStringUTFChars(env, item, s);
}
