/*
 * Canvas that paints a version badge image chosen from the global FeatureSet and reloads it
 * whenever the feature set's version or mode changes. The control owns its current image: setImage
 * disposes the previous one, and the dispose listener releases the last one and unregisters every
 * listener added in the constructor. A press followed by a release inside the control opens a
 * drop-down built from fMenuManager below it, and fMenuShowing stops a second menu from opening
 * while one is visible.
 */
package com.obrivik.ui.swt;

import com.obrivik.i18n.I18n;
import com.obrivik.validation.FeatureSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class VersionImageView extends Canvas 
{
	private final I18n fI18n;
	/**
	 * Callers fill this through getMenuManager, and its contents become the click menu.
	 */
	private final MenuManager/*Controller*/ fMenuManager;
	
	private Image fImage;
	/**
	 * A press sets this flag and the next release consumes it, so a release without a press on
	 * this control opens nothing.
	 */
	private boolean fMouseDown = false;
	/**
	 * True from menuShown until menuHidden.
	 */
	private boolean fMenuShowing = false;
	
	
	public VersionImageView(Composite parent, int style, I18n i18n)
	{
		super(parent, style);
		fI18n = i18n;
		addPaintListener(new PaintListener() /*View*/ {
			@Override
			public void paintControl(PaintEvent e) 
			{
				// Nothing is drawn before the first image loads or after a failed load.
				if (fImage != null) {
					e.gc.drawImage(fImage, 0, 0);
				}
			}
		});
		
		final FeatureSet.ListenerAdapter listener = new FeatureSet.ListenerAdapter() {
			@Override
			public void versionChanged(FeatureSet featureSet, FeatureSet.Version version) 
			{
				adoptImage(featureSet.getMode(), version);
			}
			
			@Override
			public void modeChanged(FeatureSet featureSet, FeatureSet.Mode oldMode, FeatureSet.Mode newMode) 
			{
				adoptImage(newMode, featureSet.getVersion());
			}
			
			// BETA uses one fixed path for every version, TEST takes its path from the message
			// bundle, and FREE and PAID share version-specific fixed paths. Any other combination
			// leaves the path null and keeps the current image.
			private void adoptImage(FeatureSet.Mode mode, FeatureSet.Version version)
			{
				String path = null;
				switch (mode) {
				case BETA:
					path = "images/dq_version_beta_pro.png";
					break;
				case TEST:
					switch (version) {
					case FREE:
						path = fI18n.format(Messages.VERSION_IMAGE_TRIAL_FREE);
						break;
					case PLUS:
						path = fI18n.format(Messages.VERSION_IMAGE_TRIAL_PLUS);
						break;
					case PRO:
						path = fI18n.format(Messages.VERSION_IMAGE_TRIAL_PRO);
						break;
					}
					break;
				case FREE:
				case PAID:
					switch (version) {
					case FREE:
						path = "images/dq_version_free.png";
						break;
					case PLUS:
						path = "images/dq_version_plus.png";
						break;
					case PRO:
						path = "images/dq_version_pro.png";
						break;
					}
					break;
				}
				if (path != null) {
					try {
						// The path is resolved as a resource relative to this class.
						ImageDescriptor descr = ImageDescriptor.createFromFile(VersionImageView.class, path);
						setImage(descr.createImage());
						// Marks this control changed so the next layout asks computeSize again for
						// the new image's bounds.
						getShell().changed(new Control[] { VersionImageView.this });
					} catch (Exception e) {
						// On failure the previous image stays displayed.
						Logger.getLogger(VersionImageView.class).error(
								"Unable to load version image.", e);
					}
				}
			}
		};
		final FeatureSet featureSet = ObriVik.getFeatureSet();
		featureSet.addListener(listener);
		// Called once now so the current state shows without waiting for a change event.
		listener.versionChanged(featureSet, featureSet.getVersion());
		
		fMenuManager = new MenuManager();
		final MouseEventHandler mouseHandler = new MouseEventHandler();
		addMouseListener(mouseHandler);
		addMouseMoveListener(mouseHandler);
		addMouseTrackListener(mouseHandler);
		addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) 
			{
				removeMouseListener(mouseHandler);
				removeMouseMoveListener(mouseHandler);
				removeMouseTrackListener(mouseHandler);
				featureSet.removeListener(listener);
				setImage(null);
			}
		});
	}
	
	public final MenuManager getMenuManager()
	{
		return fMenuManager;
	}
	
	// ------------------------------------------------------------
	// Custom 'View'
	// ------------------------------------------------------------	

	/*View*/@Override public Point computeSize(int wHint, int hHint, boolean changed)
	{
		// The preferred size is the image size, or 0x0 without an image. Each hint overrides its
		// own dimension, so a 120x40 image with wHint 200 yields 200x40.
		int width = 0;
		int height = 0;
		if (fImage != null) {
			final Rectangle bounds = fImage.getBounds();
			width = bounds.width;
			height = bounds.height;
		}
		if (wHint != SWT.DEFAULT) {
			width = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			height = hHint;
		}
		return new Point(width, height);
	}
	
	/*Controller*/private void mouseDown()
	{
		fMouseDown = true;
	}
	
	/*Controller*/private void mouseUp(boolean insideBounds)
	{
		// Flushes pending paints before the menu opens.
		update();
		final boolean clicked = fMouseDown;
		fMouseDown = false;
		// A menu opens only when the press and release both happened on this control, the release
		// was inside it, and no menu is already open.
		if (clicked && insideBounds && (!fMenuShowing)) {
			final Rectangle bounds = getBounds();
			// The bottom-left corner in parent coordinates is mapped to display coordinates, so
			// the menu drops below the control.
			final Point location = new Point(bounds.x, bounds.y + bounds.height);
			final Menu menu = fMenuManager.createContextMenu(this);
			menu.setLocation(getDisplay().map(getParent(), 
					null, location));
			menu.setVisible(true);
			menu.addMenuListener(new MenuListener() 
			{
				@Override public void menuShown(MenuEvent e)
				{
					fMenuShowing = true;
				}
				
				@Override public void menuHidden(MenuEvent e) 
				{
					// A new menu and listener are made on each click, so the listener detaches
					// itself once its menu hides.
					fMenuShowing = false;
					menu.removeMenuListener(this);
				}
			});
		}
	}
	
	/*Controller*/private void mouseEnter()
	{
	}
	
	/*Controller*/private void mouseExit()
	{
	}
	
	// ------------------------------------------------------------
	// Model Helper Methods
	// ------------------------------------------------------------
	
	/*Model*/private void setImage(Image image)
	{
		// The old image is released before being replaced, so setImage(null) just frees it.
		if (fImage != null) {
			fImage.dispose();
		}
		fImage = image;
		if (!isDisposed()) {
			redraw();
		}
	}

	// ------------------------------------------------------------
	// Event Handler
	// ------------------------------------------------------------	
	
	class MouseEventHandler implements/*Controller*/ MouseListener, 
	MouseTrackListener, MouseMoveListener
	{
		@Override public void mouseUp(MouseEvent e) 
		{
			// getBounds is in parent coordinates, and zeroing x and y makes it comparable with the
			// event's control-relative position.
			final Rectangle bounds = getBounds();
			bounds.x = 0;
			bounds.y = 0;
			VersionImageView.this.mouseUp(bounds.contains(e.x, e.y));
		}
		
		@Override public void mouseDown(MouseEvent e) 
		{
			VersionImageView.this.mouseDown();
		}
		
		@Override public void mouseDoubleClick(MouseEvent e) {}
		
		@Override public void mouseMove(MouseEvent e) {}
		@Override public void mouseHover(MouseEvent e) {}
		@Override public void mouseEnter(MouseEvent e) 
		{
			VersionImageView.this.mouseEnter();
		}
		
		@Override public void mouseExit(MouseEvent e) 
		{
			VersionImageView.this.mouseExit();
		}
	}
}
