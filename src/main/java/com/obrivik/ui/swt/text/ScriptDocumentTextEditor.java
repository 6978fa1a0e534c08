/*
 * Configures a StyledTextEditor for editing a script document: drag and drop, a paragraph filter
 * without insets, a font sub-filter, optional link opening, and a verify listener that rewrites
 * inserted styles. The mapped style collections from TextSettings drive that rewriting, and with
 * null settings it is skipped. doCommonSetup requires the editor to already own a live StyledText
 * widget and calls the other setup methods in turn. Character sub-filters are collected in one
 * lazily created chain that is installed in the editor.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.text.stylefilters.ChainedCharacterStyleFilter;
import com.obrivik.ui.swt.text.stylefilters.FontSubFilter;
import com.obrivik.ui.swt.text.stylefilters.LinkSubFilter;
import com.obrivik.ui.swt.text.stylefilters.NoInsetsParagraphStyleFilter;

import com.obrivik.ui.swt.custom.OpenLinkEvent;
import com.obrivik.ui.swt.custom.OpenLinkListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ScriptDocumentTextEditor
	{
	private final StyledTextEditor fEditor;

	private TextSettings.ParagraphStyleCollection fParagraphStyles;
	private TextSettings.CharacterStyleCollection fCharacterStyles;
	private TextVerifyListener fStyleVerifyListener;
	
	private ChainedCharacterStyleFilter fCharacterStyleFilter;
	
	public ScriptDocumentTextEditor(StyledTextEditor pEditor, TextSettings pSettings)
		{
		fEditor = pEditor;
		setTextSettings(pSettings);
		}
	
	/**
	 * Null settings clear both collections, which makes filterInsertedStyles return without
	 * changing anything.
	 */
	public void setTextSettings(TextSettings pSettings)
		{
		if (pSettings != null)
			{
			fParagraphStyles = pSettings.getMappedParagraphStyles();
			fCharacterStyles = pSettings.getMappedCharacterStyles();
			}
		else
			{
			fParagraphStyles = null;
			fCharacterStyles = null;
			}
		}

	public StyledTextEditor getEditor()
		{
		return fEditor;
		}
	
	/**
	 * The chain is created and installed in the editor once; later sub-filters are added to this
	 * same chain.
	 */
	public ChainedCharacterStyleFilter getCharacterStyleFilter()
		{
		if (fCharacterStyleFilter == null)
			{
			fCharacterStyleFilter = new ChainedCharacterStyleFilter();
			fEditor.setCharacterStyleFilter(fCharacterStyleFilter);
			}
		
		return fCharacterStyleFilter;
		}

	public void doCommonSetup(ScriptDocument pDoc, Display pDisplay, boolean pSupportLinks)
		{
		final StyledText stEditor = fEditor.getControl();
		
		// Drag and drop and the font provider both need the widget, so setup fails fast without
		// it.
		if (stEditor == null || stEditor.isDisposed())
			throw new RuntimeException("The StyledTextEditor needs to be attached to a StyledText widget at this point.");

		setupDragAndDrop(pDoc);
		
		setAllowOnlyDefaultStyles(true);
		fEditor.setParagraphStyleFilter(new NoInsetsParagraphStyleFilter(pDoc));
		
		if (pDisplay != null)
			{
			// Reads the first FontData of the widget's current font. If the widget or its font is
			// disposed, it returns fixed fallback values instead.
			FontSubFilter.FontProvider fontProvider = new FontSubFilter.FontProvider()
				{
				@Override
				public int getSize()
					{
					return isValid() ? stEditor.getFont().getFontData()[0].getHeight() : 12;
					}
				
				@Override
				public String getName()
					{
					return isValid() ? stEditor.getFont().getFontData()[0].getName() : "DejaVu Sans";
					}
				
				private boolean isValid()
					{
					if (stEditor.isDisposed())
						return false;
					if (stEditor.getFont().isDisposed())
						return false;
					return true;
					}
				};
			
			getCharacterStyleFilter().addSubFilter(new FontSubFilter(fontProvider));
			}
		
		if (pSupportLinks)
			setupLinkSupport();
		}
	
	public void setupLinkSupport()
		{
		getCharacterStyleFilter().addSubFilter(new LinkSubFilter());
		
		fEditor.getControl().addOpenLinkListener(new OpenLinkListener()
			{
			@Override
			public void openLink(OpenLinkEvent pEvent)
				{
				String link = pEvent.text;
				if (!link.startsWith("http://") && !link.startsWith("https://"))
					link = "http://" + link;

				ObriVik.openLinkInExternalBrowser(link);
				}
			});
		}
	
	public void setupDragAndDrop(final ScriptDocument pDoc)
		{
		final Control control = fEditor.getControl();
		
		// The drag source offers the editor's own format, RTF and plain text. The drop target
		// below accepts only the editor's format and plain text.
		final DragSource dragSource = new DragSource(control, DND.DROP_MOVE | DND.DROP_COPY);
		dragSource.setTransfer(new Transfer[] {
			new StyledTextTransfer(fEditor.getDocumentFactory()),
			RTFTransfer.getInstance(),
			TextTransfer.getInstance(),
			});
		dragSource.addDragListener(new TextDragSourceAdapter(fEditor));	

		final DropTarget dropTarget = new DropTarget(control, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		dropTarget.setTransfer(new Transfer[] {
			new StyledTextTransfer(fEditor.getDocumentFactory()),
			TextTransfer.getInstance(),
			});
		dropTarget.addDropListener(new TextDropTargetAdapter(pDoc, fEditor));
		
		// Both DND objects are disposed together with the control they were created on.
		control.addDisposeListener(new DisposeListener()
			{
			@Override
			public void widgetDisposed(DisposeEvent pEvent)
				{
				dragSource.dispose();
				dropTarget.dispose();
				}
			});
		}
	
	


	/**
	 * Installs or removes the verify listener that replaces inserted styles
	 * with the mapped default styles.
	 * 
	 * @param pAllowOnlyDefaultStyles whether the listener is installed
	 */
	public void setAllowOnlyDefaultStyles(boolean pAllowOnlyDefaultStyles)
		{
		// The listener instance is created once and reused, so a later call with false removes the
		// same object that was added.
		if (pAllowOnlyDefaultStyles && fStyleVerifyListener == null)
			{
			fStyleVerifyListener = new TextVerifyListener()
				{
				@Override
				public void verifyStyledTextAction(TextVerifyEvent pEvent)
					{
					filterInsertedStyles(pEvent);
					}
				};
			}
		
		if (pAllowOnlyDefaultStyles)
			{
			fEditor.addVerifyListener(fStyleVerifyListener);
			}
		else
			{
			if (fStyleVerifyListener != null)
				fEditor.removeVerifyListener(fStyleVerifyListener);
			}
		}

	/**
	 * Replace any styles whose part names are not mapped.
	 */
	private void filterInsertedStyles(TextVerifyEvent pEvent)
		{
		// Returns without action when no settings are set, when the event is not a text change, or
		// when nothing is being inserted.
		if (fParagraphStyles == null || fCharacterStyles == null)
			return;
		
		if (pEvent.getEventType() != TextVerifyEvent.Type.TEXT_CHANGE)
			return;
		
		DocumentPart insertionPart = pEvent.getInsertText();
		if (insertionPart == null)
			return;
		
		DocumentPart modifiedPart = TextLevelManager.replaceStyles(
			insertionPart,
			fEditor.getDefaultParagraphStyle(),
			fEditor.getDefaultCharacterStyle(),
			fParagraphStyles,
			fCharacterStyles,
			fEditor.getDocumentFactory());
		// Getting back the very same object is taken to mean no style needed replacing, so the
		// original edit proceeds.
		if (modifiedPart == pEvent.getInsertText())
			// fast exit
			return;
		
		
		// The original edit is cancelled and redone with the rewritten part. A non-zero replace
		// length replaces; otherwise the part is inserted.
		pEvent.cancel();
		if (pEvent.getReplaceLength() > 0)
			{
			fEditor.getDocument().replace(pEvent.getOffset(), pEvent.getReplaceLength(), modifiedPart);
			}
		else
			{
			fEditor.getDocument().insert(pEvent.getOffset(), modifiedPart);
			}
		
		// The caret goes right after the inserted text: offset 20 with a 5-character part gives an
		// empty selection at 25.
		int newSelectionStart = pEvent.getOffset() + modifiedPart.getTextLength();
		TextSelection selection = new TextSelection(newSelectionStart, newSelectionStart);
		fEditor.setSelection(selection, true);
		}
	
	
	
	}
