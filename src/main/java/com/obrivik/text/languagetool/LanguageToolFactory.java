package com.obrivik.text.languagetool;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;
import org.languagetool.Languages;
import org.languagetool.rules.Rule;
import org.languagetool.rules.spelling.SpellingCheckRule;

/**
 * A factory for creating JLanguageTool instances.
 */
public class LanguageToolFactory
{
    private static final Logger sLogger = Logger.getLogger(LanguageToolFactory.class);

    /**
     * Locales whose Language or JLanguageTool creation failed once. Nothing ever removes an entry,
     * so a locale stays disabled for the life of this factory, even if the cause was transient.
     */
    private final Set<String> fDisabledLanguages = new HashSet<String>();
    /**
     * Only these locale keys are supported. Any other key makes isLanguageAvailable return false
     * and getLanguage return null, without disabling the key.
     */
    private final Map<String, String> fLanguageClassNames = new HashMap<String, String>();
    /**
     * Holds one Language per locale key once created. Access is guarded by this, like the disabled
     * set.
     */
    private final Map<String, Language> fLanguages = new HashMap<String, Language>();

    /**
     * Creates a new LanguageToolFactory instance.
     */
    public LanguageToolFactory()
    {
        String languages = "org.languagetool.language.";
        fLanguageClassNames.put("de_DE", languages + "GermanyGerman");
        fLanguageClassNames.put("en_US", languages + "AmericanEnglish");
        fLanguageClassNames.put("es_ES", languages + "Spanish");
        fLanguageClassNames.put("fr_FR", languages + "French");
    }

    /**
     * Checks if LanguageTool support for a locale -- identified by its string representation -- is currently disabled. This usually happens if
     * creation of an instance of that language failed once.
     * 
     * @param aLocale the locale to check, must not be <code>null</code>
     * @return whether a locale is currently disabled.
     */
    public synchronized boolean isLanguageDisabled(String aLocale)
    {
        return fDisabledLanguages.contains(aLocale);
    }

    /**
     * Determines whether it is likely that a Language instance can be created for a locale -- identified by its string representation. This is kind
     * of a shortcut to getLanguage(...) that fails early if instantiation of a Language instance for the locale is no hope.
     * 
     * @param aLocale the locale
     * @return whether it is likely that getLanguage(...) will return a valid Language instance for the locale.
     */
    public synchronized boolean isLanguageAvailable(String aLocale)
    {
        if (fDisabledLanguages.contains(aLocale))
        {
            return false;
        }
        String className = fLanguageClassNames.get(aLocale);
        if (className == null)
        {
            return false;
        }
        try
        {
            // This only loads the class and never disables the locale. A true result does not
            // ensure getLanguage succeeds, because the constructor may still fail. Throwable is
            // caught so that a missing library class counts as unavailable instead of propagating.
            Class.forName(className);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Obtains a Language instance for a locale -- identified by its string representation. This returns the same Language instance for all consecutive
     * getLanguage(...) calls with the same locale.
     * 
     * @param aLocale the locale
     * @return a Language instance for the locale, or <code>null</code> if no language
     *         instance can be obtained for the locale.
     */
    public synchronized Language getLanguage(String aLocale)
    {
        if (fDisabledLanguages.contains(aLocale))
        {
            return null;
        }
        Language language = fLanguages.get(aLocale);
        if (language != null)
        {
            return language;
        }
        String className = fLanguageClassNames.get(aLocale);
        if (className == null)
        {
            return null;
        }
        // If no public constructor takes zero parameters, the loop ends with throwable still null.
        // The locale is then logged and disabled exactly as if creation had thrown.
        Throwable throwable = null;
        try
        {
            Class<?> clazz = Class.forName(className);
            Constructor<?>[] constructors = clazz.getConstructors();
            for (int i = 0; i < constructors.length; i++)
            {
                if (constructors[i].getParameterTypes().length == 0)
                {
                    language = Languages.getOrAddLanguageByClassName(className);
                    fLanguages.put(aLocale, language);
                    return language;
                }
            }
        }
        catch (Throwable t)
        {
            throwable = t;
        }
        sLogger.error("Unable to create Language for " + aLocale + ": ", throwable);
        fDisabledLanguages.add(aLocale);
        return null;
    }

    /**
     * Creates a new JLanguageTool instance for a locale -- identified by its string representation.
     * 
     * @param aLocale a locale
     * @return a new JLanguageTool instance for the locale, or <code>null</code> if no language tool can be created for the locale.
     */
    public JLanguageTool createLanguageTool(String aLocale)
    {
        return createLanguageTool(aLocale, null);
    }

    /**
     * Creates a new JLanguageTool instance for a locale -- identified by its string representation.
     * 
     * @param aLocale a locale
     * @param aIgnoreList list of words that should be ignored by the created LanguageTool
     * @return a new JLanguageTool instance for the locale, or <code>null</code> if no language tool can be created for the locale.
     */
    public JLanguageTool createLanguageTool(String aLocale, List<String> aIgnoreList)
    {
        // The JLanguageTool constructor runs outside the lock. Concurrent calls may each build
        // their own tool, and all tools for a locale share the one cached Language.
        Language language = getLanguage(aLocale);
        if (language == null)
        {
            return null;
        }
        JLanguageTool lt;
        try
        {
            lt = new JLanguageTool(language);
        }
        catch (Throwable t)
        {
            sLogger.error("Unable to initialize JLanguageTool for " + language + ": ", t);
            synchronized (this)
            {
                // After this, getLanguage returns null for the locale even though its Language
                // stays cached.
                fDisabledLanguages.add(aLocale);
            }
            return null;
        }
        // These two rules are switched off only for the short code "de" and only on this tool
        // instance. Tools for other languages keep all their rules.
        if ("de".equals(language.getShortCode()))
        {
            lt.disableRule("TYPOGRAFISCHE_ANFUEHRUNGSZEICHEN");
            lt.disableRule("AUSLASSUNGSPUNKTE");
        }
        // A null list leaves the spelling rules untouched. If no active rule is a
        // SpellingCheckRule, the list is dropped without notice.
        if (aIgnoreList != null)
        {
            // only the first active spelling rule receives the ignore list
            for (Rule rule : lt.getAllActiveRules())
            {
                if (rule instanceof SpellingCheckRule)
                {
                    ((SpellingCheckRule)rule).addIgnoreTokens(aIgnoreList);
                    break;
                }
            }
        }
        return lt;
    }

}
