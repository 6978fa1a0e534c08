package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.references.ReferencesGroup;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Variant of an ElementPropertiesView that displays a referenced files list.
 */
public class ElementPropertiesViewWithReferences extends ElementPropertiesView {
	/** Referenced files group; null until it has been added. */
	private ReferencesGroup fReferencesGroup;




	/**
	 * Constructs and initializes an ElementPropertiesViewWithReferences object.
	 * @param parent Parent container for the object.
	 * @param style SWT style of the object.
	 * @param i18n I18n instance of the object.
	 */
	public ElementPropertiesViewWithReferences(Composite parent, int style, I18n i18n) {
		super(parent, style, i18n);
		// Child controls inherit this view's background.
		this.setBackgroundMode(SWT.INHERIT_DEFAULT);
	}




	/**
	 * Adds the referenced files group once; later calls do nothing. Until it is added, setElement,
	 * visibility and settings handling skip the group.
	 */
	protected final void addReferencesGroup(ScriptDocument document) {
		// Subsequent calls are allowed; ignored.
		if (fReferencesGroup != null) {
			return;
		}

		Composite referencesGroup = getPropertyGroup(
				fI18n.format(Messages.REFERENCED_FILES));

		fReferencesGroup = new ReferencesGroup(fI18n, this, 0, document);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		fReferencesGroup.setLayoutData(gridData);

		// The group is looked up by its translated label, and updatePropertyVisibility uses the
		// same label to show or hide it.
		addControl(referencesGroup, fReferencesGroup);
	}




	/**
	 * Sets the element to show properties and references for.
	 * @param element  Element to show references for.
	 */
	@Override
	public void setElement(ScriptElement element, boolean doSort) {
		super.setElement(element, doSort);

		if (fReferencesGroup != null) {
			fReferencesGroup.setElement(element);
		}
	}




	/** {@inheritDoc} */
	@Override
	protected void updatePropertyVisibility() {
		// Visibility follows one bit of the feature set's visible-features mask. Both the group
		// control and its enclosing property group are toggled.
		if (fReferencesGroup != null) {
			// Feature flag for the referenced files group.
			boolean isVisible = (ObriVik.getFeatureSet().getVisibleFeatures()
					& 0x800000) != 0;

			WidgetFactory.setControlVisible(fReferencesGroup, isVisible);
			setGroupVisible(fI18n.format(Messages.REFERENCED_FILES), isVisible);
		}
		super.updatePropertyVisibility();
	}




	/** {@inheritDoc} */
	@Override
	public void storeSettings(Settings settings) {
		// The referenced files settings are stored and restored before the base view's own
		// settings.
		if (fReferencesGroup != null) {
			fReferencesGroup.storeSettings(settings);
		}
		super.storeSettings(settings);
	}




	/** {@inheritDoc} */
	@Override
	public void restoreSettings(Settings settings) {
		if (fReferencesGroup != null) {
			fReferencesGroup.restoreSettings(settings);
		}
		super.restoreSettings(settings);
	}
}
