/*
 * Turns a ScriptDocument into styled export text: buildDocument picks a routine from the
 * ExportLevel, and each routine walks a list of plot elements or named elements, sending title
 * page, headings, element text, property listings and spacing as events to a DocumentBuilder.
 * StyledTextDocumentBuilder collects those events into one Document with a PageModel, and
 * WrappedDocumentBuilder subclasses can add text around each element before passing events on.
 * Heading generators write the numbers and scene headings, ElementSpacer decides the gap or page
 * break between elements, and PropertyProvider implementations choose which properties an element
 * listing shows. Every routine calls init on the builder before any append, because the styled
 * builder only creates its document there.
 */
package com.obrivik.model;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.SideBySideTextDocumentLayouter;
import com.obrivik.exporters.SimpleTextDocumentLayouter;
import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textscope.TextScopeUtils;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettings.CharacterStyleCollection;
import com.obrivik.model.textsettings.TextSettings.ParagraphStyleCollection;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.model.textsettings.TreatmentTextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.settingspanel.SceneHeadingLayoutConverter;
import com.obrivik.ui.swt.text.PageBreakInfo;
import com.obrivik.ui.swt.text.PageBreakInfoProvider;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Has no instance fields; each build call sets up its styles, heading generator and spacers as
 * locals, so one instance can run several builds one after another.
 */
public class CompoundDocumentCreator {
    /**
     * Element listings call countProperties for an element and then getProperty for each index
     * from zero below that count; a null property is skipped, so a provider may report slots that
     * hold nothing.
     */
    public interface PropertyProvider {
        int countProperties(ScriptElement e);

        Property getProperty(ScriptElement e, int index);
    }

    /**
     * The two margin modes put the number before a tab in a margin-numbered paragraph style,
     * LEFT_IN_TEXT writes the number inline followed by a dot and a space, and
     * LEFT_AND_RIGHT_IN_MARGIN also repeats the number at the end of frame headings.
     */
    public enum NumberingMode {
        NONE,
        LEFT_IN_MARGIN,
        LEFT_AND_RIGHT_IN_MARGIN,
        LEFT_IN_TEXT
    }

    /**
     * Passed as both the layout a document currently uses and the layout to convert to;
     * FrameHeadingGenerator rebuilds a scene heading only when the two values differ.
     */
    public enum SceneHeadingLayout {
        UNSET,
        INTERNATIONAL,
        GERMAN
    }

    /**
     * Reports the same fixed list of property IDs for every element, in the order given to the
     * constructor.
     */
    public static class SimplePropertyProvider implements PropertyProvider {
        private final int[] fPropertyIDs;

        public SimplePropertyProvider(int[] propertyIDs) {
            fPropertyIDs = propertyIDs;
        }

        /**
         * The count ignores the element, so an element that lacks one of the IDs still counts it
         * and getProperty returns whatever findProperty gives for it.
         */
        public int countProperties(ScriptElement e) {
            return fPropertyIDs.length;
        }

        /**
         * An index outside the ID array throws ArrayIndexOutOfBoundsException, unlike
         * AnnotationPropertyProvider, which returns null.
         */
        public Property getProperty(ScriptElement e, int index) {
            return e.findProperty(fPropertyIDs[index]);
        }
    }

    /**
     * Lists annotation text properties: one per frame, gathered recursively through steps and
     * scenes in child order, so a scene with three frames yields three properties.
     */
    public static class AnnotationPropertyProvider implements PropertyProvider {
        private final TextProperty fAnnotationsTemplate;
        private final List<TextProperty> fAnnotations;

        /**
         * Identity of the element whose annotations fAnnotations currently holds; the list is
         * rebuilt only when a different element is passed.
         */
        private ScriptElement fLastElement;

        /**
         * Property 289 of the document is what a frame contributes when its own property 288 is
         * absent or has an empty value.
         */
        public AnnotationPropertyProvider(ScriptDocument document) {
            fAnnotationsTemplate = (TextProperty) document.findProperty(289);
            fAnnotations = new ArrayList<TextProperty>();
        }

        public int countProperties(ScriptElement e) {
            return getAnnotationProperties(e).size();
        }

        /**
         * Returns null for an out-of-range index instead of throwing, which the element listing
         * then skips.
         */
        public Property getProperty(ScriptElement e, int index) {
            List<TextProperty> ap = getAnnotationProperties(e);

            if (index >= 0 && index < ap.size())
                return ap.get(index);

            return null;
        }

        /**
         * The listing loop calls countProperties on every iteration and getProperty once per index
         * for the same element, so caching by identity avoids walking the element tree each time.
         */
        private List<TextProperty> getAnnotationProperties(ScriptElement e) {
            if (e != fLastElement) {
                fLastElement = e;
                fAnnotations.clear();
                appendAnnotations(e);
            }

            return fAnnotations;
        }

        /**
         * Elements that are neither Frame, Step nor Scene add nothing, so their count is zero.
         * Recursion goes from a step into its scenes and from a scene into its frames.
         */
        private void appendAnnotations(ScriptElement e) {
            if (e instanceof Frame) {
                TextProperty tp = (TextProperty) e.findProperty(288);

                if (tp != null && !tp.getValue().isEmpty())
                    fAnnotations.add(tp);
                else
                    fAnnotations.add(fAnnotationsTemplate);
            }
            else if (e instanceof Step || e instanceof Scene) {
                for (ScriptElement child : e.getChildren())
                    appendAnnotations(child);
            }
        }
    }

    /**
     * Returns a fixed sequence of fifteen properties for a plot, taking most from the plot itself
     * and the five property-206 entries from the plot's turning points, interleaved with the
     * plot's own properties.
     */
    public static class PlotPropertyProvider implements PropertyProvider {
        /**
         * Chooses which element a property is read from, given the element being listed.
         */
        private static interface ElementResolver {
            public ScriptElement propertyElementFor(ScriptElement e);
        }

        /**
         * One slot of the listing: the element resolver plus the property ID read from the
         * resolved element.
         */
        static class ResolverPropertyPair {
            public ElementResolver resolver;
            public int propertyID;

            ResolverPropertyPair(ElementResolver resolver, int propertyID) {
                this.resolver = resolver;
                this.propertyID = propertyID;
            }
        }

        static class SameElementResolver implements ElementResolver {
            public ScriptElement propertyElementFor(ScriptElement e) {
                return e;
            }
        }

        /**
         * Resolves a plot to the turning point whose station index matches a fixed position in
         * Plot.kTurningPointStationIndex.
         */
        static class TurningPointResolver implements ElementResolver {
            private final int fStationIndex;

            /**
             * The index is looked up once at construction, so it must be a valid position in
             * Plot.kTurningPointStationIndex.
             */
            TurningPointResolver(int index) {
                fStationIndex = Plot.kTurningPointStationIndex[index];
            }

            /**
             * Falls back to the element itself when it is not a Plot or no turning point matches,
             * so property 206 is then looked up on the plot.
             */
            public ScriptElement propertyElementFor(ScriptElement e) {
                if (e instanceof Plot) {
                    for (ScriptElement te : ((Plot) e).getTurningPoints()) {
                        TurningPoint tp = (TurningPoint) te;

                        if (tp.getStationIndex() == fStationIndex)
                            return tp;
                    }
                }

                return e;
            }
        }

        /**
         * Stateless, so one instance is shared by every slot that reads from the listed element
         * directly.
         */
        private static final SameElementResolver sSameElementResolver = new SameElementResolver();

        /**
         * Order here is the order of the listing; the array is built per provider instance,
         * creating new turning point resolvers each time.
         */
        private final ResolverPropertyPair[] fPropertyPairs = {
            new ResolverPropertyPair(sSameElementResolver, 1),
            new ResolverPropertyPair(sSameElementResolver, 118),
            new ResolverPropertyPair(sSameElementResolver, 158),
            new ResolverPropertyPair(sSameElementResolver, 207),
            new ResolverPropertyPair(sSameElementResolver, 24),
            new ResolverPropertyPair(new TurningPointResolver(0), 206),
            new ResolverPropertyPair(sSameElementResolver, 25),
            new ResolverPropertyPair(new TurningPointResolver(1), 206),
            new ResolverPropertyPair(sSameElementResolver, 26),
            new ResolverPropertyPair(new TurningPointResolver(2), 206),
            new ResolverPropertyPair(sSameElementResolver, 83),
            new ResolverPropertyPair(new TurningPointResolver(3), 206),
            new ResolverPropertyPair(sSameElementResolver, 27),
            new ResolverPropertyPair(sSameElementResolver, 277),
            new ResolverPropertyPair(new TurningPointResolver(4), 206),
        };

        public int countProperties(ScriptElement e) {
            return fPropertyPairs.length;
        }

        /**
         * The index must lie below fifteen or the array access throws.
         */
        public Property getProperty(ScriptElement e, int index) {
            ResolverPropertyPair ppp = fPropertyPairs[index];
            e = ppp.resolver.propertyElementFor(e);

            return e.findProperty(ppp.propertyID);
        }
    }

    /**
     * Decides the gap placed between two elements: nothing, a length, or a forced page break.
     * Lengths given relative to font size are turned into points once, in the constructor.
     */
    public static class ElementSpacer {
        // 0: no spacing, 1: spacing by length, 2: page break
        private final int fSpacingMode;
        /**
         * Stays null unless the mode is 1; it then holds a length in points or in the unit read
         * from settings.
         */
        private Length fSpacing;

        /**
         * Reads the mode first and returns early for modes 0 and 2, so only spacing mode 1 reads
         * the length setting and the current template.
         */
        public ElementSpacer(TextSettings settings, OptionPropertyInfo modePI, LengthPropertyInfo spacingPI) {
            fSpacingMode = settings.getValue(modePI);

            if (fSpacingMode != 1)
                return;

            TextSettingsTemplate template = settings.getCurrentTemplate();

            // Without a current template there is no base line height to scale by, so the spacing
            // falls back to zero.
            if (template == null) {
                fSpacing = Length.ZERO;
                return;
            }

            fSpacing = settings.getValue(spacingPI);
            // A font-relative value is a percentage of the template's base line height: a base
            // line height of 12 with a value of 150 gives 12 * 150 / 100 = 18 points.
            if (fSpacing.getUnit().equals(Length.Unit.FONT_SIZE_RELATIVE)) {
                float result = template.getBaseLineHeight() * fSpacing.getValue()/100.0F;
                fSpacing = new Length(result, Length.Unit.POINT);
            }
        }

        /**
         * Ranks spacers as page break above any length, any length above none, and two lengths by
         * size. A page-break spacer wins even against another page-break spacer, while a length
         * spacer compared with a page-break spacer falls through to false.
         */
        public boolean isGreaterThan(ElementSpacer spacer) {
            if (spacer == this)
                return false;

            if (fSpacingMode == 2)
                return true;

            if (fSpacingMode == 0)
                return false;

            if (spacer.fSpacingMode == 0)
                return true;

            if (spacer.fSpacingMode == 1
                    && fSpacingMode == 1) {
                // compareTo may throw for lengths it cannot compare, and the spacer then counts as
                // not greater.
                try {
                    return fSpacing.compareTo(spacer.fSpacing) > 0;
                }
                catch (Exception e) {
                    // ignore, just use other spacer
                }
            }

            return false;
        }

        /**
         * Returns adjusted style data rather than changing ps in place, so the caller must store
         * the result. atTop selects the top side; the builders in this class pass false.
         */
        public ParagraphStyleData addSpacing(ParagraphStyleData ps, boolean atTop) {
            if (fSpacingMode == 0)
                return ps;

            // A page-break spacer sets a forced break before or after the paragraph and leaves its
            // spacing alone.
            if (fSpacingMode == 2) {
                if (atTop)
                    return ps.setForcePageBreakBefore(PageType.ANY);

                return ps.setForcePageBreakAfter(PageType.ANY);
            }

            // Mode 1 always assigns fSpacing in the constructor, so this guards only against a
            // null value from settings.
            if (fSpacing == null)
                return ps;

            // Compatible units are added: an existing 6pt plus a spacer of 12pt gives 18pt. With
            // incompatible units the spacer's length replaces the existing value.
            if (atTop) {
                Length spacing = ps.getParagraphSpacingTop();

                if (spacing.isCompatibleWith(fSpacing))
                    return ps.setParagraphSpacingTop(spacing.add(fSpacing));

                return ps.setParagraphSpacingTop(fSpacing);
            }

            Length spacing = ps.getParagraphSpacingBottom();

            if (spacing.isCompatibleWith(fSpacing))
                return ps.setParagraphSpacingBottom(spacing.add(fSpacing));

            return ps.setParagraphSpacingBottom(fSpacing);
        }

        /**
         * Equality compares mode and length, matching hashCode, so two spacers built from the same
         * settings are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;

            if (o == null || o.getClass() != getClass())
                return false;

            ElementSpacer es = (ElementSpacer) o;

            return fSpacingMode == es.fSpacingMode && Objects.equals(fSpacing, es.fSpacing);
        }

        @Override
        public int hashCode() {
            return 13*Objects.hashCode(fSpacing) + fSpacingMode;
        }
    }

    /**
     * Supplies the extra paragraphs placed around a page break that falls inside dialog: a
     * trailing "more" line at the bottom and the speaker's name with a "continued" suffix at the
     * top of the next page. Paragraphs in the compound document are recognised only by their
     * paragraph style names.
     */
    public static class ScriptPageBreakInfoProvider implements PageBreakInfoProvider {
        private final ScriptDocument fDocument;
        private final DocumentFactory fDocumentFactory;
        private final String fMoreString;
        private final String fContinuedString;
        private final TextSettings fTextSettings;
        private final Document fCompoundDocument;

        /**
         * Reads its more and continued strings from the document on each call, since the document
         * is kept.
         */
        public ScriptPageBreakInfoProvider(ScriptDocument document, Document compondDocument) {
            this(document, compondDocument, document.getScriptTextSettings());
        }

        public ScriptPageBreakInfoProvider(ScriptDocument document,
                                          Document compoundDocument, TextSettings settings) {
            this(document, compoundDocument, settings, "(more)", " (cont\u2019d)");
        }

        /**
         * Without a document the given strings are used as they are, because getMoreString and
         * getContinuedString fall back to the fields when fDocument is null.
         */
        public ScriptPageBreakInfoProvider(String moreString, String continuedString,
                                          Document compoundDocument, TextSettings textSettings) {
            this(null, compoundDocument, textSettings, moreString, continuedString);
        }

        private ScriptPageBreakInfoProvider(ScriptDocument document,
                                           Document compoundDocument, TextSettings textSettings,
                                           String moreString, String continuedString) {
            fDocument = document;
            // Paragraphs built here use the i18n of the text settings, not of the script document.
            fDocumentFactory = new DefaultDocumentFactory(textSettings.getI18n());
            fMoreString = moreString;
            fContinuedString = continuedString;
            fCompoundDocument = compoundDocument;
            fTextSettings = textSettings;
        }

        /**
         * Only paragraphs styled as dialog get break information; every other style returns null,
         * meaning no extra paragraphs.
         */
        public PageBreakInfo getPageBreakInfo(int paragraphIndex, boolean forceLocation) {
            ParagraphStyle paragraphStyle = fCompoundDocument.paragraphAt(paragraphIndex).getParagraphStyle();

            if (ScriptTextSettings.kDialogSpec.name.equals(paragraphStyle.getName()))
                return getDialogPageBreakInfo(paragraphIndex, forceLocation);

            return null;
        }

        /**
         * Unless forceLocation is set, a break after this paragraph gets no extra lines when the
         * next paragraph is neither dialog nor parenthetical, or is blank after removing newlines
         * and trimming. It then walks back over dialog and parenthetical paragraphs to the nearest
         * paragraph of another style.
         */
        private PageBreakInfo getDialogPageBreakInfo(int paragraphIndex, boolean forceLocation) {
            if (!forceLocation && paragraphIndex + 1 < fCompoundDocument.countParagraphs()) {
                Paragraph p = fCompoundDocument.paragraphAt(paragraphIndex + 1);
                String style = p.getParagraphStyle().getName();

                if (!(ScriptTextSettings.kDialogSpec.name.equals(style)
                        || ScriptTextSettings.kParentheticalSpec.name.equals(style)
                        )
                        || getTrimmedParagraphText(p).length() == 0)
                    return null;
            }

            // Example: paragraphs [name "ANNA", dialog, parenthetical, dialog] with index 3 walk
            // back through 2 and 1 to 0, the name paragraph, and build "ANNA" plus the continued
            // suffix.
            while (--paragraphIndex >= 0) {
                Paragraph p = fCompoundDocument.paragraphAt(paragraphIndex);
                ParagraphStyle ps = p.getParagraphStyle();
                String style = ps.getName();

                if (ScriptTextSettings.kDialogSpec.name.equals(style) ||
                        ScriptTextSettings.kParentheticalSpec.name.equals(style))
                    continue;

                // Both new paragraphs take the name paragraph's style, and the leading one copies
                // the name with newlines stripped and trimmed.
                if (ScriptTextSettings.kDialogNameSpec.name.equals(style)) {
                    final Paragraph trailingParagraph = createParagraph(ps, getMoreString());
                    final Paragraph leadingParagraph = createParagraph(ps, getTrimmedParagraphText(p) + getContinuedString());

                    return new PageBreakInfo() {
                        public Paragraph getTrailingParagraph() {
                            return trailingParagraph;
                        }

                        public Paragraph getLeadingParagraph() {
                            return leadingParagraph;
                        }
                    };
                }

                // Any other style ends the search, so dialog with no name paragraph above it gets
                // no break information.
                break;
            }

            return null;
        }

        private String getMoreString() {
            return fDocument != null ? fDocument.getDialogMoreString() : fMoreString;
        }

        private String getContinuedString() {
            return fDocument != null ? fDocument.getDialogContinuedString() : fContinuedString;
        }

        /**
         * Strips every newline before trimming, so text that is only line breaks and spaces counts
         * as empty.
         */
        private String getTrimmedParagraphText(Paragraph p) {
            return p.getText().replaceAll("\n", "").trim();
        }

        /**
         * The paragraph gets a single character style run covering the whole text, taken from the
         * style named like the paragraph style, and no text objects.
         */
        private Paragraph createParagraph(ParagraphStyle paragraphStyle, String text) {
            CharacterStyle characterStyle = fTextSettings.getCharacterStyle(paragraphStyle.getName());
            MutableCharacterStyleRunList list = new MutableCharacterStyleRunList(characterStyle, text.length());

            return fDocumentFactory.createParagraph(text, list, paragraphStyle, TextObjectList.EMPTY_LIST);
        }
    }

    /**
     * Result of a styled build: the document, the page model it should be laid out with, the
     * settings used, and whether a title page was requested.
     */
    public static class DocumentAndPageModel {
        public final Document document;
        public final PageModel pageModel;
        public final TextSettings textSettings;
        public final boolean titlePage;

        DocumentAndPageModel(Document d, PageModel p, TextSettings t, boolean titlePage) {
            document = d;
            pageModel = p;
            textSettings = t;
            this.titlePage = titlePage;
        }
    }

    /**
     * Receives the build events. Calls run in this order: init, then an optional title page and
     * pre-text, then for each element beginElement, heading or title parts, text and properties,
     * and finishElement. Spacing and page breaks go between elements.
     */
    public static interface DocumentBuilder {
        public static enum HeadingStyle {
            HEADING,
            NUMBERING_ONLY
        }

        /**
         * Must be called before any other method; usesTitlePage is stored with the result and
         * already shaped the page model.
         */
        public void init(PageModel model, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle,
                        TextSettings textSettings, boolean usesTitlePage);

        public void appendTitlePage(DocumentPart page);

        /**
         * Each beginElement is paired with a finishElement for the same element, with that
         * element's heading, text and properties sent in between.
         */
        public void beginElement(ScriptElement e);

        public void appendElementTitle(String title, CharacterStyle characterStyle,
                                      ParagraphStyle paragraphStyle);

        public void appendElementText(String text, CharacterStyle characterStyle,
                                     ParagraphStyle paragraphStyle);

        public void appendElementText(DocumentPart part);

        /**
         * The reusable builder is scratch space the receiver may clear and fill; callers must not
         * rely on its contents afterwards.
         */
        public void appendElementProperty(String key, String value, CharacterStyle characterStyle,
                                         ParagraphStyle paragraphStyle,
                                         ParagraphStyle continuationParagraphStyle,
                                         StringBuilder reusableStringBuilder);

        public void finishElement(ScriptElement e);

        public void appendPreText(DocumentPart part);

        /**
         * HEADING ends the heading in a paragraph of its own, while NUMBERING_ONLY lets the
         * element text continue in the same paragraph.
         */
        public void beginHeading(HeadingStyle headingStyle, CharacterStyle characterStyle,
                                ParagraphStyle paragraphStyle);

        public void appendHeadingPart(String heading, CharacterStyle characterStyle,
                                     ParagraphStyle paragraphStyle);

        public void appendHeadingPart(DocumentPart part);

        public void finishHeading(HeadingStyle headingStyle, CharacterStyle characterStyle,
                                 ParagraphStyle paragraphStyle);

        public void beginOutline();

        public void finishOutline();

        /**
         * Places a gap after the last paragraph, sized by the spacer; a null spacer gives a gap
         * with no extra spacing.
         */
        public void appendSpacing(ParagraphStyle paragraphStyle, CharacterStyle characterStyle, ElementSpacer spacer);

        /**
         * index 0 marks the first entry of a group, for which the styled builder sets the previous
         * paragraph's bottom spacing to zero instead of adding a blank paragraph.
         */
        public void appendSpacing(int index, ParagraphStyle paragraphStyle, CharacterStyle characterStyle, Length spacing);

        public void appendPageBreak(CharacterStyle characterStyle);

        /**
         * Asks the receiver to give the given style to the paragraph that the next appended text
         * starts in, until unsetNextParagraphStyle or until that paragraph is complete.
         */
        public void setNextParagraphStyle(ParagraphStyle style);

        public void unsetNextParagraphStyle();
    }

    /**
     * Appends every event's text to the end of one Document; element, outline and heading begin
     * calls add nothing. Every append goes through appendText so the pending next-paragraph style
     * is applied.
     */
    public static class StyledTextDocumentBuilder implements DocumentBuilder {
        private Document fDocument;
        private DocumentAndPageModel fDocumentAndPageModel;
        /**
         * Style waiting to be given to the paragraph at fNextParagraphStyleIndex; null when
         * nothing is pending.
         */
        private ParagraphStyle fNextParagraphStyle;
        /**
         * Index of the paragraph that receives fNextParagraphStyle, valid only while that style is
         * not null.
         */
        private int fNextParagraphStyleIndex = -1;

        /**
         * Creates a new empty document each time, so calling init again discards what was built so
         * far.
         */
        public void init(PageModel model, ParagraphStyle defaultParagraphStyle,
                        CharacterStyle defaultCharacterStyle, TextSettings textSettings, boolean usesTitlePage) {
            fDocument = new DefaultDocumentFactory(textSettings.getI18n()).createDocument(defaultParagraphStyle, defaultCharacterStyle);
            fDocumentAndPageModel = new DocumentAndPageModel(fDocument, model, textSettings, usesTitlePage);
        }

        public DocumentAndPageModel getDocumentAndPageModel() {
            return fDocumentAndPageModel;
        }

        public Document getDocument() {
            return fDocument;
        }

        public void appendTitlePage(DocumentPart page) {
            appendText(page);
        }

        public void beginElement(ScriptElement e) {
        }

        public void appendElementTitle(String title, CharacterStyle characterStyle,
                                      ParagraphStyle paragraphStyle) {
            appendText(title, characterStyle, paragraphStyle);
        }

        public void appendElementText(String text, CharacterStyle characterStyle,
                                     ParagraphStyle paragraphStyle) {
            appendText(text, characterStyle, paragraphStyle);
        }

        public void appendElementText(DocumentPart part) {
            appendText(part);
        }

        /**
         * Writes the key followed by a colon and a tab as its own run, then the value. The
         * paragraph style's tab stop lines the value up after the key.
         */
        public void appendElementProperty(String key, String value, CharacterStyle characterStyle,
                                         ParagraphStyle paragraphStyle, ParagraphStyle continuationParagraphStyle, StringBuilder stringBuilder) {
            stringBuilder.setLength(0);
            stringBuilder.append(key);
            stringBuilder.append(':');
            stringBuilder.append('\t');

            appendText(stringBuilder.toString(), characterStyle, paragraphStyle);

            // Only a newline before the last character splits the value: "a\nb\nc" puts "a\n" in
            // the paragraph style and "b\nc" in the continuation style, while "abc\n" stays whole
            // in the paragraph style.
            int i = value.indexOf('\n', 0);
            if (i >= 0 && i < value.length() - 1) {
                appendText(value.substring(0, i + 1), characterStyle, paragraphStyle);

                appendText(value.substring(i + 1, value.length()), characterStyle, continuationParagraphStyle);
            }
            else
                appendText(value, characterStyle, paragraphStyle);
        }

        public void finishElement(ScriptElement e) {
        }

        public void appendPreText(DocumentPart part) {
            appendText(part);
        }

        public void beginHeading(HeadingStyle headingStyle, CharacterStyle characterStyle,
                                ParagraphStyle paragraphStyle) {
        }

        public void appendHeadingPart(String heading, CharacterStyle characterStyle,
                                     ParagraphStyle paragraphStyle) {
            appendText(heading, characterStyle, paragraphStyle);
        }

        public void appendHeadingPart(DocumentPart part) {
            appendText(part);
        }

        /**
         * For HEADING the closing newline ends the heading paragraph in the heading's paragraph
         * style; NUMBERING_ONLY adds nothing, so the number is followed directly by the element's
         * text.
         */
        public void finishHeading(HeadingStyle headingStyle, CharacterStyle characterStyle,
                                 ParagraphStyle paragraphStyle) {
            if (headingStyle == HeadingStyle.HEADING)
                appendText("\n", characterStyle, paragraphStyle);
        }

        public void beginOutline() {
        }

        public void finishOutline() {
        }

        /**
         * Does nothing on an empty document. The blank paragraph copies the last paragraph's style
         * with forced page breaks cleared, so a break before or after that paragraph is not
         * repeated; the spacer then adds its spacing at the bottom.
         */
        public void appendSpacing(ParagraphStyle paragraphStyle, CharacterStyle characterStyle, ElementSpacer spacer) {
            int count = fDocument.countParagraphs();
            if (count == 0)
                return;

            ParagraphStyle previousStyle = fDocument.paragraphAt(count - 1).getParagraphStyle();
            ParagraphStyle paraStyle = new ParagraphStyle(previousStyle);
            paraStyle.setForcePageBreakAfter(PageType.NONE);
            paraStyle.setForcePageBreakBefore(PageType.NONE);

            if (spacer != null)
                paraStyle.setStyleData(spacer.addSpacing(paraStyle.getStyleData(), false));

            appendText("\n", characterStyle, paraStyle);
        }

        /**
         * Same copying as the other overload, but driven by an explicit length.
         */
        public void appendSpacing(int index, ParagraphStyle paragraphStyle, CharacterStyle characterStyle, Length spacing) {
            int count = fDocument.countParagraphs();
            if (count == 0)
                return;

            ParagraphStyle previousStyle = fDocument.paragraphAt(count - 1).getParagraphStyle();
            ParagraphStyle paraStyle = new ParagraphStyle(previousStyle);
            paraStyle.setForcePageBreakAfter(PageType.NONE);
            paraStyle.setForcePageBreakBefore(PageType.NONE);

            // For the first entry of a group no blank paragraph is added; the last paragraph's
            // bottom spacing is set to zero in its copied style instead, so the entry follows it
            // with no gap. Any other index appends a blank paragraph whose bottom spacing is the
            // given length, if any.
            if (index == 0) {
                paraStyle.setParagraphSpacingBottom(Length.ZERO);
                fDocument.setParagraphStyle(count - 1, paraStyle);
            }
            else {
                if (spacing != null)
                    paraStyle.setParagraphSpacingBottom(spacing);

            appendText("\n", characterStyle, paraStyle);
            }
        }

        /**
         * Reads paragraphAt(count - 1), so it relies on the document holding at least one
         * paragraph. The appended newline's paragraph copies the previous style with a forced
         * break after it.
         */
        public void appendPageBreak(CharacterStyle characterStyle) {
            int count = fDocument.countParagraphs();
            Paragraph previousParagraph = fDocument.paragraphAt(count - 1);

            ParagraphStyle paraStyle = new ParagraphStyle(previousParagraph.getParagraphStyle());
            paraStyle.setForcePageBreakAfter(PageType.ANY);

            appendText("\n", characterStyle, paraStyle);
        }

        /**
         * If the document's last paragraph is empty, the next text lands in it, so that paragraph
         * becomes the target; otherwise the target is the index one past the last paragraph, which
         * the next text will open. Passing null only clears the pending style and leaves the index
         * unchanged.
         */
        public void setNextParagraphStyle(ParagraphStyle style) {
            fNextParagraphStyle = style;

            if (fNextParagraphStyle != null) {
                fNextParagraphStyleIndex = fDocument.countParagraphs();
                // Reads the paragraph at count - 1, so the document must hold at least one
                // paragraph when a non-null style is set.
                if (fDocument.paragraphAt(fNextParagraphStyleIndex - 1).getTextLength() == 0)
                    fNextParagraphStyleIndex--;
            }
        }

        public void unsetNextParagraphStyle() {
            fNextParagraphStyle = null;
        }

        /**
         * Empty text is ignored, so it neither changes the document nor triggers the pending
         * style.
         */
        private void appendText(String text, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
            if (text.length() == 0)
                return;

            fDocument.insert(fDocument.getTextLength(), text, characterStyle, paragraphStyle);
            textAppended();
        }

        private void appendText(DocumentPart part) {
            if (part.getTextLength() == 0)
                return;

            fDocument.insert(fDocument.getTextLength(), part);
            textAppended();
        }

        /**
         * Runs after every append: restyles the target paragraph once it exists, and drops the
         * pending style as soon as a later paragraph exists. Example: target 4 in a document of 5
         * paragraphs; appending "12\t" restyles paragraph 4, and appending text ending in a
         * newline makes 6 paragraphs, so 4 + 1 < 6 clears the style.
         */
        private void textAppended() {
            if (fNextParagraphStyle == null)
                return;

            int count = fDocument.countParagraphs();
            // The identity check skips setParagraphStyle when the paragraph already has that exact
            // style object.
            if (fNextParagraphStyleIndex < count && fDocument.paragraphAt(fNextParagraphStyleIndex).getParagraphStyle() != fNextParagraphStyle)
                fDocument.setParagraphStyle(fNextParagraphStyleIndex, fNextParagraphStyle);

            if (fNextParagraphStyleIndex + 1 < count)
                fNextParagraphStyle = null;
        }
    }

    /**
     * Forwards every call unchanged to the wrapped builder; subclasses override single methods to
     * add output around the forwarded calls.
     */
    public static class WrappedDocumentBuilder implements DocumentBuilder {
        private final DocumentBuilder fWrappedBuilder;

        public WrappedDocumentBuilder(DocumentBuilder builder) {
            fWrappedBuilder = builder;
        }

        public void init(PageModel model, ParagraphStyle defaultParagraphStyle,
                        CharacterStyle defaultCharacterStyle, TextSettings textSettings, boolean usesTitlePage) {
            fWrappedBuilder.init(model, defaultParagraphStyle, defaultCharacterStyle, textSettings, usesTitlePage);
        }

        public void appendTitlePage(DocumentPart page) {
            fWrappedBuilder.appendTitlePage(page);
        }

        public void beginElement(ScriptElement e) {
            fWrappedBuilder.beginElement(e);
        }

        public void appendElementTitle(String title, CharacterStyle characterStyle,
                                      ParagraphStyle paragraphStyle) {
            fWrappedBuilder.appendElementTitle(title, characterStyle, paragraphStyle);
        }

        public void appendElementText(String text, CharacterStyle characterStyle,
                                     ParagraphStyle paragraphStyle) {
            fWrappedBuilder.appendElementText(text, characterStyle, paragraphStyle);
        }

        public void appendElementText(DocumentPart part) {
            fWrappedBuilder.appendElementText(part);
        }

        public void appendElementProperty(String key, String value, CharacterStyle characterStyle,
                                         ParagraphStyle paragraphStyle, ParagraphStyle continuationParagraphStyle,
                                         StringBuilder reusableStringBuilder) {
            fWrappedBuilder.appendElementProperty(key, value, characterStyle,
                    paragraphStyle, continuationParagraphStyle, reusableStringBuilder);
        }

        public void finishElement(ScriptElement e) {
            fWrappedBuilder.finishElement(e);
        }

        public void appendPreText(DocumentPart part) {
            fWrappedBuilder.appendPreText(part);
        }

        public void beginHeading(HeadingStyle headingStyle, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
            fWrappedBuilder.beginHeading(headingStyle, characterStyle, paragraphStyle);
        }

        public void appendHeadingPart(String heading, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
            fWrappedBuilder.appendHeadingPart(heading, characterStyle, paragraphStyle);
        }

        public void appendHeadingPart(DocumentPart part) {
            fWrappedBuilder.appendHeadingPart(part);
        }

        public void finishHeading(HeadingStyle headingStyle, CharacterStyle characterStyle, ParagraphStyle paragraphStyle) {
            fWrappedBuilder.finishHeading(headingStyle, characterStyle, paragraphStyle);
        }

        public void beginOutline() {
            fWrappedBuilder.beginOutline();
        }

        public void finishOutline() {
            fWrappedBuilder.finishOutline();
        }

        public void appendSpacing(ParagraphStyle paragraphStyle, CharacterStyle characterStyle, ElementSpacer spacer) {
            fWrappedBuilder.appendSpacing(paragraphStyle, characterStyle, spacer);
        }

        public void appendSpacing(int index, ParagraphStyle paragraphStyle, CharacterStyle characterStyle, Length spacing) {
            fWrappedBuilder.appendSpacing(index, paragraphStyle, characterStyle, spacing);
        }

        public void appendPageBreak(CharacterStyle characterStyle) {
            fWrappedBuilder.appendPageBreak(characterStyle);
        }

        public void setNextParagraphStyle(ParagraphStyle style) {
            fWrappedBuilder.setNextParagraphStyle(style);
        }

        public void unsetNextParagraphStyle() {
            fWrappedBuilder.unsetNextParagraphStyle();
        }
    }

    /**
     * Before each element's content writes an optional prefix and the element's enumeration label
     * followed by a blank line, in a bold copy of the default character style and the default
     * paragraph style.
     */
    private static class ElementNamesDocumentBuilder extends WrappedDocumentBuilder {
        private CharacterStyle fHeadingStyle;
        private ParagraphStyle fParagraphStyle;
        private final String fPrependString;

        public ElementNamesDocumentBuilder(DocumentBuilder builder, String prependString) {
            super(builder);
            fPrependString = prependString;
        }

        @Override
        public void init(PageModel model, ParagraphStyle defaultParagraphStyle,
                        CharacterStyle defaultCharacterStyle, TextSettings textSettings, boolean usesTitlePage) {
            super.init(model, defaultParagraphStyle, defaultCharacterStyle, textSettings, usesTitlePage);
            // The bold style is built in init, so beginElement must not run before init.
            fHeadingStyle = new CharacterStyle(defaultCharacterStyle);
            fHeadingStyle.setFont(fHeadingStyle.getFont().setBold(true));
            fParagraphStyle = defaultParagraphStyle;
        }

        @Override
        public void beginElement(ScriptElement e) {
            super.beginElement(e);
            if (fPrependString != null && fPrependString.length() > 0)
                appendElementText(fPrependString, fHeadingStyle, fParagraphStyle);

            // The prefix has no newline of its own, so it and the label share the first line;
            // "\n\n" ends that line and leaves an empty line before the element's content.
            appendElementText(e.getEnumerationLabel() + "\n\n", fHeadingStyle, fParagraphStyle);
        }
    }

    /**
     * Property IDs whose values the all-properties character listing shows, in this order; IDs an
     * element lacks or that hold their default value are skipped by the listing.
     */
    final static public int[] kCharacterProperties = {
        1, 181, 209, 117, 98, 99, 100, 101, 102, 103, 104, 105, 160, 106,
        107, 161, 108, 162, 163, 309, 164, 109, 21, 110, 111, 113, 112, 165, 114
    };

    final static public int[] kLocationProperties = {
        1, 124, 125
    };

    final static public int[] kPlotProperties = {
        1, 118, 158, 24, 25, 26, 83, 27
    };

    /**
     * Runs the level's build into a new styled builder and returns the document, page model and
     * settings it collected.
     */
    public DocumentAndPageModel createDocument(ScriptDocument document,
                                              ExportOptions options, ExportLevel level) {
        StyledTextDocumentBuilder stb = new StyledTextDocumentBuilder();
        buildDocument(document, options, level, stb);
        return stb.getDocumentAndPageModel();
    }

    /**
     * Builds with spacers between elements.
     */
    public void buildDocument(ScriptDocument document,
                             ExportOptions options, ExportLevel level, DocumentBuilder builder) {
        buildDocument(document, options, level, true, builder);
    }

    /**
     * SCRIPT and any level without its own case fall to the default branch. Script, treatment and
     * expose levels read their own show-title-page flag, outlines pick a title page field, and the
     * remaining levels list elements with a property provider and no title page.
     */
    public void buildDocument(ScriptDocument document,
                             ExportOptions options, ExportLevel level, boolean withSpacers, DocumentBuilder builder) {
        I18n i18n = document.getI18n();

        switch (level) {
            default:
                boolean scriptTitlePage = document.getValue(ScriptElementFactory.kShowTitlePageInScriptPropertyInfo);
                buildScriptDocument(document, options, scriptTitlePage, withSpacers, builder);
                break;
            case TREATMENT:
                boolean treatmentTitlePage = document.getValue(ScriptElementFactory.kShowTitlePageInTreatmentPropertyInfo);
                buildTreatmentDocument(document, options, treatmentTitlePage, withSpacers, builder);
                break;
            case EXPOSE:
                boolean exposeTitlePage = document.getValue(ScriptElementFactory.kShowTitlePageInExposePropertyInfo);
                buildExposeDocument(document, options, exposeTitlePage, withSpacers, builder);
                break;
            case OUTLINES_STEPS:
                // pickBestTitlePage returns -1 when no candidate applies, and the outline build
                // treats any value of zero or more as using a title page. The candidate arrays are
                // in order of preference.
                buildOutlineDocument(document, options, pickBestTitlePage(document, new int[] {210}), true, false, builder);
                break;
            case OUTLINES_SCENES:
                buildOutlineDocument(document, options, pickBestTitlePage(document, new int[] {212, 211}), false, true, builder);
                break;
            case OUTLINES_STEPS_AND_SCENES:
                buildOutlineDocument(document, options, pickBestTitlePage(document, new int[] {212, 211, 210}), true, true, builder);
                break;
            // Descriptions-only listings use the single property ID 1 for every element and sort
            // by name, ignoring case.
            case IDEAS:
                buildElementsDocument(document, document.getIdeas(),
                                      new SimplePropertyProvider(new int[] {1}),
                                      builder);
                break;
            // Character listings sort by the document's total-usage comparator rather than by
            // name.
            case CHARACTERS_DESCRIPTIONS:
                buildCharactersDocument(document, document.getCharacters(),
                                        new SimplePropertyProvider(new int[] {1}),
                                        builder);
                break;
            case CHARACTERS_ALL_PROPERTIES:
                buildCharactersDocument(document, document.getCharacters(),
                                        new SimplePropertyProvider(kCharacterProperties),
                                        builder);
                break;
            case LOCATIONS_DESCRIPTIONS:
                buildElementsDocument(document, document.getLocations(),
                                      new SimplePropertyProvider(new int[] {1}),
                                      builder);
                break;
            case LOCATIONS_ALL_PROPERTIES:
                buildElementsDocument(document, document.getLocations(),
                                      new SimplePropertyProvider(kLocationProperties),
                                      builder);
                break;
            case PLOTS_DESCRIPTIONS:
                buildElementsDocument(document, document.getNonArchivePlots(),
                                      new SimplePropertyProvider(new int[] {1}),
                                      builder);
                break;
            case PLOTS_ALL_PROPERTIES:
                buildElementsDocument(document, document.getNonArchivePlots(),
                                      new PlotPropertyProvider(),
                                      builder);
                break;
            // Annotation listings pass a null comparator, so elements keep the order of the
            // filtered step, scene or frame list.
            case ANNOTATIONS_STEPS:
                buildElementsDocument(document,
                                      TextScopeUtils.filterElementsByTextScope(options.textScope,
                                      ElementManager.getAllSteps(options.plot), options.selectedElement),
                                      null,
                                      new AnnotationPropertyProvider(document),
                                      builder);
                break;
            case ANNOTATIONS_SCENES:
                buildElementsDocument(document,
                                      TextScopeUtils.filterElementsByTextScope(options.textScope,
                                      ElementManager.getAllScenes(options.plot), options.selectedElement),
                                      null,
                                      new AnnotationPropertyProvider(document),
                                      builder);
                break;
            case ANNOTATIONS_FRAMES:
                buildElementsDocument(document,
                                      TextScopeUtils.filterElementsByTextScope(options.textScope,
                                      ElementManager.getAllFrames(options.plot), options.selectedElement),
                                      null,
                                      new AnnotationPropertyProvider(document),
                                      builder);
                break;
            // Uses the deepest activated level: frames if that level is activated, else scenes,
            // else steps.
            case ANNOTATIONS_AUTO:
                ScriptElementList l;

                if (document.isLevelFramesActivated())
                    l = ElementManager.getAllFrames(options.plot);
                else if (document.isLevelScenesActivated())
                    l = ElementManager.getAllScenes(options.plot);
                else
                    l = ElementManager.getAllSteps(options.plot);

                TextScopeUtils.filterElementsByTextScope(options.textScope, l, options.selectedElement);
                // Wrapping the builder puts a localized prefix and each element's enumeration
                // label before its annotations.
                buildElementsDocument(document, l,
                                      null,
                                      new AnnotationPropertyProvider(document),
                                      new ElementNamesDocumentBuilder(builder, i18n.format(Messages.COMPOUND_DOCUMENT_CREATOR_ANNOTATION_PREPEND)));
                break;
        }
    }

    /**
     * The three combined levels lay out a text level next to its annotation level: expose with
     * step annotations, treatment with scene annotations, script with frame annotations. Every
     * other level builds one document now and lays it out alone.
     */
    public TextDocumentLayouter createTextDocumentLayouter(ScriptDocument document,
                                                          ExportLevel exportLevel,
                                                          ExportOptions options) {
        if (exportLevel == ExportLevel.ANNOTATIONS_AND_EXPOSE)
            return new SideBySideTextDocumentLayouter(this, document, options,
                                                     ExportLevel.EXPOSE,
                                                     ExportLevel.ANNOTATIONS_STEPS);

        if (exportLevel == ExportLevel.ANNOTATIONS_AND_TREATMENT)
            return new SideBySideTextDocumentLayouter(this, document, options,
                                                     ExportLevel.TREATMENT,
                                                     ExportLevel.ANNOTATIONS_SCENES);

        if (exportLevel == ExportLevel.ANNOTATIONS_AND_SCRIPT)
            return new SideBySideTextDocumentLayouter(this, document, options,
                                                     ExportLevel.SCRIPT,
                                                     ExportLevel.ANNOTATIONS_FRAMES);

        DocumentAndPageModel dapm = createDocument(document, options, exportLevel);
        return new SimpleTextDocumentLayouter(dapm, document, exportLevel);
    }

    /**
     * Lets the caller choose the settings and the heading layout to convert to, instead of the
     * document's own.
     */
    public DocumentAndPageModel createScriptDocument(ScriptDocument document,
                                                    ExportOptions options,
                                                    boolean usesTitlePage,
                                                    boolean usesSpacers,
                                                    ScriptTextSettings textSettings,
                                                    SceneHeadingLayout converTo) {
        StyledTextDocumentBuilder stb = new StyledTextDocumentBuilder();
        buildScriptDocument(document, options, usesTitlePage, usesSpacers, textSettings, converTo, stb);
        return stb.getDocumentAndPageModel();
    }

    public void buildScriptDocument(ScriptDocument document,
                                   ExportOptions options,
                                   boolean usesTitlePage,
                                   boolean usesSpacers,
                                   DocumentBuilder builder) {
        buildScriptDocument(document, options, usesTitlePage, usesSpacers,
                            document.getScriptTextSettings(),
                            TextSettings.getSceneHeadingLayout(document),
                            builder);
    }

    /**
     * Builds the frame-level text: one heading and clip per frame in the plot, after filtering by
     * the export's text scope and selection.
     */
    public void buildScriptDocument(ScriptDocument document,
                                   ExportOptions options,
                                   boolean usesTitlePage,
                                   boolean usesSpacers,
                                   ScriptTextSettings textSettings,
                                   SceneHeadingLayout convertTo,
                                   DocumentBuilder builder) {
        // Runs first so enumeration strings used in numbers and labels match the current
        // structure.
        document.updateEnumeration();

        ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
        CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();
        ParagraphStyleCollection paragraphStyles = textSettings.getMappedParagraphStyles();
        CharacterStyleCollection characterStyles = textSettings.getMappedCharacterStyles();
        // Setting 217 selects generated frame headings; it also turns off the margin paragraph
        // style, since frame headings carry their own paragraph style.
        boolean inFrameHeadings = textSettings.getValue(217, false);

        ParagraphStyle marginParagraphStyle = null;

        // The paragraph style named "first" is given to each element's first paragraph so a margin
        // number has room before its tab.
        if (isMarginNumberingMode(textSettings.getNumberingMode()) && !inFrameHeadings)
            marginParagraphStyle = textSettings.getParagraphStyle("first");

        HeadingGenerator headingGenerator;

        ScriptElementList elements = ElementManager.getAllFrames(options.plot);
        // The list is filtered in place, as its return value is not used here.
        TextScopeUtils.filterElementsByTextScope(options.textScope, elements, options.selectedElement);

        // Field 212 holds this level's title page; -1 tells buildTextDocument to write none.
        int titlePageFieldId = usesTitlePage ? 212 : -1;

        DefaultDocumentFactory factory = new DefaultDocumentFactory(document.getI18n());
        boolean showSubFrameNumbers = textSettings.getValue(ScriptElementFactory.kLayoutShowSubNumbersPropertyInfo);

        // Frame headings convert from the document's own scene heading layout to convertTo and
        // number frames according to the show-sub-numbers setting.
        if (inFrameHeadings) {
            headingGenerator =
                new FrameHeadingGenerator(factory,
                                          textSettings.getNumberingMode(), showSubFrameNumbers,
                                          TextSettings.getSceneHeadingLayout(document),
                                          convertTo,
                                          defaultCharacterStyle,
                                          textSettings.getCharacterStyle("heading number"),
                                          textSettings.getCharacterStyle(ScriptTextSettings.kPrimaryHeadingSpec.name),
                                          textSettings.getPrimaryHeadingParagraphStyle());
        }
        else {
            // Without frame headings the number runs inline into the frame's text and the margin
            // style, if any, is applied to that paragraph.
            headingGenerator =
                new InlineNumberHeadingGenerator(textSettings.getNumberingMode(), showSubFrameNumbers,
                                                 textSettings.getSceneHeadingLayout(),
                                                 defaultCharacterStyle,
                                                 textSettings.getCharacterStyle("inline number"),
                                                 defaultCharacterStyle, marginParagraphStyle);
        }

        ElementSpacer sceneSpacer = null;
        ElementSpacer stepSpacer = null;

        // createSceneSpacer and createStepSpacer never return null, so isGreaterThan is safe to
        // call here.
        if (usesSpacers) {
            stepSpacer = createStepSpacer(textSettings);
            sceneSpacer = createSceneSpacer(textSettings);

            // The step spacer becomes the larger of the two by isGreaterThan: a step gap of 12pt
            // and a scene page break leave a page break at step boundaries.
            if (sceneSpacer.isGreaterThan(stepSpacer))
                stepSpacer = sceneSpacer;
        }

        // IDs 283 and 286 go in as the plot's text field and its clip-produced flag; the spacers
        // are passed step first, then scene.
        buildTextDocument(document, options.plot,
                          titlePageFieldId,
                          283,
                          286,
                          defaultParagraphStyle,
                          defaultCharacterStyle,
                          marginParagraphStyle,
                          paragraphStyles,
                          characterStyles,
                          headingGenerator,
                          stepSpacer, sceneSpacer,
                          elements,
                          textSettings, usesTitlePage,
                          builder);
    }

    public DocumentAndPageModel createTreatmentDocument(ScriptDocument document,
                                                       ExportOptions options,
                                                       boolean usesTitlePage,
                                                       boolean usesSpacers,
                                                       TreatmentTextSettings textSettings,
                                                       SceneHeadingLayout convertTo) {
        StyledTextDocumentBuilder stb = new StyledTextDocumentBuilder();
        buildTreatmentDocument(document, options, usesTitlePage, usesSpacers, textSettings, convertTo, stb);
        return stb.getDocumentAndPageModel();
    }

    public void buildTreatmentDocument(ScriptDocument document,
                                      ExportOptions options,
                                      boolean usesTitlePage,
                                      boolean usesSpacers,
                                      DocumentBuilder builder) {
        buildTreatmentDocument(document, options, usesTitlePage, usesSpacers,
                               document.getTreatmentTextSettings(),
                               TextSettings.getSceneHeadingLayout(document),
                               builder);
    }

    /**
     * Same steps as the script build, but over scenes, with title page field 211 and the plot text
     * field 282 with flag 285.
     */
    public void buildTreatmentDocument(ScriptDocument document,
                                      ExportOptions options,
                                      boolean usesTitlePage,
                                      boolean usesSpacers,
                                      TreatmentTextSettings textSettings,
                                      SceneHeadingLayout convertTo,
                                      DocumentBuilder builder) {
        document.updateEnumeration();

        ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
        CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();
        boolean inFrameHeadings = textSettings.getValue(217, false);

        ParagraphStyle marginParagraphStyle = null;

        if (isMarginNumberingMode(textSettings.getNumberingMode()) && !inFrameHeadings)
            marginParagraphStyle = textSettings.getParagraphStyle("first");

        HeadingGenerator headingGenerator;
        ParagraphStyleCollection paragraphStyles = textSettings.getMappedParagraphStyles();
        CharacterStyleCollection characterStyles = textSettings.getMappedCharacterStyles();

        ScriptElementList elements = ElementManager.getAllScenes(options.plot);
        TextScopeUtils.filterElementsByTextScope(options.textScope, elements, options.selectedElement);

        int titlePageFieldId = usesTitlePage ? 211 : -1;

        DefaultDocumentFactory factory = new DefaultDocumentFactory(document.getI18n());

        // Frame headings need both setting 217 and a primary heading paragraph style; otherwise
        // inline numbering is used. Sub-frame numbers are always off here.
        if (inFrameHeadings && textSettings.getParagraphStyle(ScriptTextSettings.kPrimaryHeadingSpec.name) != null)
            headingGenerator =
                new FrameHeadingGenerator(factory,
                                          textSettings.getNumberingMode(), false,
                                          TextSettings.getSceneHeadingLayout(document),
                                          convertTo,
                                          defaultCharacterStyle,
                                          textSettings.getCharacterStyle("heading number"),
                                          textSettings.getCharacterStyle(ScriptTextSettings.kPrimaryHeadingSpec.name),
                                          textSettings.getParagraphStyle(ScriptTextSettings.kPrimaryHeadingSpec.name));
        else
            headingGenerator =
                new InlineNumberHeadingGenerator(textSettings.getNumberingMode(), false,
                                                 textSettings.getSceneHeadingLayout(),
                                                 defaultCharacterStyle,
                                                 textSettings.getCharacterStyle("inline number"),
                                                 defaultCharacterStyle, marginParagraphStyle);

        ElementSpacer stepSpacer = null;
        ElementSpacer sceneSpacer = null;

        if (usesSpacers) {
            stepSpacer = createStepSpacer(textSettings);
            sceneSpacer = createSceneSpacer(textSettings);

            if (sceneSpacer.isGreaterThan(stepSpacer))
                stepSpacer = sceneSpacer;
        }

        buildTextDocument(document, options.plot,
                          titlePageFieldId,
                          282,
                          285,
                          defaultParagraphStyle,
                          defaultCharacterStyle,
                          marginParagraphStyle,
                          paragraphStyles,
                          characterStyles,
                          headingGenerator, stepSpacer, sceneSpacer,
                          elements,
                          textSettings, usesTitlePage,
                          builder);

    }

    public DocumentAndPageModel createExposeDocument(ScriptDocument document,
                                                    ExportOptions options,
                                                    boolean usesTitlePage,
                                                    boolean usesSpacers,
                                                    ExposeTextSettings textSettings) {
        StyledTextDocumentBuilder stb = new StyledTextDocumentBuilder();
        buildExposeDocument(document, options, usesTitlePage, usesSpacers, textSettings, stb);
        return stb.getDocumentAndPageModel();
    }

    public void buildExposeDocument(ScriptDocument document,
                                   ExportOptions options,
                                   boolean usesTitlePage,
                                   boolean usesSpacers,
                                   DocumentBuilder builder) {
        buildExposeDocument(document, options, usesTitlePage, usesSpacers, document.getExposeTextSettings(), builder);
    }

    /**
     * Step-level text: steps of the plot with inline numbering only and field 210 for the title
     * page.
     */
    public void buildExposeDocument(ScriptDocument document,
                                   ExportOptions options,
                                   boolean usesTitlePage,
                                   boolean usesSpacers,
                                   ExposeTextSettings textSettings,
                                   DocumentBuilder builder) {
        document.updateEnumeration();

        ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
        CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();
        ParagraphStyleCollection paragraphStyles = textSettings.getMappedParagraphStyles();
        CharacterStyleCollection characterStyles = textSettings.getMappedCharacterStyles();

        ParagraphStyle marginParagraphStyle = null;

        // Unlike the script and treatment builds, setting 217 is not checked, so margin numbering
        // always gets the "first" style.
        if (isMarginNumberingMode(textSettings.getNumberingMode()))
            marginParagraphStyle = textSettings.getParagraphStyle("first");

        HeadingGenerator headingGenerator;
        ScriptElementList elements = ElementManager.getAllSteps(options.plot);

        TextScopeUtils.filterElementsByTextScope(options.textScope, elements, options.selectedElement);

        int titlePageFieldId = usesTitlePage ? 210 : -1;

        headingGenerator =
            new InlineNumberHeadingGenerator(textSettings.getNumberingMode(), false,
                                             textSettings.getSceneHeadingLayout(),
                                             defaultCharacterStyle,
                                             textSettings.getCharacterStyle("inline number"),
                                             defaultCharacterStyle, marginParagraphStyle);

        ElementSpacer stepSpacer = null;

        if (usesSpacers)
            stepSpacer = createStepSpacer(textSettings);

        // A null first spacer and the step spacer second: steps are neither Frame nor Scene, so
        // buildTextDocument always uses its second spacer for them.
        buildTextDocument(document, options.plot,
                          titlePageFieldId,
                          281,
                          284,
                          defaultParagraphStyle,
                          defaultCharacterStyle,
                          marginParagraphStyle,
                          paragraphStyles,
                          characterStyles,
                          headingGenerator, null, stepSpacer,
                          elements,
                          textSettings, usesTitlePage,
                          builder);
    }

    /**
     * Settings 133 and 134, defaulting to shown, choose whether entries carry type labels and
     * enumeration. Steps are the top level and scenes are reached through their children, so the
     * text scope filter is not applied here.
     */
    public void buildOutlineDocument(ScriptDocument document,
                                    ExportOptions options,
                                    int titlePageFieldId,
                                    boolean buildSteps,
                                    boolean buildScenes,
                                    DocumentBuilder builder) {
        document.updateEnumeration();

        boolean showTypes = document.getValue(133, 1) != 0;
        boolean showEnumeration = document.getValue(134, 1) != 0;
        DefaultTextSettings textSettings = document.getDefaultTextSettings();
        ParagraphStyle paragraphStyle = textSettings.getDefaultParagraphStyle();
        CharacterStyle characterStyle = textSettings.getDefaultCharacterStyle();
        ScriptElementList steps = ElementManager.getAllSteps(options.plot);

        buildOutlineDocument(document, options.plot,
                             titlePageFieldId,
                             showTypes,
                             showEnumeration,
                             buildSteps,
                             buildScenes,
                             paragraphStyle,
                             characterStyle,
                             textSettings.getNormalPartSpacing(),
                             textSettings.getHalfPartSpacing(),
                             steps,
                             textSettings, titlePageFieldId >= 0,
                             builder);
    }

    /**
     * Sorts a copy of the list by name, ignoring case.
     */
    public void buildElementsDocument(ScriptDocument document,
                                     ScriptElementList l,
                                     PropertyProvider propertyProvider,
                                     DocumentBuilder builder) {
        buildElementsDocument(document, l,
                              new Comparator<ScriptElement>() {
            public int compare(ScriptElement o1, ScriptElement o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        },
        propertyProvider,
        builder);
    }

    public void buildCharactersDocument(ScriptDocument document,
                                       ScriptElementList l,
                                       PropertyProvider propertyProvider,
                                       DocumentBuilder builder) {
        // The comparator compares names, so it is applied to each element's name instead of the
        // element.
        final Comparator characterComparator = document.getCharacterComparatorByTotalUsage();

        buildElementsDocument(document, l,
                              new Comparator<ScriptElement>() {
            public int compare(ScriptElement o1, ScriptElement o2) {
                return characterComparator.compare(o1.getName(), o2.getName());
            }
        },
        propertyProvider,
        builder);
    }

    /**
     * Spacing mode and length come from the step layout settings.
     */
    public ElementSpacer createStepSpacer(TextSettings textSettings) {
        return new ElementSpacer(textSettings,
                                 ScriptElementFactory.kLayoutStepSpacingModePropertyInfo,
                                 ScriptElementFactory.kLayoutStepSpacingPropertyInfo);
    }

    public ElementSpacer createSceneSpacer(TextSettings textSettings) {
        return new ElementSpacer(textSettings,
                                 ScriptElementFactory.kLayoutSceneSpacingModePropertyInfo,
                                 ScriptElementFactory.kLayoutSceneSpacingPropertyInfo);
    }

    /**
     * Lists elements with the document's default text settings and no title page.
     */
    private void buildElementsDocument(ScriptDocument document,
                                      ScriptElementList l,
                                      Comparator<ScriptElement> comparator,
                                      PropertyProvider propertyProvider,
                                      DocumentBuilder builder) {
        DefaultTextSettings textSettings = document.getDefaultTextSettings();
        ParagraphStyle paragraphStyle = textSettings.getDefaultParagraphStyle();
        CharacterStyle characterStyle = textSettings.getDefaultCharacterStyle();
        builder.init(textSettings.createPageModel(false, true), paragraphStyle, characterStyle, textSettings, false);

        buildElementsDocument(document, paragraphStyle, characterStyle,
                              textSettings.getNormalPartSpacing(), textSettings.getHalfPartSpacing(),
                              l, comparator, propertyProvider, builder);
    }

    /**
     * The parameter named sceneSpacer receives the caller's step spacer, possibly raised to the
     * scene spacer, and stepSpacer receives the caller's scene spacer. A frame that is first in
     * its scene, whose scene is first in its container, and a scene that is first in its
     * container, get the former; all other elements get the latter.
     */
    private void buildTextDocument(ScriptDocument document, Plot plot,
                                  int titlePageFieldId, int textFieldId, int isClipProducedFieldId,
                                  ParagraphStyle defaultParagraphStyle,
                                  CharacterStyle defaultCharacterStyle,
                                  ParagraphStyle indentedParagraphStyle,
                                  ParagraphStyleCollection paragraphStyles,
                                  CharacterStyleCollection characterStyles,
                                  HeadingGenerator headingGenerator,
                                  ElementSpacer sceneSpacer,
                                  ElementSpacer stepSpacer,
                                  ScriptElementList elements,
                                  TextSettings textSettings, boolean usesTitlePage,
                                  DocumentBuilder builder) {
        builder.init(textSettings.createPageModel(usesTitlePage, true), defaultParagraphStyle, defaultCharacterStyle, textSettings, usesTitlePage);
        // Set only after a title page, so the first content that follows starts on a new page.
        boolean startOnNewPage = false;

        if (titlePageFieldId >= 0) {
            startOnNewPage = true;
            appendTitlePage(document, builder, defaultParagraphStyle, defaultCharacterStyle, paragraphStyles, characterStyles, titlePageFieldId);
        }

        // Tracks whether anything has been written yet, so no spacing is placed before the first
        // element.
        boolean appendParagraph = false;
        TextProperty textProperty = (TextProperty) plot.findProperty(textFieldId);

        // The plot's own text is written before all elements only when the flag is set and the
        // text property exists; it takes the page break after a title page.
        if (plot.getValue(isClipProducedFieldId, false) && textProperty != null) {
            Document previousDocument = textProperty.getValue();
            if (startOnNewPage) {
                startOnNewPage = false;
                builder.appendPageBreak(defaultCharacterStyle);
            }

            builder.appendPreText(previousDocument);
            appendParagraph = true;
        }

        // Each element gets either the pending page break or, if content already exists, spacing,
        // but never both.
        for (int i = 0; i < elements.size(); i++) {
            ScriptElement element = elements.get(i);

            if (startOnNewPage) {
                startOnNewPage = false;
                builder.appendPageBreak(defaultCharacterStyle);
            }
            else {
                if (appendParagraph) {
                    ElementSpacer spacer = stepSpacer;
                    if (element instanceof Frame) {
                        if (element.isFirstInContainer(plot)
                            && (element.getParent().isFirstInContainer(plot))) {
                            spacer = sceneSpacer;
                        }
                    }
                    else if (element instanceof Scene) {
                        if (element.isFirstInContainer(plot)) {
                            spacer = sceneSpacer;
                        }
                    }

                    builder.appendSpacing(defaultParagraphStyle, defaultCharacterStyle, spacer);
                }
            }

            appendParagraph = true;
            builder.beginElement(element);

            // Gives the first paragraph of the element's output the margin numbering style; when
            // that style is null this only clears any pending style.
            builder.setNextParagraphStyle(indentedParagraphStyle);

            headingGenerator.generateHeading(builder, element);

            // Property 1 is cast to TextProperty and read with no null check, so every element in
            // the list must carry it.
            TextProperty clipProperty = (TextProperty) element.findProperty(1);
            Document clip = clipProperty.getValue();
            builder.appendElementText(clip);

            // Stops restyling so later paragraphs of this element, and the next element's spacing,
            // keep their own styles.
            builder.unsetNextParagraphStyle();

            builder.finishElement(element);
        }
    }

    /**
     * Writes one entry per step and, when buildScenes is set, one per visible frame below each
     * step's scenes, all with a hanging indent so labels sit left of a tab and the outline text
     * lines up after it.
     */
    private void buildOutlineDocument(ScriptDocument document,
                                     Plot plot,
                                     int titlePageFieldId,
                                     boolean showTypes,
                                     boolean showEnumeration,
                                     boolean buildSteps,
                                     boolean buildScenes,
                                     ParagraphStyle paragraphStyle,
                                     CharacterStyle characterStyle,
                                     Length normalPartSpacing,
                                     Length halfPartSpacing,
                                     ScriptElementList elements,
                                     TextSettings textSettings, boolean usesTitlePage,
                                     DocumentBuilder builder) {
        builder.init(textSettings.createPageModel(usesTitlePage, true), paragraphStyle, characterStyle, textSettings, usesTitlePage);

        StringBuilder reusableStringBuilder = new StringBuilder();
        ParagraphStyle outlineParagraphStyle = new ParagraphStyle(paragraphStyle);
        // Offset is the label column width: 0.3in if any label is shown, plus 0.5in for types and
        // 0.3in for enumeration. Both give 1.1in, types alone 0.8in, enumeration alone 0.6in, none
        // 0in.
        Length offset = new Length("0in");

        if (showTypes || showEnumeration)
            offset = offset.add(new Length("0.3in"));

        if (showTypes)
            offset = offset.add(new Length("0.5in"));

        if (showEnumeration)
            offset = offset.add(new Length("0.3in"));

        // A first-line indent of minus the left indent starts the label at the margin, and the tab
        // stop at the same offset aligns the text with the wrapped lines.
        outlineParagraphStyle.setFirstLineIndent(offset.negate());
        outlineParagraphStyle.setLeftIndent(offset);

        List<TabStop> tabStops = new ArrayList<TabStop>();
        tabStops.add(new TabStop(offset, TextAlignment.LEFT));
        outlineParagraphStyle.setTabStops(Collections.unmodifiableList(tabStops));

        // Used for frames when steps are also listed: the first line starts 0.13in further in,
        // setting frames off from the steps above them.
        ParagraphStyle stepParagraphStyle = new ParagraphStyle(outlineParagraphStyle);
        stepParagraphStyle.setFirstLineIndent(offset.negate().add(new Length("0.13in")));
        CharacterStyle stepCharacterStyle = new CharacterStyle(characterStyle.getStyleData());
        stepCharacterStyle.setFont(stepCharacterStyle.getFont().setBold(true));

        ParagraphStyleCollection paragraphStyles = TextLevelManager.getDefaultParagraphStyles(document);
        CharacterStyleCollection characterStyles = TextLevelManager.getDefaultCharacterStyles(document);

        if (usesTitlePage)
            appendTitlePage(document, builder, paragraphStyle, characterStyle, paragraphStyles, characterStyles, titlePageFieldId);

        // The counter is shared by steps and frames, so only the very first entry gets index 0 and
        // no gap above it.
        builder.beginOutline();
        int counter = 0;
        for (int i = 0; i < elements.size(); i++) {
            ScriptElement element = elements.get(i);

            // The flag doubles as a one-time trigger for the page break after the title page; an
            // empty step list writes no break.
            if (usesTitlePage) {
                usesTitlePage = false;
                builder.appendPageBreak(characterStyle);
            }

            // Steps are bold with normal spacing when frames follow them, and plain with half
            // spacing when they are listed alone.
            if (buildSteps) {
                CharacterStyle finalCharacterStyle;
                ParagraphStyle finalParagraphStyle;
                Length spacing;

                if (buildScenes) {
                    finalCharacterStyle = stepCharacterStyle;
                    spacing = normalPartSpacing;
                }
                else {
                    finalCharacterStyle = characterStyle;
                    spacing = halfPartSpacing;
                }

                finalParagraphStyle = outlineParagraphStyle;
                appendOutline(builder, element, counter++,
                              reusableStringBuilder, showTypes, showEnumeration,
                              finalParagraphStyle, finalCharacterStyle, spacing, document.getOutlineExtractor());
            }

            // Scenes themselves get no entry; only their frames do, and frames not visible in this
            // plot are skipped.
            if (buildScenes) {
                for (ScriptElement scene : element.getChildren()) {
                    for (ScriptElement frame : scene.getChildren()) {
                        if (!ElementManager.isVisibleInPlot(frame, plot))
                            continue;

                        ParagraphStyle finalParagraphStyle = buildSteps ? stepParagraphStyle : outlineParagraphStyle;
                        appendOutline(builder, frame, counter++,
                            reusableStringBuilder, showTypes, showEnumeration,
                            finalParagraphStyle, characterStyle, halfPartSpacing, document.getOutlineExtractor());
                    }
                }
            }
        }

        builder.finishOutline();
    }

    /**
     * Writes spacing, then an optional label and tab, then the outline text from the extractor,
     * all between beginElement and finishElement.
     */
    private void appendOutline(DocumentBuilder builder, ScriptElement element, int index,
                              StringBuilder reusableStringBuilder, boolean showTypes, boolean showEnumeration,
                              ParagraphStyle paragraphStyle, CharacterStyle characterStyle,
                              Length spacing, OutlineExtractor outlineExtractor) {
        builder.appendSpacing(index, paragraphStyle, characterStyle, spacing);
        builder.beginElement(element);

        if (showTypes || showEnumeration) {
            reusableStringBuilder.setLength(0);

            // With both options the enumeration label is used, types alone use the type label, and
            // enumeration alone uses the enumeration string.
            if (showTypes && showEnumeration)
                reusableStringBuilder.append(element.getEnumerationLabel());
            else if (showTypes)
                reusableStringBuilder.append(element.getTypeLabel());
            else
                reusableStringBuilder.append(element.getEnumerationString());

            reusableStringBuilder.append('\t');
            builder.appendElementText(reusableStringBuilder.toString(), characterStyle, paragraphStyle);
        }

        builder.appendElementText(outlineExtractor.getOutline(element), characterStyle, paragraphStyle);
        builder.finishElement(element);
    }

    /**
     * Writes spacing, then the property's localized name and its value as a localized string
     * through appendElementProperty.
     */
    private void appendProperty(I18n i18n, DocumentBuilder builder, Property property, int index,
                                StringBuilder reusableStringBuilder,
                                ParagraphStyle paragraphStyle,
                                ParagraphStyle continuationParagraphStyle,
                                CharacterStyle characterStyle, Length spacing) {
        builder.appendSpacing(index, paragraphStyle, characterStyle, spacing);
        builder.appendElementProperty(property.getLocalizedName(i18n), property.valueAsLocalizedString(i18n),
                                     characterStyle, paragraphStyle, continuationParagraphStyle,
                                     reusableStringBuilder);
    }

    /**
     * Each element gets a bold name line followed by its properties that are not null and not at
     * their default value. Text properties are appended as their own documents, and other
     * properties as "name:", a tab and the value.
     */
    private void buildElementsDocument(ScriptDocument document,
                                      ParagraphStyle paragraphStyle, CharacterStyle characterStyle,
                                      Length normalPartSpacing, Length halfPartSpacing,
                                      ScriptElementList elements,
                                      Comparator<ScriptElement> comparator,
                                      PropertyProvider propertyProvider,
                                      DocumentBuilder builder) {
        // Sorts a copy, so the caller's list keeps its order; a null comparator keeps the given
        // order.
        if (comparator != null) {
            ScriptElementList l = new ScriptElementList(elements);
            Collections.sort(l, comparator);

            elements = l;
        }

        StringBuilder reusableStringBuilder = new StringBuilder();
        ParagraphStyle complexParagraphStyle = new ParagraphStyle(paragraphStyle);
        ParagraphStyle simpleParagraphStyle = new ParagraphStyle(paragraphStyle);
        // Property lines hang at 2in: the first line starts at the numeration inset, the tab stop
        // at 2in aligns the value, and wrapped lines return to 2in.
        Length offset = new Length("2in");
        simpleParagraphStyle.setFirstLineIndent(offset.negate().add(document.getDefaultTextSettings().getNummerationInset()));
        simpleParagraphStyle.setLeftIndent(offset);

        List<TabStop> tabStops = new ArrayList<TabStop>();
        tabStops.add(new TabStop(offset, TextAlignment.LEFT));
        simpleParagraphStyle.setTabStops(Collections.unmodifiableList(tabStops));

        // Continuation lines of multi-line values start at 2in with no first-line offset, in line
        // with the value above them.
        ParagraphStyle simpleContinuationParagraphStyle = new ParagraphStyle(paragraphStyle);
        simpleContinuationParagraphStyle.setLeftIndent(offset);

        CharacterStyle titleStyle = new CharacterStyle(characterStyle.getStyleData());
        titleStyle.setFont(titleStyle.getFont().setBold(true));

        int counter = 0;
        for (int i = 0; i < elements.size(); i++) {
            ScriptElement element = elements.get(i);

            reusableStringBuilder.setLength(0);
            reusableStringBuilder.append(element.getName());
            reusableStringBuilder.append('\n');

            // Both calls pass the same index, since only the second increments the counter. For
            // the first element both zero the previous paragraph's bottom spacing; for later
            // elements they append two blank paragraphs with normal spacing.
            builder.appendSpacing(counter, complexParagraphStyle, characterStyle, normalPartSpacing);
            builder.appendSpacing(counter++, complexParagraphStyle, characterStyle, normalPartSpacing);
            builder.beginElement(element);
            builder.appendElementTitle(reusableStringBuilder.toString(), titleStyle, complexParagraphStyle);
            // Counts only properties actually written, so the first written property gets index 0
            // and follows the name line with no gap.
            int propertyCounter = 0;
            for (int j = 0; j < propertyProvider.countProperties(element); j++) {
                Property property = propertyProvider.getProperty(element, j);

                if (property == null)
                    continue;

                if (!property.isDefaultValue()) {
                    if (property instanceof TextProperty) {
                        builder.appendSpacing(propertyCounter++, complexParagraphStyle, characterStyle, halfPartSpacing);
                        builder.appendElementText(((TextProperty) property).getValue());
                    }
                    else
                        appendProperty(element.getI18n(), builder, property, propertyCounter++,
                                       reusableStringBuilder, simpleParagraphStyle,
                                       simpleContinuationParagraphStyle, characterStyle, halfPartSpacing);
                }
            }

            builder.finishElement(element);
        }
    }

    /**
     * Restyles the stored title page document with the given defaults and style collections and
     * sends the result to the builder. The field must hold a TextProperty.
     */
    private void appendTitlePage(ScriptDocument document, DocumentBuilder builder,
                                ParagraphStyle paragraphStyle, CharacterStyle characterStyle,
                                ParagraphStyleCollection paragraphStyleCollection,
                                CharacterStyleCollection characterStyleCollection,
                                int fieldID) {
        TextProperty textProperty = (TextProperty) document.findProperty(fieldID);
        DefaultDocumentFactory factory = new DefaultDocumentFactory(document.getI18n());
        builder.appendTitlePage(TextLevelManager.replaceStyles(textProperty.getValue(), paragraphStyle, characterStyle,
                                                              paragraphStyleCollection, characterStyleCollection,
                                                              factory));
    }

    /**
     * Keeps the candidates whose level is activated and whose show-title-page flag is set, in the
     * given order, and returns -1 if none is left.
     */
    private int pickBestTitlePage(ScriptDocument document, int[] fieldIDs) {
        List<Integer> newFieldIDs = new ArrayList<Integer>();

        for (int i = 0; i < fieldIDs.length; i++) {
            boolean levelActive = false;
            boolean hasPage = false;

            // title page fields: 210 expose, 211 treatment, 212 script
            switch (fieldIDs[i]) {
            case 210:
                levelActive = document.isLevelStepsActivated();
                hasPage = document.getValue(ScriptElementFactory.kShowTitlePageInExposePropertyInfo);
                break;
            case 211:
                levelActive = document.isLevelScenesActivated();
                hasPage = document.getValue(ScriptElementFactory.kShowTitlePageInTreatmentPropertyInfo);
                break;
            case 212:
                levelActive = document.isLevelFramesActivated();
                hasPage = document.getValue(ScriptElementFactory.kShowTitlePageInScriptPropertyInfo);
                break;
            }

            if (!levelActive || !hasPage)
                continue;

            newFieldIDs.add(fieldIDs[i]);
        }

        // Compares each kept field with a freshly generated title page and returns the first that
        // differs from it; if none differs, the first kept field is used. Example: candidates
        // {212, 211} both kept, 212 equal to the generated page and 211 not, gives 211.
        if (newFieldIDs.size() == 0)
            return -1;

        TextSettings textSettings = document.getDefaultTextSettings();
        ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
        CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();
        DefaultDocumentFactory factory = new DefaultDocumentFactory(document.getI18n());
        Document generatedTitlePage = factory.createDocument(defaultParagraphStyle, defaultCharacterStyle);
        document.generateTitlePage(generatedTitlePage, defaultParagraphStyle, defaultCharacterStyle);

        for (int fieldID : newFieldIDs) {
            Document textPropertyPage = ((TextProperty) document.findProperty(fieldID)).getValue();

            if (!TextLevelManager.titlePagesAreEqual(generatedTitlePage, textPropertyPage))
                return fieldID;
        }

        return newFieldIDs.get(0);
    }

    /**
     * LEFT_IN_TEXT and NONE are not margin modes, so they never use the "first" paragraph style.
     */
    private boolean isMarginNumberingMode(NumberingMode mode) {
        return mode == NumberingMode.LEFT_IN_MARGIN
               || mode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN;
    }

    /**
     * Shared setup and left-number output for both heading kinds. Subclasses call beginHeading,
     * write numbering and text parts, and call finishHeading.
     */
    private static abstract class HeadingGenerator {
        protected final NumberingMode fNumberingMode;
        protected final boolean fGenerateAutoSubFrameNumbers;
        protected final SceneHeadingLayout fHeadingLayout;
        protected final CharacterStyle fNormalStyle;
        protected final CharacterStyle fNumberingStyle;
        protected final CharacterStyle fHeadingStyle;
        protected final CharacterStyle fWhitespaceStyle;
        protected final ParagraphStyle fHeadingParagraphStyle;

        protected HeadingGenerator(NumberingMode numberingMode, boolean autoSubFrameNumbers,
                                  SceneHeadingLayout headingLayout,
                                  CharacterStyle normalCharacterStyle, CharacterStyle inlineNumberStyle,
                                  CharacterStyle headingStyle, ParagraphStyle headingParagraphStyle) {
            fNumberingMode = numberingMode;
            fGenerateAutoSubFrameNumbers = autoSubFrameNumbers;
            fHeadingLayout = headingLayout;
            fNormalStyle = new CharacterStyle(normalCharacterStyle);
            fNormalStyle.setUnderlined(null);
            fNormalStyle.setStrikeThrough(null);
            fNormalStyle.setBackgroundColor(Color.WHITE);

            fNumberingStyle = inlineNumberStyle;
            fHeadingStyle = headingStyle;
            fHeadingParagraphStyle = headingParagraphStyle;

            // Keeps the default character style but takes the heading's font and drops underline,
            // strike-through and background colour, so a leading tab shows no decoration and has
            // the heading's metrics.
            fWhitespaceStyle = new CharacterStyle(normalCharacterStyle);
            fWhitespaceStyle.setFont(headingStyle.getFont());
            fWhitespaceStyle.setUnderlined(null);
            fWhitespaceStyle.setStrikeThrough(null);
            fWhitespaceStyle.setBackgroundColor(Color.WHITE);
        }

        public abstract void generateHeading(DocumentBuilder documentBuilder, ScriptElement e);

        /**
         * Writes the number in the margin form or inline form as the mode requires and returns the
         * number text, which is empty when the mode is NONE or the element gets no number. The
         * returned text lets callers repeat the number on the right.
         */
        protected String generateLeftNumbering(DocumentBuilder documentBuilder, ScriptElement e,
                                              boolean withTab) {
            String number = "";

            if (fNumberingMode != NumberingMode.NONE && appendNumber(e))
                number = e.getEnumerationString();

            // Margin modes write the number and a tab in the numbering style, with no paragraph
            // style; the "first" style's layout places them in the margin.
            if (fNumberingMode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN
                || fNumberingMode == NumberingMode.LEFT_IN_MARGIN) {
                documentBuilder.appendHeadingPart(number, fNumberingStyle, null);
                documentBuilder.appendHeadingPart("\t", fNumberingStyle, null);
            }
            else {
                if (withTab)
                    documentBuilder.appendHeadingPart("\t", fWhitespaceStyle, null);

                // Inline numbers get a dot unless they already end in one, then a space in heading
                // style: "12" becomes "12. " and "12." becomes "12. ".
                if (fNumberingMode == NumberingMode.LEFT_IN_TEXT) {
                    documentBuilder.appendHeadingPart(number, fNumberingStyle, null);

                    if (!number.endsWith("."))
                        documentBuilder.appendHeadingPart(".", fNumberingStyle, null);

                    documentBuilder.appendHeadingPart(" ", fHeadingStyle, null);
                }
            }

            return number;
        }

        /**
         * With automatic sub-frame numbers off, a frame at index above zero is numbered only if it
         * has a non-empty locked enumeration; all other elements are numbered.
         */
        private boolean appendNumber(ScriptElement e) {
            if (!fGenerateAutoSubFrameNumbers && e instanceof Frame && e.getIndex() > 0) {
                String number = e.getLockedEnumeration();
                return number != null && number.length() > 0;
            }

            return true;
        }
    }

    /**
     * Writes a full heading paragraph: left numbering with a tab, the frame's heading text from
     * property 278, either converted to the target layout or restyled, and for
     * LEFT_AND_RIGHT_IN_MARGIN tabs and the number again on the right.
     */
    private static class FrameHeadingGenerator extends HeadingGenerator {
        private final DocumentFactory fDocumentFactory;
        private final SceneHeadingLayoutConverter fHeadingConverter;
        private final SceneHeadingLayout fCurrentHeadingLayout;

        FrameHeadingGenerator(DocumentFactory documentFactory, NumberingMode numberingMode,
                             boolean autoSubFrameNumbers, SceneHeadingLayout currentHeadingLayout,
                             SceneHeadingLayout headingLayout,
                             CharacterStyle normalCharacterStyle, CharacterStyle inlineNumberStyle,
                             CharacterStyle headingStyle, ParagraphStyle headingParagraphStyle) {
            super(numberingMode, autoSubFrameNumbers, headingLayout,
                  normalCharacterStyle, inlineNumberStyle, headingStyle, headingParagraphStyle);

            fDocumentFactory = documentFactory;
            fHeadingConverter = new SceneHeadingLayoutConverter();
            fCurrentHeadingLayout = currentHeadingLayout;
        }

        public void generateHeading(DocumentBuilder documentBuilder, ScriptElement e) {
            documentBuilder.beginHeading(DocumentBuilder.HeadingStyle.HEADING, fHeadingStyle, fHeadingParagraphStyle);
            String number = generateLeftNumbering(documentBuilder, e, true);

            // A scene with children takes its heading from its first child, so it uses the first
            // frame's heading text.
            if(e instanceof Scene && e.hasChildren())
                e = e.getChildren().get(0);

            if (e instanceof Frame) {
                TextProperty textProperty = (TextProperty) e.findProperty(278);
                boolean tabNeeded = true;

                if (textProperty != null) {
                    String text;
                    Document heading;
                    Document oldHeading = textProperty.getValue();

                    // Converts only when the layouts differ; otherwise the stored heading is
                    // restyled with the heading paragraph and character styles.
                    if (fCurrentHeadingLayout != fHeadingLayout) {
                        heading = fDocumentFactory.createDocument(fHeadingParagraphStyle, fHeadingStyle);
                        fHeadingConverter.convertSceneHeading(e,
                                fCurrentHeadingLayout, fHeadingLayout,
                                new StringBuilder(), heading, fHeadingStyle, true);

                        text = heading.getText();
                    }
                    else {
                        heading = TextLevelManager.replaceStyles(oldHeading, fHeadingParagraphStyle,
                                                                fHeadingStyle, fDocumentFactory);

                        text = heading.getText();
                    }

                    documentBuilder.appendHeadingPart(heading);
                    // A heading whose text already contains a tab needs one tab fewer to reach the
                    // right number.
                    tabNeeded = !text.contains("\t");
                }

                // For a frame this adds one or two tabs before the right number; with the tab
                // below, a heading without a tab gets three tabs before the number and one with a
                // tab gets two.
                if (fNumberingMode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN) {
                    if (tabNeeded)
                        documentBuilder.appendHeadingPart("\t", fHeadingStyle, null);

                    documentBuilder.appendHeadingPart("\t", fHeadingStyle, null);
                }
            }

            // Elements other than frames get just this single tab before the right number.
            if (fNumberingMode == NumberingMode.LEFT_AND_RIGHT_IN_MARGIN) {
                documentBuilder.appendHeadingPart("\t", fHeadingStyle, null);
                documentBuilder.appendHeadingPart(number, fNumberingStyle, null);
            }

            documentBuilder.finishHeading(DocumentBuilder.HeadingStyle.HEADING, fHeadingStyle, fHeadingParagraphStyle);
        }
    }

    /**
     * Writes only the left number with no leading tab; NUMBERING_ONLY adds no newline, so the
     * element's text continues in the same paragraph.
     */
    private static class InlineNumberHeadingGenerator extends HeadingGenerator {
        InlineNumberHeadingGenerator(NumberingMode numberingMode, boolean autoSubFrameNumbers,
                                    SceneHeadingLayout headingLayout,
                                    CharacterStyle normalCharacterStyle, CharacterStyle inlineNumberStyle,
                                    CharacterStyle headingStyle, ParagraphStyle headingParagraphStyle) {
            super(numberingMode, autoSubFrameNumbers, headingLayout,
                  normalCharacterStyle, inlineNumberStyle, headingStyle, headingParagraphStyle);
        }

        public void generateHeading(DocumentBuilder documentBuilder, ScriptElement e) {
            documentBuilder.beginHeading(DocumentBuilder.HeadingStyle.NUMBERING_ONLY, fHeadingStyle, fHeadingParagraphStyle);
            generateLeftNumbering(documentBuilder, e, false);

            documentBuilder.finishHeading(DocumentBuilder.HeadingStyle.NUMBERING_ONLY, fHeadingStyle, fHeadingParagraphStyle);
        }
    }
}
