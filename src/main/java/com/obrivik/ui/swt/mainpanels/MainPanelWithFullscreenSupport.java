/*
 * Base for main panels laid out as a vertical AnimatedSashForm: a toolbar area on top, subclass
 * content in the middle, and a status area at the bottom. In fullscreen, a FullscreenMouseListener
 * hides the toolbar and status areas after a delay and shows them again when the mouse reaches the
 * top or bottom edge. The panel's title view is also moved into the toolbar area. Subclasses fill
 * the toolbar, build the content, register the listener on their own controls, and can delay
 * hiding through canHideToolBar. Whether a listener exists is the only fullscreen state, and
 * setFullscreen is the one place that creates or clears it.
 */
package com.obrivik.ui.swt.mainpanels;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.InterfaceFontScale;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory.PanelID;
import com.obrivik.ui.swt.mainpanels.PanelView.PanelState;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.AnimatedSashForm.SashFormLayoutData;
import com.obrivik.ui.swt.util.AnimatedSashForm.SashFormLayoutData.Animation;
import com.obrivik.ui.swt.util.AnimatedSashForm.SashFormLayoutData.Mode;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.SeparatorPainter.Side;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class MainPanelWithFullscreenSupport extends MainPanel {

	/**
	 * Holds the three areas; created in createInterface, so it is null before that.
	 */
	protected AnimatedSashForm fAnimatedSashForm;
	
	/**
	 * Receives the panel title view only while in fullscreen; at other times it is hidden and
	 * excluded from the grid.
	 */
	protected Composite fPanelTitleParent;
	protected Composite fToolBarArea;
	protected Composite fToolBarAndProperties;
	protected Composite fStatusArea;

	/**
	 * Non-null exactly while in fullscreen.
	 */
	private FullscreenMouseListener fFullscreenMouseListener;
	
	public MainPanelWithFullscreenSupport (Composite parent, I18n i18n, PanelView panelView, PanelID panelID) {
		super(parent, i18n, panelView, panelID);
	}
	
	protected abstract boolean canHideToolBar ();
	
	/**
	 * The widget's bounds are moved to the origin because e.y is relative to the widget. Within 2
	 * pixels of the top or bottom edge counts as a hit: for a height of 400, y=1 and y=399 give
	 * true, and y=200 gives false. Events from anything that is not a Control always count as a
	 * hit.
	 */
	protected boolean showToolBarAtMousePosition (MouseEvent e) {
			if (!(e.widget instanceof Control))
				return true;
			Rectangle bounds = ((Control) e.widget).getBounds();
			bounds.x = 0;
			bounds.y = 0;
			if ((e.y < bounds.y + 2) || (e.y > (bounds.y + bounds.height) - 2)) {
				return true;
			} else {
				return false;
			}
	}

	protected abstract void addFullscreenMouseListener (FullscreenMouseListener listener);
	protected abstract void removeFullscreenMouseListener (FullscreenMouseListener listener);
	
	protected abstract void fillToolBarArea (Composite toolBarArea);
	protected abstract void createContentArea (AnimatedSashForm parent);

	// -----------------

	private void hideToolBar () {
		fAnimatedSashForm.setChildVisible(fToolBarArea, false, -1);
		fAnimatedSashForm.setChildVisible(fStatusArea, false, -1);
	}
	
	private void showToolBar () {
		// Each area is only made visible if it is hidden, so areas already shown are left
		// untouched.
		if (!fAnimatedSashForm.isChildVisible(fToolBarArea)) {
			fAnimatedSashForm.setChildVisible(fToolBarArea, true, -1);
		}
		
		if (!fAnimatedSashForm.isChildVisible(fStatusArea)) {
			fAnimatedSashForm.setChildVisible(fStatusArea, true, -1);
		}
	}
	
	// -----------------

	protected boolean needsSeparatorLineBelowToolBar () {
		return true;
	}
	
	/**
	 * The title parent is added first so that in fullscreen the title sits above the toolbar.
	 */
	private void createToolBarArea (AnimatedSashForm parent) {
		fToolBarArea = createComposite (parent, SWT.NONE);
		
		GridData gridData = new GridData (SWT.FILL, SWT.FILL, true, false);
		gridData.exclude = true;
		fPanelTitleParent = createComposite(fToolBarArea, gridData);
		fPanelTitleParent.setVisible(false);
		
		gridData = new GridData (SWT.FILL, SWT.FILL, true, false);
		fToolBarAndProperties = createComposite (fToolBarArea, gridData);
		if (needsSeparatorLineBelowToolBar())
			fToolBarAndProperties.addPaintListener(new SeparatorPainter());
		
		fillToolBarArea(fToolBarAndProperties);

		BetterRowLayout rowLayout = new BetterRowLayout(5, 0);
		if (needsSeparatorLineBelowToolBar()) {
			// One extra pixel of bottom margin when a separator line is painted below the toolbar.
			rowLayout.marginBottom = 6;
		} else {
			rowLayout.marginBottom = 5;
		}
		fToolBarAndProperties.setLayout(rowLayout);

		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		fPanelTitleParent.setLayout(gridLayout);
		gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		fToolBarArea.setLayout(gridLayout);
		
		// FIXED mode with SLIDE_DOWN lets the sash form slide the toolbar in and out from the top;
		// the status area uses SLIDE_UP at the bottom.
		SashFormLayoutData layoutData = new SashFormLayoutData();
		layoutData.mode = Mode.FIXED;
		layoutData.animation = Animation.SLIDE_DOWN;
		fToolBarArea.setLayoutData(layoutData);
	}
	
	private void createStatusView (AnimatedSashForm parent) {
		SashFormLayoutData layoutData = new SashFormLayoutData();
		layoutData.mode = Mode.FIXED;
		layoutData.animation = Animation.SLIDE_UP;
		fStatusArea = createComposite (parent, layoutData);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 1;
		fStatusArea.setLayout (gridLayout);
		
		fStatusArea.addPaintListener(new SeparatorPainter(Side.TOP));
		
		addStatusView (fStatusArea);
		
		// Added after addStatusView so the listener reaches the controls the subclass has just
		// added.
		addActivateMouseListenerRecursive (fStatusArea);
	}

	// -----------------

	@Override
	public void createInterface () {
		// Creation order sets the stacking order in the sash form: toolbar, then content, then
		// status. setupContentControlOrder runs only once all three exist.
		fAnimatedSashForm = new AnimatedSashForm (this);
		fAnimatedSashForm.setSashWidth(0);
		fAnimatedSashForm.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, true));

		createToolBarArea(fAnimatedSashForm);
		createContentArea(fAnimatedSashForm);
		createStatusView (fAnimatedSashForm);
		
		setupContentControlOrder (fAnimatedSashForm);
		
		adoptInterfaceFontScale ();
		
		GridLayout gridLayout = new GridLayout();
		configureBorderMargin (gridLayout);
		gridLayout.verticalSpacing = 0;
		setLayout (gridLayout);
	}
	
	protected void setupContentControlOrder (AnimatedSashForm parent) {
		// do nothing by default
	}
	
	// ====================================================

	@Override
	public boolean supportsFullscreen () {
		return true;
	}

	@Override
	public final Composite getToolBarArea () {
		return fToolBarAndProperties;
	}
	
	@Override
	public void panelLayoutChanged (PanelState fullscreen) {
		super.panelLayoutChanged(fullscreen);
		setFullscreen (fullscreen == PanelState.FULLSCREEN);
	}

	@Override
	protected void disposed () {
		// Leaving fullscreen first gives the title view back to the panel view before disposal
		// goes on.
		setFullscreen (false);
		super.disposed();
	}
	
	// ----------------------
	
	@Override
	protected String getFontScaleSituation () {
		return isFullscreen() ? "fullscreen" : ""; 
	}
	
	protected boolean isFullscreen () { 
		return (fFullscreenMouseListener != null);
	}
	
	/**
	 * Returns early if already in the requested state, so repeated calls do nothing. Layout is
	 * deferred while controls are moved, and the finally block turns it back on even if a step
	 * throws.
	 */
	protected void setFullscreen (boolean fullscreen) {
		if (fullscreen && (fFullscreenMouseListener != null))
			return;
		if (!fullscreen && (fFullscreenMouseListener == null))
			return;

		try {
			setLayoutDeferred (true);
			
			if (fullscreen) {
				fFullscreenMouseListener = new FullscreenMouseListener();
				// The hide timer is started before the listener is registered, so the toolbar
				// hides after 1.5 seconds even if the mouse never moves.
				fFullscreenMouseListener.scheduleHideToolbar();
				addFullscreenMouseListener (fFullscreenMouseListener);
				
				PanelTitleView panelTitleView = fPanelView.getPanelTitleView();
				if ((panelTitleView != null) && !panelTitleView.isDisposed()) {
					panelTitleView.setParent(fPanelTitleParent);
					((GridData) fPanelTitleParent.getLayoutData()).exclude = false;
					fPanelTitleParent.setVisible(true);
					((GridLayout) getLayout ()).marginTop = 0;
				}
				
			} else {
				removeFullscreenMouseListener (fFullscreenMouseListener);
				// Shows the areas again and cancels any pending hide before the listener is
				// dropped.
				fFullscreenMouseListener.showToolBar();
				fFullscreenMouseListener = null;
				
				PanelTitleView panelTitleView = fPanelView.getPanelTitleView();
				
				if ((panelTitleView != null) && !panelTitleView.isDisposed() && !fPanelView.isDisposed()) {
					panelTitleView.setParent(fPanelView);
					// The title goes back above this panel, and the top margin of 3 that gives it
					// room outside the panel is restored.
					panelTitleView.moveAbove(this);
					((GridData) fPanelTitleParent.getLayoutData()).exclude = true;
					fPanelTitleParent.setVisible(false);
					((GridLayout) getLayout ()).marginTop = 3;
				} 
			}
			
			// adjust layout
			setInterfaceFontScale(InterfaceFontScale.getInstance().getFontScale(getFontScaleContext(), getFontScaleSituation()));
			layout (true, true);
		} finally {
			setLayoutDeferred (false);
		}
	}
	
	// ==========================================================
	// auto-hiding toolbar area
	// ==========================================================

	protected final FullscreenMouseListener getFullscreenMouseListener () {
		return fFullscreenMouseListener;
	}
	
	// -----------------
	
	private class ToolBarHider implements Runnable {
		
		private boolean fCanceled = false;
		private boolean fEnabled = true;
		
		public ToolBarHider () {
		}
		
		@Override
		public void run () {
			if (fCanceled)
				return;
			if (isDisposed())
				return;
			if (!fEnabled || !canHideToolBar()) {
				getDisplay().timerExec(2000, this);
				return;
			}
			hideToolBar();
		}
		
		public final void cancel () {
			fCanceled = true;
		}
		
		public final void setEnabled (boolean enabled) {
			fEnabled = enabled;
		}
		
	}

	// ----------------------
	
	public class FullscreenMouseListener implements MouseMoveListener, MouseTrackListener {
		
		private ToolBarHider fLastToolBarHider;
		
		@Override
		public void mouseMove (MouseEvent e) {
			// Does nothing unless the panel view itself reports fullscreen.
			if (isDisposed())
				return;
			if (!getPanelView().isFullscreen())
				return;
			if (showToolBarAtMousePosition(e))
				showToolBar();
			else 
				scheduleHideToolbar();
				
			if (fLastToolBarHider != null) {
				// Disables the pending hider while the subclass cannot hide the toolbar, so the
				// hider keeps rescheduling instead of hiding.
				if (!canHideToolBar()) {
					fLastToolBarHider.setEnabled(false);
				}
			}
		}

		@Override
		public void mouseEnter (MouseEvent e) {
			scheduleHideToolbar();
		}
		
		@Override
		public void mouseExit (MouseEvent e) {
			// Leaving through the top or bottom edge shows the toolbar.
			if (showToolBarAtMousePosition(e))
				showToolBar();
		}

		@Override
		public void mouseHover (MouseEvent e) {
			// ignore
		}
		
		public void showToolBar () {
			MainPanelWithFullscreenSupport.this.showToolBar ();
			if (fLastToolBarHider != null)
				fLastToolBarHider.cancel();
			fLastToolBarHider = null;
		}
		
		/**
		 * Re-enables the existing hider instead of queuing another, so at most one timer runs per
		 * listener; a new one starts with a 1500 ms delay only when none is held.
		 */
		public void scheduleHideToolbar() {
			if (fLastToolBarHider != null) {
				fLastToolBarHider.setEnabled(true);
			} else {
				fLastToolBarHider = new ToolBarHider();
				getDisplay().timerExec(1500, fLastToolBarHider);
			}
		}
		
	}
	
}
