/*
 * Lays out a page as a padded pane that holds a fixed-height, vertically scrolling area for the
 * subclass's contents, followed by optional bottom contents. Subclasses fill the scroll area in
 * createScrollableContents and may add to the pane in createBottomContents. Both receive a width
 * reduced by a scaled allowance. Both composites are registered with the dialog's mouse handling
 * before the pane is returned.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

abstract class ScrollablePage extends Page
{
	ScrollablePage(StartDialog dlg)
	{
		super(dlg);
	}

	@Override
	Composite createContents(Composite parent, int contentWidth)
	{
		Composite pane = new Composite(parent, SWT.NONE);
		pane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		pane.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout paneLayout = new GridLayout();
		configureTopLayoutMargins(paneLayout);
		pane.setLayout(paneLayout);
		
		// For example, contentWidth 600 at scale 1 leaves 477 for the subclass.
		final int maxTextWidth = contentWidth - getScaledUiDistance(123);
		
		// use scrolled composite
		ScrolledComposite scrolledChild = new ScrolledComposite(pane, SWT.V_SCROLL);
		GridData scrolledLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The scroll area is fixed at 205 scaled units high, and taller contents scroll.
		scrolledLayoutData.heightHint = getScaledUiDistance(205);
		scrolledChild.setLayoutData(scrolledLayoutData);
		
		Composite child = new Composite(scrolledChild, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = getScaledUiDistance(10);
		layout.horizontalSpacing = getScaledUiDistance(25);
		child.setLayout(layout);
		createScrollableContents(child, maxTextWidth);
		
		// The child must be sized before setContent, because the scrolled composite shows it at
		// its own size.
		child.pack();
		scrolledChild.setContent(child);
		
		createBottomContents(pane, maxTextWidth);
		
		// register the composites with the dialog's mouse handling
		fDialog.addMouseListener(child);
		fDialog.addMouseListener(pane);
		
		return pane;
	}
	
	@Override
	void adoptDefaultButtonLabel()
	{
		setDefaultButtonLabel(fI18n.format(Messages.START_DIALOG_CONTINUE));
	}
	
	protected abstract void createScrollableContents(Composite parent, int contentWidth);
	
	protected void createBottomContents(Composite parent, int contentWidth)
	{
		// override if needed
	}
	
	protected Link createText(Composite parent, int contentWidth, String formattedText)
	{
		// Takes off 20 more scaled units, so a width of 477 at scale 1 yields text 457 wide.
		int scaledTextWidth = contentWidth - getScaledUiDistance(20);
		return WidgetFactory.createText(parent, scaledTextWidth, formattedText);
	}
}
