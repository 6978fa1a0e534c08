package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.util.ColorIconTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Swatch control for showing color as icon.
 */
public abstract class ColorSwatch
{
	/**
	 * The icon action for showing color and text.
	 */
	private final Action fAction;
	
	/** the tool bar holding the elements */
	private final ToolBar fToolBar;
	
	/** indicates whether the editor is enabled */
	private boolean fEnabled = true;
	
	/** the icon name */
	private String fIconName;
	
	/**
	 * Create the parent for a tool bar section on top of the parent.
	 * 
	 * @param parent the parent to create a section on
	 * @return the tool bar composite on the parent
	 */
	static final Composite createToolBarParent(Composite parent)
	{
		// create a new composite on the parent
		Composite composite = new Composite(parent, SWT.NONE);
		
		// if parent layout is GridLayout, fill horizontally and center vertically
		if (parent.getLayout() instanceof GridLayout) {
			// Fill horizontally, center vertically and grab extra vertical space when the parent
			// uses a GridLayout.
			composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, true));
		}
		
		RowLayout layout = new RowLayout();
		layout.center = true;
		
		// Zero margins so the tool bar sits flush inside its section.
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		
		composite.setLayout(layout);
		return composite;
	}
	
	/**
	 * Constructor creating a tool bar, and wrapping it.
	 * 
	 * @param i18n provides localized string lookup
	 * @param parent the parent of the text section
	 * @param text the descriptive text of the swatch
	 */
	public ColorSwatch(final I18n i18n, Composite parent, String text) {
		// Each swatch gets its own section composite and tool bar; the null manager makes the main
		// constructor create one.
		this(i18n, new ToolBar(createToolBarParent(parent), SWT.FLAT | SWT.RIGHT | SWT.WRAP), null, text);
	}
	
	/**
	 * Constructor based on tool bar layout section.
	 * 
	 * @param i18n provides localized string lookup
	 * @param toolBarManager the tool bar to layout and wrap
	 * @param text the descriptive text of the swatch
	 */
	public ColorSwatch(final I18n i18n, ToolBarManager toolBarManager, String text) {
		this(i18n, toolBarManager.getControl(), toolBarManager, text);
	}
	
	/**
	 * Constructor using an existing tool bar.
	 * 
	 * @param i18n provides localized string lookup
	 * @param toolBar the tool bar to reuse
	 * @param toolBarManager the corresponding tool bar manager
	 * @param text the descriptive text of the swatch
	 */
	public ColorSwatch(final I18n i18n, ToolBar toolBar, ToolBarManager toolBarManager, String text)
	{
		fToolBar = toolBar;
		
		if (toolBarManager == null) {
			// Without a manager the action could not be contributed, so one is created on the
			// given tool bar.
			toolBarManager = new ToolBarManager(fToolBar);
			
			// dispose listener without any action
			fToolBar.addDisposeListener(new DisposeListener() {
				
				public void widgetDisposed(DisposeEvent arg0) {
				}
			});
		}
		
		fAction = new Action(text, Action.AS_PUSH_BUTTON)
		{
			/**
			 * Show color selection dialog and update current value.
			 */
			@Override
			public void run()
			{
				if (!isValid()) return;
				
				ColorDialog colorDialog = new ColorDialog(fToolBar.getShell(), SWT.NONE);

				Color colorValue = getColor();
				// Preselect the current color; with none, the dialog opens with its own default.
				if (colorValue != null) {
					colorDialog.setRGB(new RGB(colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue()));
				}
				colorDialog.setText(i18n.format(Messages.PROPERTY_EDITORS_SELECT_COLOR));
				
				RGB newColor = colorDialog.open();
				// open returns null when the dialog is cancelled; the value is then left
				// unchanged.
				if (newColor != null) 
				{
					setColor(new Color(newColor.red, newColor.green, newColor.blue));
				}
				// Refreshed even after a cancel so the icon matches the current value.
				updateIcon();
			}
		};
		
		// Runs from this constructor, so a subclass getColor is called before the subclass's own
		// fields are set; the image is in place before the action is added.
		updateIcon();
		
		toolBarManager.add(fAction);
		
		// Forces the tool bar to create the item for the new action now.
		toolBarManager.update(true);
	}
	
	/**
	 * Indicate whether the property is valid (a reference for the element to edit is set).
	 * 
	 * @return true if the data for the color change is set
	 */
	protected abstract boolean isValid();
	
	/**
	 * Query the current color.
	 * 
	 * @return the color, or null if none is set
	 */
	protected abstract Color getColor();
	
	/**
	 * Set the color.
	 * 
	 * @param color the color to set
	 */
	protected abstract void setColor(Color color);
	
	/**
	 * Query whether the tool bar has keyboard focus. 
	 * 
	 * @return true if the tool bar has keyboard focus
	 */
	public boolean hasKeyboardFocus() {
		return fToolBar.isFocusControl();
	}
	
	/**
	 * Transfer the keyboard focus to the tool bar. 
	 * 
	 * @return false iff the keyboard focus could not be transferred
	 */
	public boolean grabKeyboardFocus() {
		return fToolBar.setFocus();
	}
	
	/**
	 * Enable/disable the swatch.
	 * 
	 * @param enabled the new enabled status
	 */
	public void setEnabled(boolean enabled)
	{
		fEnabled = enabled;
		update();
	}
	
	/**
	 * The icon is regenerated at once with the current color.
	 */
	public void setIconName(String iconName) {
		fIconName = iconName;
		updateIcon();
	}
	
	/**
	 * Update the internal state of the section.
	 */
	public void update()
	{
		// Enabled only when the caller allows it and a target is set.
		fAction.setEnabled(fEnabled && isValid());
		updateIcon();
	}
	
	/**
	 * Update the action icon from the current color, or the tool bar background if no color is set.
	 */
	private void updateIcon()
	{
		Color color =  getColor();
		
		int red;
		int green;
		int blue;
		
		if (color == null) {
			// No color: the icon takes the tool bar background, so it looks blank.
			red = fToolBar.getBackground().getRed();
			green = fToolBar.getBackground().getGreen();
			blue = fToolBar.getBackground().getBlue();
		} else {
			red = color.getRed();
			green = color.getGreen();
			blue = color.getBlue();
		}
		
		ImageDescriptor image = ColorIconTools.generateIcon(fIconName, red, green, blue);
		fAction.setImageDescriptor(image);
		// Same image on hover, so the swatch does not change while the pointer is over it.
		fAction.setHoverImageDescriptor(image);
	}
}
