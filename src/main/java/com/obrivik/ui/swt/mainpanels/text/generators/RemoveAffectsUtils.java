/*
 * Decides, before a cut or delete in one text view, whether the removal also takes elements away
 * from the other activated text levels, and asks the user what to do if it does.
 * testAffectedElementsByRemove builds a RemoveAffectsInfo, and fillRemoveAffectsInfo fills it by
 * running a remove handler over the operation's text range that changes nothing and only records
 * the steps, scenes and frames that would go. The dialog method then turns those flags into a
 * choice. Which levels count depends on the generator: ExposeTextGenerator watches scenes and
 * frames, TreatmentTextGenerator watches steps and frames, and ScriptTextGenerator watches steps
 * and scenes.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nArguments;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.operations.OperationHandlerRemoveBase;
import com.obrivik.ui.swt.mainpanels.text.operations.TextRangeOperation;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;

public class RemoveAffectsUtils {

	public enum RemoveAffectsChoice {
		DELETE_CHILDREN, KEEP_CHILDREN, CANCEL
	};
	
	/**
	 * Mutable holder: fillRemoveAffectsInfo sets the flags and
	 * askUserWhatToDoWithOtherLevelsDuringRemove reads them. Every flag starts false, so a level
	 * nothing was recorded for counts as unaffected.
	 */
	private static class RemoveAffectsInfo
	{
		final TextGenerator generator;
		final boolean isCutOperation;

		boolean stepsAffected = false;
		boolean scenesAffected = false;
		boolean framesAffected = false;
		/**
		 * Set only when the range iteration ends with a preceding part whose element is not a
		 * Plot; it decides whether a keep option is offered.
		 */
		boolean canKeepChildren = false;
		
		RemoveAffectsInfo(TextGenerator generator, boolean isCutOperation)
		{
			this.generator = generator;
			this.isCutOperation = isCutOperation;
		}
	}
	
	/**
	 * Returns without a dialog when none of the watched, activated levels is affected:
	 * KEEP_CHILDREN for the expose generator, DELETE_CHILDREN otherwise. The last branch covers
	 * every other generator and never offers KEEP_CHILDREN.
	 */
	private static RemoveAffectsChoice askUserWhatToDoWithOtherLevelsDuringRemove(RemoveAffectsInfo info) {
		
		I18n i18n = info.generator.getI18n();
		
		String messageKey;
		if (info.isCutOperation) {
			messageKey = Messages.TEXTS_REMOVE_AFFECTS_MESSAGE_CUT;
		} else {
			messageKey = Messages.TEXTS_REMOVE_AFFECTS_MESSAGE_DELETE;
		}

		String textLevels;
		int textLevelCount;
		
		class Choice
		{
			RemoveAffectsChoice choice;
			String label;
			Choice(RemoveAffectsChoice choice, String label)
			{
				this.choice = choice;
				this.label = label;
			}
		}
		
		List<Choice> choices = new ArrayList<>();
		
		// Choices are always inserted at index 0, so the final button order is delete, then keep
		// if offered, then cancel, with cancel last.
		choices.add(0, new Choice(RemoveAffectsChoice.CANCEL, i18n.format(Messages.GENERAL_CANCEL)));
		
		ScriptDocument document = info.generator.fDocument;
		
		// A level counts only if the document has it activated, so removals on a deactivated level
		// never trigger the dialog.
		boolean affectsSteps = document.isLevelStepsActivated() && info.stepsAffected;
		boolean affectsScenes = document.isLevelScenesActivated() && info.scenesAffected;
		boolean affectsFrames = document.isLevelFramesActivated() && info.framesAffected;
				
		if (info.generator instanceof ExposeTextGenerator)
		{
			if (!affectsScenes && !affectsFrames)
			{
				// no activated level affected: keep the children
				return RemoveAffectsChoice.KEEP_CHILDREN;
			}
			// textLevels and textLevelCount feed the i18n formatting; for example, scenes and
			// frames both affected gives "treatmentScript" with count 2.
			if (affectsScenes && affectsFrames)
			{
				textLevels = "treatmentScript";
				textLevelCount = 2;
			}
			else if (affectsScenes)
			{
				textLevels = "treatment";
				textLevelCount = 1;
			}
			else
			{
				textLevels = "script";
				textLevelCount = 1;
			}

			// With a keep option, the message key switches to the KEEP variant so the text matches
			// the extra button.
			if (info.canKeepChildren)
			{
				if (info.isCutOperation) {
					messageKey = Messages.TEXTS_REMOVE_AFFECTS_MESSAGE_CUT_KEEP;
				} else {
					messageKey = Messages.TEXTS_REMOVE_AFFECTS_MESSAGE_DELETE_KEEP;
				}
				choices.add(0, new Choice(RemoveAffectsChoice.KEEP_CHILDREN, i18n.format(Messages.TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_KEEP)));
			}
		}
		else if (info.generator instanceof TreatmentTextGenerator)
		{
			if (!affectsSteps && !affectsFrames)
			{
				// default is to delete
				return RemoveAffectsChoice.DELETE_CHILDREN;
			}
			if (affectsSteps && affectsFrames)
			{
				textLevels = "synopsisScript";
				textLevelCount = 2;
			}
			else if (affectsSteps)
			{
				textLevels = "synopsis";
				textLevelCount = 1;
			}
			else
			{
				textLevels = "script";
				textLevelCount = 1;
			}

			if (info.canKeepChildren)
			{
				if (info.isCutOperation) {
					messageKey = Messages.TEXTS_REMOVE_AFFECTS_MESSAGE_CUT_KEEP;
				} else {
					messageKey = Messages.TEXTS_REMOVE_AFFECTS_MESSAGE_DELETE_KEEP;
				}
				choices.add(0, new Choice(RemoveAffectsChoice.KEEP_CHILDREN, i18n.format(Messages.TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_KEEP)));
			}
		}
		else
		{

			if (!affectsSteps && !affectsScenes)
			{
				// default is to delete all
				return RemoveAffectsChoice.DELETE_CHILDREN;				
			}
			if (affectsSteps && affectsScenes)
			{
				textLevels = "synopsisTreatment";
				textLevelCount = 2;
			}
			else if (affectsSteps)
			{
				textLevels = "synopsis";
				textLevelCount = 1;
			}
			else
			{
				textLevels = "treatment";
				textLevelCount = 1;
			}

		}

		I18nArguments arguments = new I18nArguments();
		arguments.add("textLevels", textLevels);
		arguments.add("textLevelCount", textLevelCount);

		// These two are formatted from arguments that already hold textLevels and textLevelCount,
		// then added back so the title and message below can use them; adding them earlier would
		// leave those keys unset.
		arguments.add("xTextLevels", i18n.format(Messages.TEXTS_REMOVE_AFFECTS_LEVELS, arguments));
		arguments.add("xTheTextLevels", i18n.format(Messages.TEXTS_REMOVE_AFFECTS_LEVELS_WITH_ARTICLE, arguments));
		
		String title = i18n.format(Messages.TEXTS_REMOVE_AFFECTS_TITLE, arguments);

		String message = i18n.format(messageKey, arguments);
		
		if (info.isCutOperation)
		{
			String label = i18n.format(Messages.TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_CUT);
			// Added last at index 0, so delete becomes the first button and, with default index 0
			// below, the default.
			choices.add(0, new Choice(RemoveAffectsChoice.DELETE_CHILDREN, label));
		}
		else
		{
			String label = i18n.format(Messages.TEXTS_REMOVE_AFFECTS_OTHER_LEVELS_DELETE);
			choices.add(0, new Choice(RemoveAffectsChoice.DELETE_CHILDREN, label));
		}
		
		List<String> labels = new ArrayList<>();
		for (Choice c : choices)
		{
			labels.add(c.label);
		}
		
		MessageDialog d = new MessageDialog(info.generator.fTextPanel.getShell(), title, null, message, MessageDialog.QUESTION,
				labels.toArray(new String[labels.size()]), 0);
		int result = d.open();
		
		// Any index outside the buttons, such as a dialog closed without pressing a button, is
		// treated as CANCEL.
		if (result < 0 || result>= choices.size())
		{
			return RemoveAffectsChoice.CANCEL;
		}
		else
		{
			return choices.get(result).choice;
		}
	}
	
	private static void fillRemoveAffectsInfo(RemoveAffectsInfo info, 
			TextRangeOperation op) {
		
		// Overrides the remove callbacks so nothing in the document changes; elements are only
		// collected into three sets, and partial first parts or non-element parts are not
		// recorded.
		class TestRemoveHandler extends OperationHandlerRemoveBase
		{
			HashSet<ScriptElement> removedSteps = new HashSet<ScriptElement>();
			HashSet<ScriptElement> removedScenes = new HashSet<ScriptElement>();
			HashSet<ScriptElement> removedFrames = new HashSet<ScriptElement>();

			@Override
			protected void handleNonElementPart(ElementTextPart part,
					int beginOffset, int endOffset, TextRangeOperation op) {
			}

			@Override
			protected void handlePartialNonElementPart(ElementTextPart part,
					int beginOffset, int endOffset, TextRangeOperation op) {
			}

			@Override
			protected void handleEntirePart(ElementTextPart part,
					TextRangeOperation op) {
				// A fully covered part takes all its descendants with it.
				removeElement(part.fElement, true);
			}

			@Override
			protected void handlePartialLastPart(ElementTextPart part,
					int beginOffset, int endOffset, TextRangeOperation op) {
				boolean isOnSameLevel;
				try
				{
					// A partially covered last part removes its children only when the preceding
					// part's element is a different class; any exception during this lookup counts
					// as a different level.
					isOnSameLevel = getPrecedingPart().fElement.getClass().equals(part.fElement.getClass());
				}
				catch(Exception ex)
				{
					isOnSameLevel = false;
				}
				removeElement(part.fElement, !isOnSameLevel);
			}
			
			/**
			 * Records elem by type, then recurses into its children when asked. If elem is the
			 * first child (index 0) its parent is recorded too, without children, and this repeats
			 * upward while each ancestor is also a first child.
			 */
			private void removeElement(ScriptElement elem, boolean removeChildren)
			{
				if (elem instanceof Frame) {removedFrames.add(elem);} 
				else if (elem instanceof Scene) {removedScenes.add(elem);}
				else if (elem instanceof Step) {removedSteps.add(elem);}
				
				if (removeChildren && elem.hasChildren())
				{
					for (ScriptElement child : elem.getChildren())
					{
						removeElement(child, true);
					}
				}
				
				if (elem.getIndex() == 0)
				{
					// if the first child is removed, so is the parent
					
					ScriptElement p = elem.getParent();
					removeElement(p, false);
				}
			}
			
			@Override
			protected void handlePartialElement(ElementTextPart part,
					int beginOffset, int endOffset, TextRangeOperation op) {
			}

			@Override
			protected void handlePartialFirstPart(ElementTextPart part,
					int beginOffset, int endOffset, TextRangeOperation op) {
			}

			@Override
			protected void cleanupEmptyParents(ScriptElement parent,
					boolean removeParent, TextRangeOperation op) {
				// When the base handler reports removeParent, that parent is taken back out of its
				// set.
				if (removeParent) {
					if (parent instanceof Frame) {removedFrames.remove(parent);} 
					else if (parent instanceof Scene) {removedScenes.remove(parent);}
					else if (parent instanceof Step) {removedSteps.remove(parent); }
				}
			}
			
			void cleanup()
			{
				// Scenes are checked against frames first, so steps are then checked against the
				// already reduced scene set; a step stays recorded only if all its scenes do.
				restoreParents(removedScenes, removedFrames);
				restoreParents(removedSteps, removedScenes);
				removeEmptyElements();
			}
			
			/**
			 * Iterates over a copy because a is modified inside the loop. A parent stays in a only
			 * if every child is in b; a parent with no children is kept.
			 */
			private void restoreParents(HashSet<ScriptElement> a, HashSet<ScriptElement> b)
			{
				for (ScriptElement parent : new ArrayList<ScriptElement>(a))
				{
					if (!parent.hasChildren()) {continue;}
					
					for (ScriptElement child : parent.getChildren())
					{
						if (!b.contains(child))
						{
							// if not all children are removed, the parent is not removed
							// and all children do not need to be tested
							a.remove(parent);
							break; 
						}
					}
				}
			}
			
			private void removeEmptyElements()
			{
				// special case: element consists of empty text only? 
				// -> the element is not affected
				
				removeEmptyElements(removedFrames);
				removeEmptyElements(removedScenes);
				removeEmptyElements(removedSteps);
			}
			
			private void removeEmptyElements(HashSet<ScriptElement> removed)
			{
				for (ScriptElement elem : new ArrayList<ScriptElement>(removed))
				{
					// An element without text is dropped, so a removal that only touches empty
					// elements asks nothing.
					if (!TextGenerator.hasText(elem))
					{
						removed.remove(elem);
					}
				}
			}
		}
		
		TestRemoveHandler handler = new TestRemoveHandler();
		
		op.iterateTextRange(handler);
		
		// Read before cleanup, from the last preceding part left after iterating the whole range.
		if (handler.getPrecedingPart() != null && !(handler.getPrecedingPart().fElement instanceof Plot)) {
			info.canKeepChildren = true;
		}
		
		handler.cleanup();
		
		info.stepsAffected = handler.removedSteps.size() > 0;
		info.scenesAffected = handler.removedScenes.size() > 0;
		info.framesAffected = handler.removedFrames.size() > 0;
	}
	
	
	/**
	 * Entry point: returns DELETE_CHILDREN unless the generator's watched levels are affected; a
	 * generator of none of the three types always gets DELETE_CHILDREN.
	 */
	public static RemoveAffectsChoice testAffectedElementsByRemove(TextRangeOperation op, boolean isCutOperation) {
		// test how the element hierarchy changes if the deleted element is removed
		RemoveAffectsInfo info = new RemoveAffectsInfo(op.getGenerator(), isCutOperation);
		fillRemoveAffectsInfo(info, op);
		
		if (info.generator instanceof ExposeTextGenerator)
		{
			if (info.scenesAffected || info.framesAffected)
			{
				return askUserWhatToDoWithOtherLevelsDuringRemove(info);
			}
		}
		else if (info.generator instanceof TreatmentTextGenerator)
		{
			if (info.stepsAffected || info.framesAffected)
			{
				return askUserWhatToDoWithOtherLevelsDuringRemove(info);
			}
		}
		else if (info.generator instanceof ScriptTextGenerator)
		{
			if (info.stepsAffected || info.scenesAffected)
			{
				return askUserWhatToDoWithOtherLevelsDuringRemove(info);
			}
		}
		return RemoveAffectsChoice.DELETE_CHILDREN;
	}
}
