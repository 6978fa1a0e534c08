/*
 * Builds the start-dialog page where the user picks one of four start modes (new, import, open
 * recent, open sample) with radio buttons, each showing one composite in a stack. Document type,
 * start-with content and import level are read from the global settings at construction and
 * written back whenever a setter changes them. Changes to the feature set and to the recent-file
 * list rebuild the combos and the recent-file links. Every adopt method returns early while its
 * widgets are missing or disposed, so setters may be called before createContents, which then
 * pushes the stored state into the new widgets. Clicking a recent-file link stores its path and
 * closes the dialog with code 0.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.model.DocumentType;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.settings.DefaultSettings;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.RecentItems;
import com.obrivik.validation.FeatureSet;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Start dialog page for creating new documents.
 */
class CreateDocumentPage extends Page {
	
	/**
	 * Supplies the enabled feature bits and the version name shown in the start-with info text;
	 * its change events rebuild the start-with and import-level combos.
	 */
	private final FeatureSet fFeatureSet;
	
	/**
	 * Source of the recent-file links; every change to it rebuilds the link list, and a clicked
	 * link looks up its path here by position.
	 */
	private final RecentItems fRecentFiles;
	
	/**
	 * Current selections. The constructor sets hard defaults and then overrides them from
	 * settings; only the last three are saved back by their setters.
	 */
	private StartMode fStartMode;
	private DocumentType fDocumentType;
	private StartWith fStartWith;
	private ImportLevel fImportLevel;

	/**
	 * Path of the recent-file link that was clicked. createContents resets it to null, so null
	 * afterwards means no recent file was picked.
	 */
	private String fOpenRecentPath;
	
	/**
	 * Holds the four mode pages. adoptStartMode picks them by child index, so the creation order
	 * in createContents (new, open, import, sample) must stay as it is.
	 */
	private Composite fStack;
	private StackLayout fStackLayout;
	
	private Button fNewDocumentButton;

	private Button fOpenDocumentButton;
	
	private Button fImportDocumentButton;
	
	private Button fOpenSampleDocumentButton;
	
	private Label fStartTypeLabel;
	
	private MenuCombo fStartTypeCombo;

	private Label fStartWithLabel;

	private MenuCombo fStartWithCombo;
	
	private Link fStartWithInfo;
	
	private Label fImportTypeLabel;

	private MenuCombo fImportTypeCombo;

	private Label fImportLevelLabel;

	private MenuCombo fImportLevelCombo;
	
	private Link fImportTypeInfo;
	
	private Label fExampleTypeLabel;
	
	private MenuCombo fExampleTypeCombo;
	
	private Link fExampleTypeInfo;

	private Label fRecentFilesLabel;

	private Composite fRecentFilesLinks;
	
	/**
	 * Starts as an empty string so the equals call in setExpireInfo has a non-null receiver on
	 * first use.
	 */
	private String fExpireInfo = "";
	
	private Link fExpireInfoLink;
	
	/**
	 * Last state passed to setControlsEnabled; adoptRecentFiles gives each newly built link this
	 * state.
	 */
	private boolean fControlsEnabled = true;
	
	/**
	 * Kept so that a color set before createContents is applied when the expire link is created.
	 */
	private Color fExpireInfoLinkColor;
	
	/**
	 * Creates the create document page.
	 * 
	 * @param dialog the dialog we belong to.
	 * @param recentFiles the list of recently used documents.
	 * @param featureSet the feature set used for new documents.
	 */
	CreateDocumentPage(StartDialog dialog, RecentItems recentFiles, FeatureSet featureSet) {
		// The listener is registered before the widgets exist; adoptRecentFiles ignores calls
		// until fRecentFilesLinks has been created.
		super(dialog);
		fFeatureSet = featureSet;
		fRecentFiles = recentFiles;
		fRecentFiles.addListener(new RecentItems.Listener() {
			public void recentItemsChanged(RecentItems items) {
				adoptRecentFiles(items);
			}
		});
		// Hard defaults come first so that a failed settings read leaves usable values; the
		// setting reads below may replace them one by one.
		fDocumentType = DocumentType.MOVIE;
		fStartMode = StartMode.NEW_DOCUMENT;
		fStartWith = StartWith.EXPOSE;
		fImportLevel = ImportLevel.FRAMES;
		initFromSettings();
		// Display.getCurrent returns null off the UI thread, so the page must be constructed on
		// the SWT display thread.
		fExpireInfoLinkColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		fFeatureSet.addListener(new FeatureSet.ListenerAdapter() {
			public void featuresChanged(FeatureSet featureSet, int newFeatures, int disabledFeatures) {
				// Only the new feature bits are passed on; adoptStartWithFeatures rebuilds all
				// combos from them.
				adoptStartWithFeatures(newFeatures);
			}
		});
	}
	
	/**
	 * Shown whatever the feature set is.
	 */
	boolean shouldBeShown(FeatureSet featureSet) {
		return true;
	}
	
	/**
	 * Initializes default behaviour from user settings.
	 */
	private void initFromSettings() {
		// The three values are read in order and each one is assigned as soon as it parses. If,
		// say, the start-with name is unknown, valueOf throws after the document type was already
		// taken, and import level keeps FRAMES.
		try {
			DefaultSettings settings = ObriVik.getGlobalSettings();
			fDocumentType = DocumentType.valueOf(
					settings.get("default document type",
					DocumentType.MOVIE.name()));
			fStartWith = StartWith.valueOf(
					settings.get("default start with",
					StartWith.EXPOSE.name()));
			fImportLevel = ImportLevel.valueOf(
					settings.get("default import mode",
					ImportLevel.FRAMES.name()));
		} catch (Exception e) {
			// A failed read is only logged; the dialog keeps whatever values were set before the
			// failure.
			Logger.getLogger(getClass()).error(
					"Failed to read default document type and start with settings", e);
		}		
	}
	
	@Override
	Composite createContents(Composite parent, int pageStyle) {
		Composite page = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The page height is fixed to a scaled 205 units; the recent-file list limits itself to
		// the height this leaves.
		data.heightHint = getScaledUiDistance(205);
		page.setLayoutData(data);
		// Clears any path chosen the last time this page was built, so getOpenRecentPath reflects
		// only this showing.
		fOpenRecentPath = null;
		GridLayout layout = new GridLayout(2, false);
		configureTopLayoutMargins(layout);
		layout.horizontalSpacing = getScaledUiDistance(15);
		layout.verticalSpacing = getScaledUiDistance(15);
		page.setLayout(layout);
		// The selection area goes into the first of the two grid columns and the stack into the
		// second.
		createPageSelectionArea(page);
		fStack = new Composite(page, SWT.NONE);
		fStackLayout = new StackLayout();
		fStack.setLayout(fStackLayout);
		GridData stackData = new GridData(SWT.FILL, SWT.FILL, true, true);
		fStack.setLayoutData(stackData);
		// The creation order defines stack child indices 0 to 3, which adoptStartMode relies on.
		createNewDocumentPage(fStack);
		createOpenDocumentPage(fStack);
		createImportDocumentPage(fStack);
		createOpenSampleDocumentPage(fStack);
		// The expire link spans both columns under the selection area and the stack.
		fExpireInfoLink = new Link(page, SWT.WRAP);
		GridData expireData = new GridData(SWT.FILL, SWT.FILL, true, false);
		expireData.horizontalSpan = 2;
		fExpireInfoLink.setLayoutData(expireData);
		fExpireInfoLink.setForeground(fExpireInfoLinkColor);
		fExpireInfoLink.setFont(WidgetFactory.getSystemSmallFont());
		fExpireInfoLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.text != null && event.text.startsWith("http://")) {
					ObriVik.openLinkInExternalBrowser(event.text);
				}
			}
		});
		fDialog.addMouseListener(page);
		// The adopt calls run only now, because each one returned early while its widgets did not
		// exist yet. The start-with step also fills the document-type combos and the import-level
		// combo, which later steps select from.
		adoptStartWithFeatures(fFeatureSet.getEnabledFeatures());
		adoptImportLevel();
		adoptExpireInfo();
		adoptStartMode();
		adoptRecentFiles(fRecentFiles);
		// Run after the combos are filled, so the controls are aligned with their final contents.
		WidgetFactory.alignControls(fImportTypeCombo, fStartWithCombo);
		WidgetFactory.alignControls(fExampleTypeCombo, fStartWithCombo);
		return page;
	}
	
	void setActive(boolean active) {
		// Nothing to do
	}
	
	@Override
	void adoptDefaultButtonLabel() {
		// OPEN_DOCUMENT takes the default branch, as does any other mode not listed.
		switch (fStartMode) {
		case NEW_DOCUMENT :
			setDefaultButtonLabel(fI18n.format(Messages.START_DIALOG_NEW));
			break;
		case IMPORT_DOCUMENT:
			setDefaultButtonLabel(fI18n.format(Messages.START_DIALOG_IMPORT));
			break;
		case OPEN_SAMPLE_DOCUMENT:
			setDefaultButtonLabel(fI18n.format(Messages.START_DIALOG_OPEN_EXAMPLE));
			break;
		default :
			setDefaultButtonLabel(fI18n.format(Messages.START_DIALOG_OPEN));
		}
	}

	/**
	 * Shows the selected start mode page if the user sees this page.
	 * 
	 * @param startMode the start mode to show
	 */
	final void setStartMode(StartMode startMode) {
		// Before createContents this only stores the mode; adoptStartMode returns early and the
		// mode is applied when the page is built.
		fStartMode = startMode;
		adoptStartMode();
	}
	
	final StartMode getStartMode() {
		return fStartMode;
	}
	
	/**
	 * Sets the initial contents of new documents.
	 * 
	 * @param startWith the contents setting to apply for new documents.
	 */
	final void setStartWith(StartWith startWith) {
		// Settings are written only when the value actually changes, so reselecting the same entry
		// causes no write.
		if (fStartWith != startWith) {
			fStartWith = startWith;
			try {
				// A failed write is logged and the in-memory value stays changed.
				ObriVik.getGlobalSettings().put("default start with", fStartWith.name());
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Failed to write default start with setting", e);
			}
		}
	}
	
	final StartWith getStartWith() {
		return fStartWith;
	}
	
	/**
	 * Sets the default document type. 
	 * 
	 * @param documentType the default document type.
	 */
	final void setDocumentType(DocumentType documentType) {
		if (fDocumentType != documentType) {
			// The start-with and import-level labels depend on the document type (novel or movie
			// wording), so all combos are rebuilt before the setting is saved.
			fDocumentType = documentType;
			adoptStartWithFeatures(fFeatureSet.getEnabledFeatures());
			try {
				ObriVik.getGlobalSettings().put("default document type", fDocumentType.name());
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Failed to write default document type setting", e);
			}
		}
	}

	final DocumentType getDocumentType() {
		return fDocumentType;
	}

	/**
	 * Sets the mode for importing documents. 
	 * 
	 * @param importLevel the default import mode.
	 */
	final void setImportMode(ImportLevel importLevel) {
		if (this.fImportLevel != importLevel) {
			// Updates the combo selection and info text at once, then saves the setting.
			this.fImportLevel = importLevel;
			adoptImportLevel();
			try {
				ObriVik.getGlobalSettings().put("default import mode", fImportLevel.name());
			} catch (Exception e) {
				Logger.getLogger(getClass()).error("Failed to write default import mode setting", e);
			}
		}		
	}
	
	final ImportLevel getImportLevel() {
		return fImportLevel;
	}
	
	final String getOpenRecentPath() {
		return fOpenRecentPath;
	}
	
	/**
	 * Sets information about document expiration.
	 * 
	 * @param expireInfo the text to show for document expiration.
	 */
	void setExpireInfo(String expireInfo) {
		// Only a changed text triggers setText and a dialog relayout.
		if (!fExpireInfo.equals(expireInfo)) {
			fExpireInfo = expireInfo;
			adoptExpireInfo();
		}
	}
	
	/**
	 * Sets the color of the expire info text.
	 * 
	 * @param color the color to use for showing the expire info.
	 */
	void setExpireInfoColor(Color color) {
		// A null color falls back to the same dark gray the constructor uses.
		if (color == null) {
			color = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		}
		if (fExpireInfoLink != null && !fExpireInfoLink.isDisposed()) {
			fExpireInfoLink.setForeground(color);
		}
		// Stored even when the link does not exist yet, so createContents can apply it later.
		fExpireInfoLinkColor = color;
	}
	
	/**
	 * Sets the enabled state of the controls in this page.
	 * 
	 * @param enabled <code>true</code> to enable controls, <code>false</code> to disable.
	 */
	void setControlsEnabled(boolean enabled) {
		// The info links are not in this list and keep their state. The import type label and
		// combo start disabled at creation, and a call with true enables them along with the rest.
		for (Control control : new Control[] {fNewDocumentButton, fOpenDocumentButton,
				fImportDocumentButton, fOpenSampleDocumentButton, fStartTypeLabel, fStartTypeCombo,
				fStartWithLabel, fStartWithCombo, fImportTypeLabel, fImportTypeCombo,
				fImportLevelLabel, fImportLevelCombo, fRecentFilesLabel, fExampleTypeLabel,
				fExampleTypeCombo}) {
			if (control != null && !control.isDisposed()) {
				control.setEnabled(enabled);
			}
		}
		if (fRecentFilesLinks != null && !fRecentFilesLinks.isDisposed()) {
			for (Control control : fRecentFilesLinks.getChildren()) {
				control.setEnabled(enabled);
			}
		}
		fControlsEnabled = enabled;
	}
	
	private void adoptStartMode() {
		if (fStack == null || fStack.isDisposed()) {
			return;
		}
		// Child indices follow the creation order in createContents: 0 new, 1 open, 2 import, 3
		// sample. The radio buttons are set by hand so a call from code shows the same state as a
		// user click.
		Control[] pages = fStack.getChildren();
		switch (fStartMode) {
		case NEW_DOCUMENT :
			fNewDocumentButton.setSelection(true);
			fOpenDocumentButton.setSelection(false);
			fImportDocumentButton.setSelection(false);
			fOpenSampleDocumentButton.setSelection(false);
			fStackLayout.topControl = pages[0];
			break;
		case IMPORT_DOCUMENT:
			fNewDocumentButton.setSelection(false);
			fOpenDocumentButton.setSelection(false);
			fImportDocumentButton.setSelection(true);
			fOpenSampleDocumentButton.setSelection(false);
			fStackLayout.topControl = pages[2];
			break;
		case OPEN_SAMPLE_DOCUMENT:
			fNewDocumentButton.setSelection(false);
			fOpenDocumentButton.setSelection(false);
			fImportDocumentButton.setSelection(false);
			fOpenSampleDocumentButton.setSelection(true);
			fStackLayout.topControl = pages[3];
			break;
		default :
			fNewDocumentButton.setSelection(false);
			fOpenDocumentButton.setSelection(true);
			fImportDocumentButton.setSelection(false);
			fOpenSampleDocumentButton.setSelection(false);
			fStackLayout.topControl = pages[1];
			break;
		}
		// The stack must be laid out again for the new top control to become visible.
		fStack.layout(true, true);
		// Focus moves into the shown page, and the default button then gets the label for this
		// mode.
		fStackLayout.topControl.setFocus();
		adoptDefaultButtonLabel();
	}
	
	private void adoptRecentFiles(RecentItems recentFiles) {
		if (fRecentFilesLinks == null || fRecentFilesLinks.isDisposed()) {
			return;
		}
		// The GC is only used to measure text for truncation and is disposed at the end.
		GC gc = new GC(fRecentFilesLinks);
		// Subtracts 3 pixels on each side from the client width to get the space the truncated
		// path text may take.
		int availableWidth = fRecentFilesLinks.getClientArea().width - 2 * 3;
		int availableHeight = fRecentFilesLinks.getBounds().height;
		// All old links are disposed and the list is rebuilt from scratch on every call.
		Control[] oldEntries = fRecentFilesLinks.getChildren();
		for (Control control : oldEntries) {
			control.dispose();
		}
		int itemIndex = 0;
		int y = 0;
		int spacing = 5;
		if (fRecentFilesLinks.getLayout() instanceof GridLayout) {
			GridLayout layout = (GridLayout) fRecentFilesLinks.getLayout(); 
			// The layout's margins reduce the height used for the fit check below, and its
			// vertical spacing replaces the default of 5.
			availableHeight -= layout.marginHeight + layout.marginTop + layout.marginBottom;
			spacing = layout.verticalSpacing;
		}
		for (final String recentItem : recentFiles) {
			// The index advances for skipped entries too, so it always matches the entry's
			// position in fRecentFiles for the lookup at click time.
			final int fItemIndex = itemIndex++;
			File file = new File(recentItem);
			if (!file.exists()) {
				// Skip files whose folder still exists; keep those on missing or unmounted volumes
				boolean deleted = false;
				// Walks up to the nearest existing ancestor. If one is found, the file is treated
				// as deleted and skipped.
				file = file.getParentFile();
				while (file != null) {
					if (file.exists()) {
						// On macOS, an ancestor that is exactly /Volumes does not count, so files
						// on an unmounted volume stay listed. If no ancestor exists at all,
						// deleted stays false and the entry is kept too.
						if (!ObriVik.runsOnMacOSX() || !"/Volumes".equals(file.getAbsolutePath())) {
							deleted = true;
						}
						break;
					}
					file = file.getParentFile();
				}
				if (deleted) {
					continue;
				}
			}
			Link item = new Link(fRecentFilesLinks, SWT.NO_FOCUS);
			item.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
			item.setFont(WidgetFactory.getSystemSmallFont());
			// The link shows the path truncated to the measured width, and the tooltip carries the
			// full path.
			item.setText("<a>" + WidgetFactory.truncateString(gc, recentItem, availableWidth, true) + "</a>");
			item.setToolTipText(recentItem);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// The path is read from the list at click time and the dialog closes with
					// return code 0; callers then read it through getOpenRecentPath.
					fOpenRecentPath = fRecentFiles.get(fItemIndex);
					fDialog.close(0);
				}
			});
			item.setEnabled(fControlsEnabled);
			int height = item.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			// The height check assumes the next link is as tall as this one. Example: available
			// height 100, link height 15, spacing 7 gives y values 22, 44, 66 and 88. At 88, 88+22
			// >= 100 stops the loop after the fourth link, which has already been added.
			y += height + spacing;
			if (y + height + spacing >= availableHeight) {
				break;
			}
		}
		// The whole shell is laid out again because the new links can change the preferred sizes
		// around them.
		fDialog.getShell().layout(true, true);
		gc.dispose();
	}

	private void adoptExpireInfo() {
		if (fExpireInfoLink == null || fExpireInfoLink.isDisposed()) {
			return;
		}
		fExpireInfoLink.setText(fExpireInfo);
		fDialog.layout();
	}
	
	private void adoptStartWithFeatures(int featureSet) {
		// feature bit 0x800 enables the drafting levels
		boolean draftingFeatureSupport = (featureSet & 0x800) != 0;
		if (fStartWithLabel != null && !fStartWithLabel.isDisposed()) {
			// The start-with label gets its text here, not at creation, so it is refreshed on
			// every feature change.
			fStartWithLabel.setText(fI18n.format(Messages.START_DIALOG_START_WITH));
		}
		if (fStartWithInfo != null && !fStartWithInfo.isDisposed()) {
			String info;
			if (draftingFeatureSupport) {
				info = fI18n.format(Messages.START_DIALOG_LEVEL_INFO);
			} else {
				// When drafting levels are off, the info text names the application and the
				// current version name.
				info = fI18n.format(Messages.START_DIALOG_NO_LEVELS_INFO).replaceAll(
						"%AppName%", "ObriVik").replaceAll(
						"%Product%", fFeatureSet.getVersion().name());
			}
			// The text is set only when it differs, which avoids needless relayouts of the
			// wrapping link.
			if (!info.equals(fStartWithInfo.getText())) {
				fStartWithInfo.setText(info);
			}
		}
		updateDocumentTypeCombo(fStartTypeCombo);
		updateDocumentTypeCombo(fImportTypeCombo);
		updateDocumentTypeCombo(fExampleTypeCombo);
		if (fStartWithCombo != null && !fStartWithCombo.isDisposed()) {
			// The combo offers only three entries (expose, treatment or concept, script or novel).
			// IDEA, STEP_OUTLINES, SCENE_OUTLINES and CHARACTERS have no entry.
			fStartWithCombo.removeAll();
			boolean restoreOldSetting = true;
			// The combo index is the enum ordinal minus the number of these four values ordered
			// before it. For example, ordinal 4 with two of them before it gives index 2. If the
			// stored value is one of the four, it cannot be shown.
			int index = fStartWith.ordinal();
			if (fStartWith.ordinal() > StartWith.IDEA.ordinal()) {
				--index;
			} else if (fStartWith == StartWith.IDEA) {
				restoreOldSetting = false;
			}
			if (fStartWith.ordinal() > StartWith.STEP_OUTLINES.ordinal()) {
				--index;
			} else if (fStartWith == StartWith.STEP_OUTLINES) {
				restoreOldSetting = false;
			}
			if (fStartWith.ordinal() > StartWith.SCENE_OUTLINES.ordinal()) {
				--index;
			} else if (fStartWith == StartWith.SCENE_OUTLINES) {
				restoreOldSetting = false;
			}
			// Novel and movie use different texts for the same three levels;
			// adoptStartWithSelection maps both sets of texts back to EXPOSE, TREATMENT and
			// SCRIPT.
			if (fDocumentType == DocumentType.NOVEL) {
				fStartWithCombo.add(fI18n.format(Messages.START_DIALOG_EXPOSE_NOVEL));
				fStartWithCombo.add(fI18n.format(Messages.START_DIALOG_CONCEPT));
				fStartWithCombo.add(fI18n.format(Messages.START_DIALOG_NOVEL));
			} else {
				fStartWithCombo.add(fI18n.format(Messages.START_DIALOG_EXPOSE_MOVIE));
				fStartWithCombo.add(fI18n.format(Messages.START_DIALOG_TREATMENT));
				fStartWithCombo.add(fI18n.format(Messages.START_DIALOG_SCRIPT));
			}
			if (fStartWith.ordinal() > StartWith.CHARACTERS.ordinal()) {
				--index;
			} else if (fStartWith == StartWith.CHARACTERS) {
				restoreOldSetting = false;
			}
			if (restoreOldSetting) {
				fStartWithCombo.select(index);
			} else {
				// User setting is no longer supported, select first one
				// reset settings to default for coherent adoption.
				fStartWithCombo.select(0);
				adoptStartWithSelection();
			}
		}
		if (fImportLevelCombo != null && !fImportLevelCombo.isDisposed()) {
			fImportLevelCombo.removeAll();
			// The import levels use the same three texts. adoptImportLevelSelection maps the entry
			// at index i to ImportLevel.values()[i], so this order must match the enum's
			// declaration order.
			if (fDocumentType == DocumentType.NOVEL) {
				fImportLevelCombo.add(fI18n.format(Messages.START_DIALOG_EXPOSE_NOVEL));
				fImportLevelCombo.add(fI18n.format(Messages.START_DIALOG_CONCEPT));
				fImportLevelCombo.add(fI18n.format(Messages.START_DIALOG_NOVEL));
			} else {
				fImportLevelCombo.add(fI18n.format(Messages.START_DIALOG_EXPOSE_MOVIE));
				fImportLevelCombo.add(fI18n.format(Messages.START_DIALOG_TREATMENT));
				fImportLevelCombo.add(fI18n.format(Messages.START_DIALOG_SCRIPT));
			}
			// Restores the selection, which removeAll cleared, and refreshes the info text for the
			// current document type.
			adoptImportLevel();
		}
	}
	
	private void updateDocumentTypeCombo(MenuCombo combo) {
		if (combo != null && !combo.isDisposed()) {
			combo.removeAll();
			// Items are added in the order MOVIE, NOVEL and selected by DocumentType ordinal, so
			// the enum's order must match these two entries.
			combo.add(fI18n.format(com.obrivik.model.Messages.PROPERTY_DOCUMENT_TYPE_MOVIE));
			combo.add(fI18n.format(com.obrivik.model.Messages.PROPERTY_DOCUMENT_TYPE_NOVEL));
			combo.select(fDocumentType.ordinal());
		}
	}
	
	private void adoptDocumentTypeSelection(MenuCombo combo) {
		if (combo == null || combo.isDisposed()) {
			return;
		}
		int selection = combo.getSelectionIndex();
		if (selection < 0) {
			return;
		}
		// The type is found by comparing the item text with the localized names; a text matching
		// neither leaves the type unchanged.
		String typeName = combo.getItem(selection);
		if (typeName.equals(fI18n.format(com.obrivik.model.Messages.PROPERTY_DOCUMENT_TYPE_MOVIE))) {
			setDocumentType(DocumentType.MOVIE);
		} else if (typeName.equals(fI18n.format(com.obrivik.model.Messages.PROPERTY_DOCUMENT_TYPE_NOVEL))) {
			setDocumentType(DocumentType.NOVEL);
		}
	}

	private void adoptStartWithSelection() {
		if (fStartWithCombo == null || fStartWithCombo.isDisposed()) {
			return;
		}
		int selection = fStartWithCombo.getSelectionIndex();
		if (selection < 0) {
			return;
		}
		// Matches by localized text, not by index, because the index of an entry varies with the
		// available options.
		String option = fStartWithCombo.getItem(selection);
		if (option.equals(fI18n.format(Messages.START_DIALOG_IDEA))) {
			setStartWith(StartWith.IDEA);
		} else if (option.equals(fI18n.format(Messages.START_DIALOG_STEP_OUTLINE))) {
			setStartWith(StartWith.STEP_OUTLINES);
		} else if (option.equals(fI18n.format(Messages.START_DIALOG_SCENE_OUTLINE))) {
			setStartWith(StartWith.SCENE_OUTLINES);
		} else if (option.equals(fI18n.format(Messages.START_DIALOG_EXPOSE_MOVIE))
				|| option.equals(fI18n.format(Messages.START_DIALOG_EXPOSE_NOVEL))) {
			setStartWith(StartWith.EXPOSE);
		} else if (option.equals(fI18n.format(Messages.START_DIALOG_TREATMENT))
				|| option.equals(fI18n.format(Messages.START_DIALOG_CONCEPT))) {
			setStartWith(StartWith.TREATMENT);
		} else if (option.equals(fI18n.format(Messages.START_DIALOG_SCRIPT))
				|| option.equals(fI18n.format(Messages.START_DIALOG_NOVEL))) {
			setStartWith(StartWith.SCRIPT);
		} else if (option.equals(fI18n.format(Messages.START_DIALOG_CHARACTERS))) {
			setStartWith(StartWith.CHARACTERS);
		}
	}

	private void adoptImportLevelSelection() {
		if (fImportLevelCombo == null || fImportLevelCombo.isDisposed()) {
			return;
		}
		int selection = fImportLevelCombo.getSelectionIndex();
		ImportLevel[] importLevels = ImportLevel.values();
		// An index outside the enum range, or -1 when nothing is selected, is ignored.
		if (selection >= 0 && selection < importLevels.length) {
			setImportMode(importLevels[selection]);
		}
	}
	
	private void adoptImportLevel() {
		if (fImportLevelCombo == null || fImportLevelCombo.isDisposed()) {
			return;
		}
		String message = "";
		// The combo index is taken directly from the ordinal, which holds only while the combo
		// order matches ImportLevel's declaration order.
		int selection = fImportLevel.ordinal();
		switch (fDocumentType) {
		case NOVEL:
			// For novels, SCENES and FRAMES share the same info text, and STEPS gets the chapters
			// text.
			switch (fImportLevel) {
			case STEPS:
				message = fI18n.format(Messages.START_DIALOG_IMPORT_CHAPTERS_INFO);
				break;
			case SCENES:
				message = fI18n.format(Messages.START_DIALOG_IMPORT_BITS_INFO);
				break;
			case FRAMES:
				message = fI18n.format(Messages.START_DIALOG_IMPORT_BITS_INFO);
				break;
			}
			break;
		default:
			switch (fImportLevel) {
			case STEPS:
				message = fI18n.format(Messages.START_DIALOG_IMPORT_STEPS_INFO);
				break;
			case SCENES:
				message = fI18n.format(Messages.START_DIALOG_IMPORT_SCENES_INFO);
				break;
			case FRAMES:
				message = fI18n.format(Messages.START_DIALOG_IMPORT_SCRIPT_INFO);
				break;
			}
			break;
		}
		// fImportTypeInfo is used without a check; it exists whenever fImportLevelCombo does,
		// since createImportDocumentPage creates both.
		fImportLevelCombo.select(selection);
		message = message.replaceAll("%AppName%", "ObriVik");
		fImportTypeInfo.setText(message);
	}
	
	private void createPageSelectionArea(Composite parent) {
		Composite areaComposite = new Composite(parent, SWT.NONE);
		areaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		fDialog.addMouseListener(areaComposite);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = getScaledUiDistance(3);
		areaComposite.setLayout(layout);
		// The radio buttons appear in the order new, import, open, sample, which differs from the
		// stack's child order; each listener maps its button to a mode by name.
		fNewDocumentButton = new Button(areaComposite, SWT.RADIO);
		fNewDocumentButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		fNewDocumentButton.setText(fI18n.format(Messages.START_DIALOG_NEW_DOCUMENT));
		fImportDocumentButton = new Button(areaComposite, SWT.RADIO);
		fImportDocumentButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		fImportDocumentButton.setText(fI18n.format(Messages.START_DIALOG_IMPORT_DOCUMENT));
		fOpenDocumentButton = new Button(areaComposite, SWT.RADIO);
		fOpenDocumentButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		fOpenDocumentButton.setText(fI18n.format(Messages.START_DIALOG_OPEN_DOCUMENT));
		fOpenSampleDocumentButton = new Button(areaComposite, SWT.RADIO);
		fOpenSampleDocumentButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
		fOpenSampleDocumentButton.setText(fI18n.format(Messages.START_DIALOG_EXAMPLE_DOCUMENT));
		fNewDocumentButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				setStartMode(StartMode.NEW_DOCUMENT);
			}
		});
		fImportDocumentButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				setStartMode(StartMode.IMPORT_DOCUMENT);
			}
		});
		fOpenDocumentButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				setStartMode(StartMode.OPEN_DOCUMENT);
			}
		});
		fOpenSampleDocumentButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				setStartMode(StartMode.OPEN_SAMPLE_DOCUMENT);
			}
		});
	}
	
	private void createNewDocumentPage(Composite parent) {
		final Composite newDocumentComposite = new Composite(parent, SWT.NONE);
		newDocumentComposite.setLayoutData(new GridData(GridData.END, SWT.FILL, false, true));
		fDialog.addMouseListener(newDocumentComposite);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = getScaledUiDistance(15);
		newDocumentComposite.setLayout(layout);
		fStartTypeLabel = new Label(newDocumentComposite, SWT.NONE);
		fStartTypeLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		fStartTypeLabel.setText(fI18n.format(Messages.START_DIALOG_START_TYPE));
		fStartTypeCombo =  new MenuCombo(newDocumentComposite, SWT.DROP_DOWN | SWT.READ_ONLY, fI18n);
		fStartTypeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.START_DIALOG_START_TYPE_TOOL_TIP), fStartTypeCombo);
		fStartTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				adoptDocumentTypeSelection(fStartTypeCombo);
			}
		});
		fStartWithLabel = new Label(newDocumentComposite, SWT.NONE);
		fStartWithLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		fStartWithCombo = new MenuCombo(newDocumentComposite, SWT.DROP_DOWN | SWT.READ_ONLY, fI18n);
		fStartWithCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.START_DIALOG_START_WITH_TOOL_TIP), fStartWithCombo);
		fStartWithCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				adoptStartWithSelection();
			}
		});
		// An empty label fills the first column so that the info link sits under the combos.
		new Label(newDocumentComposite, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, false, true);
		// Measured before the info link is added, so the wrapped text is limited to the width the
		// labels and combos need at this point and does not widen the page.
		data.widthHint = newDocumentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		fStartWithInfo = new Link(newDocumentComposite, SWT.WRAP);
		fStartWithInfo.setFont(WidgetFactory.getSystemSmallFont());
		fStartWithInfo.setLayoutData(data);
	}
	
	private void createImportDocumentPage(Composite parent) {
		Composite importDocumentComposite = new Composite(parent, SWT.NONE);
		importDocumentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fDialog.addMouseListener(importDocumentComposite);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = getScaledUiDistance(15);
		importDocumentComposite.setLayout(layout);
		fImportTypeLabel = new Label(importDocumentComposite, SWT.NONE);
		fImportTypeLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		fImportTypeLabel.setText(fI18n.format(Messages.START_DIALOG_START_TYPE));
		// The import type controls start disabled and are enabled only by a call to
		// setControlsEnabled with true.
		fImportTypeLabel.setEnabled(false);
		fImportTypeCombo =  new MenuCombo(importDocumentComposite, SWT.DROP_DOWN | SWT.READ_ONLY, fI18n);
		fImportTypeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		fImportTypeCombo.setEnabled(false);
		fImportTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				adoptDocumentTypeSelection(fImportTypeCombo);
				// After a type change the import-level combo has been refilled and reselected, so
				// reading it back saves the level matching what it shows.
				adoptImportLevelSelection();
			}
		});
		fImportLevelLabel = new Label(importDocumentComposite, SWT.NONE);
		fImportLevelLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		fImportLevelLabel.setText(fI18n.format(Messages.START_DIALOG_IMPORT_MODE_LABEL));
		fImportLevelLabel.setEnabled(false);
		fImportLevelCombo = new MenuCombo(importDocumentComposite, SWT.DROP_DOWN | SWT.READ_ONLY, fI18n);
		fImportLevelCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		fImportLevelCombo.setToolTipText(fI18n.format(Messages.START_DIALOG_IMPORT_MODE_TOOL_TIP));
		fImportLevelCombo.setEnabled(false);
		fImportLevelCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				adoptImportLevelSelection();
			}
		});
		fImportTypeInfo = new Link(importDocumentComposite, SWT.WRAP);
		fImportTypeInfo.setFont(WidgetFactory.getSystemSmallFont());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		data.widthHint = getScaledUiDistance(300);
		fImportTypeInfo.setLayoutData(data);
	}
	
	private void createOpenDocumentPage(Composite parent) {
		Composite openDocumentComposite = new Composite(parent, SWT.NONE);
		openDocumentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fDialog.addMouseListener(openDocumentComposite);
		// Two equal columns: the label takes the first cell and the links composite spans both
		// below it.
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = getScaledUiDistance(15);
		openDocumentComposite.setLayout(layout);
		fRecentFilesLabel = new Label(openDocumentComposite, SWT.NONE);
		fRecentFilesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		fRecentFilesLabel.setText(fI18n.format(Messages.START_DIALOG_RECENTLY_OPENED));
		fRecentFilesLinks = new Composite(openDocumentComposite, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		fRecentFilesLinks.setLayoutData(data);
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.START_DIALOG_RECENTLY_OPENED_TOOL_TIP),
				fRecentFilesLinks);
		GridLayout linksLayout = new GridLayout();
		linksLayout.verticalSpacing = getScaledUiDistance(7);
		linksLayout.marginWidth = 0;
		linksLayout.marginHeight = 0;
		fRecentFilesLinks.setLayout(linksLayout);
		fRecentFilesLinks.addControlListener(new ControlAdapter() {
			// Coalesces a burst of resize events into one rebuild. While a rebuild is pending,
			// further resizes schedule nothing.
			boolean fAdoptionScheduled = false;
			@Override
			public void controlResized(ControlEvent event) {
				if (fAdoptionScheduled) {
					return;
				}
				fAdoptionScheduled = true;
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						// The flag is cleared before the rebuild, so a resize caused by the
						// rebuild itself can schedule one more pass.
						fAdoptionScheduled = false;
						adoptRecentFiles(fRecentFiles);
					}
				});
			}
		});
		fDialog.addMouseListener(fRecentFilesLinks);
	}
	
	private void createOpenSampleDocumentPage(Composite parent) {
		Composite openSampleDocumentComposite = new Composite(parent, SWT.NONE);
		openSampleDocumentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fDialog.addMouseListener(openSampleDocumentComposite);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = getScaledUiDistance(15);
		openSampleDocumentComposite.setLayout(layout);
		fExampleTypeLabel = new Label(openSampleDocumentComposite, SWT.NONE);
		fExampleTypeLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		fExampleTypeLabel.setText(fI18n.format(Messages.START_DIALOG_START_TYPE));
		fExampleTypeCombo = new MenuCombo(openSampleDocumentComposite, SWT.DROP_DOWN | SWT.READ_ONLY, fI18n);
		fExampleTypeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		fExampleTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				adoptDocumentTypeSelection(fExampleTypeCombo);
			}
		});
		fExampleTypeInfo = new Link(openSampleDocumentComposite, SWT.WRAP);
		fExampleTypeInfo.setFont(WidgetFactory.getSystemSmallFont());
		String info = fI18n.format(Messages.START_DIALOG_EXAMPLE_INFO);
		// The application name is put into the localized text once at creation; the text is not
		// refreshed later.
		info = info.replaceAll("%AppName%", "ObriVik");
		fExampleTypeInfo.setText(info);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A fixed scaled width gives the wrapping text a width to break at, since a wrap-style
		// link otherwise has no fixed width to wrap to.
		data.widthHint = getScaledUiDistance(300);
		data.horizontalSpan = 2;
		fExampleTypeInfo.setLayoutData(data);
	}

}
