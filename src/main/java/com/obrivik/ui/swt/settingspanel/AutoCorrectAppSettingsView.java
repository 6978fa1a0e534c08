/*
 * Builds an auto-correct settings panel whose property editors control the replace-while-typing
 * options for quotes, dashes, apostrophes and ellipses. The constructor first creates the
 * controls, which fills fDocumentEditors through addControl, and only then calls
 * setDocumentSettings to bind those editors to one AutoCorrectAppSettings container. That
 * container is linked to the shared application settings through a properties adapter. When the
 * panel is disposed, the editors are unbound and the adapter is detached.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.model.AutoCorrectAppSettings;
import com.obrivik.model.AutoCorrectDocumentSettings;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.settings.PropertiesSettingsAdapter;
import com.obrivik.ui.swt.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AutoCorrectAppSettingsView extends AbstractAppSettingsView
{
	/**
	 * Holds the editors that setDocumentSettings binds and unsetDocumentSettings unbinds as a
	 * group.
	 */
	private final List<PropertyEditor> fDocumentEditors = new ArrayList<PropertyEditor>();
	private AutoCorrectAppSettings fAutoCorrectSettings;
	private PropertiesSettingsAdapter fSettingsAdapter;

	public AutoCorrectAppSettingsView(Composite parent, I18n i18n, Settings settings)
	{
		super(parent, i18n, settings);
		setLayoutDeferred(true);
		GridLayout layout = new GridLayout(1, false);
		// SWT's GridLayout defaults for spacing and margins are 5 pixels, so doubling gives 10.
		layout.horizontalSpacing *= 2;
		layout.verticalSpacing *= 2;
		layout.marginWidth *= 2;
		layout.marginHeight *= 2;
		setLayout(layout);
		createControls(this);
		setLayoutDeferred(false);

		addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				unsetDocumentSettings();
			}
		});

		// Must follow createControls, because the loop in setDocumentSettings only binds editors
		// already in the list.
		setDocumentSettings();
	}

	private void setDocumentSettings()
	{
		fAutoCorrectSettings = new AutoCorrectAppSettings(fI18n);
		// The adapter is kept in a field so the dispose handler can detach it from fAppSettings.
		fSettingsAdapter = fAutoCorrectSettings.createPropertiesSettingsAdapter(fAppSettings);
		for (PropertyEditor editor : fDocumentEditors)
		{
			editor.setPropertyContainer(fAutoCorrectSettings);
		}
	}

	private void unsetDocumentSettings()
	{
		for (PropertyEditor editor : fDocumentEditors)
		{
			editor.setPropertyContainer(null);
		}

		// The adapter is null if setDocumentSettings never ran or the panel was already unset.
		if (fSettingsAdapter != null)
		{
			fSettingsAdapter.detach();
			fSettingsAdapter = null;
		}
	}

	private void createControls(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label sectionTitle = addLabel(composite, fI18n.format(Messages.AutoCorrectSettingsPanel_ReplaceWhileTyping), true, false);
		GridData layoutData = new GridData(SWT.FILL, GridData.CENTER, false, false);
		// The section title spans both columns of the two-column grid.
		layoutData.horizontalSpan = 2;
		sectionTitle.setLayoutData(layoutData);

		addControl(composite, AutoCorrectDocumentSettings.kReplaceSingleQuotesPropertyInfo, fDocumentEditors, null);
		addControl(composite, AutoCorrectDocumentSettings.kReplaceDoubleQuotesPropertyInfo, fDocumentEditors, null);
		addDescriptionLabel(composite, fI18n.format(Messages.AutoCorrectSettingsPanel_QuoteCharactersHint), null, true);

		addControl(composite, AutoCorrectDocumentSettings.kReplaceEnDashPropertyInfo, fDocumentEditors, null);
		addControl(composite, AutoCorrectDocumentSettings.kReplaceEmDashPropertyInfo, fDocumentEditors, null);

		addControl(composite, AutoCorrectDocumentSettings.kReplaceApostrophePropertyInfo, fDocumentEditors, null);
		addControl(composite, AutoCorrectDocumentSettings.kReplaceEllipsisPropertyInfo, fDocumentEditors, null);
	}
}
