/*
 * Holds the localizable texts used when building script documents, as public static fields grouped
 * by use: title page, time-of-day words, location prefixes, continuation markers, annotation
 * labels, the untitled fallback and EPUB section names. No field has an initializer, so any value
 * it holds comes from the single static block, which passes this class to
 * LocalizableStrings.initStrings.
 */
package com.obrivik.model;

import com.obrivik.i18n.LocalizableString;
import com.obrivik.i18n.LocalizableStrings;

/**
 * Localized strings in script documents.
 */
public class MessagesDocumentLanguage {

    public static LocalizableString TITLE_PAGE_MAIN_TEXT;
    public static LocalizableString TITLE_PAGE_TITLE_PLACEHOLDER;
    public static LocalizableString TITLE_PAGE_AUTHOR_PLACEHOLDER;
    public static LocalizableString TITLE_PAGE_EDITION_PLACEHOLDER;
    public static LocalizableString TITLE_PAGE_CONTACT_DETAILS;

    /**
     * Sixteen time-of-day entries, covering clock periods such as dawn or midnight and relative
     * phrases such as the next day.
     */
    public static LocalizableString TIME_OF_DAY_DAY;
    public static LocalizableString TIME_OF_DAY_NIGHT;
    public static LocalizableString TIME_OF_DAY_DUSK;
    public static LocalizableString TIME_OF_DAY_DAWN;
    public static LocalizableString TIME_OF_DAY_MORNING;
    public static LocalizableString TIME_OF_DAY_NOON;
    public static LocalizableString TIME_OF_DAY_AFTERNOON;
    public static LocalizableString TIME_OF_DAY_EVENING;
    public static LocalizableString TIME_OF_DAY_LATER;
    public static LocalizableString TIME_OF_DAY_SHORTLY_LATER;
    public static LocalizableString TIME_OF_DAY_MOMENTS_LATER;
    public static LocalizableString TIME_OF_DAY_THAT_SAME_DAY;
    public static LocalizableString TIME_OF_DAY_THE_NEXT_DAY;
    public static LocalizableString TIME_OF_DAY_THAT_SAME_NIGHT;
    public static LocalizableString TIME_OF_DAY_THE_NEXT_NIGHT;
    public static LocalizableString TIME_OF_DAY_MIDNIGHT;

    /**
     * Four location forms, each paired with an ALT variant, giving eight entries.
     */
    public static LocalizableString LOCATION_INSIDE;
    public static LocalizableString LOCATION_OUTSIDE;
    public static LocalizableString LOCATION_INSIDE_OUTSIDE;
    public static LocalizableString LOCATION_OUTSIDE_INSIDE;
    public static LocalizableString LOCATION_INSIDE_ALT;
    public static LocalizableString LOCATION_OUTSIDE_ALT;
    public static LocalizableString LOCATION_INSIDE_OUTSIDE_ALT;
    public static LocalizableString LOCATION_OUTSIDE_INSIDE_ALT;

    /**
     * Markers for a scene or dialogue that carries on past a break.
     */
    public static LocalizableString SCENE_CONTINUED;
    public static LocalizableString DIALOG_MORE;
    public static LocalizableString DIALOG_CONTINUED;

    public static LocalizableString LOCATION;
    public static LocalizableString ANNOTATIONS_LOCATION;
    public static LocalizableString ANNOTATIONS_TIME;
    public static LocalizableString ANNOTATIONS_POINT_OF_VIEW;
    public static LocalizableString ANNOTATIONS_EVENT;

    public static LocalizableString DOCUMENT_TITLE_UNTITLED;

    public static LocalizableString EPUB_COVER;
    public static LocalizableString EPUB_TABLE_OF_CONTENTS;
    public static LocalizableString EPUB_TITLE_PAGE;
    public static LocalizableString EPUB_BOOK_PART;

    static {
        // The JVM runs this once, when the class is first initialized, such as on another class's
        // first read of any field here. Outside code therefore reads the fields only after this
        // call has run.
        LocalizableStrings.initStrings(MessagesDocumentLanguage.class);
    }

}
