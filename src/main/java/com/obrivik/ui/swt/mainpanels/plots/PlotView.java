/*
 * Builds an SWT property panel for a plot element of a script document. Besides the description
 * and color editors, it shows a main-plot checkbox, a plot-character list with automatic plot
 * detection controls, a plot-curve group and a references group. The plot-curve group holds eight
 * turning-point direction editors, each followed by a description editor. The constructor
 * registers listeners on the document; setElement swaps the shown element, moves the
 * main-character listener to it and refreshes the checkbox, link text, curve view and character
 * list. Curve-related editors are shown and enabled according to bit 0x1000 of the feature set's
 * visible and enabled masks. Step, scene or frame changes schedule a delayed recount of manual
 * plot assignments, which decides whether the remove-manual-assignments button is enabled.
 */
package com.obrivik.ui.swt.mainpanels.plots;

import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.dialogs.DefinePlotCharactersDialog;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesView;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesViewWithReferences;
import com.obrivik.ui.swt.mainpanels.util.CurveView;
import com.obrivik.ui.swt.util.AskIfAgainMessageDialog;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

// ------------------------------------------------------------------------------------------------------------------

public class PlotView extends ElementPropertiesViewWithReferences
{
	/**
	 * Document whose plots are edited; the two document listeners registered in the constructor
	 * are removed again in disposed.
	 */
	private final ScriptDocument					fDocument;
	private Button									fMainPlotButton;
	private CurveView								fCurveView;
	/**
	 * Listens to the document's PLOT property so the checkbox follows main-plot changes made
	 * elsewhere.
	 */
	private PropertyListener						fMainPlotListener;
	private AutoGrowingCharacterListText			fPlotCharactersText;
	/**
	 * Registered only on the element currently shown; setElement detaches it from the old element
	 * before attaching it to the new one.
	 */
	private PropertyListener						fMainCharacterListener;				//!< watches main character changes to update link text
	private Button									fAutomaticPlotDetectionButton;
	private Button									fRemoveManualAssignmentButton;
	/**
	 * Reacts to structural and plot changes anywhere in the document and to level activation
	 * changes.
	 */
	private ScriptDocumentListener					fDocumentListener;
	/**
	 * Link text depends on the current element's main character and is rebuilt by
	 * updatePlotCurveLabelText.
	 */
	private Link									fPlotCurveLabelLink;
	
	
	// --------------------------------------------------------------------------------------------------------------

	public		PlotView(final Composite parent, int style, final ScriptDocument document) 
	{
		// The base class provides fI18n, which every label below is formatted with, so it must run
		// first.
		super(parent, style, document.getI18n());
		fDocument = document;
		
		addPropertyEditor(getPropertyGroup(fI18n.format(Messages.PLOTS_PANEL_DESCRIPTION)), document, false);
		Composite register = getPropertyGroup(fI18n.format(Messages.PLOTS_PANEL_PROPERTIES));
		addPropertyEditor(register, ScriptElementFactory.kPlotColorPropertyInfo);

		// Main-Plot checkbox
		fMainPlotListener = new PropertyListener() 
		{			
			public void propertyChanged(PropertyEvent event) 
			{
				updateMainPlotCheckmark();				
			}
			
			public void propertyAboutToChange(PropertyEvent event) 
			{			
			}
		};
		// Registered on the document rather than the element, because the main plot is a
		// document-level setting.
		fDocument.addPropertyListener(PropertyIDs.PLOT, fMainPlotListener);

		fMainPlotButton = new Button(this, SWT.CHECK);
		fMainPlotButton.setText(fI18n.format(Messages.PLOT_PROPERTY_DIALOG_IS_MAIN_PLOT));
		// Starts disabled; updateMainPlotCheckmark enables it once a non-null element is shown.
		fMainPlotButton.setEnabled(false);
		fMainPlotButton.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				// Checking makes the shown plot the main plot; unchecking clears the main plot
				// entirely by passing null, not just for this plot.
				if(fMainPlotButton.getSelection())
					document.setMainPlot(this, (Plot)getElement());
				else
					document.setMainPlot(this, null);
			}
		});
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.PLOTS_PANEL_SET_MAIN_PLOT_TOOL_TIP), fMainPlotButton);
		addControl(register, fMainPlotButton);
		
		// Plot Char
		Composite automaticPlotDetectionGroup = getPropertyGroup(fI18n.format(Messages.PLOTS_PANEL_DEFINE_PLOT_VIA_CHARACTERS));

		Label label = new Label(this, SWT.WRAP);
		label.setText(fI18n.format(Messages.PLOTS_PANEL_PLOT_CHARACTERS_LABEL));
		addControl(automaticPlotDetectionGroup, label);
		
		fPlotCharactersText = new AutoGrowingCharacterListText(this, fDocument)
		{
			protected void updateLayout()
			{
				getParent().changed(new Control[]{this});	// update scroll content size
				PlotView.this.updateLayout();				// update scolled form size
			}

			protected void updateCharacterList()
			{
				super.updateCharacterList();
				// Enabling of automatic detection depends on which characters exist, so it is
				// re-evaluated each time the character list text is refreshed.
				updateAutomaticPlotDetectionCheckmark();
			}
		};
		addControl(automaticPlotDetectionGroup, fPlotCharactersText);
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.PLOTS_PANEL_PLOT_CHARACTERS_TOOL_TIP), fPlotCharactersText);
		Listener listener = new Listener()
		{
			public void handleEvent(Event event)
			{
				// The text is not edited directly: the event is flagged with doit = false and
				// every click opens the define-characters dialog instead.
				event.doit = false;
				runDefinePlotCharactersDialog();
			}
		};
		// Both single and double clicks are routed to the same dialog listener.
		fPlotCharactersText.addListener(SWT.MouseDown, listener);
		fPlotCharactersText.addListener(SWT.MouseDoubleClick, listener);
		fMainCharacterListener = new PropertyListener()
		{				
			public void propertyChanged(PropertyEvent event) 
			{
				updatePlotCurveLabelText();				
			}		
			public void propertyAboutToChange(PropertyEvent event){}
		};
		
		// The returned button is kept so updateAutomaticPlotDetectionCheckmark can toggle its
		// enabled state when the character list changes.
		fAutomaticPlotDetectionButton = addPropertyEditor(automaticPlotDetectionGroup, ScriptElementFactory.kAutomaticPlotDetectionPropertyInfo);
		fRemoveManualAssignmentButton = new Button(this, SWT.PUSH);
		fRemoveManualAssignmentButton.setText(fI18n.format(Messages.PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS));
		// Left-aligned and not grabbing extra space, so the button keeps its natural size.
		GridData gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		fRemoveManualAssignmentButton.setLayoutData(gridData);
		fRemoveManualAssignmentButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				removeManualPlotAssignments();
			}
		});
		addControl(automaticPlotDetectionGroup, fRemoveManualAssignmentButton);
		
		// Initial visibility; it is re-evaluated in activatedLevelsChanged.
		checkShowRemoveManualAssignments();

		fDocumentListener = new ScriptDocumentAdapter() 
		{				
			public void propertyChanged(ScriptElement element, PropertyEvent event) 
			{			
				// Only PLOT property changes matter; other property edits on steps, scenes or
				// frames do not trigger a recount.
				if(event.getProperty().getID() == PropertyIDs.PLOT)
					checkElementType(element);
			}
			public void elementRemoved(ScriptElement parentElement, ScriptElementList list, int position, ScriptElement element)
			{
				checkElementType(element);
			}
			public void elementAdded(ScriptElement parentElement, ScriptElementList list, int position, ScriptElement element)
			{				
				checkElementType(element);
			}
			// Level activation can change both which editors are visible and whether automatic
			// detection is possible, so both are refreshed.
			public void activatedLevelsChanged()
			{
				updatePropertyVisibility();
				checkShowRemoveManualAssignments();
			}
			
			private void checkElementType(ScriptElement element)
			{
				// Other element types are ignored; many events in a row collapse into one delayed
				// recount through scheduleManualPlotAssignmentCheck.
				if(		element instanceof Step
					||	element instanceof Scene
					||	element instanceof Frame
					)
				{
					// recount manual plot assignments later via timer
					scheduleManualPlotAssignmentCheck();
				}
			}
			// Rebinding the same plot lets editors that use TurningPointResolver look up the
			// turning points again after the set changed; other plots are ignored.
			public void turningPointsChanged(Plot plot)
			{
				if(plot == getElement())
					setPropertyContainer(plot);
			}
		};
		fDocument.addListener(fDocumentListener);

		Composite curveGroup = getPropertyGroup(fI18n.format(Messages.PLOTS_PANEL_PLOT_CURVE));
		
		fPlotCurveLabelLink = new Link(this, SWT.WRAP);
		fPlotCurveLabelLink.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// The page name comes from the localized messages and is appended to the wiki base
				// before opening in the external browser.
				ObriVik.openLinkInExternalBrowser(ObriVik.sWikiBase + fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_MAIN_CHARACTER));
			}
		});
		addControl(curveGroup, fPlotCurveLabelLink);
		// Called before any element is set, so the link starts with the generic text.
		updatePlotCurveLabelText();
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kOldLivePropertyInfo);
		addPropertyEditor(curveGroup, ScriptElementFactory.kOldLiveDescriptionPropertyInfo);
		
		// Each direction editor is paired with a description editor that uses the same property
		// info. Only the TurningPointResolver differs, with positions 0 to 7 in
		// Plot.kTurningPointStationIndex, so each description edits its own turning point.
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kImpulseDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_IMPULSE));
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(0));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kPlotPointOneDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_PLOT_POINT_ONE), true);
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(1));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kPinchPointOneDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_PINCH_POINT_ONE));
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(2));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kMidPointDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_MIDPOINT));
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(3));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kPinchPointTwoDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_PINCH_POINT_TWO));
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(4));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kPlotPointTwoDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_PLOT_POINT_TWO), true);
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(5));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kKlimaxDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_CLIMAX));
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(6));
		
		addPropertyEditorWithSpacing(curveGroup, ScriptElementFactory.kLastTwistDirectionPropertyInfo, fI18n.format(Messages.PLOTS_PANEL_WIKI_LINK_LAST_TWIST));
		addPropertyEditor(curveGroup, ScriptElementFactory.kTurningPointDescriptionPropertyInfo, new TurningPointResolver(7));
		
		// The curve view gets its element and label in setElement; its visibility and enabling
		// follow bit 0x1000 like the curve group.
		fCurveView = new CurveView(this, 5);
		addControl(curveGroup, fCurveView);
		
		addReferencesGroup(document);

		// Runs after all controls and groups have been added so the layout covers them all.
		initLayout();
	}
	
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected void		updatePropertyVisibility() 
	{
		// Bit 0x1000 of the visible feature mask decides whether the curve view and the whole
		// plot-curve group are shown.
		boolean visible = (ObriVik.getFeatureSet().getVisibleFeatures() & 0x1000) != 0;
		WidgetFactory.setControlVisible(fCurveView, visible);
		setGroupVisible(fI18n.format(Messages.PLOTS_PANEL_PLOT_CURVE), visible);

		// The base class then applies its own visibility handling for the remaining editors.
		super.updatePropertyVisibility();
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected void		updatePropertyEnabledStatus()
	{
		// Uses the enabled mask, not the visible mask, so the curve can be shown yet disabled.
		fCurveView.setEnabled((ObriVik.getFeatureSet().getEnabledFeatures() & 0x1000) != 0);

		super.updatePropertyEnabledStatus();
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected boolean	showPropertyEditor(int propertyID, PropertyContainerResolver resolver)
	{
		// properties that belong to the plot curve feature
		if(		propertyID == PropertyIDs.MAIN_CHARACTER 
			||	propertyID == PropertyIDs.OLD_LIVE_QUALITY
			||	propertyID == PropertyIDs.IMPULSE_DIRECTION
			||	propertyID == PropertyIDs.PLOT_POINT_ONE_DIRECTION
			||	propertyID == PropertyIDs.PINCH_POINT_ONE_DIRECTION
			||	propertyID == PropertyIDs.MID_POINT_DIRECTION
			||	propertyID == PropertyIDs.PINCH_POINT_TWO_DIRECTION
			||	propertyID == PropertyIDs.PLOT_POINT_TWO_DIRECTION
			||	propertyID == PropertyIDs.KLIMAX_DIRECTION
			||	propertyID == PropertyIDs.LAST_TWIST_DIRECTION
			||	propertyID == PropertyIDs.OLD_LIVE_DESCRIPTION
			||	propertyID == PropertyIDs.TURNING_POINT_DESCRIPTION
			||	propertyID == PropertyIDs.NEW_LIVE_DESCRIPTION
			)
		{
			// With the curve feature hidden, every curve-related editor in the list above is
			// hidden regardless of the element.
			if((ObriVik.getFeatureSet().getVisibleFeatures() & 0x1000) == 0)
				return false;
			else
			{
				ScriptElement correspondingElement = getElement();
				// Without a plot to inspect, curve editors default to visible.
				if(correspondingElement == null || !(correspondingElement instanceof Plot))
					return true;

				Plot plot = (Plot) correspondingElement;

				// Only TURNING_POINT_DESCRIPTION consults this array. The other curve properties
				// leave this block without returning, pass the checks below and end in the base
				// class.
				boolean[] visibility = plot.getTurningPointVisibility();
				if(propertyID == PropertyIDs.TURNING_POINT_DESCRIPTION)
				{
					if(resolver != null)
					{
						// Maps the plot to the description's turning point. A null result (no
						// turning point with that station) or the plot itself (returned after an
						// exception) is not a TurningPoint, so the editor stays visible.
						PropertyContainer pc = resolver.resolvePropertyContainer(plot);
						if(pc instanceof TurningPoint)
							return Plot.isTurningPointVisible(((TurningPoint)pc).getStationIndex(),visibility);
					}
					return true;
				}
			}
		}
		
		// Shown only when the climax direction option has value 0. If that property is missing,
		// action stays -1 and the editor is hidden; with no element it is hidden as well.
		if(propertyID == PropertyIDs.HAPPY_END_TYPE)
		{
			ScriptElement correspondingElement = getElement();
			if(correspondingElement == null)
				return false;
			
			int action = -1;
			OptionProperty prop = (OptionProperty) correspondingElement.findProperty(PropertyIDs.KLIMAX_DIRECTION);
			if(prop != null)
				action = prop.getValue();                         
	
			return action == 0;
		}
		
		// Shown only while the document reports automatic detection as possible, matching the
		// remove button's visibility.
		if(propertyID == PropertyIDs.AUTOMATIC_PLOT_DETECTION)
			return fDocument.automaticPlotDetectionPossible();
		
		return super.showPropertyEditor(propertyID, resolver);
	}
	
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected boolean	enablePropertyEditor(int propertyID, PropertyContainerResolver resolver)
	{
		if(		propertyID == PropertyIDs.MAIN_CHARACTER 
			||	propertyID == PropertyIDs.OLD_LIVE_QUALITY
			||	propertyID == PropertyIDs.IMPULSE_DIRECTION
			||	propertyID == PropertyIDs.PLOT_POINT_ONE_DIRECTION
			||	propertyID == PropertyIDs.PINCH_POINT_ONE_DIRECTION
			||	propertyID == PropertyIDs.MID_POINT_DIRECTION
			||	propertyID == PropertyIDs.PINCH_POINT_TWO_DIRECTION
			||	propertyID == PropertyIDs.PLOT_POINT_TWO_DIRECTION
			||	propertyID == PropertyIDs.KLIMAX_DIRECTION
			||	propertyID == PropertyIDs.LAST_TWIST_DIRECTION
			||	propertyID == PropertyIDs.OLD_LIVE_DESCRIPTION
			||	propertyID == PropertyIDs.TURNING_POINT_DESCRIPTION
			||	propertyID == PropertyIDs.NEW_LIVE_DESCRIPTION
			)
		{
			// Curve editors are enabled purely by bit 0x1000 of the enabled mask, with no
			// per-element check.
			return (ObriVik.getFeatureSet().getEnabledFeatures() & 0x1000) != 0;
		}
		
		if(propertyID == PropertyIDs.AUTOMATIC_PLOT_DETECTION)
			return enableAutomaticPlotDetection();
		
		return super.enablePropertyEditor(propertyID, resolver);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	private boolean		enableAutomaticPlotDetection()
	{
		// True if at least one referenced plot character still exists in the document, or if the
		// main character is found among the document's characters. For example, a list naming only
		// removed characters plus a removed main character gives false.
		ScriptElement correspondingElement = getElement();
		if(correspondingElement == null)
			return false;
		
		ReferenceListProperty plotCharList 	= (ReferenceListProperty) correspondingElement.findProperty(PropertyIDs.CHARACTER_LIST);
		ReferenceProperty mainChar 			= (ReferenceProperty) correspondingElement.findProperty(PropertyIDs.MAIN_CHARACTER);
		
		// A missing element or a missing character-list or main-character property disables
		// detection.
		if(plotCharList == null || mainChar == null)
			return false;
		else
			return fDocument.countExistingCharacters(plotCharList.getValue()) > 0 || fDocument.getCharacters().find(mainChar.getValue()) != null;
	}
	
	// --------------------------------------------------------------------------------------------------------------

	protected boolean	propertyAffectsPropertyVisibility(int propertyID)
	{
		// Lists the eight direction properties. KLIMAX_DIRECTION must stay in the list because
		// showPropertyEditor reads it to decide whether HAPPY_END_TYPE is shown.
		return		propertyID == PropertyIDs.IMPULSE_DIRECTION
				||	propertyID == PropertyIDs.PLOT_POINT_ONE_DIRECTION
				||	propertyID == PropertyIDs.PINCH_POINT_ONE_DIRECTION
				||	propertyID == PropertyIDs.MID_POINT_DIRECTION
				||	propertyID == PropertyIDs.PINCH_POINT_TWO_DIRECTION
				||	propertyID == PropertyIDs.PLOT_POINT_TWO_DIRECTION
				||	propertyID == PropertyIDs.KLIMAX_DIRECTION
				||	propertyID == PropertyIDs.LAST_TWIST_DIRECTION
				;
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected void		disposed()
	{
		// Removing both document listeners stops the document from calling back into this disposed
		// panel.
		super.disposed();
		
		fDocument.removePropertyListener(fMainPlotListener);
		fDocument.removeListener(fDocumentListener);
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	private void		updateMainPlotCheckmark()
	{
		if(fMainPlotButton.isDisposed())
			return;		// may be called after the widget was disposed

		final ScriptElement plot = getElement();
		
		fMainPlotButton.setEnabled(plot != null);
		// Checked only when an element is shown and it is the very object the document holds as
		// main plot.
		fMainPlotButton.setSelection(plot != null && plot == fDocument.getMainPlot());
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	private void		updateAutomaticPlotDetectionCheckmark()
	{
		// Guards against calls from the character-list text after this panel's widgets are gone.
		if(fAutomaticPlotDetectionButton.isDisposed())
			return;
		
		fAutomaticPlotDetectionButton.setEnabled(enableAutomaticPlotDetection());
	}

	// --------------------------------------------------------------------------------------------------------------

	private void		runDefinePlotCharactersDialog()
	{
		// Without an element there are no properties to hand to the dialog.
		if(getElement() == null)
			return;
		
		ReferenceListProperty charList = (ReferenceListProperty) getElement().findProperty(PropertyIDs.CHARACTER_LIST);
		ReferenceProperty mainChar = (ReferenceProperty) getElement().findProperty(PropertyIDs.MAIN_CHARACTER);
		OptionProperty automaticPlotDetection = (OptionProperty) getElement().findProperty(PropertyIDs.AUTOMATIC_PLOT_DETECTION_MODE);
		
		// The dialog is told whether this plot is the main plot and receives the element's
		// property objects together with localized OK and Cancel labels.
		boolean isMainPlot = (fDocument.getMainPlot() == getElement());
		new DefinePlotCharactersDialog(getShell(), fDocument, getElement().getName(), isMainPlot, mainChar, charList, automaticPlotDetection,
										new String[]{fI18n.format(Messages.GENERAL_OK), fI18n.format(Messages.GENERAL_CANCEL)}).open();
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	private void		removeManualPlotAssignments()
	{
		ScriptElement plot = getElement();
		
		if(plot == null)
			return;
		
		// The localized question contains a %Name% placeholder that is replaced by the plot's
		// name.
		String question = fI18n.format(Messages.PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_QUESTION).replace("%Name%", plot.getName()); //$NON-NLS-1$
		
		// The confirmation is only shown while the stored preference still asks for it; otherwise
		// removal proceeds directly.
		if(OneTimeInfos.getConfirmRemoveManualPlotAssignments())
		{
			AskIfAgainMessageDialog dialog = 
				new AskIfAgainMessageDialog(
					getShell(), fI18n, 
					fI18n.format(Messages.PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_TITLE), null, 
					question, MessageDialog.QUESTION,
					new String[]
                    {
						fI18n.format(Messages.GENERAL_CANCEL),
						fI18n.format(Messages.PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS_BUTTON_LABEL),
                    },
					0);
			// Button 0 is Cancel and also the default; only button 1 (remove) continues, so
			// closing the dialog aborts too.
			int ret = dialog.open();
			if(ret != 1)
				return;
			
			// remember the user's choice
			if(!dialog.getAskAgain())
				OneTimeInfos.setConfirmRemoveManualPlotAssignments(false);
		}
		
		
		try
		{
			// All changes across steps are grouped into one compound edit labelled with the button
			// text; finally closes the edit even if a removal throws.
			fDocument.startCompoundEdit();
			UUID plotID = plot.getID();
			// Each top-level step is processed recursively, so scenes and frames below steps are
			// covered too.
			for (ScriptElement step : fDocument.getSteps())
				removePlotassignment(step, plotID);
		}
		finally
		{
			fDocument.endCompoundEdit(fI18n.format(Messages.PLOTS_PANEL_REMOVE_MANUAL_ASSIGNMENTS));
		}
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	private void		removePlotassignment(ScriptElement element, UUID plotID)
	{
		// A plot without an ID cannot match any reference, so nothing is touched.
		if (plotID == null)
			return;

		// Children are processed first; then the element's own PLOT reference list is handled.
		if (element.hasChildren())
		{
			for(ScriptElement child : element.getChildren())
				removePlotassignment(child, plotID);
		}
		
		ReferenceListProperty parens = (ReferenceListProperty) element.findProperty(PropertyIDs.PLOT);
		if (parens == null)
			return;
		
		List<Reference> curIDs = parens.getValue();
		// Passes the mask of both manual flags so that both manual inclusions and manual
		// exclusions of this plot are removed from the list.
		ReferenceListProperty.removeReferenceFromList(curIDs, plotID, ReferenceListProperty.MANUAL_INCLUSION | ReferenceListProperty.MANUAL_EXCLUSION);
		
		// The list is written back only when at least one remaining reference counts as visible in
		// plots and story; otherwise setValue is not called.
		if (fDocument.countVisibleInPlotsAndStory(curIDs) > 0 )
			parens.setValue(this, curIDs);
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	private int		countManualPlotAssignments(ScriptElement element, UUID plotID)
	{
		// Sums the counts of the whole subtree; each element adds at most 1.
		int retval = 0;

		if (element.hasChildren())
		{
			for(ScriptElement child : element.getChildren())
				retval += countManualPlotAssignments(child, plotID);
		}

		ReferenceListProperty parens = (ReferenceListProperty) element.findProperty(PropertyIDs.PLOT);
		if (parens == null)
			return retval;
		
		List<Reference> curIDs = parens.getValue();
		// Scans from the last reference backward and stops at the first match, so only the last
		// reference to plotID is checked. For example, with [A manual, B, A automatic], the
		// automatic A is found and 0 is added.
		int i = (0 + curIDs.size()) - 1;
		while (i >= 0)
		{
			Reference reference = curIDs.get(i);
			if (!plotID.equals(reference.getValue()))
			{
				--i;
				continue;
			}
			
			if (reference.isManualInclusion() || reference.isManualExclusion())
				++retval;
			break;
		}

		return retval;
	}
	
	
    /**
     * Keeps at most one pending timer, so a burst of document events triggers a single recount.
     */
    private boolean fManualPlotAssignmentCheckScheduled = false;

    private void scheduleManualPlotAssignmentCheck()
    {
        if(fManualPlotAssignmentCheckScheduled)
            return;

        fManualPlotAssignmentCheckScheduled = true;

        // The recount runs 500 milliseconds later on the UI thread. The flag is cleared first so
        // events arriving during or after the run can schedule the next check.
        getDisplay().timerExec(500, new Runnable()
        {
            public void run()
            {
                fManualPlotAssignmentCheckScheduled = false;

                // The panel or button may have been disposed while the timer was pending.
                if(isDisposed() || fRemoveManualAssignmentButton == null || fRemoveManualAssignmentButton.isDisposed())
    				return;

                checkManualAssignmentsExist();
            }
        });
    }
    
    
    private void checkManualAssignmentsExist()
    {
		// Counts manual assignments of the shown plot across all step subtrees; with no element
		// the count stays 0 and the button is disabled.
		int manualAssignmentCount = 0;
		ScriptElement plot = getElement();
		if(plot != null)
		{
			UUID plotID = plot.getID();
			for(ScriptElement step : fDocument.getSteps())
				manualAssignmentCount += countManualPlotAssignments(step, plotID);
		}
		fRemoveManualAssignmentButton.setEnabled(manualAssignmentCount > 0);
    }

    // --------------------------------------------------------------------------------------------------------------
	
	private void checkShowRemoveManualAssignments()
	{
		// Visibility follows whether the document allows automatic detection; enabling is handled
		// separately by checkManualAssignmentsExist.
		boolean show = fDocument.automaticPlotDetectionPossible();
		WidgetFactory.setControlVisible(fRemoveManualAssignmentButton, show);
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	private void updatePlotCurveLabelText()
	{
		String mainCharacterName = null;
		
		// get name of main character
		ScriptElement plot = getElement();
		if(plot != null)
		{
			ReferenceProperty mainCharacterProperty =
				(ReferenceProperty) plot.findProperty(PropertyIDs.MAIN_CHARACTER);
			// The main character value is turned into a display name through the document's
			// main-character option info.
			mainCharacterName = fDocument.getMainCharacterOptionPropertyInfo().getOptionNameForValue(mainCharacterProperty.getValue());
		}

		String linkText;
		// A null or empty name gives the generic text; otherwise %Name% in the localized pattern
		// is replaced by the character's name.
		if(mainCharacterName == null || mainCharacterName.length() <= 0)
			linkText = fI18n.format(Messages.PLOTS_PANEL_DRAMATIC_ARC_LOOKING_FROM);
		else
			linkText = fI18n.format(Messages.PLOTS_PANEL_DRAMATIC_ARC_LOOKING_FROM_PATTERN).replace("%Name%", mainCharacterName);  
			
		fPlotCurveLabelLink.setText(linkText);
		
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public void updateCharactersList()
	{
		// Refreshing the text also re-evaluates the automatic-detection enabling through the
		// override in the constructor.
		fPlotCharactersText.updateCharacterList();
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	public void setElement(ScriptElement element, boolean readOnly)
	{
		// The listener is detached from the previous element before switching, so edits to that
		// element no longer update this link.
		ScriptElement oldElement = getElement();
		if(oldElement != null)
			oldElement.removePropertyListener(fMainCharacterListener);
		
		super.setElement(element, readOnly);
		
		// These refreshes run after super.setElement so that getElement already returns the new
		// element.
		updateMainPlotCheckmark();
		updatePlotCurveLabelText();
		fCurveView.setElement(element, fI18n.format(Messages.PLOTS_PANEL_PLOT_CURVE_LABEL));

		if(element != null)
		{
			// Watches only the new element's MAIN_CHARACTER so the link text follows renames and
			// reassignment.
			element.addPropertyListener(PropertyIDs.MAIN_CHARACTER, fMainCharacterListener);
			ReferenceProperty mainCharProp = (ReferenceProperty) element.findProperty(PropertyIDs.MAIN_CHARACTER);
			ReferenceListProperty charList = (ReferenceListProperty) element.findProperty(PropertyIDs.CHARACTER_LIST);
			fPlotCharactersText.setProperties(mainCharProp, charList);
		}
		else
		{
			// Clearing the properties leaves the character text with nothing to show.
			fPlotCharactersText.setProperties(null, null);
		}
		
		// The remove button's enabled state is recomputed for the new plot after the timer delay.
		scheduleManualPlotAssignmentCheck();

		super.setElement(element, readOnly);
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	static class	TurningPointResolver implements ElementPropertiesView.PropertyContainerResolver
	{
		/**
		 * Holds the actual station index looked up in the table, not the 0 to 7 position passed to
		 * the constructor.
		 */
		private final int			fStationIndex;
		
		public			TurningPointResolver(int stationIndex)
		{
			super();
			// The argument is a position into Plot.kTurningPointStationIndex; the table entry is
			// stored and later compared with TurningPoint.getStationIndex.
			fStationIndex = Plot.kTurningPointStationIndex[stationIndex];
		}
		
		public	PropertyContainer		resolvePropertyContainer(PropertyContainer pc)
		{
			try
			{
				// Linear search over the plot's turning points; children that are not TurningPoint
				// objects are skipped, and null is returned if no station matches.
				for(ScriptElement child : ((Plot)pc).getTurningPoints())
				{
					if(!(child instanceof TurningPoint))
						continue;
					TurningPoint tp = (TurningPoint) child;
					
					if(tp.getStationIndex() == fStationIndex)
						return tp;
				}
				return null;
			}
			catch(Throwable e)
			{
				// Any throwable, for example a container that is not a Plot, is logged at debug
				// level and the container itself is returned; showPropertyEditor then treats the
				// description as visible.
				Logger.getLogger(TurningPointResolver.class)
					.debug("Failed to resolve TurningPoint at station index " + fStationIndex + " for container " + pc + ".", e);
				return pc;
			}
		}
	}

}
