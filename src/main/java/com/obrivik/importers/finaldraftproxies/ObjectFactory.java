/*
 * Factory registry that JAXB consults to learn the bound types of this package and to build them
 * during unmarshalling. Each create method returns a new, unpopulated instance of one binding
 * class, which the caller or the unmarshaller then fills. The single element declaration ties a
 * top-level FinalDraft element to FinalDraftType, so a document with that root can be read into
 * these classes and written back out. The class keeps no per-instance state, so one instance can
 * serve any number of calls.
 */
package com.obrivik.importers.finaldraftproxies;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Marks the class as the source of factory methods and element declarations that JAXB reads when a
 * context is created for this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified name of the root element with an empty namespace URI, so it matches a FinalDraft
     * element that carries no namespace. A QName is immutable, so one static instance serves every
     * wrapper.
     */
    private static final QName _FinalDraft_QNAME = new QName("", "FinalDraft");

    /**
     * A public no-argument constructor lets JAXB create the registry reflectively.
     */
    public ObjectFactory() {
    }

    /**
     * Like every create method here, this only constructs an empty binding object; it sets no
     * fields and registers the object nowhere.
     */
    public TransitionsType createTransitionsType() {
        return new TransitionsType();
    }

    public CastType createCastType() {
        return new CastType();
    }

    public TitlePageType createTitlePageType() {
        return new TitlePageType();
    }

    public MoresAndContinuedsType createMoresAndContinuedsType() {
        return new MoresAndContinuedsType();
    }

    public TabstopType createTabstopType() {
        return new TabstopType();
    }

    public ActorType createActorType() {
        return new ActorType();
    }

    public MemberType createMemberType() {
        return new MemberType();
    }

    public SmartTypeType createSmartTypeType() {
        return new SmartTypeType();
    }

    public FinalDraftType createFinalDraftType() {
        return new FinalDraftType();
    }

    public NarratorType createNarratorType() {
        return new NarratorType();
    }

    public ActorsType createActorsType() {
        return new ActorsType();
    }

    public SceneNumberOptionsType createSceneNumberOptionsType() {
        return new SceneNumberOptionsType();
    }

    public FooterType createFooterType() {
        return new FooterType();
    }

    public DynamicLabelType createDynamicLabelType() {
        return new DynamicLabelType();
    }

    public ElementType createElementType() {
        return new ElementType();
    }

    public AliasType createAliasType() {
        return new AliasType();
    }

    public ActivateInType createActivateInType() {
        return new ActivateInType();
    }

    public SceneIntrosType createSceneIntrosType() {
        return new SceneIntrosType();
    }

    public SceneBreaksType createSceneBreaksType() {
        return new SceneBreaksType();
    }

    public SplitStateType createSplitStateType() {
        return new SplitStateType();
    }

    public ScriptNoteDefinitionType createScriptNoteDefinitionType() {
        return new ScriptNoteDefinitionType();
    }

    public DialogueBreaksType createDialogueBreaksType() {
        return new DialogueBreaksType();
    }

    public AutoCastListType createAutoCastListType() {
        return new AutoCastListType();
    }

    public ScriptPanelType createScriptPanelType() {
        return new ScriptPanelType();
    }

    public WindowStateType createWindowStateType() {
        return new WindowStateType();
    }

    public ScenePropertiesType createScenePropertiesType() {
        return new ScenePropertiesType();
    }

    public RevisionType createRevisionType() {
        return new RevisionType();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public CharactersType createCharactersType() {
        return new CharactersType();
    }

    public BehaviorType createBehaviorType() {
        return new BehaviorType();
    }

    public TimesOfDayType createTimesOfDayType() {
        return new TimesOfDayType();
    }

    public ParagraphSpecType createParagraphSpecType() {
        return new ParagraphSpecType();
    }

    public FontSpecType createFontSpecType() {
        return new FontSpecType();
    }

    public MacroType createMacroType() {
        return new MacroType();
    }

    public HeaderType createHeaderType() {
        return new HeaderType();
    }

    public RevisionsType createRevisionsType() {
        return new RevisionsType();
    }

    public LocationsType createLocationsType() {
        return new LocationsType();
    }

    public SpellCheckIgnoreListsType createSpellCheckIgnoreListsType() {
        return new SpellCheckIgnoreListsType();
    }

    public PageLayoutType createPageLayoutType() {
        return new PageLayoutType();
    }

    public ContentType createContentType() {
        return new ContentType();
    }

    public ExtensionsType createExtensionsType() {
        return new ExtensionsType();
    }

    public TabstopsType createTabstopsType() {
        return new TabstopsType();
    }

    public MacrosType createMacrosType() {
        return new MacrosType();
    }

    public ParagraphType createParagraphType() {
        return new ParagraphType();
    }

    public ElementSettingsType createElementSettingsType() {
        return new ElementSettingsType();
    }

    public HeaderAndFooterType createHeaderAndFooterType() {
        return new HeaderAndFooterType();
    }

    public TextStateType createTextStateType() {
        return new TextStateType();
    }

    public ScriptNoteDefinitionsType createScriptNoteDefinitionsType() {
        return new ScriptNoteDefinitionsType();
    }

    /**
     * The nested Text class of ParagraphType gets its own factory method, named after both
     * classes.
     */
    public ParagraphType.Text createParagraphTypeText() {
        return new ParagraphType.Text();
    }

    public WordType createWordType() {
        return new WordType();
    }

    public RangeType createRangeType() {
        return new RangeType();
    }

    /**
     * Callers look this factory up as createIgnoredWords; it returns an empty IgnoredWordsType.
     */
    public IgnoredWordsType createIgnoredWords() {
        return new IgnoredWordsType();
    }

    public IgnoredRangesType createIgnoredRangesType() {
        return new IgnoredRangesType();
    }

    public LockedPagesType createLockedPagesType() {
        return new LockedPagesType();
    }

    public LockedPageType createLockedPageType() {
        return new LockedPageType();
    }

    public DeletedTextType createDeletedTextType() {
        return new DeletedTextType();
    }

    public DeletedTextLocationType createDeletedTextLocationType() {
        return new DeletedTextLocationType();
    }

    /**
     * Declares FinalDraft, in no namespace, as a global element of type FinalDraftType; the
     * unmarshaller hands such a document back wrapped in a JAXBElement, and getValue on it yields
     * the FinalDraftType.
     */
    @XmlElementDecl(namespace = "", name = "FinalDraft")
    public JAXBElement<FinalDraftType> createFinalDraft(FinalDraftType value) {
        // Wraps an existing FinalDraftType so it can be marshalled as the FinalDraft root; the
        // null scope marks the element as global rather than local to an enclosing class.
        return new JAXBElement<FinalDraftType>(_FinalDraft_QNAME, FinalDraftType.class, null, value);
    }

}
