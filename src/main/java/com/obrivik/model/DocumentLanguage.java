/*
 * Holds a language code and a country code for a document, both fixed at construction, and creates
 * instances from an integer property value through getLanguageFor. The codes can be joined on
 * demand with an underscore or with a hyphen.
 */
package com.obrivik.model;

/**
 * Language and country of a document.
 */
public class DocumentLanguage {

    /*
     ************************************************************************************************
     * Instance data
     ***********************************************************************************************/

    private final String fLanguageCode;
    private final String fCountryCode;


    /*
     ************************************************************************************************
     * Factory methods
     ***********************************************************************************************/
    DocumentLanguage(final String language, final String country) {
        super();
        // The constructor is package-private, so code outside this package gets instances through
        // getLanguageFor. Both codes are stored as given, without checks.
        fLanguageCode = language;
        fCountryCode = country;
    }

    /**
     * Maps 0 to en/US, 1 to de/DE, 2 to fr/FR and 3 to es/ES. Every other value, negatives
     * included, falls back to en/US; for example, 7 gives en and US. Each call returns a new
     * instance.
     */
    public static DocumentLanguage getLanguageFor(int propertyValue) {
        String languageCode;
        String countryCode;
       
        // Translate property value to language and country codes
        switch (propertyValue) {
            case 0:
                languageCode = "en";
                countryCode = "US";
                break;
            case 1:
                languageCode = "de";
                countryCode = "DE";
                break;
            case 2:
                languageCode = "fr";
                countryCode = "FR";
                break;
            case 3:
                languageCode = "es";
                countryCode = "ES";
                break;
            default:
                languageCode = "en";
                countryCode = "US";
                break;
        }


        return new DocumentLanguage(languageCode, countryCode);
    }



    /*
     ************************************************************************************************
     * Properties
     ***********************************************************************************************/

    public final String getLanguageCode() {
        return fLanguageCode;
    }

    public final String getCountryCode() {
        return fCountryCode;
    }

    /**
     * Joins with an underscore, so value 1 gives de_DE, the form produced by
     * java.util.Locale.toString.
     */
    public final String getLanguageCountryCode() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(fLanguageCode);
        buffer.append('_');
        buffer.append(fCountryCode);
        return buffer.toString();
    }

    /**
     * Joins with a hyphen, so value 2 gives fr-FR, the BCP 47 language tag form.
     */
    public final String getLanguageCountryCodeIso() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(fLanguageCode);
        buffer.append('-');
        buffer.append(fCountryCode);
        return buffer.toString();
    }
}
