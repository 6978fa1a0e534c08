/*
 * A non-blocking settings dialog that edits clones of a ScriptDocument's four text settings, its
 * contributors, document titles, settings elements and three document properties, and writes them
 * back only when OK is pressed. open() calls init() to rebuild these working copies under a
 * private EditManager, whose undo and redo actions sit in the button bar. createDialogArea builds
 * a TabFolder whose tabs all share one StackLayout composite. adoptInitialSettings then puts the
 * general view, the layout view or an inactive-level notice on top for the chosen Page.
 * applySettings copies the working tree back inside one document compound edit and then converts
 * scene headings between the old and new layouts. OK and Cancel hide an existing shell instead of
 * disposing it, so a later open reuses the widgets.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.ImportElementsManager;
import com.obrivik.edit.SceneHeadingLayoutConverter;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.i18n.I18n;
import com.obrivik.model.AutoCorrectDocumentSettings;
import com.obrivik.model.AutoCorrectSettings;
import com.obrivik.model.DocumentTitle;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.SceneHeadingLayout;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentAdapter;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.FloatProperty;
import com.obrivik.model.property.FloatPropertyInfo;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.model.textsettings.ProxyTextSettingsTemplate;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.model.textsettings.TreatmentTextSettings;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.UndoRedoActions;
import com.obrivik.ui.swt.dialogs.TextLevelInactiveView;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;

public class DocumentSettingsPanel extends Dialog
{
	/**
	 * Identifies a tab. The expose, treatment and script tabs exist only if createTabFolder
	 * created them, so a page may have no entry in fTabIndices.
	 */
	public static enum Page
	{
		DOCUMENT,
		LAYOUT_DEFAULT,
		LAYOUT_EXPOSE,
		LAYOUT_TREATMENT,
		LAYOUT_SCRIPT
	}
	
	/**
	 * Part of a page that adoptInitialSettings scrolls the layout view to after switching to that
	 * page.
	 */
	public static enum Section
	{
		FOOTNOTES
	}
	
	/**
	 * Holds the requested page and an optional section. The page is required; a null section means
	 * no scrolling.
	 */
	public static class InitialSettingsInfo
	{
		public Page page;
		public Section section;
		
		public InitialSettingsInfo(Page page)
		{
			this(page, null);
		}
		
		public InitialSettingsInfo(Page page, Section section)
		{
			if (page == null)
			{
				throw new IllegalArgumentException();
			}
			this.page = page;
			this.section = section;
		}
	}
	
	private final I18n					fI18n;
	private final Settings				fAppSettings;
	private final ScriptDocument		fDocument;
	private final CompoundDocumentCreator
										fCompoundDocumentCreator;
	
	private TabFolder					fTabFolder;
	/**
	 * Maps each created tab's Page to its index. createSettingsTab fills it in creation order, so
	 * each value equals the tab's position in fTabFolder.
	 */
	private final Map<Page, Integer>	fTabIndices;
	/**
	 * The single control set on every TabItem. fStackLayout chooses which of the three views
	 * inside it is visible.
	 */
	private Composite					fStackComposite;
	private StackLayout					fStackLayout;
	private GeneralDocumentSettingsView	fDocumentSettingsView;
	private LayoutSettingsView			fLayoutSettingsView;
	private Composite					fTextLevelInactiveParent;
	private TextLevelInactiveView		fTextLevelInactiveView;
	private Button						fActivateTextLevelButton;
	private final Action				fActivateExposeAction;
	private final Action				fActivateTreatmentAction;
	private final Action				fActivateScriptAction;
	/**
	 * The action that the activate button runs. adoptInitialSettings sets it to the matching
	 * activation action only when the current layout page's level is inactive, and to null
	 * otherwise.
	 */
	private Action						fActivateTextLevelAction;
	/**
	 * Working clones edited by the dialog. init replaces them each time the dialog is opened
	 * fresh, and applySettings copies them into the document.
	 */
	private DefaultTextSettings			fDefaultTextSettings;
	private ExposeTextSettings			fExposeTextSettings;
	private TreatmentTextSettings		fTreatmentTextSettings;
	private ScriptTextSettings			fScriptTextSettings;
	/**
	 * Container for all working copies: the four text settings as children, plus contributors,
	 * titles, settings and the cloned properties. The views edit this container, not the document.
	 */
	private DocumentSettingsContainer	fRootElement;
	/**
	 * Undo history for edits made in the dialog, kept apart from the document's own edits. init
	 * clears it.
	 */
	private final EditManager			fEditManager;
	private final UndoRedoActions		fUndoRedoActions;
	
	/**
	 * Defaults to the DOCUMENT page until a caller picks another one.
	 */
	private InitialSettingsInfo			fInitialSettings;
	

	/**
	 * Only stores references and builds the undo machinery. The working copies are made later, by
	 * init when open() runs. The edit listener refreshes the undo and redo actions whenever the
	 * edit state changes.
	 */
	public DocumentSettingsPanel(Shell parentShell, Settings appSettings, ScriptDocument document, CompoundDocumentCreator compoundDocumentCreator, Action activateExposeAction, Action activateTreatmentAction, Action activateScriptAction)
	{
		super(parentShell);
		fI18n = document.getI18n();
		fAppSettings = appSettings;
		fDocument = document;
		fCompoundDocumentCreator = compoundDocumentCreator;
		fTabIndices = new HashMap<DocumentSettingsPanel.Page, Integer>();
		fActivateExposeAction = activateExposeAction;
		fActivateTreatmentAction = activateTreatmentAction;
		fActivateScriptAction = activateScriptAction;
		fEditManager = new EditManager(fI18n);
		fUndoRedoActions = new UndoRedoActions(fI18n, fEditManager);
		fEditManager.addEditListener(new EditManager.EditListener()
		{
			@Override
			public void undoRedoAboutToHappen()
			{
			}

			@Override
			public void editAdded()
			{
			}

			@Override
			public void updateEditState()
			{
				fUndoRedoActions.updateUndoState();
			}

			@Override
			public void undoProgressStarted(UndoProgressEvent aEvent)
			{
			}

			@Override
			public void undoProgressFinished(UndoProgressEvent aEvent)
			{
			}
		});
		fInitialSettings = new InitialSettingsInfo(Page.DOCUMENT);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		// With blocking off, open() returns at once and the dialog stays alive while the caller
		// continues.
		setBlockOnOpen(false);
	}
	
	public final void setPage(Page page)
	{
		setInitialSettings(page, null);
	}
	
	/**
	 * A null page falls back to DOCUMENT. The choice is stored and applied at once if the widgets
	 * exist; otherwise createTabFolder applies it later.
	 */
	public final void setInitialSettings(Page page, Section section)
	{
		if (page == null)
		{
			page = Page.DOCUMENT;
		}
		fInitialSettings = new InitialSettingsInfo(page, section);
		adoptInitialSettings();
	}

	/**
	 * Also runs when the document's activated levels change, so an open layout page swaps between
	 * the inactive notice and the editor as levels are switched on.
	 */
	private void adoptInitialSettings()
	{
		if ((fTabFolder == null) || fTabFolder.isDisposed() || (fLayoutSettingsView == null) || fLayoutSettingsView.isDisposed())
		{
			// Widgets not created yet or already disposed.
			return;
		}
		
		String title = null;
		TextSettings settings = null;
		String hint = "";
		// Reset so the activate button does nothing unless an inactive layout page sets it below.
		fActivateTextLevelAction = null;

		Integer index = fTabIndices.get(fInitialSettings.page);
		// A page without a tab still gets its title and settings resolved below, but no view is
		// switched for it.
		boolean okToMakeCurrent = (index != null);
		if (okToMakeCurrent)
		{
			fTabFolder.setSelection(index);
			// All tabs share fStackComposite; GTK shows a tab's control only inside that tab's page.
			fTabFolder.getItem(index).setControl(fStackComposite);
		}
		
		switch (fInitialSettings.page)
		{
			case DOCUMENT:
				fDocumentSettingsView.setDocumentSettings(fRootElement);
				// Re-laying out only when the top control changes avoids needless layout passes.
				if (fStackLayout.topControl != fDocumentSettingsView)
				{
					fStackLayout.topControl = fDocumentSettingsView;
					fStackComposite.layout(true, true);
				}
				// The document page has no section handling, so it leaves here.
				return;
			case LAYOUT_DEFAULT:
				title = fI18n.format(Messages.DocumentSettingsPanel_LayoutDefault);
				settings = fDefaultTextSettings;
				hint = fI18n.format(Messages.DocumentSettingsPanel_GeneralTemplateHint);
				break;
			case LAYOUT_EXPOSE:
				title = fI18n.format(Messages.DocumentSettingsPanel_LayoutExpose);
				settings = fExposeTextSettings;
				fActivateTextLevelAction = fDocument.isLevelStepsActivated() ? null : fActivateExposeAction;
				break;
			case LAYOUT_TREATMENT:
				title = fI18n.format(Messages.DocumentSettingsPanel_LayoutTreatment);
				settings = fTreatmentTextSettings;
				fActivateTextLevelAction = fDocument.isLevelScenesActivated() ? null : fActivateTreatmentAction;
				break;
			case LAYOUT_SCRIPT:
				title = fI18n.format(Messages.DocumentSettingsPanel_LayoutScript);
				settings = fScriptTextSettings;
				fActivateTextLevelAction = fDocument.isLevelFramesActivated() ? null : fActivateScriptAction;
				break;
		}
		
		// The settings fields are null until init has run, and in that case nothing is switched.
		if ((title == null) || (settings == null))
		{
			return;
		}
		
		if (okToMakeCurrent)
		{
			Control layer = null;
			boolean needsLayout = false;
			// For an inactive level, the button label is the message with every %TextLevel%
			// replaced by the page title, and the notice view is given the same title.
			if (fActivateTextLevelAction != null)
			{
				layer = fTextLevelInactiveParent;
				// Forces a relayout even if the notice is already on top, because the button text
				// and level name have just changed and may need a new size.
				needsLayout = true;
				String buttonText = fI18n.format(Messages.DocumentSettingsPanel_ActivateLevelButton);
				buttonText = buttonText.replaceAll("%TextLevel%",  title);
				fActivateTextLevelButton.setText(buttonText);
				fTextLevelInactiveView.setTextLevelName(title);
			}
			else
			{
				fLayoutSettingsView.setTextSettings(settings, fRootElement, hint);
				layer = fLayoutSettingsView;
			}

			if (needsLayout || (fStackLayout.topControl != layer))
			{
				fStackLayout.topControl = layer;
				fStackComposite.layout(true, true);
			}
		}
		
		// Section scrolling runs even when the page had no tab. FOOTNOTES asks the layout view for
		// the section titled with the footnote-numbering message.
		if (fInitialSettings.section != null)
		{
			switch (fInitialSettings.section)
			{
				case FOOTNOTES:
					fLayoutSettingsView.showSection(fI18n.format(Messages.LayoutSettingsView_FootnoteNumbering));
					break;
			}
		}
	}

	/**
	 * The working copies are rebuilt only when the shell is missing, disposed or hidden. If the
	 * dialog is already showing, super.open is called again and the unsaved edits are kept.
	 */
	@Override
	public int open()
	{
		Shell shell = getShell();
		if ((shell == null) || shell.isDisposed() || !shell.getVisible())
		{
			init();
		}
		return super.open();
	}
	
	/**
	 * The order matters: clone the four text settings, repoint their proxies at the clones, init
	 * styles, clear the undo history, build fRootElement, copy elements and properties, then run
	 * finishInit and show the requested page.
	 */
	private void init()
	{
		fDefaultTextSettings = fDocument.getDefaultTextSettings().clone();
		fExposeTextSettings = fDocument.getExposeTextSettings().clone();
		fTreatmentTextSettings = fDocument.getTreatmentTextSettings().clone();
		fScriptTextSettings = fDocument.getScriptTextSettings().clone();
		
		// Any proxy template in the clones that references one of the document's four settings is
		// redirected to the matching clone, so the working copies refer to each other rather than
		// to the document.
		fixProxyTextSettings(fDefaultTextSettings);
		fixProxyTextSettings(fExposeTextSettings);
		fixProxyTextSettings(fTreatmentTextSettings);
		fixProxyTextSettings(fScriptTextSettings);
		
		fDefaultTextSettings.initTextStyles();
		fExposeTextSettings.initTextStyles();
		fTreatmentTextSettings.initTextStyles();
		fScriptTextSettings.initTextStyles();
		
		// Drops edits from a previous session with the dialog, since the copies those edits
		// touched are being replaced.
		fEditManager.discardAllEdits();
		fUndoRedoActions.updateUndoState();
		
		fRootElement = new DocumentSettingsContainer(fI18n, fEditManager);
		fRootElement.getChildren().add(fDefaultTextSettings);
		fRootElement.getChildren().add(fExposeTextSettings);
		fRootElement.getChildren().add(fTreatmentTextSettings);
		fRootElement.getChildren().add(fScriptTextSettings);
		
		ScriptElementList contributors = fRootElement.getContributors();
		for (ScriptElement contributor : fDocument.getContributors())
		{
			contributors.add(contributor.clone());
		}
		// An empty contributor list gets one new contributor, so the editor has a row to fill in.
		// Contributors left with blank names are dropped again in applySettings.
		if (contributors.isEmpty())
		{
			contributors.add(
				ScriptElementFactory.createContributor(null, fDocument));
		}

		ScriptElementList titles = fRootElement.getDocumentTitles();
		boolean hasDefaultTitle = false;
		for (ScriptElement aTitle : fDocument.getDocumentTitles())
		{
			titles.add(aTitle.clone());
			// Title type 0 marks a default title. A missing type reads as -1 and never counts.
			int type = aTitle.getValue(PropertyIDs.DOCUMENT_TITLE_TYPE, -1);
			hasDefaultTitle |= (type == 0);
		}
		// There should always be at least one default title. If not, create one.
		if (!hasDefaultTitle)
		{
			DocumentTitle defaultTitle = ScriptElementFactory.createDocumentTitle(null, fDocument);
			defaultTitle.setValue(null, PropertyIDs.DOCUMENT_TITLE_TYPE, 0);
			titles.add(defaultTitle);
		}
		
		ScriptElementList documentSettings = fRootElement.getSettings();
		for (ScriptElement element : fDocument.getSettings())
		{
			documentSettings.add(element.clone());
		}
		
		// Copies of these document properties are edited on the root element.
		cloneProperty(fDocument, ScriptElementFactory.kLayoutSceneHeadingLayoutPropertyInfo);
		// cloneProperty adds copies of these three properties to fRootElement, and applySettings
		// later assigns them back to the document.
		cloneProperty(fDocument, ScriptElementFactory.kDialogPageBreaksPropertyInfo);
		
		cloneProperty(fDocument, ScriptElementFactory.kDocumentLanguagePropertyInfo);
		
		// finishInit runs after all children and properties are in place.
		fDefaultTextSettings.finishInit(fDocument.getType(), ObriVik.sAsynchronousRunner);
		fExposeTextSettings.finishInit(fDocument.getType(), ObriVik.sAsynchronousRunner);
		fTreatmentTextSettings.finishInit(fDocument.getType(), ObriVik.sAsynchronousRunner);
		fScriptTextSettings.finishInit(fDocument.getType(), ObriVik.sAsynchronousRunner);

		// On a first open the widgets don't exist yet, so this returns early and createTabFolder
		// applies the page instead. When a hidden shell is reopened, this refreshes the views with
		// the new copies.
		adoptInitialSettings();
	}
	
	@Override
	protected boolean canHandleShellCloseEvent()
	{
		return super.canHandleShellCloseEvent();
	}
	
	/**
	 * The minimum size is set to the packed preferred size of the freshly created contents, so
	 * resizing can't shrink the shell below what they need.
	 */
	@Override
	public void create()
	{
		super.create();
		Shell shell = getShell();
		shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	/**
	 * Registers a document listener that re-runs adoptInitialSettings when the activated levels
	 * change. The listener is removed when the shell is disposed, so the document keeps no
	 * reference to a dead dialog.
	 */
	@Override
	protected void configureShell(Shell shell)
	{
		shell.setText(fI18n.format(Messages.DocumentSettingsPanel_Title));
		final ScriptDocumentAdapter listener = new ScriptDocumentAdapter()
		{
			@Override
			public void activatedLevelsChanged()
			{
				adoptInitialSettings();
			}
		};
		fDocument.addListener(listener);
		shell.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				fDocument.removeListener(listener);
			}
		});
		ObriVik.addAppShellIcons(shell);
		super.configureShell(shell);
	}
	
	/**
	 * Starts from 890x750 and leaves a 50-pixel margin on smaller displays. For example, a
	 * 1280x720 display gives 890x670.
	 */
	@Override
	protected Point getInitialSize()
	{
		Display defaultDisplay = Display.getCurrent();
		Rectangle bounds = defaultDisplay.getBounds();
		Point preferredSize = new Point(890, 750);
		preferredSize.x = Math.min(preferredSize.x, bounds.width - 50);
		preferredSize.y = Math.min(preferredSize.y, bounds.height - 50);
		return preferredSize;
	}
	
	/**
	 * Matches by identity against the document's current settings objects; proxies that point
	 * anywhere else are left unchanged. It must run after all four fields hold their clones,
	 * because any of them may be the new target.
	 */
	private void fixProxyTextSettings(TextSettings textSettings)
	{
		final int n = textSettings.getChildren().size();
		final ScriptDocument document = fDocument;
		for (int i = 0; i < n; i++)
		{
			ScriptElement child = textSettings.getChildren().get(i);
			if (child instanceof ProxyTextSettingsTemplate)
			{
				ProxyTextSettingsTemplate proxyTextSettings = (ProxyTextSettingsTemplate)child;
				TextSettings proxiedTextSettings = proxyTextSettings.getProxiedTextSettings();
				if (proxiedTextSettings == document.getDefaultTextSettings())
				{
					proxyTextSettings.setProxiedTextSettings(fDefaultTextSettings);
				}
				else if (proxiedTextSettings == document.getExposeTextSettings())
				{
					proxyTextSettings.setProxiedTextSettings(fExposeTextSettings);
				}
				else if (proxiedTextSettings == document.getTreatmentTextSettings())
				{
					proxyTextSettings.setProxiedTextSettings(fTreatmentTextSettings);
				}
				else if (proxiedTextSettings == document.getScriptTextSettings())
				{
					proxyTextSettings.setProxiedTextSettings(fScriptTextSettings);
				}
			}
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite result = (Composite)super.createDialogArea(parent);
		
		createTabFolder(result);

		// Replaces the layout of the composite from super with a GridLayout that has 10-pixel
		// margins.
		GridLayout gl = new GridLayout();
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		result.setLayout(gl);

		return result;
	}
	
	/**
	 * The three views are children of one composite that every tab item uses as its control.
	 * Selecting a tab calls setPage, which changes the stack's top control rather than swapping
	 * tab controls.
	 */
	private void createTabFolder(Composite parent)
	{
		fTabFolder = new TabFolder(parent, SWT.TOP);
		fTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		fStackComposite = new Composite(fTabFolder, SWT.NONE);
		fStackLayout = new StackLayout();
		
		fDocumentSettingsView = new GeneralDocumentSettingsView(fStackComposite, fDocument);
		fLayoutSettingsView = new LayoutSettingsView(fStackComposite, fDocument, fCompoundDocumentCreator, fEditManager);
		fTextLevelInactiveParent = createTextLevelInactiveGroup(fStackComposite);
		
		fStackLayout.topControl = fDocumentSettingsView;
		fStackComposite.setLayout(fStackLayout);
		
		createSettingsTab(
			fTabFolder,
			fI18n.format(Messages.DocumentSettingsPanel_GeneralDocument),
			fStackComposite,
			Page.DOCUMENT);
		
		createSettingsTab(
			fTabFolder,
			fI18n.format(Messages.DocumentSettingsPanel_LayoutDefault),
			fStackComposite,
			Page.LAYOUT_DEFAULT);
		
		// The expose, treatment and script tabs are created if feature bit 0x800 is enabled or the
		// matching level is already activated. Tab indices are therefore not fixed per page.
		boolean isFull = (ObriVik.getFeatureSet().getEnabledFeatures() & 0x800) != 0;
		
		if (isFull || fDocument.isLevelStepsActivated())
		{
			createSettingsTab(
				fTabFolder,
				fI18n.format(Messages.DocumentSettingsPanel_LayoutExpose),
				fStackComposite,
				Page.LAYOUT_EXPOSE);
		}
		
		if (isFull || fDocument.isLevelScenesActivated())
		{
			createSettingsTab(
				fTabFolder,
				fI18n.format(Messages.DocumentSettingsPanel_LayoutTreatment),
				fStackComposite,
				Page.LAYOUT_TREATMENT);
		}
		
		if (isFull || fDocument.isLevelFramesActivated())
		{
			createSettingsTab(
				fTabFolder,
				fI18n.format(Messages.DocumentSettingsPanel_LayoutScript),
				fStackComposite,
				Page.LAYOUT_SCRIPT);
		}
		
		// Applies the requested page now that the tabs exist. init ran earlier in open, so the
		// working copies are ready.
		adoptInitialSettings();
		
		fTabFolder.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int index = fTabFolder.getSelectionIndex();
				if ((index >= 0) && (index < fTabFolder.getItemCount()))
				{
					// Finds the Page for the selected index by searching the map's values.
					for (Map.Entry<Page, Integer> entry : fTabIndices.entrySet())
					{
						if (index == entry.getValue())
						{
							setPage(entry.getKey());
							break;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Adds a help link (only for a German UI) and an undo/redo toolbar before the standard
	 * buttons. The button bar's GridLayout is widened by one column per extra control so that
	 * everything stays on one row.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		int extraColumns = 0;
		if (ObriVik.runsInGerman())
		{
			Link hint = new Link(parent, SWT.WRAP);
			String msg =
				  "<a href=\"https://help.example/layout-hinweise/\">" //$NON-NLS-1$
				+   "Hinweise zur Anwendung der Layout-Settings" //$NON-NLS-1$
				+ "</a>"; //$NON-NLS-1$
			hint.setText(msg);
			hint.setFont(WidgetFactory.getSystemSmallFont());
			hint.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					ObriVik.openLinkInExternalBrowser(e.text);
				}
			});
			++extraColumns;
		}

		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		{
			GridData gd = new GridData(SWT.END, GridData.CENTER, true, false);
			toolBar.setLayoutData(gd);
			++extraColumns;
		}
		ToolBarManager mgr = new ToolBarManager(toolBar);
		
		Action undo = fUndoRedoActions.getUndoAction();
		mgr.add(undo);
		Action redo = fUndoRedoActions.getRedoAction();
		mgr.add(redo);
		mgr.update(true);
		
		// JFace's createButton also adds a column per button. The extra columns here are for the
		// link and the toolbar only.
		if (parent.getLayout() instanceof GridLayout)
		{
			GridLayout layout = (GridLayout)parent.getLayout();
			layout.numColumns += extraColumns;
			layout.makeColumnsEqualWidth = false;
		}
		if (parent.getLayoutData() instanceof GridData)
		{
			GridData gd = (GridData)parent.getLayoutData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = SWT.FILL;
		}
		
		super.createButtonsForButtonBar(parent);
	}
	
	/**
	 * Uses the app's localized texts for OK and Cancel. Passing false means no button is the
	 * default button, so pressing Enter in a field doesn't trigger OK.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
	{
		if (id == IDialogConstants.OK_ID)
		{
			label = fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_OK);
		}
		else if (id == IDialogConstants.CANCEL_ID)
		{
			label = fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_CANCEL);
		}
		
		return super.createButton(parent, id, label, false);
	}
	
	/**
	 * The index is recorded before the item is added, so it equals the new item's position. Every
	 * item receives the same shared composite.
	 */
	private void createSettingsTab(
		TabFolder tabFolder,
		String label,
		Control selectedComposite,
		Page page)
	{
		fTabIndices.put(page, tabFolder.getItemCount());
		
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(label);
		item.setControl(selectedComposite);
	}
	
	/**
	 * Builds the notice shown for an inactive level: the inactive-level view and an activate
	 * button, in a group centered within an outer composite, which is returned as a stack layer.
	 */
	private Composite createTextLevelInactiveGroup(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		Composite group = new Composite(composite, SWT.NONE);
		{
			GridData gd = new GridData(GridData.CENTER, GridData.CENTER, true, true);
			group.setLayoutData(gd);
		}
		
		fTextLevelInactiveView = new TextLevelInactiveView(group, fI18n, ""); //$NON-NLS-1$
		fTextLevelInactiveView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		fActivateTextLevelButton = new Button(group, SWT.PUSH);
		{
			Button button = fActivateTextLevelButton;
			{
				GridData gd = new GridData(SWT.END, GridData.CENTER, false, false);
				button.setLayoutData(gd);
			}
			button.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent aEvent)
				{
					// A toggle action is checked first, so running it behaves as if the user had
					// switched it on. If this changes the document's levels, the listener from
					// configureShell re-runs adoptInitialSettings.
					if (fActivateTextLevelAction != null)
					{
						if (fActivateTextLevelAction.getStyle() == SWT.TOGGLE)
						{
							// Simulate the user checking the toggle action.
							fActivateTextLevelAction.setChecked(true);
						}
						fActivateTextLevelAction.run();
					}
				}
			});
		}
		
		Layout layout = new GridLayout();
		group.setLayout(layout);
		composite.setLayout(new GridLayout());

		return composite;
	}
	
	/**
	 * A button id that buttonPressed routes to importLayoutSettings. All other ids go to the JFace
	 * handling.
	 */
	private static final int IMPORT_ID = 10;
	
	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IMPORT_ID)
		{
			importLayoutSettings();
		}
		else
		{
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Writes the working copies back, then hides the shell instead of closing it so the widgets
	 * can be reused.
	 */
	@Override
	protected void okPressed()
	{
		applySettings();
		hideShell();
	}
	
	/**
	 * Nothing is reverted here. The edited copies are replaced by init when the hidden dialog is
	 * opened again.
	 */
	@Override
	protected void cancelPressed()
	{
		hideShell();
	}
	
	/**
	 * Hides a live shell so the dialog can be reopened cheaply; falls back to close when there is
	 * no usable shell.
	 */
	private void hideShell()
	{
		Shell shell = getShell();
		if ((shell != null) && !shell.isDisposed())
		{
			shell.setVisible(false);
		}
		else
		{
			close();
		}
	}
	
	/**
	 * All changes form one compound edit on the document. It is ended in finally so it closes even
	 * if an assignment throws, and the whole apply can be undone in one step.
	 */
	private void applySettings()
	{
		try
		{
			fDocument.startCompoundEdit();
			
			// Settings are only applied when OK was clicked.
			assignElement(fDefaultTextSettings, fDocument.getDefaultTextSettings());
			assignElement(fExposeTextSettings, fDocument.getExposeTextSettings());
			assignElement(fTreatmentTextSettings, fDocument.getTreatmentTextSettings());
			assignElement(fScriptTextSettings, fDocument.getScriptTextSettings());
			
			// The old layout is read before the properties are assigned, because afterwards the
			// document would already report the new one.
			SceneHeadingLayout oldSceneHeadingLayout = TextSettings.getSceneHeadingLayout(fDocument);
			SceneHeadingLayout newSceneHeadingLayout = TextSettings.getSceneHeadingLayout(fRootElement);
			
			fDocument.assign(this, fRootElement, PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT);
			fDocument.assign(this, fRootElement, PropertyIDs.DIALOG_PAGE_BREAKS);
			fDocument.assign(this, fRootElement, PropertyIDs.DOCUMENT_LANGUAGE);
			
			// A copy of the list is filtered, so the dialog's own list keeps its blank rows.
			// Entries whose name is empty after trimming are not written.
			ScriptElementList contributors = new ScriptElementList(fRootElement.getContributors());
			// Traverse from right to left so that deleting doesn't affect further iterator elements.
			for (int i = contributors.size() - 1; i >= 0; --i)
			{
				ScriptElement contributor = contributors.get(i);
				if (contributor.getName().trim().length() == 0)
				{
					contributors.remove(i);
				}
			}
			
			assignElementList(contributors, fDocument.getContributors());
			
			ScriptElementList titles = new ScriptElementList(fRootElement.getDocumentTitles());
			// Traverse from right to left so that deleting doesn't affect further iterator elements.
			for (int i = titles.size() - 1; i >= 0; --i)
			{
				ScriptElement title = titles.get(i);
				if (title.getName().trim().length() == 0)
				{
					titles.remove(i);
				}
			}
			
			assignElementList(titles, fDocument.getDocumentTitles());
			
			// Runs before the settings list is assigned, while fDocument still holds the old
			// autocorrect values to compare against.
			storeQuotesSettingsInAppSettingsIfChanged();
			
			assignElementList(fRootElement.getSettings(), fDocument.getSettings());
			
			// Conversion runs after all assignments. Frames it skips are counted, and the user is
			// asked whether to convert them anyway.
			SceneHeadingLayoutConverter converter = new SceneHeadingLayoutConverter();
			converter.convertSceneHeadings(fDocument, oldSceneHeadingLayout, newSceneHeadingLayout);			
			
			int skippedElements = converter.getSkippedFramesCount();
			if (skippedElements > 0)
			{
				String msg;
				// With 3 skipped frames, the plural message has %ElementCount% replaced by 3. With
				// exactly 1, the singular message is used unchanged.
				if (skippedElements > 1)
				{
					msg = fI18n.format(Messages.DocumentSettingsPanel_ConvertHeadingsMessagePlural);
					msg = msg.replaceAll("%ElementCount%", Integer.toString(converter.getSkippedFramesCount())); //$NON-NLS-1$
				}
				else
				{
					msg = fI18n.format(Messages.DocumentSettingsPanel_ConvertHeadingsMessageSingle);
				}
				// The default button is index 1, the skip button. Only the force button, index 0
				// (equal to Window.OK), converts the remaining headings.
				MessageDialog dialog = new MessageDialog(
					getShell(), fI18n.format(Messages.DocumentSettingsPanel_ConvertHeadingsTitle),
					null, msg, MessageDialog.CONFIRM,
					new String[] {fI18n.format(Messages.DocumentSettingsPanel_ConvertHeadingsButtonForce),
					fI18n.format(Messages.DocumentSettingsPanel_ConvertHeadingsButtonSkip)},
					1);
				
				if (dialog.open() == Window.OK)
				{
					converter.convertRemainingSceneHeadings(oldSceneHeadingLayout, newSceneHeadingLayout);
				}
			}
		}
		finally
		{
			fDocument.endCompoundEdit(fI18n.format(Messages.DocumentSettingsPanel_CompoundEditLabel));
		}
	}
	
	/**
	 * Acts only when both the document and the working copy contain an AutoCorrectDocumentSettings
	 * element.
	 */
	private void storeQuotesSettingsInAppSettingsIfChanged()
	{
		AutoCorrectDocumentSettings oldSettings = fDocument.getSettings().find(AutoCorrectDocumentSettings.class);
		AutoCorrectDocumentSettings newSettings = fRootElement.getSettings().find(AutoCorrectDocumentSettings.class);
		if ((oldSettings != null) && (newSettings != null))
		{
			storeQuotesSettingInAppSettingsIfChanged(
				oldSettings, newSettings,
				AutoCorrectSettings.kSingleQuotesReplacementPropertyInfo,
				"dq.autocorrect.single quotes replacement"); //$NON-NLS-1$
			storeQuotesSettingInAppSettingsIfChanged(
				oldSettings, newSettings,
				AutoCorrectSettings.kDoubleQuotesReplacementPropertyInfo,
				"dq.autocorrect.double quotes replacement"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Stores the new option value under the given app-settings key only when it differs. For
	 * example, old 0 and new 2 stores 2, while equal values leave the app settings untouched.
	 */
	private void storeQuotesSettingInAppSettingsIfChanged(AutoCorrectDocumentSettings oldSettings, AutoCorrectDocumentSettings newSettings, OptionPropertyInfo propertyInfo, String key)
	{
		int oldValue = oldSettings.getValue(propertyInfo);
		int newValue = newSettings.getValue(propertyInfo);
		if (newValue != oldValue)
		{
			fAppSettings.putInt(key, newValue);
		}
	}
	
	/**
	 * Copies layout data from a chosen file into the working copies only. This happens as one
	 * compound edit in the dialog's own history, so a single undo reverts the import, and the
	 * document changes only on OK. A cancelled file choice or a failed open returns without any
	 * edit.
	 */
	private void importLayoutSettings()
	{
		String filename = ObriVik.runOpenFileDialog();
		
		if (filename == null)
		{
			return;
		}
		
		ObriVik.OpenedDocumentInfo result = ObriVik.openOrImportDocument(filename, null);
		if (result == null)
		{
			return;
		}
		try
		{
			fEditManager.startCompoundEdit();
			
			// A ScriptDocument supplies all four text settings plus its contributors and titles.
			// Any other opened type supplies only the default text settings.
			if (result.document instanceof ScriptDocument)
			{
				ScriptDocument document = (ScriptDocument)result.document;
				assignElement(document.getDefaultTextSettings(), fDefaultTextSettings);
				assignElement(document.getExposeTextSettings(), fExposeTextSettings);
				assignElement(document.getTreatmentTextSettings(), fTreatmentTextSettings);
				assignElement(document.getScriptTextSettings(), fScriptTextSettings);
				
				ImportElementsManager importManager = new ImportElementsManager(fDocument);
				// Contributors and titles from the file are added to the working lists through an
				// ImportElementsManager bound to this dialog's document.
				importManager.importElements(document, document.getContributors(), null, fRootElement.getContributors(), 1);
				importManager.importElements(document, document.getDocumentTitles(), null, fRootElement.getDocumentTitles(), 1);
			}
			else
			{
				assignElement(result.document.getDefaultTextSettings(), fDefaultTextSettings);
			}
			
			// Ignore import if the source document doesn't provide the respective elements.
			if (result.document instanceof PropertyContainer)
			{
				PropertyContainer source = (PropertyContainer)result.document;
				// Each property is tried on its own, so a source that lacks one still imports the
				// others.
				try
				{
					fRootElement.assign(this, source, PropertyIDs.LAYOUT_SCENE_HEADING_LAYOUT);
				}
				catch (Exception e)
				{
					// Ignore.
				}
				try
				{
					fRootElement.assign(this, source, PropertyIDs.DIALOG_PAGE_BREAKS);
				}
				catch (Exception e)
				{
					// Ignore.
				}
				try
				{
					fRootElement.assign(this, source, PropertyIDs.DOCUMENT_LANGUAGE);
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}
		}
		finally
		{
			fEditManager.endCompoundEdit(fI18n.format(Messages.DocumentSettingsPanel_ImportSettings));
		}
	}
	
	/**
	 * Makes target mirror source by element ID. It removes targets whose ID is absent, updates
	 * matching ones in place with assignElement, moves them to the source's position, and inserts
	 * clones of new source elements. Example: source [A,C,D] and target [B,A,C] gives [A,C] after
	 * the removal pass, then D's clone is inserted at 2, giving [A,C,D].
	 */
	private void assignElementList(ScriptElementList source, ScriptElementList target)
	{
		Set<UUID> selected = new HashSet<UUID>();
		for (ScriptElement element : source)
		{
			selected.add(element.getID());
		}
		
		Map<UUID, ScriptElement> referenced = new HashMap<UUID, ScriptElement>();
		// Traverse from right to left so that deleting doesn't affect further iterator elements.
		for (int i = target.size() - 1; i >= 0; --i)
		{
			ScriptElement targetChild = target.get(i);
			UUID id = targetChild.getID();
			if (selected.contains(id))
			{
				referenced.put(id, targetChild);
			}
			else
			{
				// Element is no longer in the source list.
				target.remove(i);
			}
		}
		
		// Walking source in order keeps positions 0..i-1 already correct, so each step only fixes
		// position i. For source [C,A] and target [A,C], C moves to index 0, giving [C,A].
		for (int i = 0, n = source.size(); i < n; ++i)
		{
			ScriptElement sourceChild = source.get(i);
			ScriptElement targetChild = referenced.get(sourceChild.getID());
			if (targetChild != null)
			{
				assignElement(sourceChild, targetChild);
				if (target.get(i) != targetChild)
				{
					// Move the element to the source's position.
					target.remove(targetChild);
					target.add(i, targetChild);
				}
			}
			else
			{
				// Add new element at the source's position.
				target.add(i, sourceChild.clone());
			}
		}
	}
	
	/**
	 * Recursively copies values into the existing target tree without replacing its objects.
	 * Children are matched by ID, or else by name with "Eigene" treated as "User". Header and
	 * footer settings of templates are copied, then each source property that has a same-ID target
	 * property is assigned. Unmatched children and properties found only in the target are left as
	 * they are.
	 */
	private void assignElement(ScriptElement source, ScriptElement target)
	{	
		if (source.hasChildren() && target.hasChildren())
		{
			final ScriptElementList sourceChildren = source.getChildren();
			for (ScriptElement sourceChild : sourceChildren)
			{
				ScriptElement targetChild = null;
				ScriptElementList targetChildren = target.getChildren();
				
				targetChild = targetChildren.find(sourceChild.getID());
				if (targetChild == null)
				{
					String name = sourceChild.getName();
					// German localisation
					if ("Eigene".equals(name)) //$NON-NLS-1$
					{
						name = "User"; //$NON-NLS-1$
					}
					if ((name == null) || (name.length() <= 0))
					{
						// A nameless child can't be matched by name, so it is only logged and
						// stays unassigned.
						Logger.getLogger(getClass()).warn("Child element '" + sourceChild + "' in element '" + source + "' has no name."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					else
					{
						Iterator<ScriptElement> it = targetChildren.iterator();
						while (it.hasNext())
						{
							ScriptElement aChild = it.next();
							String currentName = aChild.getName();
							// German localisation
							if ("Eigene".equals(currentName)) //$NON-NLS-1$
							{
								currentName = "User"; //$NON-NLS-1$
							}
							if (name.equals(currentName))
							{
								targetChild = aChild;
								break;
							}
						}
					}
				}
				if (targetChild != null)
				{
					assignElement(sourceChild, targetChild);
				}
				else
				{
					// No match by ID or by name; this source child's values are skipped.
					Logger.getLogger(getClass()).warn("Failed to find corresponding child for '" + sourceChild + "' in target element '" + target + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		
		if ((source instanceof TextSettingsTemplate)
			&& (target instanceof TextSettingsTemplate))
		{
			TextSettingsTemplate src = (TextSettingsTemplate)source;
			TextSettingsTemplate tgt = (TextSettingsTemplate)target;
			
			assignElement(src.getHeaderSettingsForEvenPages(), tgt.getHeaderSettingsForEvenPages());
			assignElement(src.getHeaderSettingsForOddPages(), tgt.getHeaderSettingsForOddPages());
			assignElement(src.getFooterSettingsForEvenPages(), tgt.getFooterSettingsForEvenPages());
			assignElement(src.getFooterSettingsForOddPages(), tgt.getFooterSettingsForOddPages());
		}

		for (Property sourceProperty : source)
		{
			Property targetProperty = target.findProperty(sourceProperty.getID());
			if (targetProperty != null)
			{
				targetProperty.assign(this, sourceProperty);
			}
		}
	}
	
	/**
	 * Creates an empty property of the same kind as propertyInfo, adds it to fRootElement and
	 * copies the element's value into it with assignNoUndo. It throws if the info type isn't one
	 * of the six handled kinds, or if the element lacks the property.
	 */
	private void cloneProperty(ScriptElement element, PropertyInfo propertyInfo)
	{
		Property clone = null;
		Property source = null;
		if (propertyInfo instanceof BooleanPropertyInfo)
		{
			clone = new BooleanProperty((BooleanPropertyInfo)propertyInfo);
		}
		else if (propertyInfo instanceof FloatPropertyInfo)
		{
			clone = new FloatProperty((FloatPropertyInfo)propertyInfo);
		}
		else if (propertyInfo instanceof IntegerPropertyInfo)
		{
			clone = new IntegerProperty((IntegerPropertyInfo)propertyInfo);
		}
		else if (propertyInfo instanceof LengthPropertyInfo)
		{
			clone = new LengthProperty((LengthPropertyInfo)propertyInfo);
		}
		else if (propertyInfo instanceof OptionPropertyInfo)
		{
			clone = new OptionProperty((OptionPropertyInfo)propertyInfo);
		}
		else if (propertyInfo instanceof StringPropertyInfo)
		{
			clone = new StringProperty((StringPropertyInfo)propertyInfo);
		}
		
		if (clone == null)
		{
			throw new RuntimeException("PropertyInfo type not handled!"); //$NON-NLS-1$
		}
		source = element.findProperty(propertyInfo.getID());
		if (source == null)
		{
			throw new RuntimeException("Source element does not contain property!"); //$NON-NLS-1$
		}
		
		// Requires fRootElement to exist, which is why init calls this only after creating it.
		fRootElement.addProperty(clone);
		clone.assignNoUndo(this, source);
	}
}
