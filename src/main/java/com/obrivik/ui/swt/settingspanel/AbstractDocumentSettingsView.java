package com.obrivik.ui.swt.settingspanel;

import com.obrivik.model.ScriptDocument;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the pages of the document settings; the pages edit the settings of one document.
 */
public abstract class AbstractDocumentSettingsView extends AbstractSettingsView {

	protected final ScriptDocument fDocument;

	public AbstractDocumentSettingsView(Composite parent, ScriptDocument document) {
		super(parent, document.getI18n());
		fDocument = document;
	}
}
