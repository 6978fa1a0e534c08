/*
 * Stand-in for the native text engine (not the real one). TextLayout: one paragraph of UTF-16
 * text with style runs, laid out into lines by a plain greedy line breaker (break opportunities,
 * cursor and word boundaries from pango), with advances from FreeType, tabs, indents,
 * alignment and justification. Offsets, bounds and hit tests all read the same per-character
 * positions, and drawing (te_layout_draw, used by TextEngineRenderer) puts glyphs there too.
 * Units are points, y grows downwards, (0, 0) is the top left of the layout.
 */
#include "te.h"

#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <stdint.h>
#include <math.h>
#include <pango/pango.h>

#define KERNING_FLAG ((int) (1u << 31))
#define ALL_CAPS_FLAG 1          /* ParagraphStyle.ALL_CAPS, as the program sets it */
#define NO_GLYPH 0xffffffffu

/* character attributes */
#define A_CURSOR     1
#define A_WORD_START 2
#define A_WORD_END   4
#define A_BREAK      8   /* a line may break before this character */
#define A_SMALL     16   /* shown as a small capital (SMALL_CAPS run, lower-case letter) */

/* caps style of a run, the CapsStyle ordinal sent in bits 8 and up of the font style */
#define CAPS_ALL 1
#define CAPS_SMALL 2
#define SMALL_CAPS_SCALE 0.8

/* SWT movement constants */
#define MOVEMENT_CHAR 1
#define MOVEMENT_CLUSTER 2
#define MOVEMENT_WORD 4
#define MOVEMENT_WORD_END 8
#define MOVEMENT_WORD_START 16

/* tab alignments (ordinals of com.obrivik.text.style.TextAlignment) */
#define TAB_RIGHT 1
#define TAB_CENTER 2

typedef struct Run {
	int start;
	TeFont *font;
	double size;
	int style, caps;
	double cAsc, cDesc, cWidth;
	int hasFg, hasBg;
	double fg[3], bg[3];
	int strike, hasStrikeColor;
	double strikeColor[3];
	int underline, ulStyle, hasUlColor;
	double ulColor[3];
} Run;

typedef struct Line {
	int start, end;      /* content [start, end), without the line delimiter */
	int next;            /* start of the following line */
	int hard;            /* 0 wrapped or last, 1 paragraph break, 2 line separator */
	double indent;
	double x;            /* left edge of the content */
	double width;        /* content width without trailing white space */
	double fullWidth;    /* content width with trailing white space */
	double top, ascent, descent, leading, height, avgWidth;
} Line;

struct TeLayout {
	TeContext *context;
	jchar *text;
	int len;
	double firstIndent, wrapIndent, width, glyphSpacing, lineSpacing;
	int alignment, justify, flags;
	/* scale of a scaled copy: the Java side re-sends object metrics unscaled, font sizes scaled */
	double wScale, hScale;
	double *tabs;
	int *tabAligns;
	int ntabs;
	Run *runs;
	int nruns, capRuns;
	Run defaultRun;
	int dirty;
	/* results, per UTF-16 index (len + 1 entries) */
	double *cx, *cadv;
	unsigned *cgid;
	TeFont **cfont;
	int *crun;
	unsigned char *cattr;
	Line *lines;
	int nlines;
	double maxRight;
};

static void free_results(TeLayout *l)
{
	free(l->cx); free(l->cadv); free(l->cgid); free(l->cfont); free(l->crun); free(l->cattr); free(l->lines);
	l->cx = l->cadv = NULL; l->cgid = NULL; l->cfont = NULL; l->crun = NULL; l->cattr = NULL; l->lines = NULL;
	l->nlines = 0;
}

static int is_delimiter(jchar c)
{
	return c == '\n' || c == '\r' || c == 0x2028 || c == 0x2029;
}

static int is_white(jchar c)
{
	return c == ' ' || c == '\t' || c == 0xa0 || c == 0x3000 || is_delimiter(c);
}

static Run *run_at(TeLayout *l, int index)
{
	if (l->nruns == 0) return &l->defaultRun;
	int r = 0;
	while (r + 1 < l->nruns && l->runs[r + 1].start <= index) r++;
	return &l->runs[r];
}

/* cursor, word and line-break attributes from pango, mapped onto UTF-16 indices */
static void compute_attrs(TeLayout *l)
{
	int len = l->len;
	gunichar *cps = malloc((len + 1) * sizeof(gunichar));
	int *pos = malloc((len + 1) * sizeof(int));
	int n = 0;
	for (int i = 0; i < len; i++) {
		jchar c = l->text[i];
		pos[n] = i;
		if (c >= 0xd800 && c < 0xdc00 && i + 1 < len && l->text[i + 1] >= 0xdc00 && l->text[i + 1] < 0xe000) {
			cps[n++] = 0x10000 + ((c - 0xd800) << 10) + (l->text[i + 1] - 0xdc00);
			i++;
		} else if (c >= 0xd800 && c < 0xe000) {
			cps[n++] = 0xfffd;
		} else {
			cps[n++] = c;
		}
	}
	glong bytes = 0;
	gchar *utf8 = g_ucs4_to_utf8(cps, n, NULL, &bytes, NULL);
	PangoLogAttr *attrs = g_new0(PangoLogAttr, n + 1);
	if (utf8) pango_get_log_attrs(utf8, (int) bytes, -1, pango_language_get_default(), attrs, n + 1);
	memset(l->cattr, 0, len + 1);
	pos[n] = len;
	for (int k = 0; k <= n; k++) {
		unsigned char a = 0;
		if (attrs[k].is_cursor_position || !utf8) a |= A_CURSOR;
		if (attrs[k].is_word_start) a |= A_WORD_START;
		if (attrs[k].is_word_end) a |= A_WORD_END;
		if (attrs[k].is_line_break) a |= A_BREAK;
		l->cattr[pos[k]] = a;
	}
	g_free(utf8);
	g_free(attrs);
	free(cps);
	free(pos);
}

/* width of the text after a tab up to the next tab or delimiter */
static double segment_width(TeLayout *l, int from)
{
	double w = 0;
	for (int k = from; k < l->len && l->text[k] != '\t' && !is_delimiter(l->text[k]); k++) w += l->cadv[k];
	return w;
}

static double tab_advance(TeLayout *l, int index, double x)
{
	for (int t = 0; t < l->ntabs; t++) {
		double stop = l->tabs[t];
		if (stop <= x + 1e-6) continue;
		double adv = stop - x;
		if (l->tabAligns[t] == TAB_RIGHT) adv -= segment_width(l, index + 1);
		else if (l->tabAligns[t] == TAB_CENTER) adv -= segment_width(l, index + 1) / 2;
		return adv > 0 ? adv : 0;
	}
	/* past the last given stop a tab takes no room: the tab a scene heading writes after its
	 * last stop leaves the right-hand number on that stop, as in the text panel */
	if (l->ntabs > 0) return 0;
	/* no stops: default stops every three font sizes (half an inch at 12 pt) */
	double interval = run_at(l, index)->size * 3;
	if (interval <= 0) interval = 36;
	double next = x < 0 ? 0 : interval * (floor(x / interval + 1e-9) + 1);
	if (next <= x + 1e-6) next += interval;
	return next - x;
}

static void line_metrics(TeLayout *l, Line *line)
{
	int from = line->start, to = line->next > line->end ? line->next : line->end;
	/* an empty line takes the metrics of the run at (or, at the end, before) its start */
	if (from == to) {
		if (from >= l->len && from > 0) from--;
		to = from + 1;
	}
	line->ascent = line->descent = line->leading = line->avgWidth = 0;
	for (int k = from; k < to; k++) {
		Run *run = run_at(l, k);
		TeFont *font = run->font;
		double asc = font ? font->ascent * run->size : run->size * 0.8;
		double desc = font ? font->descent * run->size : run->size * 0.2;
		double lead = font ? font->leading * run->size : 0;
		double avg = font ? font->avgWidth * run->size : run->size * 0.5;
		if (run->cAsc >= 0) { asc = run->cAsc; lead = 0; }
		if (run->cDesc >= 0) desc = run->cDesc;
		if (asc > line->ascent) line->ascent = asc;
		if (desc > line->descent) line->descent = desc;
		if (lead > line->leading) line->leading = lead;
		if (avg > line->avgWidth) line->avgWidth = avg;
	}
	line->height = line->leading + line->ascent + line->descent;
}

static void add_line(TeLayout *l, Line *line, int *cap)
{
	if (l->nlines == *cap) {
		*cap = *cap ? *cap * 2 : 8;
		l->lines = realloc(l->lines, *cap * sizeof(Line));
	}
	l->lines[l->nlines++] = *line;
}

static void compute(TeLayout *l)
{
	int len = l->len;
	free_results(l);
	l->cx = calloc(len + 1, sizeof(double));
	l->cadv = calloc(len + 1, sizeof(double));
	l->cgid = calloc(len + 1, sizeof(unsigned));
	l->cfont = calloc(len + 1, sizeof(TeFont *));
	l->crun = calloc(len + 1, sizeof(int));
	l->cattr = calloc(len + 1, 1);
	compute_attrs(l);
	if (!l->defaultRun.font) {
		l->defaultRun.font = te_font_get(NULL, 0, 0, 0);
		l->defaultRun.size = 12;
		l->defaultRun.cAsc = l->defaultRun.cDesc = l->defaultRun.cWidth = -1;
	}

	/* advances */
	int r = 0;
	TeFont *fallback = te_font_get(NULL, 0, 0, 0);
	for (int i = 0; i < len; i++) {
		while (l->nruns && r + 1 < l->nruns && l->runs[r + 1].start <= i) r++;
		Run *run = l->nruns ? &l->runs[r] : &l->defaultRun;
		jchar c = l->text[i];
		l->crun[i] = l->nruns ? r : -1;
		l->cfont[i] = run->font;
		l->cgid[i] = NO_GLYPH;
		l->cadv[i] = 0;
		if (run->cWidth >= 0) {
			l->cadv[i] = run->cWidth;
			continue;
		}
		if (is_delimiter(c) || c == '\t' || (c >= 0xdc00 && c < 0xe000) || !run->font) continue;
		unsigned cp = c;
		if (c >= 0xd800 && c < 0xdc00 && i + 1 < len) cp = 0x10000 + ((c - 0xd800) << 10) + (l->text[i + 1] - 0xdc00);
		double size = run->size;
		if ((l->flags & ALL_CAPS_FLAG) || run->caps == CAPS_ALL) cp = g_unichar_toupper(cp);
		else if (run->caps == CAPS_SMALL && g_unichar_islower(cp)) {
			cp = g_unichar_toupper(cp);
			size *= SMALL_CAPS_SCALE;
			l->cattr[i] |= A_SMALL;
		}
		double a;
		unsigned g = te_font_glyph(run->font, cp, &a);
		if (g == 0 && c >= ' ' && fallback && fallback != run->font) {
			double fa;
			unsigned fg = te_font_glyph(fallback, cp, &fa);
			if (fg != 0) { g = fg; a = fa; l->cfont[i] = fallback; }
		}
		l->cgid[i] = g;
		l->cadv[i] = a * size + l->glyphSpacing;
		if ((l->flags & KERNING_FLAG) && i > 0 && l->cfont[i - 1] == l->cfont[i]
				&& l->cgid[i - 1] != NO_GLYPH && l->crun[i - 1] == l->crun[i]) {
			l->cadv[i - 1] += te_font_kerning(l->cfont[i], l->cgid[i - 1], g) * size;
		}
	}

	/* lines */
	int cap = 0, i = 0, paragraphStart = 1, lastHard = 0;
	do {
		Line line;
		memset(&line, 0, sizeof line);
		line.start = i;
		line.indent = paragraphStart ? l->firstIndent : l->wrapIndent;
		double limit = l->width > 0 ? l->width : INFINITY;
		double x = line.indent;
		int lastBreak = -1, j = i, wrapped = 0;
		while (j < len) {
			jchar c = l->text[j];
			if (is_delimiter(c)) break;
			if (j > line.start && (l->cattr[j] & A_BREAK)) lastBreak = j;
			if (c == '\t') l->cadv[j] = tab_advance(l, j, x);
			l->cx[j] = x;
			if (!is_white(c) && j > line.start && x + l->cadv[j] > limit + 1e-6) {
				wrapped = 1;
				break;
			}
			x += l->cadv[j];
			j++;
		}
		if (wrapped) {
			line.end = line.next = lastBreak > line.start ? lastBreak : j;
			/* keep a surrogate pair together */
			if (line.end < len && l->text[line.end] >= 0xdc00 && l->text[line.end] < 0xe000 && line.end - 1 > line.start) {
				line.end = line.next = line.end - 1;
			}
			line.hard = 0;
			paragraphStart = 0;
			lastHard = 0;
		} else if (j < len) {
			line.end = j;
			line.next = j + 1;
			if (l->text[j] == '\r' && j + 1 < len && l->text[j + 1] == '\n') line.next = j + 2;
			line.hard = l->text[j] == 0x2028 ? 2 : 1;
			paragraphStart = line.hard == 1;
			lastHard = 1;
			l->cx[j] = x;
			if (line.next == j + 2) l->cx[j + 1] = x;
		} else {
			line.end = line.next = len;
			line.hard = 0;
			lastHard = 0;
		}
		/* widths */
		double end = line.indent, full = line.indent;
		for (int k = line.start; k < line.end; k++) {
			full = l->cx[k] + l->cadv[k];
			if (!is_white(l->text[k])) end = full;
		}
		line.width = end - line.indent;
		line.fullWidth = full - line.indent;
		line.x = line.indent;
		line_metrics(l, &line);
		add_line(l, &line, &cap);
		i = line.next;
	} while (i < len || (lastHard && i == len));

	/* alignment, justification, vertical positions */
	double widest = 0;
	for (int n = 0; n < l->nlines; n++) {
		double right = l->lines[n].indent + l->lines[n].width;
		if (right > widest) widest = right;
	}
	double top = 0;
	l->maxRight = 0;
	for (int n = 0; n < l->nlines; n++) {
		Line *line = &l->lines[n];
		double avail = (l->width > 0 ? l->width : widest) - line->indent;
		double extra = avail - line->width;
		double shift = 0;
		if (l->alignment == 1 && extra > 0) shift = extra;
		else if (l->alignment == 2 && extra > 0) shift = extra / 2;
		if (l->justify && l->width > 0 && line->hard == 0 && n < l->nlines - 1 && extra > 0) {
			int from = line->start, lastVisible = line->start - 1, spaces = 0;
			for (int k = line->start; k < line->end; k++) {
				if (l->text[k] == '\t') from = k + 1;
				if (!is_white(l->text[k])) lastVisible = k;
			}
			for (int k = from; k < lastVisible; k++) if (l->text[k] == ' ') spaces++;
			if (spaces > 0) {
				double per = extra / spaces, add = 0;
				for (int k = line->start; k < line->next; k++) {
					l->cx[k] += add;
					if (k >= from && k < lastVisible && l->text[k] == ' ') {
						l->cadv[k] += per;
						add += per;
					}
				}
				line->width += add;
				line->fullWidth += add;
				shift = 0;
			}
		}
		if (shift != 0) for (int k = line->start; k < line->next; k++) l->cx[k] += shift;
		line->x = line->indent + shift;
		line->top = top;
		top += line->height + l->lineSpacing;
		if (line->x + line->width > l->maxRight) l->maxRight = line->x + line->width;
	}
	Line *last = &l->lines[l->nlines - 1];
	l->cx[len] = last->x + last->fullWidth;
	l->dirty = 0;
}

static TeLayout *valid(jlong handle)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	if (l && l->dirty) compute(l);
	return l;
}

static int line_of(TeLayout *l, int offset)
{
	if (offset <= 0) return 0;
	for (int n = 0; n < l->nlines; n++) {
		if (offset < l->lines[n].next) return n;
	}
	return l->nlines - 1;
}

/* x of the leading edge of offset, within its line */
static double x_of(TeLayout *l, Line *line, int offset)
{
	if (offset >= line->end) return line->x + line->fullWidth;
	return l->cx[offset];
}

/* ---- creation and settings ---- */

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_TextLayout_createTextLayout__J(JNIEnv *env, jobject obj, jlong context)
{
	TeLayout *l = calloc(1, sizeof(TeLayout));
	l->context = (TeContext *) (intptr_t) context;
	l->width = -1;
	l->wScale = l->hScale = 1;
	l->text = calloc(1, sizeof(jchar));
	l->dirty = 1;
	return (jlong) (intptr_t) l;
}

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_TextLayout_createTextLayout__JDDI(JNIEnv *env, jobject obj, jlong other, jdouble wScale, jdouble hScale, jint flags)
{
	TeLayout *src = (TeLayout *) (intptr_t) other;
	TeLayout *l = calloc(1, sizeof(TeLayout));
	l->context = src->context;
	l->len = src->len;
	l->text = malloc((src->len + 1) * sizeof(jchar));
	memcpy(l->text, src->text, (src->len + 1) * sizeof(jchar));
	l->firstIndent = src->firstIndent * wScale;
	l->wrapIndent = src->wrapIndent * wScale;
	l->width = src->width > 0 ? src->width * wScale : src->width;
	l->wScale = src->wScale * wScale;
	l->hScale = src->hScale * hScale;
	l->glyphSpacing = src->glyphSpacing * wScale;
	l->lineSpacing = src->lineSpacing * hScale;
	l->alignment = src->alignment;
	l->justify = src->justify;
	l->flags = flags;
	l->ntabs = src->ntabs;
	l->tabs = malloc((src->ntabs + 1) * sizeof(double));
	l->tabAligns = malloc((src->ntabs + 1) * sizeof(int));
	for (int t = 0; t < src->ntabs; t++) {
		l->tabs[t] = src->tabs[t] * wScale;
		l->tabAligns[t] = src->tabAligns[t];
	}
	l->nruns = l->capRuns = src->nruns;
	l->runs = malloc((src->nruns + 1) * sizeof(Run));
	for (int r = 0; r < src->nruns; r++) {
		Run run = src->runs[r];
		run.size *= hScale;
		if (run.cAsc >= 0) run.cAsc *= hScale;
		if (run.cDesc >= 0) run.cDesc *= hScale;
		if (run.cWidth >= 0) run.cWidth *= wScale;
		l->runs[r] = run;
	}
	l->dirty = 1;
	return (jlong) (intptr_t) l;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_disposeTextLayout(JNIEnv *env, jobject obj, jlong handle)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	if (!l) return;
	free_results(l);
	free(l->text);
	free(l->tabs);
	free(l->tabAligns);
	free(l->runs);
	free(l);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_setText(JNIEnv *env, jobject obj, jlong handle, jstring text)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	jsize n = text ? (*env)->GetStringLength(env, text) : 0;
	free(l->text);
	l->text = calloc(n + 1, sizeof(jchar));
	if (n > 0) (*env)->GetStringRegion(env, text, 0, n, l->text);
	l->len = n;
	l->dirty = 1;
}

#define SETTER(name, type, field) \
JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_##name(JNIEnv *env, jobject obj, jlong handle, type value) \
{ \
	TeLayout *l = (TeLayout *) (intptr_t) handle; \
	l->field = value; \
	l->dirty = 1; \
}

SETTER(setFirstLineIndent, jdouble, firstIndent)
SETTER(setGlyphSpacing, jdouble, glyphSpacing)
SETTER(setLineIndent, jdouble, wrapIndent)
SETTER(setWidth, jdouble, width)
SETTER(setAlignment, jint, alignment)
SETTER(setJustify, jboolean, justify)
SETTER(setLineSpacing, jdouble, lineSpacing)
SETTER(setFlags, jint, flags)

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_setTabs(JNIEnv *env, jobject obj, jlong handle, jdoubleArray tabs, jintArray aligns)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	int n = tabs ? (*env)->GetArrayLength(env, tabs) : 0;
	int m = aligns ? (*env)->GetArrayLength(env, aligns) : 0;
	free(l->tabs);
	free(l->tabAligns);
	l->tabs = calloc(n + 1, sizeof(double));
	l->tabAligns = calloc(n + 1, sizeof(int));
	if (n > 0) (*env)->GetDoubleArrayRegion(env, tabs, 0, n, l->tabs);
	if (m > 0) (*env)->GetIntArrayRegion(env, aligns, 0, m < n ? m : n, l->tabAligns);
	l->ntabs = n;
	l->dirty = 1;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_clearStyleRuns(JNIEnv *env, jobject obj, jlong handle)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	l->nruns = 0;
	l->dirty = 1;
}

static void set_color(double *dst, int r, int g, int b)
{
	dst[0] = r / 255.0;
	dst[1] = g / 255.0;
	dst[2] = b / 255.0;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_addStyleRun(JNIEnv *env, jobject obj, jlong handle, jint start,
		jstring filePath, jint faceIndex, jint fauxStyle, jdouble pointSize, jint fontStyle,
		jdouble customAscent, jdouble customDescent, jdouble customWidth,
		jint fgRed, jint fgGreen, jint fgBlue, jint bgRed, jint bgGreen, jint bgBlue,
		jboolean drawStrikeout, jint strikeRed, jint strikeGreen, jint strikeBlue,
		jboolean drawUnderline, jint underlineStyle, jint underlineRed, jint underlineGreen, jint underlineBlue)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	if (l->nruns == l->capRuns) {
		l->capRuns = l->capRuns ? l->capRuns * 2 : 8;
		l->runs = realloc(l->runs, l->capRuns * sizeof(Run));
	}
	Run *run = &l->runs[l->nruns++];
	memset(run, 0, sizeof(Run));
	run->start = start;
	const char *path = filePath ? (*env)->GetStringUTFChars(env, filePath, NULL) : NULL;
	run->font = te_font_get(path, faceIndex, fauxStyle, fontStyle & (TE_BOLD | TE_ITALIC));
	if (path) (*env)->ReleaseStringUTFChars(env, filePath, path);
	run->size = pointSize > 0 ? pointSize : 12;
	run->style = fontStyle & (TE_BOLD | TE_ITALIC);
	run->caps = fontStyle >> 8;
	run->cAsc = customAscent >= 0 ? customAscent * l->hScale : customAscent;
	run->cDesc = customDescent >= 0 ? customDescent * l->hScale : customDescent;
	run->cWidth = customWidth >= 0 ? customWidth * l->wScale : customWidth;
	run->hasFg = fgRed >= 0;
	if (run->hasFg) set_color(run->fg, fgRed, fgGreen, fgBlue);
	run->hasBg = bgRed >= 0;
	if (run->hasBg) set_color(run->bg, bgRed, bgGreen, bgBlue);
	run->strike = drawStrikeout;
	run->hasStrikeColor = strikeRed >= 0;
	if (run->hasStrikeColor) set_color(run->strikeColor, strikeRed, strikeGreen, strikeBlue);
	run->underline = drawUnderline;
	run->ulStyle = underlineStyle;
	run->hasUlColor = underlineRed >= 0;
	if (run->hasUlColor) set_color(run->ulColor, underlineRed, underlineGreen, underlineBlue);
	l->dirty = 1;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_computeLayout(JNIEnv *env, jobject obj, jlong handle)
{
	TeLayout *l = (TeLayout *) (intptr_t) handle;
	l->dirty = 1;
	compute(l);
}

/* ---- queries ---- */

JNIEXPORT jdouble JNICALL Java_com_obrivik_textengine_TextLayout_getWidth(JNIEnv *env, jobject obj, jlong handle)
{
	return valid(handle)->maxRight;
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_textengine_TextLayout_getHeight(JNIEnv *env, jobject obj, jlong handle)
{
	TeLayout *l = valid(handle);
	Line *last = &l->lines[l->nlines - 1];
	return last->top + last->height;
}

JNIEXPORT jint JNICALL Java_com_obrivik_textengine_TextLayout_getLineCount(JNIEnv *env, jobject obj, jlong handle)
{
	return valid(handle)->nlines;
}

JNIEXPORT jint JNICALL Java_com_obrivik_textengine_TextLayout_getLineIndex(JNIEnv *env, jobject obj, jlong handle, jint offset)
{
	return line_of(valid(handle), offset);
}

static Line *line_at(TeLayout *l, int index)
{
	if (index < 0) index = 0;
	if (index >= l->nlines) index = l->nlines - 1;
	return &l->lines[index];
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_textengine_TextLayout_getLineWidth(JNIEnv *env, jobject obj, jlong handle, jint lineIndex)
{
	/* the right edge of the line's content, comparable with the x values of getTextBounds */
	Line *line = line_at(valid(handle), lineIndex);
	return line->x + line->width;
}

static void put_doubles(JNIEnv *env, jdoubleArray array, const double *values, int n)
{
	if (!array) return;
	int len = (*env)->GetArrayLength(env, array);
	(*env)->SetDoubleArrayRegion(env, array, 0, n < len ? n : len, values);
}

static void put_ints(JNIEnv *env, jintArray array, const jint *values, int n)
{
	if (!array) return;
	int len = (*env)->GetArrayLength(env, array);
	(*env)->SetIntArrayRegion(env, array, 0, n < len ? n : len, values);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_getLineBounds(JNIEnv *env, jobject obj, jlong handle, jint lineIndex, jdoubleArray bounds)
{
	Line *line = line_at(valid(handle), lineIndex);
	double values[4] = {line->x, line->top, line->x + line->width, line->top + line->height};
	put_doubles(env, bounds, values, 4);
}

static void pixel_box(double x1, double y1, double x2, double y2, jint *out)
{
	out[0] = (jint) floor(x1) - 1;
	out[1] = (jint) floor(y1);
	out[2] = (jint) ceil(x2) + 1;
	out[3] = (jint) ceil(y2) + 1;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_getRenderingLineBounds(JNIEnv *env, jobject obj, jlong handle, jint lineIndex, jdouble origX, jdouble origY, jintArray bounds)
{
	TeLayout *l = valid(handle);
	Line *line = line_at(l, lineIndex);
	double right = line->x + line->fullWidth + line->avgWidth / 2;   /* italic overhang */
	if (l->width > 0 && l->width > right) right = l->width;
	double left = line->x < 0 ? line->x : 0;
	jint values[4];
	pixel_box(origX + left, origY + line->top, origX + right, origY + line->top + line->height, values);
	put_ints(env, bounds, values, 4);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_getRenderingBounds(JNIEnv *env, jobject obj, jlong handle, jint startIndex, jint endIndex, jdouble origX, jdouble origY, jintArray bounds)
{
	TeLayout *l = valid(handle);
	if (startIndex < 0) startIndex = 0;
	if (endIndex > l->len) endIndex = l->len;
	if (endIndex < startIndex) endIndex = startIndex;
	int first = line_of(l, startIndex), last = line_of(l, endIndex);
	Line *a = &l->lines[first], *b = &l->lines[last];
	double x1, x2;
	if (first == last) {
		x1 = x_of(l, a, startIndex);
		x2 = x_of(l, a, endIndex);
		if (endIndex > startIndex && endIndex <= a->end) x2 = l->cx[endIndex - 1] + l->cadv[endIndex - 1];
		x2 += a->avgWidth / 2;
	} else {
		x1 = 0;
		x2 = l->width > 0 ? l->width : l->maxRight;
		for (int n = first; n <= last; n++) {
			double right = l->lines[n].x + l->lines[n].fullWidth + l->lines[n].avgWidth / 2;
			if (right > x2) x2 = right;
			if (l->lines[n].x < x1) x1 = l->lines[n].x;
		}
	}
	jint values[4];
	pixel_box(origX + x1, origY + a->top, origX + x2, origY + b->top + b->height, values);
	put_ints(env, bounds, values, 4);
}

JNIEXPORT jdouble JNICALL Java_com_obrivik_textengine_TextLayout_getLineHeight(JNIEnv *env, jobject obj, jlong handle, jint lineIndex)
{
	return line_at(valid(handle), lineIndex)->height;
}

/* left, top, right, bottom of the character at index, then baseline offset (from the line top),
 * ascent, descent and font size of its run; past the end of a line the box has no width */
JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_getTextBounds(JNIEnv *env, jobject obj, jlong handle, jint index, jdoubleArray bounds)
{
	TeLayout *l = valid(handle);
	if (index < 0) index = 0;
	if (index > l->len) index = l->len;
	Line *line = &l->lines[line_of(l, index)];
	double left = x_of(l, line, index), right = left;
	if (index < line->end) right = left + l->cadv[index];
	Run *run = run_at(l, index < l->len || index == 0 ? index : index - 1);
	double asc = run->font ? run->font->ascent * run->size : run->size * 0.8;
	double desc = run->font ? run->font->descent * run->size : run->size * 0.2;
	if (run->cAsc >= 0) asc = run->cAsc;
	if (run->cDesc >= 0) desc = run->cDesc;
	double values[8] = {left, line->top, right, line->top + line->height,
			line->leading + line->ascent, asc, desc, run->size};
	put_doubles(env, bounds, values, 8);
}

JNIEXPORT jint JNICALL Java_com_obrivik_textengine_TextLayout_getLineOffsets(JNIEnv *env, jobject obj, jlong handle, jintArray offsets)
{
	TeLayout *l = valid(handle);
	jint *values = malloc(l->nlines * sizeof(jint));
	for (int n = 0; n < l->nlines; n++) values[n] = l->lines[n].start;
	put_ints(env, offsets, values, l->nlines);
	free(values);
	return l->nlines;
}

JNIEXPORT jint JNICALL Java_com_obrivik_textengine_TextLayout_getOffset(JNIEnv *env, jobject obj, jlong handle, jdouble x, jdouble y, jintArray trailing)
{
	TeLayout *l = valid(handle);
	int n = 0;
	while (n < l->nlines - 1 && y >= l->lines[n].top + l->lines[n].height + l->lineSpacing / 2) n++;
	Line *line = &l->lines[n];
	jint offset = line->start, trail = 0;
	if (line->end > line->start && x >= line->x) {
		int k;
		for (k = line->start; k < line->end; k++) {
			if (!(l->cattr[k] & A_CURSOR) && k > line->start) continue;
			/* the cluster runs to the next cursor position */
			int e = k + 1;
			while (e < line->end && !(l->cattr[e] & A_CURSOR)) e++;
			double right = (e < line->end ? l->cx[e] : l->cx[e - 1] + l->cadv[e - 1]);
			if (x < right) {
				offset = k;
				trail = (x >= (l->cx[k] + right) / 2) ? e - k : 0;
				break;
			}
		}
		if (k >= line->end) {
			/* right of the content: before a wrapping space, otherwise at the line end */
			int lastChar = line->end - 1;
			if (lastChar > line->start && l->text[lastChar] >= 0xdc00 && l->text[lastChar] < 0xe000) lastChar--;
			offset = lastChar;
			trail = (line->hard == 0 && line->next < l->len && is_white(l->text[lastChar])) ? 0 : line->end - lastChar;
		}
	}
	if (trailing && (*env)->GetArrayLength(env, trailing) > 0) (*env)->SetIntArrayRegion(env, trailing, 0, 1, &trail);
	return offset;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_getLineMetrics(JNIEnv *env, jobject obj, jlong handle, jint lineIndex, jdoubleArray metrics)
{
	Line *line = line_at(valid(handle), lineIndex);
	double values[5] = {line->ascent, line->descent, line->avgWidth, line->leading, line->height};
	put_doubles(env, metrics, values, 5);
}

static int boundary(TeLayout *l, int offset, int movement)
{
	unsigned char a = l->cattr[offset];
	if (offset == 0 || offset == l->len) return 1;
	switch (movement) {
	case MOVEMENT_CHAR: return !(l->text[offset] >= 0xdc00 && l->text[offset] < 0xe000);
	case MOVEMENT_WORD_END: return (a & A_WORD_END) != 0;
	case MOVEMENT_WORD:
	case MOVEMENT_WORD_START: return (a & A_WORD_START) != 0;
	default: return (a & A_CURSOR) != 0;
	}
}

JNIEXPORT jint JNICALL Java_com_obrivik_textengine_TextLayout_getPreviousOffset(JNIEnv *env, jobject obj, jlong handle, jint offset, jint movement)
{
	TeLayout *l = valid(handle);
	if (offset > l->len) offset = l->len;
	if (offset <= 0) return 0;
	do offset--; while (offset > 0 && !boundary(l, offset, movement));
	return offset;
}

JNIEXPORT jint JNICALL Java_com_obrivik_textengine_TextLayout_getNextOffset(JNIEnv *env, jobject obj, jlong handle, jint offset, jint movement)
{
	TeLayout *l = valid(handle);
	if (offset < 0) offset = 0;
	if (offset >= l->len) return l->len;
	do offset++; while (offset < l->len && !boundary(l, offset, movement));
	return offset;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextLayout_printLayout(JNIEnv *env, jobject obj, jlong handle, jboolean onScreen)
{
	TeLayout *l = valid(handle);
	printf("TextLayout %p: %d chars, %d lines, width %.2f, %s\n", (void *) l, l->len, l->nlines, l->width,
			onScreen ? "screen" : "print");
	for (int n = 0; n < l->nlines; n++) {
		Line *line = &l->lines[n];
		printf("  line %d [%d,%d) next %d x %.2f y %.2f w %.2f h %.2f: \"", n, line->start, line->end,
				line->next, line->x, line->top, line->width, line->height);
		for (int k = line->start; k < line->end; k++) putchar(l->text[k] < 128 ? l->text[k] : '?');
		printf("\"\n");
	}
	fflush(stdout);
}

/* ---- drawing ---- */

static void fill_box(cairo_t *cr, double x1, double y1, double x2, double y2, const double *rgb)
{
	if (x2 <= x1 || y2 <= y1) return;
	cairo_set_source_rgb(cr, rgb[0], rgb[1], rgb[2]);
	cairo_rectangle(cr, x1, y1, x2 - x1, y2 - y1);
	cairo_fill(cr);
}

static void decoration(cairo_t *cr, double x1, double x2, double y, double thick, int style)
{
	cairo_set_line_width(cr, thick);
	if (style == 2 || style == 3) {          /* ERROR, SQUIGGLE: a zigzag */
		double step = thick * 2 > 1.5 ? thick * 2 : 1.5;
		int up = 0;
		cairo_move_to(cr, x1, y);
		for (double x = x1 + step; x < x2 + step; x += step) {
			cairo_line_to(cr, x < x2 ? x : x2, up ? y : y + step);
			up = !up;
		}
		cairo_stroke(cr);
		return;
	}
	cairo_move_to(cr, x1, y);
	cairo_line_to(cr, x2, y);
	if (style == 1) {                        /* DOUBLE */
		cairo_move_to(cr, x1, y + thick * 2);
		cairo_line_to(cr, x2, y + thick * 2);
	}
	cairo_stroke(cr);
}

void te_layout_draw(TeLayout *l, cairo_t *cr, double x, double y, double sx, double sy,
		int drawStart, int drawEnd, int selStart, int selEnd, const double *selFg,
		const double *selBg, int flags)
{
	if (!l) return;
	if (l->dirty) compute(l);
	int paint = flags & 0x700;
	if (paint == 0) paint = 0x700;
	int a = drawStart < 0 ? 0 : drawStart;
	int b = (drawEnd < 0 || drawEnd > l->len) ? l->len : drawEnd;
	int hasSel = selBg && selStart >= 0 && selEnd >= selStart - 1;
	int selB = selEnd + 1;  /* exclusive */
	double fgDefault[3] = {0, 0, 0};
	cairo_pattern_t *source = cairo_get_source(cr);
	double alpha;
	cairo_pattern_get_rgba(source, &fgDefault[0], &fgDefault[1], &fgDefault[2], &alpha);

	cairo_save(cr);
	cairo_translate(cr, x, y);
	cairo_scale(cr, sx > 0 ? sx : 1, sy > 0 ? sy : 1);
	double layoutRight = l->width > 0 ? l->width : l->maxRight;

	for (int n = 0; n < l->nlines; n++) {
		Line *line = &l->lines[n];
		double top = line->top, bottom = line->top + line->height;
		double baseline = top + line->leading + line->ascent;
		int from = line->start > a ? line->start : a;
		int to = line->next < b ? line->next : b;
		if (line->start == line->next && line->start >= a && line->start <= b) to = from;
		if (from > to) continue;

		if (paint & 0x200) {
			for (int k = from; k < to && k < line->end; k++) {
				Run *run = run_at(l, k);
				if (run->hasBg) fill_box(cr, l->cx[k], top, l->cx[k] + l->cadv[k], bottom, run->bg);
			}
		}
		/* flags: 0x10000 FULL_SELECTION, 0x20000 DELIMITER_SELECTION, 1 << 20 LAST_LINE_SELECTION */
		int continues = selB > line->end || (n == l->nlines - 1 && (flags & (1 << 20)) && selB >= line->end);
		if (hasSel && (paint & 0x600) && selStart <= line->end && selB >= line->start && (selB > selStart || continues)) {
			int s = selStart > line->start ? selStart : line->start;
			int e = selB < line->end ? selB : line->end;
			double x1 = x_of(l, line, s);
			double x2 = e > s ? l->cx[e - 1] + l->cadv[e - 1] : x1;
			if (continues && (flags & 0x10000)) {
				if (x2 < layoutRight) x2 = layoutRight;
			} else if (continues && (flags & 0x20000) && (line->hard || n == l->nlines - 1)) {
				x2 += line->avgWidth;
			}
			fill_box(cr, x1, top, x2, bottom, selBg);
		}
		if (!(paint & 0x100) && !(hasSel && (paint & 0x400))) continue;

		/* glyphs, in batches of one font, size and colour */
		cairo_glyph_t *glyphs = malloc((line->end - line->start + 1) * sizeof(cairo_glyph_t));
		int k = from;
		while (k < to && k < line->end) {
			int selected = hasSel && k >= selStart && k < selB;
			if (l->cgid[k] == NO_GLYPH || (!(paint & 0x100) && !selected)) { k++; continue; }
			Run *run = run_at(l, k);
			TeFont *font = l->cfont[k];
			const double *color = selected && selFg ? selFg : (run->hasFg ? run->fg : fgDefault);
			int count = 0;
			int m = k;
			while (m < to && m < line->end) {
				int sel2 = hasSel && m >= selStart && m < selB;
				if (l->cgid[m] == NO_GLYPH) { if (l->text[m] >= 0xdc00 && l->text[m] < 0xe000) { m++; continue; } break; }
				if (l->cfont[m] != font || run_at(l, m) != run || sel2 != selected
						|| (l->cattr[m] & A_SMALL) != (l->cattr[k] & A_SMALL)) break;
				glyphs[count].index = l->cgid[m];
				glyphs[count].x = l->cx[m];
				glyphs[count].y = baseline;
				count++;
				m++;
			}
			if (count > 0 && font && font->cface) {
				cairo_set_font_face(cr, font->cface);
				cairo_set_font_size(cr, (l->cattr[k] & A_SMALL) ? run->size * SMALL_CAPS_SCALE : run->size);
				cairo_set_source_rgb(cr, color[0], color[1], color[2]);
				cairo_show_glyphs(cr, glyphs, count);
			}
			k = m > k ? m : k + 1;
		}
		free(glyphs);

		/* underline and strike-through, per run */
		if (paint & 0x100) {
			for (k = from; k < to && k < line->end; ) {
				Run *run = run_at(l, k);
				int m = k;
				while (m < to && m < line->end && run_at(l, m) == run) m++;
				double x1 = l->cx[k], x2 = l->cx[m - 1] + l->cadv[m - 1];
				TeFont *font = run->font;
				/* white space hanging at the end of the line is not decorated */
				if (x2 > line->x + line->width) x2 = line->x + line->width;
				if (x2 <= x1) { k = m; continue; }
				double thick = font ? font->ulThick * run->size : run->size / 20;
				if (thick < 0.5) thick = 0.5;
				if (run->underline) {
					const double *c = run->hasUlColor ? run->ulColor : (run->hasFg ? run->fg : fgDefault);
					cairo_set_source_rgb(cr, c[0], c[1], c[2]);
					decoration(cr, x1, x2, baseline + (font ? font->ulPos * run->size : run->size / 10), thick, run->ulStyle);
				}
				if (run->strike) {
					const double *c = run->hasStrikeColor ? run->strikeColor : (run->hasFg ? run->fg : fgDefault);
					cairo_set_source_rgb(cr, c[0], c[1], c[2]);
					decoration(cr, x1, x2, baseline - (font ? font->ascent : 0.8) * run->size * 0.32, thick, 0);
				}
				k = m;
			}
		}
	}
	cairo_restore(cr);
}
