/*
 * Fills each static LocalizableString field declared by a given class with a new object whose ID
 * is the field's name; all of these objects share one TranslationFileFamily built from that class.
 */
package com.obrivik.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

/**
 * Class LocalizableStrings initializes classes that define localized string
 * constants as static fields.
 * <p>
 * String IDs are the names of the fields.
 * </p>
 * 
 * @see TranslationFileFamily
 */
public class LocalizableStrings
{
    private static final Logger sLogger = Logger.getLogger(LocalizableStrings.class);
    
    public static void initStrings (Class<?> clazz)
    {
        TranslationFileFamily translationFiles;
        translationFiles = new TranslationFileFamily(clazz);

        // Only fields declared by the class itself are scanned, not inherited ones, and instance
        // fields are skipped.
        for (Field field : clazz.getDeclaredFields())
        {
            int mods = field.getModifiers();
            if (Modifier.isStatic(mods)
                    && field.getType() == LocalizableString.class)
            {
                try
                {
                    LocalizableString lstr;
                    lstr = new LocalizableString(translationFiles,
                            field.getName());

                    // The null target works because the field is static.
                    field.set(null, lstr);
                }
                catch (IllegalArgumentException exc)
                {
                    // A field that cannot be set is logged and left as it is, and the loop goes on
                    // with the remaining fields.
                    sLogger.error("failed to set LocalizableString field", exc);
                }
                catch (IllegalAccessException exc)
                {
                    sLogger.error("failed to set LocalizableString field", exc);
                }
            }
        }
    }
}
