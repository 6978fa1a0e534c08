/*
 * Stand-in for the native text engine (not the real one). TextEngineRenderer and
 * TextEngineImage: a cairo context on the cairo surface of an SWT image (GTK) or on a memory
 * buffer; colours, clipping, lines, rectangles, ovals, arcs, polygons, strings and laid-out text
 * with its selection.
 *
 * drawText is called by the program (PagedTextRenderer) as
 *   drawText(layout, x, y, scaleX, scaleY, drawStart, drawEnd, flags) and
 *   drawText(layout, x, y, scaleX, scaleY, drawStart, drawEnd, selectionStart,
 *            selectionEndInclusive, selectionForeground, selectionBackground, flags),
 * so the arguments are read in that sense here. flags holds Renderer.DRAW_FOREGROUND (0x100),
 * DRAW_BACKGROUND (0x200), DRAW_SELECTION (0x400) and SWT's FULL_SELECTION,
 * DELIMITER_SELECTION and LAST_LINE_SELECTION bits.
 */
#include "te.h"

#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <math.h>

typedef struct TeRenderer {
	TeContext *context;
	cairo_surface_t *surface;
	cairo_t *cr;
	double fg[4], bg[4];
	TeFont *font;
	double fontSize;
	int clipped;
	int clip[4];            /* x1, y1, x2, y2 */
	int hinting, kerning;
} TeRenderer;

#define R(handle) ((TeRenderer *) (intptr_t) (handle))

static void apply_clip(TeRenderer *r)
{
	if (!r->cr) return;
	cairo_reset_clip(r->cr);
	if (r->clipped) {
		cairo_rectangle(r->cr, r->clip[0], r->clip[1], r->clip[2] - r->clip[0], r->clip[3] - r->clip[1]);
		cairo_clip(r->cr);
	}
}

static void detach(TeRenderer *r)
{
	if (r->cr) cairo_destroy(r->cr);
	if (r->surface) cairo_surface_destroy(r->surface);
	r->cr = NULL;
	r->surface = NULL;
}

static void apply_font_options(TeRenderer *r)
{
	if (!r->cr) return;
	cairo_font_options_t *options = cairo_font_options_create();
	/* glyphs sit at the positions the layout computed, so metrics are not hinted */
	cairo_font_options_set_hint_metrics(options, CAIRO_HINT_METRICS_OFF);
	cairo_font_options_set_hint_style(options, r->hinting ? CAIRO_HINT_STYLE_SLIGHT : CAIRO_HINT_STYLE_NONE);
	if (r->context && r->context->grayScale) cairo_font_options_set_antialias(options, CAIRO_ANTIALIAS_GRAY);
	cairo_set_font_options(r->cr, options);
	cairo_font_options_destroy(options);
}

static void attach(TeRenderer *r, cairo_surface_t *surface)
{
	detach(r);
	if (!surface || cairo_surface_status(surface) != CAIRO_STATUS_SUCCESS) return;
	r->surface = cairo_surface_reference(surface);
	r->cr = cairo_create(surface);
	apply_font_options(r);
	apply_clip(r);
}

static void source(TeRenderer *r, const double *rgba)
{
	cairo_set_source_rgba(r->cr, rgba[0], rgba[1], rgba[2], rgba[3]);
}

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_TextEngineRenderer_createHandle(JNIEnv *env, jobject obj, jlong context)
{
	TeRenderer *r = calloc(1, sizeof(TeRenderer));
	r->context = (TeContext *) (intptr_t) context;
	r->fg[3] = 1;
	r->bg[0] = r->bg[1] = r->bg[2] = r->bg[3] = 1;
	r->fontSize = 12;
	return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_deleteHandle(JNIEnv *env, jobject obj, jlong handle)
{
	if (!handle) return;
	detach(R(handle));
	free(R(handle));
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_detachFromBuffer(JNIEnv *env, jobject obj, jlong handle)
{
	if (handle) detach(R(handle));
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_clearImage(JNIEnv *env, jobject obj, jlong handle)
{
	TeRenderer *r = R(handle);
	if (!r || !r->cr) return;
	cairo_save(r->cr);
	cairo_reset_clip(r->cr);
	cairo_set_operator(r->cr, CAIRO_OPERATOR_SOURCE);
	source(r, r->bg);
	cairo_paint(r->cr);
	cairo_restore(r->cr);
	apply_clip(r);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_copyBits(JNIEnv *env, jobject obj, jlong handle, jint srcx, jint srcy, jint width, jint height, jint dstx, jint dsty)
{
	TeRenderer *r = R(handle);
	if (!r || !r->cr || width <= 0 || height <= 0) return;
	cairo_surface_t *copy = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, width, height);
	cairo_t *c = cairo_create(copy);
	cairo_set_operator(c, CAIRO_OPERATOR_SOURCE);
	cairo_set_source_surface(c, r->surface, -srcx, -srcy);
	cairo_paint(c);
	cairo_destroy(c);
	cairo_save(r->cr);
	cairo_set_operator(r->cr, CAIRO_OPERATOR_SOURCE);
	cairo_set_source_surface(r->cr, copy, dstx, dsty);
	cairo_rectangle(r->cr, dstx, dsty, width, height);
	cairo_fill(r->cr);
	cairo_restore(r->cr);
	cairo_surface_destroy(copy);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_setHinting(JNIEnv *env, jobject obj, jlong handle, jboolean value)
{
	R(handle)->hinting = value;
	apply_font_options(R(handle));
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_setKerning(JNIEnv *env, jobject obj, jlong handle, jboolean value)
{
	R(handle)->kerning = value;
}

static void set_rgba(double *dst, int red, int green, int blue, int alpha)
{
	dst[0] = red / 255.0;
	dst[1] = green / 255.0;
	dst[2] = blue / 255.0;
	dst[3] = alpha / 255.0;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_setForeground(JNIEnv *env, jobject obj, jlong handle, jint red, jint green, jint blue, jint alpha)
{
	set_rgba(R(handle)->fg, red, green, blue, alpha);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_setBackground(JNIEnv *env, jobject obj, jlong handle, jint red, jint green, jint blue, jint alpha)
{
	set_rgba(R(handle)->bg, red, green, blue, alpha);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_setFont(JNIEnv *env, jobject obj, jlong handle, jstring faceFilePath, jint faceIndex, jint fauxStyle, jdouble size, jint style)
{
	TeRenderer *r = R(handle);
	const char *path = faceFilePath ? (*env)->GetStringUTFChars(env, faceFilePath, NULL) : NULL;
	r->font = te_font_get(path, faceIndex, fauxStyle, style);
	if (path) (*env)->ReleaseStringUTFChars(env, faceFilePath, path);
	r->fontSize = size > 0 ? size : 12;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_setClipping(JNIEnv *env, jobject obj, jlong handle, jint x, jint y, jint width, jint height)
{
	TeRenderer *r = R(handle);
	r->clipped = 1;
	r->clip[0] = x;
	r->clip[1] = y;
	r->clip[2] = x + (width > 0 ? width : 0);
	r->clip[3] = y + (height > 0 ? height : 0);
	apply_clip(r);
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_textengine_TextEngineRenderer_getClipping(JNIEnv *env, jobject obj, jlong handle, jintArray x1y1x2y2)
{
	TeRenderer *r = R(handle);
	if (!r->clipped) return JNI_FALSE;
	if (x1y1x2y2 && (*env)->GetArrayLength(env, x1y1x2y2) >= 4) (*env)->SetIntArrayRegion(env, x1y1x2y2, 0, 4, r->clip);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obrivik_textengine_TextEngineRenderer_isClipped(JNIEnv *env, jobject obj, jlong handle)
{
	return R(handle)->clipped ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_unsetClipping(JNIEnv *env, jobject obj, jlong handle)
{
	TeRenderer *r = R(handle);
	r->clipped = 0;
	apply_clip(r);
}

/* ---- shapes: outlines in the foreground colour, fills in the background colour, except
 * fillPolygon, which Renderer documents as drawn in the foreground colour ---- */

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_fillPolygon(JNIEnv *env, jobject obj, jlong handle, jdoubleArray pointArray)
{
	TeRenderer *r = R(handle);
	if (!r->cr || !pointArray) return;
	int n = (*env)->GetArrayLength(env, pointArray) / 2;
	if (n < 2) return;
	jdouble *p = (*env)->GetDoubleArrayElements(env, pointArray, NULL);
	cairo_new_path(r->cr);
	for (int i = 0; i < n; i++) cairo_line_to(r->cr, p[2 * i], p[2 * i + 1]);
	cairo_close_path(r->cr);
	(*env)->ReleaseDoubleArrayElements(env, pointArray, p, JNI_ABORT);
	source(r, r->fg);
	cairo_fill(r->cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawLine(JNIEnv *env, jobject obj, jlong handle, jdouble fromX, jdouble fromY, jdouble toX, jdouble toY)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	cairo_new_path(r->cr);
	cairo_move_to(r->cr, fromX, fromY);
	cairo_line_to(r->cr, toX, toY);
	cairo_set_line_width(r->cr, 1);
	source(r, r->fg);
	cairo_stroke(r->cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawRect(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jdouble width, jdouble height)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	cairo_new_path(r->cr);
	cairo_rectangle(r->cr, x, y, width, height);
	cairo_set_line_width(r->cr, 1);
	source(r, r->fg);
	cairo_stroke(r->cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_fillRect(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jdouble width, jdouble height)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	cairo_new_path(r->cr);
	cairo_rectangle(r->cr, x, y, width, height);
	source(r, r->bg);
	cairo_fill(r->cr);
}

/* ellipse arc; angles in degrees, 0 at three o'clock, positive counter-clockwise */
static void arc_path(cairo_t *cr, double x, double y, double width, double height, double start, double extent, int pie)
{
	cairo_new_path(cr);
	if (width <= 0 || height <= 0) return;
	cairo_save(cr);
	cairo_translate(cr, x + width / 2, y + height / 2);
	cairo_scale(cr, width / 2, height / 2);
	if (pie) cairo_move_to(cr, 0, 0);
	double a1 = -start * M_PI / 180, a2 = -(start + extent) * M_PI / 180;
	if (extent >= 0) cairo_arc_negative(cr, 0, 0, 1, a1, a2);
	else cairo_arc(cr, 0, 0, 1, a1, a2);
	if (pie) cairo_close_path(cr);
	cairo_restore(cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawOval(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jdouble width, jdouble height)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	arc_path(r->cr, x, y, width, height, 0, 360, 0);
	cairo_close_path(r->cr);
	cairo_set_line_width(r->cr, 1);
	source(r, r->fg);
	cairo_stroke(r->cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_fillOval(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jdouble width, jdouble height)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	arc_path(r->cr, x, y, width, height, 0, 360, 0);
	cairo_close_path(r->cr);
	source(r, r->bg);
	cairo_fill(r->cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawArc(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jdouble width, jdouble height, jdouble startAngle, jdouble arcAngle)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	arc_path(r->cr, x, y, width, height, startAngle, arcAngle, 0);
	cairo_set_line_width(r->cr, 1);
	source(r, r->fg);
	cairo_stroke(r->cr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_fillArc(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jdouble width, jdouble height, jdouble startAngle, jdouble arcAngle)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	arc_path(r->cr, x, y, width, height, startAngle, arcAngle, 1);
	source(r, r->bg);
	cairo_fill(r->cr);
}

/* ---- text ---- */

/* one line of text in the renderer's font, (x, y) being the top left */
JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawString(JNIEnv *env, jobject obj, jlong handle, jstring str, jdouble x, jdouble y)
{
	TeRenderer *r = R(handle);
	if (!r->cr || !str) return;
	TeFont *font = r->font ? r->font : te_font_get(NULL, 0, 0, 0);
	if (!font || !font->cface) return;
	TeFont *fallback = te_font_get(NULL, 0, 0, 0);
	jsize n = (*env)->GetStringLength(env, str);
	jchar *chars = malloc((n + 1) * sizeof(jchar));
	(*env)->GetStringRegion(env, str, 0, n, chars);
	cairo_glyph_t *glyphs = malloc((n + 1) * sizeof(cairo_glyph_t));
	double size = r->fontSize, baseline = y + font->ascent * size, pen = x;
	int count = 0;
	cairo_set_font_size(r->cr, size);
	source(r, r->fg);
	for (jsize i = 0; i < n; i++) {
		unsigned cp = chars[i];
		if (cp >= 0xd800 && cp < 0xdc00 && i + 1 < n) {
			cp = 0x10000 + ((cp - 0xd800) << 10) + (chars[i + 1] - 0xdc00);
			i++;
		}
		double advance;
		unsigned g = te_font_glyph(font, cp, &advance);
		if (g == 0 && fallback && fallback != font) {
			/* a character the font lacks is drawn on its own in the default font */
			double fa;
			unsigned fg = te_font_glyph(fallback, cp, &fa);
			if (fg != 0) {
				if (count) {
					cairo_set_font_face(r->cr, font->cface);
					cairo_show_glyphs(r->cr, glyphs, count);
					count = 0;
				}
				cairo_glyph_t one = {fg, pen, baseline};
				cairo_set_font_face(r->cr, fallback->cface);
				cairo_show_glyphs(r->cr, &one, 1);
				pen += fa * size;
				continue;
			}
		}
		glyphs[count].index = g;
		glyphs[count].x = pen;
		glyphs[count].y = baseline;
		count++;
		pen += advance * size;
	}
	if (count) {
		cairo_set_font_face(r->cr, font->cface);
		cairo_show_glyphs(r->cr, glyphs, count);
	}
	free(glyphs);
	free(chars);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawText__JJDDDDIII(JNIEnv *env, jobject obj, jlong handle, jlong layout,
		jdouble x, jdouble y, jdouble scaleX, jdouble scaleY, jint drawStart, jint drawEnd, jint flags)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	source(r, r->fg);
	te_layout_draw((TeLayout *) (intptr_t) layout, r->cr, x, y, scaleX, scaleY, drawStart, drawEnd, -1, -2, NULL, NULL, flags);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineRenderer_drawText__JJDDDDIIIIIIIIIII(JNIEnv *env, jobject obj, jlong handle, jlong layout,
		jdouble x, jdouble y, jdouble scaleX, jdouble scaleY, jint drawStart, jint drawEnd,
		jint selectionStart, jint selectionEnd, jint selFgRed, jint selFgGreen, jint selFgBlue,
		jint selBgRed, jint selBgGreen, jint selBgBlue, jint flags)
{
	TeRenderer *r = R(handle);
	if (!r->cr) return;
	double selFg[3] = {selFgRed / 255.0, selFgGreen / 255.0, selFgBlue / 255.0};
	double selBg[3] = {selBgRed / 255.0, selBgGreen / 255.0, selBgBlue / 255.0};
	source(r, r->fg);
	te_layout_draw((TeLayout *) (intptr_t) layout, r->cr, x, y, scaleX, scaleY, drawStart, drawEnd,
			selectionStart, selectionEnd, selFg, selBg, flags);
}

/* ---- TextEngineImage ---- */

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineImage_attachToCairoSurface(JNIEnv *env, jclass cls, jlong handle, jlong targetSurface)
{
	if (handle) attach(R(handle), (cairo_surface_t *) (intptr_t) targetSurface);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineImage_attachToMemory(JNIEnv *env, jclass cls, jlong handle, jlong imageBuffer, jint width, jint height, jlong bytesPerRow)
{
	if (!handle) return;
	if (!imageBuffer || width <= 0 || height <= 0) {
		detach(R(handle));
		return;
	}
	cairo_surface_t *surface = cairo_image_surface_create_for_data((unsigned char *) (intptr_t) imageBuffer,
			CAIRO_FORMAT_ARGB32, width, height, (int) bytesPerRow);
	attach(R(handle), surface);
	cairo_surface_destroy(surface);
}

/* Windows bitmaps do not exist here: the renderer is left without a target. */
JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineImage_attachToBitmapHandle(JNIEnv *env, jclass cls, jlong handle, jlong hbm)
{
	if (handle) detach(R(handle));
}

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_TextEngineImage_allocateImageBuffer(JNIEnv *env, jclass cls, jint width, jint height, jint bpr)
{
	if (width <= 0 || height <= 0 || bpr < width * 4) return 0;
	return (jlong) (intptr_t) calloc((size_t) height, (size_t) bpr);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineImage_freeImageBuffer(JNIEnv *env, jclass cls, jlong buffer)
{
	free((void *) (intptr_t) buffer);
}

/* graphicsContext is taken as a cairo_t */
JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngineImage_drawImageBuffer(JNIEnv *env, jclass cls, jlong graphicsContext, jlong buffer, jint bpr,
		jint srcx, jint srcy, jint srcWidth, jint srcHeight, jint dstx, jint dsty, jint dstWidth, jint dstHeight)
{
	cairo_t *cr = (cairo_t *) (intptr_t) graphicsContext;
	if (!cr || !buffer || srcWidth <= 0 || srcHeight <= 0 || bpr <= 0) return;
	cairo_surface_t *surface = cairo_image_surface_create_for_data((unsigned char *) (intptr_t) buffer,
			CAIRO_FORMAT_ARGB32, bpr / 4, srcy + srcHeight, bpr);
	cairo_save(cr);
	cairo_translate(cr, dstx, dsty);
	cairo_scale(cr, (double) dstWidth / srcWidth, (double) dstHeight / srcHeight);
	cairo_set_source_surface(cr, surface, -srcx, -srcy);
	cairo_rectangle(cr, 0, 0, srcWidth, srcHeight);
	cairo_fill(cr);
	cairo_restore(cr);
	cairo_surface_destroy(surface);
}
