package com.obrivik.ui.swt;

import com.obrivik.edit.DocumentTypeConverter;
import com.obrivik.edit.GlobalSelectionProvider;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.PanelViewContainer;
import com.obrivik.ui.swt.mainpanels.util.ElementManagementActions;
import com.obrivik.ui.swt.settings.DocumentSettings;
import com.obrivik.ui.swt.util.BetterRowData;
import com.obrivik.ui.swt.util.ProxyAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Main window of the script editor.
 */
public class MainWindow extends DocumentWindow {

	protected void registerKeybindings() {
		super.registerKeybindings();

		// The shared keybindings of the superclass are registered first.
		Keybindings.registerAction(fNewAction);
		Keybindings.registerAction(fOpenAction);
		Keybindings.registerAction(fSaveAction);
		Keybindings.registerAction(fSaveAsAction);
		Keybindings.registerAction(fPrintAction);
		Keybindings.registerAction(fExportPDFAction);
		Keybindings.registerAction(fMinimizeAction);
		Keybindings.registerAction(fCloseAction);
		Keybindings.registerAction(fFullscreenAction);

		fElementActions.registerKeybindings();
	}

	private PanelViewContainer fPanelContainer;

	private final List<PanelView> fPanelViews;

	private MainPanel fActiveMainPanel;
	
	private List<SetMaxVisiblePanelCountAction> fMaxVisiblePanelActions;

	private final MainPanelSearchTermsListener fSearchTermsListener;

	final SearchFieldView.SearchTermsListener getSearchTermsListener() {
		return fSearchTermsListener;
	}

	/** Forwards changed global search terms to all main panels that are still alive. */
	private class MainPanelSearchTermsListener implements SearchFieldView.SearchTermsListener {

		@Override
		public void searchTermsChanged(String terms, String extraTerms) {
			for (PanelView view : fPanelViews) {
				MainPanel mainPanel = view.getMainPanel();
				// Panels that are missing or already disposed are skipped.
				if (mainPanel != null && mainPanel.isDisposed() == false) {
					mainPanel.globalSearchTermsChanged(terms, extraTerms);
				}
			}
		}
	}

	private final ScriptDocument fDocument;

	private PlotSelectionProvider fGlobalPlotProvider;

	private final GlobalSelectionProvider fSelectionProvider;

	private final ElementManagementActions fElementActions;

	private Action fFullscreenAction;

	private DocumentSettings fSettings;

	class WindowListener implements ObriVikListener {

		/**
		 * The listener registers itself with ObriVik on creation; dispose() must be called to
		 * unregister it.
		 */
		public WindowListener(MenuManager menuManager) {
			fMenuManager = menuManager;
			ObriVik.addListener(this);
		}

		private final MenuManager fMenuManager;

		class SwitchDocumentAction extends Action implements PropertyListener {

			public SwitchDocumentAction(DocumentWindow window) {
				super(window.getDocument().getName());
				fWindow = window;
				fDocument = window.getDocument();
				fDocument.addPropertyListener(0, this);
			}

			public void run() {
				fWindow.getShell().setActive();
			}

			private final DocumentWindow fWindow;

			public DocumentWindow getWindow() {
				return this.fWindow;
			}

			private final ObriVikDocument fDocument;

			@Override
			public void propertyAboutToChange(PropertyEvent event) {
			}

			@Override
			public void propertyChanged(PropertyEvent event) {
				// Any property change replaces the menu label with that property's localized value
				// and refreshes the menu.
				this.setText(event.getProperty().valueAsLocalizedString(fDocument.getI18n()));
				fMenuManager.update(true);
			}
		}

		private final List<ActionContributionItem> fItems = new ArrayList<ActionContributionItem>();

		public void documentWindowOpened(DocumentWindow documentWindow) {
			SwitchDocumentAction switchAction = new SwitchDocumentAction(documentWindow);
			ActionContributionItem item = new ActionContributionItem(switchAction);
			// The entry for this window is disabled, since switching to the current window has no
			// effect.
			if (documentWindow == MainWindow.this) switchAction.setEnabled(false);
			fItems.add(item);
			fMenuManager.add(item);
			fMenuManager.update(true);
			// The parent menu is updated too, so a change in the submenu also shows up in the
			// enclosing menu.
			if (fMenuManager.getParent() != null) fMenuManager.getParent().update(true);
		}

		/**
		 * The break right after removing the item ends the loop before the iterator sees the
		 * modified list, which would otherwise throw ConcurrentModificationException.
		 */
		public void documentWindowClosed(DocumentWindow documentWindow) {
			for (ActionContributionItem item : fItems) {
				SwitchDocumentAction action = (SwitchDocumentAction) item.getAction();
				if (action.getWindow() == documentWindow) {
					action = (SwitchDocumentAction) item.getAction();
					fDocument.removePropertyListener(action);
					fItems.remove(item);
					fMenuManager.remove(item);
					break;
				}
			}
			fMenuManager.update(true);
			if (fMenuManager.getParent() != null) fMenuManager.getParent().update(true);
		}

		public void dispose() {
			ObriVik.removeListener(this);
			for (ActionContributionItem item : fItems) {
				SwitchDocumentAction action = (SwitchDocumentAction) item.getAction();
				fDocument.removePropertyListener(action);
			}
			fItems.clear();
		}
	}

	/**
	 * Content pane that either shows the regular MainWindow contents. Or it
	 * shows just the fullscreen panel, depending on the platform.
	 * 
	 * @see #fRegularContents
	 * @see #fFullscreenContents
	 */
	private Composite fContents;

	/**
	 * Layout responsible to show either {@link #fRegularContents} or
	 * {@link #fFullscreenContents}.
	 */
	private StackLayout fStackLayout;

	/** Regular MainWindow contents. */
	private Composite fRegularContents;

	/** Fullscreen contents that gets added in fullscreen mode. */
	private Composite fFullscreenContents;

	private final FullscreenBehavior fFullscreenBehavior;

	private abstract class FullscreenBehavior {

		/** Restores the panel view of the fullscreen panel, if there is one. */
		public void leaveFullscreen() {
			// Leaving goes through the PanelView's restore(); fFullscreenPanel is not cleared
			// here.
			if (fFullscreenPanel != null) fFullscreenPanel.getPanelView().restore();
		}

		protected MainPanel fFullscreenPanel = null;

		/**
		 * Sets the currently shown panel in fullscreen. If a new panel is given
		 * it is made fullscreen (in a platform specific way). If
		 * <code>null</code> the fullscreen mode is turned off. If another
		 * panel is already in fullscreen it is removed before the new panel is
		 * made to go fullscreen. If the identical panel is given again,
		 * nothing changes.
		 */
		public abstract void setFullscreenPanel(MainPanel view);
	}

	/**
	 * This behavior moves the panel itself into a separate SWT shell that is
	 * shown in fullscreen.
	 */
	class SeparateShellFullscreenBehavior extends FullscreenBehavior {

		public void setFullscreenPanel(final MainPanel view) {

			/* This panel is already fullscreen. */
			if (fFullscreenPanel == view) return;

			/* Close previous fullscreen panel. */
			if (fFullscreenPanel != null) {
				MainPanel fullscreenPanel = fFullscreenPanel;
				Composite fullscreenParent = fullscreenPanel.getParent();

				/* Quit fullscreen mode and hide the fullscreen shell. */
				if (fullscreenParent instanceof Shell) {
					Shell fullscreenShell = (Shell) fullscreenParent;
					fullscreenShell.setFullScreen(false);
					fullscreenShell.setVisible(false);
				}
				
				/* Put the panel back to its original PanelView. */
				fullscreenPanel.setParent(fullscreenPanel.getPanelView());

				/* Close the shell. */
				if (fullscreenParent instanceof Shell && fullscreenParent.isDisposed() == false) {
					Shell fullscreenShell = (Shell) fullscreenParent;
					fullscreenShell.close();
					fullscreenShell.dispose();
				}
				
				/* Now get rid of the "dummy" ToolBarView that was added for fullscreen
				 * mode and restore the original one.
				 */
				Control[] contents = fullscreenPanel.getToolBarArea().getChildren();
				// The dummy toolbar is found by position: it was moved above every other child
				// when fullscreen started, so only a MainToolBarView in first place is treated as
				// the dummy.
				if (contents.length > 0 && contents[0] instanceof MainToolBarView) {
					
					/* Remove edit actions from the dummy ToolBarView. */
					MainToolBarView fullscreenToolBarView = (MainToolBarView) contents[0];
					// The add-element actions live in one toolbar at a time; here they move back
					// from the dummy toolbar to the main toolbar, reversing the move made when
					// fullscreen started.
					fElementActions.removeAddElementActions(fullscreenToolBarView.getElementToolBarManager());
					fullscreenToolBarView.getElementToolBarManager().update(true);
					
					/* Replace the edit actions in the original ToolBarView. */
					fElementActions.addAddElementActions(fMainToolBarView.getElementToolBarManager());
					fMainToolBarView.getElementToolBarManager().update(true);

					/* Remove all toolbar items that belong to the main panel. */
					fullscreenToolBarView.getPanelToolBarManager().removeAll();
					fullscreenPanel.toolBarItemsRemoved();
					
					/* Restore toolbar items for currently active MainPanel if this is the case. */
					if (fullscreenPanel == fActiveMainPanel) {
						fullscreenPanel.addToolBarItems(fMainToolBarView.getPanelToolBarManager());
						fMainToolBarView.getPanelToolBarManager().update(true);
					}
					
					fullscreenToolBarView.dispose();
					fullscreenPanel.getPanelView().layout(false, true);
				}
				
				fFullscreenPanel = null;
			}

			/* Create the new fullscreen panel. */
			if (view != null && view.getToolBarArea() != null) {
				fFullscreenPanel = view;
				
				final Shell parentShell;
				// On Mac OS X the fullscreen shell is a child of the main shell, and the main
				// shell is hidden while fullscreen is shown; on other platforms it is a top-level
				// shell.
				if (ObriVik.runsOnMacOSX()) parentShell = getShell();
				else parentShell = null;
				
				final Shell fullscreenShell = new Shell(parentShell, SWT.NO_TRIM);
				GridLayout shellLayout = new GridLayout();
				shellLayout.marginWidth = 0;
				shellLayout.marginHeight = 0;
				shellLayout.verticalSpacing = 0;
				fullscreenShell.setLayout(shellLayout);
				fullscreenShell.addShellListener(new ShellAdapter() {

					// This also runs when the shell is closed from outside this class, so the
					// panel is put back here as well; it is skipped if the PanelView is already
					// disposed.
					public void shellClosed(ShellEvent e) {
						fullscreenShell.setFullScreen(false);
						if (parentShell != null) {
							parentShell.setVisible(true);
							parentShell.setActive();
						}
						
						PanelView panelView = view.getPanelView();
						if (panelView.isDisposed() == false) {
							
							/* Put the panel back into its PanelView. */
							panelView.setRedraw(false);
							view.setParent(panelView);
							panelView.layout(false, true);
							
							/* Restore the PanelView. */
							panelView.restore();
							panelView.setFocus();
							panelView.setRedraw(true);
						}
					}

					/**
					 * Leaves fullscreen mode when the active shell is neither
					 * the fullscreen shell nor one of its child shells.
					 */
					public void shellDeactivated(ShellEvent e) {
						Composite activeShell = Display.getCurrent().getActiveShell();
						// When another application is active, getActiveShell() returns null, so
						// the loop is skipped and fullscreen is left.
						while (activeShell != null) {
							if (activeShell == fullscreenShell) return;
							activeShell = activeShell.getParent();
						}
						leaveFullscreen();
					}
				});
				
				/* White background for the fullscreen shell. */
				fullscreenShell.setBackground(fullscreenShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				
				/* Set bounds and activate the shell before calling setFullScreen(). */
				Rectangle displayBounds = fullscreenShell.getDisplay().getBounds();

				view.setParent(fullscreenShell);
				fullscreenShell.setBounds(displayBounds);
				fullscreenShell.layout(false, true);
				fullscreenShell.setVisible(true);
				fullscreenShell.setActive();
				fullscreenShell.setFullScreen(true);
				// parentShell is only non-null on Mac OS X, so the main shell is hidden only
				// there.
				if (parentShell != null) parentShell.setVisible(false);
				view.setFocus();

				/* Add a ToolBar above the panel. */
				final Composite toolBarArea = view.getToolBarArea();

				final MainToolBarView fullscreenToolBarView = new MainToolBarView(toolBarArea, 0, MainWindow.this, fDocument, fGlobalPlotProvider, fSelectionProvider,
						null, null);
				fullscreenToolBarView.setLayoutData(new BetterRowData(true));

				Control[] contents = toolBarArea.getChildren();
				// The new toolbar view is a child of toolBarArea, so contents has at least one
				// element here.
				if (contents[0] != fullscreenToolBarView) fullscreenToolBarView.moveAbove(contents[0]);

				/* Add the file actions. */
				addFileActions(fullscreenToolBarView.getFileToolBarManager(), 0, true);

				final boolean showPlotSelection = getShowPlotSelection();
				
				fullscreenToolBarView.setControlVisible(fullscreenToolBarView.getPlotCombo(), showPlotSelection, showPlotSelection, false);
				
				fullscreenToolBarView.setControlVisible(fullscreenToolBarView.getActiveElementGroup(), view.needsElementButtons(), true, false);
				// The add-element actions are taken off the main toolbar before being added to the
				// fullscreen toolbar, so they are never shown in both.
				fElementActions.removeAddElementActions(fMainToolBarView.getElementToolBarManager());
				fMainToolBarView.getElementToolBarManager().update(true);
				fElementActions.addAddElementActions(fullscreenToolBarView.getElementToolBarManager());
				fullscreenToolBarView.getElementToolBarManager().update(true);
				fullscreenToolBarView.setControlVisible(fullscreenToolBarView.getElementToolBarManager().getControl(), view.needsElementButtons(), true, false);

				// Only the active panel has items in the main panel toolbar, so only then are they
				// cleared before the panel adds its items to the fullscreen toolbar.
				if (view == fActiveMainPanel) {
					fMainToolBarView.getPanelToolBarManager().removeAll();
					view.toolBarItemsRemoved();
				}
				view.addToolBarItems(fullscreenToolBarView.getPanelToolBarManager());
				fullscreenToolBarView.getPanelToolBarManager().update(true);

				toolBarArea.changed(new Control[] { fullscreenToolBarView });
				view.layout(false, true);
			}
		}
	}

	/**
	 * This behavior just switches the visible contents of the MainWindow and
	 * puts the MainWindow's own shell into fullscreen.
	 */
	class MacFullscreenBehavior extends FullscreenBehavior {

		public void setFullscreenPanel(MainPanel view) {
			if (fFullscreenPanel == view) return;

			// The panel is moved back into its own PanelView before another panel takes the
			// fullscreen contents.
			if (fFullscreenPanel != null) {
				PanelView panelView = fFullscreenPanel.getPanelView();
				fFullscreenPanel.setParent(panelView);
				fFullscreenPanel = null;
			}

			final Shell shell = MainWindow.this.getShell();
			if (view != null) {
				fFullscreenPanel = view;
				if (shell.getFullScreen() == false) {
					shell.setFullScreen(true);

					// This listener notices when the shell leaves fullscreen through the operating
					// system and then removes itself. It is only added when the shell was not
					// fullscreen yet, so switching panels while fullscreen adds no second
					// listener.
					shell.addListener(SWT.Resize, new Listener() {

						public void handleEvent(Event event) {
							if (shell.isDisposed()) return;
							if (shell.getFullScreen() == false) {
								leaveFullscreen();
								shell.removeListener(SWT.Resize, this);
							}
						}
					});

				}
				view.setParent(fFullscreenContents);
				view.setFocus();
				// Showing fFullscreenContents in the stack layout hides the regular contents until
				// fullscreen is turned off.
				fStackLayout.topControl = fFullscreenContents;
				updateContentsLayout();
			} else {
				// fFullscreenPanel is already null here, so the Resize listener's
				// leaveFullscreen() call that follows has no panel to restore.
				shell.setFullScreen(false);
				fStackLayout.topControl = fRegularContents;
				updateContentsLayout();
			}
		}
	}

	/**
	 * Layout that stretches the contents to the client area of the shell.
	 */
	private class ContentsLayout extends Layout {

		/**
		 * The composite argument is ignored; fContents always takes the full client area of the
		 * shell.
		 */
		protected void layout(Composite composite, boolean changed) {
			Rectangle size = getShell().getClientArea();
			fContents.setSize(size.width, size.height);
		}

		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return fContents.computeSize(wHint, hHint, flushCache);
		}
	}

	@Override
	protected void leaveFullscreen() {
		fFullscreenBehavior.leaveFullscreen();
	}

	private MainToolBarView fMainToolBarView;

	private final Action fNewAction;
	private final Action fOpenAction;
	private final Action fSaveAsAction;
	private final Action fSaveAction;

	private class ToggleIconAction extends Action {

		public ToggleIconAction(String name, Action action, boolean setOnByDefault) {
			this(name, new Action[] { action }, setOnByDefault);
		}

		public ToggleIconAction(String name, Action[] actions, boolean setOnByDefault) {
			super(name, AS_CHECK_BOX);
			fActions = actions;
			String id = fActions[0].getId();
			// The first action's ID is the settings key, so it must be non-empty; otherwise
			// construction fails.
			if (id == null || id.length() == 0) throw new IllegalArgumentException("The action needs an ID");
			boolean on = fSettings.getBoolean(id, setOnByDefault);
			// The value just read, or the default, is written back, so the setting exists after
			// the first run.
			fSettings.putBoolean(id, on);
			this.setChecked(on);
		}

		private final Action[] fActions;

		@Override
		public void run() {
			final OptionalActionsToolBarManager toolBarManager = fMainToolBarView.getFileToolBarManager();
			// Every action in the group follows the single checked state of this toggle.
			for (Action action : fActions)
				toolBarManager.setActionVisible(action, this.isChecked());
		}
	}

	private final Action fPrintAction;

	private final Action fExportPDFAction;
	
	private final Action fMinimizeAction;

	private final Action fCloseAction;

	private class LeaveFullscreenAction extends ProxyAction {

		LeaveFullscreenAction(IAction action) {
			super(action);
		}

		@Override
		public void run() {
			// Fullscreen is left before the wrapped action runs, so that action works on the
			// regular window.
			fFullscreenBehavior.leaveFullscreen();
			super.run();
		}
	}
	
	private class SetMaxVisiblePanelCountAction extends Action {
		
		final int fCount;
		
		SetMaxVisiblePanelCountAction(int count) {
			// A count of zero or less is shown as the automatic choice; style 2 is JFace's
			// check-box style.
			super(count > 0 ? Integer.toString(count) : fI18n.format(Messages.MAIN_WINDOW_MAX_VISIBLE_PANELS_AUTOMATIC), 2);
			fCount = count;
		}
		
		public void run() {
			// Only checking reacts; the other entries are then unchecked so at most one count
			// shows as selected.
			if (isChecked() == false) return;
			fPanelContainer.setMaxVisiblePanelCount(fCount);
			for (SetMaxVisiblePanelCountAction action : fMaxVisiblePanelActions)
				action.setChecked(action == this);
		}
	}
	
	private static class ConvertToDocumentTypeAction extends Action {
		
		private final ScriptDocument fDocument;
		
		private final DocumentType fType;
		
		ConvertToDocumentTypeAction(ScriptDocument document, DocumentType type) {
			super(nameForType(document.getI18n(), type), Action.AS_PUSH_BUTTON);
			fDocument = document;
			fType = type;
		}
		
		public void run() {
			// Any Throwable from the conversion is logged and reported in a dialog instead of
			// escaping the action.
			try {
				ObriVik.createMainWindow(DocumentTypeConverter.getConvertedDocument(fDocument, fType));
			} catch (Throwable t) {
				Logger.getLogger(this.getClass()).error( "Failed to convert document.", t);
				Display display = Display.getCurrent();
				MessageBox messageBox = new MessageBox(display.getActiveShell(), SWT.ICON_ERROR |SWT.OK);
				I18n i18n = fDocument.getI18n();
				messageBox.setText(i18n.format(Messages.FAILED_DOC_CONVERSION_TITLE));
				messageBox.setMessage(i18n.format(Messages.FAILED_DOC_CONVERSION_MESSAGE));
				messageBox.open();
			}
		}
		
		/**
		 * Every type other than NOVEL gets the movie label.
		 */
		private static String nameForType(I18n i18n, DocumentType type) {
			switch (type) {
				case NOVEL: {
					return i18n.format(Messages.CONVERT_TO_NOVEL_DOCUMENT);
				}
				default: {
					return i18n.format(Messages.CONVERT_TO_MOVIE_DOCUMENT);
				}
			}
		}
	}
}
