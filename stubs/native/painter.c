/*
 * Stand-in for the native painter library (lib/linux/libpainter.so), which is a renderer and is
 * not part of this source. It exports the JNI functions the program calls at startup and on the
 * software (Java2D) drawing path, and those the OpenGL painter (BookMapPainterGlCore and its
 * layers) calls from Settings -> GPU acceleration up to its first frame. The field-id initializers
 * cache nothing but AbstractLayer's thisPtr, behind which each layer keeps the position and size
 * that move and resize set, for its getters; the shaders switch the main menu sets is kept, so that
 * it reads back what it set. The other OpenGL natives do nothing or answer zero, and the first
 * frame (paintNative) throws OpenGlSupportException, as on a machine where OpenGL can't be used:
 * the chart's canvas then shows its "GPU acceleration issue" message, turns GPU acceleration off
 * and reloads the charts, which draw with the software painter.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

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

/* The field of AbstractLayer that points to the native layer object. */
static jfieldID thisPtr;

/*
 * Static initializers of AbstractLayer, TimeAxisLayer and TimeUtils, run when the chart's hover
 * text (BottomInfoText) first reads TimeAxisLayer.millisecondsResolution, or when the OpenGL
 * painter builds its first layers.
 */
JNIEXPORT void JNICALL Java_velox_opengl_painter_layers_AbstractLayer_initFieldId(JNIEnv *env, jclass cls)
{
    thisPtr = (*env)->GetFieldID(env, cls, "thisPtr", "J");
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
 * axis (Java2dTimeAxisLayer.chooseScale) puts labels 160 pixels apart and uses its milliseconds format
 * up to 600 ms between labels.
 */
JNIEXPORT jlong JNICALL Java_velox_opengl_painter_layers_TimeAxisLayer_getResolutionWhenMillisecondsAppear(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return 600LL * 1000 * 1000 / 160;
}

/*
 * The OpenGL painter. A layer's position and size live behind its thisPtr, made on first use and
 * never freed (disposeNative does nothing): the painter is used here only up to its first frame.
 */
struct geometry {
    jint x, y, width, height;
};

static struct geometry *geometry(JNIEnv *env, jobject layer)
{
    struct geometry *g = (struct geometry *) (intptr_t) (*env)->GetLongField(env, layer, thisPtr);
    if (g == NULL) {
        g = calloc(1, sizeof *g);
        (*env)->SetLongField(env, layer, thisPtr, (jlong) (intptr_t) g);
    }
    return g;
}

JNIEXPORT void JNICALL Java_velox_opengl_painter_layers_AbstractLayer_move(JNIEnv *env, jobject layer, jint x, jint y)
{
    geometry(env, layer)->x = x;
    geometry(env, layer)->y = y;
}

JNIEXPORT void JNICALL Java_velox_opengl_painter_layers_AbstractLayer_resize(JNIEnv *env, jobject layer, jint width, jint height)
{
    geometry(env, layer)->width = width;
    geometry(env, layer)->height = height;
}

JNIEXPORT jint JNICALL Java_velox_opengl_painter_layers_AbstractLayer_getX(JNIEnv *env, jobject layer)
{
    return geometry(env, layer)->x;
}

JNIEXPORT jint JNICALL Java_velox_opengl_painter_layers_AbstractLayer_getY(JNIEnv *env, jobject layer)
{
    return geometry(env, layer)->y;
}

JNIEXPORT jint JNICALL Java_velox_opengl_painter_layers_AbstractLayer_getWidth(JNIEnv *env, jobject layer)
{
    return geometry(env, layer)->width;
}

JNIEXPORT jint JNICALL Java_velox_opengl_painter_layers_AbstractLayer_getHeight(JNIEnv *env, jobject layer)
{
    return geometry(env, layer)->height;
}

/* The first frame: there is no OpenGL here. */
JNIEXPORT void JNICALL Java_velox_opengl_painter_BookMapPainterGlCore_paintNative(JNIEnv *env, jobject painter, jobject canvas, jobject graphics)
{
    (void) painter;
    (void) canvas;
    (void) graphics;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "velox/opengl/painter/exception/OpenGlSupportException"),
            "The native painter stand-in has no OpenGL.");
}

/*
 * The painter's other natives on this path: NOOP does nothing, ZERO answers zero. The name is what
 * follows Java_velox_opengl_painter_ (an overloaded one ends in __ and its argument signature); the
 * parameters are those after JNIEnv and the object or class.
 * setVisible is a no-op too: its getter, isVisible, is not called on this path.
 */
#define NOOP(name, ...) \
    JNIEXPORT void JNICALL Java_velox_opengl_painter_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) \
    { (void) env; (void) self; }
#define ZERO(type, name, ...) \
    JNIEXPORT type JNICALL Java_velox_opengl_painter_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) \
    { (void) env; (void) self; return 0; }

NOOP(BookMapPainterGlCore_attach, jobject a)
NOOP(BookMapPainterGlCore_addLayer, jobject a, jint b)
NOOP(BookMapPainterGlCore_setColors, jint a)
NOOP(BookMapPainterGlCore_disposeNative, jobject a)
NOOP(BookMapPainterGlCore_setRowPadding, jboolean a)
NOOP(layers_AbstractLayer_setVisible, jboolean a)
NOOP(layers_AbstractLayer_setContentAlignment, jobject a)
NOOP(layers_AbstractLayer_setContentVerticalAlignment, jobject a)
NOOP(layers_AbstractLayer_moveContent, jint a)
NOOP(layers_AbstractPricesLayer_initFieldId)
NOOP(layers_AbstractPricesLayer_setLastMinWidth, jint a)
NOOP(layers_AbstractPricesLayer_setLineOnlyHeight, jint a)
NOOP(layers_AbstractPricesLayer_setFontSize, jint a)
NOOP(layers_AbstractPricesLayer_setColors, jint a, jint b, jint c, jint d)
NOOP(layers_AbstractPricesLayer_update, jobjectArray a, jboolean b)
NOOP(layers_AbstractPricesLayer_setFlip, jboolean a)
NOOP(layers_BookDepthLayer_initFieldId)
NOOP(layers_BookDepthLayer_construct, jint a, jint b, jint c, jint d, jint e, jint f)
NOOP(layers_BookDepthLayer_setBookDepth, jint a, jint b, jint c)
NOOP(layers_BufferedLayer_initFieldId)
NOOP(layers_BufferedLayer_setSubpixelXOffset, jfloat a)
NOOP(layers_CandlesticksLayer_initFieldId)
NOOP(layers_CandlesticksLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CandlesticksLayer_setFrameWidth, jint a)
NOOP(layers_CandlesticksLayer_setCandleWidth, jint a)
NOOP(layers_CandlesticksLayer_setShadowWidth, jint a)
NOOP(layers_CandlesticksLayer_setTolerance, jint a)
NOOP(layers_CandlesticksLayer_reset, jint a)
NOOP(layers_CandlesticksLayer_setColors, jint a, jint b, jint c, jint d, jint e)
NOOP(layers_CandlesticksLayer_setShowVwap, jboolean a, jboolean b)
NOOP(layers_CandlesticksLayer_setCandles, jintArray a, jdoubleArray b, jdoubleArray c, jdoubleArray d,
        jdoubleArray e, jdoubleArray f, jdoubleArray g, jdoubleArray h, jboolean i)
NOOP(layers_CanvasLayer_initFieldId)
NOOP(layers_CanvasLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CanvasLayer_clearNative)
NOOP(layers_CellFrameLayer_initFieldId)
NOOP(layers_CellFrameLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CellFrameLayer_setColor, jint a)
NOOP(layers_CellLayer_initFieldId)
NOOP(layers_CellLayer_setPosition, jint a, jint b)
NOOP(layers_CellTextLayer_initFieldId)
NOOP(layers_CellTextLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CellTextLayer_setFontSize, jint a)
NOOP(layers_CellTextLayer_ignoreSmallCellSize, jint a, jboolean b, jint c)
NOOP(layers_CellTextLayer_setColor, jint a)
NOOP(layers_CellsBackgroundLayer_initFieldId)
NOOP(layers_CellsBackgroundLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CellsBackgroundLayer_setColors, jintArray a)
NOOP(layers_CellsBackgroundLayer_setRowsCount, jint a)
NOOP(layers_CobbLayer_initFieldId)
NOOP(layers_CobbLayer_construct, jint a, jint b, jint c, jint d, jdouble e, jdouble f)
NOOP(layers_CobbLayer_setFontSize, jint a)
NOOP(layers_CobbLayer_setColors, jint a, jint b, jint c, jint d, jint e, jint f)
NOOP(layers_CobbLayer_setMultiplier, jdouble a)
NOOP(layers_CobbLayer_setOrderPositions, jintArray a, jintArray b)
NOOP(layers_CobbLayer_setValues, jintArray a, jint b)
NOOP(layers_CobbLayer_setHiddenVolume, jintArray a)
NOOP(layers_CobbLayer_setMaxOrders, jintArray a, jdouble b, jdouble c)
NOOP(layers_CobbLayer_setShowBidAsk, jboolean a, jboolean b)
NOOP(layers_CobbLayer_setShowMaxValue, jboolean a)
NOOP(layers_CobbLayer_setSplit, jboolean a)
NOOP(layers_CobbLayer_setInverse, jboolean a)
NOOP(layers_CobnLayer_initFieldId)
NOOP(layers_CobnLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CobnLayer_setShowZeroes, jboolean a)
NOOP(layers_CobnLayer_setFontSize, jint a)
NOOP(layers_CobnLayer_setColors, jint a, jint b)
NOOP(layers_CobnLayer_setMultiplier, jdouble a)
NOOP(layers_CobnLayer_setValues, jintArray a, jint b, jint c, jint d)
NOOP(layers_CobnLayer_setShowBidAsk, jboolean a, jboolean b, jint c)
NOOP(layers_CobnLayer_setSplit, jboolean a)
NOOP(layers_CobnLayer_setInverse, jboolean a)
NOOP(layers_CrosshairLayer_initFieldId)
NOOP(layers_CrosshairLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CrosshairLayer_setLineWidth, jint a)
NOOP(layers_CrosshairLayer_setColor, jint a)
NOOP(layers_CrosshairLayer_setCrosshairPosition, jint a, jint b)
NOOP(layers_CurrentPricesLayer_initFieldId)
NOOP(layers_CurrentPricesLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_CurrentPricesLayer_reset, jint a)
NOOP(layers_CurrentPricesLayer_setAveragePriceColors, jint a, jint b)
NOOP(layers_CurrentPricesLayer_setAveragePriceLine, jdouble a, jboolean b)
NOOP(layers_GhostLinesLayer_initFieldId)
NOOP(layers_GhostLinesLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_GhostLinesLayer_setLineWidth, jint a)
NOOP(layers_GhostLinesLayer_setStyle, jint a)
NOOP(layers_GhostLinesLayer_setColor, jint a)
NOOP(layers_GhostLinesLayer_setData, jint a, jintArray b, jint c)
NOOP(layers_GradientRectangleLayer_initFieldId)
NOOP(layers_GradientRectangleLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_GradientRectangleLayer_setColor, jint a, jint b)
NOOP(layers_HeatMapLayer_initFieldId)
NOOP(layers_HeatMapLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_HeatMapLayer_setBackgroundColor, jint a)
NOOP(layers_HeatMapLayer_prepareData, jobjectArray a)
NOOP(layers_HeatMapLayer_clear)
NOOP(layers_HeatMapLayer_update, jint a)
NOOP(layers_IconLayer_initFieldId)
NOOP(layers_IconLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_ImageLayer_initFieldId)
NOOP(layers_ImageLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_ImageLayer_setImage, jintArray a, jint b, jint c)
NOOP(layers_LastTradePriceLayer_initFieldId)
NOOP(layers_LastTradePriceLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_LastTradePriceLayer_setFontSize, jint a)
NOOP(layers_LastTradePriceLayer_setColor, jint a, jint b, jint c, jint d)
NOOP(layers_LineLayer_initFieldId)
NOOP(layers_LineLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_LineLayer_setLineWidth, jint a, jint b)
NOOP(layers_LineLayer_setTolerance, jint a)
NOOP(layers_LineLayer_reset, jint a)
NOOP(layers_LineLayer_setColor, jint a)
NOOP(layers_LineLayer_removeLast)
NOOP(layers_LineLayer_addData, jdoubleArray a)
NOOP(layers_MultiLevelLayer_initFieldId)
NOOP(layers_MultiLevelLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_MultiLevelLayer_setLineWidth, jint a)
NOOP(layers_MultiLevelLayer_reset__I, jint a)
NOOP(layers_MultiLevelLayer_reset__)
NOOP(layers_OrdersLayer_initFieldId)
NOOP(layers_OrdersLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_OrdersLayer_setColors, jint a, jint b)
NOOP(layers_OrdersLayer_setIcon, jint a, jint b, jint c, jintArray d)
NOOP(layers_OrdersLayer_setLineWidth, jint a)
NOOP(layers_OrdersLayer_setData, jint a, jobjectArray b, jobjectArray c, jbooleanArray d, jintArray e,
        jbooleanArray f, jintArray g, jintArray h, jintArray i)
NOOP(layers_ShapesLayer_initFieldId)
NOOP(layers_ShapesLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_ShapesLayer_resetNative, jint a)
NOOP(layers_ShapesLayer_setDrawings, jintArray a, jlongArray b, jlongArray c, jdoubleArray d, jdoubleArray e,
        jintArray f, jintArray g, jintArray h, jintArray i, jobjectArray j, jdouble k, jdouble l, jlong m,
        jlong n)
NOOP(layers_SubpixelContainerLayer_initFieldId)
NOOP(layers_SubpixelContainerLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_SubpixelContainerLayer_setBackgroundColor, jint a)
NOOP(layers_SubpixelContainerLayer_addLayer, jobject a, jint b)
NOOP(layers_SubpixelContainerLayer_setSubpixelXOffset, jfloat a)
NOOP(layers_SubpixelContainerLayer_setTransformNative, jint a, jint b, jdouble c, jdouble d)
NOOP(layers_TableBackgroundLayer_initFieldId)
NOOP(layers_TableBackgroundLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_TableBackgroundLayer_setColor, jint a)
NOOP(layers_TableBackgroundLayer_setRowsCount, jint a)
NOOP(layers_TimeAxisLayer_construct, jint a, jint b, jint c, jint d, jlong e, jlong f)
NOOP(layers_TimeAxisLayer_setScaleHeight, jint a)
NOOP(layers_TimeAxisLayer_resetValues)
NOOP(layers_TimeAxisLayer_setFontSize, jint a)
NOOP(layers_TimeAxisLayer_setColor, jint a, jint b, jint c, jint d, jint e)
NOOP(layers_TimeAxisLayer_removeLast)
NOOP(layers_TimeAxisLayer_moveValues, jint a)
NOOP(layers_TimeAxisLayer_addValues, jintArray a)
NOOP(layers_TimeAxisLayer_setTimeRange, jlong a, jlong b)
NOOP(layers_TimeAxisLayer_setShowGridLines, jboolean a)
NOOP(layers_TimeAxisLayer_setTimeZone, jstring a)
NOOP(layers_TimeLineLayer_initFieldId)
NOOP(layers_TimeLineLayer_construct, jint a, jint b, jint c, jint d, jboolean e)
NOOP(layers_TimeLineLayer_update, jint a)
NOOP(layers_TradeCirclesLayer_initFieldId)
NOOP(layers_TradeCirclesLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_TradeCirclesLayer_setMultiplier, jdouble a)
NOOP(layers_TradeCirclesLayer_setCirclesAsBars, jboolean a)
NOOP(layers_TradeCirclesLayer_setBarTolerance, jint a)
NOOP(layers_TradeCirclesLayer_setCircleTolerance, jint a)
NOOP(layers_TradeCirclesLayer_reset, jint a)
NOOP(layers_TradeCirclesLayer_setFontSize, jint a)
NOOP(layers_TradeCirclesLayer_setColors, jint a, jint b)
NOOP(layers_TradeCirclesLayer_setBarsHeight, jint a)
NOOP(layers_TradeCirclesLayer_setBarWidth, jint a)
NOOP(layers_TradeCirclesLayer_removeTradesStartingFromX, jint a)
NOOP(layers_TradeCirclesLayer_addTradesWithPercentages, jintArray a, jdoubleArray b, jdoubleArray c,
        jintArray d, jintArray e, jdoubleArray f, jint g)
NOOP(layers_TradeCirclesLayer_removeTradesStable)
NOOP(layers_TradeCirclesLayer_removeBarsStartingFromX, jint a)
NOOP(layers_TradeCirclesLayer_addBarsWithPercentages, jintArray a, jintArray b, jint c, jint d,
        jdoubleArray e)
NOOP(layers_TradeCirclesLayer_removeBarsStable)
NOOP(layers_TradeCirclesLayer_setVisibleParts, jboolean a, jboolean b)
NOOP(layers_TradeCirclesLayer_setBarsHeightLineLength, jint a)
NOOP(layers_UserIndicatorLayer_initFieldId)
NOOP(layers_UserIndicatorLayer_construct, jint a, jint b, jint c, jint d)
NOOP(layers_UserIndicatorLayer_reset, jint a)
NOOP(layers_UserIndicatorLayer_resetIndicatorPoints)
NOOP(layers_UserIndicatorLayer_expand, jint a)

ZERO(jboolean, BookMapPainterGlCore_isCovered)
ZERO(jint, layers_AbstractPricesLayer_getLastMinWidth)
ZERO(jint, layers_HeatMapLayer_getRowHeight)
ZERO(jint, layers_HeatMapLayer_middleOfRow, jint a)
ZERO(jint, layers_LineLayer_getLeftLineWidth)
ZERO(jint, layers_LineLayer_getRightLineWidth)
ZERO(jdouble, layers_TradeCirclesLayer_getRowHeightPx)
ZERO(jint, layers_UserIndicatorLayer_getColorNative)
