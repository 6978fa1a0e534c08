/*
 * Turns a script document's elements into a text document by sending styled pieces to a
 * DocumentBuilder, with a different layout for each export level. buildDocument picks a path by
 * level: script, treatment and exposé go through overloads that resolve text settings and an
 * element list (frames, scenes or steps) and end in buildTextDocument; outline levels walk a
 * structure model tree; list levels print each element's name with optional properties and
 * references. The create methods fill a fresh StyledTextDocumentBuilder and return its document
 * and page model once building is done. Every private worker calls builder.init first, and
 * brackets each element with beginElement and finishElement.
 */
package com.obrivik.model.compound_text;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.exporters.SideBySideTextDocumentLayouter;
import com.obrivik.exporters.SimpleTextDocumentLayouter;
import com.obrivik.exporters.TextDocumentLayouter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.FileReference;
import com.obrivik.model.Frame;
import com.obrivik.model.Messages;
import com.obrivik.model.OutlineExtractor;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.StationProxy;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.changes.ChangeHighlightType;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.structure.StructureInfoFromDocument;
import com.obrivik.model.structure.StructureModel;
import com.obrivik.model.structure.StructureModelFactory;
import com.obrivik.model.structure.StructureModelType;
import com.obrivik.model.textscope.TextScopeUtils;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.tree.NodeElementTree;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.ImageObject;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.changes.ChangesStyleFilter;
import com.obrivik.ui.swt.mainpanels.outline.CombinedTurningPoint;
import com.obrivik.ui.swt.util.ImageUtils;
import com.obrivik.util.ColorUtils;
import com.obrivik.util.Length;
import com.obrivik.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;

/**
 * Erzeugt ein komplettes Textdokument basierend auf Fragmenten.
 */
public class CompoundDocumentCreator
{
	/**
	 * Property ids for the all-properties character export, in the order they are printed;
	 * SimplePropertyProvider hands them out by index, so changing this order changes the printed
	 * order.
	 */
	public static final int[] kCharacterProperties = new int[]
	{
		1, 181, 209, 117, 98, 99, 100, 101, 368, 102, 103, 313, 104, 317,
		105, 160, 106, 107, 161, 108, 162, 163, 367, 164, 109, 21, 110, 111, 319, 113, 112, 165, 114
	};

	/**
	 * The three property ids printed for each location in the all-properties location export, in
	 * this order.
	 */
	public static final int[] kLocationProperties = new int[]
	{
		PropertyIDs.TEXT, PropertyIDs.LOCATION_DRAMATURGIC_FUNCTION, PropertyIDs.LOCATION_DEVELOPMENT
	};

	/**
	 * Ordered property ids for plots, in the same form as the two arrays above.
	 */
	public static final int[] kPlotProperties = new int[]
	{
		1, 118, 158, 24, 25, 393, 26, 394, 83, 27
	};


	/**
	 * Erzeugt aus diesem Leveltyp das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public DocumentAndPageModel createDocument( ScriptDocument document , ExportOptions options , ExportLevel level )
	{
		// A fresh builder for each call, so separate documents never share state; its document and
		// page model are read only after buildDocument has filled it.
		StyledTextDocumentBuilder builder = new StyledTextDocumentBuilder();
		buildDocument( document , options , level , true , builder );
		return builder.getDocumentAndPageModel();
	}

	/**
	 * Baut aus diesem Leveltyp das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildDocument( ScriptDocument document , ExportOptions options , ExportLevel level , boolean useSpacers , DocumentBuilder builder )
	{
		// Used only by the automatic annotation level, to localize the prefix put before element
		// names.
		I18n i18n = document.getI18n();
		switch( level )
		{
		case TREATMENT:
			// Whether the treatment gets a title page comes from a document setting, not from the
			// options; exposé and script below follow the same rule.
			boolean showTitlePageInTreatment = document.getValue( ScriptElementFactory.kShowTitlePageInTreatmentPropertyInfo );
			buildTreatmentDocument( document , options , showTitlePageInTreatment , useSpacers , builder );
			break;
		case EXPOSE:
			boolean showTitlePageInExpose = document.getValue( ScriptElementFactory.kShowTitlePageInExposePropertyInfo );
			buildExposeDocument( document , options , showTitlePageInExpose , useSpacers , builder );
			break;
		case OUTLINES_STEPS:
			// The outline levels have no single title-page setting; pickBestTitlePage chooses
			// among the listed candidate title pages and returns -1 when none applies. The two
			// booleans choose which outline levels are shown: steps only here, scenes only in the
			// next case, both in the one after.
			buildOutlineDocument( document , options , pickBestTitlePage( document , new int[] { PropertyIDs.TITLE_PAGE_EXPOSE } ) , true , false , builder );
			break;
		case OUTLINES_SCENES:
			buildOutlineDocument( document , options , pickBestTitlePage( document , new int[] { PropertyIDs.TITLE_PAGE_SCRIPT , PropertyIDs.TITLE_PAGE_TREATMENT } ) , false , true , builder );
			break;
		case OUTLINES_STEPS_AND_SCENES:
			buildOutlineDocument( document , options , pickBestTitlePage( document , new int[] { PropertyIDs.TITLE_PAGE_SCRIPT , PropertyIDs.TITLE_PAGE_TREATMENT , PropertyIDs.TITLE_PAGE_EXPOSE } ) , true , true , builder );
			break;
		case IDEAS:
			ScriptElementList ideas = document.getSortedIdeas();
			// List levels share buildElementsDocument; the property provider decides what follows
			// each name, and passing null prints names only.
			buildElementsDocument( document , ideas , new SimplePropertyProvider( new int[] { PropertyIDs.TEXT } ) , builder );
			break;
		case CHARACTERS_NAMES:
			ScriptElementList characters = document.getSortedCharacters();
			// With a null provider the element loop adds no spacing, no properties and no
			// references, so the result is a bare list of names.
			buildElementsDocument( document , characters , null , builder );
			break;
		case CHARACTERS_DESCRIPTIONS:
			buildElementsDocument( document , document.getSortedCharacters() , new SimplePropertyProvider( new int[] { PropertyIDs.TEXT } ) , builder );
			break;
		case CHARACTERS_ALL_PROPERTIES:
			buildElementsDocument( document , document.getSortedCharacters() , new SimplePropertyProvider( kCharacterProperties ) , builder );
			break;
		case LOCATIONS_NAMES:
			ScriptElementList locations = document.getSortedLocations();
			buildElementsDocument( document , locations , null , builder );
			break;
		case LOCATIONS_DESCRIPTIONS:
			buildElementsDocument( document , document.getSortedLocations() , new SimplePropertyProvider( new int[] { PropertyIDs.TEXT } ) , builder );
			break;
		case LOCATIONS_ALL_PROPERTIES:
			buildElementsDocument( document , document.getSortedLocations() , new SimplePropertyProvider( kLocationProperties ) , builder );
			break;
		case PLOTS_NAMES:
			ScriptElementList plots = document.getNonArchivePlots( true );
			buildElementsDocument( document , plots , null , builder );
			break;
		case PLOTS_DESCRIPTIONS:
			buildElementsDocument( document , document.getNonArchivePlots( true ) , new SimplePropertyProvider( new int[] { PropertyIDs.TEXT } ) , builder );
			break;
		case PLOTS_ALL_PROPERTIES:
			// Unlike characters and locations, all plot properties come from a dedicated provider
			// rather than a fixed id array.
			buildElementsDocument( document , document.getNonArchivePlots( true ) , new PlotPropertyProvider() , builder );
			break;
		case ANNOTATIONS_STEPS:
			// The annotation levels take every step, scene or frame of the selected plot, narrow
			// the list by the options' text scope and selected element, and let
			// AnnotationPropertyProvider choose the properties.
			ScriptElementList steps = TextScopeUtils.filterElementsByTextScope( options.textScope , ElementManager.getAllSteps( options.plot ) , options.selectedElement );
			buildElementsDocument( document , steps , new AnnotationPropertyProvider( document ) , builder );
			break;
		case ANNOTATIONS_SCENES:
			ScriptElementList scenes = TextScopeUtils.filterElementsByTextScope( options.textScope , ElementManager.getAllScenes( options.plot ) , options.selectedElement );
			buildElementsDocument( document , scenes , new AnnotationPropertyProvider( document ) , builder );
			break;
		case ANNOTATIONS_FRAMES:
			ScriptElementList frames = TextScopeUtils.filterElementsByTextScope( options.textScope , ElementManager.getAllFrames( options.plot ) , options.selectedElement );
			buildElementsDocument( document , frames , new AnnotationPropertyProvider( document ) , builder );
			break;
		case ANNOTATIONS_AUTO:
			ScriptElementList current;
			// Picks the deepest level that is switched on: frames if active, otherwise scenes,
			// otherwise steps, so the annotations match the most detailed text the document has.
			if( document.isLevelFramesActivated() )
			{
				current = ElementManager.getAllFrames( options.plot );
			}
			else if( document.isLevelScenesActivated() )
			{
				current = ElementManager.getAllScenes( options.plot );
			}
			else
			{
				current = ElementManager.getAllSteps( options.plot );
			}
			TextScopeUtils.filterElementsByTextScope( options.textScope , current , options.selectedElement );
			// The builder is wrapped in ElementNamesDocumentBuilder together with a localized
			// prefix string, which only this level uses.
			buildElementsDocument( document , current , new AnnotationPropertyProvider( document ) , new ElementNamesDocumentBuilder( builder , i18n.format( Messages.COMPOUND_DOCUMENT_CREATOR_ANNOTATION_PREPEND ) ) );
			break;
		default:
			// Any level not listed above, the script level among them, builds the full script from
			// frames.
			boolean showTitlePageInDefault = document.getValue( ScriptElementFactory.kShowTitlePageInScriptPropertyInfo );
			buildScriptDocument( document , options , showTitlePageInDefault , useSpacers , builder );
			break;
		}
	}

	/**
	 * Returns the layouter used for export; hardLevel may be one of the combined levels that the
	 * plain builders do not handle.
	 */
	public TextDocumentLayouter createTextDocumentLayouter( ScriptDocument document , ExportLevel hardLevel , ExportOptions options )
	{
		TextDocumentLayouter layouter;
		switch( hardLevel )
		{
		case ANNOTATIONS_AND_EXPOSE:
			// Each combined level pairs a prose level with the annotations of its own hierarchy
			// level: exposé with steps, treatment with scenes, script with frames. The
			// side-by-side layouter gets this creator and builds both halves itself.
			layouter = new SideBySideTextDocumentLayouter( this , document , options , ExportLevel.EXPOSE , ExportLevel.ANNOTATIONS_STEPS );
			break;
		case ANNOTATIONS_AND_TREATMENT:
			layouter = new SideBySideTextDocumentLayouter( this , document , options , ExportLevel.TREATMENT , ExportLevel.ANNOTATIONS_SCENES );
			break;
		case ANNOTATIONS_AND_SCRIPT:
			layouter = new SideBySideTextDocumentLayouter( this , document , options , ExportLevel.SCRIPT , ExportLevel.ANNOTATIONS_FRAMES );
			break;
		default:
			// Every other level is built at once into one document, which the simple layouter then
			// wraps.
			DocumentAndPageModel documentModel = createDocument( document , options , hardLevel );
			layouter = new SimpleTextDocumentLayouter( documentModel , document , hardLevel , options );
			break;
		}
		return layouter;
	}

	/**
	 * Erzeugt aus diesem Drehbuch das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public DocumentAndPageModel createScriptDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , SceneHeadingLayout sceneHeadingLayout , ElementOffsetListener elementOffsetListener )
	{
		StyledTextDocumentBuilder builder = new StyledTextDocumentBuilder();
		// The listener is attached before any content is appended, so it is present for the whole
		// build.
		builder.setElementOffsetListener( elementOffsetListener );
		buildScriptDocument( document , options , includeTitlePage , useSpacers , textSettings , sceneHeadingLayout , builder );
		return builder.getDocumentAndPageModel();
	}

	/**
	 * Baut aus diesem Drehbuch das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildScriptDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , DocumentBuilder builder )
	{
		TextSettings textSettings = document.getScriptTextSettings();
		// Takes the script text settings and the document's scene heading layout, then hands both
		// to the overload that accepts explicit settings.
		SceneHeadingLayout sceneHeadingLayout = TextSettings.getSceneHeadingLayout( document );
		buildScriptDocument( document , options , includeTitlePage , useSpacers , textSettings , sceneHeadingLayout , builder );
	}

	/**
	 * Baut aus diesem Drehbuch das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildScriptDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , SceneHeadingLayout sceneHeadingLayout , DocumentBuilder builder )
	{
		// The script level uses every frame of the selected plot; the text-scope call gets the
		// list together with the options' scope and selected element before it is passed on.
		ScriptElementList elements = ElementManager.getAllFrames( options.plot );
		TextScopeUtils.filterElementsByTextScope( options.textScope , elements , options.selectedElement );
		buildScriptDocument( document , options , elements , includeTitlePage , useSpacers , textSettings , sceneHeadingLayout , builder );
	}

	/**
	 * Baut aus diesem Drehbuch das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildScriptDocument( ScriptDocument document , ExportOptions options , ScriptElementList elements , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , SceneHeadingLayout sceneHeadingLayout , DocumentBuilder builder )
	{
		// Runs before any heading is generated, so heading numbers are computed from the
		// document's current element order.
		document.updateEnumeration();

		ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
		CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();
		TextSettings.ParagraphStyleCollection paragraphStyles = textSettings.getMappedParagraphStyles();
		TextSettings.CharacterStyleCollection characterStyles = textSettings.getMappedCharacterStyles();

		// If scene headings are shown, separate heading paragraphs are generated; otherwise the
		// number goes inline into the element's first line.
		boolean frameLevelHeadings = textSettings.getValue( PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS , false );

		ParagraphStyle marginStyle = null;
		NumberingMode numberingMode = textSettings.getNumberingMode();
		// A margin paragraph style is used only when numbers sit in the left margin and there are
		// no separate heading paragraphs. buildTextDocument sets it as the next paragraph style
		// before each element's heading and unsets it after the text.
		if( isMarginNumberingMode(numberingMode) && !frameLevelHeadings )
		{
			marginStyle = textSettings.getParagraphStyle( "first" );
		}

		// Property ids of the title page and of the pre-text and its include flag for the script
		// level; -1 means no title page, and in buildTextDocument it also means no page break
		// before the content.
		int titlePageId = includeTitlePage ? 212 : -1;
		int preTextId = 283;
		int preTextIncludedId = 286;
		DefaultDocumentFactory documentFactory = new DefaultDocumentFactory( document.getI18n() );

		final boolean showSubNumbers = textSettings.getValue( ScriptElementFactory.kLayoutShowSubNumbersPropertyInfo );
		HeadingGenerator headingGenerator;
		if( frameLevelHeadings )
		{
			// Separate heading paragraphs use the primary heading styles and the "heading number"
			// character style, and get both the document's heading layout and the layout passed
			// in.
			headingGenerator = new FrameHeadingGenerator( documentFactory , textSettings , textSettings.getNumberingMode() , showSubNumbers , TextSettings.getSceneHeadingLayout( document ) , sceneHeadingLayout , defaultCharacterStyle ,
			                           		              textSettings.getCharacterStyle( "heading number" ) ,
			                           		              textSettings.getCharacterStyle( ScriptTextSettings.kPrimaryHeadingSpec.name ) ,
			                           		              textSettings.getParagraphStyle( ScriptTextSettings.kPrimaryHeadingSpec.name ) );
		}
		else
		{
			// Inline numbers are written into the element's own paragraph, so that paragraph takes
			// the margin style when there is one and the default style otherwise.
			ParagraphStyle style = marginStyle != null ? marginStyle : defaultParagraphStyle;
			headingGenerator = new InlineNumberHeadingGenerator( textSettings.getNumberingMode() , showSubNumbers , textSettings.getSceneHeadingLayout() , defaultCharacterStyle ,
			                                                     textSettings.getCharacterStyle( "inline number" ) , defaultCharacterStyle , style );
		}
		ElementSpacer stepSpacer = null;
		ElementSpacer sceneSpacer = null;
		ElementSpacer frameSpacer = null;
		// Without spacers all three stay null, and buildTextDocument passes null to appendSpacing
		// between elements.
		if( useSpacers )
		{
			stepSpacer = ElementSpacer.createStepSpacer( textSettings );
			sceneSpacer = ElementSpacer.createSceneSpacer( textSettings );
			frameSpacer = ElementSpacer.createFrameSpacer( textSettings );
			// Each spacer is raised to at least the one below it, so a larger break never gets
			// less space than a smaller one. For example, if the frame spacer is larger than the
			// scene spacer, the scene spacer becomes the frame spacer; if that is then larger than
			// the step spacer, the step spacer becomes it too.
			if( frameSpacer.isGreaterThan(sceneSpacer) )
			{
				sceneSpacer = frameSpacer;
			}
			if( sceneSpacer.isGreaterThan(stepSpacer) )
			{
				stepSpacer = sceneSpacer;
			}
		}

		// The script level is the only one that passes all three spacers and sub-numbers, since
		// only its element list is made of frames.
		buildTextDocument( document , options , titlePageId , preTextId , preTextIncludedId , defaultParagraphStyle , defaultCharacterStyle , marginStyle , paragraphStyles , characterStyles , headingGenerator , stepSpacer , sceneSpacer , frameSpacer , elements , textSettings , includeTitlePage , builder );
	}

	/**
	 * Erzeugt aus diesem Hierarchielevel "Treatment" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public DocumentAndPageModel createTreatmentDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , SceneHeadingLayout sceneHeadingLayout )
	{
		StyledTextDocumentBuilder builder = new StyledTextDocumentBuilder();
		buildTreatmentDocument( document , options , includeTitlePage , useSpacers , textSettings , sceneHeadingLayout , builder );
		return builder.getDocumentAndPageModel();
	}

	/**
	 * Baut aus diesem Hierarchielevel "Treatment" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildTreatmentDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , DocumentBuilder builder )
	{
		// Same chain as the script level, but with the treatment text settings.
		TextSettings textSettings = document.getTreatmentTextSettings();
		SceneHeadingLayout sceneHeadingLayout = TextSettings.getSceneHeadingLayout(document);
		buildTreatmentDocument( document , options , includeTitlePage , useSpacers , textSettings , sceneHeadingLayout , builder );
	}

	/**
	 * Baut aus diesem Hierarchielevel "Treatment" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildTreatmentDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , SceneHeadingLayout sceneHeadingLayout , DocumentBuilder builder )
	{
		// The treatment level uses every scene of the selected plot, with the same text-scope call
		// as the script level.
		ScriptElementList elements = ElementManager.getAllScenes( options.plot );
		TextScopeUtils.filterElementsByTextScope( options.textScope , elements , options.selectedElement );
		buildTreatmentDocument( document , options , elements , includeTitlePage , useSpacers , textSettings , sceneHeadingLayout , builder );
	}

	/**
	 * Baut aus diesem Hierarchielevel "Treatment" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildTreatmentDocument( ScriptDocument document , ExportOptions options , ScriptElementList elements , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , SceneHeadingLayout sceneHeadingLayout , DocumentBuilder builder )
	{
		// Enumeration is refreshed before numbering, as in the script level.
		document.updateEnumeration();

		ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
		CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();

		boolean frameLevelHeadings = textSettings.getValue( PropertyIDs.LAYOUT_SHOW_SCENE_HEADINGS , false );

		ParagraphStyle marginStyle = null;
		NumberingMode numberingMode = textSettings.getNumberingMode();
		if( isMarginNumberingMode(numberingMode) && !frameLevelHeadings )
		{
			marginStyle = textSettings.getParagraphStyle( "first" );
		}

		TextSettings.ParagraphStyleCollection paragraphStyles = textSettings.getMappedParagraphStyles();
		TextSettings.CharacterStyleCollection characterStyles = textSettings.getMappedCharacterStyles();

		// Property ids of the treatment title page and pre-text; -1 again stands for no title
		// page.
		int titlePageId = includeTitlePage ? 211 : -1;
		int preTextId = 282;
		int preTextIncludedId = 285;
		DefaultDocumentFactory documentFactory = new DefaultDocumentFactory( document.getI18n() );

		HeadingGenerator headingGenerator;
		// Unlike the script level, separate headings are used here only if a primary heading
		// paragraph style exists; otherwise this falls back to inline numbers. Sub-numbers are
		// always off.
		if( frameLevelHeadings && textSettings.getParagraphStyle( ScriptTextSettings.kPrimaryHeadingSpec.name )!=null )
		{
			headingGenerator = new FrameHeadingGenerator( documentFactory , textSettings , textSettings.getNumberingMode() , false , TextSettings.getSceneHeadingLayout( document ) , sceneHeadingLayout , defaultCharacterStyle ,
			                           		              textSettings.getCharacterStyle( "heading number" ) ,
			                           		              textSettings.getCharacterStyle( ScriptTextSettings.kPrimaryHeadingSpec.name ) ,
			                           		              textSettings.getParagraphStyle( ScriptTextSettings.kPrimaryHeadingSpec.name ) );
		}
		else
		{
			ParagraphStyle style = marginStyle != null ? marginStyle : defaultParagraphStyle;
			headingGenerator = new InlineNumberHeadingGenerator( textSettings.getNumberingMode() , false , textSettings.getSceneHeadingLayout() , defaultCharacterStyle , textSettings.getCharacterStyle("inline number") , defaultCharacterStyle , style );
		}
		ElementSpacer stepSpacer = null;
		ElementSpacer sceneSpacer = null;
		// The elements are scenes, so only step and scene spacers apply, and the scene spacer
		// raises the step spacer when it is larger. The frame spacer passed on is null.
		if( useSpacers )
		{
			stepSpacer = ElementSpacer.createStepSpacer( textSettings );
			sceneSpacer = ElementSpacer.createSceneSpacer( textSettings );
			if( sceneSpacer.isGreaterThan(stepSpacer) )
			{
				stepSpacer = sceneSpacer;
			}
		}

		buildTextDocument( document , options , titlePageId , preTextId , preTextIncludedId , defaultParagraphStyle , defaultCharacterStyle , marginStyle , paragraphStyles , characterStyles , headingGenerator , stepSpacer , sceneSpacer , null , elements , textSettings , includeTitlePage , builder );
	}

	/**
	 * Erzeugt aus diesem Hierarchielevel "Expos&eacute;" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public DocumentAndPageModel createExposeDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings )
	{
		StyledTextDocumentBuilder builder = new StyledTextDocumentBuilder();
		buildExposeDocument( document , options , includeTitlePage , useSpacers , textSettings , builder );
		return builder.getDocumentAndPageModel();
	}

	/**
	 * Baut aus diesem Hierarchielevel "Expos&eacute;" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildExposeDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , DocumentBuilder builder )
	{
		// The exposé has its own text settings, and no scene heading layout is needed because it
		// never uses separate headings.
		TextSettings textSettings = document.getExposeTextSettings();
		buildExposeDocument( document , options , includeTitlePage , useSpacers , textSettings , builder );
	}

	/**
	 * Baut aus diesem Hierarchielevel "Expos&eacute;" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildExposeDocument( ScriptDocument document , ExportOptions options , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , DocumentBuilder builder )
	{
		// The exposé level uses every step of the selected plot, with the same text-scope call.
		ScriptElementList elements = ElementManager.getAllSteps( options.plot );
		TextScopeUtils.filterElementsByTextScope( options.textScope , elements , options.selectedElement );
		buildExposeDocument( document , options , elements , includeTitlePage , useSpacers , textSettings , builder );
	}

	/**
	 * Baut aus diesem Hierarchielevel "Expos&eacute;" das zugehörige
	 * Dokument inklusive Titelseite und Seitenmodell.
	 */
	public void buildExposeDocument( ScriptDocument document , ExportOptions options , ScriptElementList elements , boolean includeTitlePage , boolean useSpacers , TextSettings textSettings , DocumentBuilder builder )
	{
		document.updateEnumeration();

		ParagraphStyle defaultParagraphStyle = textSettings.getDefaultParagraphStyle();
		CharacterStyle defaultCharacterStyle = textSettings.getDefaultCharacterStyle();

		TextSettings.ParagraphStyleCollection paragraphStyles = textSettings.getMappedParagraphStyles();
		TextSettings.CharacterStyleCollection characterStyles = textSettings.getMappedCharacterStyles();

		ParagraphStyle marginStyle = null;
		NumberingMode numberingMode = textSettings.getNumberingMode();
		// Unlike script and treatment, the margin style does not depend on the scene-heading
		// setting, because the exposé always numbers inline.
		if( isMarginNumberingMode(numberingMode) )
		{
			marginStyle = textSettings.getParagraphStyle( "first" );
		}

		// Property ids of the exposé title page and pre-text; -1 means no title page.
		int titlePageId = includeTitlePage ? 210 : -1;
		int preTextId = 281;
		int preTextIncludedId = 284;

		ParagraphStyle style = marginStyle != null ? marginStyle : defaultParagraphStyle;
		InlineNumberHeadingGenerator headingGenerator = new InlineNumberHeadingGenerator( textSettings.getNumberingMode() , false , textSettings.getSceneHeadingLayout() , defaultCharacterStyle , textSettings.getCharacterStyle("inline number") , defaultCharacterStyle , style );
		ElementSpacer stepSpacer = null;
		// Only the step spacer is created, since every element is a step; scene and frame spacers
		// are passed as null.
		if( useSpacers )
		{
			stepSpacer = ElementSpacer.createStepSpacer( textSettings );
		}

		buildTextDocument( document , options , titlePageId , preTextId , preTextIncludedId , defaultParagraphStyle , defaultCharacterStyle , marginStyle , paragraphStyles , characterStyles , headingGenerator , stepSpacer , null , null , elements , textSettings , includeTitlePage , builder );
	}

	/**
	 * Erzeugt aus dem Drehbuch eine Gliederung mit nummerierten Stationen und Schritten.
	 */
	public void buildOutlineDocument( ScriptDocument document , ExportOptions options , int titlePageId , boolean showFirstLevel , boolean showSecondLevels , DocumentBuilder builder )
	{
		document.updateEnumeration();

		// Both label columns count as shown when the setting is missing, because the default
		// passed here is 1 and any nonzero value means shown.
		boolean showTypeLabel = document.getValue( PropertyIDs.SHOW_COLUMN_LABEL , 1 ) != 0;
		boolean showEnumerationLabel = document.getValue( PropertyIDs.SHOW_COLUMN_ENUMERATION , 1 ) != 0;

		DefaultTextSettings textSettings = document.getDefaultTextSettings();
		ParagraphStyle paragraphStyle = textSettings.getDefaultParagraphStyle();
		CharacterStyle characterStyle = textSettings.getDefaultCharacterStyle();
		Length normalSpacing = textSettings.getNormalPartSpacing();
		Length halfSpacing = textSettings.getHalfPartSpacing();

		Plot plot = options.plot;
		ScriptElementList steps = ElementManager.getAllSteps( plot );

		// pickBestTitlePage returns -1 when no title page fits, so only a non-negative id turns
		// the title page on.
		boolean showTitlePage = titlePageId >= 0;
		buildOutlineDocument( document , plot , titlePageId , showTypeLabel , showEnumerationLabel , showFirstLevel , showSecondLevels , paragraphStyle , characterStyle , normalSpacing , halfSpacing , steps , textSettings , showTitlePage , builder );
	}

	/**
	 * Baut ein Dokument aus den übergebenen Elementen.
	 */
	public void buildElementsDocument( ScriptDocument document , ScriptElementList elements , PropertyProvider propertyProvider , DocumentBuilder builder )
	{
		DefaultTextSettings textSettings = document.getDefaultTextSettings();
		ParagraphStyle paragraphStyle = textSettings.getDefaultParagraphStyle();
		CharacterStyle characterStyle = textSettings.getDefaultCharacterStyle();

		// Element lists are laid out without a title page, so the first page-model flag and the
		// last init argument are false.
		builder.init( textSettings.createPageModel(false,true) , paragraphStyle , characterStyle , textSettings , false );
		Length normalSpacing = textSettings.getNormalPartSpacing();
		Length halfSpacing = textSettings.getHalfPartSpacing();
		buildElementsDocument( document , paragraphStyle , characterStyle , normalSpacing , halfSpacing , elements , propertyProvider , builder );
	}

	private void buildTextDocument( ScriptDocument document , ExportOptions options , int titlePageId , int preTextId , int preTextIncludedId , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , ParagraphStyle marginStyle , TextSettings.ParagraphStyleCollection paragraphStyles , TextSettings.CharacterStyleCollection characterStyles , HeadingGenerator headingGenerator , ElementSpacer stepSpacer , ElementSpacer sceneSpacer , ElementSpacer frameSpacer , ScriptElementList elements , TextSettings textSettings , boolean showTitlePage , DocumentBuilder builder )
	{
		builder.init( textSettings.createPageModel(showTitlePage,true) , paragraphStyle , characterStyle , textSettings , showTitlePage );

		// A pending page break, set only when a title page is written and used up by the first
		// content after it (pre-text or the first element), so the break appears exactly once.
		boolean insertPageBreak = titlePageId >= 0;
		// Spacing is added only between pieces of content, never before the first one.
		boolean hadContent = false;

		if( titlePageId >= 0 )
		{
			appendTitlePage( document , builder , paragraphStyle , characterStyle , paragraphStyles , characterStyles , titlePageId );
		}

		Plot mainPlot = options.plot;
		// The pre-text is read from the selected plot, not from the document, and is written only
		// if its include flag is set and the property exists.
		TextProperty preTextProperty = (TextProperty) mainPlot.findProperty( preTextId );
		// The include flag is read with false as the default, so a plot without that setting gets
		// no pre-text.
		if( mainPlot.getValue( preTextIncludedId , false ) && preTextProperty != null )
		{
			Document preText = preTextProperty.getValue();
			if( insertPageBreak )
			{
				insertPageBreak = false;
				builder.appendPageBreak( characterStyle );
			}
			builder.appendPreText( preText );
			hadContent = true;
		}

		for(int i=0;i<elements.size();i++)
		{
			ScriptElement element = elements.get(i);

			// Right after the title page the page break replaces the spacing, so the first element
			// gets no spacer.
			if( insertPageBreak )
			{
				insertPageBreak = false;
				builder.appendPageBreak( characterStyle );
			}
			else if( hadContent )
			{
				ElementSpacer spacer = null;
				// At i == 0 the spacer stays null; this only happens when pre-text came before the
				// first element, and appendSpacing is still called with null.
				if( i > 0 )
				{
					// The spacer matches the largest boundary crossed. A frame that is first in
					// its scene, whose scene is first in its step, starts a new step and gets the
					// step spacer; the first frame of a later scene gets the scene spacer; any
					// other frame gets the frame spacer. Scenes follow the same rule one level up,
					// and steps always get the step spacer.
					if( element instanceof Frame )
					{
						Frame frame = (Frame) element;
						if( frame.isFirstInContainer(mainPlot) )
						{
							if( frame.getParent().isFirstInContainer(mainPlot) )
							{
								spacer = stepSpacer;
							}
							else
							{
								spacer = sceneSpacer;
							}
						}
						else
						{
							spacer = frameSpacer;
						}
					}
					else if( element instanceof Scene )
					{
						Scene scene = (Scene) element;
						if( scene.isFirstInContainer(mainPlot) )
						{
							spacer = stepSpacer;
						}
						else
						{
							spacer = sceneSpacer;
						}
					}
					else if( element instanceof Step )
					{
						spacer = stepSpacer;
					}
				}
				builder.appendSpacing( paragraphStyle , characterStyle , spacer );
			}

			hadContent = true;

			// Each element is bracketed by beginElement and finishElement, and the heading is
			// written before the text, so the number comes first.
			builder.beginElement( element );
			// The margin style is set before the heading and unset after the text, which limits it
			// to this element; it is null when margin numbering is off.
			builder.setNextParagraphStyle( marginStyle );
			headingGenerator.generateHeading( builder , element );
			// Each element is expected to carry a TEXT property of type TextProperty, because the
			// cast and getValue have no null check.
			Document text = ( (TextProperty) element.findProperty( PropertyIDs.TEXT ) ).getValue();
			builder.appendElementText( text );
			builder.unsetNextParagraphStyle();

			builder.finishElement( element );
		}

		// Inline change highlighting is applied afterwards, only when text changes are requested,
		// the builder is a StyledTextDocumentBuilder, a change manager exists and INLINE
		// highlighting is enabled in the document's display settings.
		if( options.showTextChanges && builder instanceof StyledTextDocumentBuilder && options.changeManager!=null && document.getChangeDisplaySettings().getEnabledHighlights().contains(ChangeHighlightType.INLINE) )
		{
			StyledTextDocumentBuilder styledTextBuilder = (StyledTextDocumentBuilder) builder;
			ChangesStyleFilter filter = new ChangesStyleFilter( options.changeManager , document.getChangeDisplaySettings() );
			Document textDocument = styledTextBuilder.getDocument();
			int paragraphCount = textDocument.countParagraphs();
			// One object map is shared by all paragraphs, so the filter can carry state from one
			// paragraph to the next.
			HashMap objectMap = new HashMap();
			for(int i=0;i<paragraphCount;i++)
			{
				Paragraph paragraph = textDocument.paragraphAt(i);
				// The character style runs of each paragraph are copied, filtered against the text
				// and written back at the paragraph's document offset, so only styling changes,
				// never text.
				MutableCharacterStyleRunList runs = new MutableCharacterStyleRunList(paragraph.getCharacterStyles());
				filter.filterCharacterStyles(paragraph,paragraph.getText(),runs,objectMap);
				textDocument.setCharacterStyles( paragraph.getDocumentOffset() , runs );
			}
		}
	}

	private void buildOutlineDocument( ScriptDocument document , Plot plot , int titlePageId , boolean showTypeLabel , boolean showEnumerationLabel , boolean showFirstLevel , boolean showSecondLevels , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length normalSpacing , Length halfSpacing , ScriptElementList steps , TextSettings textSettings , boolean showTitlePage , DocumentBuilder builder )
	{
		// Unlike buildTextDocument, the spacing here comes from the default text settings passed
		// in, and there are no spacers.
		builder.init( textSettings.createPageModel(showTitlePage,true) , paragraphStyle , characterStyle , textSettings , showTitlePage );

		// One scratch buffer is reused by all append helpers; each helper clears it before use.
		StringBuilder tmp = new StringBuilder();

		ParagraphStyle hangingStyle = new ParagraphStyle( paragraphStyle );
		// The hanging indent grows with the label columns. Both labels give 0.5 + 0.5 + 0.3 =
		// 1.3in, type label only gives 1.0in, enumeration only gives 0.8in, and no labels give 0.
		Length indent = new Length("0in");
		if( showTypeLabel || showEnumerationLabel )
		{
			indent = indent.add( new Length("0.5in") );
		}
		if( showTypeLabel )
		{
			indent = indent.add( new Length("0.5in") );
		}
		if( showEnumerationLabel )
		{
			indent = indent.add( new Length("0.3in") );
		}
		// The first line is pulled back by the full indent and a tab stop sits at the indent, so a
		// label ending in a tab brings the outline text to the same column as its wrapped lines.
		hangingStyle.setFirstLineIndent( indent.negate() );
		hangingStyle.setLeftIndent( indent );
		List<TabStop> tabStops = new ArrayList<TabStop>();
		tabStops.add( new TabStop(indent,TextAlignment.LEFT) );
		hangingStyle.setTabStops( Collections.unmodifiableList(tabStops) );

		ParagraphStyle subStyle = new ParagraphStyle( hangingStyle );
		// Sub-entries keep the same left indent, but their first line starts 0.13in further in to
		// set them off from their parent entry.
		subStyle.setFirstLineIndent( indent.negate().add( new Length("0.13in") ) );

		// Bold is used for steps when a second level is shown as well, so steps stand out from the
		// scenes and frames below them.
		CharacterStyle boldStyle = new CharacterStyle( characterStyle.getStyleData() );
		boldStyle.setBold( true );

		// Stations are centred, bold and underlined in their own foreground colour.
		ParagraphStyle stationStyle = new ParagraphStyle( hangingStyle );
		stationStyle.setAlignment( TextAlignment.CENTERED );
		CharacterStyle stationStyle2 = new CharacterStyle( characterStyle.getStyleData() );
		stationStyle2.setBold( true );
		stationStyle2.setUnderlined( new UnderlineStyle(LineStyle.SINGLE,stationStyle2.getForegroundColor()) );

		// The title page styles come from the document's default collections, since the outline
		// has no level-specific text settings.
		TextSettings.ParagraphStyleCollection paragraphStyles = TextLevelManager.getDefaultParagraphStyles( document );
		TextSettings.CharacterStyleCollection characterStyles = TextLevelManager.getDefaultCharacterStyles( document );

		// A running count of every appended entry, passed to appendSpacing as its index; each
		// child of a combined turning point counts separately.
		int outlineStepCount = 0;
		boolean insertPageBreak = false;

		if( showTitlePage )
		{
			appendTitlePage( document , builder , paragraphStyle , characterStyle , paragraphStyles , characterStyles , titlePageId );
			insertPageBreak = true;
		}

		// bit mask of the enabled product features
		int features = ObriVik.getFeatureSet().getEnabledFeatures();
		// Which structure model is used depends on bits in the feature mask and on document
		// settings. With bit 0x20 and the show-structure setting, the model is the custom one if
		// bit 0x100000 is set and the mode value is 1, or else one built from the document's
		// stored structure type; in every other case the open model is used.
		StructureModel structureModel;
		StructureModelType modelType = StructureModelType.NONE;
		if( (features&0x20) != 0 && document.getValue(ScriptElementFactory.kShowStructureModelPropertyInfo) )
		{
			if( (features&0x100000) != 0 && document.getValue(ScriptElementFactory.kStructureModelModePropertyInfo) == 1 )
			{
				structureModel = StructureModelFactory.createCustomModel( document );
			}
			else
			{
				StructureInfoFromDocument structureInfo = new StructureInfoFromDocument(document);
				modelType = structureInfo.getStructureModelType();
				structureModel = StructureModelFactory.createModel( modelType , document );
			}
		}
		else
		{
			structureModel = StructureModelFactory.createOpenModel( document );
		}
		// Level mask: showing the first level sets bit 1, showing the second levels sets bits 2
		// and 4 (value 6), so showing both gives 7.
		int enabledLevels = 0;
		if( showFirstLevel )
		{
			enabledLevels |= 1;
		}
		if( showSecondLevels )
		{
			enabledLevels |= 6;
		}
		structureModel.setEnabledLevels(enabledLevels);
		structureModel.setPlot( plot );

		// Turning points are added only when the outline covers the whole document (the plot is
		// the document object itself), bit 0x8000 is set and turning points are visible.
		if( plot==document && (features&0x8000) != 0 && document.getValue(ScriptElementFactory.kTurningPointsVisiblePropertyInfo) )
		{
			// With bit 0x4000, every non-archive plot marked visible in the story adds its turning
			// points; otherwise only the main plot does, and only when it is a plot other than the
			// document.
			if( (features&0x4000) != 0 )
			{
				for(ScriptElement element:document.getNonArchivePlots(true))
				{
					if( element.getValue(ScriptElementFactory.kTurningPointsVisibleInStoryPropertyInfo) )
					{
						structureModel.addTurningPointPlot( (Plot) element );
					}
				}
			}
			else
			{
				Plot storyPlot = document.getMainPlot();
				if( storyPlot != null && storyPlot != document )
				{
					structureModel.addTurningPointPlot( storyPlot );
				}
			}
		}
		// The tree is built only after the levels, plot and turning-point plots are set, because
		// these decide which nodes it holds.
		structureModel.createTree(null);

		builder.beginOutline();

		NodeElementTree tree = structureModel.getTree();
		NodeElementTree.Node treeNode = tree.getRootNode();
		// The walk starts at the root, and the first call already returns the node after it, so
		// the root itself is never written.
		while( (treeNode=tree.getNextTreeNode(treeNode)) != null )
		{
			if( insertPageBreak )
			{
				insertPageBreak = false;
				builder.appendPageBreak( characterStyle );
			}

			ScriptElement element = treeNode.getElement();
			// The type checks are separate ifs, not else-ifs, so an element that matched more than
			// one type would be written more than once.
			if( element instanceof Step )
			{
				Step step = (Step) element;

				// With second levels shown, steps get the bold style and normal spacing as group
				// headers; without them, steps are plain entries with half spacing.
				CharacterStyle defaultStyle = showSecondLevels ? boldStyle : characterStyle;
				Length spacing = showSecondLevels ? normalSpacing : halfSpacing;
				appendOutline( builder , step , outlineStepCount++ , tmp , showTypeLabel , showEnumerationLabel , hangingStyle , defaultStyle , spacing , document.getOutlineExtractor() );
			}
			if( element instanceof Scene || element instanceof Frame )
			{
				// Scenes and frames move in to the sub-indent only when steps are shown above
				// them.
				ParagraphStyle style = showFirstLevel ? subStyle : hangingStyle;
				appendOutline( builder , element , outlineStepCount++ , tmp , showTypeLabel , showEnumerationLabel , style , characterStyle , halfSpacing , document.getOutlineExtractor() );
			}
			if( element instanceof StationProxy )
			{
				StationProxy station = (StationProxy) element;
				appendStation( builder , station , outlineStepCount++ , tmp , stationStyle , stationStyle2 , normalSpacing );

			}
			if( element instanceof TurningPoint )
			{
				ParagraphStyle style = hangingStyle;
				// Turning points below the top tree level use the sub-indent.
				if( treeNode.getLevel() > 1 )
				{
					style = subStyle;
				}
				appendTurningPoint( builder , (TurningPoint) element , outlineStepCount++ , tmp , style , characterStyle , halfSpacing );
			}
			if( element instanceof CombinedTurningPoint )
			{
				CombinedTurningPoint combinedElement = (CombinedTurningPoint) element;
				ParagraphStyle style = hangingStyle;
				if( treeNode.getLevel() > 1 )
				{
					style = subStyle;
				}

				// A combined turning point has no entry of its own; each child is written as a
				// separate turning point.
				for(ScriptElement it:combinedElement.getChildren())
				{
					appendTurningPoint( builder , it , outlineStepCount++ , tmp , style , characterStyle , halfSpacing );
				}
			}
		}

		builder.finishOutline();
	}

	private void appendOutline( DocumentBuilder builder , ScriptElement element , int index , StringBuilder tmp , boolean showTypeLabel , boolean showEnumerationLabel , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length spacing , OutlineExtractor outlineExtractor )
	{
		builder.appendSpacing( index , paragraphStyle , characterStyle , spacing );
		builder.beginElement( element );
		// Label choice: both columns give the enumeration label, the type column alone gives the
		// type label, the enumeration column alone gives the enumeration string. The tab that
		// follows moves the outline text to the hanging-indent tab stop.
		if( showTypeLabel || showEnumerationLabel )
		{
			tmp.setLength( 0 );
			if( showTypeLabel && showEnumerationLabel )
			{
				tmp.append( element.getEnumerationLabel() );
			}
			else if( showTypeLabel )
			{
				tmp.append( element.getTypeLabel() );
			}
			else
			{
				tmp.append( element.getEnumerationString() );
			}
			tmp.append( '\t' );
			builder.appendElementText( tmp.toString() , characterStyle , paragraphStyle );
		}
		// The outline text always comes from the document's OutlineExtractor and is appended after
		// the label in the same styles.
		builder.appendElementText( outlineExtractor.getOutline( element ) , characterStyle , paragraphStyle );
		builder.finishElement( element );
	}

	private void appendStation( DocumentBuilder builder , ScriptElement element , int index , StringBuilder tmp , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length spacing )
	{
		builder.appendSpacing( index , paragraphStyle , characterStyle , spacing );
		builder.beginElement( element );
		// The entry text is the enumeration label, followed by ": " and the OUTLINE property only
		// if that property has non-blank text.
		tmp.setLength( 0 );
		tmp.append( element.getEnumerationLabel() );
		String description = element.getValue( PropertyIDs.OUTLINE , "" );
		if( description.trim().length() > 0 )
		{
			tmp.append( ": " );
			tmp.append( description );
		}
		builder.appendElementText( tmp.toString() , characterStyle , paragraphStyle );
		builder.finishElement( element );
	}

	private void appendTurningPoint( DocumentBuilder builder , ScriptElement element , int index , StringBuilder tmp , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length spacing )
	{
		builder.appendSpacing( index , paragraphStyle , characterStyle , spacing );
		builder.beginElement( element );
		tmp.setLength( 0 );
		// The entry text is the name, followed by a tab and the description only if the
		// description is not blank, so the description lines up with the hanging-indent tab stop.
		tmp.append( element.getName() );
		String description = element.getValue( PropertyIDs.TURNING_POINT_DESCRIPTION , "" );
		if( description.trim().length() > 0 )
		{
			tmp.append( '\t' );
			tmp.append( description );
		}
		CharacterStyle style = characterStyle;
		// Only real TurningPoint elements are coloured, using their parent plot's colour with the
		// luminance scaled by 0.667; other children of a combined turning point keep the plain
		// style.
		if( element instanceof TurningPoint )
		{
			Color color = ColorUtils.scaleLuminance( element.getParent().getValue(ScriptElementFactory.kPlotColorPropertyInfo) , 0.667f );
			style = new CharacterStyle( characterStyle.getStyleData().setForegroundColor(color) );
		}
		builder.appendElementText( tmp.toString() , style , paragraphStyle );
		builder.finishElement( element );
	}

	private void appendProperty( I18n i18n , DocumentBuilder builder , Property property , int index , StringBuilder tmp , ParagraphStyle titleStyle , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length spacing )
	{
		builder.appendSpacing( index , titleStyle , characterStyle , spacing );
		// The localized name and value are passed separately with their own paragraph styles, and
		// the scratch buffer goes along for the builder to use.
		builder.appendElementProperty( property.getLocalizedName(i18n) , property.valueAsLocalizedString(i18n) , characterStyle , titleStyle , paragraphStyle , tmp );
	}

	private void buildElementsDocument( ScriptDocument document , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length normalSpacing , Length halfSpacing , ScriptElementList elements , PropertyProvider propertyProvider , DocumentBuilder builder )
	{
		StringBuilder tmp = new StringBuilder();

		ParagraphStyle defaultStyle = new ParagraphStyle( paragraphStyle );
		ParagraphStyle titleStyle = defaultStyle;
		ParagraphStyle propertyStyle = new ParagraphStyle( paragraphStyle );
		// Non-text properties use a 2in hanging layout: the left indent and tab stop are at 2in,
		// and the first line is pulled back by 2in minus the numeration inset, so property names
		// start slightly in from the margin.
		Length indent = new Length( "2in" );
		propertyStyle.setFirstLineIndent( indent.negate().add(document.getDefaultTextSettings().getNummerationInset()) );
		propertyStyle.setLeftIndent( indent );

		List<TabStop> tabStops = new ArrayList<TabStop>();
		tabStops.add( new TabStop(indent,TextAlignment.LEFT) );
		propertyStyle.setTabStops( Collections.unmodifiableList(tabStops) );

		ParagraphStyle valueStyle = new ParagraphStyle( paragraphStyle );
		// Values that wrap stay at the same 2in column.
		valueStyle.setLeftIndent( indent );

		CharacterStyle titleStyle2 = new CharacterStyle( characterStyle.getStyleData() );
		titleStyle2.setBold( true );

		// References appear only with feature bit 0x800000 and a property provider, so name-only
		// lists never show them.
		boolean showReferences = (ObriVik.getFeatureSet().getEnabledFeatures()&0x800000) != 0 && propertyProvider!=null;

		int spacingCounter = 0;
		for(int i=0;i<elements.size();i++)
		{
			ScriptElement element = elements.get(i);
			// The scratch buffer holds the name followed by a newline, which is written as the
			// element's title in bold.
			tmp.setLength( 0 );
			tmp.append( element.getName() );
			tmp.append( '\n' );

			// With properties shown, each element is preceded by two normal spacings, both using
			// the element count as their index, to set the element blocks apart.
			if( propertyProvider != null )
			{
				builder.appendSpacing( spacingCounter , defaultStyle , characterStyle , normalSpacing );
				builder.appendSpacing( spacingCounter , defaultStyle , characterStyle , normalSpacing );
				spacingCounter++;
			}
			builder.beginElement( element );
			builder.appendElementTitle( tmp.toString() , titleStyle2 , titleStyle );

			if( propertyProvider != null )
			{
				int propertyCounter = 0;
				// Null properties and those still at their default value are skipped, so
				// propertyCounter counts only the properties actually written. Text properties are
				// added as whole documents after a half spacing; all others go through
				// appendProperty.
				for(int n=0;n<propertyProvider.countProperties(element);n++)
				{
					Property property = propertyProvider.getProperty( element , n );
					if( property!=null && !property.isDefaultValue() )
					{
						if( property instanceof TextProperty )
						{
							builder.appendSpacing( propertyCounter , defaultStyle , characterStyle , halfSpacing );
							propertyCounter++;
							builder.appendElementText( ( (TextProperty) property ).getValue() );
						}
						else
						{
							appendProperty( element.getI18n() , builder , property , propertyCounter , tmp , propertyStyle , valueStyle , characterStyle , halfSpacing );
							propertyCounter++;
						}
					}
				}
			}
			// References follow the properties, and the scratch buffer is reused.
			if( showReferences )
			{
				appendReferences( document , element , element.getI18n() , builder , tmp , defaultStyle , valueStyle , characterStyle , halfSpacing );
			}

			builder.finishElement( element );
		}
	}

	/**
	 * Depth first: an element's own references come first, then those of each child, recursively
	 * through the whole subtree.
	 */
	private void collectReferences( ScriptDocument document , ScriptElement element , ScriptElementList references )
	{
		if( element instanceof ElementWithReferences )
		{
			references.addAll( document.getSortedReferences((ElementWithReferences)element) );
		}
		if( element.hasChildren() )
		{
			for( ScriptElement child:element.getChildren() )
			{
				collectReferences( document , child , references );
			}
		}
	}

	private void appendReferences( ScriptDocument document , ScriptElement element , I18n i18n , DocumentBuilder builder , StringBuilder tmp , ParagraphStyle mainParagraphStyle , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length spacing )
	{
		ScriptElementList references = new ScriptElementList();
		// Images go first and are removed from the list as they are embedded, so
		// appendOtherReferences lists only what was not shown as an image.
		collectReferences( document , element , references );
		appendImageReferences( references , i18n , builder , tmp , mainParagraphStyle , paragraphStyle , characterStyle , spacing );
		appendOtherReferences( references , i18n , builder , tmp , mainParagraphStyle , paragraphStyle , characterStyle , spacing );
	}

	private void appendImageReferences( ScriptElementList references , I18n i18n , DocumentBuilder builder , StringBuilder tmp , ParagraphStyle mainParagraphStyle , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , Length spacing )
	{
		ParagraphStyle paragraphStyle2 = new ParagraphStyle( mainParagraphStyle );
		paragraphStyle2.setAlignment( TextAlignment.JUSTIFIED );
		DocumentFactory factory = new DefaultDocumentFactory( i18n );
		Document textDocument = factory.createDocument( paragraphStyle2 , characterStyle );
		Margins margins = new Margins();

		// Each image is scaled to fit a 64 by 64 point box with its aspect ratio kept; smaller
		// images are scaled up to the box as well.
		final float kMaxImageWidth = 64.0f;
		final float kMaxImageHeight = 64.0f;

		for(int i=0;i<references.size();i++)
		{
			ScriptElement element = references.get(i);

			// References with no path, an image that cannot be loaded, or a non-positive size are
			// skipped but stay in the list, so they may still appear as text references.
			String path = element.getValue( ScriptElementFactory.kFilePathAbsoluteInfo );
			if( path==null || path.length()==0 )
			{
				continue;
			}

			ImageData imageData = ImageUtils.loadImageData( path );
			if( imageData == null )
			{
				continue;
			}
			int imageWidth = imageData.width;
			int imageHeight = imageData.height;
			if( imageWidth<=0 || imageHeight<=0 )
			{
				continue;
			}

			// Example: a 200 by 100 image gives min(64/200, 64/100) = 0.32, so 64 by 32 points; a
			// 32 by 16 image gives factor 2 and the same 64 by 32. The int cast drops fractions.
			float factor = Math.min( kMaxImageWidth/imageWidth , kMaxImageHeight/imageHeight );
			int width = (int) ( factor*imageWidth );
			int height = (int) ( factor*imageHeight );

			try
			{
				URL url;
				// The path is used as it is if it is a URL; otherwise it is read as a file path
				// and turned into a file URL.
				if( StringUtils.isUrl(path) )
				{
					url = new URL(path);
				}
				else
				{
					url = new File(path).toURI().toURL();
				}
				ImageObject image = factory.createReferencedImage( url , new Length(width,Length.Unit.POINT) , new Length(height,Length.Unit.POINT) , margins );
				// Four spaces go between images, never before the first one.
				if( textDocument.getTextLength() > 0 )
				{
					textDocument.append( "    " );
				}
				textDocument.append( image );
				// Removing the element shifts the next one to the same index, so i is stepped back
				// to avoid skipping it.
				references.remove(element);
				i--;
			}
			catch( Exception e )
			{
				// On failure only a warning is logged and the reference stays in the list for the
				// text listing.
				Logger.getLogger(getClass()).warn( "Failed to add image for reference" , e );
			}
		}

		// When no image was embedded nothing is written; otherwise two line breaks are placed
		// before the images to separate them from the text above.
		if( textDocument.getTextLength() == 0 )
		{
			return;
		}

		textDocument.insert( 0 , "\n\n" );
		builder.appendElementText( textDocument );
	}

	private void appendOtherReferences( ScriptElementList references , I18n i18n , DocumentBuilder builder , StringBuilder tmp , ParagraphStyle paragraphStyle , ParagraphStyle paragraphStyle2 , CharacterStyle characterStyle , Length spacing )
	{
		DocumentFactory factory = new DefaultDocumentFactory( i18n );
		Document textDocument = factory.createDocument( paragraphStyle , characterStyle );
		for(ScriptElement object:references)
		{
			// Only file references are listed; other reference types are skipped.
			if( !(object instanceof FileReference) )
			{
				continue;
			}
			FileReference reference = (FileReference) object;

			String displayName = reference.getName();
			String path = reference.getValue( ScriptElementFactory.kFilePathAbsoluteInfo );
			boolean hasName = displayName!=null && displayName.length()>0;
			boolean hasPath = path!=null && path.length()>0;
			// A reference with neither a name nor a path is left out completely.
			if( !hasName && !hasPath )
			{
				continue;
			}

			// Entries are separated by a blank line, and each starts with the localized reference
			// label.
			if( textDocument.getTextLength() > 0 )
			{
				textDocument.append( "\n\n" );
			}

			textDocument.append( i18n.format(Messages.ELEMENT_REFERENCE) );

			if( hasName && hasPath )
			{
				// If the path already ends with the name, only the path is shown; otherwise the
				// name is followed by the path in brackets. For example, name "a.pdf" with path
				// "/x/a.pdf" gives "/x/a.pdf", and name "Notes" with path "/x/n.txt" gives "Notes
				// (/x/n.txt)".
				if( path.endsWith(displayName) )
				{
					textDocument.append( path );
				}
				else
				{
					textDocument.append( displayName );
					textDocument.append( " (" );
					textDocument.append( path );
					textDocument.append(")");
				}
			}
			else if( hasName )
			{
				textDocument.append( displayName );
			}
			else if( hasPath )
			{
				textDocument.append( path );
			}
		}

		if( textDocument.getTextLength() == 0 )
		{
			return;
		}
		// As with images, nothing is written for an empty list, and otherwise two line breaks are
		// placed in front.
		textDocument.insert( 0 , "\n\n" );
		builder.appendElementText( textDocument );
	}

	private void appendTitlePage( ScriptDocument document , DocumentBuilder builder , ParagraphStyle paragraphStyle , CharacterStyle characterStyle , TextSettings.ParagraphStyleCollection paragraphStyles , TextSettings.CharacterStyleCollection characterStyles , int titlePageId )
	{
		TextProperty property = (TextProperty) document.findProperty( titlePageId );
		DefaultDocumentFactory documentFactory = new DefaultDocumentFactory( document.getI18n() );
		// The stored title page is written with its styles replaced through the given defaults and
		// style collections, so it follows the styles of the level being exported. The property is
		// cast and read without a null check.
		Document text = TextLevelManager.replaceStyles( property.getValue() , paragraphStyle , characterStyle , paragraphStyles , characterStyles , documentFactory );
		builder.appendTitlePage( text );
	}

	private int pickBestTitlePage( ScriptDocument document , int[] pages )
	{
		List<Integer> toProcess = new ArrayList<Integer>();
		// Candidates are kept in the order given, and only if their level is activated and their
		// show-title-page setting is on.
		for(int i=0;i<pages.length;i++)
		{
			boolean enabled = false;
			boolean show = false;
			switch( pages[i] )
			{
			case PropertyIDs.TITLE_PAGE_SCRIPT:
				enabled = document.isLevelFramesActivated();
				show = document.getValue( ScriptElementFactory.kShowTitlePageInScriptPropertyInfo );
				break;
			case PropertyIDs.TITLE_PAGE_TREATMENT:
				enabled = document.isLevelScenesActivated();
				show = document.getValue( ScriptElementFactory.kShowTitlePageInTreatmentPropertyInfo );
				break;
			case PropertyIDs.TITLE_PAGE_EXPOSE:
				enabled = document.isLevelStepsActivated();
				show = document.getValue( ScriptElementFactory.kShowTitlePageInExposePropertyInfo );
				break;
			default:
				break;
			}
			if( enabled && show )
			{
				toProcess.add( pages[i] );
			}
		}

		// If no candidate is left, -1 is returned, and the caller then writes no title page.
		if( toProcess.size() == 0 )
		{
			return -1;
		}

		TextSettings textSettings = document.getDefaultTextSettings();
		ParagraphStyle paragraphStyle = textSettings.getDefaultParagraphStyle();
		CharacterStyle characterStyle = textSettings.getDefaultCharacterStyle();
		DocumentFactory documentFactory = new DefaultDocumentFactory( document.getI18n() );
		Document generated = documentFactory.createDocument( paragraphStyle , characterStyle );
		// A title page generated from the document serves as a reference, so a stored title page
		// that is equal to it counts as unedited.
		document.generateTitlePage( generated , paragraphStyle , characterStyle );

		// The first candidate whose stored title page differs from the generated one is chosen; if
		// all are equal, the first candidate is. For example, with script, treatment and exposé
		// all enabled, an unedited script title page and an edited treatment title page, the
		// treatment id is returned.
		for(int id:toProcess)
		{
			TextProperty property = (TextProperty) document.findProperty( id );
			if( !TextLevelManager.titlePagesAreEqual(generated,property.getValue()) )
			{
				return id;
			}
		}

		return toProcess.get(0);
	}

	private boolean isMarginNumberingMode( NumberingMode numberingMode )
	{
		// True only for the two modes that put numbers in the left margin; these are the modes for
		// which the margin paragraph style is used.
		return (numberingMode==NumberingMode.LEFT_IN_MARGIN || numberingMode==NumberingMode.LEFT_AND_RIGHT_IN_MARGIN);
	}
}
