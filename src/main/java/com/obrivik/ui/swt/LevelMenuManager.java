/*
 * Builds a JFace menu that switches the document's expose, treatment and script levels on and off,
 * shows a level info dialog, and offers a radio submenu for the step label. The constructor
 * creates the items and registers a document listener, so the check and enabled state of the three
 * level actions follow the document's activated levels and its force-steps property. Each level
 * action runs inside a compound edit: it may ask through a MessageDialog whether to transfer,
 * clear or keep text, then switches the level and closes the edit with an activate or deactivate
 * name. Callers should invoke detach once the menu is discarded; setEnabled feeds a shared flag
 * into the same refresh.
 */
package com.obrivik.ui.swt;

import static com.obrivik.ui.swt.Messages.*;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.structure.StepLabel;
import com.obrivik.ui.swt.util.ShellProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * This {@link IMenuManager} contains everything for managing all levels including
 * all Actions which change the state of the levels themselves {@link Action}
 * and the state on certain elements on the levels like the
 * name of expose elements {@link MenuManager}.
 * 
 */
public class LevelMenuManager extends MenuManager {
	private final I18n fI18n;
	final ScriptDocument fDocument;
	final ShellProvider fShellProvider;
	/**
	 * The three level actions are created once and returned by the getters, so other contributions
	 * can reuse these instances; their checked and enabled state is written only by updateActions.
	 */
	final Action fActivateExposeLevelAction;
	final Action fActivateTreatmentLevelAction;
	final Action fActivateScriptLevelAction;
	/**
	 * Its radio items are thrown away and rebuilt each time the submenu is about to show and on
	 * every updateActions call.
	 */
	final MenuManager fStepLabelsMenu;
	/**
	 * Kept in a field so detach can remove the very instance that was added.
	 */
	final ScriptDocumentListener fDocumentListener;
	/**
	 * Master switch combined with the per-level rule in updateActions; when false, all three level
	 * actions are disabled.
	 */
	private boolean fEnabled = true;

	/**
	 * Creates level menu manager of <code>document</code>
	 * 
	 * @param document a script document
	 * @param shellProvider the provider responsible to return the currently
	 *           shown shell
	 */
	public LevelMenuManager(final ScriptDocument document, final ShellProvider shellProvider) {
		// The title is passed to super before any field is assigned, so the document's I18n is
		// read directly here instead of through fI18n.
		super(document.getI18n().format(LEVEL_MENU_MANAGER_LEVELS));
		fI18n = document.getI18n();

		fDocument = document;
		fShellProvider = shellProvider;

		// The inner action constructors read fI18n, so they must be created after it is assigned
		// above.
		fActivateExposeLevelAction = new ActivateExposeLevelAction();
		fActivateTreatmentLevelAction = new ActivateTreatmentLevelAction();
		fActivateScriptLevelAction = new ActivateScriptLevelAction();

		add(fActivateExposeLevelAction);
		add(fActivateTreatmentLevelAction);
		add(fActivateScriptLevelAction);
		add(new Separator());
		add(new Action(document.getI18n().format(LEVEL_MENU_MANAGER_INFO_TITLE) + "…") { //$NON-NLS-1$
			@Override
			public void run() {
				showLevelInfo();
			};
		});
		add(new Separator());

		fStepLabelsMenu = new MenuManager(fI18n.format(LEVEL_MENU_MANAGER_NAME_OF_EXPOSE_ELEMENTS));
		// Rebuilding on menuAboutToShow picks up step label changes made elsewhere, because the
		// document listener below reacts only to level changes and FORCE_STEPS.
		fStepLabelsMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				updateStepsLabelMenu();
			}
		});
		add(fStepLabelsMenu);

		fDocumentListener = new ScriptDocumentAdapter() {
			@Override
			public void activatedLevelsChanged() {
				updateActions();
			}

			@Override
			public void propertyChanged(ScriptElement element, PropertyEvent event) {
				// Only FORCE_STEPS matters here, because it decides whether the step labels
				// submenu is visible; all other property changes are ignored.
				switch (event.getPropertyID()) {
					case PropertyIDs.FORCE_STEPS:
						updateActions();
						break;
				}
			}
		};
		// Registered only after every action and the submenu exist, since the callbacks call
		// updateActions, which touches all of them.
		fDocument.addListener(fDocumentListener);

		// Initial sync of check, enabled and visible state with the document.
		updateActions();
	}

	/**
	 * Removes all registered listeners
	 */
	public void detach() {
		// Without this the document keeps calling updateActions on a menu that is no longer in
		// use.
		fDocument.removeListener(fDocumentListener);
	}

	/**
	 * Returns the expose level action.
	 * 
	 * @return {@link #fActivateExposeLevelAction}
	 */
	public final Action getActivateExposeLevelAction() {
		return fActivateExposeLevelAction;
	}

	/**
	 * Returns the treatment level action.
	 * 
	 * @return {@link #fActivateTreatmentLevelAction}
	 */
	public final Action getActivateTreatmentLevelAction() {
		return fActivateTreatmentLevelAction;
	}

	/**
	 * Returns the script level action.
	 * 
	 * @return {@link #fActivateScriptLevelAction}
	 */
	public final Action getActivateScriptLevelAction() {
		return fActivateScriptLevelAction;
	}

	/**
	 * Updates actions for changed levels and enables or disables and displays or
	 * hides them.
	 */
	private void updateActions() {
		boolean expose = fDocument.isLevelStepsActivated();
		boolean treatment = fDocument.isLevelScenesActivated();
		boolean script = fDocument.isLevelFramesActivated();

		// Counts the active levels so the enable rule below can tell whether a checked level is
		// the only one left.
		int levels = 0;
		if (expose)
			levels++;
		if (treatment)
			levels++;
		if (script)
			levels++;

		fActivateExposeLevelAction.setChecked(expose);
		// An unchecked level can be switched on whenever the menu is enabled, but a checked one
		// only when at least one other level is active. This keeps one level on at all times.
		// Example: only expose is active, so levels is 1 and expose is disabled, while treatment
		// and script stay enabled.
		fActivateExposeLevelAction.setEnabled(fEnabled && (!expose || levels > 1));

		fActivateTreatmentLevelAction.setChecked(treatment);
		fActivateTreatmentLevelAction.setEnabled(fEnabled && (!treatment || levels > 1));

		fActivateScriptLevelAction.setChecked(script);
		fActivateScriptLevelAction.setEnabled(fEnabled && (!script || levels > 1));

		updateStepsLabelMenu();
		// The submenu is shown when the steps level is active, or when the document's force-steps
		// value is true even with that level off.
		fStepLabelsMenu.setVisible(expose || fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo));

		// update(true) forces JFace to refresh the contribution items, including the submenu,
		// after the state changes above.
		this.update(true);
	}

	/**
	 * Recreates the menu items of the step/chain/list labels.
	 */
	private void updateStepsLabelMenu() {
		// Old radio actions are dropped first, so each call leaves exactly one item per StepLabel
		// constant.
		fStepLabelsMenu.removeAll();

		StepLabel[] labels = StepLabel.values();
		StepLabel current = fDocument.getStepLabel();
		for (final StepLabel stepLabel : labels) {
			Action a = new Action(StepLabel.getLocalizedName(fI18n, stepLabel), IAction.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					// Deselecting a radio item also runs its action; only the selected item writes.
					if (!isChecked())
						return;
					// The label is stored as the enum ordinal, so reordering StepLabel constants
					// changes what stored values mean.
					fDocument.setValue(this, PropertyIDs.STEP_LABEL, stepLabel.ordinal());
				}
			};
			// Only the constant equal to the document's current label starts checked, which gives
			// the radio group its initial selection.
			a.setChecked(stepLabel == current);
			fStepLabelsMenu.add(a);
		}
	}

	/**
	 * Shows level info dialog.
	 */
	private void showLevelInfo() {
		// A single OK button at index 0, which is also the default.
		new MessageDialog(fShellProvider.getShell(), //
				fI18n.format(LEVEL_MENU_MANAGER_INFO_TITLE), //
				null, //
				fI18n.format(LEVEL_MENU_MANAGER_INFO_TEXT), //
				MessageDialog.INFORMATION, //
				new String[] {fI18n.format(GENERAL_OK)}, 0).open();
	}

	/**
	 * Activates or deactivates the expose/step/chain/list level
	 */
	class ActivateExposeLevelAction extends Action {
		/**
		 * Creates a level expose action.
		 */
		ActivateExposeLevelAction() {
			super(fI18n.format(LEVEL_MENU_MANAGER_LABEL_STEPS), AS_CHECK_BOX);
			setId("activate steps level"); //$NON-NLS-1$
		}

		@Override
		public void run() {
			// For a check box action JFace flips the checked state before run, so isChecked holds
			// the state the user just chose.
			boolean activating = isChecked();
			// Dialog-driven clearing or forcing and the level switch form one undo step; the
			// finally block closes the edit even if a step throws.
			fDocument.startCompoundEdit();
			try {
				if (activating)
					checkExistingExpose();
				else
					askToKeepStepsAsStructure();

				// The level is switched only after the dialog, so any clearing of expose text
				// falls inside the same edit.
				fDocument.setLevelStepsActivated(this, activating);
			} finally {
				if (activating)
					fDocument.endCompoundEdit(fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_STEPS));
				else
					fDocument.endCompoundEdit(fI18n.format(LEVEL_MENU_MANAGER_DEACTIVATE_STEPS));
			}
		}

		/**
		 * Asks whether existing expose text should be kept or cleared.
		 */
		private void checkExistingExpose() {
			if (!TextLevelManager.containsTextOnExposeLevel(fDocument, null)) {
				return;
			}
			String[] buttons = new String[] {
					fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_AGAIN_EXPOSE), //
					fI18n.format(LEVEL_MENU_MANAGER_CLEAR_EXPOSE) //
			};
			MessageDialog message = new MessageDialog(//
					fShellProvider.getShell(), //
					fI18n.format(LEVEL_MENU_MANAGER_QUESTION_ACTIVATE_EXPOSE), //
					null, //
					fI18n.format(LEVEL_MENU_MANAGER_EXPOSE_NOT_EMPTY), //
					MessageDialog.NONE, buttons, 0);

			// Index 1 clears the expose text; index 0 or closing the dialog keeps it and just
			// reactivates.
			int open = message.open();
			if (open == 1) {
				TextLevelManager.clearExpose(fDocument);
			}
		}

		/**
		 * Asks to force steps to remain steps.
		 */
		private void askToKeepStepsAsStructure() {
			// only ask if steps are not forced yet
			BooleanProperty p = (BooleanProperty) fDocument.findProperty(PropertyIDs.FORCE_STEPS);
			// No question is asked when the property is absent or already true.
			if (p == null || p.getValue())
				return;

			String[] buttons = new String[] {
					fI18n.format(LEVEL_MENU_MANAGER_FORCE_STEPS), //
					fI18n.format(LEVEL_MENU_MANAGER_DO_NOT_FORCE_STEPS) //
			};

			MessageDialog message = new MessageDialog(//
					fShellProvider.getShell(), //
					fI18n.format(LEVEL_MENU_MANAGER_FORCE_STEPS_TITLE), //
					null, //
					fI18n.format(LEVEL_MENU_MANAGER_FORCE_STEPS_MESSAGE), //
					MessageDialog.NONE, buttons, 0);
			// Only the first button forces steps; the second button or closing the dialog leaves
			// the property unchanged.
			if (message.open() != 0) {
				return;
			}
			p.setValue(this, true);
		}
	}

	/**
	 * Activates or deactivates the treatment/scene level.
	 */
	class ActivateTreatmentLevelAction extends Action {
		/**
		 * Creates a level treatment action.
		 */
		ActivateTreatmentLevelAction() {
			super(fI18n.format(LEVEL_MENU_MANAGER_LABEL_SCENES), AS_CHECK_BOX);
			setId("activate scenes level"); //$NON-NLS-1$
		}

		@Override
		public void run() {
			// Deactivating skips the dialog entirely; only activation may transfer text.
			boolean activating = isChecked();
			fDocument.startCompoundEdit();
			try {
				if (activating)
					transferText();

				fDocument.setLevelScenesActivated(this, activating);
			} finally {
				if (activating)
					fDocument.endCompoundEdit(fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_SCENES));
				else
					fDocument.endCompoundEdit(fI18n.format(LEVEL_MENU_MANAGER_DEACTIVATE_SCENES));
			}
		}

		/**
		 * Transfers text if any text elements are not empty.
		 */
		private void transferText() {
			// existing means the treatment level already holds text; the two sources count only if
			// their level is active and holds text.
			boolean existing = TextLevelManager.containsTextOnTreatmentLevel(fDocument, null);

			boolean expose = fDocument.isLevelStepsActivated() //
					&& TextLevelManager.containsTextOnExposeLevel(fDocument, null);

			boolean script = fDocument.isLevelFramesActivated() //
					&& TextLevelManager.containsTextOnScriptLevel(fDocument, null);

			// buttons
			String activate = fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_ONLY);
			String transferExpose = fI18n.format(LEVEL_MENU_MANAGER_TRANSFER_EXPOSE);
			String transferScript = fI18n.format(LEVEL_MENU_MANAGER_TRANSFER_SCRIPT);
			// When the treatment level has text, the labels change to reactivate or
			// clear-and-transfer wording.
			if (existing) {
				activate = fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_AGAIN_TREATMENT);
				transferExpose = fI18n.format(LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_EXPOSE);
				transferScript = fI18n.format(LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_SCRIPT);
			}

			// message
			String message = ""; //$NON-NLS-1$
			if (expose && script) {
				message = fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_OR_SCRIPT_TO_TREATMENT);
			} else if (expose) {
				message = fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_TO_TREATMENT);
			} else if (script) {
				message = fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_SCRIPT_TO_TREATMENT);
			}
			// The not-empty note is appended to whichever transfer question was chosen above.
			if (existing)
				message += fI18n.format(LEVEL_MENU_MANAGER_TREATMENT_NOT_EMPTY);

			// No dialog appears when neither source level has text, even if treatment text exists.
			// Button indices here: 0 activate only, 1 transfer expose, 2 transfer script, 3 clear
			// treatment (present only when existing). Choice 0 or closing the dialog changes no
			// text.
			if (expose && script) {
				String[] buttons;
				if (existing) {
					buttons = new String[] {activate, transferExpose, transferScript,
							fI18n.format(LEVEL_MENU_MANAGER_CLEAR_TREATMENT)};
				} else {
					buttons = new String[] {activate, transferExpose, transferScript};
				}
				MessageDialog question = new MessageDialog(//
						fShellProvider.getShell(), //
						fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TEXT), //
						null, //
						message, //
						MessageDialog.NONE, buttons, 0);

				int choice = question.open();
				if (choice == 1) {
					TextLevelManager.transferTextExposeToTreatment(fDocument);
				} else if (choice == 2) {
					TextLevelManager.transferTextScriptToTreatment(fDocument);
				} else if (choice == 3) {
					TextLevelManager.clearTreatment(fDocument);
				}
			} else if (expose) {
				String[] buttons;
				if (existing) {
					buttons = new String[] {activate, transferExpose,
							fI18n.format(LEVEL_MENU_MANAGER_CLEAR_TREATMENT)};
				} else {
					buttons = new String[] {activate, transferExpose};
				}
				MessageDialog question = new MessageDialog(//
						fShellProvider.getShell(), //
						fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE), //
						null, //
						message, //
						MessageDialog.NONE, buttons, 0);

				int choice = question.open();
				if (choice == 1) {
					TextLevelManager.transferTextExposeToTreatment(fDocument);
				} else if (choice == 2) {
					TextLevelManager.clearTreatment(fDocument);
				}
			} else if (script) {
				String[] buttons;
				if (existing) {
					buttons = new String[] {activate, transferScript,
							fI18n.format(LEVEL_MENU_MANAGER_CLEAR_TREATMENT)};
				} else {
					buttons = new String[] {activate, transferScript};
				}
				MessageDialog question = new MessageDialog(//
						fShellProvider.getShell(), //
						fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_SCRIPT), //
						null, //
						message, //
						MessageDialog.NONE, buttons, 0);

				int choice = question.open();
				if (choice == 1) {
					TextLevelManager.transferTextScriptToTreatment(fDocument);
				} else if (choice == 2) {
					TextLevelManager.clearTreatment(fDocument);
				}
			}
		}
	}

	/**
	 * Activates or deactivates the script/frame level
	 */
	class ActivateScriptLevelAction extends Action {
		/**
		 * Creates a level script action.
		 */
		ActivateScriptLevelAction() {
			super(fI18n.format(LEVEL_MENU_MANAGER_LABEL_FRAMES), AS_CHECK_BOX);
			setId("activate frames level"); //$NON-NLS-1$
		}

		@Override
		public void run() {
			// Same check-box rule as the other actions: isChecked already holds the new state.
			boolean activating = isChecked();
			fDocument.startCompoundEdit();
			try {
				if (activating)
					transferText();

				fDocument.setLevelFramesActivated(this, activating);
			} finally {
				if (activating)
					fDocument.endCompoundEdit(fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_SCRIPT));
				else
					fDocument.endCompoundEdit(fI18n.format(LEVEL_MENU_MANAGER_DEACTIVATE_SCRIPT));
			}
		}

		/**
		 * Transfers text if any text elements are not empty.
		 */
		private void transferText() {
			// Mirrors the treatment variant, with the script level as the target and expose and
			// treatment as sources.
			boolean existing = TextLevelManager.containsTextOnScriptLevel(fDocument, null);

			boolean expose = fDocument.isLevelStepsActivated() //
					&& TextLevelManager.containsTextOnExposeLevel(fDocument, null);
			boolean response = fDocument.isLevelScenesActivated() //
					&& TextLevelManager.containsTextOnTreatmentLevel(fDocument, null);

			// buttons
			String activate = fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_ONLY);
			String transferExpose = fI18n.format(LEVEL_MENU_MANAGER_TRANSFER_EXPOSE);
			String transferResponse = fI18n.format(LEVEL_MENU_MANAGER_TRANSFER_TREATMENT);
			if (existing) {
				activate = fI18n.format(LEVEL_MENU_MANAGER_ACTIVATE_AGAIN_SCRIPT);
				transferExpose = fI18n.format(LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_EXPOSE);
				transferResponse = fI18n.format(LEVEL_MENU_MANAGER_CLEAR_AND_TRANSFER_TREATMENT);
			}

			// message
			String message = ""; //$NON-NLS-1$
			if (expose && response) {
				message = fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_OR_TREATMENT_INTO_SCRIPT);
			} else if (expose) {
				message = fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE_INTO_SCRIPT);
			} else if (response) {
				message = fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TREATMENT_INTO_SCRIPT);
			}
			if (existing)
				message += fI18n.format(LEVEL_MENU_MANAGER_SCRIPT_NOT_EMPTY);

			// The treatment settings are read only while the scenes level is active; otherwise the
			// value stays false, so clearScript below receives true.
			boolean showSceneHeadings = false;
			if (fDocument.isLevelScenesActivated()) {
				showSceneHeadings = fDocument.getTreatmentTextSettings().getValue(
						ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo);
			}

			// Indices: 0 activate only, 1 transfer expose, 2 transfer treatment, 3 clear script
			// (present only when existing).
			if (expose && response) {
				String[] buttons;
				if (existing) {
					buttons = new String[] {activate, transferExpose, transferResponse,
							fI18n.format(LEVEL_MENU_MANAGER_CLEAR_SCRIPT)};
				} else {
					buttons = new String[] {activate, transferExpose, transferResponse};
				}
				MessageDialog question = new MessageDialog(//
						fShellProvider.getShell(), //
						fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TEXT), //
						null, //
						message, //
						MessageDialog.NONE, buttons, 0);

				int choice = question.open();
				if (choice == 1) {
					TextLevelManager.transferTextExposeToScript(fDocument);
				} else if (choice == 2) {
					TextLevelManager.transferTextTreatmentToScript(fDocument);
				} else if (choice == 3) {
					// The negated scene headings setting is passed through; this action is the
					// source of the clearing edit.
					TextLevelManager.clearScript(this, fDocument, !showSceneHeadings);
				}
			} else if (expose) {
				String[] buttons;
				if (existing) {
					buttons = new String[] {activate, transferExpose,
							fI18n.format(LEVEL_MENU_MANAGER_CLEAR_SCRIPT)};
				} else {
					buttons = new String[] {activate, transferExpose};
				}
				MessageDialog question = new MessageDialog(//
						fShellProvider.getShell(), //
						fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_EXPOSE), //
						null, //
						message, //
						MessageDialog.NONE, buttons, 0);

				int choice = question.open();
				if (choice == 1) {
					TextLevelManager.transferTextExposeToScript(fDocument);
				} else if (choice == 2) {
					TextLevelManager.clearScript(this, fDocument, !showSceneHeadings);
				}
			} else if (response) {
				String[] buttons;
				if (existing) {
					buttons = new String[] {activate, transferResponse,
							fI18n.format(LEVEL_MENU_MANAGER_CLEAR_SCRIPT)};
				} else {
					buttons = new String[] {activate, transferResponse};
				}
				MessageDialog question = new MessageDialog(//
						fShellProvider.getShell(), //
						fI18n.format(LEVEL_MENU_MANAGER_QUESTION_TRANSFER_TREATMENT), //
						null, //
						message, //
						MessageDialog.NONE, buttons, 0);

				int choice = question.open();
				if (choice == 1) {
					TextLevelManager.transferTextTreatmentToScript(fDocument);
				} else if (choice == 2) {
					TextLevelManager.clearScript(this, fDocument, !showSceneHeadings);
				}
			}
		}
	}

	/**
	 * Enables or disables this menu.
	 * 
	 * @param enabled To enable or to disable this menu
	 */
	public void setEnabled(boolean enabled) {
		// Repeating the current value skips a redundant refresh and menu update.
		if (fEnabled == enabled)
			return;
		fEnabled = enabled;
		updateActions();
	}
}
