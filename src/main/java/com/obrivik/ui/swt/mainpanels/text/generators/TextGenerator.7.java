package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ImportElementsManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.Fragment;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.ScriptDocumentTransfer;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandler;
import com.obrivik.ui.swt.mainpanels.text.operations.TextRangeOperation;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.mainpanels.util.InsertWithPlotAssignmentAction;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.IconAction;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TransferData;

public abstract class TextGenerator extends ElementTextPartList implements ElementTextPartList.PartListController
{
	private static final Logger			sLogger						= Logger.getLogger(TextGenerator.class);
	
	protected final ScriptDocument		fDocument;
	
	protected final I18n				fI18n;
	protected final DocumentFactory		fDocumentFactory;
	protected final TextPanel			fTextPanel;
	protected final CompoundDocumentCreator fCompoundDocumentCreator;
	protected final CompoundDocument	fCompoundDocument;
	protected final TextGeneratorTextEditor	fTextEditor;
	
	private boolean						fDocumentConnected			= false;
	private final ChangeManager			fChangeManager;
	protected final TextSettings		fTextSettings;
	private static final HashSet<Class<? extends TextObject>> sAnnotationClass;

	public static int insertDocument(Object requestor, ScriptDocument insertInto, ElementTextPartList textPartList, Plot plot, int offset, ScriptDocument document,
	    final TextSettings textSettings, DocumentFactory documentFactory, TextChangeInfo changeInfo, final AsynchronousUpdater updater,
	    boolean stripLastParagraphOfElements, boolean stripFirstParagraph)
	{
		int result = offset;
		int valueBefore = textPartList.getTextLength();
		try
		{
			// Track-changes marks are set only on the listed text property IDs of plots, steps,
			// scenes and frames, before they are cloned into the target.
			if((changeInfo != null) && (changeInfo != TextChangeInfo.NULL))
			{
				final TextChangeInfo finalChangeInfo = changeInfo.setType(TextChangeInfo.Type.INSERT);
				DefaultScriptElementVisitor visitor = new DefaultScriptElementVisitor()
                {
                  @Override
                  public boolean visitProperty(ScriptElement element, Property property)
                  {
                    if(!(property instanceof TextProperty))
                    	return true;
                    if(!(element instanceof Plot) && !(element instanceof Step) && !(element instanceof Scene) && !(element instanceof Frame))
                    	return true;
                    switch(property.getID())
                    {
                    case 1:
                    case 278:
                    case 342:
                    case 343:
                    case 344:
                    	applyChangeInfo((TextProperty) property, finalChangeInfo);
                    }
                    return true;
                  }

                  private void applyChangeInfo(TextProperty property, TextChangeInfo info)
                  {
                    Document doc = property.getValue();
                    doc.setTextChanges(0, doc.getTextLength(), info);
                  }
                };
                document.visit(visitor, true);
			}
			ElementTextPart part;
			int partIndex = textPartList.findPart(offset);
			if(partIndex >= 0)
			{
				part = textPartList.getPart(partIndex);
				if(sLogger.isTraceEnabled())
					sLogger.trace("insertDocument(" + offset + ") part index: " + partIndex + "/" + textPartList.countParts() + ", part: " + part);
				// At the exact start of a part, the insert attaches to the end of the previous
				// part, except when the part is the first one.
				if((offset == part.getOffset()) && (partIndex > 0))
					part = textPartList.getPart(--partIndex);
				ElementTextPart.TextPartInfo info = part.getTextPartForCompoundOffset(offset);
				if(info == null)
					return offset;
				Document dstDoc = info.document;
				int position = info.offset;

				boolean isSceneHeading = false;
				int firstParEnd;
				int partCount = textPartList.countParts();
				// Property 166 of the pasted document holds text that is merged into the text at
				// the caret. Steps, scenes and frames are inserted as elements afterwards.
				Document documentPart = ((TextProperty) document.findProperty(166)).getValue();
				if(documentPart.getTextLength() > 0)
				{
					if(part instanceof SceneHeadingTextPart)
					{
						isSceneHeading = (dstDoc == ((SceneHeadingTextPart) part).getHeading());
					}
					DocumentPart firstPar = documentPart.getPart(0, documentPart.paragraphAt(0).getTextLength());
					firstParEnd = firstPar.getTextLength();
					// Inside a scene heading, only the first paragraph goes into the heading,
					// without its trailing newline. The rest is inserted at the start of the
					// part's text, and position ends up after it.
					if(isSceneHeading)
					{
						if(firstParEnd > 0)
						{
							documentPart.remove(0, firstParEnd);
							if("\n".equals(firstPar.getText(firstParEnd - 1, 1)))
								firstPar = firstPar.getPart(0, firstParEnd-1);
						}
						insertFilteredDocument(firstPar, dstDoc, position, changeInfo, textSettings, documentFactory);
						dstDoc = part.getText();
						position = documentPart.getTextLength();
						if(position > 0)
							insertFilteredDocument(documentPart, dstDoc, 0, changeInfo, textSettings, documentFactory);
					}
					else
					{
						boolean insertWhole = true;
						if((part instanceof SceneHeadingTextPart) && (firstParEnd > 0))
						{
							// A leading paragraph in primary heading style, pasted into a scene
							// heading part, is handed to prependToDocument instead of being
							// inserted as text. If that throws, this text is neither converted nor
							// inserted.
							if(isPrimaryHeadingStyle(firstPar.paragraphAt(0).getParagraphStyle()))
							{
								insertWhole = false;
								try
                        {
	                        prependToDocument(document, documentPart, stripFirstParagraph);
                        }
                        catch(Exception e)
                        {
                        	sLogger.debug("Failed to convert partial beginning into full elements", e);
                        }
							}
						}
						if(insertWhole)
						{
							insertFilteredDocument(documentPart, dstDoc, position, changeInfo, textSettings, documentFactory);
							position += documentPart.getTextLength();
						}
					}
				}

				// Now Process Steps, Scenes, and Frames:
				int elementCount = 0;
				for(ScriptElement step : document.getSteps())
				{
					elementCount += 1;
					for(ScriptElement scene : step.getChildren())
					{
						elementCount += 1 + scene.getChildren().size();
					}
				}
				// Returning here skips the length adjustment at the end, so the caller gets the
				// unchanged offset even if loose text was already inserted. The finally block
				// still runs the updates.
				if(elementCount == 0)
					return offset;
				int restOffset = position;
				// The text after the insertion point is cut off here and, if returned, appended to
				// the last inserted part further down, so pasted elements land between the two
				// halves of the original text.
				Document dstDocChanges = FragmentUtils.removePartEnd(dstDoc, restOffset);
				
				importOtherScriptElements(document, insertInto);
				ScriptElement refElem = part.fElement;
				UUID baseA = ImportElementsManager.findArchivePlot(document);
				UUID baseB = ImportElementsManager.findArchivePlot(insertInto);
				UUID baseIDA = document.getID();
				UUID baseIDB = insertInto.getID();
				ElementManager elemMgr = new ElementManager(insertInto);
				elemMgr.setPlot(plot);
				boolean first = true;
				// Only the first pasted step is merged into the existing structure: its frames
				// follow refElem one by one, and its remaining scenes follow as whole scenes. Each
				// later step is inserted as a complete step. refElem advances after every insert
				// to keep the pasted order.
				for(ScriptElement step : document.getSteps())
				{
					ScriptElement clone = insertInto.cloneElement(step, insertInto, true); 
					// References are remapped from the source archive plot and document ID to the
					// target's, so the clones point into insertInto.
					ImportElementsManager.swapReferences(requestor, clone, 11, baseA, baseB);
					ImportElementsManager.swapReferences(requestor, clone, 11, baseIDA, baseIDB);
					ScriptElementList children = clone.getChildren();
					for(int i = 0; i < children.size(); i++)
					{
						ScriptElement scene = children.get(i);
						// Merging is skipped when stripLastParagraphOfElements is set, or when the
						// first scene has property 167 set; the whole step is inserted instead.
						if(!stripLastParagraphOfElements && first && ((i != 0) || !scene.getValue(167, false)))
						{
							for(int j = 0; j < scene.getChildren().size(); j++)
							{
								ScriptElement frame = scene.getChildren().get(0);
								if(!stripFirstParagraph && (i <= 0) && ((j != 0) || !frame.getValue(167, false)))
								{
									ScriptElement myFrame = scene.getChildren().remove(j--);
									elemMgr.insertFrame(refElem, myFrame, plot, null, false);
									refElem = myFrame;
								}
								else
								{
									// Remaining frames are inserted together with their scene
									children.remove(i--);
									elemMgr.insertScene(refElem, scene, plot, null, false);
									refElem = scene;
									break;
								}
							}
						}
						else
						{
							elemMgr.insertStep(refElem, clone, plot, null, false, false);
							refElem = clone;
							break;
						}
					}
					first = false;
				}
				if(dstDocChanges != null)
				{
					updater.runUpdates();
					// partCount was taken before any element was inserted. If there were 10 parts
					// before and 13 now, the index moves on by 3 to reach the last inserted part.
					partIndex += textPartList.countParts() - partCount;
					part = textPartList.getPart(partIndex);
					if(part != null)
					{
		        Document dstDocRest = part.getText();
		        // The result is read before the cut tail is re-appended, so the returned caret
		        // sits at the join between the pasted content and the restored tail.
		        result = part.getTextEnd();
		        insertFilteredDocument(dstDocChanges, dstDocRest, part.getTextLength(), null, textSettings, documentFactory);
					}
				}
			}
			else
			{
				sLogger.error("TODO: insert complete document");
			}
		}
		finally
		{
			updater.runUpdates();
		}
		// This applies when no tail was re-appended. For example, with offset 100 and a total
		// length growing from 250 to 280, the method returns 130.
		int valueAfter = textPartList.getTextLength();
		int valueDiff = valueAfter - valueBefore;
		if(result == offset)
			result += valueDiff;
		return result;
	}

	public void insertFragment(int caretPos, Fragment fragment)
	{
		ElementTextPart part = null;
		try
		{
			int partIndex = findPart(caretPos);
			part = getPart(partIndex);
			if(part == null)
				return;
			getControl().startTransaction();
			fDocument.startCompoundEdit();
			FragmentUtils.insertFragment(this, fTextPanel.getAllTextParts(), part, caretPos, fragment, fDocumentFactory);
		}
		catch(Exception e)
		{
			sLogger.error("Failed to insert Fragment at offset " + caretPos + " into part " + part, e);
			// The user sees the exception text in place of %Error%.
			final String errorStr = fI18n.format(Messages.TEXTS_INSERT_FRAGMENT_ERROR_BODY).replace("%Error%", e.toString());
			displayAlert(fI18n.format(Messages.TEXTS_FRAGMENT_ERROR_TITLE), errorStr);
		}
		finally
		{
			fDocument.endCompoundEdit();
			getControl().endTransaction();
		}
	}

	private static void importOtherScriptElements(ScriptDocument source, ScriptDocument output)
	{
		ImportElementsManager importer = new ImportElementsManager(output);
		importer.importElements(source, source.getCharacters(), output, output.getCharacters(), 1);
		importer.importElements(source, source.getLocations(), output, output.getLocations(), 1);
		for(ScriptElement element : source.getPlots())
		{
			if(element.getValue(ScriptElementFactory.kArchivePropertyInfo))
				continue;
			importer.importElement(element, output, output.getPlots(), 0);
		}
	}

	public void paste()
	{
		Clipboard cb = fTextEditor.getClipboard();
		
		ScriptDocumentTransfer transfer = new ScriptDocumentTransfer(getClipboardContentType(), fCompoundDocumentCreator, fI18n);
		boolean paste = false;
		TransferData[] types = cb.getAvailableTypes();
		for(int i = 0; i < types.length; i++)
			if(transfer.isSupportedType(types[i]))
				paste = true;
		

		// Only a clipboard offering a ScriptDocument format is pasted structurally, replacing the
		// selection as one undo step. Otherwise, or when the contents are null, the editor's plain
		// paste runs.
		if(paste)
		{
			ScriptDocument doc = (ScriptDocument) cb.getContents(transfer);
			if(doc != null)
			{
				try
                {
                  getControl().startTransaction();
                  fDocument.startCompoundEdit();
                  TextSelection sel = fTextEditor.getSelection();
                  int textOffset = sel.getStart();
                  remove(textOffset, sel.getEnd(), true, false);
                  insertDocument(textOffset, doc);
                }
                finally
                {
                  fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_INSERT));
                  getControl().endTransaction();
                }
				return;
			}
		}

		fTextEditor.textEditorPaste();
	}

	public <TextObjectType extends TextObject> TextObjectType getObjectAtOffset(int selectionOffset, int[] returnTextOffset, Set<Class<? extends TextObject>> objectClasses)
	{
		// The search window is one character on each side of the offset, clamped at both ends.
		// Offset 5 in 20 characters checks 4 to 6, offset 0 checks only 0 to 1, and the end offset
		// checks only the character before.
		int selectionLength = getTextLength() - selectionOffset;
		if(selectionLength > 1)
			selectionLength = 1;
		if(selectionOffset > 0)
		{
			--selectionOffset;
			++selectionLength;
		}
		TextObjectList objectsAtSelection = fCompoundDocument.getTextObjects(selectionOffset, selectionLength, false);
	
		// The search runs backwards, so the last matching object wins. Classes must match exactly;
		// subclasses are not found.
		for(int i = objectsAtSelection.countObjects() - 1; i >= 0; i--)
		{
			TextObject object = objectsAtSelection.objectAt(i);
			if(objectClasses.contains(object.getClass()))
			{
				if((returnTextOffset != null) && (returnTextOffset.length > 0))
					returnTextOffset[0] = objectsAtSelection.offsetAt(i);
				return (TextObjectType) object;
			}
		}
		return null;
	}

	protected abstract ElementInserter getDefaultElementInserter();

	public ScriptElement insertElement(int caretOffset)
	{
		return insertElement(caretOffset, getDefaultElementInserter());
	}

	public ScriptElement insertElement(int caretOffset, ElementInserter inserterArg)
	{
		ElementManager elementManager = fTextPanel.getPanelView().getMainWindow().getElementManager();
		
		ScriptElement refElement = null;
		boolean first = true;
		Document fragment = null;
		int fragmentOffset = -1;
		int index = findPart(caretOffset);
		if(index >= 0)
		{
			ElementTextPart part = getPart(index);
			// Inside the part's text, the new element goes after the current one, and the text
			// after the caret moves into it. Parts belonging to the ScriptDocument itself are
			// skipped, and the element then goes before the next part.
			fragmentOffset = caretOffset - part.getTextOffset();
			if(fragmentOffset >= 0)
			{
				first = false;
				if(fragmentOffset <= part.getTextLength())
					fragment = part.getText();
			}
			if(!(refElement instanceof ScriptDocument))
				refElement = part.fElement;
			while(refElement instanceof ScriptDocument)
			{
				++index;
				if(index >= countParts())
					break;
				refElement = getPart(index).fElement;
				first = true;
			}
		}
		// The transaction and the focus change happen only while the generator is valid.
		final boolean locked = isValid();
		if(locked)
			getControl().startTransaction();
		ScriptElement element = inserterArg.insertElement(elementManager, refElement, first, fragment != null);
		if((element != null) && (fragment != null))
			FragmentUtils.moveText(fragment, element, fragmentOffset, true, fTextSettings);
		sync();
		if(locked)
		{
			getControl().endTransaction();
			focusElement(element, 1);
		}
		return element;
	}

	/**
	 * Inserts a plot annotation into a document at the caret position
	 */
	public final void insertAnnotation()
	{
		final int offset = getControl().getCaretOffset();
		AnnotationTextObject textObject = (AnnotationTextObject) getObjectAtOffset(offset, null, sAnnotationClass);
		// If an annotation already sits at the caret, it is selected instead of a second one being
		// added.
		if(textObject != null)
		{
			setTextObjectAtCaret(textObject, true, offset);
			return;
		}
		int index = findPart(offset);
		if(index < 0)
		{
			sLogger.debug("insertAnnotation() No element for text offset: " + offset);
			return;
		}
		
		ElementTextPart part = getPart(index);
		ElementTextPart.TextPartInfo info = part.getTextPartForCompoundOffset(offset);
		if(info == null)
		{
			sLogger.debug("Text offset into element does not hit TextProperty document - caret offset: " + offset + ", element offset: " + part.getOffset() + ", element end: " + part.getTextEnd());
			return;
		}
	
		String name = "note";
		AnnotationTextObject annotation = new AnnotationTextObject(name);
		// The author is the OS user name. Creation and modification times start out equal.
		annotation.setAuthor(System.getProperty("user.name"));
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		annotation.setCreationTime(now);
		annotation.setModificationTime(now);
	
		TextChangeInfo changeInfo = TextChangeInfo.NULL;
		if(fChangeManager.getTrackChanges())
			changeInfo = fTextEditor.generateTextChangeInfo().setType(TextChangeInfo.Type.COMMENT);
		info.document.insert(info.offset, annotation, changeInfo);
		setTextObjectAtCaret(annotation, true, offset);
		updateTextObjectLists();
	}

	public final void insertFootnote()
	{
		final int offset = getControl().getCaretOffset();
		int index = findPart(offset);
		if(index < 0)
		{
			sLogger.debug("insertFootnote() No element for text offset: " + offset);
			return;
		}
		
		ElementTextPart part = getPart(index);
		ElementTextPart.TextPartInfo info = part.getTextPartForCompoundOffset(offset);
		if(info == null)
		{
			sLogger.debug("Text offset into element does not hit TextProperty document - caret offset: " + offset + ", element offset: " + part.getOffset() + ", element end: " + part.getTextEnd());
			return;
		}
	
		TextSettings textSettings = fTextSettings;
		CharacterStyle style = textSettings.getCharacterStyle("footnote");
	
		// The footnote body uses the footnote paragraph and character styles from these text
		// settings.
		Footnote footnote = new Footnote(fDocumentFactory.createDocument(textSettings.getParagraphStyle("footnote"), style));
		TextChangeInfo changeInfo = TextChangeInfo.NULL;
		if(fChangeManager.getTrackChanges())
			changeInfo = fTextEditor.generateTextChangeInfo().setType(TextChangeInfo.Type.INSERT);
		info.document.insert(info.offset, footnote, changeInfo);
		setTextObjectAtCaret(footnote, true, offset);
		updateTextObjectLists();
	}

	public void showFootnoteSettings()
	{
		fTextPanel.showFootnoteSettings();
	}

	public void performTextRangeOperation(String undoName, int start, int end, OperationHandler operationHandler)
	{
		TextRangeOperation operation = new TextRangeOperation(this, start, end);
		// For an invalid range nothing happens and no compound edit is opened.
		if(!operation.isValid())
			return;
		try
		{
			fDocument.startCompoundEdit();
			getControl().lockViewState();
			operation.iterateTextRange(operationHandler);
		}
		finally
		{
			fDocument.endCompoundEdit(undoName);
			getControl().unlockViewState();
		}
	}

	protected abstract class InsertElementAtCursorAction extends IconAction implements InsertWithPlotAssignmentAction
	{
		public InsertElementAtCursorAction(String text,	String toolTipText,	String imagePath)
		{
			super(text, toolTipText, imagePath);
		}
	
		@Override
		public final void run()
		{
			try
			{
				// The insert becomes one undo step named after the action text.
				fDocument.startCompoundEdit();
				insertWithPlotAssignment(null);
			}
			finally
			{
				fDocument.endCompoundEdit(getText());
			}
		}
	
		@Override
		public ScriptElement insertWithPlotAssignment(Plot plot)
		{
			int caretOffset = fTextEditor.getControl().getCaretOffset();
			return insertElement(caretOffset, getInserter());
		}
	
		protected abstract ElementInserter getInserter();
	}

	public int validateCaretOffset(int offset)
	{
		// Until the document is connected, offsets pass through unchanged.
		if(!fDocumentConnected)
			return offset;
		int part = findPart(offset);
		if(part < 0)
			return offset;
		return getPart(part).validateCaretOffset(offset);
	}

	public final ElementTextPart getTextPartAtCaret()
	{
		return getTextPartAtOffset(fTextEditor.getSelection().getCaret());
	}

	protected static interface ElementInserter
	{
		ScriptElement insertElement(ElementManager elementManager, ScriptElement scriptElement, boolean after, boolean populate);
	}

	private static boolean isPrimaryHeadingStyle(ParagraphStyle style)
	{
		// The style is matched by name only.
		return ScriptTextSettings.kPrimaryHeadingSpec.name.equals(style.getName());
	}

}
