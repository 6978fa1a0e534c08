package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.MoveElementEdit;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.TextUtils;
import com.obrivik.text.document.itext.rtf.RTFWriter;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ScriptDocumentTransfer;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerCopy;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerRemove;
import com.obrivik.ui.swt.mainpanels.text.operations.TextRangeOperation;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.StyledTextTransfer;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.AnimationTimer;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController
{
	private static final Logger sLogger = Logger.getLogger(TextGenerator.class);
	
	protected final ScriptDocument fDocument;
	protected final I18n fI18n;
	protected final DocumentFactory fDocumentFactory;
	protected final TextPanel fTextPanel;

	protected final CompoundDocumentCreator fCompoundDocumentCreator;
	protected final CompoundDocument fCompoundDocument;
	
	protected final TextGeneratorTextEditor fTextEditor;
	protected final TextSettings fTextSettings;

	
	private AsynchronousUpdater fAsynchronousUpdater;
	
	int fCurrentPage;
	
	/**
	 * Returns the start of the intersection of the given paragraph with the text content of a part,
	 * if the paragraph lies inside a single part.
	 * @param range
	 * @return the document offset where the paragraph intersects with the text content of its part,
	 * or -1 if it spans several parts or does not reach into the text content.
	 */
	private int getOffsetIfRangeIsInsideElementAndIntersectsWithText(Paragraph range)
	{
		int startOffset = range.getDocumentOffset();
		int endOffset = range.getDocumentEndOffset();
		
		// A trailing newline is left out of the end offset, so the end is looked up inside the
		// paragraph's own text and not at the boundary where the next part may begin.
		if(range.endsWith("\n"))
			endOffset--;

		int firstPartIndex = findPart(startOffset);
		int lastPartIndex = findPart(endOffset);
		// Both ends must fall into the same part. A negative index from findPart means no part was
		// found, and the result is -1.
		if(firstPartIndex == lastPartIndex && firstPartIndex >= 0)
		{
			ElementTextPart startPart = getPart(firstPartIndex);
			
			if(startOffset >= startPart.getOffset() &&
					endOffset <= startPart.getTextEnd())
			{
				int textOffset = startPart.getTextOffset();
				// check for intersection with text start
				if(endOffset <= textOffset)
					return -1;
				// The start is clamped to the text start. For example, with text offset 20 and a
				// paragraph from 15 to 30, this returns 20.
				return Math.max(startOffset, textOffset); 
			}
			else
			{
				// If range was outside of text content, return undefined
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the number of the currently shown page as displayed to the user.
	 * @return the number of the currently shown page, not counting the title page.
	 */
	public String getPageIndex()
	{
		// fCurrentPage is zero-based. With a title page inserted it is not counted, so
		// fCurrentPage 2 shows as "2" and not "3".
		int index = fCurrentPage+1;
		if(getInsertTitlePage())
			index--;
		return Integer.toString(index);
	}
	
	public String getPageCount()
	{
		// An empty string is returned while there is no live control to count pages on.
		if(fTextEditor.getControl() == null || fTextEditor.getControl().isDisposed())
			return "";
		
		int pageCount = fTextEditor.getControl().countPages();
		if(getInsertTitlePage())
			pageCount--;
		return Integer.toString(pageCount);
	}
	
	public abstract Document generateHelpText(CharacterStyle helpCharacterStyle);
	
	public abstract String getClipboardContentType();

	static class FocusElementScrollTimer extends AnimationTimer
	{
		private final int fTopPixel;
		private final int fScrollOffset;
		private final PagedText fStyledText;

		public FocusElementScrollTimer(
			int topPixel,
			int scrollOffset,
			PagedText styledText)
		{
			super(styledText.getDisplay());
			fTopPixel = topPixel;
			fScrollOffset = scrollOffset;
			fStyledText = styledText;
		}

		protected void doAnimation(int steppos)
		{
			// steppos scales fScrollOffset as a percentage. For example, steppos 50 with an offset
			// of 200 gives fTopPixel+100. Multiplying before dividing keeps integer precision.
			int top = fTopPixel + steppos * fScrollOffset / 100; 
			fStyledText.setTopPixel(top);
			fStyledText.update();
		}
	}

	/**
	 * Creates a new script document from the elements in the current selection.
	 * @return the ScriptDocument with the elements in the current selection, or <code>null</code>.
	 */
	protected ScriptDocument extractSelectionIntoNewDocument()
	{
		TextSelection selection = fTextEditor.getSelection();
		
		return extractRangeIntoNewDocument(selection.getStart(), selection.getEnd());
	}

	public ScriptDocument extractRangeIntoNewDocument(int startOffset, int endOffset)
	{
		TextRangeOperation operation = new TextRangeOperation(this, startOffset, endOffset);
		
		// An invalid range yields null, so callers must handle a missing document.
		if(!operation.isValid())
		{
			sLogger.debug("extractSelectionIntoNewDocument() failed: firstPartIndex: "+operation.getFirstPartIndex()+", lastPartIndex: "+operation.getLastPartIndex());
			return null;
		}
		
		OperationHandlerCopy copier = new OperationHandlerCopy(fDocument.getI18n(), fDocument, getPlot());
		operation.iterateTextRange(copier);
		ScriptDocument clonedDocument = copier.getClonedDocument();
		// Accept all changes in the copied document
		TextGeneratorChangeManager.acceptAllChangesInDocument(clonedDocument, "");
		clonedDocument.setupFinished();
		
		return clonedDocument;
	}
	
	public boolean remove(int startOffset, int endOffset, boolean checkAffected, boolean showConfirmation)
	{
		return remove(startOffset, endOffset, checkAffected, showConfirmation, null);
	}

	/**
	 * Removes all text and associated elements from the given text range.
	 * @param startOffset
	 * @param endOffset
	 * @param checkAffected whether to check for elements affected by the removal
	 * @param showConfirmation
	 * @param addComplexRemovedText overrides the complex removed text calculation if != null
	 * @return <code>false</code> if the user cancelled the removal, otherwise <code>true</code>.
	 */
	public boolean remove(int startOffset, int endOffset, boolean checkAffected, boolean showConfirmation, Boolean addComplexRemovedText)
	{
		// An empty range is a no-op and counts as success.
		if(startOffset == endOffset)
			return true;
		
		boolean hasComplexRemovedText = false;
		TextChangeInfo tci = fTextEditor.generateTextChangeInfo();
		// The range is widened and the complex-removal check is made only when change info is
		// present.
		if(!TextChangeInfo.NULL.equals(tci))
		{
			tci = tci.setType(TextChangeInfo.Type.REMOVE);

			// For the removed range, extend the range to adjacent compatible text, if possible
			if(startOffset > 0)
			{
				// At most one character is added on each side, and only if the neighbour's change
				// info is compatible. For example, removing 10..15 with a compatible character at
				// 9 becomes 9..15. The guards keep the lookups inside the text.
				TextChangeInfo startChangeInfo = fCompoundDocument.textChangeInfoAt(startOffset-1);
				if(tci.isCompatible(startChangeInfo))
					startOffset--;
			}
			if(endOffset < fCompoundDocument.getTextLength())
			{
				TextChangeInfo startChangeInfo = fCompoundDocument.textChangeInfoAt(endOffset);
				if(tci.isCompatible(startChangeInfo))
					endOffset++;
			}
			// A non-null argument overrides the computed check entirely.
			if(addComplexRemovedText != null)
			{
				hasComplexRemovedText = addComplexRemovedText;
			}
			else
			{
	            hasComplexRemovedText = fCompoundDocument.containsCompatibleComplexRemovedText(startOffset, endOffset-startOffset, tci, false);
			}
			// A range that crosses part documents is always treated as complex removed text.
			if(!hasComplexRemovedText)
			{
				// check if selection is inside the same part document
	            ElementTextPart startPart = getTextPartAtOffset(startOffset);
	            hasComplexRemovedText = !fCompoundDocument.isRangeInsideSamePartDocument(startPart, startOffset, endOffset, null);
			}
		}
		
		TextRangeOperation operation = new TextRangeOperation(this, startOffset, endOffset);
		if(!operation.isValid())
		{
			sLogger.debug("TextGenerator.remove(startOffset: "+startOffset+", endOffset: "+endOffset+") - textLength: "+getTextLength()+", firstPartIndex: "+operation.getFirstPartIndex()+", lastPartIndex: "+operation.getLastPartIndex()+", part count: "+countParts());
			// Only a CANCEL choice makes this method return false. An invalid range still reports
			// success.
			return true; // Operation finished, just no text removed - everything fine.
		}
		if(sLogger.isTraceEnabled())
			sLogger.trace("TextGenerator.remove(startOffset: "+startOffset+", endOffset: "+endOffset+") - textLength: "+getTextLength()+", firstPartIndex: "+operation.getFirstPartIndex()+", lastPartIndex: "+operation.getLastPartIndex()+", part count: "+countParts());
			
		// Ask user for confirmation if element(s) would be affected by removal
		RemoveAffectsUtils.RemoveAffectsChoice deleteAffectedChildren = RemoveAffectsUtils.RemoveAffectsChoice.DELETE_CHILDREN;
		// Without checkAffected, the choice stays DELETE_CHILDREN, so optional children are
		// dropped. Mandatory children are still kept.
		if(checkAffected)
		{
			deleteAffectedChildren = RemoveAffectsUtils.testAffectedElementsByRemove(operation, showConfirmation);
			if(deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.CANCEL)
				return false;
		}
		
		// Set the caret to the start of the range.
		fTextEditor.setSelection(new TextSelection(startOffset, startOffset), false);
		
		try
		{
			// The removal and all child moves form one compound edit. The finally block ends it
			// even when an exception escapes.
			fDocument.startCompoundEdit();

			// This snapshot is taken before anything is removed. operationFinished compares it
			// with the parts determined afterwards.
			ElementTextPartState[] oldParts = fTextPanel.getAllTextParts();
			
			OperationHandlerRemove remover = new OperationHandlerRemove(fDocument, hasComplexRemovedText, tci);
			operation.iterateTextRange(remover);

			// Children collected by the remover are to be kept; those with text are moved
			// to another element.
			List<ScriptElement> keepOptionalChildren = remover.getCollectedOptionalChildren();
			List<ScriptElement> keepMandatoryChildren = remover.getCollectedChildrenToKeep();
			// Children without any text are discarded here and are not moved.
			filterChildrenToKeep(keepOptionalChildren);
			filterChildrenToKeep(keepMandatoryChildren);
			
			ElementTextPart precedingPart = remover.getPrecedingPart();
			// Children are moved when mandatory ones remain, or when optional ones remain and the
			// user chose KEEP_CHILDREN.
			if((!keepOptionalChildren.isEmpty() && deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.KEEP_CHILDREN) ||
					!keepMandatoryChildren.isEmpty())
			{
				ScriptElementList newChildrenList = null;
				int elementIndex = 0;
				if(precedingPart != null && !(precedingPart instanceof NonElementTextPart))
				{
					// put children into preceding part
					newChildrenList = precedingPart.fElement.getChildren();
					// Children are appended after the preceding element's existing children.
					elementIndex = newChildrenList.size();
					sLogger.debug("Appending removed children to previous: "+precedingPart.fElement);
				}

				if(newChildrenList == null)
				{
					// Find an element that has no children to be restored
					int i = operation.getLastPartIndex();
					while(newChildrenList == null && i < countParts())
					{
						ElementTextPart part = getPart(i++);
						// skip over NonElementTextParts
						if(part instanceof NonElementTextPart)
							continue;
						
						boolean hasChildrenToKeep = false;
						if(deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.KEEP_CHILDREN)
						{
							for(ScriptElement child: keepOptionalChildren)
							{
								if(child.getParent() == part.fElement)
								{
									hasChildrenToKeep = true;
									break;
								}
							}
						}
						for(ScriptElement child: keepMandatoryChildren)
						{
							if(child.getParent() == part.fElement)
							{
								hasChildrenToKeep = true;
								break;
							}
						}
						if(!hasChildrenToKeep)
						{
							newChildrenList = part.fElement.getChildren();
							sLogger.debug("Appending removed children to next: "+part.fElement);
							// elementIndex stays 0
							break;
						}
					}
				}
				if(newChildrenList != null)
				{
					// first the optional ones
					if(deleteAffectedChildren == RemoveAffectsUtils.RemoveAffectsChoice.KEEP_CHILDREN)
					{
						for(ScriptElement child: keepOptionalChildren)
						{
							MoveElementEdit keepEdit = new MoveElementEdit(child, newChildrenList, elementIndex++, null);
							UndoableEditEvent event = new UndoableEditEvent(this, keepEdit);
							fDocument.notifyUndoableEditHappened(child, event);
							remover.elementRestored(child);
						}
					}
					// then the ones that must be kept
					for(ScriptElement child: keepMandatoryChildren)
					{
						MoveElementEdit keepEdit = new MoveElementEdit(child, newChildrenList, elementIndex++, null);
						UndoableEditEvent event = new UndoableEditEvent(this, keepEdit);
						fDocument.notifyUndoableEditHappened(child, event);
						remover.elementRestored(child);
					}
				}
				else
				{
					// No target element was found, so the children are not moved. Whether the user
					// is alerted depends on the generator type and the activated levels.
					boolean displayTextLostAlert = false;
					if(this instanceof ExposeTextGenerator)
						displayTextLostAlert = fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated();
					else
						displayTextLostAlert = fDocument.isLevelFramesActivated();
					if(displayTextLostAlert)
					{
						String title = fI18n.format(Messages.TEXTS_NEXT_LEVEL_TEXT_LOST_TITLE);
						String message = fI18n.format(Messages.TEXTS_NEXT_LEVEL_TEXT_LOST_INFO);
						displayAlert(title, message);
					}
					sLogger.warn("Cannot append removed children!");
				}
			}
			
			// Determine all parts again after the removal
			ElementTextPartState[] postremoveParts = fTextPanel.getAllTextParts();
			try
			{
				if(sLogger.isTraceEnabled())
					remover.dumpRemovedElements();
				
				// Notify the remove operation of the parts before and after the removal.
				remover.operationFinished(this, oldParts, postremoveParts);
			}
			catch(Exception ex)
			{
				String message = fI18n.format(Messages.TEXTS_RECORD_FRAGMENT_ERROR_BODY);
				message = message.replace("%Error%", ex.toString());
				displayAlert(fI18n.format(Messages.TEXTS_FRAGMENT_ERROR_TITLE), message);
				sLogger.error("Failed to record cross-element deletion", ex);
			}
		}
		finally
		{
			fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_REMOVE_TEXT));
			// Pending asynchronous updates run only after the compound edit has been closed.
			if(fAsynchronousUpdater.isUpdatePending())
				fAsynchronousUpdater.runUpdates();
		}
		return true;
	}
	
	/**
	 * Removes all entries off the given list that have no text.
	 * @param children
	 */
	private void filterChildrenToKeep(List<ScriptElement> children)
	{
		// Iterating backwards keeps removal by index from skipping entries.
		for(int i=children.size()-1; i>=0; i--)
		{
			ScriptElement element = children.get(i);
			if(!hasText(element))
				children.remove(i);
		}
	}

	/**
	 * Returns whether the given element or one of its children has any text content.
	 * @param element
	 * @return <code>true</code> if any text was found.
	 */
	static final boolean hasText(ScriptElement element)
	{
		// The two properties are checked first, then children depth-first. The method returns true
		// on the first text found.
		TextProperty textProperty = (TextProperty)element.findProperty(1);
		if(textProperty != null && !StringUtils.isShortAndEmpty(textProperty.valueAsString()))
			return true;
		StringProperty titleProperty = (StringProperty)element.findProperty(9);
		if(titleProperty != null && !StringUtils.isShortAndEmpty(titleProperty.valueAsString()))
			return true;
		if(element.hasChildren())
		{
			ScriptElementList childElements = element.getChildren();
			for(ScriptElement child: childElements)
			{
				if(hasText(child))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Cut the text selected in this TextPanel.
	 */
	public void cut()
	{
		TextSelection selection = fTextEditor.getSelection();
		Clipboard clipboard = fTextEditor.getClipboard();
		// Cutting does nothing without a clipboard or a selection.
		if(clipboard == null || selection.isEmpty())
			return;
		
		if(sLogger.isTraceEnabled())
			sLogger.trace("TextGenerator.cut()");
		// The start is captured before removal, since removing changes the selection.
		int selectionStart = selection.getStart();

		// Copy the selection to the clipboard
		copy();
		
		try
		{
			// Start transaction
			getControl().startTransaction();
			
			// Remove the text
			remove(selectionStart, selection.getEnd(), true, true);
			
			// restore selection at removal point, not at end of clipboard selection 
			fTextEditor.setSelection(new TextSelection(selectionStart, selectionStart), true);
		}
		finally
		{
			getControl().endTransaction();
			fTextEditor.getControl().showSelection();
		}
	}

	/**
	 * Copy the text selected in this TextPanel.
	 * @return the ScriptDocument extracted from the selection if it spans more than one text part,
	 * otherwise <code>null</code>.
	 */
	public ScriptDocument copy()
	{
		TextSelection selection = fTextEditor.getSelection();
		Clipboard clipboard = fTextEditor.getClipboard();

		if(clipboard == null || selection.isEmpty())
			return null;
		
		DocumentPart part = fCompoundDocument.getPart(selection.getStart(), selection.getLength());

		// create rtf from the selection
		String rtfContent = new RTFWriter(fI18n).getSelectionAsRtf(part);
		
		// remove object replacement characters from the plain text
		String text = part.getText().replace("\ufffc", "");

		String lineSeparator = System.getProperty("line.separator");
		// Newlines are converted to the platform separator only for the plain-text flavour.
		if(lineSeparator != null && !lineSeparator.equals("\n"))
		{
			text = text.replace("\n", lineSeparator);
		}
		ScriptDocument clipboardDocument = null;
		// A script document is extracted only when the selection spans more than one text part.
		if(getTextPartInfosForRange(selection.getStart(), selection.getLength()).length > 1)
		{
			clipboardDocument = extractSelectionIntoNewDocument();
		}
		
		List<Object> clipboardContents = new ArrayList<Object>();
		List<Transfer> clipboardTypes = new ArrayList<Transfer>();
		// Contents and transfer types are added in pairs, so both lists stay aligned by index. The
		// styled part is always offered, while empty plain text or RTF is left out.
		if(text.length() > 0)
		{
			clipboardContents.add(text);
			clipboardTypes.add(TextTransfer.getInstance());
		}
		else
		{
			sLogger.info("Not adding empty plain-text string to clipboard.");
		}
		
		clipboardContents.add(part);
		StyledTextTransfer styledTextTransfer = new StyledTextTransfer(fDocumentFactory);
		clipboardTypes.add(styledTextTransfer);
		
		if(rtfContent != null && rtfContent.length() > 0)
		{
			clipboardContents.add(rtfContent);
			clipboardTypes.add(RTFTransfer.getInstance());
		}
		else
		{
			sLogger.info("Not adding empty RTF string to clipboard.");
		}
		
		// A document without steps is not offered.
		if(clipboardDocument != null && clipboardDocument.getSteps().size() > 0)
		{
			clipboardContents.add(clipboardDocument);
			ScriptDocumentTransfer documentTransfer = new ScriptDocumentTransfer(getClipboardContentType(), fCompoundDocumentCreator, fI18n);
			clipboardTypes.add(documentTransfer);
		}
		clipboard.setContents(
			clipboardContents.toArray(), 
			clipboardTypes.toArray(new Transfer[clipboardTypes.size()]));

		return clipboardDocument;
	}
	
	/**
	 * Filters the given part for insertion and inserts it into the given document.
	 * @param partDocument the text to insert
	 * @param documentToInsert the document the text is inserted into
	 * @param offset the insertion offset
	 * @param tci the TextChangeInfo to apply for this insert operation
	 * @param textSettings the text settings used for mapping the styles
	 * @param documentFactory the factory used to create the filtered document
	 */
	public static void insertFilteredDocument(DocumentPart partDocument, Document documentToInsert, int offset, TextChangeInfo tci, TextSettings textSettings, DocumentFactory documentFactory)
	{
		Document filteredDocument = filterInsertDocument(partDocument, documentToInsert, offset, textSettings, documentFactory);
		
		// Finally, insert the filtered contents. 
		documentToInsert.insert(offset, filteredDocument, tci);
	}
	
	public final Document filterInsertDocument(DocumentPart partDocument, Document documentToInsert, int offset)
	{
		return filterInsertDocument(partDocument, documentToInsert, offset, fTextSettings, fDocumentFactory);
	}
	
	/**
	 * Returns the given part filtered for insertion, with its styles mapped onto the styles
	 * of the target document.
	 * @param partDocument the text to insert
	 * @param documentToInsert the document the text is inserted into
	 * @param offset the insertion offset
	 * @param textSettings
	 * @param documentFactory
	 * @return the document filtered for insertion
	 */
	public static Document filterInsertDocument(DocumentPart partDocument, Document documentToInsert, int offset, TextSettings textSettings, DocumentFactory documentFactory)
	{
		// Map the styles of the inserted text onto the default paragraph and character styles
		// of the target document and the mapped style collections of the text settings.

		ParagraphStyle fromDefaultParagraphStyle = documentToInsert.getDefaultParagraphStyle();
		CharacterStyle fromDefaultCharacterStyle = documentToInsert.getDefaultCharacterStyle();
		
		TextSettings.ParagraphStyleCollection	useParagraphStyles = textSettings.getMappedParagraphStyles();
		TextSettings.CharacterStyleCollection	useCharacterStyles = textSettings.getMappedCharacterStyles();

		Document filteredDocument = TextLevelManager.replaceStyles(partDocument, fromDefaultParagraphStyle, fromDefaultCharacterStyle,
							useParagraphStyles, useCharacterStyles, documentFactory);

		// the paragraph of the target document at the insertion offset
		Paragraph tparagraph = documentToInsert.paragraphAt(documentToInsert.paragraphIndexForOffset(offset));
		ParagraphStyle currentTargetParagraphStyle = tparagraph.getParagraphStyle(); 
		CharacterStyle defaultTargetCharacterStyle = TextLevelManager.getMatchingCharacterStyle(currentTargetParagraphStyle, textSettings);

		if(defaultTargetCharacterStyle != null)
		{
			boolean paragraphIsHeader = false;
			ParagraphStyle paragraphStyleParent = currentTargetParagraphStyle.getNamedAncestor();
			if(paragraphStyleParent != null)
			{
				// The target paragraph counts as a heading when its named ancestor has the primary
				// heading style's name.
				paragraphIsHeader = ScriptTextSettings.kPrimaryHeadingSpec.name.equals(paragraphStyleParent.getName());
			}
			// Only for headings or non-empty target paragraphs, and only when not inserting at the
			// paragraph start or when inserting at most one paragraph
			if((paragraphIsHeader || !TextUtils.isEmptyParagraph(tparagraph))
					&& (offset != tparagraph.getDocumentOffset() || filteredDocument.countParagraphs() <= 1))
			{
				// use the paragraph style of the paragraph we are inserting into
				filteredDocument.setParagraphStyle(0, currentTargetParagraphStyle);
				
				// rebase the character styles of the first paragraph onto the target style
				TextLevelManager.rebaseCharacterStyles(
					filteredDocument, 0, filteredDocument.paragraphAt(0).getTextLength(),
					defaultTargetCharacterStyle, useCharacterStyles);
			}
		}
		return filteredDocument;
	}
	
	/**
	 * Creates a scene with one frame for each primary heading in the given text and puts them
	 * before the existing scenes of the first step of the given document.
	 * @param appendDocument the document to add the scenes to
	 * @param preceedingElements the text to split into scenes; it is emptied
	 * @param appendTextToScene whether the text following a heading goes to the scene instead of the frame
	 */
	private static void prependToDocument(
		ScriptDocument appendDocument,
		Document preceedingElements,
		boolean appendTextToScene)
	{
		ScriptElement newStep;
		// The first existing step is reused. Its first scene has value 167 cleared, and only the
		// first new scene and frame set it to true.
		if(appendDocument.getSteps().size() > 0)
		{
			newStep = appendDocument.getSteps().get(0);
			if(newStep.getChildren().size() > 0)
			{
				ScriptElement firstScene = newStep.getChildren().get(0);
				firstScene.setValue(null, 167, false);
			}
		}
		else
		{
			// A step is created only when the document has none.
			newStep = ScriptElementFactory.createStep(null, appendDocument);
			appendDocument.getSteps().add(newStep);
		}
		int targetInsertIndex = 0;
		// Each pass removes the consumed paragraphs from preceedingElements until it is empty.
		while(preceedingElements.getTextLength() > 0)
		{
			Paragraph nextElementParagraph = preceedingElements.paragraphAt(0);
			int nextElementParagraphLength = nextElementParagraph.getTextLength();

			// A first paragraph that is not a primary heading is only logged. It still starts a
			// new scene.
			if(!isPrimaryHeadingStyle(nextElementParagraph.getParagraphStyle()))
			{
				sLogger.debug("DocumentPart does not start with primary heading!");
			}

			ScriptElement newScene = ScriptElementFactory.createScene(null, appendDocument, newStep);
			ScriptElement newFrame = ScriptElementFactory.createFrame(null, appendDocument, newScene);
			newScene.getChildren().add(newFrame);
			if(targetInsertIndex == 0)
			{
				newFrame.setValue(null, 167, true);
				newScene.setValue(null, 167, true);
			}
			// New scenes are inserted at increasing indices, ahead of the existing scenes, in text
			// order.
			newStep.getChildren().add(targetInsertIndex++, newScene);
			
			// the heading paragraph goes to the frame
			((TextProperty)newFrame.findProperty(278)).getValue().append(nextElementParagraph);
			preceedingElements.remove(0, nextElementParagraphLength);

			if(preceedingElements.getTextLength() > 0)
			{
				// the paragraphs up to the next heading
				int nextElementLength = 0;
				// The length is summed up to, but not including, the next primary heading. For
				// example, paragraphs of 5 and 7 before a heading give 12.
				for(int i=0; i<preceedingElements.countParagraphs(); i++)
				{
					Paragraph paragraph = preceedingElements.paragraphAt(i);
					ParagraphStyle style = paragraph.getParagraphStyle(); 
					if(isPrimaryHeadingStyle(style))
						break;
					nextElementLength += paragraph.getTextLength();
				}
				TextProperty copyTextProperty;
				if(appendTextToScene)
					copyTextProperty = (TextProperty)newScene.findProperty(1);
				else
					copyTextProperty = (TextProperty)newFrame.findProperty(1);
				DocumentPart elementDocumentPart = preceedingElements.getPart(0, nextElementLength);
				copyTextProperty.getValue().append(elementDocumentPart);
				preceedingElements.remove(0, nextElementLength);
			}
		}
	}

	public void insertDocument(int documentOffset, ScriptDocument newDocument)
	{
		TextChangeInfo tci = fTextEditor.generateTextChangeInfo();

		// These flags are handed to the static overload so it can treat each generator type
		// differently.
		final boolean isExpose = this instanceof ExposeTextGenerator;
		final boolean isTreatment = this instanceof TreatmentTextGenerator;
		
		int startOffset = insertDocument(
			this,
			fDocument,
			this, getPlot(), documentOffset,
			newDocument,
			fTextSettings,
			fDocumentFactory,
			tci,
			fAsynchronousUpdater,
			isExpose,
			isTreatment);
			
		// The caret is placed at the start offset returned by the insertion.
		fTextEditor.setSelection(new TextSelection(startOffset, startOffset), true);
	}
}
