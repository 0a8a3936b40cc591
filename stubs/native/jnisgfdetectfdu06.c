/*
 * Stand-in for the native library jnisgfdetectfdu06 (the natives of FakeDetectFdu06): the fake
 * finger measure and the lined-image check.
 */
#include <jni.h>
#include <string.h>

/* The arguments of Initialize, kept until jniFakeDetect_Terminate. */
static struct {
	int initialized;
	int bufferIndex, imageWidth, imageHeight, dpi, matchThreshold;
	jboolean useSmartBrightness;
} state;

JNIEXPORT void JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_jniFakeDetect_1Create(JNIEnv *env, jobject self)
{
	memset(&state, 0, sizeof state);
}

JNIEXPORT void JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_jniFakeDetect_1Terminate(JNIEnv *env, jobject self)
{
	memset(&state, 0, sizeof state);
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_Initialize(JNIEnv *env, jobject self,
		jint bufferIndex, jint imageWidth, jint imageHeight, jint dpi, jint matchThreshold,
		jbyteArray codeBook, jboolean useSmartBrightness)
{
	state.bufferIndex = bufferIndex;
	state.imageWidth = imageWidth;
	state.imageHeight = imageHeight;
	state.dpi = dpi;
	state.matchThreshold = matchThreshold;
	state.useSmartBrightness = useSmartBrightness;
	state.initialized = 1;
	return 0;
}

/* 31 means "not measured" to the driver; once initialized, the level to measure at. */
JNIEXPORT jint JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_FakeAlgoGetFakeBrightness(JNIEnv *env, jobject self)
{
	return state.initialized ? 70 : 31;
}

JNIEXPORT jint JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_GetFakeBrightness(JNIEnv *env, jobject self)
{
	return Java_ValdaTor_Driver_FakeDetectFdu06_FakeAlgoGetFakeBrightness(env, self);
}

/* A flat image (variance below 100) is taken for a fake finger. */
JNIEXPORT jboolean JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_FakeAlgoIsFakeDetected(JNIEnv *env,
		jobject self, jbyteArray image, jintArray avg, jintArray variance, jintArray max)
{
	jsize length = (*env)->GetArrayLength(env, image);
	jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
	double sum = 0, squares = 0, mean, spread;
	jint largest = 0, value;
	jsize i;

	for (i = 0; i < length; i++) {
		int grey = (unsigned char)pixels[i];
		sum += grey;
		squares += (double)grey * grey;
		if (grey > largest)
			largest = grey;
	}
	(*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
	mean = length ? sum / length : 0;
	spread = length ? squares / length - mean * mean : 0;
	value = (jint)mean;
	(*env)->SetIntArrayRegion(env, avg, 0, 1, &value);
	value = (jint)spread;
	(*env)->SetIntArrayRegion(env, variance, 0, 1, &value);
	(*env)->SetIntArrayRegion(env, max, 0, 1, &largest);
	return spread < 100;
}

/* Lined: the mean of the even rows and that of the odd rows differ by more than 32. */
JNIEXPORT jboolean JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_IsLinedImage(JNIEnv *env, jobject self,
		jint width, jint height, jbyteArray image)
{
	double sums[2] = {0, 0};
	jbyte *pixels;
	int x, y;

	if (height < 2 || width <= 0)
		return JNI_FALSE;
	pixels = (*env)->GetByteArrayElements(env, image, NULL);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
			sums[y % 2] += (unsigned char)pixels[y * width + x];
	(*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
	sums[0] /= (double)width * ((height + 1) / 2);
	sums[1] /= (double)width * (height / 2);
	return sums[0] - sums[1] > 32 || sums[1] - sums[0] > 32;
}

JNIEXPORT jint JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_GetDeviceId(JNIEnv *env, jobject self)
{
	return 0x03BD;
}

JNIEXPORT jint JNICALL Java_ValdaTor_Driver_FakeDetectFdu06_GetSmartBrightness(JNIEnv *env, jobject self,
		jint imageWidth, jint imageHeight, jint dpi, jboolean useReadRegMap)
{
	return 50;
}
