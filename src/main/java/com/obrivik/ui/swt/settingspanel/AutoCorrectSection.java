/*
 * Shows a document's single- and double-quote replacement options inside a settings view and keeps
 * their option labels in step with the document language. setDocumentSettings binds the section to
 * a DocumentSettingsContainer: it looks up the container's AutoCorrectDocumentSettings, points
 * every collected editor at them, and listens for document-language changes. Each language change
 * updates the shared QuotationMarksOptionNameProvider and passes it to both quote editors again.
 * Disposing the owning view unbinds the section by passing null, which also removes the listener.
 * A link below the editors opens the application settings on the autocorrection page for the
 * document's window.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nArguments;
import com.obrivik.model.AutoCorrectDocumentSettings;
import com.obrivik.model.AutoCorrectSettings;
import com.obrivik.model.DocumentLanguage;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.ui.swt.DocumentWindow;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyOptionNameProvider;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.util.DrawablePopupCombo;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;

public class AutoCorrectSection {
	private final ObriVikDocument fDocument;
	private final List<PropertyEditor> fDocumentEditors;
	private DocumentSettingsContainer fDocumentSettings;
	private AutoCorrectDocumentSettings fAutoCorrectSettings;
	private QuotationMarksOptionNameProvider fQuotationMarksOptionNameProvider;
	private PropertyListener fPropertyListener;
	private OptionPropertyEditor fSingleQuotesPropertyEditor;
	private OptionPropertyEditor fDoubleQuotesPropertyEditor;

	public AutoCorrectSection(AbstractSettingsView theView,
			ObriVikDocument theDocument) {
		fDocument = theDocument;
		fDocumentEditors = new ArrayList<PropertyEditor>();
		fQuotationMarksOptionNameProvider = new QuotationMarksOptionNameProvider();
		fPropertyListener = new PropertyListener() {
			@Override
			public void propertyAboutToChange(PropertyEvent theEvent) {
			}

			@Override
			public void propertyChanged(PropertyEvent theEvent) {
				switch (theEvent.getPropertyID()) {
				// document language
				case PropertyIDs.DOCUMENT_LANGUAGE:
					adoptDocumentLanguage();
					break;
				default:
					break;
				}
			}
		};

		// Unbinding on dispose removes the property listener, so the container no longer calls
		// into a section whose widgets are gone.
		theView.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent theEvent) {
				setDocumentSettings(null);
			}
		});
	}

	protected void setDocumentSettings(
			DocumentSettingsContainer theDocumentSettings) {
		// Rebinding the same container would register the listener a second time, so that case is
		// a no-op.
		if (theDocumentSettings == fDocumentSettings) {
			return;
		}

		if (fDocumentSettings != null) {
			fDocumentSettings.removePropertyListener(fPropertyListener);
		}

		fDocumentSettings = theDocumentSettings;
		// A null container gives null settings, and the editors are then detached through the loop
		// below.
		fAutoCorrectSettings = getAutoCorrectSettings(fDocumentSettings);
		if (fDocumentSettings != null) {
			// Applied before listening starts, so the option names match the current language
			// right away rather than after the first change.
			adoptDocumentLanguage();
			fDocumentSettings.addPropertyListener(
					PropertyIDs.DOCUMENT_LANGUAGE,
					fPropertyListener);
		}

		// Only editors already in the list are updated, which are the ones createControls has
		// collected so far.
		for (PropertyEditor editor : fDocumentEditors) {
			editor.setPropertyContainer(fAutoCorrectSettings);
		}
	}

	private void adoptDocumentLanguage() {
		// When unbound, nothing changes; before createControls, the editor fields are null and
		// only the provider takes the language.
		if (fDocumentSettings != null) {
			int languageID = fDocumentSettings
					.getValue(ScriptElementFactory.kDocumentLanguagePropertyInfo);
			DocumentLanguage language = DocumentLanguage
					.getLanguageFor(languageID);

			// Each editor already holds this same provider instance, and it is passed to them
			// again after its language changes.
			fQuotationMarksOptionNameProvider.setLanguage(language);

			if (fSingleQuotesPropertyEditor != null) {
				fSingleQuotesPropertyEditor
						.setOptionNameProvider(fQuotationMarksOptionNameProvider);
			}
			if (fDoubleQuotesPropertyEditor != null) {
				fDoubleQuotesPropertyEditor
						.setOptionNameProvider(fQuotationMarksOptionNameProvider);
			}
		}
	}

	public void createControls(AbstractSettingsView theView,
			Composite theParent) {
		// The shared editor list is handed to addControl; setDocumentSettings later points every
		// editor in it at the auto-correct settings.
		fSingleQuotesPropertyEditor = (OptionPropertyEditor) theView
				.addControl(
						theParent,
						AutoCorrectDocumentSettings.kSingleQuotesReplacementPropertyInfo,
						fDocumentEditors, null);
		// Scales the popup by 1.5 only when the editor's control is a DrawablePopupCombo; any
		// other control is left as it is.
		setupDrawableCombo(fSingleQuotesPropertyEditor);
		fSingleQuotesPropertyEditor
				.setOptionNameProvider(fQuotationMarksOptionNameProvider);

		fDoubleQuotesPropertyEditor = (OptionPropertyEditor) theView
				.addControl(
						theParent,
						AutoCorrectDocumentSettings.kDoubleQuotesReplacementPropertyInfo,
						fDocumentEditors, null);
		setupDrawableCombo(fDoubleQuotesPropertyEditor);
		fDoubleQuotesPropertyEditor
				.setOptionNameProvider(fQuotationMarksOptionNameProvider);

		Link link = new Link(theParent, SWT.NONE);
		link.setFont(WidgetFactory.getSystemSmallFont());
		String linkText = theView
				.getI18n()
				.format(Messages.GeneralDocumentSettingsView_OpenAutoCorrectSettings);
		link.setText(linkText);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent theEvent) {
				// The window is looked up at click time, so the settings open for whichever window
				// shows the document then.
				DocumentWindow window = ObriVik
						.getWindowForDocument(fDocument);
				ObriVik
						.showSettings(AppSettingsPanel.Page.AUTOCORRECTION, window);
			}
		});
		Layout layout = theParent.getLayout();
		// Under a GridLayout, the link spans every column and is aligned right; under any other
		// layout it gets no layout data.
		if (layout instanceof GridLayout) {
			GridLayout gridLayout = (GridLayout) layout;
			GridData layoutData = new GridData(GridData.END, GridData.CENTER, true,
					false);
			layoutData.horizontalSpan = gridLayout.numColumns;
			link.setLayoutData(layoutData);
		}
	}

	private void setupDrawableCombo(OptionPropertyEditor theEditor) {
		Control control = theEditor.getControl();
		if (!(control instanceof DrawablePopupCombo)) {
			return;
		}

		DrawablePopupCombo combo = (DrawablePopupCombo) control;
		combo.getPopup().setScale(1.5);
	}

	private static AutoCorrectDocumentSettings getAutoCorrectSettings(
			DocumentSettingsContainer theDocumentSettings) {
		if (theDocumentSettings == null) {
			return null;
		}

		return theDocumentSettings.getSettings().find(
				AutoCorrectDocumentSettings.class);
	}

	private static class QuotationMarksOptionNameProvider implements
			OptionPropertyOptionNameProvider {
		private DocumentLanguage fLanguage;

		public QuotationMarksOptionNameProvider() {
		}

		public void setLanguage(DocumentLanguage theLanguage) {
			fLanguage = theLanguage;
		}

		@Override
		public String getOptionName(I18n theI18n, OptionPropertyInfo theInfo,
				int theOptionValue) {
			// Custom naming applies only to the according-to-document-language option when a
			// language is known; every other case falls back to the stock localized name.
			if ((fLanguage == null)
					|| (theInfo.getOptionValue(theOptionValue) != AutoCorrectSettings.QuotesReplacement.ACCORDING_TO_DOCUMENT_LANGUAGE
							.ordinal())) {
				return theInfo.getLocalizedOptionName(theI18n, theOptionValue);
			}

			AutoCorrectSettings.QuotesReplacement replacement;
			// Compared by identity with the double-quote info, so any other info is handled as the
			// single-quote option.
			if (theInfo == AutoCorrectDocumentSettings.kDoubleQuotesReplacementPropertyInfo) {
				replacement = AutoCorrectDocumentSettings
						.getLocaleDoubleQuotesReplacement(
								fLanguage.getLanguageCode(),
								fLanguage.getCountryCode());
			} else {
				replacement = AutoCorrectDocumentSettings
						.getLocaleSingleQuotesReplacement(
								fLanguage.getLanguageCode(),
								fLanguage.getCountryCode());
			}

			// The description is the localized name of the concrete replacement the language
			// resolves to; the raw name of the according-to-language option then serves as the
			// pattern for I18n.format, with that description passed under the argument name
			// description.
			String description = theInfo.getLocalizedOptionNameForValue(
					theI18n, replacement.ordinal());
			String accordingToDocumentLanguage = theInfo.getOptionName(theOptionValue);
			I18nArguments arguments = new I18nArguments().add("description",
					description);
			return theI18n.format(accordingToDocumentLanguage, arguments);
		}
	}
}
