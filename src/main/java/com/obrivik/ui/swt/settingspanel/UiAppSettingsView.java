/*
 * Builds the application settings panel as a two-column grid with a label in the first column and
 * a control in the second. The rows are interface language, default document language, icon size
 * (left out on Mac OS X) and a tooltip toggle. Each combo is filled from a local array whose index
 * matches the combo entry, is preselected from the current state, and gets a listener that writes
 * the chosen code into the shared settings. Changing interface language or icon size away from the
 * preselected entry raises a restart flag, and isRestartRequired combines the two flags.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.icons.IconFactory.IconSizeMode;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.ActionButton;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ToolTipUtils;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class UiAppSettingsView extends AbstractAppSettingsView
{
	/**
	 * True while the chosen interface language differs from the one preselected when the panel was
	 * built; it is changed only through setLanguageChanged, so listeners are notified when it
	 * flips.
	 */
	private boolean fLanguageChanged = false;
	private boolean fIconSizeChanged = false;
	/**
	 * Stays null unless the invoking window is a MainWindow; when null, the document settings link
	 * is not created.
	 */
	private MainWindow fInvokedFromWindow;

	public UiAppSettingsView(Composite parent, I18n i18n, Settings appSettings, DocumentWindow invokingWindow)
	{
		super(parent, i18n, appSettings);

		if (invokingWindow instanceof MainWindow)
		{
			fInvokedFromWindow = (MainWindow)invokingWindow;
		}

		// Layout is deferred while all children are created, so the grid is computed once when it
		// is released after createControls.
		setLayoutDeferred(true);
		GridLayout layout = new GridLayout(2, false);
		// Doubles the default spacing and margins of the two-column grid.
		layout.horizontalSpacing *= 2;
		layout.verticalSpacing *= 2;
		layout.marginWidth *= 2;
		layout.marginHeight *= 2;
		setLayout(layout);
		createControls(this);
		setLayoutDeferred(false);
	}

	@Override
	public boolean isRestartRequired()
	{
		return fLanguageChanged || fIconSizeChanged;
	}

	/**
	 * The call order sets the row order. Each row fills both grid columns, either as a label and a
	 * combo or as one control spanning two, so the columns stay aligned.
	 */
	private void createControls(Composite parent)
	{
		// Interface Language
		addLanguageSetting(parent);
		// Default document language
		addDefaultLanguageSetting(parent);
		// Icon size
		if (!ObriVik.runsOnMacOSX())
		{
			// On Mac OS X this row is never built, so fIconSizeChanged stays false there.
			addIconSizeSetting(parent);
		}
		// Show Tooltips
		addToolTipSetting(parent);
	}

	private void addLanguageSetting(Composite parent)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(fI18n.format(Messages.AppSettingsPanel_InterfaceLanguage));
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		final MenuCombo languageCombo = new MenuCombo(parent, fI18n);
		languageCombo.setNoSelectionText(fI18n.format(Messages.AppSettingsPanel_NoSelection));
		languageCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		setupLanguageMenu(languageCombo);
	}

	/**
	 * Pairs a locale code written as language_COUNTRY with its translated label; setupLanguageMenu
	 * splits the code by position, so it must keep two letters, an underscore, then the country.
	 */
	private static class Language
	{
		final String language;
		final String label;

		Language(String language, String label)
		{
			this.language = language;
			this.label = label;
		}
	}

	/**
	 * Labels are added in array order, so index i of the returned array is combo entry i; the
	 * selection listener relies on this.
	 */
	private static Language[] addLanguagesToMenu(I18n i18n, MenuCombo combo)
	{
		final Language[] languages = new Language[] { new Language("de_DE", i18n.format(Messages.AppSettingsPanel_German)), new Language("en_US",
				i18n.format(Messages.AppSettingsPanel_English)) };
		for (Language l : languages)
		{
			combo.add(l.label);
		}
		return languages;
	}

	/**
	 * Preselection follows the JVM default locale, not the stored interface language setting.
	 */
	private void setupLanguageMenu(MenuCombo languageCombo)
	{
		// Fill the combo
		final Language[] languages = addLanguagesToMenu(fI18n, languageCombo);

		// Preselect the correct language of the list
		final Locale locale = Locale.getDefault();
		int initialLanguage = -1;
		for (int i = 0; i < languages.length; i++)
		{
			// For "de_DE", substring(0, 2) gives "de" and substring(3) gives "DE", which are
			// compared with the locale's language and country.
			String language = languages[i].language.substring(0, 2);
			String country = languages[i].language.substring(3);

			if (language.equals(locale.getLanguage()) && country.equals(locale.getCountry()))
			{
				initialLanguage = i;
				break;
			}
		}

		// If no exact match exists, the language alone is matched, so a default locale de_AT
		// selects "de_DE"; if that also fails, the index stays -1 and is passed to select
		// unchanged.
		if (initialLanguage == -1)
		{
			for (int i = 0; i < languages.length; i++)
			{
				String language = languages[i].language.substring(0, 2);

				if (language.equals(locale.getLanguage()))
				{
					initialLanguage = i;
					break;
				}
			}
		}
		languageCombo.select(initialLanguage);

		// Remember the state at preselection time
		final int initialLanguage2 = initialLanguage;

		// React to changes
		languageCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int selected = languageCombo.getSelectionIndex();

				// An index of -1 or one past the array stores nothing and leaves the restart flag
				// untouched.
				if (selected < 0 || selected >= languages.length)
					return;

				// Stores the full code, for example "en_US"; the new interface language needs a
				// restart, which is why the flag is set next.
				fAppSettings.put("interface language", languages[selected].language);
				// Compared with the preselected index, so choosing another language and then the
				// original one clears the flag again.
				setLanguageChanged(initialLanguage2 != selected);
			}
		});
	}

	private void setLanguageChanged(boolean languageChanged)
	{
		// The early return means fireRestartRequiredChanged runs only when the flag actually
		// flips, not on every selection.
		if (fLanguageChanged == languageChanged)
			return;
		fLanguageChanged = languageChanged;
		fireRestartRequiredChanged();
	}

	private static class IconSize
	{
		final IconSizeMode size;
		final String label;

		IconSize(IconSizeMode size, String label)
		{
			this.size = size;
			this.label = label;
		}
	}

	/**
	 * Same index correspondence as the language list: AUTO, SMALL and LARGE become entries 0, 1
	 * and 2.
	 */
	private static IconSize[] addIconSizesToMenu(I18n i18n, MenuCombo combo)
	{
		final IconSize[] iconSizes = new IconSize[] { new IconSize(IconSizeMode.AUTO, i18n.format(Messages.AppSettingsPanel_IconSizeAuto)),
				new IconSize(IconSizeMode.SMALL, i18n.format(Messages.AppSettingsPanel_IconSizeSmall)), new IconSize(IconSizeMode.LARGE, i18n.format(Messages.AppSettingsPanel_IconSizeLarge)) };
		for (IconSize sizes : iconSizes)
		{
			combo.add(sizes.label);
		}
		return iconSizes;
	}

	private void setupIconSizeMenu(MenuCombo sizeCombo)
	{
		// Fill the combo
		final IconSize[] iconSizes = addIconSizesToMenu(fI18n, sizeCombo);

		// Preselect the current icon size of the list
		int initialSize = -1;
		// Preselection reads the mode IconFactory currently uses rather than the stored setting.
		final IconSizeMode iconSizeMode = IconFactory.getIconSizeMode();

		for (int i = 0; i < iconSizes.length; i++)
		{
			if (iconSizes[i].size.equals(iconSizeMode))
			{
				initialSize = i;
				break;
			}
		}

		// If the current mode matches none of the three entries, -1 is passed to select.
		sizeCombo.select(initialSize);

		// Remember the state at preselection time
		final int initialSize2 = initialSize;

		// React to changes
		sizeCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int selected = sizeCombo.getSelectionIndex();

				if (selected < 0 || selected >= iconSizes.length)
					return;

				// Stored as the enum constant name, for example "LARGE".
				fAppSettings.put("icon size mode", iconSizes[selected].size.name());
				setIconSizeChanged(initialSize2 != selected);
			}
		});
	}

	private void setIconSizeChanged(boolean iconSizeChanged)
	{
		if (fIconSizeChanged == iconSizeChanged)
			return;
		fIconSizeChanged = iconSizeChanged;
		fireRestartRequiredChanged();
	}

	private void addToolTipSetting(Composite parent)
	{
		// The button is bound to the shared application action, so toggling tooltips is handled by
		// that action and never affects isRestartRequired.
		ActionButton button = new ActionButton(parent, ObriVik.sShowToolTipsAction);
		GridData gdata = new GridData(GridData.FILL, GridData.CENTER, false, false);
		// Spans both columns because this row has no label.
		gdata.horizontalSpan = 2;
		button.getButton().setLayoutData(gdata);
		ToolTipUtils.setOptionalToolTip(fI18n.format(com.obrivik.ui.swt.Messages.DRAMA_QUEEN_SHOW_TOOL_TIPS_TOOL_TIP), button.getButton());
	}

	private void addIconSizeSetting(Composite parent)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(fI18n.format(Messages.AppSettingsPanel_IconSize));
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		final MenuCombo sizeCombo = new MenuCombo(parent, fI18n);
		sizeCombo.setNoSelectionText(fI18n.format(Messages.AppSettingsPanel_NoSelection));
		sizeCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		setupIconSizeMenu(sizeCombo);
	}

	/**
	 * Offers four document languages, two more than the interface list, with the same index
	 * correspondence between the array and the combo.
	 */
	private static Language[] addDocumentLanguagesToMenu(I18n i18n, MenuCombo combo)
	{
		final Language[] languages = new Language[] { new Language("de_DE", i18n.format(Messages.AppSettingsPanel_German)),
				new Language("en_US", i18n.format(Messages.AppSettingsPanel_English)), new Language("fr_FR", i18n.format(Messages.AppSettingsPanel_French)),
				new Language("es_ES", i18n.format(Messages.AppSettingsPanel_Spanish)) };
		for (Language l : languages)
		{
			combo.add(l.label);
		}
		return languages;
	}

	private void addDefaultLanguageSetting(Composite parent)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(fI18n.format(Messages.AppSettingsPanel_DefaultDocumentLanguage));
		ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.AppSettingsPanel_DefaultDocumentLanguageToolTip), label);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		// Read-only style, unlike the interface language combo.
		final MenuCombo languageCombo = new MenuCombo(parent, SWT.READ_ONLY, fI18n);
		languageCombo.setNoSelectionText(fI18n.format(Messages.AppSettingsPanel_NoSelection));
		languageCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Fill the combo
		final Language[] languages = addDocumentLanguagesToMenu(fI18n, languageCombo);

		// The link gets its own row across both columns, aligned to the end, and appears only when
		// a main window opened the panel.
		if (fInvokedFromWindow != null)
		{
			final Link link = new Link(parent, SWT.WRAP);
			link.setText(fI18n.format(Messages.AppSettingsPanel_DocumentLanguageSettingsLink));
			GridData gridData = new GridData(GridData.END, GridData.CENTER, true, false);
			gridData.horizontalSpan = 2;
			link.setLayoutData(gridData);

			link.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The invoking window may have been closed while the panel was open, so its
					// document settings are opened only if it is still among the application's
					// windows.
					if (!ObriVik.getWindows().contains(fInvokedFromWindow))
						return;

					fInvokedFromWindow.showDocumentSettings(DocumentSettingsPanel.Page.DOCUMENT);
				}
			});
		}

		// Preselect the correct language of the list
		final Locale locale = Locale.getDefault();
		// Builds the fallback code from the default locale, for example "fr_FR", for when no
		// "document language" setting exists. There is no language-only fallback, so a default
		// locale fr_CA with nothing stored leaves the selection at -1.
		String preselectedLanguage = locale.getLanguage() + "_" + locale.getCountry();
		String storedLanguage = fAppSettings.get("document language", preselectedLanguage);
		int initialSelection = -1;
		for (int i = 0; i < languages.length; i++)
		{
			if (languages[i].language.equals(storedLanguage))
			{
				initialSelection = i;
				break;
			}
		}
		languageCombo.select(initialSelection);

		// React to changes
		languageCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int selected = languageCombo.getSelectionIndex();

				if (selected < 0 || selected >= languages.length)
					return;

				// Written at once and without a restart flag, so this setting never affects
				// isRestartRequired.
				fAppSettings.put("document language", languages[selected].language);
			}
		});
	}
}
