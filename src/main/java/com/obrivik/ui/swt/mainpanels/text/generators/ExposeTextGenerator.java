/*
 * Provides the text generator for the expose view, which works at step level. It accepts Step
 * elements, treats Station as their parent, and shows each element as an enumerated text part. A
 * single insert-step action is used for the popup, the context menu, the step action and the
 * new-element action, while scene and frame insertion return null. The class also fixes the
 * property IDs, the clipboard type, the help text and how text scopes map for this view.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Station;
import com.obrivik.model.Step;
import com.obrivik.model.TextLevel;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.languagetool.LanguageToolChecker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanelSelectionResponse;
import com.obrivik.ui.swt.mainpanels.text.help.ExposeHelpGeneratorEnglish;
import com.obrivik.ui.swt.mainpanels.text.help.ExposeHelpGeneratorGerman;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.EnumeratedTextPart;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.FontData;

public class ExposeTextGenerator extends TextGenerator 
{
	/**
	 * Anonymous action whose label is looked up through i18n each time getText is called, not
	 * fixed at construction. It inserts through the default inserter.
	 */
	private final Action fInsertStepAction = new InsertElementAtCursorAction
			(
					"", //$NON-NLS-1$
					"add sequence", //$NON-NLS-1$
					"list add") //$NON-NLS-1$
	{
		@Override
		public String getText()
		{
			return fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_STEP);
		}

		@Override
		protected TextGenerator.ElementInserter getInserter()
		{
			return getDefaultElementInserter();
		}		
	};

	// constructor

	public ExposeTextGenerator(TextPanel textPanel, ScriptDocument scriptDocument, CompoundDocumentCreator compoundDocumentCreator,
								LanguageToolChecker languageToolChecker, Settings settings, FormattingActions formattingActions,
								ScriptElementSelectionProvider scriptElementSelectionProvider, ExposeTextSettings textSettings,
								boolean insertTitlePage)
	{
		// Passes the localized expose title and a fixed numeric argument to the base generator.
		super(textPanel, scriptDocument, compoundDocumentCreator, languageToolChecker, settings, formattingActions,
				scriptElementSelectionProvider, textSettings, insertTitlePage, textPanel.getI18n().format(Messages.TEXTS_EXPOSE),
				325);
		
		fInsertStepAction.setAccelerator(ElementManagementActions.kNewStepShortcut);
	}

	
	@Override
	public void dispose()
	{
		super.dispose();
	}

	
	@Override
	protected boolean addPopupActions(KeyboardChoicePopup choicePopup, int popupHotspotOffset, boolean insertingLineBreak, ElementTextPart part)
	{
		// Movie documents only get the line-break-with-normal-style entry. Other document types
		// get the full set of paragraph formatting actions.
		if (fDocument.getType() == DocumentType.MOVIE)
		{
			choicePopup.addItem(getLineBreakInsertingNormalStylePopupAction());
		}
		else
		{
			fFormattingActions.addParagraphActions(this, choicePopup);
		}
		
		// The step action is always offered below a separator, and returning true reports that
		// items were added.
		choicePopup.addSeparatorItem();
		choicePopup.addItem(fInsertStepAction);
		
		return true;
	}

	
	@Override
	protected void addContextMenuActions(MenuManager manager, int offset, ElementTextPart part)
	{
		// Offers the step action only when the menu opens over a part; the base class's entries
		// are added in either case.
		if (part != null)
		{
			manager.add(new Separator());
			manager.add(fInsertStepAction);
		}

		super.addContextMenuActions(manager, offset, part);
	}

	
	@Override
	protected void addContextMenuActions(MenuManager manager, int offset, int partIndex)
	{
		super.addContextMenuActions(manager, offset, partIndex);
	}


	@Override
	public Action getInsertStepAction()
	{
		return fInsertStepAction;
	}

	
	/**
	 * The expose view has no scenes, so there is no scene insertion action.
	 */
	@Override
	public Action getInsertSceneAction()
	{
		return null;
	}

	
	/**
	 * Frames do not apply to the expose view, so there is no frame insertion action.
	 */
	@Override
	public Action getInsertFrameAction()
	{
		return null;
	}


	@Override
	public Action getInsertNewElementAction()
	{
		return fInsertStepAction;
	}
	

	@Override
	public boolean acceptsElementType(ScriptElement element)
	{
		return element instanceof Step;
	}

	
	@Override
	public boolean isParentOfAcceptedElements(ScriptElement element)
	{
		return element instanceof Station;
	}

	
	/**
	 * Each accepted element gets a new EnumeratedTextPart built with the generator's document
	 * factory.
	 */
	@Override
	public ElementTextPart createElementPart(ScriptElement element)
	{
		return new EnumeratedTextPart(fDocumentFactory, element);
	}

	
	@Override
	public TextPanelSelectionResponse createSelectionResponse()
	{
		return new ExposeSelectionResponse();
	}


	@Override
	public int getTitlePagePropertyID()
	{
		return 210;
	}


	@Override
	public int getShowTitlePagePropertyID()
	{
		return 145;
	}


	/**
	 * 281 is also one of the case values that EnterPressedInParagraphBehavior checks on a
	 * preceding non-element part.
	 */
	@Override
	public int getPreTextPropertyID()
	{
		return 281;
	}


	@Override
	public int getShowPreTextPropertyID()
	{
		return 284;
	}


	@Override
	public TextLevel getTextLevel()
	{
		return TextLevel.STEPS;
	}


	@Override
	public Document generateHelpText(CharacterStyle defaultCharacterStyle)
	{
		// Copies the default character style and swaps in the name and height of the first
		// FontData of the system small font. The copy is used for the secondary help text.
		CharacterStyle smallCharacterStyle = new CharacterStyle(defaultCharacterStyle);
		FontData smallFontData = WidgetFactory.getSystemSmallFont().getFontData()[0];
		smallCharacterStyle.setFont(smallCharacterStyle.getFont().setName(smallFontData.getName()).setSize(smallFontData.getHeight()));
		
		Document helpDocument = fDocumentFactory.createDocument(new ParagraphStyle(),  defaultCharacterStyle);
		// Chooses the German or English help generator from the application language; both fill
		// the same new help document.
		if (ObriVik.runsInGerman())
			new ExposeHelpGeneratorGerman().generateHelpContens(fDocument, helpDocument, defaultCharacterStyle, smallCharacterStyle);
		else
			new ExposeHelpGeneratorEnglish().generateHelpContens(fDocument, helpDocument, defaultCharacterStyle, smallCharacterStyle);

		return helpDocument;
	}

	
	@Override
	public String getClipboardContentType()
	{
		// This content type identifies dropped or pasted element data; PagedTextDropTargetAdapter
		// builds its transfer from it.
		return "application/x-vnd.obrivik-expose-level-elements"; //$NON-NLS-1$
	}


	@Override
	protected TextScope getEffectiveTextScopeFor(TextScope scope)
	{
		// Every scope other than ALL is narrowed to the current step.
		switch (scope)
		{
			case ALL:
				// all expose
				return TextScope.ALL;
			default:
				// current step
				return TextScope.CURRENT_STEP;
		}
	}


	@Override
	public boolean isLevelPart(ElementTextPart part)
	{
		return part.fElement instanceof Step;
	}

	@Override
	protected ElementInserter getDefaultElementInserter()
	{
		// A new inserter is created on each call. The location and the before flag are passed
		// straight through to insertStep.
		return new ElementInserter()
		{
			public ScriptElement insertElement(ElementManager elementManager, ScriptElement location, boolean before, boolean beforeActionEnd)
			{
				// Always passes true in place of beforeActionEnd. The plot and selection provider
				// come from this generator.
				return elementManager.insertStep(location, null, getPlot(), fSelectionProvider, before, true);
			}
		};
	}


	private static class ExposeSelectionResponse extends TextPanelSelectionResponse
	{
		// no additional responses needed
	}
}
