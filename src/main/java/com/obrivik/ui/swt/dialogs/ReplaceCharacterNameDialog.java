/*
 * A modal rename dialog that collects which character to rename, its new name, and a list of extra
 * text replacements such as genitive forms and aliases. The combo, the new-name field and the
 * replacement rows all schedule one shared delayed runnable. When it fires, it asks
 * RenameCharacter to rescan the document, then rebuilds the mention-count table, re-enables or
 * disables the first button and updates or rebuilds the replacement rows. The listeners and the
 * runnable share the name fields and the previous-name fields. The caller reads the outcome
 * through getOldName, getNewName and getReplacementPairs.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.edit.RenameCharacter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.DelayedRunnable;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.UserExtensibleRowGroup;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog in which the user is asked for his decisions regarding a character
 * rename operation: what should be the new name? Are aliases to be mutated,
 * too?
 */
public class ReplaceCharacterNameDialog extends MessageDialog {
	private final I18n fI18n;
	private final ScriptDocument fDocument;
	/**
	 * Name of the character being renamed; the combo's selection listener replaces it when
	 * switching is allowed.
	 */
	private String fOldName;
	private String fNewName;
	/**
	 * Names at which the replacement rows were last adjusted; adoptReplacements looks for the row
	 * still holding their genitives and then advances these fields to the current names.
	 */
	private String fPreviousOldName;
	private String fPreviousNewName;
	/**
	 * Latches to true once the new name has been non-empty, so a dialog opened with an empty new
	 * name shows no empty-name warning until the user has typed something and erased it.
	 */
	private boolean fNewNameWasNotEmpty;
	private final RenameCharacter fRenameCharacter;
	private final boolean fAllowSwitchingCharacter;
	/**
	 * One entry per enabled category, rebuilt by adoptMentions from the counts RenameCharacter
	 * holds after its last scan.
	 */
	private Mention[] fMentions;
	/**
	 * Set when another character is picked in the combo; the next runnable pass then rebuilds all
	 * replacement rows instead of only adjusting the genitive row, and clears the flag.
	 */
	private boolean fRebuildReplacements;
	private MenuCombo fOldNameCombo;
	private Text fNewNameText;
	private UserExtensibleRowGroup<ReplacementRow> fReplacementsGroup;
	private Composite fMentionsTable;
	private GridLayout fMentionsTableLayout;
	/**
	 * Button with id 0, captured in createButton; it stays null until the button bar exists, so
	 * every use checks it first.
	 */
	private Button fReplaceAllButton;
	private final static int kWidthHint = 300;
	private final static int kControlWidthHint = 100;
	/**
	 * Time of the last edit in the new-name field, used by the runnable to wait until typing
	 * pauses.
	 */
	private long fLastNewNameChangeTime;
	private final DelayedRunnable fUpdateInterfaceRunnable;

	/**
	 * One row of the mention table: a category label with its counts of old-name and new-name
	 * mentions.
	 */
	static class Mention {
		final String label;
		final int oldMentions;
		final int newMentions;

		Mention(String label, int oldMentions, int newMentions) {
			this.label = label;
			this.oldMentions = oldMentions;
			this.newMentions = newMentions;
		}
	}

	/**
	 * newName must not be null, since its length is read at once; MessageDialog gets no title,
	 * image or message and makes button index 0 the default.
	 */
	public ReplaceCharacterNameDialog(Shell parentShell,
			ScriptDocument document, String oldName, String newName,
			String[] buttonLabels, RenameCharacter renameCharacter,
			boolean allowSwitchingCharacter) {
		super(parentShell, null, null, null, MessageDialog.NONE, buttonLabels,
				0);

		fI18n = document.getI18n();
		fDocument = document;
		fOldName = oldName;
		fNewName = newName;
		fPreviousOldName = oldName;
		fPreviousNewName = newName;
		fNewNameWasNotEmpty = newName.length() > 0;
		fRenameCharacter = renameCharacter;
		// Must come after fRenameCharacter is assigned, because adoptMentions reads its current
		// counts.
		adoptMentions();

		fAllowSwitchingCharacter = allowSwitchingCharacter;

		// On each run the runnable first checks how long ago the new name last changed; it
		// reschedules itself until 500 ms have passed. For example, an edit at t=1000 and a run at
		// t=1250 give 250 < 500, so the scan is postponed.
		fUpdateInterfaceRunnable = new DelayedRunnable(250) {
			@Override
			protected void execute() {
				// don't act upon rapidly changing the new name.
				if (System.currentTimeMillis() - fLastNewNameChangeTime < 500) {
					schedule();
					return;
				}
				// The rescan must come before adoptMentions, which copies the fresh counts into
				// fMentions.
				fRenameCharacter.scanDocumentForMentions(fOldName, fNewName);

				// also rescan the document for old replacements mentions
				for (RenameCharacter.ReplacementPair pair : getReplacementPairs()) {
					if (pair.oldText != null && pair.oldText.length() != 0)
						fRenameCharacter.scanDocumentForOldMentions(
								pair.oldText, false);
				}

				updateButtonAvailability();
				adoptMentions();
				// The runnable can fire after the dialog has closed and its widgets are disposed;
				// the widget updates are skipped then.
				if (!fMentionsTable.isDisposed()) {
					adoptMentionsInterface();
					if (fRebuildReplacements) {
						rebuildReplacements(fOldName, fNewName);
						fNewNameText.setFocus();
						fRebuildReplacements = false;
					} else
						adoptReplacements();
					resizeShellAsNeeded();
				}
			}
		};
		fRebuildReplacements = false;

		setShellStyle(SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.TITLE);
	}

	/**
	 * @return The old name.
	 */
	public final String getOldName() {
		return fOldName;
	}

	/**
	 * @return The new name.
	 */
	public final String getNewName() {
		return fNewName;
	}

	/**
	 * Sets the localized title and the application icons on the new shell.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(fI18n
				.format(Messages.REPLACE_CHARACTER_NAME_DIALOG_TITLE));
		ObriVik.addAppShellIcons(newShell);
	}

	/**
	 * Builds three stacked areas: a four-column top row (icon, character combo, "replace with"
	 * label, new-name field), the replacement rows with their add button, and the mention table.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true));
		GridLayout dialogLayout = new GridLayout();
		dialogLayout.marginHeight = 20;
		dialogLayout.marginWidth = 30;
		dialogArea.setLayout(dialogLayout);

		// top row: Select a character, enter a new name.
		Composite oldNameRow = new Composite(dialogArea, SWT.NONE);
		oldNameRow.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, false));
		GridLayout oldNameLayout = new GridLayout(4, false);
		oldNameLayout.marginHeight = 0;
		oldNameLayout.marginWidth = 0;
		oldNameLayout.marginBottom = 15;
		oldNameRow.setLayout(oldNameLayout);

		// icon of a figure.
		Label label = new Label(oldNameRow, SWT.CENTER);
		final Image icon = IconFactory.getIcon("people")
				.createImage();
		label.setImage(icon);
		// The image is an operating-system resource that is not garbage collected, so it is
		// disposed together with the label that shows it.
		label.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				icon.dispose();
			}
		});
		GridData iconData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
		iconData.widthHint = 25;
		label.setLayoutData(iconData);

		fOldNameCombo = new MenuCombo(oldNameRow, fI18n);
		GridData comboData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		comboData.widthHint = kControlWidthHint;
		fOldNameCombo.setLayoutData(comboData);
		fOldNameCombo.setText(fI18n.format(Messages.GENERAL_SELECT));

		// Characters without a name are left out of the combo.
		List<String> characterNames = new ArrayList<String>();
		for (ScriptElement character : fDocument.getSortedCharacters()) {
			String characterName = character.getName();
			if (characterName == null || characterName.length() <= 0)
				continue;
			characterNames.add(characterName);
		}
		for (String characterName : characterNames) {
			fOldNameCombo.add(characterName);
			// The item just added is at getItemCount() - 1, so the entry equal to fOldName ends up
			// selected; if several entries match, the last one wins.
			if (fOldName.equals(characterName))
				fOldNameCombo.select(fOldNameCombo.getItemCount() - 1);
		}
		fOldNameCombo.setEnabled(fAllowSwitchingCharacter);
		fOldNameCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A failure while switching is logged instead of being passed on into the SWT
				// event loop.
				try {
					fOldName = fOldNameCombo.getItem(fOldNameCombo
							.getSelectionIndex());
					fNewNameText.setFocus();
					// The rows are not rebuilt here; the flag tells the next runnable pass to
					// rebuild them after rescanning the document.
					fRebuildReplacements = true;
					fUpdateInterfaceRunnable.schedule();
				} catch (Throwable t) {
					Logger.getLogger(getClass()).error(
							"Failed to switch renamed character", t);
				}
			}
		});

		new Label(oldNameRow, SWT.NONE)
				.setText(fI18n
						.format(Messages.REPLACE_CHARACTER_NAME_DIALOG_REPLACE_WITH));

		fNewNameText = new Text(oldNameRow, SWT.SINGLE | SWT.BORDER);
		GridData newNameData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		newNameData.widthHint = kControlWidthHint;
		fNewNameText.setLayoutData(newNameData);
		// The text is set before the modify listener is attached, so filling in the initial name
		// triggers no rescan.
		fNewNameText.setText(fNewName);
		fNewNameText.selectAll();
		if (fAllowSwitchingCharacter)
			fOldNameCombo.setFocus();
		else
			fNewNameText.setFocus();

		// The button state is updated on every keystroke, while the costly rescan is debounced
		// through the runnable.
		fNewNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fLastNewNameChangeTime = System.currentTimeMillis();
				fNewName = fNewNameText.getText();
				fUpdateInterfaceRunnable.schedule();
				updateButtonAvailability();
			}
		});

		// mutations table.
		Composite replacementsArea = new Composite(dialogArea, SWT.NONE);
		replacementsArea
				.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		GridLayout replacementsLayout = new GridLayout();
		replacementsLayout.marginHeight = 0;
		replacementsLayout.marginWidth = 0;
		replacementsArea.setLayout(replacementsLayout);

		new Label(replacementsArea, SWT.NONE)
				.setText(fI18n
						.format(Messages.REPLACE_CHARACTER_NAME_DIALOG_MUTATIONS_LABEL));

		// Three columns match the three controls each ReplacementRow creates.
		fReplacementsGroup = new UserExtensibleRowGroup<ReplacementRow>(
				replacementsArea, 3, fI18n
						.format(Messages.REPLACE_CHARACTER_NAME_DIALOG_REMOVE_MUTATION));
		fReplacementsGroup.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, false));
		fReplacementsGroup
				.createAddButton(
						replacementsArea,
						fI18n
								.format(Messages.REPLACE_CHARACTER_NAME_DIALOG_ADD_MUTATION),
						new UserExtensibleRowGroup.RowFactory<ReplacementRow>() {
							public ReplacementRow createRow() {
								String oldText = "";
								String newText = "";

								// Only a row added to an empty group is prefilled, with the
								// genitives of both names; every later row starts empty.
								if (fReplacementsGroup.getRowCount() == 0) {
									oldText = deriveGenitive(fOldName);
									newText = deriveGenitive(fNewName);
								}
								return new ReplacementRow(oldText, newText);
							}
						}).setLayoutData(
						new GridData(GridData.FILL, GridData.FILL, true, false));
		fReplacementsGroup
				.setListener(new UserExtensibleRowGroup.AbstractListener<ReplacementRow>() {
					@Override
					public void rowAdded(int position, ReplacementRow row) {
						resizeShellAsNeeded();
					}

					// A removed row's old text no longer belongs to the scan, so the counts are
					// refreshed.
					@Override
					public void rowRemoved(ReplacementRow row) {
						fUpdateInterfaceRunnable.schedule();
						resizeShellAsNeeded();
					}
				});

		// Fills the group with the genitive pair and the alias pairs for the starting character.
		rebuildReplacements(fOldName, fNewName);

		// In JFace the button bar is created after the dialog area, so fReplaceAllButton is still
		// null at this point; createButton repeats the call once the button exists.
		updateButtonAvailability();

		// mentions table
		fMentionsTable = new Composite(dialogArea, SWT.NONE);
		GridData mentionsData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		fMentionsTable.setLayoutData(mentionsData);
		// Two columns: category label and count; headings and notes span both.
		fMentionsTableLayout = new GridLayout(2, false);
		fMentionsTableLayout.marginHeight = 0;
		fMentionsTableLayout.marginWidth = 0;
		fMentionsTableLayout.horizontalSpacing = 15;
		fMentionsTableLayout.marginTop = 15;
		fMentionsTable.setLayout(fMentionsTableLayout);
		adoptMentionsInterface();

		return dialogArea;
	}


	/**
	 * Ids follow the button label order, so id 0 is the first label passed to the constructor;
	 * that button is the one enabled and disabled here.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button b = super.createButton(parent, id, label, defaultButton);
		if (id == 0) {
			fReplaceAllButton = b;
			updateButtonAvailability();
		}
		return b;
	}

	/**
	 * Builds the categories in a fixed order: the document levels first, then the enabled feature
	 * bits. A category appears only if its level is activated or its bit is set, and it takes both
	 * counts from fRenameCharacter.
	 */
	private void adoptMentions() {
		List<Mention> mentions = new ArrayList<Mention>();

		if (fDocument.isLevelStepsActivated())
			mentions
					.add(new Mention(
							fI18n
									.format(Messages.CHARACTER_PANEL_MENTIONS_EXPOSE),
							fRenameCharacter.getOldExposeMentions(),
							fRenameCharacter.getNewExposeMentions()));
		if (fDocument.isLevelScenesActivated())
			mentions
					.add(new Mention(
							fI18n
									.format(Messages.CHARACTER_PANEL_MENTIONS_TREATMENT),
							fRenameCharacter.getOldTreatmentMentions(),
							fRenameCharacter.getNewTreatmentMentions()));
		if (fDocument.isLevelFramesActivated())
			mentions.add(new Mention(fI18n
					.format(Messages.CHARACTER_PANEL_MENTIONS_SCRIPT),
					fRenameCharacter.getOldScriptMentions(),
					fRenameCharacter.getNewScriptMentions()));

		int features = ObriVik.getFeatureSet().getEnabledFeatures();
		if ((features & 0x10000) != 0)
			mentions.add(new Mention(fI18n
					.format(Messages.CHARACTER_PANEL_MENTIONS_ANNOTATIONS),
					fRenameCharacter.getOldAnnotationsMentions(),
					fRenameCharacter.getNewAnnotationsMentions()));
		if ((features & 8) != 0)
			mentions.add(new Mention(fI18n
					.format(Messages.CHARACTER_PANEL_MENTIONS_IDEAS),
					fRenameCharacter.getOldIdeaMentions(),
					fRenameCharacter.getNewIdeaMentions()));
		if ((features & 1) != 0)
			mentions.add(new Mention(fI18n
					.format(Messages.CHARACTER_PANEL_MENTIONS_PLOTS),
					fRenameCharacter.getOldPlotMentions(),
					fRenameCharacter.getNewPlotMentions()));
		if ((features & 2) != 0)
			mentions.add(new Mention(fI18n
					.format(Messages.CHARACTER_PANEL_MENTIONS_CHARACTER_FIELDS),
					fRenameCharacter.getOldCharacterMentions(),
					fRenameCharacter.getNewCharacterMentions()));
		if ((features & 4) != 0)
			mentions.add(new Mention(fI18n
					.format(Messages.CHARACTER_PANEL_MENTIONS_LOCATIONS),
					fRenameCharacter.getOldLocationMentions(),
					fRenameCharacter.getNewLocationMentions()));

		fMentions = mentions.toArray(new Mention[mentions.size()]);
	}

	/**
	 * Disposes all rows of the mention table and rebuilds it. A warning takes priority and ends
	 * the method early, so no counts are shown with it. Layout stays deferred in a try/finally, so
	 * it is resumed even after the early return.
	 */
	private void adoptMentionsInterface() {
		try {
			getShell().setLayoutDeferred(true);

			Control[] mentionControls = fMentionsTable.getChildren();
			for (Control mentionControl : mentionControls)
				mentionControl.dispose();

			// some temporary empty new name shouldn't trigger the warning
			if (fNewName.length() > 0)
				fNewNameWasNotEmpty = true;

			// Example: opened with old name "Anna" and new name "", no warning; typing "B" sets
			// the latch, and deleting it again gives emptyName.
			boolean emptyName = (fOldName.length() > 0 && fNewNameWasNotEmpty && fNewName
					.length() == 0);
			boolean nameInUse = (fNewName.length() > 0 && newNameAlreadyUsed());

			if (emptyName || nameInUse) {
				Label label = new Label(fMentionsTable, SWT.NONE);
				Font boldsystemFont = WidgetFactory.getSystemBoldFont();
				label.setFont(boldsystemFont);

				GridData labelData = new GridData(GridData.FILL,
						GridData.FILL, true, false);
				labelData.horizontalSpan = fMentionsTableLayout.numColumns;
				label.setLayoutData(labelData);
				String message;
				if (nameInUse)
					message = fI18n.format(
							Messages.REPLACE_CHARACTER_NAME_DIALOG_NAME_IN_USE)
							.replace("%Name%", fNewName.toUpperCase());
				else
					message = fI18n
							.format(Messages.REPLACE_CHARACTER_NAME_DIALOGEMPTY_NAME);
				label.setText(message);
				return;
			}

			// A section is built only when at least one category has a positive count of that
			// kind.
			boolean someOldMentions = false;
			boolean someNewMentions = false;
			for (Mention mention : fMentions) {
				if (mention.oldMentions > 0)
					someOldMentions = true;
				if (mention.newMentions > 0)
					someNewMentions = true;
			}

			if (someOldMentions) {
				Label label = new Label(fMentionsTable, SWT.NONE);
				GridData labelData = new GridData(GridData.FILL,
						GridData.FILL, true, false);
				labelData.horizontalSpan = fMentionsTableLayout.numColumns;
				label.setLayoutData(labelData);
				label.setText(fI18n
						.format(
								Messages.REPLACE_NAME_DIALOG_OLD_NAME_MENTIONS_LABEL_PATTERN)
						.replace("%Name%", fOldName.toUpperCase()));
				appendOldMentions(fMentionsTable);
			}
			if (someNewMentions) {
				Label label = new Label(fMentionsTable, SWT.NONE);
				GridData labelData = new GridData(GridData.FILL,
						GridData.FILL, true, false);
				labelData.horizontalSpan = fMentionsTableLayout.numColumns;
				// Adds space between the sections only when the old-mentions section sits above.
				if (someOldMentions)
					labelData.verticalIndent = 15;
				label.setLayoutData(labelData);
				label.setText(fI18n
						.format(
								Messages.REPLACE_NAME_DIALOG_NEW_MENTIONS_LABEL_PATTERN)
						.replace("%Name%", fNewName.toUpperCase()));
				appendNewMentions(fMentionsTable);
				String message = fI18n
						.format(
								Messages.REPLACE_CHARACTER_NAME_DIALOG_MENTIONS_NEW_INFO)
						.replace("%Name%", fNewName.toUpperCase());
				Label info = new Label(fMentionsTable, SWT.WRAP);
				GridData infoData = new GridData(GridData.FILL,
						GridData.FILL, true, false);
				infoData.horizontalSpan = fMentionsTableLayout.numColumns;
				infoData.widthHint = kWidthHint;
				infoData.horizontalIndent = 20;
				infoData.verticalIndent = 10;
				info.setLayoutData(infoData);
				info.setFont(WidgetFactory.getSystemSmallFont());
				info.setText(message);
			}
		} finally {
			getShell().setLayoutDeferred(false);
		}
	}

	private void appendOldMentions(Composite mentionTable) {
		for (Mention mention : fMentions) {
			if (mention.oldMentions > 0)
				appendMention(mentionTable, mention.label, mention.oldMentions);
		}
	}

	private void appendNewMentions(Composite mentionTable) {
		for (Mention mention : fMentions) {
			if (mention.newMentions > 0)
				appendMention(mentionTable, mention.label, mention.newMentions);
		}
	}

	/**
	 * Adds a category label and its count as one two-column row; callers already filter out counts
	 * of zero, and the check guards direct calls.
	 */
	private void appendMention(Composite mentionTable, String label, int count) {
		if (count <= 0)
			return;

		Label categoryLabel = new Label(mentionTable, SWT.NONE);
		categoryLabel.setText(label);
		GridData categoryData = new GridData(GridData.BEGINNING,
				GridData.FILL, false, false);
		categoryData.horizontalIndent = 20;
		categoryLabel.setLayoutData(categoryData);

		Label countLabel = new Label(mentionTable, SWT.NONE);
		countLabel.setText(Integer.toString(count));
		categoryData = new GridData(GridData.BEGINNING, GridData.FILL,
				false, false);
		countLabel.setLayoutData(categoryData);
	}

	/**
	 * Enabled only when both names are non-empty and no other character already has the new name.
	 */
	private void updateButtonAvailability() {
		if (fReplaceAllButton != null && !fReplaceAllButton.isDisposed())
			fReplaceAllButton.setEnabled(fOldName != null
					&& fOldName.length() > 0 && fNewName != null
					&& fNewName.length() > 0 && !newNameAlreadyUsed());
	}

	/**
	 * The old name is matched case-sensitively and the new name case-insensitively; if several
	 * characters match, the last one in the list is kept. Example: renaming "anna" to "Anna" finds
	 * the same element for both, so it counts as free.
	 */
	private boolean newNameAlreadyUsed() {
		ScriptElement oldCharacter = null;
		ScriptElement newCharacter = null;
		for (ScriptElement character : fDocument.getCharacters()) {
			String name = character.getName();
			if (name == null || name.length() == 0)
				continue;

			if (name.equals(fOldName))
				oldCharacter = character;
			if (name.equalsIgnoreCase(fNewName))
				newCharacter = character;
		}

		if (oldCharacter == null) {
			// character was switched concurrently. Don't mind about the new
			// name then.
			return false;
		}

		if (oldCharacter == newCharacter) {
			// new name is actually old name. That's OK.
			return false;
		}

		// the new name is used by another character
		return (newCharacter != null);
	}

	/**
	 * Only the first row whose texts equal the genitives of the previous names is updated, so rows
	 * the user has edited differently are left alone. Example in English: row ("Anna’s", "Bob’s")
	 * with new name changed from Bob to Rob becomes ("Anna’s", "Rob’s").
	 */
	private void adoptReplacements() {
		String prevOldGenitive = deriveGenitive(fPreviousOldName);
		String prevNewGenitive = deriveGenitive(fPreviousNewName);
		String oldGenitive = deriveGenitive(fOldName);
		String newGenitive = deriveGenitive(fNewName);
		for (ReplacementRow row : fReplacementsGroup.getRows()) {
			if (prevOldGenitive.equals(row.fOldText)
					&& prevNewGenitive.equals(row.fNewText)) {
				row.setOldText(oldGenitive);
				row.setNewText(newGenitive);
				break;
			}
		}
		fPreviousOldName = fOldName;
		fPreviousNewName = fNewName;
	}

	/**
	 * Drops all rows, then adds the genitive pair of the two names. For the first character named
	 * oldName, it adds two identity pairs per alias, one for the alias itself and one for its
	 * genitive. Example: alias "Annie" gives ("Annie", "Annie") and ("Annie’s", "Annie’s"), which
	 * the user can then edit. Layout is deferred while the rows change.
	 */
	private void rebuildReplacements(String oldName, String newName) {
		getShell().setLayoutDeferred(true);

		fReplacementsGroup.removeAllRows();
		addReplacementGroup(deriveGenitive(oldName), deriveGenitive(newName));
		for (ScriptElement character : fDocument.getCharacters()) {
			if (!oldName.equals(character.getName()))
				continue;

			// value 209 holds the character's alias names
			String aliases = character.getValue(PropertyIDs.CHARACTER_ALIAS_NAMES, "");
			for (String alias : StringUtils.separateAliasNameList(aliases)) {
				addReplacementGroup(alias, alias);
				addReplacementGroup(deriveGenitive(alias),
						deriveGenitive(alias));
			}
			break;
		}
		fUpdateInterfaceRunnable.schedule();
		getShell().setLayoutDeferred(false);
		resizeShellAsNeeded();
	}

	/**
	 * Names ending in S, ß, X, Z, ICE or YCE (case-insensitive) get only a typographic apostrophe,
	 * as in "Hans’" or "Alice’". Other non-empty names get "’s", or "s" when running in German.
	 * The suffix is uppercased when the whole name is upper case and longer than one character.
	 * Examples: "Bob" gives "Bob’s", "BOB" gives "BOB’S", "B" gives "B’s", and "" stays "".
	 */
	private String deriveGenitive(String name) {
		String upperCase = name.toUpperCase();
		if (upperCase.endsWith("S") || name.endsWith("ß")
				|| upperCase.endsWith("X") || upperCase.endsWith("Z")
				|| upperCase.endsWith("ICE") || upperCase.endsWith("YCE"))
			name += "’";
		else if (name.length() > 0) {
			String suffix = ObriVik.runsInGerman() ? "s" : "’s";
			if (name.length() > 1 && name.equals(upperCase))
				suffix = suffix.toUpperCase();
			name += suffix;
		}
		return name;
	}

	private void addReplacementGroup(String oldText, String newText) {
		fReplacementsGroup.addRow(new ReplacementRow(oldText, newText));
	}

	/**
	 * Does nothing while the shell is not yet shown, as during createDialogArea. Otherwise it lays
	 * out all children and packs the shell to fit the changed content.
	 */
	private void resizeShellAsNeeded() {
		Shell shell = getShell();
		if (shell == null || !shell.isVisible())
			return;
		shell.layout(true, true);
		shell.pack();
	}

	/**
	 * Copies each row's cached strings into new pairs in row order; the runnable uses it for
	 * rescanning, and the caller uses it to read the result.
	 */
	public RenameCharacter.ReplacementPair[] getReplacementPairs() {
		List<ReplacementRow> rows = fReplacementsGroup.getRows();
		int size = rows.size();
		RenameCharacter.ReplacementPair[] pairs = new RenameCharacter.ReplacementPair[size];
		for (int i = 0; i < size; ++i) {
			pairs[i] = new RenameCharacter.ReplacementPair();
			ReplacementRow row = rows.get(i);
			pairs[i].oldText = row.fOldText;
			pairs[i].newText = row.fNewText;
		}

		return pairs;
	}

	/**
	 * Keeps its two texts as strings that modify listeners keep in step with the widgets, so pairs
	 * can be read without touching the controls.
	 */
	private class ReplacementRow implements UserExtensibleRowGroup.Row {
		private Text fOldTextWidget;
		private Text fNewTextWidget;
		private Label fReplaceLabel;
		private String fOldText;
		private String fNewText;

		public ReplacementRow(String oldText, String newText) {
			fOldText = oldText;
			fNewText = newText;
		}

		public void createControls(Composite parent) {
			fOldTextWidget = new Text(parent, SWT.SINGLE | SWT.BORDER);
			GridData oldTextData = new GridData(GridData.FILL,
					GridData.CENTER, true, false);
			oldTextData.widthHint = kControlWidthHint;
			fOldTextWidget.setLayoutData(oldTextData);
			fOldTextWidget.setText(fOldText);
			// Old texts affect what is scanned, so editing one schedules a rescan; the new-text
			// listener below only stores the value.
			fOldTextWidget.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					fOldText = fOldTextWidget.getText();
					fUpdateInterfaceRunnable.schedule();
				}
			});

			fReplaceLabel = new Label(parent, SWT.NONE);
			fReplaceLabel
					.setText(fI18n
							.format(Messages.REPLACE_CHARACTER_NAME_DIALOG_REPLACE_WITH));

			fNewTextWidget = new Text(parent, SWT.SINGLE | SWT.BORDER);
			GridData newTextData = new GridData(GridData.FILL,
					GridData.CENTER, true, false);
			newTextData.widthHint = kControlWidthHint;
			fNewTextWidget.setLayoutData(newTextData);
			fNewTextWidget.setText(fNewText);
			fNewTextWidget.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					fNewText = fNewTextWidget.getText();
				}
			});

			// Focus moves to a new row only when the shell is already visible, that is, for rows
			// the user adds, not for those built before the dialog opens.
			Shell shell = getShell();
			if (shell != null && shell.isVisible())
				fOldTextWidget.setFocus();
		}

		public void disposeControls(List<Control> tabSequence) {
			fOldTextWidget.dispose();
			fReplaceLabel.dispose();
			fNewTextWidget.dispose();
		}

		/**
		 * setText is skipped when the widget already shows the text, so no redundant modify event
		 * fires and schedules another rescan.
		 */
		public void setOldText(String text) {
			fOldText = text;
			if (fOldTextWidget != null && !fOldTextWidget.isDisposed()
					&& !fOldTextWidget.getText().equals(text))
				fOldTextWidget.setText(text);
		}

		public void setNewText(String text) {
			fNewText = text;
			if (fNewTextWidget != null && !fNewTextWidget.isDisposed()
					&& !fNewTextWidget.getText().equals(text))
				fNewTextWidget.setText(text);
		}
	}
}
