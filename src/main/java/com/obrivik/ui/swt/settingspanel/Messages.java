/*
 * Holds the localized UI strings for the settings panels as public static fields, which Eclipse
 * NLS fills from a properties bundle when the class is first loaded. Each field's name is the key
 * looked up in the bundle, and the fields are grouped by the prefix of the view or panel that
 * shows them. Callers read a field directly or pass it to a formatter, as
 * GeneralDocumentSettingsView does through fI18n.format. The class is never instantiated and
 * exists only as a home for these fields.
 */
package com.obrivik.ui.swt.settingspanel;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle; NLS resolves it to messages.properties in this package, plus
	 * variants with a locale suffix for other languages.
	 */
	private static final String BUNDLE_NAME = "com.obrivik.ui.swt.settingspanel.messages"; //$NON-NLS-1$
	
	/**
	 * The field names must match the bundle keys exactly, so renaming a field also means renaming
	 * its key in every locale's properties file.
	 */
	public static String AppSettingsPanel_DefaultDocumentLanguage;
	public static String AppSettingsPanel_DefaultDocumentLanguageToolTip;
	public static String AppSettingsPanel_DocumentLanguageSettingsLink;
	public static String AppSettingsPanel_English;
	public static String AppSettingsPanel_French;
	public static String AppSettingsPanel_German;
	public static String AppSettingsPanel_Spanish;
	public static String AppSettingsPanel_InterfaceLanguage;
	public static String AppSettingsPanel_NoSelection;
	public static String AppSettingsPanel_RestartRequired;
	public static String AppSettingsPanel_Title;
	public static String AppSettingsPanel_TabTitleUI;
	public static String AppSettingsPanel_TabTitleAutoCorrect;
	public static String AppSettingsPanel_IconSize;
	public static String AppSettingsPanel_IconSizeAuto;
	public static String AppSettingsPanel_IconSizeSmall;
	public static String AppSettingsPanel_IconSizeLarge;
	
	/**
	 * Texts for the auto-correct options panel.
	 */
	public static String AutoCorrectSettingsPanel_ReplaceWhileTyping;
	public static String AutoCorrectSettingsPanel_CorrectWhileTyping;
	public static String AutoCorrectSettingsPanel_QuoteCharactersHint;
	
	/**
	 * Titles, labels and dialog texts of the document settings panel, including the messages and
	 * buttons of the heading-conversion prompt.
	 */
	public static String DocumentSettingsPanel_ActivateLevelButton;
	public static String DocumentSettingsPanel_CompoundEditLabel;
	public static String DocumentSettingsPanel_General;
	public static String DocumentSettingsPanel_GeneralTemplateHint;
	public static String DocumentSettingsPanel_GeneralDocument;
	public static String DocumentSettingsPanel_AutoCorrect;
	public static String DocumentSettingsPanel_LayoutDefault;
	public static String DocumentSettingsPanel_LayoutExpose;
	public static String DocumentSettingsPanel_LayoutTreatment;
	public static String DocumentSettingsPanel_LayoutScript;
	public static String DocumentSettingsPanel_Title;
	public static String DocumentSettingsPanel_ConvertHeadingsTitle;
	public static String DocumentSettingsPanel_ConvertHeadingsMessageSingle;
	public static String DocumentSettingsPanel_ConvertHeadingsMessagePlural;
	public static String DocumentSettingsPanel_ConvertHeadingsButtonForce;
	public static String DocumentSettingsPanel_ConvertHeadingsButtonSkip;
	public static String DocumentSettingsPanel_ImportSettings;
	
	
	/**
	 * Texts for the header and footer editing window.
	 */
	public static String EditHeaderFooterWindow_AlignmentHelp;
	
	public static String EditHeaderFooterWindow_InsertDate;
	public static String EditHeaderFooterWindow_InsertPageNumber;
	public static String EditHeaderFooterWindow_InsertPageCount;
	public static String EditHeaderFooterWindow_Reset;
	
	/**
	 * Labels and button texts for GeneralDocumentSettingsView; the add and remove texts go to the
	 * contributor and title row groups.
	 */
	public static String GeneralDocumentSettingsView_Contributors_Label;
	public static String GeneralDocumentSettingsView_Add_Contributor;
	public static String GeneralDocumentSettingsView_Remove_Contributor;
	public static String GeneralDocumentSettingsView_DocumentTitles_Label;
	public static String GeneralDocumentSettingsView_Add_DocumentTitle;
	public static String GeneralDocumentSettingsView_Remove_DocumentTitle;
	public static String GeneralDocumentSettingsView_OpenAutoCorrectSettings;
	public static String GeneralDocumentSettingsView_OpenGlobalLanguageSettings;
	
	/**
	 * Texts for the layout settings view: fonts, page format, margins, numbering and page-break
	 * options.
	 */
	public static String LayoutSettingsView_BaseFont;
	public static String LayoutSettingsView_Day;
	public static String LayoutSettingsView_EvenPages;
	public static String LayoutSettingsView_Extra;
	public static String LayoutSettingsView_ExtraPageHint;
	public static String LayoutSettingsView_Font;
	public static String LayoutSettingsView_FontAttributes;
	public static String LayoutSettingsView_Format;
	public static String LayoutSettingsView_IndentsSpacings;
	public static String LayoutSettingsView_Lines;
	public static String LayoutSettingsView_LineSpacing100;
	public static String LayoutSettingsView_LineSpacing150;
	public static String LayoutSettingsView_LineSpacing200;
	public static String LayoutSettingsView_MoreOptions;
	public static String LayoutSettingsView_Night;
	public static String LayoutSettingsView_Numbering;
	public static String LayoutSettingsView_ElementNumbering;
	public static String LayoutSettingsView_FootnoteNumbering;
	public static String LayoutSettingsView_NumberingPageHint;
	public static String LayoutSettingsView_NumberingLock;
	public static String LayoutSettingsView_NumberingLockToolTip;
	public static String LayoutSettingsView_NumberingUnlock;
	public static String LayoutSettingsView_NumberingUnlockToolTip;
	public static String LayoutSettingsView_MoreAndContinued;
	public static String LayoutSettingsView_Options;
	public static String LayoutSettingsView_Outside;
	public static String LayoutSettingsView_Page;
	public static String LayoutSettingsView_PageBreaks;
	public static String LayoutSettingsView_PageBreaksMinLinesHintAfter;
	public static String LayoutSettingsView_PageBreaksMinLinesHintBefore;
	public static String LayoutSettingsView_PageBreaksMinLinesLabel;
	public static String LayoutSettingsView_PageMargins;
	public static String LayoutSettingsView_PageNumbersHeadersFooters;
	public static String LayoutSettingsView_PaperFormat;
	public static String LayoutSettingsView_PaperFormatA4;
	public static String LayoutSettingsView_PaperFormatLetter;
	public static String LayoutSettingsView_PaperFormatUser;
	public static String LayoutSettingsView_Points;
	public static String LayoutSettingsView_Preview;
	public static String LayoutSettingsView_SceneHeadingPreviewLeft;
	public static String LayoutSettingsView_SceneHeadingPreviewSplit;
	public static String LayoutSettingsView_SceneHeadings;
	public static String LayoutSettingsView_Select;
	public static String LayoutSettingsView_SelectBaseFont;
	public static String LayoutSettingsView_SpacingBetweenSteps;
	public static String LayoutSettingsView_SpacingBetweenStepsScenes;
	public static String LayoutSettingsView_Template;
	public static String LayoutSettingsView_Text;
	public static String LayoutSettingsView_TextElement;
	public static String LayoutSettingsView_TextElementHint;
	public static String LayoutSettingsView_UnevenPages;
	public static String LayoutSettingsView_UserFromCurrent;
	public static String LayoutSettingsView_UserFromDocument;
	
	static {
		// Runs once, when the class is loaded, and assigns every public static String field from
		// the bundle; NLS gives a field whose key is missing a placeholder message instead of
		// leaving it null.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	/**
	 * Private so the class cannot be instantiated; only its static fields are used.
	 */
	private Messages() {}
}
