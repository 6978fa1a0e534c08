/*
 * Declares the property descriptors for automatic text correction: boolean switches for replacing
 * quotes, dashes, apostrophes and ellipses and for sentence-start case, plus two option lists that
 * choose which quote style to insert. Initializer builds the option lists from the
 * QuotesReplacement enum, with one option per constant. Each option takes the constant's ordinal
 * as its value and the constant's single or double description as its label. Each constant carries
 * left and right quote strings for single and double quotes, and a description that is built from
 * those strings unless it is given explicitly.
 */
package com.obrivik.model;

import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;

/**
 * <p>Document property settings for automatic text correction.</p>
 */
public interface AutoCorrectSettings {

    /*
     ************************************************************************************************
     * Property Info Objects
     ***********************************************************************************************/

    public static final BooleanPropertyInfo kReplaceSingleQuotesPropertyInfo = new BooleanPropertyInfo(
          PropertyIDs.REPLACE_SINGLE_QUOTES, Messages.PROPERTY_AUTO_CORRECT_REPLACE_SINGLE_QUOTES, "", "true", "false", true, null);
    /**
     * Built through Initializer because the option list is filled by a loop over
     * QuotesReplacement. The default selection is the document-language entry.
     */
    public static final OptionPropertyInfo kSingleQuotesReplacementPropertyInfo
          = Initializer.createSingleQuotesReplacementPropertyInfo();
    public static final BooleanPropertyInfo kReplaceDoubleQuotesPropertyInfo = new BooleanPropertyInfo(
          PropertyIDs.REPLACE_DOUBLE_QUOTES, Messages.PROPERTY_AUTO_CORRECT_REPLACE_DOUBLE_QUOTES, "", "true", "false", true, null);
    public static final OptionPropertyInfo kDoubleQuotesReplacementPropertyInfo
          = Initializer.createDoubleQuotesReplacementPropertyInfo();
    public static final BooleanPropertyInfo kReplaceEnDashPropertyInfo = new BooleanPropertyInfo(
          PropertyIDs.REPLACE_EN_DASH, Messages.PROPERTY_AUTO_CORRECT_REPLACE_EN_DASH, "", "true", "false", true, null);
    public static final BooleanPropertyInfo kReplaceEmDashPropertyInfo = new BooleanPropertyInfo(
          PropertyIDs.REPLACE_EM_DASH, Messages.PROPERTY_AUTO_CORRECT_REPLACE_EM_DASH, "", "true", "false", true, null);
    public static final BooleanPropertyInfo kReplaceApostrophePropertyInfo = new BooleanPropertyInfo(
          PropertyIDs.REPLACE_APOSTROPHE, Messages.PROPERTY_AUTO_CORRECT_REPLACE_APOSTROPHE, "", "true", "false", true, null);
    public static final BooleanPropertyInfo kReplaceEllipsisPropertyInfo = new BooleanPropertyInfo(
          PropertyIDs.REPLACE_ELLIPSIS, Messages.PROPERTY_AUTO_CORRECT_REPLACE_ELLIPSIS, "", "true", "false", true, null);

    /**
     * Unlike the other boolean infos, this one passes false as the sixth argument where they pass
     * true.
     */
    public static final BooleanPropertyInfo kCorrectCaseAtSentenceStartPropertyInfo
          = new BooleanPropertyInfo(PropertyIDs.CORRECT_CASE_AT_SENTENCE_START, Messages.PROPERTY_AUTO_CORRECT_CASE_AT_SENTENCE_START, "",
         "true", "false", false, null);


    /*
     ************************************************************************************************
     * QuotesReplacement
     ***********************************************************************************************/

    public enum QuotesReplacement {
        /**
         * Uses the six-argument constructor because buildDescription would have no quote strings
         * to join. All four quote getters of this constant return null.
         */
        ACCORDING_TO_DOCUMENT_LANGUAGE( /* No quote characters of its own, only a description */
            null, null, Messages.PROPERTY_AUTO_CORRECT_REPLACE_SINGLE_QUOTES_DOCUMENT_LANGUAGE,
            null, null, Messages.PROPERTY_AUTO_CORRECT_REPLACE_SINGLE_QUOTES_DOCUMENT_LANGUAGE),
        /**
         * Four-argument constants list single left, single right, double left, double right. The
         * constructor derives both descriptions, so this constant's single description is its
         * single left quote, one separator character and its single right quote, three characters
         * in all.
         */
        SUPER_6_SUPER_9("\u2018", "\u2019", "\u201C", "\u201D"),
        SUPER_9_SUPER_9("\u2019", "\u2019", "\u201D", "\u201D"),
        SUB_9_SUPER_6("\u201A", "\u2018", "\u201E", "\u201C"),
        SUB_9_SUPER_9("\u201A", "\u2019", "\u201E", "\u201D"),
        SUPER_6_SUB_9("\u2018", "\u201A", "\u201C", "\u201E"),
        GUILLEMETS("\u2039", "\u203A", "\u00AB", "\u00BB"),
        CHEVRONS("\u203A", "\u2039", "\u00BB", "\u00AB"),
        POINTY_RIGHT("\u203A", "\u203A", "\u00BB", "\u00BB"),
        JAPANESE("\u300C", "\u300D", "\u300E", "\u300F")
        ;
        /**
         * Set once in the constructor and never reassigned; the four quote fields stay null for
         * ACCORDING_TO_DOCUMENT_LANGUAGE.
         */
        private String fSingleLeft;
        private String fSingleRight;
        private String fDoubleLeft;
        private String fDoubleRight;
        private String fSingleDescription;
        private String fDoubleDescription;

        /**
         * The argument order differs from the four-argument form: each description follows its own
         * pair of quotes.
         */
        QuotesReplacement(String singleLeft, String singleRight, String singleDescription,
           String doubleLeft, String doubleRight, String doubleDescription) {
            fSingleLeft = singleLeft;
            fSingleRight = singleRight;
            fSingleDescription = singleDescription;
            fDoubleLeft = doubleLeft;
            fDoubleRight = doubleRight;
            fDoubleDescription = doubleDescription;
        }

        /**
         * Computes both descriptions inside the this(...) call, which is why buildDescription has
         * to be static.
         */
        QuotesReplacement(String singleLeft, String singleRight, String doubleLeft, String doubleRight) {
            this(singleLeft, singleRight, buildDescription(singleLeft, singleRight),
               doubleLeft, doubleRight, buildDescription(doubleLeft, doubleRight));
        }

        public String getSingleLeft() {
            return fSingleLeft;
        }

        public String getSingleRight() {
            return fSingleRight;
        }

        public String getDoubleLeft() {
            return fDoubleLeft;
        }

        public String getDoubleRight() {
            return fDoubleRight;
        }

        public String getSingleDescription() {
            return fSingleDescription;
        }

        public String getDoubleDescription() {
            return fDoubleDescription;
        }

        /**
         * Joins the two quote strings around one fixed separator character to form a preview
         * label. A null argument would be appended as the text null, but no constant passes one
         * here.
         */
        static private String buildDescription(String left, String right) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(left);
            buffer.append('\u2026');
            buffer.append(right);
            return buffer.toString();
        }

    }

    /**
     * <p>Creates the option property infos for the quote replacement settings.</p>
     */
    public static class Initializer {

        /**
         * Defaults to the document-language ordinal, then adds one option per constant in
         * declaration order, labelled with its single description and valued by its ordinal. A
         * value read back is therefore an index into QuotesReplacement.values(), so inserting or
         * reordering constants changes which constant an existing value selects.
         */
        public static OptionPropertyInfo createSingleQuotesReplacementPropertyInfo() {
            OptionPropertyInfo tempPropertyInfo = new OptionPropertyInfo(PropertyIDs.SINGLE_QUOTES_REPLACEMENT,
               Messages.PROPERTY_AUTO_CORRECT_SINGLE_QUOTES_REPLACEMENT, "",
               QuotesReplacement.ACCORDING_TO_DOCUMENT_LANGUAGE.ordinal(), OptionPropertyInfo.kDisplayAsDrawablePopup);
            for (QuotesReplacement qr : QuotesReplacement.values()) {
                tempPropertyInfo.addOption(qr.getSingleDescription(), qr.ordinal());
            }
            return tempPropertyInfo;
        }

        /**
         * Same as the single-quote version except for the property ID, the label message and the
         * use of double-quote descriptions.
         */
        public static OptionPropertyInfo createDoubleQuotesReplacementPropertyInfo() {
            OptionPropertyInfo tempPropertyInfo = new OptionPropertyInfo(PropertyIDs.DOUBLE_QUOTES_REPLACEMENT,
               Messages.PROPERTY_AUTO_CORRECT_DOUBLE_QUOTES_REPLACEMENT, "",
               QuotesReplacement.ACCORDING_TO_DOCUMENT_LANGUAGE.ordinal(), OptionPropertyInfo.kDisplayAsDrawablePopup);
            for (QuotesReplacement qr : QuotesReplacement.values()) {
                tempPropertyInfo.addOption(qr.getDoubleDescription(), qr.ordinal());
            }
            return tempPropertyInfo;
        }
    }

}
