/*
 * Edits the properties of one plot in a dialog: name, color, main-plot flag, the characters that
 * define the plot, and automatic detection. The constructor clones the four property objects and
 * registers the clones in a private PropertyContainer. The color editor, the character list text
 * and the nested DefinePlotCharactersDialog all work on those clones, and the getters hand the
 * same objects back. Name, main-plot flag and automatic detection are plain fields that are copied
 * from the widgets only in okPressed, so after Cancel those getters still return the constructor
 * values.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.plots.AutoGrowingCharacterListText;
import com.obrivik.ui.swt.property.ColorPropertyEditor;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PlotPropertyDialog extends TitledDialog {

	/**
	 * Supplies the character data for the list text, for the nested dialog and for the
	 * automatic-detection check.
	 */
	private final ScriptDocument fDocument;
	private String               fPlotName;
	private boolean              fIsMainPlot;
	private boolean              fEnableMainPlotOption;
	private int                  fVisibleTurningPoints;
	/**
	 * Gates both building the turning-points row and enabling its combo. The constructor sets it
	 * to false, so in the shown code that row is not built and fVisibleTurningPointsCombo stays
	 * null.
	 */
	private boolean              fEnableVisibleTurningPointsOption;
	private boolean              fAutomaticallyDetectPlot;
	
	private ColorProperty         fPlotColor;
	private ReferenceProperty     fMainCharacter;
	private ReferenceListProperty fCharacterList;
	private OptionProperty        fPlotDetectionMode;

	private PropertyContainer              fPropertyContainer;
	
	// dialog controls
	private Text fNameText; 
	private Button fIsMainPlotButton;
	private MenuCombo fVisibleTurningPointsCombo;
	private AutoGrowingCharacterListText fPlotCharactersText;
	/**
	 * Created only when the document allows automatic plot detection, so it may be null. okPressed
	 * and updateAutomaticPlotDetectionCheckmark both check for that.
	 */
	private Button fAutomaticPlotDetectionButton;
	
	public PlotPropertyDialog(Shell parentShell, ScriptDocument document,
	            				String plotName, boolean isMainPlot, boolean enableMainPlotOption,
	            				boolean enableVisibleTurningPointsOption,
	            				ColorProperty plotColor, 
	            				ReferenceProperty mainCharacter, ReferenceListProperty characterList, 
	            				OptionProperty plotDetectionMode, boolean automaticallyDetectPlot) {
		super(parentShell, document.getI18n(), Messages.PLOT_PROPERTY_DIALOG_TITLE);
		fDocument = document;
		
		fPlotName = plotName;
		fIsMainPlot = isMainPlot;
		fEnableMainPlotOption = enableMainPlotOption;
		// For example, isMainPlot true gives 6 and false gives 4. These are the values the
		// main-plot checkbox listener compares against.
		fVisibleTurningPoints = fIsMainPlot ? 6 : 4;
		// the visible turning points option is always disabled
		fEnableVisibleTurningPointsOption = false;
		fAutomaticallyDetectPlot = automaticallyDetectPlot;
		
		// fI18n comes from the superclass, which received document.getI18n() in the super call
		// above.
		fPropertyContainer = new PropertyContainer(fI18n);
		// Each property is cloned before it is added, so the dialog works on the returned objects
		// rather than on the arguments. getPlotColor and the other property getters return these
		// same objects.
		fPlotColor = plotColor.clone();
		fPropertyContainer.addProperty(fPlotColor);
		fMainCharacter = mainCharacter.clone();
		fPropertyContainer.addProperty(fMainCharacter);
		fCharacterList = characterList.clone();
		fPropertyContainer.addProperty(fCharacterList);
		fPlotDetectionMode = plotDetectionMode.clone();
		fPropertyContainer.addProperty(fPlotDetectionMode);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0; 
		layout.marginTop = convertVerticalDLUsToPixels(7); 
		layout.marginWidth = convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = convertVerticalDLUsToPixels(4); 
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		dialogComposite.setLayout(layout);		
		dialogComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(dialogComposite);
		
		// name
		Label label = new Label(dialogComposite, SWT.NONE);
		label.setText(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_NAME_LABEL));
		
		fNameText = new Text(dialogComposite, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);
		// Keeps the field at least 100 pixels wide even when the computed width of a short or
		// empty text is smaller.
		data.widthHint = Math.max(100, fNameText.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		fNameText.setLayoutData(data);
		fNameText.setMessage(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_NAME_TOOL_TIP));
		// Selecting all the text and taking focus lets the user replace the old name by typing
		// straight away.
		fNameText.setText(fPlotName);
		fNameText.selectAll();
		fNameText.setFocus();
		
		// plot color
		label = new Label(dialogComposite, SWT.NONE);
		label.setText(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_COLOR_LABEL));
		ColorPropertyEditor colorEditor = new ColorPropertyEditor(fI18n, dialogComposite, (ColorPropertyInfo)fPlotColor.getInfo());
		colorEditor.setPropertyContainer(fPropertyContainer);
		// Detaching the editor on dispose leaves the container without a link to a widget that no
		// longer exists.
		dialogComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				colorEditor.setPropertyContainer(null);
			}
		});
		
		// is main structure plot?
		fIsMainPlotButton = new Button(dialogComposite, SWT.CHECK);
		fIsMainPlotButton.setText(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_IS_MAIN_PLOT));
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.PLOTS_PANEL_SET_MAIN_PLOT_TOOL_TIP), fIsMainPlotButton);
		fIsMainPlotButton.setSelection(fIsMainPlot);
		// The caller decides whether the flag may change. When the box is disabled it still shows
		// the passed value, and okPressed reads that value back.
		fIsMainPlotButton.setEnabled(fEnableMainPlotOption);
		data = new GridData(SWT.FILL, GridData.CENTER, true, false);
		data.horizontalSpan = 2;
		fIsMainPlotButton.setLayoutData(data);
		
		// visible turning points
		if (fEnableVisibleTurningPointsOption) {
			addVisibleTurningPointsOption(dialogComposite);
			fIsMainPlotButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean mainPlot = fIsMainPlotButton.getSelection();
					// The combo index equals the count minus 2, so index 4 shows 6 and index 2
					// shows 4. Checking the box moves a plot at 4 to 6, unchecking moves one at 6
					// back to 4, and any other count is left alone.
					if (mainPlot && fVisibleTurningPoints == 4) {
						fVisibleTurningPointsCombo.select(4);
					} else if (!mainPlot && fVisibleTurningPoints == 6) {
						fVisibleTurningPointsCombo.select(2);
					}
				}
			});
		}

		// plot detection with characters
		addCentralCharactersControls(dialogComposite);
		
		return dialogComposite;
	}
	
	private void addCentralCharactersControls(Composite dialog) {
		Composite plotCharactersArea = new Composite(dialog, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.horizontalSpan = 2;
		plotCharactersArea.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0; 
		layout.marginHeight = 0;
		plotCharactersArea.setLayout(layout);
		
		Label label = new Label(plotCharactersArea, SWT.WRAP);
		label.setText(fI18n.format(Messages.PLOTS_PANEL_PLOT_CHARACTERS_LABEL));
		
		fPlotCharactersText = new AutoGrowingCharacterListText(plotCharactersArea, fDocument) {
			@Override
			protected void updateLayout() {
				// Repacks the shell as the text grows, but only once the shell is visible, so the
				// dialog's initial sizing is left alone.
				Shell shell = getShell();
				if (shell != null && !shell.isDisposed() && shell.isVisible())
					shell.pack();
			}
			@Override
			protected void updateCharacterList() {
				// After the list changes, this re-enables or disables the automatic-detection
				// checkbox to match the new characters.
				super.updateCharacterList();
				updateAutomaticPlotDetectionCheckmark();
			}
		};
		fPlotCharactersText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		String toolTip = fI18n.format(Messages.PLOTS_PANEL_PLOT_CHARACTERS_TOOL_TIP);
		ToolTipUtils.setOptionalToolTip(toolTip, label);
		ToolTipUtils.setOptionalToolTip(toolTip, fPlotCharactersText);

		// Clicks do not edit the text directly. A mouse down or a double click clears doit and
		// opens DefinePlotCharactersDialog instead.
		Listener editorOpener = new Listener() {
			public void handleEvent(Event e) {
				e.doit = false;
				runDefinePlotCharactersDialog();
			}
		};
		fPlotCharactersText.addListener(SWT.MouseDown, editorOpener);
		fPlotCharactersText.addListener(SWT.MouseDoubleClick, editorOpener);
		// Binds the text to the cloned main-character and list properties, the same objects the
		// nested dialog receives.
		fPlotCharactersText.setProperties(fMainCharacter, fCharacterList);

		if (fDocument.automaticPlotDetectionPossible()) {
			fAutomaticPlotDetectionButton = new Button(plotCharactersArea, SWT.CHECK);
			PropertyInfo prop = ScriptElementFactory.kAutomaticPlotDetectionPropertyInfo;
			fAutomaticPlotDetectionButton.setText(prop.getLocalizedName(fI18n));
			ToolTipUtils.setOptionalToolTip(prop.getLocalizedDescription(fI18n), fAutomaticPlotDetectionButton);
			fAutomaticPlotDetectionButton.setSelection(fAutomaticallyDetectPlot);
			// The updateCharacterList hook does nothing while this button is null, so the enabled
			// state is set here once the button exists.
			updateAutomaticPlotDetectionCheckmark();
		}
	}
	
	private void addVisibleTurningPointsOption(Composite parent) {
		// label
		Label label = new Label(parent, SWT.NONE);
		label.setText(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_VISIBLE_TURNING_POINTS));
		
		// combo box
		fVisibleTurningPointsCombo = new MenuCombo(parent, fI18n);
		// Adds five entries, "2" to "6", so entry index i shows i + 2.
		for (int i = 2; i <= 6; i++)
			fVisibleTurningPointsCombo.add(Integer.toString(i));
		fVisibleTurningPointsCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		fVisibleTurningPointsCombo.select(fVisibleTurningPoints - 2);
		fVisibleTurningPointsCombo.setEnabled(fEnableVisibleTurningPointsOption);
		fVisibleTurningPointsCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Applies the inverse of that mapping: for example, index 3 stores 5.
				fVisibleTurningPoints = fVisibleTurningPointsCombo.getSelectionIndex() + 2;
			}
		});
		
		// info
		Label infoLabel = new Label(parent, SWT.WRAP);
		infoLabel.setFont(WidgetFactory.getSystemSmallFont());
		infoLabel.setForeground(infoLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		infoLabel.setText(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_VISIBLE_TURNING_POINTS_INFO));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A fixed, scaled width makes the wrapping info text break into lines instead of widening
		// the dialog.
		data.widthHint = WidgetFactory.getScaledSize(300);
		data.horizontalSpan = 2;
		infoLabel.setLayoutData(data);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		//create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, fI18n.format(Messages.GENERAL_OK), true);
		createButton(parent, IDialogConstants.CANCEL_ID, fI18n.format(Messages.GENERAL_CANCEL), false);		
	}
	
	@Override
	protected void okPressed() {
		fPlotName = fNameText.getText();
		fIsMainPlot = fIsMainPlotButton.getSelection();
		// Without the checkbox the result is true. Otherwise it is the box's selection, even if
		// the box is disabled.
		fAutomaticallyDetectPlot = fAutomaticPlotDetectionButton == null || fAutomaticPlotDetectionButton.getSelection();
		// The widgets are read before super.okPressed, which closes the dialog.
		super.okPressed();
	}
	
	public String getPlotName() {
		return fPlotName;
	}
	
	public boolean isMainPlot() {
		return fIsMainPlot;
	}
	
	/**
	 * Returns the constructor default of 6 or 4 unless the turning-points combo existed and was
	 * changed.
	 */
	public int getVisibleTurningPoints() {
		return fVisibleTurningPoints;
	}
	
	public ColorProperty getPlotColor() {
		return fPlotColor;
	}
	
	public ReferenceProperty getMainCharacter() {
		return fMainCharacter;
	}
	
	public ReferenceListProperty getCharacterList() {
		return fCharacterList;
	}
	
	public OptionProperty getPlotDetectionMode() {
		return fPlotDetectionMode;
	}
	
	public boolean automaticallyDetectPlot() {
		return fAutomaticallyDetectPlot;
	}
	
	private void runDefinePlotCharactersDialog() {
		// Passes the current name text and checkbox state rather than the stored fields, so
		// unconfirmed edits are shown. It also passes the dialog's cloned properties, and the
		// result of open() is not used.
		DefinePlotCharactersDialog dialog = new DefinePlotCharactersDialog(getShell(), fDocument, 
											fNameText.getText(), fIsMainPlotButton.getSelection(),
											fMainCharacter, fCharacterList,
											fPlotDetectionMode, 
											new String[] { fI18n.format(Messages.GENERAL_OK), fI18n.format(Messages.GENERAL_CANCEL) });
		dialog.open();
	}
	
	private boolean enableAutomaticPlotDetection() {
		// Returns true when at least one entry in the list is an existing character, or when the
		// main character is found among the document's characters; either one is enough.
		return fDocument.countExistingCharacters(fCharacterList.getValue()) > 0 || 
		fDocument.getCharacters().find(fMainCharacter.getValue()) != null;
	}
	private void updateAutomaticPlotDetectionCheckmark() {
		// Returns early when automatic detection is unavailable, when called from
		// updateCharacterList before the button is created, or after disposal.
		if (fAutomaticPlotDetectionButton == null || fAutomaticPlotDetectionButton.isDisposed())
			return;
		fAutomaticPlotDetectionButton.setEnabled(enableAutomaticPlotDetection());
	}
}
