/*
 * A modal search-and-replace dialog that reports, per area of a script document, how often the
 * search term and the replacement occur, and lets the caller read the final parameters back
 * through the getters. It has two forms fixed at construction: free text with case and whole-word
 * options, or location renaming with a location combo, an exact-versus-component choice and a
 * scene-headings-only option. Every edit updates the dialog's fields and schedules
 * fUpdateInterfaceRunnable, which waits for half a second without changes. It then asks
 * fRenameLocation to rescan the document, refreshes the Replace All button, rebuilds fMentions and
 * the mentions table, and repacks the shell.
 */
package com.obrivik.ui.swt.dialogs;

import static com.obrivik.ui.swt.Messages.*;

import com.obrivik.edit.RenameLocation;
import com.obrivik.edit.RenameLocation.Mode;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.util.DelayedRunnable;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Holds the search parameters in fields that widget listeners update directly, so the getters
 * return whatever the user last entered or selected.
 */
public class SearchAndReplaceDialog extends MessageDialog {
		
	private final I18n fI18n;
	
	/**
	 * Chooses between renaming a whole location picked in the combo and replacing a component
	 * typed into the text field; modeForSearchParams maps it onto RenameLocation.Mode.
	 */
	public static enum LocationMode {
		/**
		 * Replace exact locations.
		 */
		EXACT_LOCATION,
		/**
		 * Replace location component.
		 */
		LOCATION_PART,
	}
	
	private final ScriptDocument fDocument;
	private String fOldName;
	private String fNewName;
	private boolean fWholeWords;
	/**
	 * Only location mode has a checkbox for this flag. When it is set, appendMention grays every
	 * row except scene headings, and newNameAlreadyUsed passes it to namesCollide.
	 */
	private boolean fReplaceOnlyInSceneHeadings = false;
	private boolean fCaseSensitive;
	/**
	 * Fixed for the dialog's lifetime; it decides which widgets createDialogArea builds and which
	 * search mode is used.
	 */
	private final boolean fLocationMode;
	private final boolean fAllowSwitchingLocation;
	/**
	 * Set the first time a table rebuild sees a non-empty replacement and never cleared, so the
	 * empty-name warning only appears after the user empties a replacement that had text.
	 */
	private boolean fNewNameWasNotEmpty;
	/**
	 * Replacement text as it was before trimNameParts shortened it; the EXACT_LOCATION branch of
	 * adoptLocationReplaceMode puts it back.
	 */
	private String fUntrimmedNewName;
	
	private final RenameLocation fRenameLocation;
	/**
	 * Snapshot of per-area counts built by adoptMentions from fRenameLocation; it is replaced
	 * after every scan and read only by the table-building methods.
	 */
	private Mention[] fMentions;
	
	private MenuCombo fOldNameCombo;
	private Text fOldNameText;
	private Text fNewNameText;
	private Composite fMentionsTable;
	private GridLayout fMentionsTableLayout;
	private Button fReplaceAllButton;
	private Button fReplaceExactLocationButton;
	private Button fReplaceLocationPartButton;
	
	/**
	 * One table row: an area label with the number of occurrences of the current search term and
	 * of the current replacement in that area.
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
	 * Shared width for the name fields, the combo and the wrapped message label, so they line up.
	 */
	private final int kControlWidthHint = 300;
	/**
	 * Time of the most recent schedule() call; execute compares against it to wait for a quiet
	 * period.
	 */
	private long fLastParamaterChangeTime;
	private final DelayedRunnable fUpdateInterfaceRunnable;
	private LocationMode fLocationReplaceMode;
	
	public SearchAndReplaceDialog(Shell parentShell, ScriptDocument document, String oldName, String newName, String[] dialogButtonLabels, RenameLocation renameLocation, boolean wholeWords, boolean caseSensitive, boolean locationMode, boolean allowSwitchingLocation) {
		// Title, image and message are null, and the caller's labels become the buttons; the last
		// argument is the default button index.
		super(parentShell, null, null, null, NONE, dialogButtonLabels, NONE);
		
		fI18n = document.getI18n();
		
		fDocument = document;
		fOldName = oldName;
		
		fNewName = newName;
		fUntrimmedNewName = newName;
		fWholeWords = wholeWords;
		fCaseSensitive = caseSensitive;
		
		fLocationMode = locationMode;
		
		fLocationReplaceMode = LocationMode.EXACT_LOCATION;
		fAllowSwitchingLocation = allowSwitchingLocation;
		
		fRenameLocation = renameLocation;
		// Fills fMentions from whatever counts renameLocation already holds, because
		// createDialogArea builds the first table from fMentions before any rescan has run.
		adoptMentions();
		
		// A change at time T makes every execute before T + 500 reschedule itself, so a burst of
		// keystrokes produces a single rescan about half a second after the last one.
		fUpdateInterfaceRunnable = new DelayedRunnable(250) { // 250ms checking period
			@Override
			public void schedule() {
				// Recording the time before delegating means each new edit pushes the quiet window
				// forward again.
				fLastParamaterChangeTime = System.currentTimeMillis();
				super.schedule();
			};
			
			@Override
			protected void execute() {
				// Example: if the last change was 200 ms ago, 200 < 500, so the run is deferred by
				// another period and nothing else happens.
				if(System.currentTimeMillis() - fLastParamaterChangeTime < 500) { // 500ms between parameter change and table update
					super.schedule();
					return;
				}
				
				// Update fRenameLocation from document
				RenameLocation.Mode mode = modeForSearchParams();
				// The scan has to come first, because the button state, the counts and the table
				// below all read its results.
				fRenameLocation.scanDocumentForMentions(fOldName, fNewName, fWholeWords, !fLocationMode, mode);
				
				// Update button availability
				updateButtonAvailability();
				
				// Update mentions count
				adoptMentions();
				
				// Update mentions table
				if(fMentionsTable.isDisposed() == false) {
					adoptMentionsInterface();
					resizeShellAsNeeded();
				}
			}
		};
		// Queues the first real scan, so the counts become current shortly after the dialog opens.
		fUpdateInterfaceRunnable.schedule();
		
		setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN);
	}
	
	public final String getOldName() {
		return fOldName;
	}
	
	public final String getNewName() {
		return fNewName;
	}
	
	public final boolean getWholeWords() {
		return fWholeWords;
	}
	
	public final boolean getSceneHeadingsOnly() {
		return fReplaceOnlyInSceneHeadings;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		
		// The window title is the only difference configureShell makes between location mode and
		// text mode.
		if(fLocationMode)
			shell.setText(fI18n.format(SEARCH_AND_REPLACE_DIALOG_REPLACE_LOCATION));
		else
			shell.setText(fI18n.format(SEARCH_AND_REPLACE_DIALOG_REPLACE_IN_DOCUMENT));
		
		ObriVik.addAppShellIcons(shell);
	}
	
	/**
	 * Builds, top to bottom, the optional mode radios, the name fields, the mode-specific options
	 * and the mentions table. Order matters: adoptLocationReplaceMode needs the combo, both text
	 * fields and the radios to exist already.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(); {
			layout.marginHeight = 20;
			layout.marginWidth = 30;
		}
		dialogArea.setLayout(layout);
		
		// Replace exact location or just a location component ?
		if(fLocationMode) {
			Label modeTitle = new Label(dialogArea, SWT.NONE);
			modeTitle.setFont(WidgetFactory.getSystemBoldFont());
			modeTitle.setText(fI18n.format(REPLACE_LOCATION_MODE));
			
			fReplaceExactLocationButton = new Button(dialogArea, SWT.RADIO);
			fReplaceExactLocationButton.setText(fI18n.format(REPLACE_MODE_EXACT_LOCATION));
			fReplaceLocationPartButton = new Button(dialogArea, SWT.RADIO);
			fReplaceLocationPartButton.setText(fI18n.format(REPLACE_MODE_LOCATION_COMPONENT));
			ToolTipUtils.setOptionalToolTip(fI18n.format(REPLACE_MODE_LOCATION_COMPONENT_TOOL_TIP), fReplaceLocationPartButton);
			
			Label replaceLabel = new Label(dialogArea, SWT.WRAP);
			replaceLabel.setFont(WidgetFactory.getSystemBoldFont());
			replaceLabel.setText(fI18n.format(REPLACE_LABEL));
		}
		
		// Fields for names
		Composite fieldsArea = new Composite(dialogArea, SWT.NONE);
		fieldsArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns: an icon on the left and the matching input field on the right.
		GridLayout fieldsAreaLayout = new GridLayout(2, false); {
			fieldsAreaLayout.marginHeight = 0;
			fieldsAreaLayout.marginWidth = 0;
			fieldsAreaLayout.marginBottom = 15;
			fieldsAreaLayout.makeColumnsEqualWidth = false;
		}
		fieldsArea.setLayout(fieldsAreaLayout);
		
		// 	Find
		Label oldNameIconLabel = new Label(fieldsArea, SWT.CENTER);
		setImageLabelGridData(oldNameIconLabel);
		
		// Each created image is disposed by a listener on its label, so it lives exactly as long
		// as the widget that shows it.
		final Image oldImage;
		if(fLocationMode)
			oldImage = IconFactory.getIcon("location setting").createImage();
		else
			oldImage = IconFactory.getIcon("edit find").createImage();
		oldNameIconLabel.setImage(oldImage);
		oldNameIconLabel.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				oldImage.dispose();
			}
		});
		
		// Location mode gets both the combo and the text field; adoptLocationReplaceMode shows
		// only the one that fits the current mode.
		if(fLocationMode) {
			buildOldLocationCombo(fieldsArea);
		}
		
		fOldNameText = new Text(fieldsArea, SWT.SINGLE | SWT.BORDER);
		GridData oldNameTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		oldNameTextLayoutData.widthHint = kControlWidthHint;
		fOldNameText.setLayoutData(oldNameTextLayoutData);
		fOldNameText.setMessage(fI18n.format(TEXTS_FIND_LABEL));
		// A null search term leaves the field empty, showing only its hint message.
		if(fOldName != null) {
			fOldNameText.setText(fOldName);
		}
		
		// Replace
		Label newNameIconLabel = new Label(fieldsArea, SWT.CENTER);
		setImageLabelGridData(newNameIconLabel);
		final Image newImage = IconFactory.getIcon("view refresh").createImage();
		newNameIconLabel.setImage(newImage);
		newNameIconLabel.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				newImage.dispose();
			}
		});
		
		fNewNameText = new Text(fieldsArea, SWT.SINGLE | SWT.BORDER);
		GridData newNameTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		newNameTextLayoutData.widthHint = kControlWidthHint;
		fNewNameText.setLayoutData(newNameTextLayoutData);
		fNewNameText.setMessage(fI18n.format(TEXTS_REPLACE_WITH));
		if(fNewName != null) {
			fNewNameText.setText(fNewName);
		}
		// Preselecting the replacement means typing overwrites it at once.
		fNewNameText.selectAll();
		
		// Focus goes to the search field when there is no term yet, otherwise straight to the
		// replacement.
		if(fOldName == null || fOldName.length() == 0) {
			fOldNameText.setFocus();
		} else {
			fNewNameText.setFocus();
		}
		
		// The listeners are attached after the initial setText calls, so filling in the starting
		// values does not schedule a rescan.
		fOldNameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				fOldName = fOldNameText.getText();
				fUpdateInterfaceRunnable.schedule();
				
				// The button reacts immediately using the previous scan's foundAnyMention, while
				// the counts wait for the delayed rescan.
				updateButtonAvailability();
			}
		});
		
		fNewNameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				fNewName = fNewNameText.getText();
				fUpdateInterfaceRunnable.schedule();
				
				updateButtonAvailability();
			}
		});
		
		// Does nothing while fReplaceAllButton is still null; createButton calls it again once
		// that button exists.
		updateButtonAvailability();
		
		// Options
		if(fLocationMode) {
			// Applies the initial EXACT_LOCATION mode now that the combo, the text field and the
			// radios are all built.
			adoptLocationReplaceMode();
			
			fReplaceExactLocationButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(fReplaceExactLocationButton.getSelection()) {
						setLocationReplaceMode(LocationMode.EXACT_LOCATION);
					}
				}
			});
			
			fReplaceLocationPartButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends selection events to the radio being deselected as well, so only
					// the newly selected one acts.
					if(fReplaceLocationPartButton.getSelection()) {
						// Trimming first fills fOldNameText with the trimmed term, which the
						// LOCATION_PART branch of adoptLocationReplaceMode then adopts as
						// fOldName.
						trimNameParts();
						setLocationReplaceMode(LocationMode.LOCATION_PART);
					}
				}
			});
			
			final Button replaceOnlyInSceneHeadings = new Button(dialogArea, SWT.CHECK);
			if(fDocument.isLevelFramesActivated() || fDocument.isLevelScenesActivated()) // Does this document have scene headings ?
				replaceOnlyInSceneHeadings.setText(fI18n.format(SEARCH_AND_REPLACE_DIALOG_ONLY_IN_LOCATION_LIST_AND_SCENE_HEADINGS));
			else
				replaceOnlyInSceneHeadings.setText(fI18n.format(SEARCH_AND_REPLACE_DIALOG_ONLY_IN_LOCATION_LIST));
			replaceOnlyInSceneHeadings.setSelection(fReplaceOnlyInSceneHeadings);
			replaceOnlyInSceneHeadings.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					fReplaceOnlyInSceneHeadings = replaceOnlyInSceneHeadings.getSelection();
					
					// The checkbox only reschedules a rescan; the graying in appendMention picks
					// up the new flag on the next table rebuild.
					fUpdateInterfaceRunnable.schedule();
				}
			});
		} else {
			final Button caseSensitive = new Button(dialogArea, SWT.CHECK);
			caseSensitive.setText(fI18n.format(TEXTS_FIND_CASE_SENSITIVE));
			caseSensitive.setSelection(fCaseSensitive);
			caseSensitive.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					fCaseSensitive = caseSensitive.getSelection();
					
					fUpdateInterfaceRunnable.schedule();
				}
			});
			
			final Button wholeWords = new Button(dialogArea, SWT.CHECK);
			wholeWords.setText(fI18n.format(TEXTS_FIND_WHOLE_WORDS));
			wholeWords.setSelection(fWholeWords);
			wholeWords.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					fWholeWords = wholeWords.getSelection();
					
					fUpdateInterfaceRunnable.schedule();
				}
			});
		}
		
		// Mentions count
		fMentionsTable = new Composite(dialogArea, SWT.NONE);
		GridData mentionTableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		fMentionsTable.setLayoutData(mentionTableLayoutData);
		fMentionsTableLayout = new GridLayout(2, false); {
			fMentionsTableLayout.marginHeight = 0;
			fMentionsTableLayout.marginWidth = 0;
			fMentionsTableLayout.horizontalSpacing = 15;
			fMentionsTableLayout.marginTop = 15;
		}
		fMentionsTable.setLayout(fMentionsTableLayout);
		
		// The first fill uses the counts adoptMentions gathered in the constructor.
		adoptMentionsInterface();
		
		return dialogArea;
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		final Button button = super.createButton(parent, id, label, defaultButton);
		
		// MessageDialog gives each button its index in the label array as its id, so id 0 is the
		// first caller label, treated here as Replace All.
		if(id == 0) {
			fReplaceAllButton = button;
			updateButtonAvailability();
		}
		
		return button;
	}
	
	/**
	 * Collects the mention counts from fRenameLocation.
	 */
	private void adoptMentions() {
		// Rows are added in a fixed order, and they are added even when both counts are zero;
		// appendMention drops rows with nothing to show.
		List<Mention> l = new ArrayList<Mention>();
		
		// Steps mentions
		if(fDocument.isLevelStepsActivated())
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_EXPOSE),
							fRenameLocation.getOldExposeMentions(),
							fRenameLocation.getNewExposeMentions()));
		
		// Scenes mentions
		if(fDocument.isLevelScenesActivated())
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_TREATMENT),
							fRenameLocation.getOldTreatmentMentions(),
							fRenameLocation.getNewTreatmentMentions()));
		
		// Frames mentions
		if(fDocument.isLevelFramesActivated())
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_SCRIPT),
							fRenameLocation.getOldScriptMentions(),
							fRenameLocation.getNewScriptMentions()));
		
		// User sheets mentions, depending on the enabled feature bits
		int features = ObriVik.getFeatureSet().getEnabledFeatures();
		// Each masked bit of the enabled feature set independently adds one row, so any
		// combination of these rows can appear.
		if((features & 0x10000) != 0)
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_ANNOTATIONS),
							fRenameLocation.getOldAnnotationsMentions(),
							fRenameLocation.getNewAnnotationsMentions()));
		if((features & 8) != 0)
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_IDEAS),
							fRenameLocation.getOldIdeaMentions(),
							fRenameLocation.getNewIdeaMentions()));
		if((features & 1) != 0)
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_PLOTS),
							fRenameLocation.getOldPlotMentions(),
							fRenameLocation.getNewPlotMentions()));
		if((features & 2) != 0)
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_CHARACTER_FIELDS),
							fRenameLocation.getOldCharacterMentions(),
							fRenameLocation.getNewCharacterMentions()));
		if((features & 4) != 0)
			l.add(new Mention(fI18n.format(CHARACTER_PANEL_MENTIONS_LOCATIONS),
							fRenameLocation.getOldLocationMentions(),
							fRenameLocation.getNewLocationMentions()));
		
		// Scene headings mentions
		if(fDocument.isLevelScenesActivated() || fDocument.isLevelFramesActivated())
			l.add(new Mention(fI18n.format(SEARCH_AND_REPLACE_DIALOG_SCENE_HEADINGS),
							fRenameLocation.getOldLocationNameMentions(),
							fRenameLocation.getNewLocationNameMentions()));
		
		fMentions = l.toArray(new Mention[l.size()]);
	}
	
	/**
	 * Update interface widgets.
	 */
	private void adoptMentionsInterface() {
		try {
			// Layout is deferred while rows are disposed and recreated; the finally block undoes
			// the deferral even if building fails.
			getShell().setLayoutDeferred(true);
			
			// Dispose old widgets
			for(Control control : fMentionsTable.getChildren()) {
				control.dispose();
			}
			
			// Check if there is anything to show
			boolean hasOldMentions = false, hasNewMentions = false;
			for(Mention mention : fMentions) {
				if(mention.oldMentions > 0) {
					hasOldMentions = true;
				}
				if(mention.newMentions > 0) {
					hasNewMentions = true;
				}
			}
			
			if(fNewName.length() > 0) {
				fNewNameWasNotEmpty = true;
			}
			
			// Example: in location mode with search term "Hall", if the user types a replacement
			// and then deletes it, the latch is set and the new name is empty, so the warning
			// shows. If the dialog opens with an empty replacement, the latch is still false and
			// no warning appears.
			boolean hasEmptyName = fLocationMode && fOldName.length() > 0 && fNewNameWasNotEmpty && fNewName.length() == 0;
			boolean hasNameInUse = fNewName.length() > 0 && newNameAlreadyUsed();
			// An empty search term never counts as not found.
			boolean showNotFoundMessage = hasOldMentions == false && fOldName.length() > 0;
			
			// Update interface
			if(hasEmptyName || hasNameInUse || showNotFoundMessage) {
				Label label = new Label(fMentionsTable, SWT.WRAP);
				label.setFont(WidgetFactory.getSystemBoldFont());
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false); {
					layoutData.horizontalSpan = fMentionsTableLayout.numColumns;
					layoutData.widthHint = kControlWidthHint;
				}
				label.setLayoutData(layoutData);
				
				// Precedence: the empty-name warning first, then not found, and otherwise the name
				// collision shown as the generic replace-not-possible text.
				String labelText;
				if(hasEmptyName)
					labelText = fI18n.format(REPLACE_CAUSES_EMPTY_NAMES_MESSAGE);
				else if(showNotFoundMessage)
					if(fLocationMode)
						labelText = fI18n.format(REPLACE_LOCATION_COMPONENT_NOT_FOUND);
					else
						labelText = fI18n.format(REPLACE_SEARCH_TERM_NOT_FOUND);
				else
					labelText = fI18n.format(EDIT_ACTIONS_REPLACE_NOT_POSSIBLE_TEXT);
				
				label.setText(labelText);
				
			} else {
				/* There is something to search, and something to replace.
				 * 
				 * Show how many mentions there are.
				 */
				if(hasOldMentions) {
					Label label = new Label(fMentionsTable, SWT.NONE);
					GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false); {
						layoutData.horizontalSpan = fMentionsTableLayout.numColumns;
					}
					label.setLayoutData(layoutData);
					
					// The pattern's %Name% placeholder is replaced by the name in single quotes.
					label.setText(fI18n.format(REPLACE_NAME_DIALOG_MENTIONS_LABEL_PATTERN).replace("%Name%", "'" + fOldName + "'"));
					
					appendOldMentions(fMentionsTable);
				}
				if(hasNewMentions) {
					Label label = new Label(fMentionsTable, SWT.NONE);
					GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false); {
						layoutData.horizontalSpan = fMentionsTableLayout.numColumns;
						// The gap above the second header only appears when the first section is
						// also shown.
						if(hasOldMentions) {
							layoutData.verticalIndent = 15;
						}
					}
					label.setLayoutData(layoutData);
					
					label.setText(fI18n.format(REPLACE_NAME_DIALOG_NEW_MENTIONS_LABEL_PATTERN).replace("%Name%", "'" + fNewName + "'"));
					
					appendNewMentions(fMentionsTable);
				}
			}
		} finally {
			getShell().setLayoutDeferred(false);
		}
	}
	
	private void appendOldMentions(Composite composite) {
		for(Mention mention : fMentions) {
			if(mention.oldMentions > 0) {
				appendMention(composite,
							mention.label,
							mention.oldMentions);
			}
		}
	}
	
	private void appendNewMentions(Composite composite) {
		for(Mention mention : fMentions) {
			if(mention.newMentions > 0) {
				appendMention(composite,
							mention.label,
							mention.newMentions);
			}
		}
	}
	
	/**
	 * Append mention to fMentionsTable, if value is greater than 0.
	 */
	private void appendMention(Composite composite, String label, int value) {
		// Keeps zero or negative counts from producing rows even if a caller does not filter them.
		if(value <= 0) {
			return;
		}
		
		// Does this value applies to the current global Replace parameters ?
		boolean isGrayed = fReplaceOnlyInSceneHeadings && !label.equals(fI18n.format(SEARCH_AND_REPLACE_DIALOG_SCENE_HEADINGS));
		
		Label mentionLabel = new Label(composite, SWT.NONE);
		mentionLabel.setText(label);
		GridData gridLayoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, false); {
			gridLayoutData.horizontalIndent = 20;
		}
		mentionLabel.setLayoutData(gridLayoutData);
		if(isGrayed) {
			mentionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		
		Label valueLabel = new Label(composite, SWT.NONE);
		valueLabel.setText(Integer.toString(value));
		valueLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		if(isGrayed) {
			valueLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
	}
	
	/**
	 * Disable Replace All button when needed.
	 */
	private void updateButtonAvailability() {
		// The button is null until createButton runs and disposed once the dialog closes; both
		// cases are skipped.
		if(fReplaceAllButton != null && fReplaceAllButton.isDisposed() == false) {
			// Example: search "Hall" with an empty replacement leaves the button disabled whatever
			// the scan found. It is enabled only when both names are non-empty, the last scan
			// found a mention and there is no collision.
			fReplaceAllButton.setEnabled(fOldName != null
					&& fOldName.length() > 0
					&& fNewName != null
					&& fNewName.length() > 0
					&& fRenameLocation.foundAnyMention()
					&& !newNameAlreadyUsed());
		}
	}
	
	private void setLocationReplaceMode(LocationMode mode) {
		// Reselecting the current mode does nothing, so focus, texts and selections are left
		// alone.
		if(fLocationReplaceMode == mode)
			return;
		
		fLocationReplaceMode = mode;
		
		adoptLocationReplaceMode();
	}
	
	/**
	 * Update the interface to reflect {@link #fLocationReplaceMode}.
	 */
	private void adoptLocationReplaceMode() {
		getShell().setLayoutDeferred(true);
		
		// Starts from the current term; a branch may choose another one, and only a real change
		// updates fOldName and triggers a rescan.
		String oldName = fOldName;
		
		switch (fLocationReplaceMode) {
		case EXACT_LOCATION:
			// Set current value.
			if(fOldNameCombo.getSelectionIndex() < 0) {
				for(int i=0; i<fOldNameCombo.getItemCount(); ++i) {
					String item = fOldNameCombo.getItem(i);
					if(fOldName.equals(item)) {
						fOldNameCombo.select(i);
						break;
					}
				}
			} else {
				oldName = fOldNameCombo.getText();
			}
			
			WidgetFactory.setControlVisible(fOldNameCombo, true);
			WidgetFactory.setControlVisible(fOldNameText, false);
			
			// Reset New string
			if(fNewName.equals(fUntrimmedNewName) == false) {
				fNewName = fUntrimmedNewName;
				fNewNameText.setText(fNewName);
			}
			
			fOldNameCombo.setFocus();
			break;
			
		case LOCATION_PART:
			// In component mode the term comes from the text field, which trimNameParts has just
			// filled.
			oldName = fOldNameText.getText();
			
			WidgetFactory.setControlVisible(fOldNameCombo, false);
			WidgetFactory.setControlVisible(fOldNameText, true);
			
			fOldNameText.setFocus();
			break;
		}
		
		// Rescans only when the term actually changed.
		if(fOldName.equals(oldName) == false) {
			fOldName = oldName;
			fUpdateInterfaceRunnable.schedule();
		}
		
		// Setting the radios programmatically raises no selection event in SWT, so their listeners
		// do not run again here.
		fReplaceExactLocationButton.setSelection(fLocationReplaceMode == LocationMode.EXACT_LOCATION);
		
		fReplaceLocationPartButton.setSelection(fLocationReplaceMode == LocationMode.LOCATION_PART);
		
		// Lays out the whole shell so showing or hiding the combo and the text field takes effect
		// before deferral ends.
		getShell().layout(true, true);
		getShell().setLayoutDeferred(false);
	}
	
	/**
	 * Chooses the match mode for scanning and for the collision check: location mode depends on
	 * the exact-versus-component choice, text mode on the case-sensitivity checkbox.
	 */
	public Mode modeForSearchParams() {
		if(fLocationMode) {
			if(fLocationReplaceMode == LocationMode.EXACT_LOCATION) {
				return Mode.EXACT_LOCATION_NAME;
			} else {
				return Mode.EXACT_CASE_AND_UPPER_CASE;
			}
		} else {
			if(fCaseSensitive)
				return Mode.EXACT_CASE;
			else
				return Mode.IGNORE_CASE;
		}
	}
	
	/**
	 * Recomputed from the current parameters each time; both the button update and the table
	 * rebuild call it.
	 */
	private boolean newNameAlreadyUsed() {
		return fRenameLocation.namesCollide(fOldName, fNewName, fWholeWords, fReplaceOnlyInSceneHeadings, modeForSearchParams());
	}
	
	private void trimNameParts() {
		// Both names are split into parts, trimmed together by RenameLocation.trimNameParts and
		// joined back.
		List<String> oldNameParts = RenameLocation.separateNameParts(fOldName);
		List<String> newNameParts = RenameLocation.separateNameParts(fNewName);
		
		RenameLocation.trimNameParts(oldNameParts, newNameParts);
		
		// Saved before fNewName is overwritten so the exact-location mode can restore it.
		fUntrimmedNewName = fNewName;
		
		fOldName = RenameLocation.combineNameParts(oldNameParts);
		fNewName = RenameLocation.combineNameParts(newNameParts);
		
		// setText fires the modify listeners, which copy the same values back into the fields and
		// schedule a rescan.
		fOldNameText.setText(fOldName);
		fNewNameText.setText(fNewName);
	}
	
	/**
	 * Re-layouts and packs the shell, if it is visible.
	 */
	private void resizeShellAsNeeded() {
		Shell shell = getShell();
		
		// Returns early before the shell is open or while it is hidden, so a background rescan
		// does not resize an invisible window.
		if(shell == null || shell.isVisible() == false) {
			return;
		}
		
		shell.layout(true, true);
		// Packing sizes the shell to its preferred size, so the window grows or shrinks with the
		// number of table rows.
		shell.pack();
	}
	
	private void buildOldLocationCombo(Composite parent) {
		fOldNameCombo = new MenuCombo(parent, SWT.NONE, fI18n);
		
		GridData oldNameComboLayoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		oldNameComboLayoutData.widthHint = kControlWidthHint;
		fOldNameCombo.setLayoutData(oldNameComboLayoutData);
		// Placeholder text shown until a location is selected.
		fOldNameCombo.setText(fI18n.format(GENERAL_SELECT));
		List<String> locationNames = new ArrayList<String>();
		for(ScriptElement location : fDocument.getSortedLocations()) {
			String name = location.getName();
			// Locations with a null or empty name are left out of the combo.
			if(name != null && name.length() > 0) {
				locationNames.add(name);
			}
		}
		for(String name : locationNames) {
			fOldNameCombo.add(name);
			// Each match reselects, so if a name appears twice the later entry ends up selected.
			if(fOldName.equals(name)) {
				fOldNameCombo.select(fOldNameCombo.getItemCount() - 1);
			}
		}
		
		// When switching is not allowed, the combo stays disabled and the renamed location remains
		// the initial one.
		fOldNameCombo.setEnabled(fAllowSwitchingLocation);
		
		fOldNameCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Any failure while switching is logged rather than passed on to the SWT event
					// loop.
					String newLocation = fOldNameCombo.getItem(fOldNameCombo.getSelectionIndex());
					
					// Picking the location already being renamed changes nothing and triggers no
					// rescan.
					if(fOldName.equals(newLocation)) {
						return;
					}
					
					fOldName = newLocation;
					
					// After choosing a location the user is moved to the replacement field.
					fNewNameText.setFocus();
					
					fUpdateInterfaceRunnable.schedule();
				} catch(Throwable throwable) {
					Logger.getLogger(getClass()).error("Failed to switch renamed location", throwable);
				}
			}
		});
	}
	
	/**
	 * Gives every icon cell a fixed 25-pixel width so the input fields start at the same position.
	 */
	private void setImageLabelGridData(Label label) {
		GridData layoutData = new GridData(GridData.CENTER, GridData.CENTER, false, false); {
			layoutData.widthHint = 25;
		}
		label.setLayoutData(layoutData);
	}
}
