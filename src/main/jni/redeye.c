#include <jni.h>

/* A red-eye pixel: its red clearly dominates both green and blue. */
static int isRedEye(int r, int g, int b) {
	return r > 40 && 2 * r > 3 * g && 2 * r > 3 * b;
}

/*
 * Fixes the red-eye pixels of the w-by-h square at (x, y): their red becomes the mean of green and
 * blue, alpha kept. The pixels go through the Bitmap's own getPixels/setPixels. Returns 1 when at
 * least one pixel changed, else 0.
 */
JNIEXPORT jint JNICALL Java_com_selrifen_redeyeremoverhd_RedEyeActivity_redEyeFix(JNIEnv *env, jclass cls,
		jobject bitmap, jint x, jint y, jint w, jint h) {
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
	jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
	jintArray array = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, w, x, y, w, h);
	jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
	int changed = 0;
	for (int i = 0; i < w * h; i++) {
		int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
		if (isRedEye(r, g, b)) {
			pixels[i] = (pixels[i] & 0xff00ffff) | (((g + b) / 2) << 16);
			changed = 1;
		}
	}
	(*env)->ReleaseIntArrayElements(env, array, pixels, 0);
	if (changed)
		(*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, w, x, y, w, h);
	return changed;
}
