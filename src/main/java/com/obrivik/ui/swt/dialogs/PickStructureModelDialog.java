/*
 * A JFace dialog in which the user picks how a script document is structured: acts, sequences, a
 * stages template or, when enabled, named custom models, plus an optional step-level setting on a
 * second tab. Widget listeners and the public setters only change fields and call
 * scheduleInterfaceUpdate, which merges many requests into one asynchronous updateInterface pass;
 * that pass pushes the field state back into combos, text fields, buttons and the visible
 * StackLayout page. setShowStepsOption and setShowCustomModelOptions must be called before the
 * dialog area is built, because pages are created only once. Copying or importing structures
 * records CreationCompleter objects, exposed through getModelCopyInfos, which move or create
 * stations when run against a destination document.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.structure.StepLabel;
import com.obrivik.model.structure.StructureModelFactory;
import com.obrivik.model.structure.StructureTemplateStages;
import com.obrivik.model.structure.StructureTemplates;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.dialogs.pick_elements.PickElementsDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class PickStructureModelDialog extends Dialog {

	
	private static final Logger sLogger = Logger.getLogger(PickStructureModelDialog.class);

	
	/**
	 * Formats every visible text; updateStepLabels also derives from it an I18n that knows the
	 * chosen step label.
	 */
	private final I18n fI18n;
	
	/**
	 * Read when the expose-level tab is built and in updateOkButtonSate, where a set force-steps
	 * flag enables OK whatever the mode.
	 */
	private boolean fShowStepsOption = true;
	
	/**
	 * Read only while the pages are built, so it has to be set before the dialog opens; it adds
	 * the custom page, the import action and the three copy buttons.
	 */
	private boolean fShowCustomModelOptions = false;
	
	/**
	 * Holds one of the ScriptDocument mode constants; -1 means no mode, which finds no page in
	 * fModeToPageMap and leaves OK disabled because no switch case matches.
	 */
	private int fStructureMode = -1;

	/**
	 * Index into fCustomModels; -1 or any out-of-range value makes getCurrentCustomModel return
	 * null. Sorting and deleting rewrite it.
	 */
	private int fCustomStructureIndex = -1;
	
	private StepLabel fStepLabel = StepLabel.STEP;

	private boolean fForceSteps = false;
	
	/**
	 * Stays -1 until set; OK and the copy button for acts need a value above 1.
	 */
	private int fActCount = -1;
	
	private int fSequenceCount = -1;
	
	/**
	 * Index into the stages template options; any value >= 0 counts as a valid choice for OK and
	 * for the copy button.
	 */
	private int fStagesTemplate = 0;

	private int fStepsTemplate = -1;
	
	/**
	 * True from the moment an asyncExec is queued until updateInterface finishes, so a burst of
	 * setter calls queues only one update.
	 */
	private boolean fInterfaceUpdateScheduled = false;
	
	private Button fForceStepsButton;
	
	/**
	 * Read-only text under the force-steps checkbox; updateStepLabels rewrites it whenever the
	 * step label changes.
	 */
	private StyledTextEditor  fForceStepsInfo;
	
	private MenuCombo fStepLabelCombo;
	
	/**
	 * Set while updateCustomModels clears and refills the combo, so the selection events this
	 * causes are ignored by the combo's own listener.
	 */
	private boolean fUpdatingCustomModelsCombo = false;

	private MenuCombo fStructureModeCombo;

	/**
	 * Parent of all mode pages; its StackLayout shows one page at a time. A null or disposed stack
	 * group also tells updateInterface that the dialog area does not exist yet.
	 */
	private Composite fStackGroup;
	private StackLayout fStackLayout;
	
	/**
	 * Maps a mode constant to its page; updateInterface looks up fStructureMode here to pick the
	 * top control.
	 */
	private final HashMap<Integer,Composite> fModeToPageMap;
	
	/**
	 * Mode constants in the same order as the text items of the mode combo, so combo index i
	 * stands for element i; with custom options shown the order is acts 0, sequences 1, stages 2,
	 * custom 3.
	 */
	private final List<Integer> fVisibleStructureModelOptions;
	
	private MenuCombo fActCountCombo;
	private Button fCopyActsModelButton;

	private MenuCombo fSequenceCountCombo;
	private Button fCopySequencesModelButton;
	
	private MenuCombo fTemplateStagesCombo;
	private Button fCopyStagesModelButton;
	
	private MenuCombo fTemplateStepsCombo;
	
	private MenuCombo fCustomModelsCombo;
	private Text fCustomStructureNameText;
	private Text fCustomStructureUnitNameText;
	private Button fCustomStructureNumbering;
	
	/**
	 * Controls shown only while a custom model is selected; updateCustomModelWidgets hides or
	 * shows them all together.
	 */
	private final List<Control> fCustomStructureControls;
	
	
	/**
	 * Gives wrapping labels and info texts a preferred width so they wrap instead of stretching
	 * the dialog to the length of their text.
	 */
	private final int kWidthHint = WidgetFactory.getScaledSize(300);
	
	private final int kIndent = WidgetFactory.getScaledSize(20);
	
	
	/**
	 * Custom models in display order; updateCustomModels sorts this list by name, so indices into
	 * it change and fCustomStructureIndex is fixed up afterwards.
	 */
	private final List<CustomStructureModel> fCustomModels;
	
	/**
	 * Pending creation steps for copied or imported models; deleteCustomModel removes the entries
	 * tied to the deleted model.
	 */
	private final List<CreationCompleter> fCreationCompletions;
	
	
	
	/**
	 * Only creates the collections; widgets come later from createDialogArea, so setters called
	 * now just store values.
	 */
	public PickStructureModelDialog(Shell parentShell, I18n i18n) {
		super(parentShell);
		
		fI18n = i18n;
		
		fCustomModels = new ArrayList<>();
		fModeToPageMap = new HashMap<>();
		fVisibleStructureModelOptions = new ArrayList<>();
		fCustomStructureControls = new ArrayList<>();
		fCreationCompletions = new ArrayList<>();
	} // PickStructureModelDialog(Shell, I18n)

	
    @Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		ObriVik.addAppShellIcons(newShell);
		newShell.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_TITLE));
	} // configureShell(Shell)

    
	/**
	 * Builds the intro label, the structure area (inside a tab folder when the feature bit is set,
	 * otherwise directly in the main composite), the optional expose-level tab and the bottom
	 * info, then brings the widgets in line with the current fields.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout compositeLayout = new GridLayout(1, false);  // Allow margin on left and right for info label.
		
		compositeLayout.marginHeight = WidgetFactory.getScaledSize(20);
		compositeLayout.verticalSpacing = WidgetFactory.getScaledSize(10);
		compositeLayout.marginWidth = WidgetFactory.getScaledSize(30);
		
		composite.setLayout(compositeLayout);
		
		
		Label introLabel = new Label(composite, SWT.WRAP);
		introLabel.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_INTRO_QUESTION));
		
		GridData introLabelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		introLabelGD.widthHint = kWidthHint;
		introLabel.setLayoutData(introLabelGD);
		
		// Feature flag for the expose level tab.
		boolean showPlotLevelOptions = ((ObriVik.getFeatureSet().getVisibleFeatures() & 0x40) != 0);
		
		// Both tabs stay null without the feature bit; then the structure composite goes straight
		// into the main composite and the expose-level controls, including the force-steps
		// checkbox, are not built.
		TabItem structureModelTab = null;
		TabItem exposureLevelTab = null;
		Composite structurePage = composite;
		
		// Two columns for label and control; without tabs its margins are zeroed so the controls
		// line up with the intro label, and inside a tab the top margin equals the spacing.
		GridLayout compositeLayout2 = new GridLayout(2, false);
		
		compositeLayout2.verticalSpacing = WidgetFactory.getScaledSize(10);
		compositeLayout2.marginTop = compositeLayout2.verticalSpacing;
		
		if (showPlotLevelOptions) {
			
			TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
			
			// SWT tab pages have to be children of the TabFolder itself and are then attached to
			// their TabItem with setControl.
			structurePage = tabFolder;
			
			
			structureModelTab = new TabItem(tabFolder, SWT.NONE);
			structureModelTab.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_STRUCTURE_MODEL));
			
			exposureLevelTab = new TabItem(tabFolder, SWT.NONE);
			exposureLevelTab.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_EXPOSE_LEVEL));
			
			
		} else {

			compositeLayout2.marginHeight = 0;
			compositeLayout2.marginWidth = 0;
			
		} // if
		
		Composite structureComposite = new Composite(structurePage, SWT.NONE);
		
		structureComposite.setLayout(compositeLayout2);
		
		
		addModePages(structureComposite);
		
		if (structureModelTab != null) {
			structureModelTab.setControl(structureComposite);
		}
		
		
		if (showPlotLevelOptions) {

			Composite plotLevelComposite = new Composite(structurePage, SWT.NONE);
			
			GridLayout plotLevelCompositeLayout = new GridLayout(2, false);
			
			plotLevelCompositeLayout.verticalSpacing = WidgetFactory.getScaledSize(10);
			plotLevelCompositeLayout.marginTop = plotLevelCompositeLayout.verticalSpacing;
			
			plotLevelComposite.setLayout(plotLevelCompositeLayout);
			
			
			addPlotLevelInterface(plotLevelComposite);
			
			
			// exposureLevelTab is non-null here because it was created under the same flag.
			exposureLevelTab.setControl(plotLevelComposite);
			
		} // --if
		
		
		addBottomInfo(composite);
		
		
		// Runs the update at once rather than scheduling it, so the correct page is on top when
		// the dialog first appears; it also clears the flag, so any update queued by earlier
		// setter calls runs as a no-op.
		updateInterface();  // Update correct interface/page.
		
		
		return composite;
		
	} // createDialogArea(Composite)


	/**
	 * Creates the mode combo and the stack container and adds one page per mode; the order of the
	 * add*Interface calls fixes the combo order and the order of fVisibleStructureModelOptions.
	 */
	private void addModePages(Composite container) {

		fStructureModeCombo = WidgetFactory.createOptionCombo(container, fI18n);
		
		fStructureModeCombo.setFont(WidgetFactory.getSystemBoldFont());
		
		GridData structureModeComboGD = new GridData(SWT.FILL, GridData.CENTER, true, false);
		
		structureModeComboGD.horizontalSpan = 2;
		fStructureModeCombo.setLayoutData(structureModeComboGD);
		
		
		fStackGroup = new Composite(container, SWT.NONE);
		
		GridData stackGroupGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		stackGroupGD.horizontalIndent = kIndent;
		stackGroupGD.horizontalSpan = 2;
		fStackGroup.setLayoutData(stackGroupGD);

		
		fStackLayout = new StackLayout();
		fStackGroup.setLayout(fStackLayout);

		
		// Both collections start empty so combo indices and list positions stay in step.
		fModeToPageMap.clear();
		fVisibleStructureModelOptions.clear();
		

		OptionPropertyInfo kModes = ScriptElementFactory.kStructureModelModePropertyInfo;
		
		
		addActsInterface(fStackGroup, kModes);
		
		addSequencesInterface(fStackGroup, kModes);
		
		addTemplatesStagesInterface(fStackGroup, kModes);
		
		
		if (fShowCustomModelOptions) {
			
			addCustomModelsInterface(fStackGroup, kModes);

			
			// The separator and the import action follow the mode entries, so their indices are at
			// or past the size of fVisibleStructureModelOptions and the range check in the
			// listener ignores them.
			fStructureModeCombo.add(new Separator());
			
			fStructureModeCombo.add(new IconAction(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_IMPORT_SETTINGS), "document open") {
				
				@Override
				public void run() {
					importStructureSettings();
				}
				
			});
			
		} // if
		
		
		fStructureModeCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				int index = fStructureModeCombo.getSelectionIndex();

				// Only indices that name a mode change the mode; anything else, such as -1 or the
				// import entry, is ignored.
				if ((index >= 0) && (index < fVisibleStructureModelOptions.size())) {
					
					setStructureMode(fVisibleStructureModelOptions.get(index));
					
				} // if
				
			} // widgetSelected(eventObject)
			
		});
		
	} // addModePages(Composite)

	
	/**
	 * Adds the acts entry to the mode combo and a page with a count combo, an info text and, for
	 * custom options, a button that copies the act structure into a new custom model.
	 */
	private void addActsInterface(Composite container, OptionPropertyInfo kModes) {
		
		fVisibleStructureModelOptions.add(ScriptDocument.kStructureModeActs);
		fStructureModeCombo.add(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeActs));
		
		Composite composite = new Composite(container, SWT.NONE);
		
		WidgetFactory.setGridLayout(composite, 2);
		
		
		IntegerPropertyInfo kActInfo = ScriptElementFactory.kStructureActsCountPropertyInfo;
		
		Label label = new Label(composite, SWT.NONE);
		
		label.setText(kActInfo.getLocalizedName(fI18n) + ":");
		
		
		final int minValue = kActInfo.getMinValue();
		
		fActCountCombo = WidgetFactory.createOptionCombo(composite, fI18n);
		
		// Item i holds the number minValue + i; with a minimum of 2 and a maximum of 5 the items
		// read 2, 3, 4 and 5.
		for (int value = minValue; value <= kActInfo.getMaxValue(); ++value) {
			fActCountCombo.add( Integer.toString(value));
		} // for
		
		
		WidgetFactory.setGridData(fActCountCombo, SWT.FILL, 1);
		
		fActCountCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				int index = fActCountCombo.getSelectionIndex();

				// Converts the item index back into a count using the same offset as the loop that
				// filled the combo.
				setActCount(minValue + index);
				
			} // widgetSelected(eventObject)
			
		});

		
		PickStructureModelDialog.this.addInfo(composite, Messages.PICK_STRUCTURE_MODEL_DIALOG_ACTS_MODE_INFO);
		
		
		if (fShowCustomModelOptions) {
			
			fCopyActsModelButton = new Button(composite, SWT.PUSH);

			fCopyActsModelButton.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_COPY_ACTS));
			
			fCopyActsModelButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					// The new custom model takes the localized mode name as its name and the
					// localized act word as its unit name, with the current act count; -1 keeps
					// the per-station summary mapping in StandardModelCopy.
					PickStructureModelDialog.this.copyStandardStructureIntoCustomModel(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeActs),
									fI18n.format(Messages.OUTLINE_ACT), fActCount, -1);
					
				} // widgetSelected(eventObject)
				
			});

			
			// Right-aligned and spanning both columns, so it sits alone below the info text.
			GridData buttonGD = new GridData(GridData.END, GridData.CENTER, true, false);
			
			buttonGD.horizontalSpan = 2;
			fCopyActsModelButton.setLayoutData(buttonGD);
			
		} // if
		
		
		fModeToPageMap.put(ScriptDocument.kStructureModeActs, composite);
		
	} // addActsInterface(Composite, OptionPropertyInfo)
	
	
	/**
	 * Same layout as the acts page, but for the sequence count and sequence wording.
	 */
	private void addSequencesInterface(Composite container, OptionPropertyInfo kModes) {
		
		fVisibleStructureModelOptions.add(ScriptDocument.kStructureModeSequences);
		fStructureModeCombo.add(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeSequences));
		
		Composite composite = new Composite(container, SWT.NONE);
		
		WidgetFactory.setGridLayout(composite, 2);
		
		
		IntegerPropertyInfo kSequencesInfo = ScriptElementFactory.kStructureSequencesCountPropertyInfo;
		
		Label label = new Label(composite, SWT.NONE);
		
		label.setText(kSequencesInfo.getLocalizedName(fI18n) + ":");
		
		
		final int minValue = kSequencesInfo.getMinValue();
		
		fSequenceCountCombo = WidgetFactory.createOptionCombo(composite, fI18n);
		
		for (int value = minValue; value <= kSequencesInfo.getMaxValue(); ++value) {
			fSequenceCountCombo.add( Integer.toString(value));
		} // for
		
		
		WidgetFactory.setGridData(fSequenceCountCombo, SWT.FILL, 1);
		
		fSequenceCountCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				int index = fSequenceCountCombo.getSelectionIndex();

				// Same offset as the acts combo: item index plus the property's minimum gives the
				// count.
				setSequenceCount(minValue + index);
				
			} // widgetSelected(eventObject)
			
		});

		
		PickStructureModelDialog.this.addInfo(composite, Messages.PICK_STRUCTURE_MODEL_DIALOG_SEQUENCES_MODE_INFO);
		
		
		if (fShowCustomModelOptions) {
			
			fCopySequencesModelButton = new Button(composite, SWT.PUSH);

			fCopySequencesModelButton.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_COPY_SEQUENCES));
			
			fCopySequencesModelButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					// Uses the current sequence count and -1, so each station keeps the summary
					// property chosen by the mapping for that count.
					PickStructureModelDialog.this.copyStandardStructureIntoCustomModel(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeSequences),
									fI18n.format(Messages.OUTLINE_SEQUENCE), fSequenceCount, -1);
					
				} // widgetSelected(eventObject)
				
			});

			
			GridData buttonGD = new GridData(GridData.END, GridData.CENTER, true, false);
			
			buttonGD.horizontalSpan = 2;
			fCopySequencesModelButton.setLayoutData(buttonGD);
			
		} // if
		
		
		fModeToPageMap.put(ScriptDocument.kStructureModeSequences, composite);		
		
	} // addSequencesInterface(Composite, OptionPropertyInfo)

	
	/**
	 * The stages page has no count combo, only an info text and, for custom options, a copy
	 * button.
	 */
	private void addTemplatesStagesInterface(Composite container, OptionPropertyInfo kModes) {
		
		fVisibleStructureModelOptions.add(ScriptDocument.kStructureModeTemplateStages);
		fStructureModeCombo.add(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeTemplateStages));
		
		Composite composite = new Composite(container, SWT.NONE);
		
		WidgetFactory.setGridLayout(composite, 2);
		
		
		addInfo(composite, Messages.PICK_STRUCTURE_MODEL_DIALOG_STAGES_TEMPLATE_INFO);

		
		if (fShowCustomModelOptions) {
			
			fCopyStagesModelButton = new Button(composite, SWT.PUSH);

			fCopyStagesModelButton.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_COPY_STAGES));
			
			fCopyStagesModelButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
				
					StructureTemplates.SummaryTemplate template;
					// Stays -1 when no twelve-stage template is found, so the copy then falls back
					// to the per-station summary mapping.
					int outlinePropertyID = -1;
					
					template = StructureTemplates.findSummaryTemplates(ScriptDocument.kStructureModeTemplateStages, StructureTemplateStages.TWELVE_STAGES);
					
					if (template != null) {
						outlinePropertyID = template.getSummaryInfo().getID();
					}
					
					// Always copies twelve stations, matching the twelve-stage template; the
					// template's summary property, if found, is used as the outline source for
					// every station.
					PickStructureModelDialog.this.copyStandardStructureIntoCustomModel(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeTemplateStages),
									fI18n.format(Messages.OUTLINE_STAGE), 12, outlinePropertyID);
					
				} // widgetSelected(eventObject)
				
			});

			
			GridData buttonGD = new GridData(GridData.END, GridData.CENTER, true, false);
			
			buttonGD.horizontalSpan = 2;
			fCopyStagesModelButton.setLayoutData(buttonGD);
			
		} // if
		
		
		fModeToPageMap.put(ScriptDocument.kStructureModeTemplateStages, composite);
		
	} // addTemplatesStagesInterface(Composite, OptionPropertyInfo)

	
	/**
	 * Builds the custom page: a combo listing the models with add, import and delete actions, name
	 * and unit-name fields, a numbering checkbox and an info text; all but the combo are hidden
	 * while no model is selected.
	 */
	private void addCustomModelsInterface(Composite container, OptionPropertyInfo kModes) {
		
		fVisibleStructureModelOptions.add(ScriptDocument.kStructureModeCustom);
		fStructureModeCombo.add(kModes.getLocalizedOptionNameForValue(fI18n, ScriptDocument.kStructureModeCustom));
		
		Composite composite = new Composite(container, SWT.NONE);
		
		WidgetFactory.setGridLayout(composite, 2);

		
		fCustomModelsCombo = WidgetFactory.createOptionCombo(composite, fI18n);
		
		fCustomModelsCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if (fUpdatingCustomModelsCombo) {
					return;  // Prevent infinite recursive loop when clearing and filling combo.
				} // if
				
				int index = fCustomModelsCombo.getSelectionIndex();

				// The index is stored before the mode switch, so the single update that follows
				// already sees the chosen model.
				setCustomStructureIndex(index);
				setStructureMode(ScriptDocument.kStructureModeCustom);
				
			} // widgetSelected(eventObject)
			
		});
		
		
		GridData customModelComboGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		customModelComboGD.horizontalSpan = 2;
		fCustomModelsCombo.setLayoutData(customModelComboGD);
		
		
		Label nameLabel = new Label(composite, SWT.NONE);
		
		GridData nameLabelGD = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		
		nameLabelGD.horizontalIndent = kIndent;
		nameLabel.setLayoutData(nameLabelGD);
		nameLabel.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_NAME));
		
		
		fCustomStructureNameText = new Text(composite, SWT.BORDER | SWT.SINGLE);

		fCustomStructureNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fCustomStructureNameText.setMessage(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_NAME_MESSAGE));
		
		// Writes each edit into the current model; setCustomStructureName ignores unchanged text,
		// so updates that copy the model back into this field do not loop.
		fCustomStructureNameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				
				// The listener can still be called while the dialog is being torn down.
				if (fCustomStructureNameText.isDisposed()) {
					return;
				} // if
				
				setCustomStructureName(fCustomStructureNameText.getText());
				
			} // modifyText(ModifyEvent)
			
		});
		
		
		
		Label unitLabel = new Label(composite, SWT.NONE);

		GridData unitLabelGD = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		
		unitLabelGD.horizontalIndent = kIndent;
		unitLabel.setLayoutData(unitLabelGD);
		// The label text comes from the model package's message keys, not this package's Messages.
		unitLabel.setText(fI18n.format(com.obrivik.model.Messages.PROPERTY_STRUCTURE_CUSTOM_NAME) + ":");
		
		
		fCustomStructureUnitNameText = new Text(composite, SWT.BORDER | SWT.SINGLE);

		fCustomStructureUnitNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		fCustomStructureUnitNameText.setMessage(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_UNIT_MESSAGE));
		
		fCustomStructureUnitNameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				
				if (fCustomStructureUnitNameText.isDisposed()) {
					return;
				} // if
				
				setCustomElementName(fCustomStructureUnitNameText.getText());
				
			} // modifyText(ModifyEvent)
			
		});

		
		fCustomStructureNumbering = new Button(composite, SWT.CHECK);
		
		GridData numberingGD = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
		
		numberingGD.horizontalIndent = kIndent;
		numberingGD.horizontalSpan = 2;
		fCustomStructureNumbering.setLayoutData(numberingGD);
		
		fCustomStructureNumbering.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODEL_NUMBERING));
		// The checkbox writes its state straight into the current model through
		// setCustomNumbering.
		fCustomStructureNumbering.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				if (fCustomStructureNumbering.isDisposed()) {
					return;
				} // if
				
				setCustomNumbering(fCustomStructureNumbering.getSelection());
				
			} // widgetSelected(eventObject)
			
		});
		

		// These controls are toggled together in updateCustomModelWidgets; addCustomInfo adds the
		// info text to the same list.
		fCustomStructureControls.add(nameLabel);
		fCustomStructureControls.add(fCustomStructureNameText);
		fCustomStructureControls.add(unitLabel);
		fCustomStructureControls.add(fCustomStructureUnitNameText);
		fCustomStructureControls.add(fCustomStructureNumbering);
		
		addCustomInfo(composite);
		
		
		fModeToPageMap.put(ScriptDocument.kStructureModeCustom, composite);
		
	} // addCustomModelsInterface(Composite, OptionPropertyInfo)

	
	/**
	 * Adds the force-steps checkbox with its info text when the steps option is on, and always a
	 * combo for the label used for steps.
	 */
	private void addPlotLevelInterface(Composite composite) {
		
		if (fShowStepsOption) {
		
			fForceStepsButton = new Button(composite, SWT.CHECK);
			
			
			GridData forceButtonGD = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			
			forceButtonGD.horizontalIndent = kIndent;
			forceButtonGD.horizontalSpan = 2;
			fForceStepsButton.setLayoutData(forceButtonGD);

			
			// Starts from the field value, which may have come from setSettings before the dialog
			// opened.
			fForceStepsButton.setSelection(fForceSteps);
			
			fForceStepsButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					
					setForceSteps(fForceStepsButton.getSelection());
					
				} // widgetSelected(eventObject)
				
			});
			
			
			addStepsInfo(composite);

			
			// Fills the checkbox and info texts now that both widgets exist; the wording depends
			// on the current step label.
			updateStepLabels();
			
		} // if
		

		Label label = new Label(composite, SWT.NONE);
		
		GridData labelGD = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		
		labelGD.horizontalIndent = kIndent;
		label.setLayoutData(labelGD);
		
		label.setText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_EXPOSE_ELEMENT_LABEL));

		
		
		final MenuCombo labelCombo = WidgetFactory.createOptionCombo(composite, fI18n);

		labelCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		fStepLabelCombo = labelCombo;
		
		
		// Items follow StepLabel.values() order, so an item index equals the enum ordinal; both
		// the initial select and the listener rely on this.
		for (StepLabel value : StepLabel.values()) {

			labelCombo.add(StepLabel.getLocalizedName(fI18n, value));
			
		} // for
		
		
		
		labelCombo.select(fStepLabel.ordinal());
		
		labelCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				int index = labelCombo.getSelectionIndex();
				
				if (index >= 0) {
					setStepLabel(StepLabel.values()[index]);
				}
				
			} // widgetSelected(eventObject)
			
		});
		
	} // addPlotLevelInterface(Composite)

	
	
	/**
	 * Adds a gray read-only info text holding one localized message, and detaches the editor from
	 * its control when the parent is disposed.
	 */
	private void addInfo(Composite parent, String messageKey) {
	
		StyledTextEditor editor = addInfoText(parent, SWT.NONE, true);
		
		editor.getDocument().append(fI18n.format(messageKey));
		
		parent.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				editor.setControl(null);  // Dispose listener in control.
			}
			
		});
		
	} // addInfo(Composite, String)

	
	/**
	 * Adds the gray custom-mode info text and swaps the %PLUS% and %DELETE% placeholders for
	 * embedded icons, so the text shows the same icons as the combo's add and delete actions.
	 */
	private void addCustomInfo(Composite parent) {
		
		StyledTextEditor editor = addInfoText(parent, SWT.NONE, true);
		Document document = editor.getDocument();
		
		String infoText = fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CUSTOM_MODE_INFO);
		
		document.append(infoText);
		
		final String PLUS = "%PLUS%";
		
		// Offsets found in infoText serve directly as document offsets, because the text was
		// appended to the fresh editor's document at its start.
		int index = infoText.indexOf(PLUS);
		
		if (index >= 0) {
			
			document.remove(index, PLUS.length());
			document.insert(index, IconFactory.createEmbeddedTextIcon("list add"));
			
			// Keeps infoText in step with the document, where the icon takes one character, so the
			// later %DELETE% search yields a document offset: in "Press %PLUS% or %DELETE%" the
			// delete marker moves from offset 17 to 11.
			infoText = infoText.replace(PLUS, "\ufffc");
			
		}
		
		final String DELETE = "%DELETE%";
		
		index = infoText.indexOf(DELETE);
		
		if (index >= 0) {
			
			document.remove(index, DELETE.length());
			document.insert(index, IconFactory.createEmbeddedTextIcon("edit delete"));
			
			infoText.replace(DELETE, "\ufffc");
			
		}

		
		// Registered with the custom controls so the info text hides together with the fields
		// while no model is selected.
		fCustomStructureControls.add(editor.getControl());
		
		
		parent.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				editor.setControl(null);  // Dispose listener in control.
			}
			
		});

	} // addCustomInfo(Composite)
	

	/**
	 * Creates the indented info text under the force-steps checkbox and keeps it in a field,
	 * because updateStepLabels rewrites its text on every label change.
	 */
	private void addStepsInfo(Composite parent) {
		
		fForceStepsInfo = addInfoText(parent, kIndent, true);
		
		parent.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				fForceStepsInfo.setControl(null);  // Dispose listener in control.
			}
			
		});
		
	} // addStepsInfo(Composite)

	
	/**
	 * Adds the bottom text in normal color, made of two localized parts with a settings icon
	 * between them.
	 */
	private void addBottomInfo(Composite parent) {
	
		StyledTextEditor editor = addInfoText(parent, SWT.NONE, false);
		
		Document document = editor.getDocument();
		
		document.append(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CONFIG_MENU_INFO_BEFORE_ICON));
		
		document.append(IconFactory.createEmbeddedTextIcon("application settings"));
		
		document.append(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_CONFIG_MENU_INFO_AFTER_ICON));
		
		parent.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				editor.setControl(null);  // Dispose listeners in control.
			}
			
		});
		
	} // addBottomInfo(Composite)

	
	/**
	 * Creates a wrapping, read-only and disabled StyledText spanning two columns, wraps it in a
	 * StyledTextEditor and returns the editor so callers can fill its document.
	 */
	private StyledTextEditor addInfoText(Composite parent, int indent, boolean grayText) {
		
		StyledText styledText = new StyledText(parent, SWT.WRAP);
		
		styledText.setEditable(false);
		styledText.setEnabled(false);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		gridData.widthHint = kWidthHint;
		gridData.horizontalIndent = indent;
		gridData.horizontalSpan = 2;
		
		styledText.setLayoutData(gridData);

		// The info text uses the parent's background so it looks like a plain label rather than a
		// text field.
		Color backgroundColor = parent.getBackground();
		
		if (ObriVik.runsOnWindows()) {
			// Windows: In TabFolder background is different.
			
			Composite current = parent;
			
			// Walks up the parents and stops at the first TabFolder; only then is the background
			// replaced with white.
			while (current != null) {
				
				if (current instanceof TabFolder) {
					
					backgroundColor = current.getDisplay().getSystemColor(SWT.COLOR_WHITE);
					break;
					
				} // if
				
				current = current.getParent();
			}
			
		} // if
		
		styledText.setBackground(backgroundColor);
		
		if (grayText) {
			styledText.setForeground(styledText.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		} // if
		
		
		StyledTextEditor editor = new StyledTextEditor(fI18n, styledText);
		
		// Cancels every text action the editor reports to verify listeners, so the user cannot
		// change the text; callers still fill it through the Document calls.
		editor.addVerifyListener(new TextVerifyListener() {
			
			@Override
			public void verifyStyledTextAction(TextVerifyEvent event) {
				
				event.cancel();
				
			} // verifyStyledTextAction(TextVerifyEvent)
			
		});
		
		
		return editor;
	} // addInfoText(Composite, int, boolean)

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// OK is the default button and gets its enabled state later from updateOkButtonSate.
		createButton(parent, OK, fI18n.format(Messages.GENERAL_OK), true);
		createButton(parent, CANCEL, fI18n.format(Messages.GENERAL_CANCEL), false);
		
	} // createButtonsForButtonBar(Composite)
	

    
    /**
     * Queues one updateInterface on the UI thread unless one is already pending.
     * Display.getCurrent() only returns a display on a UI thread, so the setters must be called
     * there.
     */
    private void scheduleInterfaceUpdate() {

		if (fInterfaceUpdateScheduled) {
			return;
		}
		
		fInterfaceUpdateScheduled = true;
		

		Display.getCurrent().asyncExec(new Runnable() {
					
					@Override
					public void run() {

						// If updateInterface already ran in the meantime, for example from
						// createDialogArea, the flag is false and this queued run does nothing.
						if (fInterfaceUpdateScheduled) {
							updateInterface();
						}
						
					} // run()
					
				});
		
	} // scheduleInterfaceUpdate()
    
    
	/**
	 * Brings all widgets in line with the fields, in dependency order: the copy buttons, the
	 * custom-model combo (which sorts and may rewrite fCustomStructureIndex), the custom fields
	 * that depend on the selected model, the other combos, step texts, the OK button, and finally
	 * the visible page.
	 */
	private void updateInterface() {

		try {
			// Before createDialogArea, or after the dialog is closed, there are no widgets to
			// update.
			if ((fStackGroup == null) || (fStackGroup.isDisposed())) {
				return;
			}
			
			updateStandardModels();
			
			updateCustomModels();
			
			updateCustomModelWidgets();
			
			updateCombos();
			
			updateStepLabels();
			
			updateOkButtonSate();
			

			Composite page = fModeToPageMap.get(fStructureMode);
			
			// A disposed page is treated as no page, so the stack shows nothing rather than a dead
			// control.
			if ((page != null) && page.isDisposed()) {
				page = null;
			} // if
			
			
			fStackLayout.topControl = page;
			
			
			// A StackLayout only shows a new top control after its parent is laid out again.
			fStackGroup.layout(true);  // Update after selecting topmost control.
			
		} finally {
			
			// Cleared even on the early return or an exception, so later changes can schedule a
			// new update.
			fInterfaceUpdateScheduled = false;
			
		}
		
	} // updateInterface()
	
	
	/**
	 * Sorts the models by name with StringComparator and restores the selection by model id; with
	 * models B (selected, index 0) and A, sorting gives A, B and the index becomes 1.
	 */
	private void sortCustomModels() {
		
		CustomStructureModel lastSelectedModel = getCurrentCustomModel();
		
		final StringComparator stringComparator = new StringComparator();
		
		
		Collections.sort(fCustomModels, new Comparator<CustomStructureModel>() {
			
			@Override
			public int compare(CustomStructureModel model1, CustomStructureModel model2) {
				
				return stringComparator.compare(model1.name, model2.name);
				
			} // compare(CustomStructureModel, CustomStructureModel)
			
		});

		
		if (lastSelectedModel != null) {
			fCustomStructureIndex = fCustomModels.indexOf(lastSelectedModel);
		} // if
		
	} // sortCustomModels()

	
	/**
	 * Rebuilds the custom-model combo from fCustomModels: sorted model names, a separator, then
	 * add, import and delete actions, and restores the selection. Events fired during the rebuild
	 * are ignored through fUpdatingCustomModelsCombo.
	 */
	private void updateCustomModels() {

		if ((fCustomModelsCombo == null) || (fCustomModelsCombo.isDisposed())) {
			return;
		}

		fUpdatingCustomModelsCombo = true;
		
		// Redraw and layout are held off while all items are replaced, to avoid flicker.
		fCustomModelsCombo.setRedraw(false);
		fCustomModelsCombo.setLayoutDeferred(true);
		

		fCustomModelsCombo.removeAll();
		
		fCustomModelsCombo.setNoSelectionText(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_SELECT));
		
		
		sortCustomModels();
		
		for (CustomStructureModel model : fCustomModels) {
		
			String name = model.name;
			
			String trimmedName = name.trim();
			
			// Blank names are shown with a placeholder text, while the model keeps its empty name,
			// which also keeps OK disabled.
			if ("".equals(trimmedName)) {
				name = fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_UNNAMED_MODEL);
			} // if
			
			
			fCustomModelsCombo.add(name);
			
		}
		
		fCustomModelsCombo.add(new Separator());
		
			
		fCustomModelsCombo.add(new IconAction(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_ADD_MODEL), "list add") {
			
			@Override
			public void run() {
			
				// The new model is appended, so its index is the old size; the next update sorts
				// the list, and sortCustomModels then moves the index to the model's new place.
				int newIndex = fCustomModels.size();
				
				addCustomModel(new CustomStructureModel());
				
				setCustomStructureIndex(newIndex);
				
			} // run()
			
		});
		
		fCustomModelsCombo.add(new IconAction(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_IMPORT_MODEL), "document open") {
			
			@Override
			public void run() {
			
				importCustomModels();
				
			} // run()
			
		});
		
		Action action = new IconAction(fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_DELETE_MODEL), "edit delete") {
			 
			@Override
			public void run() {
			
				deleteCustomModel(getCurrentCustomModel());
				
			} // run()
			
		};
		
		
		// Delete is only offered while a model is selected; the action deletes whatever is current
		// when it runs.
		action.setEnabled(getCurrentCustomModel() != null);
		
		fCustomModelsCombo.add(action);

		
		// Clamps a stale index to the last model; with 3 models an index of 3 becomes 2, and with
		// no models the result is -1.
		int index = Math.min(fCustomStructureIndex, fCustomModels.size() - 1);  // When deleting.
		
		fCustomModelsCombo.select(index);
		
		
		fCustomModelsCombo.setRedraw(true);
		fCustomModelsCombo.setLayoutDeferred(false);
		
		fUpdatingCustomModelsCombo = false;
		
	} // updateCustomModels()

	
	/**
	 * Enables each copy button only while its own mode is active and holds a valid value: more
	 * than one act or sequence, or a chosen stages template.
	 */
	private void updateStandardModels() {
		
		if ((fCopyActsModelButton != null) && (!fCopyActsModelButton.isDisposed())) {

			fCopyActsModelButton.setEnabled((fStructureMode == ScriptDocument.kStructureModeActs) && (fActCount > 1));
			
		} // if
		
		
		if ((fCopySequencesModelButton != null) && (!fCopySequencesModelButton.isDisposed())) {

			fCopySequencesModelButton.setEnabled((fStructureMode == ScriptDocument.kStructureModeSequences) && (fSequenceCount > 1));
			
		} // if
		
		
		if ((fCopyStagesModelButton != null) && (!fCopyStagesModelButton.isDisposed())) {

			fCopyStagesModelButton.setEnabled((fStructureMode == ScriptDocument.kStructureModeTemplateStages) && (fStagesTemplate >= 0));
		} // if
		
	} // updateStandardModels()
	
	
	/**
	 * During the call from createDialogArea the button bar does not exist yet, because JFace
	 * builds the dialog area first, so this returns early there.
	 */
	private void updateOkButtonSate() {

		Button okButton = getButton(IDialogConstants.OK_ID);

		if ((okButton == null) || (okButton.isDisposed())) {
			return;
		}
		
		
		// Forcing steps is accepted without any structure mode, so OK is enabled at once.
		if (fShowStepsOption && fForceSteps) {
			
			okButton.setEnabled(true);
			
		} else {
			
			boolean enableButton = false;

			switch (fStructureMode) {
				
				// A custom model needs a name that is not blank; the unit name is not checked.
				case ScriptDocument.kStructureModeCustom:  // Custom model
						
					CustomStructureModel model = getCurrentCustomModel();
					
					if (model != null) {
						
						String name = model.name;
						
						String trimmedName = name.trim();
						
						enableButton = trimmedName.length() > 0;
						
					} // if
					
					
					break;
					
				case ScriptDocument.kStructureModeActs:  // Acts
				
					enableButton = (fActCount > 1);
					break;
					
				case ScriptDocument.kStructureModeSequences:  // Sequences
				
					enableButton = (fSequenceCount > 1);
					break;
					
				case ScriptDocument.kStructureModeTemplateStages:  // Stages template
				
					enableButton = (fStagesTemplate >= 0);
					break;
					
				case ScriptDocument.kStructureModeTemplateSteps:  // Steps template
				
					enableButton = (fStepsTemplate >= 0);
					break;

			} // switch
			
			
			// Modes without a case, including -1, keep enableButton false.
			okButton.setEnabled(enableButton);
			
		} // if

	} // updateOkButtonSate()
	
	
	/**
	 * Shows and fills the custom fields for the selected model, or clears and hides them when none
	 * is selected, then enables the name fields only in custom mode and moves focus to a field
	 * still empty.
	 */
	private void updateCustomModelWidgets() {
		
		if ((fCustomStructureUnitNameText == null) || (fCustomStructureUnitNameText.isDisposed())) {
			return;
		}
		

		CustomStructureModel model = getCurrentCustomModel();
		
		if (model == null) {
		
			fCustomStructureNameText.setText("");
			fCustomStructureUnitNameText.setText("");
			
			fCustomStructureNumbering.setSelection(false);
			
			for (Control widget : fCustomStructureControls) {
				
				// Visibility is only changed when it differs, to avoid needless widget calls on
				// every update.
				if (widget.getVisible()) {
					widget.setVisible(false);
				} // if
				
			} // for
			
		} else {

			PickStructureModelDialog.setTextIfNecessary(fCustomStructureNameText, model.name);
			PickStructureModelDialog.setTextIfNecessary(fCustomStructureUnitNameText, model.nameOfUnit);
			
			fCustomStructureNumbering.setSelection(model.numbering);
			
			for (Control widget : fCustomStructureControls) {
				
				if (!widget.getVisible()) {
					widget.setVisible(true);
				} // if
				
			} // for
			
		} // if
		
		
		
		// Fields stay disabled while another mode is active, even if a model is selected.
		boolean enableStructureName = (fStructureMode == ScriptDocument.kStructureModeCustom) && (model != null);
		
		fCustomStructureNameText.setEnabled(enableStructureName);
		fCustomStructureUnitNameText.setEnabled(enableStructureName);

		
		// Focuses the name field first and the unit field second when empty, but never takes focus
		// away from the other field while the user is in it; a blank name with focus in the unit
		// field leaves focus there.
		if (enableStructureName && (model.name.trim().length() == 0) && (!fCustomStructureUnitNameText.isFocusControl())) {
			fCustomStructureNameText.setFocus();
		} else if (enableStructureName && (model.nameOfUnit.trim().length() == 0) && (!fCustomStructureNameText.isFocusControl())) {
			fCustomStructureUnitNameText.setFocus();
		} // if
		
	} // updateCustomModelWidgets()
	
	
	/**
	 * Skips setText when the text already matches, so updates do not fire the field's
	 * ModifyListener again while the user types.
	 */
	private static void setTextIfNecessary(Text textControl, String text) {
		
		if (!textControl.getText().equals(text)) {
			
			textControl.setText(text);
			
		}
		
	} // setTextIfNecessary(Text, String)
	
	
	private void updateCombos() {
		
		if ((fStructureModeCombo != null) && (!fStructureModeCombo.isDisposed())) {
			
			// indexOf gives -1 for a mode that has no entry, such as the steps template mode or -1
			// itself.
			int index = fVisibleStructureModelOptions.indexOf(fStructureMode);
			
			fStructureModeCombo.select(index);
			
		} // if
		
		
		if ((fActCountCombo != null) && (!fActCountCombo.isDisposed())) {
			fActCountCombo.select(fActCount - 2);
		} // if
		
		if ((fSequenceCountCombo != null) && (!fSequenceCountCombo.isDisposed())) {
			fSequenceCountCombo.select(fSequenceCount - 2);
		} // if
		
		
		if ((fTemplateStagesCombo != null) && (!fTemplateStagesCombo.isDisposed())) {
			fTemplateStagesCombo.select(fStagesTemplate);
		} // if
		
		if ((fTemplateStepsCombo != null) && (!fTemplateStepsCombo.isDisposed())) {
			fTemplateStepsCombo.select(fStepsTemplate);
		} // if
		
		if ((fStepLabelCombo != null) && (!fStepLabelCombo.isDisposed())) {
			fStepLabelCombo.select(fStepLabel.ordinal());
		} // if
		
	} // updateCombos()
	
	
	/**
	 * Rewrites the force-steps checkbox and its info text through an I18n that binds "steplabel"
	 * to the chosen label, then lays out both controls again because their text length may change.
	 */
	private void updateStepLabels() {
		
		if ((fForceStepsButton != null) && (!fForceStepsButton.isDisposed()) && (fForceStepsInfo != null)) {
			
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			map.put("steplabel", fStepLabel);
			
			I18n stepI18n = fI18n.getManager().getI18n(fI18n, map);
			
			
			fForceStepsButton.setText(stepI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_SHOW_STEPS));
			fForceStepsButton.setSelection(fForceSteps);
			
			
			Document document = fForceStepsInfo.getDocument();
			
			document.setText(stepI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_SHOW_STEPS_INFO), document.getDefaultCharacterStyle());
			
				
			fForceStepsButton.getParent().layout(new Control[] { fForceStepsButton, fForceStepsInfo.getControl() });
			
		} // if
		
	} // updateStepLabels()
	
	
	/**
	 * Creates a custom model with a new id and numbering on, plus a StandardModelCopy to fill it.
	 * If an equal copy (same name and unit name) is already pending, that copy gets the new count
	 * and outline id and its model is reused instead of adding a second one; copying acts twice,
	 * with 3 and then 5 acts, leaves one entry set to 5.
	 */
	private void copyStandardStructureIntoCustomModel(String shortModelName, String elementName, int elementCount, int outlinePropertyID) {

		CustomStructureModel model = new CustomStructureModel(UUID.randomUUID(), shortModelName, elementName, true);
		StandardModelCopy copy = new StandardModelCopy(model, elementCount, outlinePropertyID);

		int index = fCreationCompletions.indexOf(copy);

		if (index < 0) {
			
			index = fCreationCompletions.size();
			
			fCustomModels.add(model);
			fCreationCompletions.add(index, copy);
			
		} else {
			
			StandardModelCopy oldCopy = (StandardModelCopy)fCreationCompletions.get(index);
			
			oldCopy.setStationCount(elementCount);
			oldCopy.setOutlinePropertyID(outlinePropertyID);
			
			model = oldCopy.getModel();
			
		} // if

		// Selecting the model and switching to custom mode shows the new or reused model on the
		// custom page.
		setCustomStructureIndex(fCustomModels.indexOf(model));
		setStructureMode(ScriptDocument.kStructureModeCustom);
		
	} // copyStandardStructureIntoCustomModel(String, String, int, int)


	/**
	 * Lets the user pick a file, opens or imports it, and returns it only if it is a
	 * ScriptDocument; otherwise it returns null, after showing a message when the file opened but
	 * had another type.
	 */
	private ScriptDocument importDocument(Shell shell) {
	
		
		String fileName = ObriVik.runOpenFileDialog(false);
		
		if (fileName == null) {
			return null;
		} // if

		
		ObriVik.OpenedDocumentInfo documentInfo = ObriVik.openOrImportDocument(fileName, null);
		
		if (documentInfo == null) {
			return null;
		}
		

		// The message box below needs a live shell as its parent.
		if ((shell == null) || (shell.isDisposed())) {
			
			sLogger.debug("No active shell.");
			
			return null;
			
		} // if

		
		if (documentInfo.document instanceof ScriptDocument) {
			return (ScriptDocument)documentInfo.document;
		} // if

		
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.CANCEL);
		
		messageBox.setText(fI18n.format(Messages.IMPORT_DOCUMENT_WRONG_TYPE_TITLE));

		messageBox.setMessage(fI18n.format(Messages.IMPORT_DOCUMENT_WRONG_TYPE_MESSAGE));
		
		messageBox.open();
		
		return null;
		
	} // importDocument(Shell)

	
	/**
	 * Imports every custom model of a chosen document, selects the one that was active there,
	 * queues a step that copies the content of non-custom stages into the destination, and applies
	 * the document's other structure settings.
	 */
	private void importStructureSettings() {

		final Shell shell = getShell();
		
		final ScriptDocument sourceDocument = importDocument(shell);
		
		if (sourceDocument == null) {
			return;
		} // if
		

		// 378: custom structure model ID property.
		UUID selectedCustomModelID = sourceDocument.getValue(PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, (UUID)null);
		
		for (ScriptElement structure : sourceDocument.getStructureModels()) {
			
			// The size before importing is the index the appended model gets, before any later
			// sorting.
			int index = fCustomModels.size();
			
			importCustomModel(sourceDocument, structure);

			if (structure.getID().equals(selectedCustomModelID)) {
				setCustomStructureIndex(index);
			} // if
			
		} // for
		
		
		// Built with a null model, so deleteCustomModel never removes this step.
		fCreationCompletions.add(new CreationCompleter(null) {
			
			@Override
			public void completeCreation(ScriptDocument destinationDocument) {
				
				for (ScriptElement destStage : destinationDocument.getChildren()) {
					
					int stageIndex = destStage.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
					
					if (! Station.isCustomStageIndex(stageIndex)) {
						
						// Each destination stage takes its content from the first source stage
						// with the same stage index.
						for (ScriptElement srcStage : sourceDocument.getChildren()) {
							if (srcStage.getValue(ScriptElementFactory.kStageIndexPropertyInfo) == stageIndex) {
								
								destStage.assign(this, srcStage);
								break;
								
							} // if
							
						} // for
						
					} // if
					
				} // for
				
			} // completeCreation(ScriptDocument)
			
		});
		
		setSettings(sourceDocument);
		
	} // importStructureSettings()

	
	/**
	 * Lets the user pick structure models from a chosen document, imports each one and selects the
	 * first of the new models.
	 */
	private void importCustomModels() {
		
		final Shell shell = getShell();
		
		final ScriptDocument document = importDocument(shell);
		
		if (document == null) {
			return;
		} // if

		
		PickElementsDialog dialog = new PickElementsDialog(shell,
														fI18n,
														fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_IMPORT_SELECT),
														fI18n.format(Messages.PICK_STRUCTURE_MODEL_DIALOG_IMPORT_SELECT_INFO),
														"",
														document.getStructureModels(),
														null);

		int buttonID = dialog.open();

		if (buttonID != IDialogConstants.OK_ID) {
			return;  // Import aborted.
		}
		

		ScriptElementList selectedStructures = dialog.getSelectedElements();
		
		if (selectedStructures.isEmpty()) {
			return;
		} // if

		
		int firstNewCustomModelIndex = fCustomModels.size();
		
		for (ScriptElement structure : selectedStructures) {
			
			importCustomModel(document, structure);
		
		} // for

		setCustomStructureIndex(firstNewCustomModelIndex);
		
	} // importCustomModels()

	
	/**
	 * Adds a copy of one custom structure model under a new id and queues a step that recreates
	 * the source stations belonging to it in the destination document.
	 */
	private void importCustomModel(final ScriptDocument sourceDocument, final ScriptElement customStructureModel) {

		String shortModelName = customStructureModel.getName();
		
		if (shortModelName == null) {
			shortModelName = "";
		} // if
		
		
		String modelName = customStructureModel.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
		
		if (modelName == null) {
			modelName = "";
		} // if
		
		
		// Numbering is on when the stored option value is 0.
		boolean numbering = (customStructureModel.getValue(ScriptElementFactory.kStructureCustomNumberingPropertyInfo) == 0);

		
		final UUID modelID = UUID.randomUUID();
		final CustomStructureModel model = new CustomStructureModel(modelID, shortModelName, modelName, numbering);

		
		addCustomModel(model);
		
		
		fCreationCompletions.add(new CreationCompleter(model) {
			
			@Override
			public void completeCreation(ScriptDocument destinationDocument) {
				
				for (ScriptElement structure : sourceDocument.getChildren()) {
					
					// Top-level source children are matched by the structure model they point to,
					// compared with the source model's own id.
					UUID sourceModelID = structure.getValue(sourceDocument.getStructureModelOptionPropertyInfo());
					
					if (customStructureModel.getID().equals(sourceModelID)) {

						if (Station.isCustom(structure)) {
						
							ScriptElement station = ScriptElementFactory.createStation(null, destinationDocument);
							
							// The new id is set first and then excluded from assignExcept, so
							// copying the source station does not bring back the source model id.
							station.setValue(this, PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, modelID);
							
							station.assignExcept(this, structure, new int[] { PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL });
							
							station.moveIntoContainer(this, destinationDocument.getChildren());
							
						} // if
						
					} // if
					
				} // for

			} // completeCreation(ScriptDocument)
			
		});
		
	} // importCustomModel(ScriptDocument, ScriptElement)
	
	
	/**
	 * Copies step label, force-steps, mode, counts and template choices from a document into the
	 * dialog. Counts below 2 get defaults by document type: a movie uses 3 acts and 8 sequences, a
	 * novel 5 acts and 8 sequences, and other types keep the stored value.
	 */
	public void setSettings(final ScriptDocument sourceDocument) {

		final OptionPropertyInfo kModes = ScriptElementFactory.kStructureModelModePropertyInfo;
		final OptionPropertyInfo kStagesTemplates = ScriptElementFactory.kStructureTemplateStagesModelPropertyInfo;
		final OptionPropertyInfo kStepsTemplates = ScriptElementFactory.kStructureTemplateStepsModelPropertyInfo;
		

		setStepLabel(sourceDocument.getStepLabel());
		setForceSteps(sourceDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo));
		
		
		setStructureMode(sourceDocument.getValue(kModes));
		
		
		int actCount = sourceDocument.getValue(ScriptElementFactory.kStructureActsCountPropertyInfo);
		
		if (actCount < 2) {
			
			switch (sourceDocument.getType()) {
				
				case MOVIE:
					actCount = 3;
					break;
					
				case NOVEL:
					actCount = 5;
					break;

				// No default.
			}
			
		} // if
		
		
		int sequenceCount = sourceDocument.getValue(ScriptElementFactory.kStructureSequencesCountPropertyInfo);
		
		if (sequenceCount < 2) {
			
			switch (sourceDocument.getType()) {
			
				case MOVIE:
					sequenceCount = 8;
					break;
					
				case NOVEL:
					sequenceCount = 8;
					break;

				// No default.
			}
			
		} // if
		
		
		setActCount(actCount);
		setSequenceCount(sequenceCount);
		
		
		// Documents store option values, while the dialog works with option indices, so the value
		// is converted with getOptionIndex.
		setStagesTemplate(kStagesTemplates.getOptionIndex(sourceDocument.getValue(kStagesTemplates)));
		setStepsTemplate(kStepsTemplates.getOptionIndex(sourceDocument.getValue(kStepsTemplates)));
		
	} // setSettings(ScriptDocument)
	
	
	
	/**
	 * Only read while widgets are built, so it must be called before the dialog opens.
	 */
	public void setShowStepsOption(boolean showStepsOption) {
		
		fShowStepsOption = showStepsOption;
		
	} // setShowStepsOption(boolean)


	public void setShowCustomModelOptions(boolean showCustomModelOptions) {
		
		fShowCustomModelOptions = showCustomModelOptions;
		
	} // setShowCustomModelOptions(boolean)


	/**
	 * Like the other setters, it stores the value and leaves the widget update to the scheduled
	 * updateInterface.
	 */
	public void setStructureMode(int structureModel) {
		
		fStructureMode = structureModel;
		
		scheduleInterfaceUpdate();
		
	} // setStructureMode(int)
	
	public int getStructureMode() {
		
		return fStructureMode;
		
	} // getStructureMode()
	
	
	public void setActCount(int value) {

		fActCount = value;

		scheduleInterfaceUpdate();
		
	} // setActCount(int)

	public int getActCount() {
		
		return fActCount;
		
	} // getActCount()

	
	public void setSequenceCount(int value) {
		
		fSequenceCount = value;
		
		scheduleInterfaceUpdate();
		
	} // setSequenceCount(int)

	public int getSequenceCount() {
		
		return fSequenceCount;
		
	} // getSequenceCount()

	
	public void setStagesTemplate(int value) {
		
		fStagesTemplate = value;
		
		scheduleInterfaceUpdate();
		
	} // setStagesTemplate(int)

	public int getStagesTemplate() {
		
		return fStagesTemplate;
		
	} // getStagesTemplate()

	
	public void setStepsTemplate(int value) {
		
		fStepsTemplate = value;
		
		scheduleInterfaceUpdate();
		
	} // setStepsTemplate(int)

	public int getStepsTemplate() {
		
		return fStepsTemplate;
		
	} // getStepsTemplate()


	
	public void setCustomStructureIndex(int value) {
	
		fCustomStructureIndex = value;
		
		scheduleInterfaceUpdate();
		
	} // setCustomStructureIndex(int)
	
	public int getCustomStructureIndex() {

		return fCustomStructureIndex;
		
	} // getCustomStructureIndex()
	
	
	public void setStepLabel(StepLabel value) {
		
		fStepLabel = value;
		
		scheduleInterfaceUpdate();
		
	} // setStepLabel(StepLabel)
	
	public StepLabel getStepLabel() {
		
		return fStepLabel;
		
	} // getStepLabel()


	public void setForceSteps(boolean value) {
	
		fForceSteps = value;
		
		scheduleInterfaceUpdate();
		
	} // setForceSteps(boolean)
	
	public boolean getForceSteps() {
		
		return fForceSteps;
		
	} // getForceSteps()

	
	/**
	 * Returns null for any index outside the list, which covers -1 and stale indices after a
	 * delete.
	 */
	public CustomStructureModel getCurrentCustomModel() {
		
		if ((fCustomStructureIndex >= 0) && (fCustomStructureIndex < fCustomModels.size())) {
			
			return fCustomModels.get(fCustomStructureIndex);
			
		} else {
			
			return null;
			
		}
			
	} // getCurrentCustomModel()
	
	
	/**
	 * Null is rejected; an unchanged name or a missing model leaves everything as is.
	 */
	public void setCustomElementName(String name) {
		
		if (name == null) {
			throw new IllegalArgumentException();
		} // if
		
		CustomStructureModel model = getCurrentCustomModel();
		
		if ((model != null) && (!model.nameOfUnit.equals(name))) {
			
			model.nameOfUnit = name;
			
			scheduleInterfaceUpdate();
			
		} // if
		
	} // setCustomElementName(String)

	
	public void setCustomStructureName(String name) {
		
		if (name == null) {
			throw new IllegalArgumentException();
		} // if

		CustomStructureModel model = getCurrentCustomModel();
		
		if ((model != null) && (!model.name.equals(name))) {
			
			model.name = name;
			
			scheduleInterfaceUpdate();
			
		} // if

	} // setCustomStructureName(String)

	
	/**
	 * Unlike the name setters, this schedules an update even when the value is unchanged.
	 */
	public void setCustomNumbering(boolean value) {
		
		CustomStructureModel model = getCurrentCustomModel();
		
		if (model != null) {
			
			model.numbering = value;
			
			scheduleInterfaceUpdate();
			
		}
		
	} // setCustomNumbering(boolean)

	
	/**
	 * Ignores null and models already in the list; the contains check uses equals, which compares
	 * model ids.
	 */
	public void addCustomModel(CustomStructureModel model) {
		
		if ((model == null) || (fCustomModels.contains(model))) {
			return;
		} // if
		
		fCustomModels.add(model);
		
		scheduleInterfaceUpdate();
		
	} // addCustomModel(CustomStructureModel)

	/**
	 * Removes the model and all creation steps tied to it by identity; if the deleted model was
	 * selected, the index moves to the same position, clamped to the new last model.
	 */
	public void deleteCustomModel(CustomStructureModel model) {
		
		int index = fCustomModels.indexOf(model);
		
		if (index < 0) {
			return;
		} // if
		
		fCustomModels.remove(index);  // Delete model.
		
		
		// Walks backwards so removing an entry does not shift entries not yet checked.
		for (int i = fCreationCompletions.size() - 1; i >= 0; --i) {  // Delete creation infos of this model.

			CreationCompleter info = fCreationCompletions.get(i);
			
			if (info.getModel() == model) {
				fCreationCompletions.remove(i);
			}
			
		} // for
		
		
		if (index == fCustomStructureIndex) {
			// Deleting the last of 3 models at index 2 leaves 2 models and selects index 1;
			// deleting the only model gives -1.
			setCustomStructureIndex(Math.min(fCustomStructureIndex, fCustomModels.size() - 1));  // 0..max -> -1..max-1
		} // if
		
	} // deleteCustomModel(CustomStructureModel)

	
	/**
	 * Callers get a read-only view; the model objects in it are still the dialog's own and can be
	 * changed.
	 */
	public List<CustomStructureModel> getCustomModels() {

		return Collections.unmodifiableList(fCustomModels);
		
	} // getCustomModels
	
	
	public List<CreationCompleter> getModelCopyInfos() {
		
		return Collections.unmodifiableList(fCreationCompletions);
		
	} // getModelCopyInfos()
	
	
	
	
	/**
	 * A custom structure model with a fixed id and editable name, unit name and numbering flag;
	 * two models are equal when their ids match, whatever their names.
	 */
	public static class CustomStructureModel {
		
		public final UUID id;
		public String name = "";
		public String nameOfUnit = "";
		public boolean numbering = true;
		
		
		public CustomStructureModel() {
			
			this(UUID.randomUUID(), "", "", true);
			
		} // CustomStructureModel()
		
		
		public CustomStructureModel(final UUID id, String name, String nameOfUnit, boolean numbering) {
			
			// Null values are rejected, so the name fields can be trimmed and compared without
			// null checks.
			if ((id == null) || (name == null) || (nameOfUnit == null)) {
				throw new IllegalArgumentException("id: " + id + ", name: " + name + ", nameOfUnit: " + nameOfUnit);
			}
			

			this.id = id;
			this.name = name;
			this.nameOfUnit = nameOfUnit;
			this.numbering = numbering;
			
		} // CustomStructureModel(UUID, String, String, boolean)
		
		
		/**
		 * Used by StandardModelCopy.equals to find a copy of the same standard structure.
		 */
		public final boolean namesAreEqual(CustomStructureModel other) {
			
			return this.name.equals(other.name) && this.nameOfUnit.equals(other.nameOfUnit);
			
		} // namesAreEqual(CustomStructureModel)

		
		@Override
		public boolean equals(Object object) {
		
			if (object == this) {
				return true;
			} // if

			if ((object == null) || (object.getClass() != this.getClass())) {
				return false;
			} // if
			

			CustomStructureModel other = (CustomStructureModel)object;
			
			return this.id.equals(other.id);
			
		} // equals(Object)

		
	} // class CustomStructureModel
	
	
	/**
	 * A deferred creation step run against a destination document; the model ties it to a custom
	 * model so deleting that model drops the step, and a null model ties it to none.
	 */
	public static abstract class CreationCompleter {
		
		
		private final CustomStructureModel fModel;
		
		
		public CreationCompleter(CustomStructureModel model) {
			
			fModel = model;
			
		} // CreationCompleter(CustomStructureModel)
		
		
		public final CustomStructureModel getModel() {
			
			return fModel;
			
		} // getModel()

		
		public abstract void completeCreation(ScriptDocument destinationDocument);
		
		
	} // class CreationCompleter

	
	/**
	 * Fills a custom model copied from a standard structure: for a station count of 2 to 12 it
	 * creates one custom station per mapping entry and moves the content of the matching standard
	 * station into it.
	 */
	private static class StandardModelCopy extends CreationCompleter {
		
		
		private int fStationCount;
		private int fOutlinePropertyID;

		
		StandardModelCopy(CustomStructureModel model, int stationCount, int outlinePropertyID) {
			
			super(model);

			fStationCount = stationCount;
			fOutlinePropertyID = outlinePropertyID;
			
		} // StandardModelCopy(CustomStructureModel, int...)
		
		
		public void setStationCount(int stationCount) {
			
			fStationCount = stationCount;
			
		} // setStationCount(int)
		
		public void setOutlinePropertyID(int outlinePropertyID) {
			
			fOutlinePropertyID = outlinePropertyID;
			
		} // setOutlinePropertyID(int)

		
		@Override
		public void completeCreation(ScriptDocument destinationDocument) {
			
			int[] stations;
			int[] summaries;
			
			
			// Each supported count picks a pair of parallel tables; any other count is logged and
			// nothing is created.
			switch (fStationCount) {
			
				case 2 :
					
					stations = StructureModelFactory.kStationMappingTwoUnits;
					summaries = StructureModelFactory.kSummaryMappingTwoUnits;
					break;
					
				case 3 :
					
					stations = StructureModelFactory.kStationMappingThreeUnits;
					summaries = StructureModelFactory.kSummaryMappingThreeUnits;
					break;

				case 4 :
					
					stations = StructureModelFactory.kStationMappingFourUnits;
					summaries = StructureModelFactory.kSummaryMappingFourUnits;
					break;

				case 5 :
					
					stations = StructureModelFactory.kStationMappingFiveUnits;
					summaries = StructureModelFactory.kSummaryMappingFiveUnits;
					break;

				case 6 :
					
					stations = StructureModelFactory.kStationMappingSixUnits;
					summaries = StructureModelFactory.kSummaryMappingSixUnits;
					break;

				case 7 :
					
					stations = StructureModelFactory.kStationMappingSevenUnits;
					summaries = StructureModelFactory.kSummaryMappingSevenUnits;
					break;

				case 8 :
					
					stations = StructureModelFactory.kStationMappingEightUnits;
					summaries = StructureModelFactory.kSummaryMappingEightUnits;
					break;

				case 9 :
					
					stations = StructureModelFactory.kStationMappingNineUnits;
					summaries = StructureModelFactory.kSummaryMappingNineUnits;
					break;

				case 10 :
					
					stations = StructureModelFactory.kStationMappingTenUnits;
					summaries = StructureModelFactory.kSummaryMappingTenUnits;
					break;

				case 11 :
					
					stations = StructureModelFactory.kStationMappingElevenUnits;
					summaries = StructureModelFactory.kSummaryMappingElevenUnits;
					break;

				case 12 :
					
					stations = StructureModelFactory.kStationMappingTwelveUnits;
					summaries = StructureModelFactory.kSummaryMappingTwelveUnits;
					break;

				default :
					
					sLogger.error("Station count of " + fStationCount + " not supported when copying Stations, no mapping.");
					return;

			} // switch
			
			
			// The two tables are read pairwise by index, so different lengths stop the copy.
			if (stations.length != summaries.length) {
				
				sLogger.error("Station index mapping length is different from summary mapping length for station count " + fStationCount + "! (" + stations.length
								+ " <-> " + summaries.length + ")");
				
				return;
				
			} // if
			
			
			ScriptElementList topChildren = destinationDocument.getChildren();
			
			
			// For each entry, finds the first top-level element whose stage index equals
			// stations[i], puts a new station right after it, copies its outline and moves all its
			// children there.
			for (int i = 0; i < stations.length; ++i) {
				
				int structureIndex = stations[i];
				
				int outlinePropertyID2 = summaries[i];

				// A non-negative override replaces the table's summary property for every station;
				// the stages copy passes the twelve-stage template's summary id this way.
				if (fOutlinePropertyID >= 0) {
					outlinePropertyID2 = fOutlinePropertyID;
				}
				
				
				for (int j = 0; j < topChildren.size(); ++j) {
					
					ScriptElement srcElement = topChildren.get(j);
					
					// 380: station index property.
					int structureIndex2 = srcElement.getValue(PropertyIDs.STAGE_INDEX, -1);
					
					if (structureIndex2 != structureIndex) {
						continue;
					}
					
					
					ScriptElement destStation = ScriptElementFactory.createStation(null, destinationDocument);

					Property source = srcElement.findProperty(outlinePropertyID2);
					Property dest = destStation.findProperty(PropertyIDs.OUTLINE);  // Outline property.
					
					// The outline is only copied when both properties exist; the station is
					// created either way.
					if ((source != null) && (dest != null)) {
						dest.assign(this, source);
					} // if
					
					// Tagging the new station with the model id links it to the copied custom
					// model.
					destStation.setValue(this, PropertyIDs.ACTIVE_CUSTOM_STRUCTURE_MODEL, getModel().id);
					
					destStation.moveIntoContainer(this, topChildren, j + 1, null);
					
					
					ScriptElementList children = srcElement.getChildren();
						
					// Each pass moves the current first child, relying on the move to take it out
					// of the source list so the loop ends.
					while (!children.isEmpty()) {
						children.get(0).moveIntoContainer(this, destStation.getChildren());
					} // while

					
					// Only the first element with that stage index is converted per mapping entry.
					break;
					
				} // for
				
			} // for
			
		} // completeCreation(ScriptDocument)

		
		/**
		 * Two copies are equal when their models have the same name and unit name, regardless of
		 * id; copyStandardStructureIntoCustomModel uses this to reuse a pending copy. The class
		 * check makes every other kind of completer unequal.
		 */
		@Override
		public boolean equals(Object object) {
		
			if (object == this) {
				return true;
			} // if

			if ((object == null) || (object.getClass() != this.getClass())) {
				return false;
			} // if
			

			StandardModelCopy otherCopy = (StandardModelCopy)object;
			
			CustomStructureModel otherModel = otherCopy.getModel();
			
			return otherModel.namesAreEqual(this.getModel());
			
		} // equals(Object)

		
	} // class StandardModelCopy

	
} // class PickStructureModelDialog
