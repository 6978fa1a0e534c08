/*
 * Manages tracked text changes for a text generator's compound view. It keeps the track-changes
 * and show-changes flags in sync with the script document's properties, and the hover-window flag
 * in sync with the global OneTimeInfos setting. Both registered listeners call
 * adoptChangesActions, and dispose must unregister them. Compound edits are delegated to the
 * script document, so accepting or rejecting all changes becomes one undo step. Rejecting a remove
 * whose placeholder is a FragmentRemovedText puts the removed fragment back rather than using the
 * base rejection.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.Fragment;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.TextLevel;
import com.obrivik.model.changes.FragmentRemovedText;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.changes.TextChange;
import com.obrivik.text.changes.TextChangeContext;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.changes.TextChangeList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.RemovedText;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.changes.Messages;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.text.TextEditor;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.Separator;

public class TextGeneratorChangeManager extends ChangeManager {
	
	private final TextGenerator fTextGenerator;
	private final TextChangeContext fTextChangeContext;
	private final ScriptDocument fDocument;
	/**
	 * Kept in a field so dispose can remove exactly this listener from the script document.
	 */
	private final PropertyListener fPropertyListener;
	private final OneTimeInfos.Listener fOneTimeInfosListener;
	/**
	 * Document-wide actions are built once here and appended after a separator by
	 * addAcceptRejectActions.
	 */
	private final Action fAcceptAllChangesInDocumentAction;
	private final Action fRejectAllChangesInDocumentAction;
	
	public TextGeneratorChangeManager(I18n i18n, TextGenerator textGenerator, TextEditor textEditor, Document document, ScriptDocument scriptDoc, int loadFlags) {
		super(i18n, textEditor, document, scriptDoc.getRevisionManager(), scriptDoc.getAuthorManager(), scriptDoc.getChangeDisplaySettings());
		
		fTextGenerator		= textGenerator;
		// The context reads plot, text level and scene-heading state from the generator at each
		// call rather than copying them.
		fTextChangeContext	= new TextLevelTextChangeContext(textGenerator);
		fDocument			= scriptDoc;
		
		fPropertyListener	= new PropertyListener() {
			@Override public void propertyChanged(PropertyEvent e) {
				switch (e.getPropertyID()) {
				// track changes / show changes
				case PropertyIDs.TRACK_CHANGES:
				case PropertyIDs.SHOW_CHANGES:
					adoptChangesActions();
					break;
				}
			}
			@Override public void propertyAboutToChange(PropertyEvent e) {
			}
		};
		// Only TRACK_CHANGES and SHOW_CHANGES events trigger a resync; all other properties are
		// ignored.
		fDocument.addPropertyListener(fPropertyListener);
		
		fOneTimeInfosListener	= new OneTimeInfos.Listener() {
			@Override
			public void settingChanged(String setting) {
				if ("show change hover window".equals(setting)) {
					adoptChangesActions();
				}
			}
		};
		OneTimeInfos.addListener(fOneTimeInfosListener);
		
		fAcceptAllChangesInDocumentAction	= createAcceptAllChangesAction(fDocument);
		fRejectAllChangesInDocumentAction	= createRejectAllChangesAction(fDocument);
		
		// Initial sync, so the base state matches the document before any property or setting
		// event arrives.
		adoptChangesActions();
	}

	
	/**
	 * Calls the super setters directly, not this class's overrides, so values just read from the
	 * document are not written back to it.
	 */
	private void adoptChangesActions() {
		final boolean TRACK_CHANGES			= fDocument.getValue(ScriptElementFactory.kTrackChangesInfo);
		final boolean SHOW_CHANGES			= fDocument.getValue(ScriptElementFactory.kShowChangesInfo);
		
		super.setTrackChanges(TRACK_CHANGES);
		super.setShowChanges(SHOW_CHANGES);
		super.setShowChangeHoverWindow(OneTimeInfos.getShowChangeHoverWindow());
	}
	
	@Override
	public void dispose() {
		fDocument.removePropertyListener(fPropertyListener);
		OneTimeInfos.removeListener(fOneTimeInfosListener);
		
		super.dispose();
	}
	
	@Override
	public void setTrackChanges(boolean trackChanges) {
		// The flag is stored on the script document without an undo entry, then the base state is
		// updated.
		fDocument.setValueNoUndo(this, PropertyIDs.TRACK_CHANGES, trackChanges);
		super.setTrackChanges(trackChanges);
	}
	
	@Override
	public void setShowChanges(boolean showChanges) {
		fDocument.setValueNoUndo(this, PropertyIDs.SHOW_CHANGES, showChanges);
		super.setShowChanges(showChanges);
	}

	@Override
	public void setShowChangeHoverWindow(boolean showChangeHoverWindow) {
		OneTimeInfos.setShowChangeHoverWindow(showChangeHoverWindow);
		super.setShowChangeHoverWindow(showChangeHoverWindow);
	}
	
	@Override
	protected void startCompoundEdit() {
		fDocument.startCompoundEdit();
	}
	
	@Override
	protected void endCompoundEdit(String label) {
		fDocument.endCompoundEdit(label);
	}

	@Override
	protected void cancelCompoundEdit() {
		fDocument.cancelCompoundEdit();
	}
	
	@Override
	public boolean documentHasChanges() {
				
		// A single-element array lets the anonymous visitor set the result.
		final boolean[] hasChanges	= new boolean[1];
		hasChanges[0]				= false;
		
		try {
			fDocument.visit(new DefaultScriptElementVisitor() {
				@Override
				public boolean visitProperty(ScriptElement element, Property property) {
					if (property instanceof TextProperty) {
						if (containsChanges((TextProperty)property)) {
							hasChanges[0] = true;
							// Stops at the first text property that has changes; the two begin
							// overrides below then stop descending into further elements and
							// children.
							return false;
						}
					}			
					return true;
				}
				
				@Override
				public boolean beginVisitingChildren(ScriptElement element, String collectionName) {
					if (hasChanges[0] == true) {
						return false;
					}
					
					return super.beginVisitingChildren(element, collectionName);
				}
				
				@Override
				public boolean beginVisitingElement(ScriptElement element) {
					if (hasChanges[0] == true) {
						return false;
					}
					return super.beginVisitingElement(element);
				}
				
				private boolean containsChanges(TextProperty property) {
					TextChangeList textChanges = property.getValue().getTextChanges();
					return textChanges.countChanges() > 0;
				}
			}, true);
		} catch (Exception e) { }

		// Any exception thrown during the visit is swallowed, and the result reflects what was
		// found up to that point.
		return hasChanges[0];
	}

	@Override
	protected boolean complexRemovesAreEffective() {
		// do complex removes only if there is more than one active level
		int count	= 0;
		// Example: with steps and scenes active and frames not, count is 2 and the result is true;
		// with only one active level it is false.
		if (fDocument.isLevelStepsActivated()) {
			count++;
		}
		if (fDocument.isLevelScenesActivated()) {
			count++;
		}
		if (fDocument.isLevelFramesActivated()) {
			count++;
		}
	
		return (count > 1);
	}
	
	@Override
	protected void addAcceptRejectActions(ContributionManager manager) {
		// The base class supplies the per-editor actions; the document-wide ones follow the
		// separator.
		manager.add(getAcceptAllChangesAction());
		manager.add(getRejectAllChangesAction());
		
		manager.add(new Separator());
		manager.add(fAcceptAllChangesInDocumentAction);
		manager.add(fRejectAllChangesInDocumentAction);
	}

	@Override
	public void acceptAllChangesInDocument() {
		acceptAllChangesInDocument(fDocument, Messages.CHANGES_ACCEPT_ALL_CHANGES);
	}
	
	/**
	 * Static so the actions from createAcceptAllChangesAction can use it without a manager
	 * instance. endCompoundEdit sits in finally, so the edit is closed even if a visit throws.
	 */
	static void acceptAllChangesInDocument(final ScriptDocument document, String label) {
		long startTime	= System.currentTimeMillis();
		try {
			document.startCompoundEdit();
			
			document.visit(new DefaultScriptElementVisitor() {
				@Override
				public boolean visitProperty(ScriptElement element, Property property) {
					if (property instanceof TextProperty) {
						acceptAllChanges((TextProperty)property);
					}					
					return true;
				}
			}, true);
		} finally {
			document.endCompoundEdit(label);
		}
		
		Logger.getLogger(TextGeneratorChangeManager.class).debug("Accepting all changes: " + (System.currentTimeMillis() - startTime) + "ms");
	}

	/**
	 * Rebuilds the text in change-list order. Gaps between changes are copied as they are, REMOVE
	 * ranges are dropped, and other change ranges are copied without RemovedText objects and
	 * without change info. Example: length 10 with one REMOVE at 3..5 copies 0..3, skips the
	 * removal, sets lastChangeEnd to 5 and copies the remaining 5 characters.
	 */
	private static void acceptAllChanges(TextProperty property) {
		Document document			= property.getValue();
		TextChangeList textChanges	= document.getTextChanges();
		
		if (textChanges.countChanges() == 0) {
			return;
		}
		
		// rebuild the text without the removed parts
		Document newDoc				= document.getDocument(0, 0);
		int lastChangeEnd			= 0;
		for (int i = 0; i < textChanges.countChanges(); i++) {
			TextChange change				= textChanges.changeAt(i);
			
			// copy unchanged text
			if (change.getStart() > lastChangeEnd) {
				newDoc.append(document.getPart(lastChangeEnd, change.getStart() - lastChangeEnd));
			}
		
			if (change.isType(TextChangeInfo.Type.REMOVE) == false) {
				// copy changed text
				Document changedDoc			= document.getDocument(change.getStart(), change.getLength());
				TextObjectList objects		= changedDoc.getTextObjects();
				// Walks backwards so that removing an object does not shift the offsets of objects
				// still to be checked.
				for (int idx = objects.countObjects() - 1; idx >= 0; idx--) {
					if (objects.objectAt(idx) instanceof RemovedText) {
						changedDoc.remove(objects.offsetAt(idx), 1);
					}
				}
				// Inserting with TextChangeInfo.NULL adds the text without marking it as a change
				// again.
				newDoc.insert(newDoc.getTextLength(), changedDoc, TextChangeInfo.NULL);
			}
			lastChangeEnd				= change.getEnd();
		}
		
		// copy unchanged remainder
		int remaining				= document.getTextLength() - lastChangeEnd;
		if (remaining > 0) {
			newDoc.append(document.getPart(lastChangeEnd, remaining));
		}
		
		// Replaces the whole content of the property's document in a single call.
		document.setText(newDoc);
	}
		
	@Override
	protected void rejectChange(TextChange change) {
		// A null change is ignored.
		if (change == null) {
			return;
		}

		TextChangeInfo info			= change.getTextChangeInfo();
		if (TextChangeInfo.Type.REMOVE.equals(info.getType())) {
			// For a REMOVE, the complex-fragment path is tried first, and the base rejection runs
			// only if that path does not apply.
			if (rejectComplexRemove(fTextGenerator, getDocument(), change)) {
				return;
			}
		}
		super.rejectChange(change);
	}
	
	/**
	 * When the object at the change start is a FragmentRemovedText, removes that one-character
	 * placeholder and inserts the fragment at the same offset through the generator. It returns
	 * true even when the fragment is null, so the base rejection is skipped in that case as well.
	 */
	private boolean rejectComplexRemove(TextGenerator generator, Document document, TextChange change) {
		TextObject object			= document.textObjectAt(change.getStart());
		if (object instanceof FragmentRemovedText) {
			Fragment fragment	= ((FragmentRemovedText)object).getRemovedFragment();
			if (fragment != null) {
				document.remove(change.getStart(), 1);
				generator.insertFragment(change.getStart(), fragment);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void rejectAllChangesInDocument() {
		rejectAllChangesInDocument(this, fDocument, Messages.CHANGES_REJECT_ALL_CHANGES);
	}
	
	private static void rejectAllChangesInDocument(final Object CALLER, final ScriptDocument document, final String LABEL) {
		try {
			document.startCompoundEdit();
			
			// Complex removes go first, then each text property's remaining changes are rejected
			// in the visit below.
			rejectAllComplexChanges(CALLER, document, new DefaultDocumentFactory(document.getI18n()));

			document.visit(new DefaultScriptElementVisitor() {
				@Override
				public boolean visitProperty(ScriptElement element, Property property) {
					if (property instanceof TextProperty) {
						rejectAllChanges((TextProperty)property);
					}
					
					return true;
				}
			}, true);
		} finally {
			document.endCompoundEdit(LABEL);
		}
	}
	
	/**
	 * Part states are regenerated from the current document on every pass, because each
	 * reinsertion changes the layout. A pass stops at the first complex remove it rejects. When a
	 * pass at some level finds none, the level drops by one and the loop runs again. The loop
	 * therefore ends after a pass at level 0 with no rejection: passes at level 2 until it has
	 * none, then level 1, then level 0.
	 */
	private static void rejectAllComplexChanges(Object CALLER, ScriptDocument document, DocumentFactory FACTORY) {
		int level		= 2;
		boolean changed	= true;
		
		// complex remove changes must be removed, but as they might be inserted into other paragraphs
		// after removing them from their original paragraph, it has to be repeated until no more changes
		// are found
		while (changed) {
			final ElementTextPartState[] STATES							= FragmentUtils.generatePartStates(FragmentUtils.generateCompoundDocumentInfos(document, document, FACTORY));
			changed		= false;
			
			outer: for (ElementTextPart part : STATES[level].textParts) {
				final ElementTextPart.TextPartInfo[] INFOS				= part.getTextParts();
				// Parts and their changes are scanned from the end backwards.
				for (int index = INFOS.length - 1; index >= 0; index--) {
					final ElementTextPart.TextPartInfo PART_INFO			= INFOS[index];
					final TextChangeList LIST							= PART_INFO.document.getTextChanges();
					for (int changeID = LIST.countChanges() - 1; changeID >= 0; changeID--) {
						if (rejectComplexRemove(CALLER, STATES, part, PART_INFO, LIST.changeAt(changeID), FACTORY)) {
							changed		= true;
							break outer;
						}
					}
				}
			}
			
			// Moving down a level forces another pass even though nothing changed at this level.
			if (changed == false && level > 0) {
				level--;
				changed		= true;
			}
		}
		
	}
	
	private static boolean rejectComplexRemove(Object CALLER, ElementTextPartState[] states, ElementTextPart part, ElementTextPart.TextPartInfo info, TextChange change, DocumentFactory FACTORY) {
		
		if (TextChangeInfo.Type.REMOVE != change.getTextChangeInfo().getType()) {
			return false;
		}

		final int START								= change.getStart();
		final TextObject OBJECT						= info.document.textObjectAt(change.getStart());
		if (OBJECT instanceof FragmentRemovedText == false) {
			return false;
		}
		
		final Fragment FRAGMENT						= ((FragmentRemovedText)OBJECT).getRemovedFragment();
		// Converts the part-local change start into a compound offset. Example: compoundOffset
		// 120, offset 20 and start 5 give 105.
		final int OFFSET							= info.compoundOffset - info.offset + START;
		
		try {
			FragmentUtils.insertFragment(CALLER, states, part, OFFSET, FRAGMENT, FACTORY);
		} catch (Exception e) {
			// An insertion failure is only logged, and the method still reports true.
			Logger.getLogger(TextGeneratorChangeManager.class).error("Failed to reject complex remove", e);
		}
		
		return true;
	}
	
	private static void rejectAllChanges(TextProperty property) {
		rejectChangesRecursive(property.getValue());
	}
	
	public static Action createAcceptAllChangesAction(final ScriptDocument document) {
		return new Action(Messages.CHANGES_ACCEPT_ALL_CHANGES) {
			@Override
			public void run() {
				// The action's own text is used as the compound-edit label, so the undo entry
				// carries the same name as the action.
				acceptAllChangesInDocument(document, getText());
			}
		};
	}
	
	public static Action createRejectAllChangesAction(final ScriptDocument document) {
		return new Action(Messages.CHANGES_REJECT_ALL_CHANGES) {
			@Override
			public void run() {
				// Here this is the Action, which is passed as the caller.
				rejectAllChangesInDocument(this, document, getText());
			}
		};
	}

	@Override
	public TextChangeContext getChangeContext() {
		return fTextChangeContext;
	}
	
	
	/**
	 * A change context that exposes a text generator's plot, text level and scene-heading flag.
	 */
	public static class TextLevelTextChangeContext extends TextChangeContext {

		private final TextGenerator	fTextGenerator;
	
		TextLevelTextChangeContext(TextGenerator generator) {
			super();
			
			fTextGenerator	= generator;
		}
		
		public Plot getPlot() {
			return fTextGenerator.getPlot();
		}
		
		public TextLevel getTextLevel() {
			return fTextGenerator.getTextLevel();
		}
		
		public boolean getShowSceneHeadings() {
			// Generators that are not SceneHeadingTextGenerator never report scene headings as
			// shown.
			if (fTextGenerator instanceof SceneHeadingTextGenerator == false) {
				return false;
			}
			return ((SceneHeadingTextGenerator)fTextGenerator).getShowSceneHeadings();
		}
		
	}
}
