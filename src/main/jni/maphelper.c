/*
 * Native methods of com.veldevel.map.MapHelper: flipping a map's rows and drawing its cells onto
 * an android.graphics.Bitmap.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Mirrors the map about its horizontal axis, in place: row r trades places with row height-1-r. */
JNIEXPORT void JNICALL Java_com_veldevel_map_MapHelper_invertMap(JNIEnv *env, jclass cls,
        jbyteArray image_data, jint width, jint height)
{
    jbyte *cells = (*env)->GetByteArrayElements(env, image_data, NULL);
    jbyte *row = malloc(width > 0 ? width : 1);
    for (jint r = 0; r < height / 2; r++) {
        jbyte *top = cells + (size_t) r * width;
        jbyte *bottom = cells + (size_t) (height - 1 - r) * width;
        memcpy(row, top, width);
        memcpy(top, bottom, width);
        memcpy(bottom, row, width);
    }
    free(row);
    (*env)->ReleaseByteArrayElements(env, image_data, cells, 0);
}

/*
 * Draws cell (x, y) at pixel (x + movex, y + movey), leaving out what falls outside the bitmap.
 * An occupied cell (0) takes color; a cell of grey v takes alpha tran with red, green and blue v.
 */
JNIEXPORT void JNICALL Java_com_veldevel_map_MapHelper_setPixels(JNIEnv *env, jclass cls,
        jobject bmp, jbyteArray image_data, jint width, jint height, jint tran, jint movex,
        jint movey, jint color)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bmp);
    jint bmpWidth = (*env)->CallIntMethod(env, bmp,
            (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint bmpHeight = (*env)->CallIntMethod(env, bmp,
            (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jint x0 = movex < 0 ? -movex : 0;
    jint y0 = movey < 0 ? -movey : 0;
    jint x1 = bmpWidth - movex < width ? bmpWidth - movex : width;
    jint y1 = bmpHeight - movey < height ? bmpHeight - movey : height;
    if (x0 >= x1 || y0 >= y1) {
        return;
    }
    jint w = x1 - x0;
    jint h = y1 - y0;
    jint *pixels = malloc(sizeof(jint) * w * h);
    jbyte *cells = (*env)->GetByteArrayElements(env, image_data, NULL);
    for (jint y = 0; y < h; y++) {
        for (jint x = 0; x < w; x++) {
            jint v = (unsigned char) cells[(size_t) (y + y0) * width + x + x0];
            pixels[y * w + x] = v == 0 ? color
                    : (jint) (((unsigned int) tran << 24) | (v << 16) | (v << 8) | v);
        }
    }
    (*env)->ReleaseByteArrayElements(env, image_data, cells, JNI_ABORT);
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    free(pixels);
    (*env)->CallVoidMethod(env, bmp,
            (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
            array, 0, w, x0 + movex, y0 + movey, w, h);
    (*env)->DeleteLocalRef(env, array);
}
