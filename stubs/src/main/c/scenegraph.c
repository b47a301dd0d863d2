/*
 * Plain stand-in for the scene viewer's native library (renderer, camera pipeline, statistics,
 * package list, video and download sinks), which the first commit does not hold. It renders and
 * installs nothing: each function keeps what it is given and returns a plain answer.
 * Built by pom.xml into target/native/libscenegraph.so; com.talnelix.SceneGraph loads it.
 */
#include <jni.h>
#include <string.h>

#define KEEP_STRING(env, dst, src) do { \
        const char *s_ = (src) ? (*(env))->GetStringUTFChars((env), (src), NULL) : NULL; \
        strncpy((dst), s_ ? s_ : "", sizeof(dst) - 1); \
        if (s_) (*(env))->ReleaseStringUTFChars((env), (src), s_); \
    } while (0)

/* renderer */
static int surfaceCreated, width, height, paused, frames;
static char keys[256];
static int touch[6];

JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeSurfaceCreated(JNIEnv *env, jclass c) { surfaceCreated = 1; }
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeResize(JNIEnv *env, jclass c, jint w, jint h) { width = w; height = h; }
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeRender(JNIEnv *env, jclass c, jboolean f0, jint x0, jint y0, jboolean f1, jint x1, jint y1)
{
    int t[6] = { f0, x0, y0, f1, x1, y1 };
    memcpy(touch, t, sizeof(touch));
    frames++;
}
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeOnPause(JNIEnv *env, jclass c) { paused = 1; }
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeOnResume(JNIEnv *env, jclass c) { paused = 0; }
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeKeyPress(JNIEnv *env, jclass c, jstring key)
{
    char k[8];
    KEEP_STRING(env, k, key);
    if (strlen(keys) + strlen(k) < sizeof(keys)) strcat(keys, k);
}
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeBackspacePress(JNIEnv *env, jclass c)
{
    size_t n = strlen(keys);
    if (n > 0) keys[n - 1] = 0;
}

/* cameras and sensors */
static int cameraOpen, cameraWidth, cameraHeight, cameraFrames, mirrored, rotation;
static float acceleration[3], gyro[3];

JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_setCameraDimensions(JNIEnv *env, jobject o, jint w, jint h) { cameraWidth = w; cameraHeight = h; }
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_processData(JNIEnv *env, jobject o, jbyteArray data, jboolean mirror, jint rot)
{
    cameraFrames++; mirrored = mirror; rotation = rot;
}
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_nativeOpen(JNIEnv *env, jobject o) { cameraOpen = 1; }
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_nativeClose(JNIEnv *env, jobject o) { cameraOpen = 0; }
JNIEXPORT void JNICALL Java_com_talnelix_Camera2_processData(JNIEnv *env, jobject o, jobject y, jint ry, jobject u, jint ru, jint pu,
        jobject v, jint rv, jboolean mirror, jint rot)
{
    cameraFrames++; mirrored = mirror; rotation = rot;
}
JNIEXPORT void JNICALL Java_com_talnelix_AccelerometerManager_supplyAcceleration(JNIEnv *env, jobject o, jlong p, jfloat x, jfloat y, jfloat z)
{
    acceleration[0] = x; acceleration[1] = y; acceleration[2] = z;
}
JNIEXPORT void JNICALL Java_com_talnelix_AccelerometerManager_supplyGyro(JNIEnv *env, jobject o, jlong p, jfloat x, jfloat y, jfloat z, jlong t)
{
    gyro[0] = x; gyro[1] = y; gyro[2] = z;
}

/* downloads and video: the last values given */
static jlong downloadLength, downloadReceived, videoDuration;
static jint downloadStatus, videoStatus, videoWidth, videoHeight, videoError;

JNIEXPORT void JNICALL Java_com_talnelix_Download_setLength(JNIEnv *env, jobject o, jlong p, jlong length) { downloadLength = length; }
JNIEXPORT void JNICALL Java_com_talnelix_Download_setStatus(JNIEnv *env, jobject o, jlong p, jint status) { downloadStatus = status; }
JNIEXPORT void JNICALL Java_com_talnelix_Download_supplyData(JNIEnv *env, jobject o, jlong p, jbyteArray data, jlong length) { downloadReceived += length; }
JNIEXPORT void JNICALL Java_com_talnelix_NVideoImpl_setStatus(JNIEnv *env, jobject o, jlong p, jint status) { videoStatus = status; }
JNIEXPORT void JNICALL Java_com_talnelix_NVideoImpl_setFrameProperties(JNIEnv *env, jobject o, jlong p, jint w, jint h, jfloat aspect) { videoWidth = w; videoHeight = h; }
JNIEXPORT void JNICALL Java_com_talnelix_NVideoImpl_setDuration(JNIEnv *env, jobject o, jlong p, jlong duration) { videoDuration = duration; }
JNIEXPORT void JNICALL Java_com_talnelix_NVideoImpl_setTransformationMatrix(JNIEnv *env, jobject o, jlong p, jfloatArray matrix) {}
JNIEXPORT void JNICALL Java_com_talnelix_NVideoImpl_setErrorDetails(JNIEnv *env, jobject o, jlong p, jboolean unknown, jint error) { videoError = error; }

/* package list: names and version codes given to performInstall */
#define MAX_PACKAGES 32
static char packageNames[MAX_PACKAGES][128];
static jint packageVersions[MAX_PACKAGES];
static int packageCount;

static int findPackage(const char *name)
{
    for (int i = 0; i < packageCount; i++)
        if (strcmp(packageNames[i], name) == 0) return i;
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_talnelix_PackageManager_isPackageInstalled(JNIEnv *env, jclass c, jstring name, jstring path, jint versionCode)
{
    char n[128];
    KEEP_STRING(env, n, name);
    int i = findPackage(n);
    return i >= 0 && packageVersions[i] == versionCode;
}
JNIEXPORT void JNICALL Java_com_talnelix_PackageManager_performInstall(JNIEnv *env, jclass c, jstring zip, jstring path, jstring name, jint versionCode)
{
    char n[128];
    KEEP_STRING(env, n, name);
    int i = findPackage(n);
    if (i < 0 && packageCount < MAX_PACKAGES) i = packageCount++;
    if (i < 0) return;
    strcpy(packageNames[i], n);
    packageVersions[i] = versionCode;
}
JNIEXPORT void JNICALL Java_com_talnelix_PackageManager_removeEntryFromPackageList(JNIEnv *env, jclass c, jstring name, jstring path)
{
    char n[128];
    KEEP_STRING(env, n, name);
    int i = findPackage(n);
    if (i < 0) return;
    packageCount--;
    memmove(packageNames[i], packageNames[i + 1], (packageCount - i) * sizeof(packageNames[0]));
    memmove(&packageVersions[i], &packageVersions[i + 1], (packageCount - i) * sizeof(packageVersions[0]));
}

/* statistics */
static char statsDirectory[512], appName[128], appVersion[64];
static int sessionOpen, runs;
static jlong lastZapSession;

JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_nativeInit(JNIEnv *env, jclass c, jstring dir) { KEEP_STRING(env, statsDirectory, dir); }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_nativeSetGlobalData(JNIEnv *env, jclass c, jstring name, jstring version,
        jstring platform, jstring os, jstring model)
{
    KEEP_STRING(env, appName, name);
    KEEP_STRING(env, appVersion, version);
}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_appSessionStart(JNIEnv *env, jclass c) { sessionOpen = 1; }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_appSessionEnd(JNIEnv *env, jclass c) { sessionOpen = 0; }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_persistAppSession(JNIEnv *env, jclass c) {}
JNIEXPORT jlong JNICALL Java_com_talnelix_StatsManager_postZapSessionStart(JNIEnv *env, jclass c, jstring zapCode) { return ++lastZapSession; }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_postZapSessionEnd(JNIEnv *env, jclass c, jlong session) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_postCustomEvent(JNIEnv *env, jclass c, jlong session, jstring event) {}
JNIEXPORT jboolean JNICALL Java_com_talnelix_StatsManager_isFirstRun(JNIEnv *env, jclass c) { return runs++ == 0; }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_submitStats(JNIEnv *env, jclass c) {}
