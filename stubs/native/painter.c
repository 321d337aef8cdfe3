/*
 * Stand-in for the native painter library (lib/linux/libpainter.so), which is a renderer and is
 * not part of this source. It exports only the JNI functions the program calls at startup and on
 * the software (Java2D) drawing path. The field-id initializers cache nothing, because no other
 * native call of the stand-in would read what the real library caches there; the shaders switch
 * the main menu sets is kept, so that it reads back what it set. The OpenGL painter's functions are
 * absent, so the OpenGL path would fail with UnsatisfiedLinkError; the build's default turns GPU
 * acceleration off (AppVersion.GPU_ACCELERATION_ON), so charts draw with the software painter.
 */
#include <jni.h>

/* NativeLoader.initialize, after the library is loaded */
JNIEXPORT void JNICALL Java_velox_opengl_painter_data_Alignment_initFieldId(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

/* static initializer of velox.opengl.painter.data.Note, used by the notes of every painter */
JNIEXPORT void JNICALL Java_velox_opengl_painter_data_Note_initFieldId(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

/* static initializer of velox.opengl.painter.BookMapPainterGlCore, which the main menu reads */
JNIEXPORT void JNICALL Java_velox_opengl_painter_BookMapPainterGlCore_initFieldId(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

/* The "Enable smoothing" setting, pushed by setShadersEnabled and read back by the main menu. */
static jboolean shadersEnabled = JNI_FALSE;

JNIEXPORT void JNICALL Java_velox_opengl_painter_BookMapPainterGlCore_setEnableShadersNative(JNIEnv *env, jclass cls, jboolean enabled)
{
    (void) env;
    (void) cls;
    shadersEnabled = enabled;
}

JNIEXPORT jboolean JNICALL Java_velox_opengl_painter_BookMapPainterGlCore_getEnableShaders(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return shadersEnabled;
}

/*
 * Static initializers of AbstractLayer, TimeAxisLayer and TimeUtils, run when the chart's hover
 * text (BottomInfoText) first reads TimeAxisLayer.millisecondsResolution.
 */
JNIEXPORT void JNICALL Java_velox_opengl_painter_layers_AbstractLayer_initFieldId(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

JNIEXPORT void JNICALL Java_velox_opengl_painter_layers_TimeAxisLayer_initFieldId(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

JNIEXPORT void JNICALL Java_velox_opengl_painter_TimeUtils_init(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
}

/*
 * Nanoseconds per pixel at and below which the time axis labels show milliseconds: the software
 * axis (TimeAxisLayer2.chooseScale) puts labels 160 pixels apart and uses its milliseconds format
 * up to 600 ms between labels.
 */
JNIEXPORT jlong JNICALL Java_velox_opengl_painter_layers_TimeAxisLayer_getResolutionWhenMillisecondsAppear(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return 600LL * 1000 * 1000 / 160;
}
