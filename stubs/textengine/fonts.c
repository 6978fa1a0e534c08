/*
 * Stand-in for the native text engine (not the real one). Fonts: reading font files with
 * FreeType for FontAccessor.getFontInfos, the shared face cache behind FontCache, the engine
 * context of TextEngine, and the fontconfig default font used when a run names no usable file.
 */
#include "te.h"

#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include FT_TRUETYPE_TABLES_H
#include FT_SFNT_NAMES_H
#include FT_TRUETYPE_IDS_H
#include FT_ADVANCES_H
#include <fontconfig/fontconfig.h>
#include <cairo-ft.h>

pthread_mutex_t sTeLock = PTHREAD_MUTEX_INITIALIZER;

static FT_Library sLibrary;
static int sInitialized;
static TeFont *sFonts;
static TeFont *sDefaultFonts[4];

void te_init(void)
{
	pthread_mutex_lock(&sTeLock);
	if (!sInitialized) {
		if (FT_Init_FreeType(&sLibrary) == 0) sInitialized = 1;
		FcInit();
	}
	pthread_mutex_unlock(&sTeLock);
}

/* opens one face; called with sTeLock held */
static TeFont *font_open(const char *path, int index, int faux)
{
	FT_Face mface, dface;
	if (!sInitialized) return NULL;
	if (FT_New_Face(sLibrary, path, index, &mface) != 0) return NULL;
	if (!FT_IS_SCALABLE(mface) || mface->units_per_EM == 0) {
		FT_Done_Face(mface);
		return NULL;
	}
	if (FT_New_Face(sLibrary, path, index, &dface) != 0) {
		FT_Done_Face(mface);
		return NULL;
	}
	TeFont *font = calloc(1, sizeof(TeFont));
	font->path = strdup(path);
	font->index = index;
	font->faux = faux;
	font->mface = mface;
	font->dface = dface;
	font->upem = mface->units_per_EM;
	font->ascent = mface->ascender / font->upem;
	font->descent = -mface->descender / font->upem;
	font->leading = mface->height / font->upem - font->ascent - font->descent;
	if (font->leading < 0) font->leading = 0;
	font->ulPos = -mface->underline_position / font->upem;
	font->ulThick = mface->underline_thickness / font->upem;
	if (font->ulPos <= 0) font->ulPos = 0.1;
	if (font->ulThick <= 0) font->ulThick = 0.05;
	TT_OS2 *os2 = FT_Get_Sfnt_Table(mface, FT_SFNT_OS2);
	font->avgWidth = (os2 && os2->xAvgCharWidth > 0) ? os2->xAvgCharWidth / font->upem : 0.5;
	font->cface = cairo_ft_font_face_create_for_ft_face(dface, 0);
	int synth = 0;
	if (faux & TE_BOLD) synth |= CAIRO_FT_SYNTHESIZE_BOLD;
	if (faux & TE_ITALIC) synth |= CAIRO_FT_SYNTHESIZE_OBLIQUE;
	if (synth) cairo_ft_font_face_set_synthesize(font->cface, synth);
	font->next = sFonts;
	sFonts = font;
	return font;
}

/* fontconfig's sans-serif face for a style; called with sTeLock held */
static TeFont *font_default(int style)
{
	style &= 3;
	if (sDefaultFonts[style]) return sDefaultFonts[style];
	FcPattern *pattern = FcPatternCreate();
	FcPatternAddString(pattern, FC_FAMILY, (const FcChar8 *) "DejaVu Sans");
	FcPatternAddString(pattern, FC_FAMILY, (const FcChar8 *) "sans-serif");
	FcPatternAddInteger(pattern, FC_WEIGHT, (style & TE_BOLD) ? FC_WEIGHT_BOLD : FC_WEIGHT_REGULAR);
	FcPatternAddInteger(pattern, FC_SLANT, (style & TE_ITALIC) ? FC_SLANT_ITALIC : FC_SLANT_ROMAN);
	FcPatternAddBool(pattern, FC_SCALABLE, FcTrue);
	FcConfigSubstitute(NULL, pattern, FcMatchPattern);
	FcDefaultSubstitute(pattern);
	FcResult result;
	FcPattern *match = FcFontMatch(NULL, pattern, &result);
	FcPatternDestroy(pattern);
	if (match) {
		FcChar8 *file = NULL;
		int index = 0, weight = FC_WEIGHT_REGULAR, slant = FC_SLANT_ROMAN;
		FcPatternGetString(match, FC_FILE, 0, &file);
		FcPatternGetInteger(match, FC_INDEX, 0, &index);
		FcPatternGetInteger(match, FC_WEIGHT, 0, &weight);
		FcPatternGetInteger(match, FC_SLANT, 0, &slant);
		int faux = 0;
		if ((style & TE_BOLD) && weight < FC_WEIGHT_DEMIBOLD) faux |= TE_BOLD;
		if ((style & TE_ITALIC) && slant == FC_SLANT_ROMAN) faux |= TE_ITALIC;
		if (file) sDefaultFonts[style] = font_open((const char *) file, index, faux);
		FcPatternDestroy(match);
	}
	if (!sDefaultFonts[style] && style != 0) sDefaultFonts[style] = font_default(0);
	return sDefaultFonts[style];
}

TeFont *te_font_get(const char *path, int index, int faux, int style)
{
	TeFont *font;
	te_init();
	pthread_mutex_lock(&sTeLock);
	for (font = sFonts; font; font = font->next) {
		if (font->index == index && font->faux == faux && path && strcmp(font->path, path) == 0) break;
	}
	if (!font && path) font = font_open(path, index, faux);
	if (!font) font = font_default(style);
	pthread_mutex_unlock(&sTeLock);
	return font;
}

unsigned te_font_glyph(TeFont *font, unsigned cp, double *advance)
{
	unsigned page = cp >> 8;
	unsigned g;
	float a;
	pthread_mutex_lock(&sTeLock);
	if (page < 256) {
		if (!font->adv[page]) {
			font->adv[page] = malloc(256 * sizeof(float));
			font->gid[page] = malloc(256 * sizeof(unsigned));
			for (int i = 0; i < 256; i++) font->adv[page][i] = -1;
		}
		a = font->adv[page][cp & 255];
		if (a >= 0) {
			g = font->gid[page][cp & 255];
			pthread_mutex_unlock(&sTeLock);
			*advance = a;
			return g;
		}
	}
	g = FT_Get_Char_Index(font->mface, cp);
	FT_Fixed units = 0;
	FT_Get_Advance(font->mface, g, FT_LOAD_NO_SCALE, &units);
	a = (float) (units / font->upem);
	/* synthesized bold widens each glyph, as cairo's emboldening does */
	if (font->faux & TE_BOLD) a += 1.0f / 24;
	if (page < 256) {
		font->adv[page][cp & 255] = a;
		font->gid[page][cp & 255] = g;
	}
	pthread_mutex_unlock(&sTeLock);
	*advance = a;
	return g;
}

double te_font_kerning(TeFont *font, unsigned left, unsigned right)
{
	FT_Vector k = {0, 0};
	if (!FT_HAS_KERNING(font->mface) || left == 0 || right == 0) return 0;
	pthread_mutex_lock(&sTeLock);
	FT_Get_Kerning(font->mface, left, right, FT_KERNING_UNSCALED, &k);
	pthread_mutex_unlock(&sTeLock);
	return k.x / font->upem;
}

/* ---- TextEngine ---- */

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngine_initLibrary(JNIEnv *env, jclass cls)
{
	te_init();
}

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_TextEngine_createContext(JNIEnv *env, jobject obj, jlong fontCache)
{
	TeContext *context = calloc(1, sizeof(TeContext));
	context->fontCache = (long) fontCache;
	return (jlong) (intptr_t) context;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngine_disposeContext(JNIEnv *env, jobject obj, jlong context)
{
	free((TeContext *) (intptr_t) context);
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_TextEngine_setGrayScale(JNIEnv *env, jobject obj, jlong context, jboolean grayScale)
{
	if (context) ((TeContext *) (intptr_t) context)->grayScale = grayScale;
}

/* ---- FontCache: the faces are shared by the whole process; the handle only marks a cache ---- */

typedef struct TeFontCache {
	int open;
} TeFontCache;

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_FontCache_createFontCache(JNIEnv *env, jobject obj)
{
	te_init();
	TeFontCache *cache = calloc(1, sizeof(TeFontCache));
	cache->open = 1;
	return (jlong) (intptr_t) cache;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_FontCache_disposeFontCache(JNIEnv *env, jobject obj, jlong handle)
{
	free((TeFontCache *) (intptr_t) handle);
}

/* ---- FontAccessor: its own FreeType library, because discovery runs on its own thread ---- */

typedef struct TeFontAccessor {
	FT_Library library;
} TeFontAccessor;

JNIEXPORT jlong JNICALL Java_com_obrivik_textengine_FontAccessor_createFontAccessorHandle(JNIEnv *env, jclass cls)
{
	TeFontAccessor *accessor = calloc(1, sizeof(TeFontAccessor));
	if (!accessor) return 0;
	if (FT_Init_FreeType(&accessor->library) != 0) {
		free(accessor);
		return 0;
	}
	return (jlong) (intptr_t) accessor;
}

JNIEXPORT void JNICALL Java_com_obrivik_textengine_FontAccessor_deleteFontAccessorHandle(JNIEnv *env, jclass cls, jlong handle)
{
	TeFontAccessor *accessor = (TeFontAccessor *) (intptr_t) handle;
	if (!accessor) return;
	FT_Done_FreeType(accessor->library);
	free(accessor);
}

static jstring latin1_string(JNIEnv *env, const char *s)
{
	size_t n = strlen(s);
	jchar *chars = malloc((n + 1) * sizeof(jchar));
	for (size_t i = 0; i < n; i++) chars[i] = (unsigned char) s[i];
	jstring result = (*env)->NewString(env, chars, (jsize) n);
	free(chars);
	return result;
}

static jstring utf16be_string(JNIEnv *env, const FT_Byte *s, FT_UInt len)
{
	jsize n = (jsize) (len / 2);
	jchar *chars = malloc((n + 1) * sizeof(jchar));
	for (jsize i = 0; i < n; i++) chars[i] = (jchar) ((s[2 * i] << 8) | s[2 * i + 1]);
	jstring result = (*env)->NewString(env, chars, n);
	free(chars);
	return result;
}

static const struct { unsigned short lcid; const char *locale; } kLocales[] = {
	{0x0409, "en_US"}, {0x0809, "en_GB"}, {0x0407, "de_DE"}, {0x0c07, "de_AT"}, {0x0807, "de_CH"},
	{0x040c, "fr_FR"}, {0x0c0a, "es_ES"}, {0x040a, "es_ES"}, {0x0410, "it_IT"}, {0x0413, "nl_NL"},
	{0x0416, "pt_BR"}, {0x0816, "pt_PT"}, {0x0419, "ru_RU"}, {0x0411, "ja_JP"}, {0x0412, "ko_KR"},
	{0x0804, "zh_CN"}, {0x0404, "zh_TW"}, {0, NULL}
};

static int name_equals_ascii(const FT_SfntName *name, const char *s)
{
	size_t n = strlen(s);
	if (name->string_len != n * 2) return 0;
	for (size_t i = 0; i < n; i++) {
		if (name->string[2 * i] != 0 || name->string[2 * i + 1] != (unsigned char) s[i]) return 0;
	}
	return 1;
}

/* Localized family names (Windows name records) keyed by locale, or NULL when there are none.
 * The name id used is the one whose English record matches FreeType's family name. */
static jobject family_display_names(JNIEnv *env, FT_Face face)
{
	FT_UInt count = FT_Get_Sfnt_Name_Count(face);
	FT_SfntName name;
	int nameId = -1;
	for (FT_UInt i = 0; i < count && nameId < 0; i++) {
		if (FT_Get_Sfnt_Name(face, i, &name) != 0) continue;
		if (name.platform_id == TT_PLATFORM_MICROSOFT && name.language_id == 0x0409
				&& (name.name_id == TT_NAME_ID_FONT_FAMILY || name.name_id == TT_NAME_ID_TYPOGRAPHIC_FAMILY)
				&& face->family_name && name_equals_ascii(&name, face->family_name)) {
			nameId = name.name_id;
		}
	}
	if (nameId < 0) return NULL;
	jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
	jmethodID init = (*env)->GetMethodID(env, mapClass, "<init>", "()V");
	jmethodID put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jobject map = (*env)->NewObject(env, mapClass, init);
	for (FT_UInt i = 0; i < count; i++) {
		if (FT_Get_Sfnt_Name(face, i, &name) != 0) continue;
		if (name.platform_id != TT_PLATFORM_MICROSOFT || name.name_id != nameId) continue;
		for (int l = 0; kLocales[l].locale; l++) {
			if (kLocales[l].lcid != name.language_id) continue;
			jstring key = (*env)->NewStringUTF(env, kLocales[l].locale);
			jstring value = utf16be_string(env, name.string, name.string_len);
			(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, key, value));
			(*env)->DeleteLocalRef(env, key);
			(*env)->DeleteLocalRef(env, value);
			if ((*env)->ExceptionCheck(env)) return NULL;
			break;
		}
	}
	(*env)->DeleteLocalRef(env, mapClass);
	return map;
}

/* One FontInfo per face of the file, in face-index order; null when the file holds no usable
 * scalable font. */
JNIEXPORT jobject JNICALL Java_com_obrivik_textengine_FontAccessor_getFontInfos(JNIEnv *env, jclass cls, jlong handle, jstring fontname)
{
	TeFontAccessor *accessor = (TeFontAccessor *) (intptr_t) handle;
	if (!accessor || !fontname) return NULL;
	const char *path = (*env)->GetStringUTFChars(env, fontname, NULL);
	FT_Face face;
	jobject list = NULL;
	if (FT_New_Face(accessor->library, path, 0, &face) == 0) {
		long faces = face->num_faces;
		FT_Done_Face(face);
		jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
		jmethodID listInit = (*env)->GetMethodID(env, listClass, "<init>", "()V");
		jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
		jclass infoClass = (*env)->FindClass(env, "com/obrivik/textengine/FontInfo");
		jmethodID infoInit = (*env)->GetMethodID(env, infoClass, "<init>",
				"(Ljava/lang/String;ILjava/lang/String;ZLjava/util/Map;)V");
		int found = 0;
		list = (*env)->NewObject(env, listClass, listInit);
		for (long i = 0; i < faces; i++) {
			if (FT_New_Face(accessor->library, path, i, &face) != 0) break;
			/* the list index is the face index, so a face that cannot be used ends the list */
			if (!FT_IS_SCALABLE(face) || !face->family_name) {
				FT_Done_Face(face);
				break;
			}
			int style = 0;
			if (face->style_flags & FT_STYLE_FLAG_BOLD) style |= TE_BOLD;
			if (face->style_flags & FT_STYLE_FLAG_ITALIC) style |= TE_ITALIC;
			jstring family = latin1_string(env, face->family_name);
			jstring styleName = latin1_string(env, face->style_name ? face->style_name : "Regular");
			jobject names = family_display_names(env, face);
			jobject info = (*env)->NewObject(env, infoClass, infoInit, family, style, styleName,
					(jboolean) (FT_IS_FIXED_WIDTH(face) ? JNI_TRUE : JNI_FALSE), names);
			(*env)->CallBooleanMethod(env, list, add, info);
			(*env)->DeleteLocalRef(env, info);
			(*env)->DeleteLocalRef(env, family);
			(*env)->DeleteLocalRef(env, styleName);
			if (names) (*env)->DeleteLocalRef(env, names);
			FT_Done_Face(face);
			found++;
			if ((*env)->ExceptionCheck(env)) break;
		}
		if (!found) {
			(*env)->DeleteLocalRef(env, list);
			list = NULL;
		}
	}
	(*env)->ReleaseStringUTFChars(env, fontname, path);
	return list;
}
