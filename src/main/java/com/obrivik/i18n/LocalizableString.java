package com.obrivik.i18n;

/**
 * Class LocalizableString represents a localizable string.
 * <p>
 * Localizable strings are declared as static fields of classes initialized
 * with {@link LocalizableStrings#initStrings(Class)}. The translation files
 * have a base name derived from the name of the declaring class.
 * </p>
 */
public final class LocalizableString
{
    /**
     * Strings declared in the same class share this one family instance. TranslationCache keys its
     * cache on it, so they share one cache entry.
     */
    private final TranslationFileFamily fTranslationFiles;

    /**
     * The ID is the field name. It is also the text returned when no translation exists.
     */
    private final String fId;

    /**
     * Construct a new localizable string object.
     * 
     * @param translationFiles
     * @param id
     */
    public LocalizableString (TranslationFileFamily translationFiles,
            String id)
    {
        fTranslationFiles = translationFiles;
        fId = id;
    }

    /**
     * Get the translation files.
     * <p>
     * The translations are loaded on the first request.
     * </p>
     * 
     * @return translation files
     */
    public TranslationFileFamily getTranslationFiles ()
    {
        return fTranslationFiles;
    }

    /**
     * Get the string ID.
     * 
     * @return string ID
     */
    public String getId ()
    {
        return fId;
    }
}
