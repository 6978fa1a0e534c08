package com.obrivik.importers.finaldraftproxies;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FinalDraftType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FinalDraftType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Content" type="{}ContentType"/>
 *         &lt;element name="HeaderAndFooter" type="{}HeaderAndFooterType"/>
 *         &lt;element name="SpellCheckIgnoreLists" type="{}SpellCheckIgnoreListsType"/>
 *         &lt;element name="PageLayout" type="{}PageLayoutType"/>
 *         &lt;element name="WindowState" type="{}WindowStateType"/>
 *         &lt;element name="TextState" type="{}TextStateType"/>
 *         &lt;element name="ElementSettings" type="{}ElementSettingsType" maxOccurs="unbounded"/>
 *         &lt;element name="TitlePage" type="{}TitlePageType"/>
 *         &lt;element name="ScriptNoteDefinitions" type="{}ScriptNoteDefinitionsType"/>
 *         &lt;element name="SmartType" type="{}SmartTypeType"/>
 *         &lt;element name="MoresAndContinueds" type="{}MoresAndContinuedsType"/>
 *         &lt;element name="LockedPages" type="{}LockedPagesType"/>
 *         &lt;element name="Revisions" type="{}RevisionsType"/>
 *         &lt;element name="DeletedText" type="{}DeletedTextType"/>
 *         &lt;element name="SplitState" type="{}SplitStateType"/>
 *         &lt;element name="Macros" type="{}MacrosType"/>
 *         &lt;element name="Actors" type="{}ActorsType"/>
 *         &lt;element name="Cast" type="{}CastType"/>
 *         &lt;element name="SceneNumberOptions" type="{}SceneNumberOptionsType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="DocumentType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Template" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Version" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlRootElement(name = "FinalDraft")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FinalDraftType", propOrder = { "content", "headerAndFooter", "spellCheckIgnoreLists", "pageLayout", "windowState", "textState", "elementSettings", "titlePage", "scriptNoteDefinitions", "smartType", "moresAndContinueds", "lockedPages", "revisions", "deletedText", "splitState", "macros", "actors", "cast", "sceneNumberOptions" })
public class FinalDraftType {

	// Root element FinalDraft. propOrder fixes the order of these children when marshalling, and
	// it must name every element field. The required flags are not checked on unmarshalling
	// without a schema, so any of these getters can return null when a file lacks the element.
	@XmlElement(name = "Content", required = true)
	protected ContentType content;
	@XmlElement(name = "HeaderAndFooter", required = true)
	protected HeaderAndFooterType headerAndFooter;
	@XmlElement(name = "SpellCheckIgnoreLists", required = true)
	protected SpellCheckIgnoreListsType spellCheckIgnoreLists;
	@XmlElement(name = "PageLayout", required = true)
	protected PageLayoutType pageLayout;
	@XmlElement(name = "WindowState", required = true)
	protected WindowStateType windowState;
	@XmlElement(name = "TextState", required = true)
	protected TextStateType textState;
	// The only repeated child, so it is a list rather than a single object. Unlike the others, it
	// carries no required flag, so a file without any ElementSettings simply yields an empty list.
	@XmlElement(name = "ElementSettings")
	protected List<ElementSettingsType> elementSettings;
	@XmlElement(name = "TitlePage", required = true)
	protected TitlePageType titlePage;
	@XmlElement(name = "ScriptNoteDefinitions", required = true)
	protected ScriptNoteDefinitionsType scriptNoteDefinitions;
	@XmlElement(name = "SmartType", required = true)
	protected SmartTypeType smartType;
	@XmlElement(name = "MoresAndContinueds", required = true)
	protected MoresAndContinuedsType moresAndContinueds;
	@XmlElement(name = "LockedPages", required = true)
	protected LockedPagesType lockedPages;
	@XmlElement(name = "Revisions", required = true)
	protected RevisionsType revisions;
	// Holds the DeletedTextLocation entries. Each entry has an offset and a revision id, both
	// optional.
	@XmlElement(name = "DeletedText", required = true)
	protected DeletedTextType deletedText;
	@XmlElement(name = "SplitState", required = true)
	protected SplitStateType splitState;
	@XmlElement(name = "Macros", required = true)
	protected MacrosType macros;
	@XmlElement(name = "Actors", required = true)
	protected ActorsType actors;
	@XmlElement(name = "Cast", required = true)
	protected CastType cast;
	@XmlElement(name = "SceneNumberOptions", required = true)
	protected SceneNumberOptionsType sceneNumberOptions;
	// The three root attributes are optional and stay null when absent.
	@XmlAttribute(name = "DocumentType")
	protected String documentType;
	@XmlAttribute(name = "Template")
	protected String template;
	// Integer, so a missing Version is null. Unboxing it into an int throws NullPointerException.
	@XmlAttribute(name = "Version")
	protected Integer version;

	/**
	 * Gets the value of the content property.
	 * 
	 * @return possible object is {@link ContentType }
	 * 
	 */
	public ContentType getContent() {
		// Null when Content is missing, so check it before calling getParagraphs. The paragraph
		// list itself is never null.
		return content;
	}

	/**
	 * Sets the value of the content property.
	 * 
	 * @param value allowed object is {@link ContentType }
	 * 
	 */
	public void setContent(ContentType value) {
		// Setters store the reference as given. Passing null omits that child or attribute when
		// the object is marshalled.
		this.content = value;
	}

	/**
	 * Gets the value of the headerAndFooter property.
	 * 
	 * @return possible object is {@link HeaderAndFooterType }
	 * 
	 */
	public HeaderAndFooterType getHeaderAndFooter() {
		return headerAndFooter;
	}

	/**
	 * Sets the value of the headerAndFooter property.
	 * 
	 * @param value allowed object is {@link HeaderAndFooterType }
	 * 
	 */
	public void setHeaderAndFooter(HeaderAndFooterType value) {
		this.headerAndFooter = value;
	}

	/**
	 * Gets the value of the spellCheckIgnoreLists property.
	 * 
	 * @return possible object is {@link SpellCheckIgnoreListsType }
	 * 
	 */
	public SpellCheckIgnoreListsType getSpellCheckIgnoreLists() {
		return spellCheckIgnoreLists;
	}

	/**
	 * Sets the value of the spellCheckIgnoreLists property.
	 * 
	 * @param value allowed object is {@link SpellCheckIgnoreListsType }
	 * 
	 */
	public void setSpellCheckIgnoreLists(SpellCheckIgnoreListsType value) {
		this.spellCheckIgnoreLists = value;
	}

	/**
	 * Gets the value of the pageLayout property.
	 * 
	 * @return possible object is {@link PageLayoutType }
	 * 
	 */
	public PageLayoutType getPageLayout() {
		return pageLayout;
	}

	/**
	 * Sets the value of the pageLayout property.
	 * 
	 * @param value allowed object is {@link PageLayoutType }
	 * 
	 */
	public void setPageLayout(PageLayoutType value) {
		this.pageLayout = value;
	}

	/**
	 * Gets the value of the windowState property.
	 * 
	 * @return possible object is {@link WindowStateType }
	 * 
	 */
	public WindowStateType getWindowState() {
		return windowState;
	}

	/**
	 * Sets the value of the windowState property.
	 * 
	 * @param value allowed object is {@link WindowStateType }
	 * 
	 */
	public void setWindowState(WindowStateType value) {
		this.windowState = value;
	}

	/**
	 * Gets the value of the textState property.
	 * 
	 * @return possible object is {@link TextStateType }
	 * 
	 */
	public TextStateType getTextState() {
		return textState;
	}

	/**
	 * Sets the value of the textState property.
	 * 
	 * @param value allowed object is {@link TextStateType }
	 * 
	 */
	public void setTextState(TextStateType value) {
		this.textState = value;
	}

	/**
	 * Gets the value of the elementSettings property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why
	 * there is not a <CODE>set</CODE> method for the elementSettings property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getElementSettings().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ElementSettingsType }
	 * 
	 * 
	 */
	public List<ElementSettingsType> getElementSettings() {
		// Created on first access and then shared. Adding to the returned list changes what is
		// marshalled, which is why no setter exists.
		if (elementSettings == null) {
			elementSettings = new ArrayList<ElementSettingsType>();
		}
		return this.elementSettings;
	}

	/**
	 * Gets the value of the titlePage property.
	 * 
	 * @return possible object is {@link TitlePageType }
	 * 
	 */
	public TitlePageType getTitlePage() {
		return titlePage;
	}

	/**
	 * Sets the value of the titlePage property.
	 * 
	 * @param value allowed object is {@link TitlePageType }
	 * 
	 */
	public void setTitlePage(TitlePageType value) {
		this.titlePage = value;
	}

	/**
	 * Gets the value of the scriptNoteDefinitions property.
	 * 
	 * @return possible object is {@link ScriptNoteDefinitionsType }
	 * 
	 */
	public ScriptNoteDefinitionsType getScriptNoteDefinitions() {
		return scriptNoteDefinitions;
	}

	/**
	 * Sets the value of the scriptNoteDefinitions property.
	 * 
	 * @param value allowed object is {@link ScriptNoteDefinitionsType }
	 * 
	 */
	public void setScriptNoteDefinitions(ScriptNoteDefinitionsType value) {
		this.scriptNoteDefinitions = value;
	}

	/**
	 * Gets the value of the smartType property.
	 * 
	 * @return possible object is {@link SmartTypeType }
	 * 
	 */
	public SmartTypeType getSmartType() {
		return smartType;
	}

	/**
	 * Sets the value of the smartType property.
	 * 
	 * @param value allowed object is {@link SmartTypeType }
	 * 
	 */
	public void setSmartType(SmartTypeType value) {
		this.smartType = value;
	}

	/**
	 * Gets the value of the moresAndContinueds property.
	 * 
	 * @return possible object is {@link MoresAndContinuedsType }
	 * 
	 */
	public MoresAndContinuedsType getMoresAndContinueds() {
		return moresAndContinueds;
	}

	/**
	 * Sets the value of the moresAndContinueds property.
	 * 
	 * @param value allowed object is {@link MoresAndContinuedsType }
	 * 
	 */
	public void setMoresAndContinueds(MoresAndContinuedsType value) {
		this.moresAndContinueds = value;
	}

	/**
	 * Gets the value of the lockedPages property.
	 * 
	 * @return possible object is {@link LockedPagesType }
	 * 
	 */
	public LockedPagesType getLockedPages() {
		return lockedPages;
	}

	/**
	 * Sets the value of the lockedPages property.
	 * 
	 * @param value allowed object is {@link LockedPagesType }
	 * 
	 */
	public void setLockedPages(LockedPagesType value) {
		this.lockedPages = value;
	}

	/**
	 * Gets the value of the revisions property.
	 * 
	 * @return possible object is {@link RevisionsType }
	 * 
	 */
	public RevisionsType getRevisions() {
		return revisions;
	}

	/**
	 * Sets the value of the revisions property.
	 * 
	 * @param value allowed object is {@link RevisionsType }
	 * 
	 */
	public void setRevisions(RevisionsType value) {
		this.revisions = value;
	}

	/**
	 * Gets the value of the deletedText property.
	 * 
	 * @return possible object is {@link DeletedTextType }
	 * 
	 */
	public DeletedTextType getDeletedText() {
		// Null when the file has no DeletedText element. Its location list is created lazily and
		// is never null.
		return deletedText;
	}

	/**
	 * Sets the value of the deletedText property.
	 * 
	 * @param value allowed object is {@link DeletedTextType }
	 * 
	 */
	public void setDeletedText(DeletedTextType value) {
		this.deletedText = value;
	}

	/**
	 * Gets the value of the splitState property.
	 * 
	 * @return possible object is {@link SplitStateType }
	 * 
	 */
	public SplitStateType getSplitState() {
		return splitState;
	}

	/**
	 * Sets the value of the splitState property.
	 * 
	 * @param value allowed object is {@link SplitStateType }
	 * 
	 */
	public void setSplitState(SplitStateType value) {
		this.splitState = value;
	}

	/**
	 * Gets the value of the macros property.
	 * 
	 * @return possible object is {@link MacrosType }
	 * 
	 */
	public MacrosType getMacros() {
		return macros;
	}

	/**
	 * Sets the value of the macros property.
	 * 
	 * @param value allowed object is {@link MacrosType }
	 * 
	 */
	public void setMacros(MacrosType value) {
		this.macros = value;
	}

	/**
	 * Gets the value of the actors property.
	 * 
	 * @return possible object is {@link ActorsType }
	 * 
	 */
	public ActorsType getActors() {
		return actors;
	}

	/**
	 * Sets the value of the actors property.
	 * 
	 * @param value allowed object is {@link ActorsType }
	 * 
	 */
	public void setActors(ActorsType value) {
		this.actors = value;
	}

	/**
	 * Gets the value of the cast property.
	 * 
	 * @return possible object is {@link CastType }
	 * 
	 */
	public CastType getCast() {
		return cast;
	}

	/**
	 * Sets the value of the cast property.
	 * 
	 * @param value allowed object is {@link CastType }
	 * 
	 */
	public void setCast(CastType value) {
		this.cast = value;
	}

	/**
	 * Gets the value of the sceneNumberOptions property.
	 * 
	 * @return possible object is {@link SceneNumberOptionsType }
	 * 
	 */
	public SceneNumberOptionsType getSceneNumberOptions() {
		return sceneNumberOptions;
	}

	/**
	 * Sets the value of the sceneNumberOptions property.
	 * 
	 * @param value allowed object is {@link SceneNumberOptionsType }
	 * 
	 */
	public void setSceneNumberOptions(SceneNumberOptionsType value) {
		this.sceneNumberOptions = value;
	}

	/**
	 * Gets the value of the documentType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDocumentType() {
		return documentType;
	}

	/**
	 * Sets the value of the documentType property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDocumentType(String value) {
		this.documentType = value;
	}

	/**
	 * Gets the value of the template property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * Sets the value of the template property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setTemplate(String value) {
		this.template = value;
	}

	/**
	 * Gets the value of the version property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getVersion() {
		// A null result means the attribute was absent; it does not mean version zero.
		return version;
	}

	/**
	 * Sets the value of the version property.
	 * 
	 * @param value allowed object is {@link Integer }
	 * 
	 */
	public void setVersion(Integer value) {
		this.version = value;
	}

}
