package com.obrivik.ui.swt.mainpanels.ideas;

import com.obrivik.model.ScriptDocument;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPropertiesViewWithReferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The idea view presents details of an idea.
 * <p>
 * Shows the content and below it the idea references.
 *
 */
public class IdeaView extends ElementPropertiesViewWithReferences {

	/**
	 * The content editor goes first, then the references group below it. initLayout runs after
	 * both have been added.
	 */
	public IdeaView(Composite parent, int style, ScriptDocument document) {
		super(parent, style, document.getI18n());
		setBackgroundMode(SWT.INHERIT_DEFAULT);

		addPropertyEditor(getPropertyGroup(fI18n.format(Messages.IDEAS_PANEL_PROPERTY_CONTENT)), document, false);

		addReferencesGroup(document);

		initLayout();
	}

}
