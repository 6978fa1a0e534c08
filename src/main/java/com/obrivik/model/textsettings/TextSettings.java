package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.AsynchronousRunner;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.NumberingMode;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.text.pagemodel.FootnoteNumberScope;
import com.obrivik.text.pagemodel.FootnoteSettings;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.NamedStyleCollection;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.StyleSet;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.Length;
import com.obrivik.util.ListenerList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class TextSettings extends ScriptElement {
    /**
     * List of all paragraph styles currently in use within the document.
     * 
     * @see TextSettings#fCharacterStyles
     * @see TextSettings#addParagraphStyle(ParagraphStyle, String)
     * @see TextSettings#getParagraphStyle(String)
     * @see TextSettings#getDefaultParagraphStyle()
     */
    public static class ParagraphStyleCollection implements NamedStyleCollection<ParagraphStyle> {
        /** The named paragraph styles, keyed by name. */
        private final HashMap<String, ParagraphStyle> fStyles = new HashMap<String, ParagraphStyle>();

        /** Contains all anonymous (unnamed) paragraph styles for this TextSettings. */
        private final StyleSet<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property> fAnonymousStyles = new StyleSet<ParagraphStyle, ParagraphStyleData, ParagraphStyle.Property>();

        /**
         * Constructor generating an empty ParagraphStyleCollection.
         */
        ParagraphStyleCollection() {
            // empty.
        }

        public final boolean containsKey(String aName) {
            return fStyles.containsKey(aName);
        }

        @Override
        public final ParagraphStyle getStyle(String aName) {
            return fStyles.get(aName);
        }

        @Override
        public final Collection<ParagraphStyle> getStyles() {
            // This is the HashMap's live view, in no defined order. Removing through it changes
            // the collection.
            return fStyles.values();
        }

        public final Collection<String> getNames() {
            // This is a live view of the names. Removing a name here removes its style.
            return fStyles.keySet();
        }

        final void put(String aName, ParagraphStyle aStyle) {
            fStyles.put(aName, aStyle);
        }

        /**
         * Names that are not present are ignored.
         */
        final void remove(Collection<String> aNamesToDrop) {
            for (String name : aNamesToDrop) {
                fStyles.remove(name);
            }
        }

        /**
         * When the data equals the base style's own data, the base style itself is returned.
         * Otherwise an anonymous style is looked up in fAnonymousStyles and created and added only
         * when it is absent. Anonymous styles are never removed by remove().
         */
        public final ParagraphStyle getStyle(ParagraphStyle aBaseStyle, ParagraphStyleData aData) {
            if (aBaseStyle.getStyleData().equals(aData)) {
                return aBaseStyle;
            }
            ParagraphStyle style = fAnonymousStyles.get(aBaseStyle, aData, null);
            if (style == null) {
                style = new ParagraphStyle(aBaseStyle, aData);
                fAnonymousStyles.add(style);
            }
            return style;
        }

        /** Empty instance. */
        public static final ParagraphStyleCollection EMPTY = new ParagraphStyleCollection();
    }

    /**
     * List of all character styles currently in use within the document
     * 
     * @see TextSettings#fParagraphStyles
     * @see TextSettings#addCharacterStyle(CharacterStyle, String)
     * @see TextSettings#getCharacterStyle(String)
     * @see TextSettings#getDefaultCharacterStyle()
     */
    public static class CharacterStyleCollection implements NamedStyleCollection<CharacterStyle> {
        /** The named character styles, keyed by name. */
        private final HashMap<String, CharacterStyle> fStyles = new HashMap<String, CharacterStyle>();

        /** Contains all anonymous (unnamed) character styles for this TextSettings. */
        private final StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> fAnonymousStyles = new StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property>();

        public final boolean containsKey(String aName) {
            return fStyles.containsKey(aName);
        }

        @Override
        public final CharacterStyle getStyle(String aName) {
            return fStyles.get(aName);
        }

        @Override
        public final Collection<CharacterStyle> getStyles() {
            return fStyles.values();
        }

        public final Collection<String> getNames() {
            return fStyles.keySet();
        }

        public final void put(String aName, CharacterStyle aStyle) {
            fStyles.put(aName, aStyle);
        }

        final void remove(Collection<String> aNamesToDrop) {
            for (String name : aNamesToDrop) {
                fStyles.remove(name);
            }
        }

        /**
         * When the data equals the base style's own data, the base style itself is returned.
         * Otherwise an anonymous style is looked up in fAnonymousStyles and created and added only
         * when it is absent.
         */
        public final CharacterStyle getStyle(CharacterStyle aBaseStyle, CharacterStyleData aData) {
            if (aBaseStyle.getStyleData().equals(aData)) {
                return aBaseStyle;
            }
            CharacterStyle style = fAnonymousStyles.get(aBaseStyle, aData, null);
            if (style == null) {
                style = new CharacterStyle(aBaseStyle, aData);
                fAnonymousStyles.add(style);
            }
            return style;
        }

        public final StyleSet<CharacterStyle, CharacterStyleData, CharacterStyle.Property> getAnonymousStyles() {
            return fAnonymousStyles;
        }

        /** Empty instance. */
        public static final CharacterStyleCollection EMPTY = new CharacterStyleCollection();
    }

    /** Interface to be implemented by classes to receive notifications about property changes. */
    public interface TextSettingsListener {
        /** @see TextSettings#adoptTextStyleSettings() */
        void textStylesChanged(TextSettings aSettings);

        /** @see TextSettings#notifyPropertyChanged(ScriptElement, PropertyEvent) */
        void propertyChanged(ScriptElement aContainer, PropertyEvent aEvent);
    }

    /** The logger instance used by this class for reporting exceptions, warnings, etc. */
    protected static final Logger sLogger = Logger.getLogger(TextSettings.class);

    /** List of all paragraph styles currently in use within the document. */
    private final ParagraphStyleCollection fParagraphStyles;
    /** List of all character styles currently in use within the document */
    private final CharacterStyleCollection fCharacterStyles;
    /** The value of the standard size for scene parts, 14pt. */
    protected Length fNormalPartSpacing = new Length("14pt");
    /** The value of the half standard size for scene parts. Thus 7pt. */
    protected Length fHalfPartSpacing = new Length("7pt");
    /** The inset distance for the numbering, 0.4 inch. */
    protected Length fNummerationInset = new Length("0.4in");
    /** Set true at the end of finishInit(). */
    private boolean fConstructionComplete = false;
    /** Set true when scheduling a style update, set false when running it */
    private boolean fTextStyleAdoptionScheduled = false;
    /** The AsyncRunner which will run later (asynchronously) the text style adoption code. */
    private AsynchronousRunner fAsynchronousRunner;
    /** Runnable used to update the currently active text styles after some change. */
    private final Runnable fAdoptTextStylesRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before adopting, so a request arriving while this run is in
            // progress can schedule a new run instead of being dropped.
            fTextStyleAdoptionScheduled = false;
            adoptTextStyleSettings();
        }
    };
    /**
     * Set while adoptTextStyleSettings() is running. Protects against reentrance.
     */
    private boolean fAdoptingTextStyleSettings = false;

    public static final String kBaseName = "base";
    public static final String kTitleName = "title";

    public static final String kHeadingName = "heading";
    public static final String kHeading1Name = "heading1";
    public static final String kHeading2Name = "heading2";
    public static final String kHeading3Name = "heading3";
    public static final String kHeading4Name = "heading4";
    public static final String kHeading5Name = "heading5";
    public static final String kHeading6Name = "heading6";
    public static final String kHeading7Name = "heading7";
    public static final String kHeading8Name = "heading8";
    public static final String kHeading9Name = "heading9";
    public static final String kNormalName = "normal";
    public static final String kQuoteName = "quote";
    public static final String kFootnoteName = "footnote";
    public static final String kShotName = "shot";

    /**
     * Names of styles that are kept when the document type changes.
     */
    public static final String kHeadingNumberingName = "heading number";
    public static final String kInlineNumberingName = "inline number";
    public static final String kFirstName = "first";
    public static final String kListName = "list";

    protected static final Length kNumberingIndentLeft = new Length("-0.75in");
    protected static final Length kNumberingIndentRight = new Length("0.1in");

    private final ListenerList<TextSettingsListener> fListeners;

    TextSettings(I18n aI18n, UUID aID, String aDefaultParagraphStyle, String aDefaultCharacterStyle) {
        super(aI18n, getTypeLabel(aI18n), ChildrenMode.kOwnsChildren, aID);
        fParagraphStyles = new ParagraphStyleCollection();
        fCharacterStyles = new CharacterStyleCollection();
        fDefaultParagraphStyleName = aDefaultParagraphStyle;
        fDefaultCharacterStyleName = aDefaultCharacterStyle;
        fListeners = new ListenerList<TextSettingsListener>();
    }

    /**
     * The copy starts with empty style maps and no listeners. The styles are rebuilt through init
     * or synchronization, not copied from aSrc.
     */
    TextSettings(I18n aI18n, TextSettings aSrc, CloneFactory aFactory) {
        super(aI18n, getTypeLabel(aI18n), aSrc, true, aFactory);
        fParagraphStyles = new ParagraphStyleCollection();
        fCharacterStyles = new CharacterStyleCollection();
        fDefaultParagraphStyleName = aSrc.fDefaultParagraphStyleName;
        fDefaultCharacterStyleName = aSrc.fDefaultCharacterStyleName;
        fListeners = new ListenerList<TextSettingsListener>();
    }

    public static String getTypeLabel(I18n aI18n) {
        return aI18n.format(com.obrivik.model.Messages.TEXT_SETTINGS_TYPE_LABEL);
    }

    @Override
    public boolean acceptsChild(ScriptElement aNewChild, ScriptElementList aChildren) {
        return aNewChild instanceof TextSettingsTemplate;
    }

    @Override
    protected void notifyElementAdded(ScriptElement aElement,
                    ScriptElementList aList, int aIndex, ScriptElement aNewChild) {
        // Only paragraph settings added after construction cause the styles to be synchronized.
        // During construction, initTextStyles does the synchronizing. The styles for the new name
        // exist before the parent is notified.
        if (fConstructionComplete && (aNewChild instanceof ParagraphSettings)) {
            synchronizeStylesToTemplateChildren();
            scheduleTextStyleAdoption();
        }
        super.notifyElementAdded(aElement, aList, aIndex, aNewChild);
    }

    @Override
    protected void notifyPropertyChanged(ScriptElement aContainer, PropertyEvent aEvent) {
        // Update styles when some text setting affecting style changes or when a new template becomes
        // the active template.
        if ((aEvent.getPropertyID() != PropertyIDs.NAME) && fConstructionComplete && !fAdoptingTextStyleSettings) {
            scheduleTextStyleAdoption();
        }
        for (TextSettingsListener listener : fListeners) {
            listener.propertyChanged(aContainer, aEvent);
        }
        super.notifyPropertyChanged(aContainer, aEvent);
    }

    @Override
    protected void notifyUndoableEditHappened(ScriptElement aContainer, UndoableEditEvent aEvent) {
        // Edits made while the styles are being adopted are not passed on as undoable edits.
        if (!fAdoptingTextStyleSettings) {
            super.notifyUndoableEditHappened(aContainer, aEvent);
        }
    }

    /**
     * An out-of-range stored index falls back to the first child. Throws when there are no
     * children, or when the selected child is not a TextSettingsTemplate.
     */
    public final TextSettingsTemplate getCurrentTemplate() {
        if (hasChildren()) {
            int index = getValue(ScriptElementFactory.kLayoutTemplateIndexPropertyInfo);
            if ((index < 0) || (index >= getChildren().size())) {
                index = 0;
            }
            ScriptElement child = getChildren().get(index);
            if (child instanceof TextSettingsTemplate) {
                return (TextSettingsTemplate) child;
            }
        }
        throw new RuntimeException("getCurrentTemplate() called without any children!");
    }

    public final TextSettingsTemplate resolveEffectiveTemplate() {
        return resolveEffectiveTemplate(getCurrentTemplate());
    }

    /**
     * Follows chains of proxies until it reaches a template that is not a proxy. Each hop reads
     * the proxied settings' own current template and can throw as getCurrentTemplate does.
     */
    public static final TextSettingsTemplate resolveEffectiveTemplate(TextSettingsTemplate aTemplate) {
        while (aTemplate instanceof ProxyTextSettingsTemplate) {
            final ProxyTextSettingsTemplate tmpl = (ProxyTextSettingsTemplate) aTemplate;
            final TextSettings textSettings = tmpl.getProxiedTextSettings();
            aTemplate = textSettings.getCurrentTemplate();
        }
        return aTemplate;
    }

    /**
     * Searches from the end, so the last non-built-in template wins. Returns -1 when there is
     * none.
     */
    public final int getUserTemplateIndex() {
        ScriptElementList children = getChildren();
        for (int index = children.size() - 1; index >= 0; index--) {
            ScriptElement child = children.get(index);
            if ((child instanceof TextSettingsTemplate)
                && !((TextSettingsTemplate) child).isBuiltIn()) {
                return index;
            }
        }
        return -1;
    }

    public final TextSettingsTemplate getUserTemplate() {
        int index = getUserTemplateIndex();
        // The cast holds because getUserTemplateIndex only returns indexes of TextSettingsTemplate
        // children.
        return (index >= 0) ? (TextSettingsTemplate) getChildren().get(index) : null;
    }

    protected abstract String getStandardLayoutTemplateName(DocumentType aDocumentType);

    /**
     * Returns the index of the last built-in template whose name equals the subclass's standard
     * name for the document type, or -1.
     */
    public final int getStandardPageTemplateIndex(DocumentType aDocumentType) {
        ScriptElementList children = getChildren();
        String templateName = getStandardLayoutTemplateName(aDocumentType);
        for (int index = children.size() - 1; index >= 0; index--) {
            ScriptElement child = children.get(index);
            if ((child instanceof TextSettingsTemplate)) {
                TextSettingsTemplate typedChild = ((TextSettingsTemplate) child);
                if (typedChild.isBuiltIn() && templateName.equals(typedChild.getName())) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Identifies suitable "Letter" paper size on basis of current default Locale.
     * 
     * @return true if user's country is US or Canada, false otherwise (A4).
     */
    protected final boolean preferUsLetterPaperSize() {
        // Compares the default locale's country code, for example en_US gives "US" and true, while
        // de_DE gives false and A4.
        String language = Locale.getDefault().getCountry();
        return "US".equals(language) || "CA".equals(language);
    }

    /**
     * Uses the first non-built-in template in child order. An existing user template only gets
     * paragraph settings for missing spec names, and each addition is logged.
     */
    private void createUserTemplateIfNecessary(DocumentType aDocumentType) {
        // An existing user template is kept; only missing paragraph settings are added to it
        TextSettingsTemplate userTemplate = null;
        for (final ScriptElement child : getChildren()) {
            if (child instanceof TextSettingsTemplate) {
                final TextSettingsTemplate tst = (TextSettingsTemplate) child;
                if (!tst.isBuiltIn()) {
                    userTemplate = tst;
                    break;
                }
            }
        }
        if (userTemplate == null) {
            createUserTemplate(aDocumentType);
        }
        else {
            initParagraphSettings(userTemplate,
                            getDefaultParagraphSpecs(aDocumentType),
                            true);
        }
    }

    protected abstract ParagraphSettingsSpec[] getDefaultParagraphSpecs(DocumentType aDocumentType);

    protected abstract void createDefaultTemplates(DocumentType aDocumentType);

    protected abstract TextSettingsTemplate createUserTemplate(DocumentType aDocType);

    protected final TextSettingsTemplate createTemplate(String aName, boolean aBuiltIn,
                    Length aPageWidth, Length aPageHeight, Length aLeftMargin, Length aRightMargin,
                    Length aTopMargin, Length aBottomMargin, Length aHeaderPosition, Length aFooterPosition, Length aNumberingPosLeft,
                    Length aNumberingPosRight, ParagraphSettingsSpec aParagraphSpecs[], String aFontName,
                    int aFontSize, Length aLineSpacing, double aScaling, String aDescription) {
        // The paragraph settings are added to the template before the template is attached to this
        // element.
        TextSettingsTemplate template = createTemplate(aBuiltIn);
        template.setValueNoUndo(this, PropertyIDs.NAME, aName);
        template.setValueNoUndo(this, PropertyIDs.PAGE_WIDTH, aPageWidth);
        template.setValueNoUndo(this, PropertyIDs.PAGE_HEIGHT, aPageHeight);
        template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_LEFT, aLeftMargin);
        template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_RIGHT, aRightMargin);
        template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_TOP, aTopMargin);
        template.setValueNoUndo(this, PropertyIDs.PAGE_MARGIN_BOTTOM, aBottomMargin);
        /*
         * Separate header/footer positions for even/odd pages are not supported here, so both are set
         * from the aFooter/aHeaderPosition parameters.
         */
        template.getHeaderSettingsForEvenPages().setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SPACING, aHeaderPosition);
        template.getHeaderSettingsForOddPages().setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SPACING, aHeaderPosition);
        template.getFooterSettingsForEvenPages().setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SPACING, aFooterPosition);
        template.getFooterSettingsForOddPages().setValueNoUndo(this, PropertyIDs.PAGE_HEADER_FOOTER_SPACING, aFooterPosition);
        template.setValueNoUndo(this, PropertyIDs.LAYOUT_NUMBERING_POS_LEFT, aNumberingPosLeft);
        template.setValueNoUndo(this, PropertyIDs.LAYOUT_NUMBERING_POS_RIGHT, aNumberingPosRight);
        template.setValueNoUndo(this, PropertyIDs.LAYOUT_FONT_NAME, aFontName);
        template.setValueNoUndo(this, PropertyIDs.LAYOUT_FONT_SIZE, aFontSize);
        template.setValue(this, PropertyIDs.PARAGRAPH_LINE_SPACING, aLineSpacing);
        template.setValueNoUndo(this, PropertyIDs.DESCRIPTION, aDescription);
        initParagraphSettings(template, aParagraphSpecs, false);
        getChildren().add(template);
        return template;
    }

    protected final TextSettingsTemplate createTemplate(boolean aIsBuiltIn) {
        return ScriptElementFactory.createTextSettingsTemplate(null, this, aIsBuiltIn);
    }

    protected final void initParagraphSettings(TextSettingsTemplate aTemplate,
                    ParagraphSettingsSpec aParagraphSpecs[], boolean aLogAdded) {
        for (ParagraphSettingsSpec spec : aParagraphSpecs) {
            if (addParagraphSettings(aTemplate, spec) && aLogAdded) {
                Logger.getLogger(getClass()).info(
                    "Added missing ParagraphSettings to template '" + aTemplate.getName()
                        + "' for spec '" + spec.name + "'");
            }
        }
    }

    /**
     * The description is optional and is only stored when it is non-null.
     */
    public final void addProxyTextSettingsTemplate(final TextSettings aProxiedTextSettings,
                    final String aLabel,
                    final String aDescription) {
        TextSettingsTemplate proxyTemplate = ScriptElementFactory.createProxyTextSettingsTemplate(null, aProxiedTextSettings);
        proxyTemplate.setName(aLabel);
        if (aDescription != null) {
            proxyTemplate.setValueNoUndo(null, PropertyIDs.DESCRIPTION, aDescription);
        }
        getChildren().add(proxyTemplate);
    }

    /**
     * Rebuilds all templates for the new document type and keeps proxy templates. The IDs of the
     * current template and the user template are captured before the children are removed. The
     * recreated user template takes over the old user ID, so the selection lookup below can find
     * it again.
     */
    public final void documentTypeChanged(DocumentType aDocumentType) {
        final UUID id = getCurrentTemplate().getID();
        UUID userTemplateID = null;
        int userTemplateIndex = getUserTemplateIndex();
        if (userTemplateIndex >= 0) {
            userTemplateID = getChildren().get(userTemplateIndex).getID();
        }
        for (int index = getChildren().size() - 1; index >= 0; index--) {
            if (!(getChildren().get(index) instanceof ProxyTextSettingsTemplate)) {
                getChildren().remove(index);
            }
        }
        createDefaultTemplates(aDocumentType);
        TextSettingsTemplate userTemplate = createUserTemplate(aDocumentType);
        if (userTemplateID != null) {
            userTemplate.setID(userTemplateID);
        }
        CharacterStyle defaultCharacterStyle = getCharacterStyle(kBaseName);
        ParagraphStyle defaultParagraphStyle = getParagraphStyle(kBaseName);
        HashSet<String> usedStyles = new HashSet<String>();
        // Every paragraph-settings name found under any template counts as in use. A new,
        // non-empty name gets copies of the base paragraph and character styles. Only the
        // paragraph map is checked, which relies on both maps always holding the same names.
        for (ScriptElement child : getChildren()) {
            for (final ScriptElement paragraphSettings2 : child.getChildren()) {
                final String styleName = paragraphSettings2.getName();
                usedStyles.add(styleName);
                if ((getParagraphStyle(styleName) != null)
                    || ((styleName == null) || (styleName.length() <= 0))) {
                    continue;
                }
                addCharacterStyle(defaultCharacterStyle, styleName);
                addParagraphStyle(defaultParagraphStyle, styleName);
            }
        }
        // Remove styles that are no longer in use, keeping styles with protected names
        HashSet<String> removedStyles = new HashSet<String>(fCharacterStyles.getNames());
        removedStyles.addAll(fParagraphStyles.getNames());
        removedStyles.removeAll(usedStyles);
        removedStyles.remove(kBaseName);
        removedStyles.remove(kHeadingNumberingName);
        removedStyles.remove(kInlineNumberingName);
        removedStyles.remove(kFirstName);
        removedStyles.remove(kListName);
        fCharacterStyles.remove(removedStyles);
        fParagraphStyles.remove(removedStyles);

        initDefaults(aDocumentType);

        // Try to find the old template in the new list of templates and restore selection.
        boolean foundIt = false;
        for (int index = 0; index < getChildren().size(); index++) {
            if (getChildren().get(index).getID().equals(id)) {
                setValueNoUndo(this, PropertyIDs.LAYOUT_TEMPLATE_INDEX, index);
                foundIt = true;
                break;
            }
        }
        // If the old current template was not recreated, the user template is selected. When there
        // is none, the stored index is left as it was.
        if (!foundIt) {
            userTemplateIndex = getUserTemplateIndex();
            if (userTemplateIndex >= 0) {
                setValueNoUndo(this, PropertyIDs.LAYOUT_TEMPLATE_INDEX,
                    userTemplateIndex);
            }
        }
    }

    protected void initDefaults(DocumentType aDocumentType) {
        // default does nothing, subclasses may override to set specific defaults.
    }

    @Override
    public boolean alwaysSaveValue(Property aProperty) {
        switch (aProperty.getID()) {
        // These are saved even when equal to their default value.
        case PropertyIDs.LAYOUT_SHOW_NUMBERS:
        case PropertyIDs.LAYOUT_NUMBERING_PLACEMENT:
        case PropertyIDs.LAYOUT_SHOW_SUB_NUMBERS:
        case PropertyIDs.LAYOUT_FOOTNOTES_NUMBER_SCOPE:
            return true;
        default:
            return super.alwaysSaveValue(aProperty);
        }
    }

    /**
     * Defaults come first, then the templates, then the styles, because initTextStyles requires
     * the templates to exist.
     */
    public final void init(DocumentType aDocumentType) {
        initDefaults(aDocumentType);
        createDefaultTemplates(aDocumentType);
        initTextStyles();
    }

    /**
     * The order matters. Templates are completed before fConstructionComplete is set, so adding
     * the user template or its paragraph settings does not schedule an adoption. The runner is
     * stored before the first adoption, which itself runs synchronously.
     */
    public final void finishInit(DocumentType aDocumentType, AsynchronousRunner aAsynchronousRunner) {
        createUserTemplateIfNecessary(aDocumentType);
        selectDefaultTemplateIfNecessary();
        fConstructionComplete = true;
        fAsynchronousRunner = aAsynchronousRunner;
        adoptTextStyleSettings();
    }

    /**
     * A stored index that differs from the default is kept, for example one that was already read
     * in. Otherwise the first template that isSuitableDefaultTemplate accepts is selected, and
     * index 0 is the fallback even when that child is built in.
     */
    protected void selectDefaultTemplateIfNecessary() {
        IntegerProperty proxyProp = (IntegerProperty) findProperty(PropertyIDs.LAYOUT_TEMPLATE_INDEX);
        if (!proxyProp.isDefaultValue()) {
            return; // done: template index has already been set
        }
        final ScriptElementList children = getChildren();
        for (int index = 0; index < children.size(); index++) {
            ScriptElement child = children.get(index);
            if (child instanceof TextSettingsTemplate) {
                if (isSuitableDefaultTemplate((TextSettingsTemplate) child)) {
                    proxyProp.setValueNoUndo(this, index);
                    return;
                }
            }
        }
        proxyProp.setValueNoUndo(this, 0); // use first template as last resort
    }

    protected boolean isSuitableDefaultTemplate(TextSettingsTemplate aTemplate) {
        return !aTemplate.isBuiltIn();
    }

    /**
     * The base styles must be added first, because synchronizeStylesToTemplateChildren returns
     * early without them. Throws when no templates exist, so init creates the default templates
     * before calling this.
     */
    public final void initTextStyles() {
        // Add two basic styles
        ParagraphStyle dummyParagraphStyle = new ParagraphStyle(new ParagraphStyleData());
        dummyParagraphStyle.setName(kBaseName);
        addParagraphStyle(dummyParagraphStyle);
        CharacterStyle dummyCharacterStyle = new CharacterStyle(new CharacterStyleData());
        dummyCharacterStyle.setName(kBaseName);
        addCharacterStyle(dummyCharacterStyle);

        if (!hasChildren()) {
            throw new RuntimeException("TextSettings is supposed to contain TextSettingsTemplate at the point when initTextStyles() is called.");
        }

        synchronizeStylesToTemplateChildren();

        // Base heading numbering style on the primary heading character style
        CharacterStyle characterStyle = getCharacterStyle(ScriptTextSettings.kPrimaryHeadingSpec.name);
        if (characterStyle != null) {
            addCharacterStyle(characterStyle, kHeadingNumberingName);
        }

        // Base inline numbering on default character style
        CharacterStyle dcs = getDefaultCharacterStyle();
        if (dcs != null) {
            addCharacterStyle(dcs, kInlineNumberingName);
        }

        // The "first" and "list" styles are copies of the default styles. They rely on the default
        // style names being present once synchronization has run.
        addParagraphStyle(getDefaultParagraphStyle(), kFirstName);
        addCharacterStyle(getDefaultCharacterStyle(), kFirstName);
        addParagraphStyle(getDefaultParagraphStyle(), kListName);
        addCharacterStyle(getDefaultCharacterStyle(), kListName);
    }

    /**
     * Gives each non-empty paragraph-settings name under any template a copy of the base paragraph
     * and character styles. Existing styles are kept. Does nothing before the base styles exist.
     */
    final void synchronizeStylesToTemplateChildren() {
        ParagraphStyle defaultPStyle = getParagraphStyle(kBaseName);
        CharacterStyle defaultCStyle = getCharacterStyle(kBaseName);
        if ((defaultPStyle == null) || (defaultCStyle == null)) {
            return; // not yet fully initialized.
        }
        for (ScriptElement child : getChildren()) {
            for (ScriptElement childChild : child.getChildren()) {
                String name = childChild.getName();
                if ((getParagraphStyle(name) == null)
                    && (name != null && name.length() > 0)) {
                    addCharacterStyle(defaultCStyle, name);
                    addParagraphStyle(defaultPStyle, name);
                }
            }
        }
    }

    /**
     * At most one asynchronous adoption is queued at a time. Until finishInit supplies a runner,
     * adoption runs at once on the calling thread.
     */
    public final void scheduleTextStyleAdoption() {
        if (fTextStyleAdoptionScheduled) {
            return;
        }
        if (fAsynchronousRunner != null) {
            fTextStyleAdoptionScheduled = true;
            fAsynchronousRunner.run(fAdoptTextStylesRunnable);
        }
        else {
            fAdoptTextStylesRunnable.run();
        }
    }

    /**
     * Runs the current template's applyToTextSettings and then tells the listeners. The flag is
     * set first and cleared in finally, even when the template throws. While it is set,
     * notifyPropertyChanged does not reschedule, and undo events are not passed up, so changes
     * made by the template or by listeners never trigger another adoption. A nested call only logs
     * a stack trace and returns without adopting.
     */
    public final void adoptTextStyleSettings() {
        if (fAdoptingTextStyleSettings) {
            sLogger.debug("adoptTextStyleSettings() reentered");
            ObriVik.printStackTrace();
            return;
        }
        try {
            fAdoptingTextStyleSettings = true;
            getCurrentTemplate().applyToTextSettings(this);
            for (TextSettingsListener listener : fListeners) {
                listener.textStylesChanged(this);
            }
        }
        finally {
            fAdoptingTextStyleSettings = false;
        }
    }

    private FootnoteSettings createFootnoteSettings() {
        int first = getValue(ScriptElementFactory.kLayoutFootnotesFirstNumberPropertyInfo);
        FootnoteNumberScope scope;
        // Stored value 1 means per-page numbering. Any other value means numbering across the
        // whole document.
        switch (getValue(ScriptElementFactory.kLayoutFootnotesNumberScopePropertyInfo)) {
        case 1:
            scope = FootnoteNumberScope.PAGE;
            break;
        default:
            scope = FootnoteNumberScope.DOCUMENT;
        }
        return new FootnoteSettings(first, scope);
    }

    public PageModel createPageModel(boolean forScript, boolean aSupportShots) {
        // The footnote settings are taken from this element's properties, not from the template.
        PageModel result = getCurrentTemplate().createPageModel(this, getDefaultCharacterStyle(), getDefaultParagraphStyle(), forScript, aSupportShots);
        result.setFootnoteSettings(createFootnoteSettings());
        return result;
    }

    /**
     * Reads the layout from the parent, not from this element. Throws before a parent is attached.
     */
    public final SceneHeadingLayout getSceneHeadingLayout() {
        ScriptElement parent = getParent();
        if (parent == null) {
            throw new RuntimeException("getSceneHeadingLayout() called while TextSettings did not have a parent yet");
        }
        return getSceneHeadingLayout(parent);
    }

    public static final SceneHeadingLayout getSceneHeadingLayout(PropertyContainer aContainer) {
        // Stored value -1 maps to UNSET and 1 maps to GERMAN. Every other value maps to
        // INTERNATIONAL.
        switch (aContainer.getValue(ScriptElementFactory.kLayoutSceneHeadingLayoutPropertyInfo)) {
        case -1:
            return SceneHeadingLayout.UNSET;
        case 1:
            return SceneHeadingLayout.GERMAN;
        default:
            return SceneHeadingLayout.INTERNATIONAL;
        }
    }

    public final NumberingMode getNumberingMode() {
        // A hidden numbering gives NONE whatever the placement. Placement 0 and 1 map to margin
        // modes, and any other value means in the text.
        if (!getValue(ScriptElementFactory.kLayoutNumberingShowPropertyInfo)) {
            return NumberingMode.NONE;
        }
        int placement = getValue(ScriptElementFactory.kLayoutNumberingPlacementPropertyInfo);
        if (placement == 0) {
            return NumberingMode.LEFT_IN_MARGIN;
        }
        else if (placement == 1) {
            return NumberingMode.LEFT_AND_RIGHT_IN_MARGIN;
        }
        return NumberingMode.LEFT_IN_TEXT;
    }

    public void addListener(TextSettingsListener aListener) {
        fListeners.addListener(aListener);
    }

    public void removeListener(TextSettingsListener aListener) {
        fListeners.removeListener(aListener);
    }

    /**
     * Stores a renamed copy and silently replaces any style with that name, unlike
     * addParagraphStyle(ParagraphStyle), which logs a warning.
     */
    protected final void addParagraphStyle(ParagraphStyle aStyle, String aName) {
        ParagraphStyle clone = new ParagraphStyle(aStyle);
        clone.setName(aName);
        fParagraphStyles.put(aName, clone);
    }

    /**
     * Stores a renamed copy and silently replaces any style with that name, unlike
     * addCharacterStyle(CharacterStyle), which logs a warning.
     */
    protected final void addCharacterStyle(CharacterStyle aStyle, String aName) {
        CharacterStyle clone = new CharacterStyle(aStyle);
        clone.setName(aName);
        fCharacterStyles.put(aName, clone);
    }

    /**
     * Returns false without changing anything when the template already has a child with the
     * spec's name. An empty font name leaves the font unset. Otherwise returns what the child
     * list's add reports.
     */
    protected final boolean addParagraphSettings(TextSettingsTemplate aTemplate,
                    ParagraphSettingsSpec aSpec) {
        for (ScriptElement childChild : aTemplate.getChildren()) {
            if (aSpec.name.equals(childChild.getName())) {
                return false;
            }
        }
        ParagraphSettings paraSettings = ScriptElementFactory.createParagraphSettings(aTemplate.getI18n(), null);
        paraSettings.setValueNoUndo(this, PropertyIDs.NAME, aSpec.name);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_ALIGNMENT, aSpec.textAlignment);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_SPACING_TOP, aSpec.spacingTop);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_SPACING_BOTTOM, aSpec.spacingBottom);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FIRST_LINE_INDENT, aSpec.firstLineIndent);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_LEFT_INDENT, aSpec.leftIndent);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_RIGHT_INDENT, aSpec.rightIndent);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_LINE_SPACING, aSpec.lineSpacing);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FLAGS_ALL_CAPS, aSpec.flags.contains(ParagraphSettingsSpec.Flag.ALL_CAPS));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_HAS_NUMBERING, aSpec.flags.contains(ParagraphSettingsSpec.Flag.HAS_NUMBERING));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_PAGE_BREAK_BEFORE, aSpec.flags.contains(ParagraphSettingsSpec.Flag.PAGE_BREAK_BEFORE));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_PAGE_BREAK_AFTER, aSpec.flags.contains(ParagraphSettingsSpec.Flag.PAGE_BREAK_AFTER));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_NO_PAGE_BREAK_BEFORE, aSpec.flags.contains(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_BEFORE));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_NO_PAGE_BREAK_AFTER, aSpec.flags.contains(ParagraphSettingsSpec.Flag.NO_PAGE_BREAK_AFTER));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_LINES_BEFORE_PAGE_BREAK, aSpec.minLinesBeforePageBreak);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_LINES_AFTER_PAGE_BREAK, aSpec.minLinesAfterPageBreak);
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_BOLD, aSpec.flags.contains(ParagraphSettingsSpec.Flag.BOLD));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_ITALIC, aSpec.flags.contains(ParagraphSettingsSpec.Flag.ITALIC));
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_UNDERLINED, aSpec.flags.contains(ParagraphSettingsSpec.Flag.UNDERLINED));
        if (aSpec.fontName.length() > 0) {
            paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_OVERRIDDEN_FONT_NAME, aSpec.fontName);
        }
        paraSettings.setValueNoUndo(this, PropertyIDs.PARAGRAPH_FONT_SIZE, aSpec.fontSize);
        return aTemplate.getChildren().add(paraSettings);
    }

    /**
     * Add a ParagraphStyle with the style's name.
     * 
     * @param aStyle the paragraph style to add to this TextSettings. This instance will be used directly and is
     *          not cloned. The aStyle's name property must be set.
     * @throws IllegalArgumentException if aStyle's name is null.
     */
    protected final void addParagraphStyle(ParagraphStyle aStyle) {
        String name = aStyle.getName();
        if (name == null) {
            throw new IllegalArgumentException("ParagraphStyle must be named");
        }
        if (fParagraphStyles.containsKey(name)) {
            sLogger.warn("Overwriting style for '" + name + "'");
        }
        fParagraphStyles.put(name, aStyle);
    }

    /**
     * Add a CharacterStyle with the style's name.
     * 
     * @param aStyle the character style to add to this TextSettings. This instance will be used directly and is
     *          not cloned. The aStyle's name property must be set.
     * @throws IllegalArgumentException if aStyle's name is null.
     */
    protected final void addCharacterStyle(CharacterStyle aStyle) {
        String name = aStyle.getName();
        if (name == null) {
            throw new IllegalArgumentException("CharacterStyle must be named");
        }
        if (fCharacterStyles.containsKey(name)) {
            sLogger.warn("Overwriting style for '" + name + "'");
        }
        fCharacterStyles.put(name, aStyle);
    }

    /**
     * Returns the ParagraphStyle associated with the given name or null.
     * 
     * @param aStyleName the style name identifying the returned paragraph style.
     * @return the named paragraph style, or null if there is none. The returned instance is the internal
     *         instance and is not cloned.
     * @see #getDefaultParagraphStyle()
     */
    public final ParagraphStyle getParagraphStyle(String aStyleName) {
        return fParagraphStyles.getStyle(aStyleName);
    }

    /**
     * Returns the CharacterStyle associated with the given name or null.
     * 
     * @param aStyleName the style name identifying the returned character style.
     * @return the named character style, or null if there is none. The returned instance is the internal
     *         instance and is not cloned.
     * @see #getDefaultCharacterStyle()
     */
    public final CharacterStyle getCharacterStyle(String aStyleName) {
        return fCharacterStyles.getStyle(aStyleName);
    }

    /**
     * Returns the ParagraphStyle with the given name if it exists, creating a copy of the kBaseName style if not.
     */
    public final ParagraphStyle createParagraphStyleIfNeeded(String aStyleName) {
        // Returns null when neither the named style nor the base style exists yet, that is, before
        // initTextStyles.
        ParagraphStyle style = getParagraphStyle(aStyleName);
        if (style != null) {
            return style;
        }
        ParagraphStyle base = getParagraphStyle(kBaseName);
        if (base == null) {
            return null;
        }
        addParagraphStyle(base, aStyleName);
        return getParagraphStyle(aStyleName);
    }

    /**
     * Returns the CharacterStyle with the given name if it exists, creating a copy of the kBaseName style if not.
     */
    public final CharacterStyle createCharacterStyleIfNeeded(String aStyleName) {
        // Returns null when neither the named style nor the base style exists yet, that is, before
        // initTextStyles.
        CharacterStyle style = getCharacterStyle(aStyleName);
        if (style != null) {
            return style;
        }
        CharacterStyle base = getCharacterStyle(kBaseName);
        if (base == null) {
            return null;
        }
        addCharacterStyle(base, aStyleName);
        return getCharacterStyle(aStyleName);
    }

    /** Name of the default paragraph style. */
    private final String fDefaultParagraphStyleName;

    /**
     * Returns the default paragraph style for this document.
     * 
     * @see #fDefaultParagraphStyleName
     * @return ParagraphStyle for body content or NULL. This instance is the internal instance and is not cloned.
     */
    public final ParagraphStyle getDefaultParagraphStyle() {
        return getParagraphStyle(fDefaultParagraphStyleName);
    }

    /** Name of the default character style. */
    private final String fDefaultCharacterStyleName;

    /**
     * Returns the default character style for this document.
     * 
     * @see #fDefaultCharacterStyleName
     * @return CharacterStyle for body content or NULL. This instance is the internal instance and is not cloned.
     */
    public final CharacterStyle getDefaultCharacterStyle() {
        return getCharacterStyle(fDefaultCharacterStyleName);
    }

    /**
     * Returns the list of defined paragraph styles.
     * 
     * @return the collection of all defined paragraph styles. The collection as well as the ParagraphStyle
     *         instances within the collection are the internal collection and instance are not cloned. Never
     *         returns null.
     */
    public final Collection<ParagraphStyle> getParagraphStyles() {
        return fParagraphStyles.getStyles();
    }

    /**
     * Returns the list of defined character styles.
     * 
     * @return the collection of all defined character styles. The collection as well as the CharacterStyle
     *         instances within the collection are the internal collection and instance are not cloned. Never
     *         returns null.
     */
    public final Collection<CharacterStyle> getCharacterStyles() {
        return fCharacterStyles.getStyles();
    }

    public final ParagraphStyleCollection getMappedParagraphStyles() {
        return fParagraphStyles;
    }

    public final CharacterStyleCollection getMappedCharacterStyles() {
        return fCharacterStyles;
    }

    public final Length getNormalPartSpacing() {
        return fNormalPartSpacing;
    }

    public final Length getHalfPartSpacing() {
        return fHalfPartSpacing;
    }

    public final Length getNummerationInset() {
        return fNummerationInset;
    }
}
