/*
 * Stand-in for the native library jnisgfdu06 (the natives of Fdu06ISensor): brightness range,
 * device set-up, conversion of a frame to the image and the image quality score.
 */
#include <jni.h>

/* Kept by jniInitDevice for jniDoModify. */
static int frameWidth, frameHeight, imageWidth, imageHeight;

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniIsensor_1Create(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniIsensor_1Terminate(JNIEnv *env, jobject self)
{
	frameWidth = frameHeight = imageWidth = imageHeight = 0;
	return 0;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniBrightnessUtilGetDefaultExposure(JNIEnv *env,
		jobject self, jint width, jint height)
{
	return (jlong)(width + height) * 100;
}

/* table[i] is the exposure of brightness level i, 0..100, at most max. */
JNIEXPORT jboolean JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniBrightnessUtilGetBrightnessRange(JNIEnv *env,
		jobject self, jint width, jint height, jint time, jint max, jintArray table)
{
	jint levels[101];
	int i;

	if (max <= 0 || time < 0)
		return JNI_FALSE;
	for (i = 0; i <= 100; i++) {
		jlong exposure = (jlong)(width + height) * 100 * i / 50;
		levels[i] = exposure < max ? (jint)exposure : max;
	}
	(*env)->SetIntArrayRegion(env, table, 0, 101, levels);
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniInitDevice(JNIEnv *env, jobject self,
		jbyteArray handle, jint mode, jlong timeout, jint gain, jint brightness, jlong exposure,
		jint threshold, jlong x, jlong y, jint frameSize, jint width, jint height, jint imageSize,
		jint width1, jint height1, jint useRaw, jint useScratch)
{
	if (handle == NULL || width1 > width || height1 > height)
		return 2;
	frameWidth = width;
	frameHeight = height;
	imageWidth = width1;
	imageHeight = height1;
	return 0;
}

/* Copies the image-sized window in the centre of the frame into out. */
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_Fdu06ISensor_jniDoModify(JNIEnv *env, jobject self,
		jbyteArray frame, jbyteArray out)
{
	jbyte *source = (*env)->GetByteArrayElements(env, frame, NULL);
	int left = (frameWidth - imageWidth) / 2, top = (frameHeight - imageHeight) / 2;
	int row;

	for (row = 0; row < imageHeight && !(*env)->ExceptionCheck(env); row++)
		(*env)->SetByteArrayRegion(env, out, row * imageWidth, imageWidth,
				source + (top + row) * frameWidth + left);
	(*env)->ReleaseByteArrayElements(env, frame, source, JNI_ABORT);
	return 0;
}

/* The share, 0..100, of the image's 16x16 blocks whose grey levels span more than 64. */
JNIEXPORT jint JNICALL Java_ValdaTor_Driver_Fdu06ISensor_IprocUtilCheckImageQuality2(JNIEnv *env,
		jobject self, jint width, jint height, jbyteArray image)
{
	int blocksX = width / 16, blocksY = height / 16, ridged = 0;
	int bx, by, x, y;
	jbyte *pixels;

	if (blocksX * blocksY == 0)
		return 0;
	pixels = (*env)->GetByteArrayElements(env, image, NULL);
	for (by = 0; by < blocksY; by++)
		for (bx = 0; bx < blocksX; bx++) {
			int low = 255, high = 0;
			for (y = by * 16; y < by * 16 + 16; y++)
				for (x = bx * 16; x < bx * 16 + 16; x++) {
					int grey = (unsigned char)pixels[y * width + x];
					if (grey < low)
						low = grey;
					if (grey > high)
						high = grey;
				}
			if (high - low > 64)
				ridged++;
		}
	(*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
	return ridged * 100 / (blocksX * blocksY);
}
