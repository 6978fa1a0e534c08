/*
 * Base for option dialogs whose inputs edit properties held in one PropertyContainer. The helper
 * methods add widgets to a grid container and bind them to that container through property
 * editors, so edits land in the container directly. Container changes reach the subclass's
 * propertyChanged only while fIgnorePropertyEvents is false. The constructor leaves the flag true,
 * so a subclass must clear it before any change is forwarded.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.dialogs.OptionsDialog;
import com.obrivik.ui.swt.property.LengthPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyRadioEditor;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.SectionView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public abstract class PropertiesDialog extends OptionsDialog
	{
	protected final PropertyContainer fPropertyContainer;
	
	/**
	 * While true, container change events are swallowed and never reach propertyChanged.
	 */
	protected boolean fIgnorePropertyEvents;
	
	
	public PropertiesDialog(Shell pParentShell, I18n pI18n, String pTitle, String pSubtitle, String pDescription)
		{
		super(pParentShell, pI18n, pTitle, pSubtitle, pDescription);
		
		fIgnorePropertyEvents = true;
		
		fPropertyContainer = new PropertyContainer(fI18n);
		// The listener is registered before any input exists, so every editor bound later reports
		// through it.
		fPropertyContainer.addPropertyListener(new PropertyListener()
			{
			@Override
			public void propertyChanged(PropertyEvent pEvent)
				{
				if (!fIgnorePropertyEvents)
					PropertiesDialog.this.propertyChanged(pEvent);
				}
			
			@Override
			public void propertyAboutToChange(PropertyEvent pEvent)
				{
				// TODO: implement, if required
				}
			});
		}
	
	protected abstract void propertyChanged(PropertyEvent pEvent);
	
	
	// convenience methods
	
	protected void addSection(Composite pContainer, String pTitleKey, int pColumns)
		{
		SectionView sectionView = new SectionView(pContainer, fI18n.format(pTitleKey), SWT.NONE);
		
		GridData g = new GridData(GridData.FILL, GridData.FILL, true, false);
		g.horizontalSpan = pColumns;
		sectionView.setLayoutData(g);
		}
	
	/**
	 * Fills three cells: a name label, a spinner showing two decimals (a value of 1250 displays as
	 * 12.50), and a read-only unit combo. LengthPropertyEditor ties the spinner and combo to the
	 * container.
	 */
	protected void addInput(Composite pContainer, LengthProperty pProp)
		{
		new Label(pContainer, SWT.NONE).setText(pProp.getLocalizedName(fI18n));
		
		Spinner spinner = new Spinner(pContainer, SWT.BORDER);
		spinner.setDigits(2);
		spinner.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		MenuCombo combo = new MenuCombo(pContainer, SWT.READ_ONLY, fI18n);
		combo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		
		LengthPropertyInfo info = (LengthPropertyInfo)pProp.getInfo();
		new LengthPropertyEditor(spinner, combo, info).setPropertyContainer(fPropertyContainer);
		}
	
	protected void addInput(Composite pContainer, OptionProperty pProp)
		{
		OptionPropertyInfo info = (OptionPropertyInfo)pProp.getInfo();
		// Only the radio-button display mode gets radio buttons; every other mode falls back to a
		// popup combo.
		switch (info.getDisplayMode())
			{
			// radio buttons
			case OptionPropertyInfo.kDisplayAsRadioButtons:
				addRadioOptions(pContainer, pProp, info);
				break;
			
			default:
				addPopupOptions(pContainer, pProp, info);
				break;
			}
		}
	
	protected void addRadioOptions(Composite pContainer, OptionProperty pProp, OptionPropertyInfo pInfo)
		{
		// Each option takes one row: an empty spacer label, then a radio button spanning two
		// columns. The buttons are created here without text and handed as an array to
		// OptionPropertyRadioEditor.
		Button[] buttons = new Button[pInfo.countOptions()];
		for (int i = 0; i < pInfo.countOptions(); ++i)
			{
			new Label(pContainer, SWT.NONE); // spacer
			
			buttons[i] = new Button(pContainer, SWT.RADIO);
			GridData g = new GridData(GridData.FILL, GridData.FILL, true, false);
			g.horizontalSpan = 2;
			buttons[i].setLayoutData(g);
			}
		
		new OptionPropertyRadioEditor(fI18n, pInfo, buttons).setPropertyContainer(fPropertyContainer);
		}
	
	/**
	 * Like the other helpers, this fills three cells: a name label and a combo spanning two
	 * columns.
	 */
	protected void addPopupOptions(Composite pContainer, OptionProperty pProp, OptionPropertyInfo pInfo)
		{
		Label label = new Label(pContainer, SWT.NONE);
		label.setText(pProp.getLocalizedName(fI18n));
		
		MenuCombo combo = new MenuCombo(pContainer, fI18n);
		GridData g = new GridData(GridData.FILL, GridData.FILL, true, false);
		g.horizontalSpan = 2;
		combo.setLayoutData(g);
		
		new OptionPropertyEditor(fI18n, combo, pInfo).setPropertyContainer(fPropertyContainer);
		}
	}
