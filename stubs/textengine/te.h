/*
 * Stand-in for the native text engine (not the real one): a small JNI library behind
 * com.obrivik.textengine, written with FreeType, fontconfig, pango (text boundaries) and cairo
 * (drawing) so that the program's own Java code can run. Shared declarations.
 */
#ifndef TE_H
#define TE_H

#include <jni.h>
#include <pthread.h>
#include <ft2build.h>
#include FT_FREETYPE_H
#include <cairo.h>

/* style bits of com.obrivik.textengine.Font */
#define TE_BOLD   1
#define TE_ITALIC 2

/* One opened face (file, face index, faux style) with size-independent metrics. */
typedef struct TeFont {
	char *path;
	int index;
	int faux;                   /* synthesized bold / italic (Font.BOLD, Font.ITALIC) */
	FT_Face mface;              /* used for measuring, under sTeLock */
	FT_Face dface;              /* handed to cairo for drawing */
	cairo_font_face_t *cface;
	double upem, ascent, descent, leading;          /* in em units (1.0 = font size) */
	double ulPos, ulThick, avgWidth;
	float *adv[256];            /* advance cache per 256-char page, in em units; <0 = unknown */
	unsigned *gid[256];
	struct TeFont *next;
} TeFont;

typedef struct TeContext {
	int grayScale;
	long fontCache;
} TeContext;

extern pthread_mutex_t sTeLock;

void te_init(void);
/* Returns the font for a file, or the fontconfig default for the style when the file cannot be
 * opened ("dummy" and missing files). Never NULL unless no font at all is installed. */
TeFont *te_font_get(const char *path, int index, int faux, int style);
/* glyph index and advance (em units) of a code point */
unsigned te_font_glyph(TeFont *font, unsigned cp, double *advance);
double te_font_kerning(TeFont *font, unsigned left, unsigned right);

/* layout access for the renderer */
typedef struct TeLayout TeLayout;
void te_layout_draw(TeLayout *layout, cairo_t *cr, double x, double y, double sx, double sy,
		int drawStart, int drawEnd, int selStart, int selEnd, const double *selFg,
		const double *selBg, int flags);

#endif
