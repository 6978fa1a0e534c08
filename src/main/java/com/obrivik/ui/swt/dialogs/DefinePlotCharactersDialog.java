package com.obrivik.ui.swt.dialogs;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Character;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.util.AddCharacterAction;
import com.obrivik.ui.swt.mainpanels.util.CharacterPropertiesDialog;
import com.obrivik.ui.swt.mainpanels.util.PropertyTableContentProvider;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This dialog picks a plot's main character, its additional characters and its detection mode. All
 * edits go to clones of the passed properties. Only OK writes them back, as one compound edit, so
 * Cancel leaves the originals untouched. The third button creates a new character without closing
 * the dialog.
 */
public class DefinePlotCharactersDialog extends MessageDialog
{
	// private members
	private final I18n fI18n;
	private final ScriptDocument fDocument;
	private final String fPlotName;
	private boolean fIsMainPlot;
	private final ReferenceProperty fMainCharacter;
	private final ReferenceProperty fMainCharacterCopy;
	private final ReferenceListProperty fCharacterList;
	private final ReferenceListProperty fCharacterListCopy;
	private final OptionProperty fPlotDetectionMode;
	private final OptionProperty fPlotDetectionModeCopy;
	private final PropertyContainer fPropertyContainer;
	private final PropertyListener fPropertyListener;
	private PropertyTableContentProvider fTableContentProvider;
	private final AddCharacterAction fAddCharacterAction;
	private Composite fAdditionalInfoGroup;
	private final List<Button> fPlotDetectionModeButtons;
	private TableItem fHoverItem;
	private int fHoverColumn;
	private boolean fShowDetailColumns = false;

	/*
	 * constructor requires the script document and the characters of a plot (the
	 * main character and the individual collaborating characters) as well as
	 * the plot's detection mode
	 */
	public DefinePlotCharactersDialog(Shell parentShell, ScriptDocument theDocument, String aPlotName, boolean anIsMainPlot, ReferenceProperty aMainCharacter, ReferenceListProperty aCharacterList,
			OptionProperty aPlotDetectionMode, String[] someErrorMessages)
	{
		// MessageDialog uses the index in this array as the button ID: 0 is OK, 1 is Cancel and 2
		// adds a character, and buttonPressed relies on this. Title, image and message are null
		// because createDialogArea builds the content.
		super(parentShell, null, null, null, MessageDialog.NONE, new String[] {
		theDocument.getI18n().format(Messages.GENERAL_OK),
		theDocument.getI18n().format(Messages.GENERAL_CANCEL),
		theDocument.getI18n().format(Messages.ADD_CHARACTER_ACTION_LABEL) }, IDialogConstants.OK_ID);

		// store properties
		fI18n = theDocument.getI18n();
		fDocument = theDocument;
		fPlotName = aPlotName;
		fIsMainPlot = anIsMainPlot;
		fMainCharacter = aMainCharacter;
		// The clones receive all edits; the originals change only in applyProperties.
		fMainCharacterCopy = aMainCharacter.clone();
		fCharacterList = aCharacterList;
		fCharacterListCopy = aCharacterList.clone();
		fPlotDetectionMode = aPlotDetectionMode;
		fPlotDetectionModeCopy = aPlotDetectionMode.clone();

		// show the detail columns if any reference carries one of their flags
		final int kFlagsDetailColumns = ReferenceListProperty.ONLY_IN_PLOT | ReferenceListProperty.MANUAL_EXCLUSION;
		// 18 is 16 | 2, the flags of the always and never columns. A list carrying either mark
		// opens with those columns shown.
		for (final Reference reference : fCharacterList.getValue())
			if ((reference.getFlags() & kFlagsDetailColumns) != 0)
			{
				fShowDetailColumns = true;
				break;
			}

		// create the action that may be used to create new characters
		fAddCharacterAction = new AddCharacterAction(new ShellProvider()
		{
			@Override
			public Shell getShell()
			{
				return DefinePlotCharactersDialog.this.getShell();
			}
		}, fDocument)
		{
			// This is set in configureCharacterDialog and read in characterCreated, so both must
			// run in that order for the same character.
			private boolean fIsPlotMainCharacter = false;

			@Override
			protected void configureCharacterDialog(CharacterPropertiesDialog aCharacterDialog)
			{
				// determine whether the character will be the new main character
				final ScriptElementList characters = fDocument.getCharacters();
				// A main character ID counts only when it resolves to an existing character. The
				// new character becomes main character only if neither the main character nor any
				// listed reference resolves.
				fIsPlotMainCharacter = characters.find(fMainCharacterCopy.getValue()) == null;
				if (fIsPlotMainCharacter)
				{
					// branch out if the plot already sports at least one plot
					// character
					for (final Reference reference : fCharacterListCopy.getValue())
						if (characters.find(reference.getValue()) != null)
						{
							fIsPlotMainCharacter = false;
							break;
						}
				}

				// tell the dialog
				aCharacterDialog.setIsPlotMainCharacter(fIsPlotMainCharacter);
			}

			// fTableContentProvider is assigned in createDialogArea, and the action only runs from
			// the third button, after that area exists. Changing a copy here fires the property
			// listener.
			@Override
			protected void characterCreated(Character aCharacter)
			{
				// add (or set) the character to the plot characters
				if (fIsPlotMainCharacter)
					fMainCharacterCopy.setValue(this, aCharacter.getID());
				else
					fCharacterListCopy.includeReferenceManually(this, aCharacter.getID());

				// select the character
				fTableContentProvider.selectElement(aCharacter, 0);
			}
		};

		// other initializations
		fPlotDetectionModeButtons = new ArrayList<Button>();

		// use a property container to get notified of any changes
		fPropertyContainer = new PropertyContainer(fI18n);
		// Only the copies are registered, so the listener reacts to edits made in this dialog, not
		// to changes in the originals.
		fPropertyContainer.addProperty(fCharacterListCopy);
		fPropertyContainer.addProperty(fMainCharacterCopy);
		fPropertyContainer.addProperty(fPlotDetectionModeCopy);
		fPropertyListener = new PropertyListener()
		{
			@Override
			public void propertyChanged(PropertyEvent anEvent)
			{
				updateControls();
			}

			@Override
			public void propertyAboutToChange(PropertyEvent anEvent)
			{
				// ignore
			}
		};
		// A change before the dialog area exists finds an empty button list. updateControls also
		// skips the repack while the shell is not visible.
		fPropertyContainer.addPropertyListener(fPropertyListener);

		// the dialog should block the application
		setBlockOnOpen(true);
	}

	// @see
	// org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.
	// Shell)
	@Override
	protected void configureShell(Shell theShell)
	{
		super.configureShell(theShell);

		// give the shell a decent title and ObriVik's icons
		theShell.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_TITLE).replace("%Name%", fPlotName));
		ObriVik.addAppShellIcons(theShell);
	}

	// @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	@Override
	protected void buttonPressed(int theButtonID)
	{
		// apply the properties in case OK was pressed
		if (theButtonID == IDialogConstants.OK_ID)
			applyProperties();

		// the third button adds a character without closing the dialog
		else if (theButtonID == 2)
		{
			// Returning before super.buttonPressed keeps the dialog open after a character is
			// added.
			fAddCharacterAction.run();
			return;
		}

		// pass the event along
		super.buttonPressed(theButtonID);
	}

	// @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	@Override
	protected Control createDialogArea(Composite theParent)
	{
		// create the top-level composite
		final Composite parent = new Composite(theParent, SWT.NONE);
		// The span of two lets the area take the full width of the parent's two-column grid.
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		data.horizontalSpan = 2;
		parent.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		final int kSpacing = 10;
		layout.verticalSpacing = kSpacing;
		parent.setLayout(layout);

		// remember the dialog background color
		final Color kDialogBackgroundColor = parent.getBackground();

		// create the header label
		final Label headerLabel = new Label(parent, SWT.NONE);
		headerLabel.setFont(WidgetFactory.getSystemBoldFont());
		headerLabel.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_HEADER));

		// create the header richtext message field
		final StyledText headerMessageField = new StyledText(parent, SWT.WRAP);
		// Disabled and read-only, the legend takes no focus; the verify listener below also
		// cancels any edit.
		headerMessageField.setEditable(false);
		headerMessageField.setEnabled(false);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		final int kDefHintWidth = 400;
		data.widthHint = kDefHintWidth;
		headerMessageField.setLayoutData(data);
		headerMessageField.setBackground(kDialogBackgroundColor);
		headerMessageField.setMargins(kSpacing, 0, 0, 0);
		final StyledTextEditor headerMessageEditor = new StyledTextEditor(fI18n, headerMessageField);
		headerMessageEditor.addVerifyListener(new TextVerifyListener()
		{
			@Override
			public void verifyStyledTextAction(TextVerifyEvent aVerifyEvent)
			{
				// disable manual edits
				aVerifyEvent.cancel();
			}
		});

		// fill the document
		fillMainInfoDocument(headerMessageEditor);

		// create a helper composite for some extra space at the bottom
		Composite composite = new Composite(parent, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = kDefHintWidth;
		final int kTableHeight = 150;
		data.heightHint = kTableHeight;
		composite.setLayoutData(data);

		// create the character table
		final Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLinesVisible(false);
		table.setHeaderVisible(true);
		// Rows never stay selected, because MouseTracker handles clicks on single cells instead.
		table.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent arg0)
			{
				// deselect any selection
				table.deselectAll();
			}
		});
		fTableContentProvider = new PropertyTableContentProvider(fDocument, false, true)
		{
			@Override
			protected PropertyTableContentProvider.LabelProvider createLabelProvider()
			{
				// use our own label provider
				return new CheckmarkLabelProvider();
			}

			/*
			 * helper to draw action images above a character column
			 */
			class CheckmarkLabelProvider extends PropertyTableContentProvider.LabelProvider
			{
				// icon images for the various marks
				private ImagePack fStar;
				private ImagePack fCircle;
				private ImagePack fCheckmark;
				private ImagePack fCross;

				// a helper class that represents an image pack consisting of the
				// different states for normal, hover, hint
				class ImagePack
				{
					Image normal;
					Image hover;
					Image hint;

					// constructor creates the images for the given icon name
					ImagePack(String anIconName)
					{
						// Each pack creates three images that belong to the label provider and are
						// released in its dispose. The legend images in the info documents come
						// from WidgetFactory.getImage instead and are not disposed here.
						normal = IconFactory.getColumnIcon(anIconName).createImage();
						hover = IconFactory.getColumnIcon(anIconName + " hover").createImage();
						hint = IconFactory.getColumnIcon(anIconName + " hint").createImage();
					}

					// disposes all images
					void dispose()
					{
						normal.dispose();
						hover.dispose();
						hint.dispose();
					}
				}

				/*
				 * constructor
				 */
				CheckmarkLabelProvider()
				{
					// load all images to paint
					fStar = new ImagePack("star");
					fCircle = new ImagePack("circle");
					fCheckmark = new ImagePack("checkmark");
					fCross = new ImagePack("cross");
				}

				// @see com.obrivik.ui.swt.mainpanels.util.PropertyTableContentProvider.LabelProvider#dispose()
				@Override
				public void dispose()
				{
					super.dispose();

					// whack our images
					fStar.dispose();
					fCircle.dispose();
					fCheckmark.dispose();
					fCross.dispose();
				}

				// @see
				// com.obrivik.ui.swt.mainpanels.util.PropertyTableContentProvider.LabelProvider#paint(org.eclipse.swt.widgets.Event,
				// java.lang.Object)
				@Override
				protected void paint(Event anEvent, Object anElement)
				{
					// ignore invalid items
					if (!(anElement instanceof ScriptElement))
						return;

					// query the character's ID
					final UUID kCharacterID = ((ScriptElement)anElement).getID();

					// locate the element in the reference list
					final List<Reference> referenceList = fCharacterListCopy.getValue();
					// This stays null when the character has no reference, and FlagHandler then
					// reports no mark.
					Reference reference = null;
					for (final Reference referenceCandidate : referenceList)
						if (kCharacterID.equals(referenceCandidate.getValue()))
						{
							reference = referenceCandidate;
							break;
						}

					// set the flags to check for every column
					final ImagePack[] kImagePacks = { fStar, fCircle, fCheckmark, fCross };
					// Entry k of both arrays belongs to table column k + 1. Column 0 is the name
					// column and gets no mark.
					final ColumnHandler[] kHandlers = { new StarHandler(), new FlagHandler(ReferenceListProperty.MANUAL_INCLUSION), new FlagHandler(ReferenceListProperty.ONLY_IN_PLOT),
							new FlagHandler(ReferenceListProperty.MANUAL_EXCLUSION) };

					// branch out on the actual column
					final int kImagePackIndex = anEvent.index - 1;
					// The hover icon shows only when the mark is unset and the pointer is over
					// this exact cell. fHoverColumn starts at 0 but fHoverItem starts null, so no
					// cell matches before the first mouse move.
					if ((kImagePackIndex >= 0) && (kImagePackIndex < kImagePacks.length))
					{
						// access the images
						final ImagePack imagePack = kImagePacks[kImagePackIndex];

						// evaluate the mark to check
						if (kHandlers[kImagePackIndex].markIsSet(kCharacterID, reference))
							paintIcon(anEvent, imagePack.normal);

						// if not set, check whether the cursor covers the mark
						else if ((anEvent.index == fHoverColumn) && (anEvent.item == fHoverItem))
							paintIcon(anEvent, imagePack.hover);

						// draw the hint icon
						else
							paintIcon(anEvent, imagePack.hint);
					}
				}

				/*
				 * helper to paint a given image to a column cell
				 */
				private void paintIcon(Event anEvent, Image anIcon)
				{
					// draw the image at the cell's origin
					anEvent.gc.drawImage(anIcon, anEvent.x, anEvent.y);
				}
			}

			@Override
			protected void configureColumns(TableViewer aViewer, TableColumnLayout aLayout)
			{
				// access the table and determine the column count
				final Table viewerTable = aViewer.getTable();
				// The table has three columns (name, main, additional), or five when the always
				// and never columns are added. The count follows fShowDetailColumns at the time
				// the columns are configured.
				final int kColumnCount = fShowDetailColumns ? 5 : 3;
				final String[] columnHeaders = new String[kColumnCount];
				final String[] columnIcons = new String[kColumnCount];
				final CellEditor[] cellEditors = new CellEditor[kColumnCount];

				// the column headers
				columnHeaders[0] = fI18n.format(Messages.PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ELEMENT);
				columnHeaders[1] = fI18n.format(Messages.PLOT_CHARACTERS_PANEL_COLUMN_HEADER_MAIN_CHARACTER);
				columnHeaders[2] = fI18n.format(Messages.PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ADDITIONAL);
				if (fShowDetailColumns)
				{
					columnHeaders[3] = fI18n.format(Messages.PLOT_CHARACTERS_PANEL_COLUMN_HEADER_ALWAYS);
					columnHeaders[4] = fI18n.format(Messages.PLOT_CHARACTERS_PANEL_COLUMN_HEADER_NEVER);
				}

				// the column icon names
				columnIcons[0] = "";
				columnIcons[1] = "silhouette lifecycle";
				columnIcons[2] = "silhouette circle";
				if (fShowDetailColumns)
				{
					columnIcons[3] = "silhouette development";
					columnIcons[4] = "silhouette cross";
				}

				// create the name column
				final TableColumn nameColumn = new TableColumn(viewerTable, SWT.LEFT);
				nameColumn.setText(columnHeaders[0]);
				// Without a TableColumnLayout, fixed widths apply: 100 for the name and 22 for
				// each mark column.
				if (aLayout != null)
					aLayout.setColumnData(nameColumn, new ColumnWeightData(100, true));
				else
					nameColumn.setWidth(100);

				// create the mark columns
				for (int i = 1; i < columnHeaders.length; ++i)
				{
					final TableColumn column = new TableColumn(viewerTable, SWT.LEFT);
					column.setText(columnHeaders[i]);
					column.setImage(WidgetFactory.getImage(columnIcons[i],
							ImageDescriptor.createFromFile(IconFactory.class, "size16/columns/" + columnIcons[i] + ".png")));
					if (aLayout != null)
					{
						// An empty localized header gives a fixed 22-pixel column instead of a
						// weighted one.
						if (columnHeaders[i].length() > 0)
							aLayout.setColumnData(column, new ColumnWeightData(50, true));
						else
							aLayout.setColumnData(column, new ColumnPixelData(22));
					}
					else
						column.setWidth(22);
				}

				// tell the viewer
				aViewer.setColumnProperties(columnHeaders);
				aViewer.setCellEditors(cellEditors);
			}
		};

		// add mouse handling to the table
		final MouseTracker mouseTracker = new MouseTracker(table);
		table.addMouseListener(mouseTracker);
		table.addMouseTrackListener(mouseTracker);
		table.addMouseMoveListener(mouseTracker);

		// define the columns for plot elements
		fTableContentProvider.addPropertyInfo(ScriptElementFactory.kNamePropertyInfo, Character.getTypeLabel(fI18n), 100, false);

		// finish table initialization
		fTableContentProvider.createTableViewer(table);
		fTableContentProvider.setElementContainer(fDocument.getCharacters());
		fTableContentProvider.setComparator(fDocument.getCharacterComparator());

		// create a helper composite for other content
		composite = new Composite(parent, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// create label for the auto assign section
		final Label autoAssignLabel = new Label(composite, SWT.NONE);
		autoAssignLabel.setFont(WidgetFactory.getSystemBoldFont());
		autoAssignLabel.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_AUTO_ASSIGN_LABEL));

		// query whether automatic plot detection is enabled
		final boolean kAutomaticPlotDetectionPossible = fDocument.automaticPlotDetectionPossible();

		// create the automatic plot assignment options if possible
		fPlotDetectionModeButtons.clear();
		if (kAutomaticPlotDetectionPossible)
		{
			// loop through the options
			final OptionPropertyInfo optionInfo = (OptionPropertyInfo)fPlotDetectionMode.getInfo();
			for (int i = 0; i < optionInfo.countOptions(); ++i)
			{
				// create the button
				final Button button = new Button(composite, SWT.RADIO);
				button.setText(optionInfo.getLocalizedOptionName(fI18n, i));
				ToolTipUtils.setOptionalToolTip(optionInfo.getLocalizedDescription(fI18n), button);

				// connect the button to the plot detection mode property
				final int kOptionValue = optionInfo.getOptionValue(i);
				button.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						// set the corresponding option
						fPlotDetectionModeCopy.setValue(DefinePlotCharactersDialog.this, kOptionValue);
					}
				});

				// remember the button for later
				fPlotDetectionModeButtons.add(button);
			}
		}

		// show a message why automatic plot detection is disabled
		else
		{
			// create the message label
			final Label messageLabel = new Label(composite, SWT.WRAP);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			data.widthHint = kDefHintWidth;
			messageLabel.setLayoutData(data);
			messageLabel.setFont(WidgetFactory.getSystemItalicFont());
			messageLabel.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			messageLabel.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_AUTO_ASSIGN_NOT_AVAILABLE));
		}

		// create the more options checkbox
		final Button moreOptionsButton = new Button(parent, SWT.CHECK);
		moreOptionsButton.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MORE_OPTIONS));
		moreOptionsButton.setSelection(fShowDetailColumns);
		// Without automatic detection the checkbox is disabled. Detail columns already shown
		// because of the flags stay visible.
		moreOptionsButton.setEnabled(kAutomaticPlotDetectionPossible);
		moreOptionsButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setShowDetailColumns(moreOptionsButton.getSelection());
			}
		});

		// create the helper composite for an extra info section
		fAdditionalInfoGroup = new Composite(parent, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = kSpacing;
		fAdditionalInfoGroup.setLayout(layout);
		fAdditionalInfoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// create label for the additional info section
		final Label additionalInfoLabel = new Label(fAdditionalInfoGroup, SWT.NONE);
		additionalInfoLabel.setFont(WidgetFactory.getSystemBoldFont());
		additionalInfoLabel.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_PICK_MORE_CHARACTERS));

		// create the additional info richtext message field
		final StyledText additionalInfoMessageField = new StyledText(fAdditionalInfoGroup, SWT.WRAP);
		additionalInfoMessageField.setEditable(false);
		additionalInfoMessageField.setEnabled(false);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = kDefHintWidth;
		additionalInfoMessageField.setLayoutData(data);
		additionalInfoMessageField.setBackground(kDialogBackgroundColor);
		additionalInfoMessageField.setMargins(kSpacing, 0, 0, 0);
		final StyledTextEditor additionalInfoMessageEditor = new StyledTextEditor(fI18n, additionalInfoMessageField);
		additionalInfoMessageEditor.addVerifyListener(new TextVerifyListener()
		{
			@Override
			public void verifyStyledTextAction(TextVerifyEvent aVerifyEvent)
			{
				// disable manual edits
				aVerifyEvent.cancel();
			}
		});

		// fill the document
		fillAdditionalInfoDocument(additionalInfoMessageEditor);

		// adopt the additional info group to the current settings
		adoptAdditionalInfoVisibility();

		// adopt the active controls to the current property state
		updateControls();

		// dispose our stuff
		parent.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent aDisposeEvent)
			{
				// dispose the table provider and detach the editors
				fTableContentProvider.dispose();
				// This runs when the dialog area is disposed. It releases the table provider and
				// detaches both editors from their StyledText widgets.
				headerMessageEditor.setControl(null);
				additionalInfoMessageEditor.setControl(null);
			}
		});

		// return the top-level control
		return parent;
	}

	// helper to adopt the visibility of the additional info group
	private void adoptAdditionalInfoVisibility()
	{
		// set the visibility
		WidgetFactory.setControlVisible(fAdditionalInfoGroup, fShowDetailColumns);
	}

	// helper to change column visibility
	private void setShowDetailColumns(boolean aShowDetailColumns)
	{
		// branch out in case of no change
		if (fShowDetailColumns == aShowDetailColumns)
			return;

		// modify the flag and tell the table
		fShowDetailColumns = aShowDetailColumns;
		// The columns change first, then the info group, then the pack, so the shell is sized for
		// the new column set and for the group being shown or hidden.
		fTableContentProvider.updateColumns();

		// show or hide the additional info area
		adoptAdditionalInfoVisibility();

		// re-pack the dialog
		getShell().pack();
	}

	// helper to adopt the dialog's controls to current property states
	private void updateControls()
	{
		// query whether the main character exists
		final boolean kMainCharacterExists = fDocument.getCharacters().find(fMainCharacterCopy.getValue()) != null;

		// drop references that were not included manually
		final List<Reference> referenceList = fCharacterListCopy.getValue();
		// The loop runs backwards so that removing an entry does not shift entries still to be
		// visited.
		for (int i = referenceList.size() - 1; i >= 0; --i)
			if (!referenceList.get(i).isManualInclusion())
				referenceList.remove(i);

		// query whether any existing additional characters have been selected
		final boolean kPlotCharactersSelected = fDocument.countExistingCharacters(referenceList) > 0;

		// determine the selected option and whether the options are enabled
		final int kSelectionIndex;
		final boolean kAutomaticDetectionPossible;
		// There are four cases: main and additional characters, main only, additional only, and
		// none. Only the first enables the options in the usual way.
		if (kMainCharacterExists && kPlotCharactersSelected)
		{
			// query the index, falling back to a default depending on the plot
			final int kOptionIndex = fPlotDetectionModeCopy.getOptionIndex();
			// Example: with no stored mode (-1), a main plot selects option 1 and any other plot
			// selects option 0. A stored index is kept as is.
			kSelectionIndex = kOptionIndex == -1 ? (fIsMainPlot ? 1 : 0) : kOptionIndex;
			kAutomaticDetectionPossible = true;
		}

		// the character list is empty, so only the main character counts
		else if (kMainCharacterExists)
		{
			// the detection mode is invalid, so reset it
			kSelectionIndex = 0;
			kAutomaticDetectionPossible = false;
		}

		// the main character is empty, so only the additional characters count
		else if (kPlotCharactersSelected)
		{
			// query the index, falling back to the second option
			final int kOptionIndex = fPlotDetectionModeCopy.getOptionIndex();
			// Example: a stored index of 0 or -1 shows option 1 as selected, while 2 stays 2.
			// Option 0 is never selected in this case.
			kSelectionIndex = kOptionIndex <= 0 ? 1 : kOptionIndex;
			kAutomaticDetectionPossible = false;
		}

		// no characters at all
		else
		{
			// nothing is selected, not even the detection mode matters
			kSelectionIndex = -1;
			kAutomaticDetectionPossible = false;
		}

		// adopt the options
		final OptionPropertyInfo optionInfo = (OptionPropertyInfo)fPlotDetectionModeCopy.getInfo();
		// Button i stands for option index i, because createDialogArea adds one button per option
		// in order. Without automatic detection the list is empty and nothing happens.
		for (int i = 0; i < fPlotDetectionModeButtons.size(); ++i)
		{
			// access the button
			final Button button = fPlotDetectionModeButtons.get(i);
			if (!button.isDisposed())
			{
				// select and enable
				if (i == 1)
				{
					// Options 1 and 2 are relabelled and enabled only in the additional-only case,
					// even though kAutomaticDetectionPossible is false there. Every other case
					// restores the option's own name.
					if (kMainCharacterExists || !kPlotCharactersSelected)
					{
						button.setText(optionInfo.getLocalizedOptionName(fI18n, i));
						button.setEnabled(kAutomaticDetectionPossible);
					}
					else
					{
						button.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_OPTION_AT_LEAST_ONE_ADDITIONAL));
						button.setEnabled(true);
					}
				}
				else if (i == 2)
				{
					if (kMainCharacterExists || !kPlotCharactersSelected)
					{
						button.setText(optionInfo.getLocalizedOptionName(fI18n, i));
						button.setEnabled(kAutomaticDetectionPossible);
					}
					else
					{
						button.setText(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_OPTION_ALL_ADDITIONALS));
						button.setEnabled(true);
					}
				}
				else
					button.setEnabled(kAutomaticDetectionPossible);
				// With kSelectionIndex -1, no button is selected.
				button.setSelection(kSelectionIndex == i);
			}
		}

		// repack the shell
		final Shell shell = getShell();
		// The shell is null, or not yet visible, while the dialog area is built. The repack
		// therefore only happens on a shown dialog. layout(true, true) comes first so that
		// relabelled buttons are measured with their new text.
		if ((shell != null) && !shell.isDisposed() && shell.isVisible())
		{
			shell.layout(true, true);
			shell.pack();
		}
	}

	// helper to fill the main info document
	private void fillMainInfoDocument(StyledTextEditor theEditor)
	{
		// access the document
		final Document document = theEditor.getDocument();

		// clean up the document
		document.remove(0, document.getTextLength());

		// append a star
		final CharacterStyle textStyle = theEditor.getDefaultCharacterStyle();
		document.insert(document.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("star", IconFactory.getColumnIcon("star"))));

		// append the label
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_MAIN_CHARACTER), textStyle);

		// append a circle
		document.insert(document.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("circle", IconFactory.getColumnIcon("circle"))));

		// append the label
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_ADDITIONAL_CHARACTER), textStyle);
	}

	// helper to fill the additional info document
	private void fillAdditionalInfoDocument(StyledTextEditor theEditor)
	{
		// access the document
		final Document document = theEditor.getDocument();

		// clean up the document
		document.remove(0, document.getTextLength());

		// prepare text styles
		final CharacterStyle textStyle = theEditor.getDefaultCharacterStyle();
		final CharacterStyle italicStyle = new CharacterStyle(textStyle.getStyleData().setFont(textStyle.getFont().setItalic(true)));

		// append a check mark
		document.insert(document.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("checkmark", IconFactory.getColumnIcon("checkmark"))));

		// append the explanatory line for the check mark
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_ALWAYS_A), textStyle);
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_ALWAYS_B), italicStyle);
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_ALWAYS_C), textStyle);

		// append a cross
		document.insert(document.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("cross", IconFactory.getColumnIcon("cross"))));

		// append the explanatory line for the cross
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_NEVER_A), textStyle);
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_NEVER_B), italicStyle);
		document.insert(document.getTextLength(), fI18n.format(Messages.PLOT_CHARACTERS_PANEL_MARK_LABEL_NEVER_C), textStyle);
	}

	/*
	 * method to finalize the user's changes to the selection
	 */
	private void applyProperties()
	{
		// The three assignments and the usage marks form one compound edit, so a single undo
		// reverts them all. The finally block ends the compound edit even when an assignment
		// throws.
		try
		{
			// accept all properties in one block
			fDocument.startCompoundEdit();
			fCharacterList.assign(this, fCharacterListCopy);
			fMainCharacter.assign(this, fMainCharacterCopy);
			fPlotDetectionMode.assign(this, fPlotDetectionModeCopy);

			// prevent the referenced plot characters from disappearing now
			preventUsedCharactersFromDisappearing();
		}
		finally
		{
			fDocument.endCompoundEdit(fI18n.format(Messages.PLOT_CHARACTERS_PANEL_DEFINE_PLOT_CHARACTERS_EDIT_LABEL));
		}
	}

	/*
	 * helper method that marks all referenced characters as "used", to prevent
	 * them from disappearing after the dialog has been closed
	 */
	private void preventUsedCharactersFromDisappearing()
	{
		// query the copied values and prevent all referenced elements from
		// disappearing
		for (final Reference reference : fCharacterListCopy.getValue())
			preventUsedCharacterFromDisappearing(reference.getValue());
		// IDs that find no character are skipped by the null check in the helper.
		preventUsedCharacterFromDisappearing(fMainCharacterCopy.getValue());
	}

	/*
	 * helper to mark the given character as used
	 */
	private void preventUsedCharacterFromDisappearing(UUID anID)
	{
		// access the corresponding element and set its property 178
		final ScriptElement element = fDocument.getCharacters().find(anID);
		if (element != null)
			element.setValue(this, PropertyIDs.CREATED_BY_USER, true);
	}

	/*
	 * helper interface to access the content of a column for a given character
	 */
	interface ColumnHandler
	{
		/*
		 * method returns whether the mark should be set for the given
		 * character. the method may treat the aReference parameter as optional
		 * in case assigning the mark does not involve the ReferenceList, as
		 * e.g. with the main character
		 */
		boolean markIsSet(UUID anID, Reference aReference);
	}

	/*
	 * helper to handle the checked state of the main character column
	 */
	class StarHandler implements ColumnHandler
	{
		// @see
		// com.obrivik.ui.swt.dialogs.DefinePlotCharactersDialog.ColumnHandler#markIsSet(java.util.UUID,
		// com.obrivik.model.property.ReferenceListProperty.Reference)
		@Override
		public boolean markIsSet(UUID anID, Reference aReference)
		{
			// The main character lives in its own property, so the reference is ignored. With no
			// main character set nothing equals it, and no star is set.
			return anID.equals(fMainCharacterCopy.getValue());
		}
	}

	/*
	 * helper to handle the checked state of any column that just queries the
	 * reference list's flags
	 */
	static class FlagHandler implements ColumnHandler
	{
		// a flag to check
		private final int fFlag;

		/*
		 * constructor requires the flag to check
		 */
		FlagHandler(int aFlag)
		{
			fFlag = aFlag;
		}

		// @see
		// com.obrivik.ui.swt.dialogs.DefinePlotCharactersDialog.ColumnHandler#markIsSet(java.util.UUID,
		// com.obrivik.model.property.ReferenceListProperty.Reference)
		@Override
		public boolean markIsSet(UUID anID, Reference aReference)
		{
			// A character without a reference has no flags.
			if (aReference != null)
				return (aReference.getFlags() & fFlag) != 0;
			return false;
		}
	}

	/*
	 * helper class to track mouse events and figure out whether a cell is
	 * clickable
	 */
	class MouseTracker implements MouseListener, MouseTrackListener, MouseMoveListener
	{
		private final Table fTable;

		public MouseTracker(Table aTable)
		{
			fTable = aTable;
		}

		@Override
		public void mouseEnter(MouseEvent theEvent)
		{
			// ignore this event
		}

		@Override
		public void mouseExit(MouseEvent theEvent)
		{
			// no more hover item
			setHoverItem(null, -1);
		}

		@Override
		public void mouseHover(MouseEvent theEvent)
		{
			// ignore this event
		}

		@Override
		public void mouseDoubleClick(MouseEvent theEvent)
		{
			// ignore this
		}

		@Override
		public void mouseDown(MouseEvent theEvent)
		{
			// check whether the hover item exists
			if ((fHoverItem != null) && !fHoverItem.isDisposed())
			{
				// access the associated script element
				final ScriptElement scriptElement = elementForTableItem(fHoverItem);
				if (scriptElement == null)
					return;
				final UUID kCharacterID = scriptElement.getID();

				// locate the element in the reference list
				final List<Reference> referenceList = fCharacterListCopy.getValue();
				Reference reference = null;
				for (final Reference referenceCandidate : referenceList)
					if (kCharacterID.equals(referenceCandidate.getValue()))
					{
						reference = referenceCandidate;
						break;
					}

				// a click outside the mark columns picks a column depending on
				// the main character
				int selectedColumn = fHoverColumn;
				if (selectedColumn < 1)
				{
					// the plot's main character toggles the additional
					// character column
					final UUID mainCharacterID = fMainCharacterCopy.getValue();
					if (kCharacterID.equals(mainCharacterID))
						selectedColumn = 2;
					else
					{
						// select either the additional character or the main
						// character column
						selectedColumn = mainCharacterID != null ? 2 : 1;

						// an included additional character stays in the
						// additional character column
						if ((reference != null) && ((reference.getFlags() & ReferenceListProperty.MANUAL_INCLUSION) != 0))
							selectedColumn = 2;
					}
				}

				// remember the current flags and remove the reference
				int keepFlags = 0;
				if (reference != null)
				{
					keepFlags = reference.getFlags();
					// Each click removes the character's reference and re-adds at most one. A
					// character therefore never holds more than one reference in the list.
					referenceList.remove(reference);
				}

				// toggle the main character in case of the main character
				// column
				if (selectedColumn == 1)
				{
					// check whether the main character was selected
					if (kCharacterID.equals(fMainCharacterCopy.getValue()))
						fMainCharacterCopy.setValueNoUndo(this, null);

					// set the main character
					else
					{
						// the old main character becomes an additional character
						final UUID oldMainCharacterID = fMainCharacterCopy.getValue();
						// The previous main character is not dropped but kept as an additional
						// character with flag 1.
						if (oldMainCharacterID != null)
							ReferenceListProperty.includeReferenceInList(referenceList, oldMainCharacterID, ReferenceListProperty.MANUAL_INCLUSION);
						fMainCharacterCopy.setValueNoUndo(this, kCharacterID);
					}

					// keep only the flags 0x04, 0x08 and 0x10
					keepFlags &= 0x1c;
					if (keepFlags != 0)
						referenceList.add(new Reference(kCharacterID, keepFlags));

					// tell the table to repaint
					fTable.redraw();
				}

				// select the flag based on the selected column
				else
				{
					// interpret the target column
					int activeFlag = 0;
					switch (selectedColumn)
					{
					// the additional character column sets the inclusion flag
					// and clears the never flag
					case 2:
						// Example of a toggle: flags 17 clicked here give keepFlags 16 after the
						// mask below. Flag 1 was set, so the reference comes back with only 16.
						activeFlag = ReferenceListProperty.MANUAL_INCLUSION;
						keepFlags &= ~ReferenceListProperty.MANUAL_EXCLUSION;
						break;

					// the always column sets its flag and clears the never flag
					case 3:
						activeFlag = ReferenceListProperty.ONLY_IN_PLOT;
						keepFlags &= ~ReferenceListProperty.MANUAL_EXCLUSION;
						break;

					// the never column sets its flag and clears the always and
					// inclusion flags
					case 4:
						activeFlag = ReferenceListProperty.MANUAL_EXCLUSION;
						// Example: flags 17 (16 | 1) clicked in the never column end as keepFlags
						// 0, and the reference is re-added with just flag 2.
						keepFlags &= ~ReferenceListProperty.ONLY_IN_PLOT & ~ReferenceListProperty.MANUAL_INCLUSION;
						break;
					}
					// The active flag is taken out of the kept flags. The branch below then
					// decides alone whether it ends up set (toggle on) or cleared (toggle off).
					keepFlags &= ~activeFlag;

					// in case we're doing something
					if (activeFlag != 0)
					{
						// toggle the flag or add the reference with the flag
						// set
						if ((reference != null) && ((reference.getFlags() & activeFlag) != 0))
						{
							// remove the active flag from flags
							if (keepFlags != 0)
								referenceList.add(new Reference(kCharacterID, keepFlags));
						}
						else
						{
							// in case the character was the main character,
							// remove it, unless the always flag is set
							if (kCharacterID.equals(fMainCharacterCopy.getValue()) && (activeFlag != ReferenceListProperty.ONLY_IN_PLOT))
								fMainCharacterCopy.setValueNoUndo(this, null);

							// add the reference with the active flag and any
							// other flags
							referenceList.add(new Reference(kCharacterID, activeFlag | keepFlags));
						}
					}

					// tell the table to repaint the hovered item
					final Rectangle kCellBounds = fHoverItem.getBounds();
					fHoverItem.getParent().redraw(kCellBounds.x, kCellBounds.y, kCellBounds.width, kCellBounds.height, false);
				}

				// update the reference list property
				fCharacterListCopy.setValue(this, referenceList);
			}
		}

		/*
		 * helper to retrieve a script element from a table item
		 */
		private ScriptElement elementForTableItem(TableItem aTableItem)
		{
			// check for null objects
			if (aTableItem == null)
				return null;

			// try to obtain the element
			ScriptElement element = null;
			try
			{
				// Catching Throwable also covers a ClassCastException for data that is not a
				// ScriptElement. Such items, and items without data, yield null, and the click is
				// ignored.
				element = (ScriptElement)aTableItem.getData();
			}
			catch (final Throwable e)
			{
				// swallow this
			}

			// return the result
			return element;
		}

		@Override
		public void mouseUp(MouseEvent theEvent)
		{
			// ignored
		}

		// @see
		// org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.
		// events.MouseEvent)
		@Override
		public void mouseMove(MouseEvent theEvent)
		{
			// use the table to determine the current hover position and
			// repaint
			final Point location = new Point(theEvent.x, theEvent.y);
			final TableItem item = fTable.getItem(location);
			// The loop starts at 1, so the name column never becomes a hover cell. A value of -1
			// means no mark cell, which also clears the hover icon.
			int selectedColumn = -1;

			// determine the cell
			if (item != null)
				for (int i = 1; i < fTable.getColumnCount(); ++i)
					if (item.getBounds(i).contains(location))
					{
						selectedColumn = i;
						break;
					}

			// tell the dialog about it
			setHoverItem(item, selectedColumn);
		}
	}

	/*
	 * method establishes new table item and column index, redrawing the table
	 * where appropriate
	 */
	private void setHoverItem(TableItem anItem, int aColumnIndex)
	{
		// branch out if nothing changed
		if ((fHoverItem == anItem) && (fHoverColumn == aColumnIndex))
			return;

		// remember the old values
		final TableItem kOldHoverItem = fHoverItem;
		final int kOldHoverColumn = fHoverColumn;

		// update the members
		fHoverItem = anItem;
		fHoverColumn = aColumnIndex;

		// redraw the cells
		redrawHoverItem(kOldHoverItem, kOldHoverColumn);
		// Both the old and the new cell are redrawn, so the old one falls back to its hint icon.
		// The early return above avoids redraws on every move within one cell.
		redrawHoverItem(fHoverItem, fHoverColumn);
	}

	/*
	 * redraw table item at given column
	 */
	private void redrawHoverItem(TableItem anItem, int aColumnIndex)
	{
		// ignore outdated item
		if ((anItem == null) || anItem.isDisposed())
			return;

		// force a redraw
		Rectangle redrawBounds = null;
		if (aColumnIndex >= 0)
			redrawBounds = anItem.getBounds(aColumnIndex);
		// The bounds grow by one pixel on each side so the cell's edges repaint too. Column -1
		// redraws nothing.
		if (redrawBounds != null)
			anItem.getParent().redraw(redrawBounds.x - 1, redrawBounds.y - 1, redrawBounds.width + 2, redrawBounds.height + 2, true);
	}
}
