package com.obrivik.ui.swt;

import com.obrivik.ui.swt.settings.DefaultSettings;
import com.obrivik.ui.swt.util.ToolTipUtils;

import java.util.Locale;

/**
 * This is the entry point to the application.
 * It overrides the default locale with a saved interface language, if any,
 * and sets whether the optional tool tips are displayed, which they are by default,
 * before handing over the control flow to the main routine.
 */
public class Main {

    /**
     * String identifier for the property of the last selected interface language.
     */
    public static final String sInterfaceLanguageKey = "interface language";

    /**
     * String identifier for the property of the last selected default document language.
     */
    public static final String sDefaultDocumentLanguageKey = "document language";

    /**
     * String identifier for the boolean property enabling the optional tool tips.
     */
    public static final String sInterfaceToolTipsKey = "interface tool tips";

    /**
     * String identifier for the icon size mode property.
     */
    public static final String sIconSizeMode = "icon size mode";


    /**
     * This is the entry point for the SWT-based UI.
     * 
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
        // The same base name is handed to the main routine so both use the same settings store.
        String settingsBaseName = "ObriVik/documents";
        DefaultSettings settings = new DefaultSettings(settingsBaseName);

        // Switch UI locale if a different interface language was saved.
        String defaultLanguage = Locale.getDefault().getLanguage();
        String language = settings.get(sInterfaceLanguageKey, defaultLanguage);
        // Only a saved language differing from the system language switches the locale.
        if (!language.equals(defaultLanguage)) {
            String[] langCountry = language.split("_");
            // Accepts "language_country", e.g. "de_AT" gives Locale("de", "AT"); a plain
            // two-letter code gives a language-only locale. Any other form keeps the system
            // locale.
            if (langCountry.length == 2) {
                Locale.setDefault(new Locale(langCountry[0], langCountry[1]));
            } else if (language.length() == 2) {
                Locale.setDefault(new Locale(language));
            }
        }

        // Set whether or not to display additional tool tip help.
        boolean showToolTips = settings.getBoolean(sInterfaceToolTipsKey, true);
        // Set before the UI starts so tool tips created afterwards follow it; missing setting
        // means enabled.
        ToolTipUtils.setOptionalToolTipsEnabled(showToolTips);

        // Start the application.
        ObriVik.main(args, settings, settingsBaseName);
    }

}
